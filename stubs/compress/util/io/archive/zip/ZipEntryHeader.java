// Stand-in for the zip library that the MIDlet bundles (no registry serves it):
// the header of one entry of a zip stream, over java.util.zip.ZipEntry.
package compress.util.io.archive.zip;

import java.util.zip.ZipEntry;

public final class ZipEntryHeader
{
    private final ZipEntry entry;

    public ZipEntryHeader(ZipEntry entry)
    {
        this.entry = entry;
    }

    public String getName()
    {
        return this.entry.getName();
    }

    public boolean isDirectory()
    {
        return this.entry.isDirectory();
    }
}
