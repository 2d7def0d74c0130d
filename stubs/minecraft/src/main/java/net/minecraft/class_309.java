/* Stand-in for Minecraft's Keyboard (class_309), written from CobbleHunt's calls. */
package net.minecraft;

public class class_309 {
    private volatile String clipboard = "";

    /** setClipboard */
    public void method_1455(String text) { clipboard = text; }

    /** Host side: the clipboard's content. */
    public String clipboard() { return clipboard; }
}
