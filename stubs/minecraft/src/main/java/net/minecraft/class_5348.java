/* Stand-in for Minecraft's StringVisitable (class_5348), written from CobbleHunt's calls. */
package net.minecraft;

public interface class_5348 {
    /** The plain text (Minecraft gives StringVisitable a default getString()). */
    String getString();
}
