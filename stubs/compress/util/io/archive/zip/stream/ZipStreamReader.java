// Stand-in for the zip library that the MIDlet bundles (no registry serves it):
// reads a zip stream entry by entry, handing the work on to java.util.zip.ZipInputStream.
// Reading it gives the bytes of the current entry, then -1 at that entry's end.
package compress.util.io.archive.zip.stream;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import compress.util.io.archive.zip.ZipEntryHeader;

public final class ZipStreamReader extends ZipInputStream
{
    public ZipStreamReader(InputStream in)
    {
        super(in);
    }

    /** The next entry's header, or null after the last. */
    public ZipEntryHeader nextEntry() throws IOException
    {
        final ZipEntry entry = this.getNextEntry();

        return (entry == null) ? null : new ZipEntryHeader(entry);
    }
}
