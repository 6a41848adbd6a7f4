/*
 * Holds a '/'-separated relative path and a file size, with helpers that split the path at its
 * last slash.
 */
package com.fennelio.haradon.installer.utils;

public class FileInfo {

    private String relativePath;
    private long fileSize;

    public FileInfo(String relativePath, long fileSize)
    {
        this.relativePath = relativePath;
        this.fileSize = fileSize;
    }

    public String getRelativePath()
    {
        return relativePath;
    }

    public long getFileSize()
    {
        return fileSize;
    }

    public String getFilename()
    {
        // For "data/tex/a.pak" this yields "a.pak"; a path without '/' is returned whole.
        int separator = relativePath.lastIndexOf('/');
        String filename;
        if (separator >= 0) {
            filename = relativePath.substring(separator + 1);
        } else {
            filename = relativePath;
        }

        return filename;
    }

    public String getDirectory()
    {
        int separator = relativePath.lastIndexOf('/');
        // A path without '/' gives an empty directory; "data/tex/a.pak" gives "data/tex".
        String directory = "";
        if (separator >= 0) {
            directory = relativePath.substring(0, separator);
        }

        return directory;
    }
}
