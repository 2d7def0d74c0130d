/* Stand-in for Minecraft's Uuids (intermediary class_4844), written from CobbleHunt's calls. */
package net.minecraft;

import java.util.UUID;

public final class class_4844 {
    private class_4844() {}

    /** PACKET_CODEC: most then least significant bits. */
    public static final class_9139<class_2540, UUID> field_48453 = new class_9139<>() {
        @Override public UUID decode(class_2540 buf) { return new UUID(buf.readLong(), buf.readLong()); }

        @Override public void encode(class_2540 buf, UUID value) {
            buf.writeLong(value.getMostSignificantBits()).writeLong(value.getLeastSignificantBits());
        }
    };
}
