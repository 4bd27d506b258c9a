/*
 * Wraps the tar reader of Apache Commons Compress so callers see a plain InputStream plus
 * getNextEntry. Callers alternate: getNextEntry positions on an entry, then reads run until -1,
 * which marks the end of that entry rather than of the archive. A null from getNextEntry marks the
 * end of the archive. Every read, skip, available and close call passes straight to the tar
 * reader.
 */
package unnamed;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a tar archive (of a .tar.xz file, through SafeInputStream). After {@link #getNextEntry()} the read methods
 * give that entry's content and end at its end.
 */
public final class ArchiveInputStream extends InputStream {
    private final TarArchiveInputStream tar;

    public ArchiveInputStream(InputStream in) throws IOException {
        this.tar = new TarArchiveInputStream(in);
    }

    /**
     * Moves to the next entry, skipping what is left of the current one; null at the end of the
     * archive.
     */
    public ArchiveEntry getNextEntry() throws IOException {
        TarArchiveEntry entry = tar.getNextEntry();
        if (entry == null) {
            return null;
        }
        // The fields are copied so callers work with ArchiveEntry and never with the library's
        // entry type.
        return new ArchiveEntry(entry.getName(), entry.getSize(), entry.getLinkFlag(), entry.getFile(),
                entry.isDirectory());
    }

    @Override
    public int read() throws IOException {
        return tar.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return tar.read(buffer, offset, length);
    }

    @Override
    public long skip(long count) throws IOException {
        return tar.skip(count);
    }

    @Override
    public int available() throws IOException {
        return tar.available();
    }

    @Override
    public void close() throws IOException {
        // Closing the tar reader also closes the stream it wraps.
        tar.close();
    }
}
