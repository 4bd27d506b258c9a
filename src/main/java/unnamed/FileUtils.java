/*
 * Static helpers that read or write a whole file through streams and delete files or directory
 * trees. The text readers decode the bytes from readBytes, and the delete helpers build on one
 * another: deleteDirectory calls deleteRecursively, which walks children depth first and ends with
 * delete on each node.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * Whole-file reads and writes, and deletes.
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static byte[] readBytes(File file) throws IOException {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = new FileInputStream(file)) {
            return StreamUtils.readAll(in);
        }
    }

    /**
     * Replaces the file's content with the bytes, creating missing parent directories first.
     */
    public static void writeBytes(File file, byte[] data) throws IOException {
        File parent = file.getParentFile();
        // The second isDirectory check covers a directory created by another thread or process
        // between the first check and mkdirs, which then returns false.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Could not create directory " + parent);
        }
        // FileOutputStream truncates an existing file, so no old bytes remain past the new length.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /**
     * Same as {@link #writeBytes(File, byte[])}.
     */
    public static void writeFile(File file, byte[] data) throws IOException {
        writeBytes(file, data);
    }

    public static String readText(File file, Charset charset) throws IOException {
        return new String(readBytes(file), charset);
    }

    /**
     * Same as {@link #readText(File, Charset)}.
     */
    public static String readFile(File file, Charset charset) throws IOException {
        return readText(file, charset);
    }

    /**
     * Deletes a file or an empty directory; a null or missing file is ignored. Returns whether
     * the file is gone.
     */
    public static boolean delete(File file) {
        // exists is checked after a failed delete, so a file already gone counts as success; a
        // non-empty directory fails to delete and stays.
        return file == null || file.delete() || !file.exists();
    }

    /**
     * Deletes the file or the directory with everything in it, as far as it can; failures are
     * ignored. Returns whether everything is gone.
     */
    public static boolean deleteRecursively(File file) {
        if (file == null) {
            return true;
        }
        // A link to a directory is removed itself; what it points at is left alone.
        File[] children = file.isDirectory() && !Files.isSymbolicLink(file.toPath()) ? file.listFiles() : null;
        // listFiles returns null when the directory cannot be listed, and then only the directory
        // itself is tried.
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // Children go first because a directory can only be deleted once it is empty; a child that
        // stayed keeps its parent in place, and this returns false.
        return delete(file);
    }

    /**
     * Deletes the directory with everything in it; a missing directory is ignored.
     *
     * @throws IOException when something could not be deleted
     */
    public static void deleteDirectory(File directory) throws IOException {
        if (directory != null && directory.exists() && !deleteRecursively(directory)) {
            throw new IOException("Could not delete " + directory);
        }
    }
}
