package com.gallavio.platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A file or directory of the file system, given by its plain path.
 */
public class FileAdapter {

    private final File file;

    /**
     * Only builds the path; nothing is checked or created here, so a missing file is not an error
     * yet.
     */
    public FileAdapter(String path) throws IOException {
        file = new File(path);
    }

    public static char getFileSeparator() {
        return File.separatorChar;
    }

    public boolean exists() throws IOException {
        return file.exists();
    }

    /**
     * Nothing is held open by the adapter itself; the streams it opened are closed by their users.
     */
    public void close() throws IOException {
    }

    public void delete() throws IOException {
        // A file that is already gone counts as deleted; only a failed delete of an existing file
        // throws.
        if (file.exists() && !file.delete()) {
            throw new IOException("Cannot delete " + file);
        }
    }

    /**
     * @return false if the file could not be renamed
     */
    public boolean rename(String newPath) throws IOException {
        // File.renameTo reports failure by returning false rather than by throwing.
        return file.renameTo(new File(newPath));
    }

    public long getSize() throws IOException {
        // File.length gives 0 for a missing file, so 0 does not prove the file exists.
        return file.length();
    }

    public InputStream openInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public OutputStream openOutputStream() throws IOException {
        return openOutputStream(false);
    }

    /**
     * @param append true to write after the current content, false to replace it
     */
    public OutputStream openOutputStream(boolean append) throws IOException {
        return new FileOutputStream(file, append);
    }

    /**
     * Creates the directory and any missing parent.
     */
    public void mkdirs() throws IOException {
        // mkdirs returns false also when the directory already exists, so that case passes the
        // isDirectory check; only a path that still is not a directory fails.
        if (!file.mkdirs() && !file.isDirectory()) {
            throw new IOException("Cannot create directory " + file);
        }
    }

    /**
     * Creates the directory; its parent must exist.
     */
    public void makeDirectory() throws IOException {
        if (!file.mkdir() && !file.isDirectory()) {
            throw new IOException("Cannot create directory " + file);
        }
    }

    /**
     * @return the directory holding this file, with a trailing separator
     */
    public String getDirectoryPath() {
        // The path is made absolute first so a bare file name still has a parent; e.g. "a.txt"
        // with /data as working directory gives "/data/".
        return file.getAbsoluteFile().getParent() + File.separator;
    }

    /**
     * @param includeSubdirs true to also list what the subdirectories hold, by relative path
     * @return the names (String) of the files and directories in this directory
     */
    public Enumeration list(boolean includeSubdirs) throws IOException {
        Vector<String> names = new Vector<String>();
        // Names are relative to this directory: a subdirectory's entries carry its name and the
        // separator as prefix, e.g. "sub/x.jpg", and come right after the subdirectory itself.
        list(file, "", includeSubdirs, names);
        return names.elements();
    }

    private static void list(File dir, String prefix, boolean includeSubdirs, Vector<String> names)
            throws IOException {
        File[] entries = dir.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, so one
        // unreadable subdirectory fails the whole listing.
        if (entries == null) {
            throw new IOException("Cannot list " + dir);
        }
        for (File entry : entries) {
            names.addElement(prefix + entry.getName());
            if (includeSubdirs && entry.isDirectory()) {
                list(entry, prefix + entry.getName() + File.separator, true, names);
            }
        }
    }
}
