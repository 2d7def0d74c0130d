/* Stand-in for Minecraft's Style (class_2583), written from CobbleHunt's calls. */
package net.minecraft;

/** Immutable style; every "with" returns a new one. */
public record class_2583(class_124 color, Boolean underlined, class_2558 clickEvent, class_2568 hoverEvent) {
    /** EMPTY */
    public static final class_2583 field_24360 = new class_2583(null, null, null, null);

    /** withColor */
    public class_2583 method_10977(class_124 formatting) {
        if (formatting == class_124.field_1073) return method_30938(true);
        return new class_2583(formatting, underlined, clickEvent, hoverEvent);
    }

    /** withUnderline */
    public class_2583 method_30938(Boolean underline) {
        return new class_2583(color, underline, clickEvent, hoverEvent);
    }

    /** withClickEvent */
    public class_2583 method_10958(class_2558 event) {
        return new class_2583(color, underlined, event, hoverEvent);
    }

    /** withHoverEvent */
    public class_2583 method_10949(class_2568 event) {
        return new class_2583(color, underlined, clickEvent, event);
    }
}
