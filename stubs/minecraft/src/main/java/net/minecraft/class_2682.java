/* Stand-in for Minecraft's EmptyBlockView (intermediary class_2682), written from CobbleHunt's calls. */
package net.minecraft;

public enum class_2682 implements class_1922 {
    /** INSTANCE */
    field_12294
}
