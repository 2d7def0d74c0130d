/* Stand-in for Minecraft's ClickEvent (class_2558), written from CobbleHunt's calls. */
package net.minecraft;

public record class_2558(class_2558.class_2559 action, String value) {
    /** ClickEvent.Action */
    public enum class_2559 {
        /** OPEN_URL */ field_11749
    }
}
