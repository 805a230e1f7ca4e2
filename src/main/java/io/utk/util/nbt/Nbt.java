/*
 * Parses and serialises the tag tree stored in level.dat. Reader walks a little-endian ByteBuffer
 * recursively: readType, then readString for the name, then readCompound, which calls readPayload
 * for each child and calls back into itself for nested compounds. Writer writes type, name and
 * payload in that same order into a growing byte array. Compounds are LinkedHashMaps, so tag order
 * survives a read and a write. Writer casts each value by its stored type, so every Tag must pair
 * its type with the matching payload class.
 */
package io.utk.util.nbt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Little-endian NBT (named binary tags) as the game's Bedrock files use it. Payloads are held as
 * Byte, Short, Integer, Long, Float, Double, byte[], String, TagList, LinkedHashMap (compound),
 * int[] and long[].
 */
final class Nbt
{
    /**
     * These are the type ids as they appear in the byte stream. TAG_END closes a compound and has
     * no name or payload.
     */
    static final byte TAG_END = 0;
    static final byte TAG_BYTE = 1;
    static final byte TAG_SHORT = 2;
    static final byte TAG_INT = 3;
    static final byte TAG_LONG = 4;
    static final byte TAG_FLOAT = 5;
    static final byte TAG_DOUBLE = 6;
    static final byte TAG_BYTE_ARRAY = 7;
    static final byte TAG_STRING = 8;
    static final byte TAG_LIST = 9;
    static final byte TAG_COMPOUND = 10;
    static final byte TAG_INT_ARRAY = 11;
    static final byte TAG_LONG_ARRAY = 12;

    /**
     * Caps the nesting of compounds and lists, so deeply nested input fails with an IOException
     * before the recursion can overflow the thread stack.
     */
    private static final int MAX_DEPTH = 512;

    private Nbt()
    {
    }

    /**
     * The type decides the class of value. For example, TAG_INT holds an Integer and TAG_COMPOUND
     * holds a LinkedHashMap of String to Tag.
     */
    static final class Tag
    {
        final byte type;
        final Object value;

        Tag(byte type, Object value)
        {
            this.type = type;
            this.value = value;
        }
    }

    /**
     * All elements of a list share one type and are stored as bare payloads, without a Tag each.
     */
    static final class TagList
    {
        final byte elementType;
        final List<Object> values;

        TagList(byte elementType, List<Object> values)
        {
            this.elementType = elementType;
            this.values = values;
        }
    }

    static final class Reader
    {
        private final ByteBuffer buffer;
        private int depth;

        Reader(ByteBuffer buffer)
        {
            // order sets the byte order on the caller's buffer itself and returns that same
            // buffer.
            this.buffer = buffer.order(ByteOrder.LITTLE_ENDIAN);
        }

        /**
         * Underflow becomes an IOException, so callers see one kind of failure for truncated
         * input.
         */
        byte readType() throws IOException
        {
            try
            {
                return buffer.get();
            }
            catch (final BufferUnderflowException e)
            {
                throw new IOException("NBT ends early", e);
            }
        }

        String readString() throws IOException
        {
            try
            {
                // The length is an unsigned 16-bit count of UTF-8 bytes, so a stored short of -1
                // means 65535.
                final int length = buffer.getShort() & 0xFFFF;
                final byte[] bytes = new byte[length];
                buffer.get(bytes);
                // Bytes that are not valid UTF-8 are replaced with the replacement character
                // rather than rejected.
                return new String(bytes, StandardCharsets.UTF_8);
            }
            catch (final BufferUnderflowException e)
            {
                throw new IOException("NBT ends early", e);
            }
        }

        LinkedHashMap<String, Tag> readCompound() throws IOException
        {
            enter();
            final LinkedHashMap<String, Tag> compound = new LinkedHashMap<>();
            byte type;
            // Entries are read until a TAG_END byte. A repeated name keeps the later value, at the
            // first one's position.
            while ((type = readType()) != TAG_END)
            {
                final String name = readString();
                compound.put(name, new Tag(type, readPayload(type)));
            }
            // Paired with enter, so sibling compounds do not add up toward the depth limit.
            depth--;
            return compound;
        }

        private Object readPayload(byte type) throws IOException
        {
            try
            {
                switch (type)
                {
                    case TAG_BYTE:
                        return buffer.get();
                    case TAG_SHORT:
                        return buffer.getShort();
                    case TAG_INT:
                        return buffer.getInt();
                    case TAG_LONG:
                        return buffer.getLong();
                    case TAG_FLOAT:
                        return buffer.getFloat();
                    case TAG_DOUBLE:
                        return buffer.getDouble();
                    case TAG_BYTE_ARRAY:
                    {
                        // readLength refuses negative counts and counts above the remaining bytes,
                        // so an allocation stays within the input's size (times 4 or 8 for the
                        // number arrays).
                        final byte[] bytes = new byte[readLength()];
                        buffer.get(bytes);
                        return bytes;
                    }
                    case TAG_STRING:
                        return readString();
                    case TAG_LIST:
                    {
                        enter();
                        // The element type is a bare byte with no name. An empty list may carry
                        // any type, even TAG_END, because no element payload is ever read.
                        final byte elementType = buffer.get();
                        // Every element takes at least one byte, so a count above the remaining
                        // bytes could never be read and is refused up front.
                        final int length = readLength();
                        final List<Object> values = new ArrayList<>();
                        for (int i = 0; i < length; i++)
                        {
                            values.add(readPayload(elementType));
                        }
                        depth--;
                        return new TagList(elementType, values);
                    }
                    case TAG_COMPOUND:
                        return readCompound();
                    case TAG_INT_ARRAY:
                    {
                        final int[] ints = new int[readLength()];
                        for (int i = 0; i < ints.length; i++)
                        {
                            ints[i] = buffer.getInt();
                        }
                        return ints;
                    }
                    case TAG_LONG_ARRAY:
                    {
                        final long[] longs = new long[readLength()];
                        for (int i = 0; i < longs.length; i++)
                        {
                            longs[i] = buffer.getLong();
                        }
                        return longs;
                    }
                    default:
                        // TAG_END or an unknown id used as a payload type ends the read.
                        throw new IOException("Unknown NBT tag type " + type);
                }
            }
            catch (final BufferUnderflowException e)
            {
                throw new IOException("NBT ends early", e);
            }
        }

        private int readLength() throws IOException
        {
            final int length = buffer.getInt();
            if (length < 0 || length > buffer.remaining())
            {
                throw new IOException("Bad NBT length " + length);
            }
            return length;
        }

        private void enter() throws IOException
        {
            // Compounds and lists both count toward the limit. For example, a root compound
            // holding a list of compounds reaches depth 3.
            if (++depth > MAX_DEPTH)
            {
                throw new IOException("NBT nested too deeply");
            }
        }
    }

    static final class Writer
    {
        /**
         * All output collects here, and toByteArray copies it once writing is done.
         */
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * One 8-byte little-endian buffer serves every number. clear resets its position, and only
         * the first 2, 4 or 8 bytes of its array are written.
         */
        private final ByteBuffer scratch = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);

        byte[] toByteArray()
        {
            return out.toByteArray();
        }

        void writeType(byte type)
        {
            out.write(type);
        }

        void writeString(String text) throws IOException
        {
            // A null text is written as an empty one, matching what Level.setLevelName stores.
            final byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
            // The prefix is 16 bits, and the check counts UTF-8 bytes, not characters. For
            // example, 30000 three-byte characters make 90000 bytes and are refused.
            if (bytes.length > 0xFFFF)
            {
                throw new IOException("NBT text longer than 65535 bytes");
            }
            // The cast keeps the low 16 bits. For example, 65535 is written as FF FF and
            // readString reads it back unsigned.
            writeShort((short) bytes.length);
            out.write(bytes, 0, bytes.length);
        }

        void writeCompound(Map<String, Tag> compound) throws IOException
        {
            for (final Map.Entry<String, Tag> entry : compound.entrySet())
            {
                // Writes type, name and payload in the order Reader.readCompound reads them.
                writeType(entry.getValue().type);
                writeString(entry.getKey());
                writePayload(entry.getValue().type, entry.getValue().value);
            }
            writeType(TAG_END);
        }

        @SuppressWarnings("unchecked")
        private void writePayload(byte type, Object value) throws IOException
        {
            switch (type)
            {
                case TAG_BYTE:
                    // write(int) keeps only the low 8 bits, so negative bytes come out unchanged.
                    out.write((Byte) value);
                    break;
                case TAG_SHORT:
                    writeShort((Short) value);
                    break;
                case TAG_INT:
                    writeInt((Integer) value);
                    break;
                case TAG_LONG:
                    scratch.clear();
                    out.write(scratch.putLong((Long) value).array(), 0, 8);
                    break;
                case TAG_FLOAT:
                    // Raw bits keep NaN payloads exactly as they were read.
                    writeInt(Float.floatToRawIntBits((Float) value));
                    break;
                case TAG_DOUBLE:
                    scratch.clear();
                    out.write(scratch.putLong(Double.doubleToRawLongBits((Double) value)).array(), 0, 8);
                    break;
                case TAG_BYTE_ARRAY:
                {
                    final byte[] bytes = (byte[]) value;
                    writeInt(bytes.length);
                    out.write(bytes, 0, bytes.length);
                    break;
                }
                case TAG_STRING:
                    writeString((String) value);
                    break;
                case TAG_LIST:
                {
                    final TagList list = (TagList) value;
                    // The element type and count come before the bare payloads, as the TAG_LIST
                    // branch of readPayload reads them.
                    writeType(list.elementType);
                    writeInt(list.values.size());
                    for (final Object element : list.values)
                    {
                        writePayload(list.elementType, element);
                    }
                    break;
                }
                case TAG_COMPOUND:
                    // A compound payload is a nested map that ends with its own TAG_END.
                    writeCompound((Map<String, Tag>) value);
                    break;
                case TAG_INT_ARRAY:
                {
                    final int[] ints = (int[]) value;
                    writeInt(ints.length);
                    for (final int i : ints)
                    {
                        writeInt(i);
                    }
                    break;
                }
                case TAG_LONG_ARRAY:
                {
                    final long[] longs = (long[]) value;
                    writeInt(longs.length);
                    for (final long l : longs)
                    {
                        scratch.clear();
                        out.write(scratch.putLong(l).array(), 0, 8);
                    }
                    break;
                }
                default:
                    // An unknown type stops the write, and the bytes already written stay in out.
                    throw new IOException("Unknown NBT tag type " + type);
            }
        }

        private void writeShort(short value)
        {
            scratch.clear();
            out.write(scratch.putShort(value).array(), 0, 2);
        }

        private void writeInt(int value)
        {
            scratch.clear();
            out.write(scratch.putInt(value).array(), 0, 4);
        }
    }
}
