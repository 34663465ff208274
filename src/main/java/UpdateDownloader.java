/*
 * Background thread that, at startup, checks for new content and a newer application, then starts
 * the content load. It reads four lines from the info-file URL, seeds or compares them with the
 * INFO_FILE record store in checkUpdates, and that sets static update and upgrade flags and URLs
 * on RipCurl. If a content update is needed, it downloads a zip and keeps each text and image
 * entry both in the in-memory resources and in a record store named after the entry. Every path
 * ends with loadContent and then clears the loading flag LoadingScreen waits on; a failure first
 * wipes stored content.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class UpdateDownloader extends Thread
{
    /**
     * The four info-file lines: compared values at 0 and 2, URLs at 1 (content zip) and 3
     * (application upgrade). Each starts empty, so a line that is never read fails the check in
     * run().
     */
    private String[] infoLines;
    private final RipCurl curl;

    public UpdateDownloader(RipCurl curl, Display display)
    {
        this.curl = curl;
        this.infoLines = new String[4];
        this.infoLines[0] = "";
        this.infoLines[1] = "";
        this.infoLines[2] = "";
        this.infoLines[3] = "";
    }

    /**
     * One record store per path. An empty store gets a new record; otherwise the first enumerated
     * record is overwritten, so repeated downloads replace data instead of adding to it. Errors,
     * including names over MIDP's 32-character limit for record store names, are only logged.
     */
    private static void saveRecord(String path, byte[] data)
    {
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore(path, true);

            System.err.println("CreateRecordStore [" + path + "]");

            if(recordStore.getNumRecords() == 0)
            {
                System.err.println("new ODP [" + path + "]");

                recordStore.addRecord(data, 0, data.length);
            }
            else
            {
                System.err.println("Update record store [" + path + "]");

                RecordEnumeration records = recordStore.enumerateRecords(null, null, false);

                recordStore.setRecord(records.nextRecordId(), data, 0, data.length);
            }

            recordStore.closeRecordStore();
        }
        catch(Exception e)
        {
            System.err.println("RMS Error while inserting " + path + " stack :" + e);
        }
    }

    private static void deleteRecord(String path)
    {
        try
        {
            RecordStore.deleteRecordStore(path);
        }
        catch(Exception e)
        {
            System.err.println("RMS Error while deleting " + path + " stack :" + e);
        }
    }

    /**
     * Removes every record store except INFO_FILE, which includes the downloaded content and the
     * durty flag; the stored comparison values survive.
     */
    private static void deleteAllRecords()
    {
        try
        {
            final String[] rmsNames = RecordStore.listRecordStores();

            if(rmsNames != null)
            {
                for(int i = 0; i < rmsNames.length; i++)
                {
                    if(rmsNames [i].equals("INFO_FILE") == false)
                    {
                        RecordStore.deleteRecordStore(rmsNames [i]);
                        System.out.println("Name " + rmsNames[i]);
                    }
                }
            }
        }
        catch(Exception exception)
        {
            System.err.println(exception);
        }
    }

    /**
     * Opens the URL, following up to 20 redirects.
     * Returns null unless the final response is HTTP 200.
     */
    private static HttpConnection openHttpConnection(String url) throws IOException
    {
        HttpConnection connection = (HttpConnection)Connector.open(url);
        int responseCode = connection.getResponseCode();

        System.out.println("Response Status code : " + responseCode);

        // Bounds the redirect chain; if the 20th redirect still answers with a redirect code, the
        // non-200 test below returns null.
        int retryCount = 20;

        while(retryCount > 0 && (responseCode == HttpConnection.HTTP_MOVED_PERM || responseCode == HttpConnection.HTTP_MOVED_TEMP || responseCode == HttpConnection.HTTP_SEE_OTHER || responseCode == HttpConnection.HTTP_USE_PROXY))
        {
            url = connection.getHeaderField("Location");
            // Each intermediate connection is closed before the next hop is opened.
            connection.close();
            connection = (HttpConnection)Connector.open(url);
            responseCode = connection.getResponseCode();
            System.out.println("Redirect Response Status code : " + responseCode);
            retryCount--;
        }

        if(responseCode != HttpConnection.HTTP_OK)
        {
            connection.close();
            return null;
        }

        return connection;
    }

    /**
     * Compares the stored INFO_FILE records with the freshly read lines and sets RipCurl's update
     * and upgrade flags. run() calls it only after seeding the store, and it expects exactly the
     * record ids 1 to 4.
     */
    private void checkUpdates()
    {
        String[] recordContent = new String[4];
        int[] recordIds = new int[4];

        try
        {
            final RecordStore recordStore = RecordStore.openRecordStore("INFO_FILE", true);

            if(recordStore.getNumRecords() != 0)
            {
                RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
                int i = 0;

                for(; records.hasNextElement(); i++)
                {
                    // recordIds and recordContent hold four entries, so more than four records, or
                    // an id above 4, falls outside them.
                    recordIds[i] = records.nextRecordId();
                    // newest record first, whatever order the enumeration gives
                    recordContent[recordContent.length - recordIds[i]] = RipCurl.bytesToString(recordStore.getRecord(recordIds[i]));
                }

                boolean doUpdate = false;

                for(i = 0; i < recordContent.length; i++)
                {
                    System.out.println("local updates IDs  [" + i + "] = " + recordIds[i]);
                }

                for(i = 0; i < recordContent.length; i++)
                {
                    System.out.println("Local updates [" + i + "] = [" + recordContent[i] + "]");
                }

                for(i = 0; i < recordContent.length; i++)
                {
                    System.out.println("Updates [" + i + "] = [" + infoLines[i] + "]");
                }

                if(recordContent[3].startsWith(infoLines[0]) == false)
                {
                    System.err.println("[" + recordContent[3] + "]  =  [" + infoLines[0] + "] ==> new update required");
                    doUpdate = true;
                    // These RipCurl statics are what run() and LoadingScreen read afterwards.
                    RipCurl.updateRequired = true;
                    RipCurl.updateUrl = infoLines[1];
                }

                if(recordContent[1].startsWith(infoLines[2]) == false)
                {  
                    System.err.println("[" + recordContent[1] + "]  =  [" + infoLines[2] + "] ==> new upgrade required");
                    doUpdate = true;

                    RipCurl.upgradeRequired = true;
                    RipCurl.upgradeUrl = infoLines[3];

                    try
                    {
                        // A record in the durty store marks a pending upgrade; it lasts across
                        // launches until UpdateInstallCanvas deletes the store or deleteAllRecords
                        // runs.
                        RecordStore durty = RecordStore.openRecordStore("durty", true);

                        if(durty.getNumRecords() == 0)
                        {
                            byte[] data = "3".getBytes();

                            durty.addRecord(data, 0, data.length);                
                        }

                        durty.closeRecordStore();
                    }
                    catch(Exception e)
                    {
                        System.err.println("Error while creating durty flag into the RMS id = -1 stack : " + e);
                    }
                }

                // The new lines are written over records 1 to 4 so the next launch compares
                // against them, even when only one of the two checks fired.
                if(doUpdate)
                {
                    for(i = 0; i < 4; i++)
                    {
                        byte[] data = infoLines[i].getBytes();

                        recordStore.setRecord(i + 1, data, 0, data.length);
                    }
                }

                // Checked whenever stored records exist, so an upgrade found on an earlier launch
                // and not yet started is offered again.
                try
                {
                    RecordStore durty = RecordStore.openRecordStore("durty", true);

                    if(durty.getNumRecords() != 0)
                    {
                        RipCurl.upgradeRequired = true;
                        RipCurl.upgradeUrl = infoLines[3];
                    }

                    durty.closeRecordStore();
                }
                catch(Exception e)
                {
                    System.err.println("Durty flag not set " + e);
                }
            }

            recordStore.closeRecordStore();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void run()
    {
        InputStream is = null;
        InputConnection connection = null;
        ZipInputStream zipStream = null;

        try
        {
            // The URL comes from the application descriptor; without it, the outer catch path
            // runs.
            final String infoFileProperty = this.curl.getAppProperty("info-file");

            if(infoFileProperty == null)
            {
                throw new Exception("No app property info-file");
            }

            System.err.println("info-file URL : " + infoFileProperty);

            final InputConnection infoFileConn = openHttpConnection(infoFileProperty);

            if(infoFileConn == null)
            {
                throw new Exception("File 'info-file' not found");
            }

            InputStream infoStream = infoFileConn.openInputStream();
            String readBuffer = "";
            int readByte;
            boolean success = false;
            int i = 0;

            // Bytes are read one at a time and each becomes one char; '\n' ends a line, and trim()
            // removes surrounding spaces and a '\r' before it.
            while((readByte = infoStream.read()) != -1)
            {
                if(readByte == '\n')
                {
                    System.err.println("Buffer [" + readBuffer +"]");

                    this.infoLines[i] = readBuffer.trim();
                    readBuffer = "";

                    System.err.println("UPDATE line " + i + " [" + this.infoLines[i] + "]");
                    i++;
                }
                else
                {
                    readBuffer += (char)readByte;
                }

                // Stops after the fourth newline; anything after it is never read.
                if(i == 4)
                {
                    success = true;
                    break;
                }
            }

            infoStream.close();
            infoFileConn.close();

            if(i == 3)
            {
                this.infoLines[i] = readBuffer.trim();

                System.err.println("UPDATE line " + i + " [" + this.infoLines[i] + "]");

                success = true;
            }

            // Any empty line aborts with UpdateContentException, which the outer catch handles.
            for(i = 0; i < 4; i++)
            {
                if(this.infoLines[i].length() == 0)
                {
                    throw new UpdateContentException(curl, "Invalid info-file content");
                }
            }

            if(success)
            {
                RecordStore infoRecords = RecordStore.openRecordStore("INFO_FILE", true);

                if(infoRecords.getNumRecords() == 0)
                {
                    System.err.println("No record INFO_FILE in the RMS. Creating the record with the JAD date and info-file URLs");

                    final String infoDate = this.curl.getAppProperty("date").trim();

                    byte[] data = infoDate.getBytes();
                    infoRecords.addRecord(data, 0, data.length);

                    data = this.infoLines[1].getBytes();
                    infoRecords.addRecord(data, 0, data.length);

                    data = infoDate.getBytes();
                    infoRecords.addRecord(data, 0, data.length);

                    data = this.infoLines[3].getBytes();
                    infoRecords.addRecord(data, 0, data.length);
                }

                infoRecords.closeRecordStore();

                this.checkUpdates();
            }

            if(RipCurl.updateRequired)
            {
                System.err.println("new_update_url : " + RipCurl.updateUrl);

                // If the zip can't be reached (no 200 after redirects), stored content is wiped
                // and run finishes the same way as at its end.
                connection = openHttpConnection(RipCurl.updateUrl);

                if(connection == null)
                {
                    deleteAllRecords();
                    this.curl.loadContent();
                    RipCurl.setLoading(curl, false);
                    return;
                }

                is = connection.openInputStream();
                zipStream = new ZipInputStream(is);
                ZipEntry entry = null;

                while((entry = zipStream.getNextEntry()) != null)
                {
                    System.out.println("ZipEntry : " + entry.getName());

                    final String entryName = entry.getName();

                    // Only .txt, .gif, .png and .jpg entries are kept; directories, names starting
                    // with META and any other type are skipped, and getNextEntry moves past their
                    // data.
                    if(entry.isDirectory() || entryName.startsWith("META"))
                    {
                        // directories and META entries are only logged
                        System.out.println("ZipEntry directory");
                    }
                    else if(entryName.endsWith(".txt"))
                    {
                        try
                        {    
                            // Text is decoded by bytesToString for the in-memory resources, but
                            // saved as UTF-8 bytes.
                            final String fileContent = RipCurl.bytesToString(RipCurl.readEntry(zipStream)); 

                            RipCurl.getResources(curl).put(entryName, fileContent);

                            // Without a slash, indexOf gives -1, so Math.max keeps the path empty
                            // and the file part is the whole name; "img/a.png" logs img and a.png.
                            System.err.println("Path : " + entryName.substring(0, Math.max(entryName.indexOf("/"), 0)));
                            System.err.println("File : " + entryName.substring(entryName.indexOf("/") + 1));

                            saveRecord(entryName, fileContent.getBytes("UTF-8"));
                        }
                        catch(Exception e)
                        {
                            System.err.println("Exception reading text file " + entryName + ". Deleting the text file from RMS");

                            // The entry's record store is dropped so no stale copy stays under
                            // that name.
                            deleteRecord(entryName);
                        }
                    }
                    else if(entryName.endsWith(".gif") || entryName.endsWith(".png") || entryName.endsWith(".jpg"))
                    {
                        // The read is outside the inner try, so a read error ends the whole
                        // download through the outer catch; only decoding and storing errors are
                        // handled per entry.
                        byte[] byteContent = RipCurl.readEntry(zipStream);

                        try
                        {
                            RipCurl.getResources(curl).put(entryName, RipCurl.createImage(byteContent));

                            System.err.println("Path : " + entryName.substring(0, Math.max(entryName.indexOf("/"), 0)));
                            System.err.println("File : " + entryName.substring(entryName.indexOf("/") + 1));

                            saveRecord(entryName, byteContent);
                        }
                        catch(Exception e)
                        {
                            System.err.println("Exception creating image " + entryName + ". Deleting the image file from RMS");

                            deleteRecord(entryName);
                        }
                    }
                }

                zipStream.close();
                is.close();
                connection.close();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Any failure cancels the upgrade prompt for this run and removes stored content,
            // including the durty flag.
            RipCurl.upgradeRequired = false;
            deleteAllRecords();
        }

        // The loading flag is cleared only after loadContent returns, so LoadingScreen switches
        // screens once content is in place.
        this.curl.loadContent();
        RipCurl.setLoading(curl, false);
    }
}
