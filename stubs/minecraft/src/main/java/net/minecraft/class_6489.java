/* Stand-in for Minecraft's GameVersion (class_6489), written from CobbleHunt's calls. */
package net.minecraft;

public interface class_6489 {
    /** getName */
    String method_48019();
}
