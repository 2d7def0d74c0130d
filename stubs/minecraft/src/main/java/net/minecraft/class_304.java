/* Stand-in for Minecraft's KeyBinding (class_304), written from CobbleHunt's calls. */
package net.minecraft;

import java.util.concurrent.atomic.AtomicInteger;

public class class_304 {
    private final String translationKey;
    private final int code;
    private final AtomicInteger timesPressed = new AtomicInteger();

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.code = code;
    }

    /** wasPressed: true once per queued press. */
    public boolean method_1436() {
        return timesPressed.getAndUpdate(n -> n > 0 ? n - 1 : 0) > 0;
    }

    /** Host side: the player presses the bound key once. */
    public void press() { timesPressed.incrementAndGet(); }

    /** Host side. */
    public String translationKey() { return translationKey; }

    /** Host side: the default key code (GLFW). */
    public int code() { return code; }
}
