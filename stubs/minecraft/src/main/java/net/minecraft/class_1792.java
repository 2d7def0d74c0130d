/* Stand-in for Minecraft's Item (intermediary class_1792), written from CobbleHunt's calls. */
package net.minecraft;

public class class_1792 implements class_1935 {
    private final class_2248 block;

    public class_1792() {
        this(null);
    }

    /** A block's item (BlockItem); the block may be null. */
    public class_1792(class_2248 block) {
        this.block = block;
    }

    /** Host: the block this item places, or null. */
    public class_2248 block() { return block; }

    @Override public class_1792 method_8389() { return this; }

    @Override public String toString() { return String.valueOf(class_7923.field_41178.method_10221(this)); }
}
