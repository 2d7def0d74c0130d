/* Stand-in for Minecraft's RegistryKeys (intermediary class_7924), written from CobbleHunt's calls. */
package net.minecraft;

/**
 * Only five registry keys are declared; Minecraft's RegistryKeys has many more.
 */
public final class class_7924 {
    private class_7924() {}

    public static final class_5321<class_2378<class_1792>> field_41197 = key("item");
    public static final class_5321<class_2378<class_1959>> field_41236 = key("worldgen/biome");
    public static final class_5321<class_2378<class_3195>> field_41246 = key("worldgen/structure");
    public static final class_5321<class_2378<class_2248>> field_41254 = key("block");
    public static final class_5321<class_2378<class_3611>> field_41270 = key("fluid");

    private static <T> class_5321<class_2378<T>> key(String path) {
        return class_5321.method_29180(class_2960.method_60655("minecraft", path));
    }
}
