/* Stand-in for Minecraft's Items (intermediary class_1802), written from CobbleHunt's calls. */
package net.minecraft;

public final class class_1802 {
    private class_1802() {}

    /** AIR: the item registry's default value, the same object for every unknown id. */
    public static final class_1792 field_8162 = class_7923.field_41178.method_10223(class_2960.method_60655("minecraft", "air"));
}
