/*
 * Stand-in for Minecraft's PacketByteBuf (intermediary class_2540), written from CobbleHunt's
 * calls: a growable byte buffer with separate read and write positions (no netty).
 */
package net.minecraft;

import java.util.Arrays;

public class class_2540 {
    private byte[] data;
    private int writerIndex;
    private int readerIndex;

    public class_2540() {
        data = new byte[64];
    }

    /** A buffer holding these bytes, ready to be read. */
    public class_2540(byte[] content) {
        data = content.clone();
        writerIndex = content.length;
    }

    public int readableBytes() { return writerIndex - readerIndex; }

    /** Host: the written bytes not read yet. */
    public byte[] toByteArray() { return Arrays.copyOfRange(data, readerIndex, writerIndex); }

    public class_2540 writeByte(int value) {
        if (writerIndex == data.length) data = Arrays.copyOf(data, data.length * 2);
        data[writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        if (readerIndex >= writerIndex) {
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(1) exceeds writerIndex(" + writerIndex + ")");
        }
        return data[readerIndex++];
    }

    public class_2540 writeBytes(byte[] bytes) {
        for (byte b : bytes) writeByte(b);
        return this;
    }

    public class_2540 readBytes(byte[] target) {
        if (readableBytes() < target.length) {
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + target.length + ") exceeds writerIndex(" + writerIndex + ")");
        }
        System.arraycopy(data, readerIndex, target, 0, target.length);
        readerIndex += target.length;
        return this;
    }

    public class_2540 writeLong(long value) {
        for (int shift = 56; shift >= 0; shift -= 8) writeByte((int) (value >>> shift));
        return this;
    }

    public long readLong() {
        long value = 0;
        for (int i = 0; i < 8; i++) value = (value << 8) | (readByte() & 0xFF);
        return value;
    }

    /** writeVarInt: 7 bits per byte, low bits first. */
    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    /** readVarInt: at most 5 bytes. */
    public int method_10816() {
        int value = 0;
        for (int i = 0; ; i++) {
            if (i >= 5) throw new IllegalStateException("VarInt too big");
            byte b = readByte();
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
    }
}
