/* Stand-in for Minecraft's PacketCodecs (intermediary class_9135), written from CobbleHunt's calls. */
package net.minecraft;

public final class class_9135 {
    private class_9135() {}

    /** VAR_INT */
    public static final class_9139<class_2540, Integer> field_48550 = new class_9139<>() {
        @Override public Integer decode(class_2540 buf) { return buf.method_10816(); }
        @Override public void encode(class_2540 buf, Integer value) { buf.method_10804(value); }
    };

    /** byteArray(maxLength): var-int length then the bytes; more than maxLength is refused both ways. */
    public static class_9139<class_2540, byte[]> method_56895(int maxLength) {
        return new class_9139<>() {
            @Override public byte[] decode(class_2540 buf) {
                int length = buf.method_10816();
                // A refused length throws IllegalStateException here; Minecraft's codec throws
                // Netty's DecoderException on read and EncoderException on write.
                if (length < 0 || length > maxLength) {
                    throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
                }
                byte[] out = new byte[length];
                buf.readBytes(out);
                return out;
            }

            @Override public void encode(class_2540 buf, byte[] value) {
                if (value.length > maxLength) {
                    throw new IllegalStateException("ByteArray with size " + value.length + " is bigger than allowed " + maxLength);
                }
                buf.method_10804(value.length).writeBytes(value);
            }
        };
    }
}
