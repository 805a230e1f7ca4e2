/*
 * Static helpers for whole-file UTF-8 text, byte copies of files and folder trees, recursive
 * deletion and size, sorting by modification time, and a text listing of a folder for logs. The
 * writers and copiers first create missing parent folders through makeParent. The recursive
 * walkers rely on listFiles returning null for plain files and unreadable paths, which ends each
 * recursion.
 */
package io.utk.util;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Reading, writing, copying, deleting and measuring files and folders.
 */
public class FileUtils
{
    public static String readFromFile(File file) throws IOException
    {
        try (InputStream in = new FileInputStream(file))
        {
            // The buffer is sized from the file length. The loop reads until the buffer is full or
            // the stream ends, since one read may return fewer bytes.
            final byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length)
            {
                final int n = in.read(bytes, read, bytes.length - read);
                // A file that shrank after length() was taken ends early, and only the bytes
                // actually read are decoded.
                if (n < 0)
                {
                    break;
                }
                read += n;
            }
            return new String(bytes, 0, read, StandardCharsets.UTF_8);
        }
    }

    /**
     * Writes the text as UTF-8, replacing the file; missing parent folders are made.
     */
    public static void writeToFile(File file, String text) throws IOException
    {
        makeParent(file);
        try (OutputStream out = new FileOutputStream(file))
        {
            // A null text writes an empty file.
            out.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Deletes the file, or the folder with everything in it. True when nothing is left.
     */
    public static boolean deleteRecursive(File file)
    {
        if (file == null)
        {
            return true;
        }
        // listFiles is null for a plain file, so the recursion only descends into folders.
        // Children go first because a folder must be empty before it can be deleted.
        final File[] children = file.listFiles();
        if (children != null)
        {
            for (final File child : children)
            {
                // A child that cannot be deleted is not reported here; the parent's delete then
                // fails, and the method returns false.
                deleteRecursive(child);
            }
        }
        // A file that was already gone counts as deleted.
        return file.delete() || !file.exists();
    }

    public static void deleteRecursiveOrThrow(File file)
    {
        if (!deleteRecursive(file))
        {
            throw new IllegalStateException("Could not delete " + file.getAbsolutePath());
        }
    }

    /**
     * Sorts in place, newest first.
     */
    public static void sortFileArrayByLastModifiedDescending(File[] files)
    {
        if (files == null)
        {
            return;
        }
        Arrays.sort(files, new Comparator<File>()
        {
            @Override
            public int compare(File lhs, File rhs)
            {
                // The arguments are swapped so that larger, newer timestamps come first;
                // Long.compare avoids the overflow that subtracting could cause.
                return Long.compare(rhs.lastModified(), lhs.lastModified());
            }
        });
    }

    /**
     * Copies the folder's content into the destination folder (made if missing), sub-folders
     * included; files that exist there are overwritten.
     */
    public static void copyDirectory(File source, File destination) throws IOException
    {
        // An existing folder is reused. If mkdirs fails for a new one, the copy ends before
        // anything is written.
        if (!destination.isDirectory() && !destination.mkdirs())
        {
            throw new IOException("Could not create " + destination.getAbsolutePath());
        }
        final File[] children = source.listFiles();
        if (children == null)
        {
            // null means the source is not a folder or cannot be read.
            throw new IOException("Could not list " + source.getAbsolutePath());
        }
        for (final File child : children)
        {
            final File target = new File(destination, child.getName());
            if (child.isDirectory())
            {
                copyDirectory(child, target);
            }
            else
            {
                copyFile(child, target);
            }
        }
    }

    public static void copyFile(File source, File destination) throws IOException
    {
        makeParent(destination);
        // The output stream truncates an existing destination, and both streams close even when
        // the copy fails.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination))
        {
            final byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the source, which ends the loop; each pass writes only
            // the n bytes just read.
            while ((n = in.read(buffer)) >= 0)
            {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * The comment written into the zip files that the app makes.
     */
    public static String getZipFileComment()
    {
        return "Made with the UTK app - https://app-site.example";
    }

    /**
     * Bytes of the file, or of all files in the folder and its sub-folders.
     */
    public static long getDirectorySizeRecursive(File file)
    {
        if (file == null)
        {
            return 0;
        }
        final File[] children = file.listFiles();
        if (children == null)
        {
            // A plain file counts its length, while an unreadable folder or a missing path counts
            // 0.
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (final File child : children)
        {
            size += getDirectorySizeRecursive(child);
        }
        return size;
    }

    /**
     * The folder's files and sub-folders, one path (relative to it) a line, for logs.
     */
    public static String getDirectoryContent(@Nullable File directory)
    {
        if (directory == null)
        {
            return "null";
        }
        final StringBuilder builder = new StringBuilder();
        appendContent(directory, "", builder);
        return builder.toString();
    }

    private static void appendContent(File directory, String prefix, StringBuilder builder)
    {
        final File[] children = directory.listFiles();
        if (children == null)
        {
            return;
        }
        // Sorting by path makes the listing come out in the same order on every run.
        Arrays.sort(children);
        for (final File child : children)
        {
            final String path = prefix + child.getName();
            // Folders get a trailing slash, and their contents follow under the same prefix, for
            // example "a/" and then "a/b.txt".
            builder.append(path).append(child.isDirectory() ? "/" : "").append('\n');
            if (child.isDirectory())
            {
                appendContent(child, path + "/", builder);
            }
        }
    }

    private static void makeParent(File file) throws IOException
    {
        final File parent = file.getParentFile();
        // A file with no parent, such as a bare relative name, needs no folder made.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
        {
            throw new IOException("Could not create " + parent.getAbsolutePath());
        }
    }
}
