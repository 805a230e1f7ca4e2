/*
 * Checks FileUtils' recursive operations on a small tree built in a JUnit temporary folder:
 * copying it over an existing destination, deleting it while its sibling stays, and summing its
 * file sizes. makeTree writes a multi-byte character and a nested path. The checks therefore also
 * cover UTF-8 byte counts and parent folders created on write.
 */
package io.utk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;

public class FileUtilsTest
{
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    /**
     * pack/a.txt (5 bytes), pack/textures/blocks/b.bin (3 bytes), pack/empty/
     */
    private File makeTree() throws IOException
    {
        final File root = temp.newFolder("pack");
        FileUtils.writeToFile(new File(root, "a.txt"), "héll!");
        FileUtils.writeToFile(new File(root, "textures/blocks/b.bin"), "xyz");
        assertTrue(new File(root, "empty").mkdir());
        return root;
    }

    @Test
    public void copyDirectoryCopiesEveryLevel() throws IOException
    {
        final File source = makeTree();
        final File destination = new File(temp.getRoot(), "out/copy");
        // A longer file already at the destination must be replaced whole, or its tail would
        // remain after the shorter copy.
        FileUtils.writeToFile(new File(destination, "a.txt"), "old content that is longer");

        FileUtils.copyDirectory(source, destination);

        assertEquals("héll!", FileUtils.readFromFile(new File(destination, "a.txt")));
        assertEquals("xyz", FileUtils.readFromFile(new File(destination, "textures/blocks/b.bin")));
        // An empty directory has no files to copy, so its creation is checked on its own.
        assertTrue(new File(destination, "empty").isDirectory());
        // The source is read again to show that the copy leaves it unchanged.
        assertEquals("héll!", FileUtils.readFromFile(new File(source, "a.txt")));
    }

    @Test
    public void deleteRecursiveRemovesTheWholeTree() throws IOException
    {
        final File root = makeTree();
        final File sibling = temp.newFile("keep.txt");

        assertTrue(FileUtils.deleteRecursive(root));

        assertFalse(root.exists());
        assertTrue(sibling.exists());
        // Only the sibling is listed, so nothing of the tree, not even an empty folder, is left
        // behind.
        assertArrayEquals(new String[]{"keep.txt"}, temp.getRoot().list());
    }

    @Test
    public void directorySizeAddsUpAllFiles() throws IOException
    {
        final File root = makeTree();
        // "héll!" is 6 bytes in UTF-8, "xyz" 3.
        assertEquals(9, FileUtils.getDirectorySizeRecursive(root));
        // Given a plain file, the size is that file's length; an empty directory counts as 0.
        assertEquals(3, FileUtils.getDirectorySizeRecursive(new File(root, "textures/blocks/b.bin")));
        assertEquals(0, FileUtils.getDirectorySizeRecursive(new File(root, "empty")));
    }
}
