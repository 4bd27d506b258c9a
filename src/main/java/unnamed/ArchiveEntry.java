/*
 * An immutable value that ArchiveInputStream copies from the tar library's entry. It describes the
 * entry but holds none of its content, which is read from the stream.
 */
package unnamed;

import java.io.File;

/**
 * One entry of an {@link ArchiveInputStream}: its path inside the archive, its size in bytes and
 * its tar link flag ('0' or 0 for a regular file, '5' for a directory, ...).
 */
public final class ArchiveEntry {
    public final String name;
    public final long size;
    public final byte linkFlag;
    /**
     * The file on disk that backs the entry; null for entries read from a stream.
     */
    public final File file;
    private final boolean directory;

    public ArchiveEntry(String name, long size, byte linkFlag, File file, boolean directory) {
        this.name = name;
        this.size = size;
        this.linkFlag = linkFlag;
        this.file = file;
        this.directory = directory;
    }

    /**
     * Reports the flag as given; ArchiveInputStream fills it from the tar entry's own isDirectory,
     * not from linkFlag.
     */
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public String toString() {
        return name;
    }
}
