/*
 * Checks that LevelDatUtils reads a level name from a level.dat file and writes a changed one back
 * while every other byte stays. The test builds the file itself with Bytes, a little-endian
 * writer. The expected output after a rename is therefore the same builder run with the new name,
 * header length included.
 */
package io.utk.util.nbt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class LevelDatUtilsTest
{
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    /**
     * A level.dat as the game writes it: header (version 9, length), then a little-endian NBT root
     * compound with the name between other tags, a nested compound, a list and a long.
     */
    private static byte[] levelDat(String levelName)
    {
        // Tag ids used: 10 compound, 3 int, 8 string, 4 long, 1 byte, 5 float, 9 list, 0 end; each
        // named tag is its id, its name, then its payload, and the root's name is empty.
        final Bytes nbt = new Bytes();
        nbt.b(10).str("");
        nbt.b(3).str("GameType").i(1);
        nbt.b(8).str("LevelName").str(levelName);
        nbt.b(4).str("RandomSeed").l(-1234567890123L);
        // The nested compound closes with its own 0, so the tags after it belong to the root
        // again.
        nbt.b(10).str("abilities").b(1).str("flying").b(0).b(5).str("walkSpeed").f(0.1f).b(0);
        // A list gives its element type (3, int) and its count (2) before the elements, which
        // carry no names.
        nbt.b(9).str("lastOpenedWithVersion").b(3).i(2).i(1).i(20);
        nbt.b(0);
        final byte[] body = nbt.toByteArray();
        // The header is version 9 then the body length, both 4-byte little-endian, so a longer
        // name must also raise the stored length.
        return new Bytes().i(9).i(body.length).raw(body).toByteArray();
    }

    @Test
    public void readsTheLevelNameAndWritesANewOneKeepingTheRest() throws Exception
    {
        final File file = temp.newFile("level.dat");
        Files.write(file.toPath(), levelDat("My World"));

        final Level level = LevelDatUtils.read(file);
        assertEquals("My World", level.getLevelName());

        // Section signs and ü are two bytes each in UTF-8, so the name's byte length differs from
        // its char count, and the written lengths must count bytes.
        final String colored = "\u00a7cRed \u00a7aGreen \u00fc";
        level.setLevelName(colored);
        LevelDatUtils.write(level, file);

        // Comparing whole files shows that the other tags, their order and the header come through
        // the write unchanged.
        assertArrayEquals(levelDat(colored), Files.readAllBytes(file.toPath()));
        assertEquals(colored, LevelDatUtils.read(file).getLevelName());
    }

    private static final class Bytes
    {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        private Bytes raw(byte[] bytes)
        {
            out.write(bytes, 0, bytes.length);
            return this;
        }

        private Bytes le(int size, long value)
        {
            // The first size bytes of a little-endian long are its low bytes, so le(2, n) and
            // le(4, n) write n as a 16- or 32-bit field; for example, le(2, 8) writes 8, 0.
            final ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value);
            out.write(buffer.array(), 0, size);
            return this;
        }

        Bytes b(int value)
        {
            // ByteArrayOutputStream.write(int) keeps only the low 8 bits.
            out.write(value);
            return this;
        }

        Bytes i(int value)
        {
            return le(4, value);
        }

        Bytes l(long value)
        {
            return le(8, value);
        }

        Bytes f(float value)
        {
            // A float goes out as its IEEE bits, in the same byte order as an int.
            return le(4, Float.floatToIntBits(value));
        }

        Bytes str(String text)
        {
            final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            // The 2-byte length counts UTF-8 bytes, not characters.
            le(2, bytes.length);
            return raw(bytes);
        }

        byte[] toByteArray()
        {
            return out.toByteArray();
        }
    }
}
