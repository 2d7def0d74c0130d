/* Stand-in for Minecraft's Fluids (intermediary class_3612), written from CobbleHunt's calls. */
package net.minecraft;

/**
 * Looks up fluids registered elsewhere; Minecraft's Fluids registers them itself.
 */
public final class class_3612 {
    private class_3612() {}

    public static final class_3611 field_15906 = get("empty");
    public static final class_3609 field_15909 = (class_3609) get("flowing_water");
    public static final class_3609 field_15910 = (class_3609) get("water");
    public static final class_3609 field_15907 = (class_3609) get("flowing_lava");
    public static final class_3609 field_15908 = (class_3609) get("lava");

    private static class_3611 get(String path) {
        return class_7923.field_41173.method_10223(class_2960.method_60655("minecraft", path));
    }
}
