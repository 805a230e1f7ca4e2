/*
 * Loads a level.dat into a Level and saves it back. read takes the whole file into memory and
 * checks the header. It then limits a little-endian buffer to the length the header names and
 * hands that buffer to Nbt.Reader for the root compound. write serialises the Level through
 * Nbt.Writer first, so the header can carry the exact NBT length, and then writes the header
 * followed by the NBT.
 */
package io.utk.util.nbt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads and writes the game's level.dat: an 8-byte header (storage version and the length of the
 * rest, both 32-bit little-endian) followed by little-endian NBT whose root is a compound.
 */
public class LevelDatUtils
{
    private static final int HEADER_SIZE = 8;

    public static Level read(File file) throws IOException
    {
        final byte[] bytes = readAll(file);
        if (bytes.length < HEADER_SIZE)
        {
            throw new IOException("Too short for a level.dat: " + file.getAbsolutePath());
        }
        final ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        final int storageVersion = buffer.getInt();
        final int length = buffer.getInt();
        // A length beyond the file is rejected before the reader can run past it, and bytes after
        // the named length are ignored.
        if (length < 0 || length > buffer.remaining())
        {
            throw new IOException("level.dat header names " + length + " bytes, the file has " + buffer.remaining());
        }
        // With this limit, the reader fails with "NBT ends early" instead of reading any trailing
        // bytes.
        buffer.limit(HEADER_SIZE + length);
        final Nbt.Reader reader = new Nbt.Reader(buffer);
        // The root must be a named compound. Its name is kept so that write reproduces it.
        if (reader.readType() != Nbt.TAG_COMPOUND)
        {
            throw new IOException("The root tag of level.dat is no compound");
        }
        final String rootName = reader.readString();
        return new Level(storageVersion, rootName, reader.readCompound());
    }

    /**
     * Writes the level with its storage version and a header length that fits the new content.
     */
    public static void write(Level level, File file) throws IOException
    {
        final Nbt.Writer writer = new Nbt.Writer();
        writer.writeType(Nbt.TAG_COMPOUND);
        writer.writeString(level.rootName);
        writer.writeCompound(level.root);
        final byte[] nbt = writer.toByteArray();

        final ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // The length is recomputed on every write, so a longer or shorter level name keeps the
        // header consistent.
        header.putInt(level.storageVersion).putInt(nbt.length);
        try (OutputStream out = new FileOutputStream(file))
        {
            out.write(header.array());
            out.write(nbt);
        }
    }

    private static byte[] readAll(File file) throws IOException
    {
        try (InputStream in = new FileInputStream(file))
        {
            // The array is sized from the file's length when it is opened. A file that grows
            // meanwhile is read only up to that size.
            final byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            // A single read may return fewer bytes than asked for, so the loop runs until the
            // array is full.
            while (read < bytes.length)
            {
                final int n = in.read(bytes, read, bytes.length - read);
                if (n < 0)
                {
                    throw new IOException("File shrank while reading: " + file.getAbsolutePath());
                }
                read += n;
            }
            return bytes;
        }
    }
}
