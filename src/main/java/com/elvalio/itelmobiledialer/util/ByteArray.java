package com.elvalio.itelmobiledialer.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Growable byte buffer: the bytes in use are arr[offset .. offset + length).
 */
public class ByteArray
{
    public byte[] arr;
    public int offset = 0;
    public int length = 0;

    public ByteArray()
    {
        this(256);
    }

    public ByteArray(int capacity)
    {
        arr = new byte[capacity];
    }

    /**
     * Capacity 0 means the first append grows the array to exactly the text's UTF-8 length.
     */
    public ByteArray(String text)
    {
        this(0);
        append(text);
    }

    private void ensureCapacity(int needed)
    {
        // Growth is at least double. For example, with 200 bytes, offset 0 and 201 needed, the
        // array grows to 400.
        if (offset + needed > arr.length)
        {
            arr = Arrays.copyOf(arr, Math.max(offset + needed, arr.length * 2));
        }
    }

    /**
     * Only the indices are cleared; the array and its old bytes stay.
     */
    public void reset()
    {
        offset = 0;
        length = 0;
    }

    public void copy(ByteArray other)
    {
        reset();
        append(other);
    }

    public void copy(byte[] bytes)
    {
        reset();
        ensureCapacity(bytes.length);
        System.arraycopy(bytes, 0, arr, 0, bytes.length);
        length = bytes.length;
    }

    /**
     * The index is relative to offset and is checked only against the array, not against length.
     */
    public byte charAt(int index)
    {
        return arr[offset + index];
    }

    public ByteArray appendByte(int b)
    {
        ensureCapacity(length + 1);
        arr[offset + length++] = (byte) b;
        return this;
    }

    public ByteArray append(ByteArray other)
    {
        ensureCapacity(length + other.length);
        System.arraycopy(other.arr, other.offset, arr, offset + length, other.length);
        length += other.length;
        return this;
    }

    public ByteArray append(String text)
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ensureCapacity(length + bytes.length);
        System.arraycopy(bytes, 0, arr, offset + length, bytes.length);
        length += bytes.length;
        return this;
    }

    /** Moves the content behind the given bytes; offset stays where it was. */
    public void prepend(ByteArray head)
    {
        ensureCapacity(length + head.length);
        // arraycopy copies overlapping ranges as if through a temporary array, so shifting right
        // within arr keeps the content intact.
        System.arraycopy(arr, offset, arr, offset + head.length, length);
        System.arraycopy(head.arr, head.offset, arr, offset, head.length);
        length += head.length;
    }

    public int getLength()
    {
        return length;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof ByteArray)) return false;
        ByteArray other = (ByteArray) o;
        // Only the used ranges are compared; capacity and offset do not matter.
        return Arrays.equals(arr, offset, offset + length, other.arr, other.offset, other.offset + other.length);
    }

    @Override
    public int hashCode()
    {
        // Equal byte ranges decode to equal strings, so this agrees with equals.
        return toString().hashCode();
    }

    @Override
    public String toString()
    {
        return new String(arr, offset, length, StandardCharsets.UTF_8);
    }
}
