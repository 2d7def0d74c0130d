/* Stand-in for Minecraft's ResourceReloader (intermediary class_3302), written from CobbleHunt's calls. */
package net.minecraft;

public interface class_3302 {
    /** getName */
    default String method_22322() { return getClass().getSimpleName(); }
}
