/* Stand-in for Minecraft's Properties (intermediary class_2741), written from CobbleHunt's calls. */
package net.minecraft;

public final class class_2741 {
    private class_2741() {}

    /** WATERLOGGED */
    public static final class_2746 field_12508 = class_2746.method_11825("waterlogged");
}
