import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Starts the MIDlet as the emulator does, headless, with an update server on localhost
 * that serves /info.txt and /content.zip, and presses the phone's keys.
 */
final class Phone
{
    static final Vector requestedUrls = new Vector();
    static String infoFile;
    static byte[] contentZip;
    static int zipRequests;
    private static HttpServer server;

    static
    {
        Message.addListener(new MessageListener()
        {
            public void showMessage(int level, String title, String text, Throwable throwable)
            {
                // Everything after "URL: " is kept. If the text lacks that marker, indexOf gives
                // -1 and the substring starts at index 4.
                requestedUrls.addElement(text.substring(text.indexOf("URL: ") + 5));
            }
        });
    }

    /** Starts the update server once; returns its base URL. */
    static String server() throws IOException
    {
        if(server == null)
        {
            // Port 0 lets the system pick a free port. A backlog of 0 uses the system default.
            server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", new HttpHandler()
            {
                public void handle(HttpExchange exchange) throws IOException
                {
                    final boolean zip = exchange.getRequestURI().getPath().equals("/content.zip");
                    // Any path other than /content.zip gets the info file.
                    final byte[] body = zip ? contentZip : infoFile.getBytes("UTF-8");

                    // Counts zip downloads, so a test can check that a restart does not fetch the
                    // content again.
                    zipRequests += zip ? 1 : 0;
                    // The declared length must match the bytes written.
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                    exchange.close();
                }
            });
            server.start();
        }

        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** A content zip with a folder for each title, holding its title and bullet; the other files are the bundled ones. */
    static byte[] zip(String[] titles) throws IOException
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final ZipOutputStream zip = new ZipOutputStream(bytes);

        for(int i = 0; i < titles.length; i++)
        {
            final String folder = "page" + (i + 1) + "/";

            // Each folder gets a directory entry before its files.
            zip.putNextEntry(new ZipEntry(folder));
            put(zip, folder + "titre.txt", titles[i].getBytes("UTF-8"));
            // Every page reuses the bundled bullet of page 1.
            put(zip, folder + "puce.png", RipCurl.readEntry(Phone.class.getResourceAsStream("/page1/puce.png")));
        }

        zip.close();

        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException
    {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
    }

    /** Starts the MIDlet with a JAD holding these properties and new record stores. */
    static RipCurl start(String infoUrl, String versionProd) throws Exception
    {
        final File jad = File.createTempFile("phone", ".jad");

        jad.deleteOnExit();

        final FileWriter writer = new FileWriter(jad);

        // The JAD's date is the one the info file's dates are compared against.
        writer.write("MIDlet-1: Carousel, , RipCurl\ninfo-file: " + infoUrl + "\ndate: 2026-08-01\nversion-prod: " + versionProd + "\n");
        writer.close();
        reset();
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "RipCurl"});

        return loaded();
    }

    /** Starts the MIDlet again in the same emulator, keeping its record stores. */
    static RipCurl restart() throws Exception
    {
        reset();
        ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);

        return loaded();
    }

    // what a new start of the phone's VM has
    private static void reset()
    {
        // Static fields survive a restart in the same VM, so each start begins from these values.
        RipCurl.updateRequired = false;
        RipCurl.upgradeRequired = false;
        RipCurl.updateUrl = null;
        RipCurl.upgradeUrl = null;
        requestedUrls.removeAllElements();
    }

    private static RipCurl loaded() throws InterruptedException
    {
        final RipCurl curl = (RipCurl)MIDletBridge.getCurrentMIDlet();

        // Waits up to 100 × 100 ms = 10 s for either screen. It returns the MIDlet even if neither
        // screen appears.
        for(int i = 0; i < 100 && !(current() instanceof CarouselCanvas || current() instanceof UpdateInstallCanvas); i++)
        {
            Thread.sleep(100);
        }

        return curl;
    }

    static Displayable current()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Presses and releases the key as the emulator does, then waits for the events to be handled. */
    static void press(int keyCode) throws InterruptedException
    {
        final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        final Object handled = new Object();

        // The lock is held before the runnable is queued. The runnable can only notify once wait
        // releases the lock, so the notify cannot be missed.
        synchronized(handled)
        {
            display.keyPressed(keyCode);
            display.keyReleased(keyCode);
            display.getDisplay().callSerially(new Runnable()
            {
                public void run()
                {
                    synchronized(handled)
                    {
                        handled.notify();
                    }
                }
            });
            handled.wait(5000);
        }
    }

    /** The URL of the next platformRequest, waiting for the emulator to report it. */
    static String requestedUrl() throws InterruptedException
    {
        // Waits up to 50 × 100 ms = 5 s. If nothing arrives, firstElement throws
        // NoSuchElementException.
        for(int i = 0; i < 50 && requestedUrls.isEmpty(); i++)
        {
            Thread.sleep(100);
        }

        final String url = (String)requestedUrls.firstElement();

        requestedUrls.removeElementAt(0);

        return url;
    }
}
