/* Stand-in for Minecraft's SharedConstants (class_155), written from CobbleHunt's calls. */
package net.minecraft;

public final class class_155 {
    private class_155() {}

    /** getGameVersion */
    public static class_6489 method_16673() { return () -> "1.21.1"; }
}
