/* Stand-in for Minecraft's Formatting (class_124), written from CobbleHunt's calls. */
package net.minecraft;

public enum class_124 {
    /** AQUA */ field_1075,
    /** RED */ field_1061,
    /** GREEN */ field_1060,
    /** UNDERLINE */ field_1073
}
