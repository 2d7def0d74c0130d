/* Stand-in for Minecraft's InputUtil (class_3675), written from CobbleHunt's calls. */
package net.minecraft;

public final class class_3675 {
    private class_3675() {}

    /** InputUtil.Type */
    public enum class_307 {
        /** KEYSYM */ field_1668
    }
}
