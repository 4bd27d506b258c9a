/*
 * A single-instance enum offering a protection check and a delete that fails loudly.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

/**
 * Deletes cached files, leaving alone what the app must not remove: anything that is not a plain
 * file, and files in a folder the app cannot write.
 */
public enum FileDeleter {
    INSTANCE;

    public boolean isProtected(File file) {
        File parent = file.getAbsoluteFile().getParentFile();
        // A missing file also counts as protected, since isFile is false for it.
        return !file.isFile() || parent == null || !parent.canWrite();
    }

    public void delete(File file) throws IOException {
        // A file that is already gone is not an error; only a failed delete of an existing file
        // throws.
        if (file.exists() && !file.delete()) {
            throw new IOException("Could not delete " + file.getAbsolutePath());
        }
    }
}
