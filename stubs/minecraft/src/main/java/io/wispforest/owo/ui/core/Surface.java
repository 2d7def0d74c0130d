/* Stand-in for owo-lib (io.wispforest.owo), written from CobbleHunt's calls. */
package io.wispforest.owo.ui.core;

/** Draws a parent's background; drawing is a no-op in the stand-in draw context. */
@FunctionalInterface
public interface Surface {
    Surface BLANK = (context, component) -> {};

    void draw(OwoUIDrawContext context, ParentComponent component);

    static Surface flat(int argb) {
        return (context, c) -> context.method_25294(c.x(), c.y(), c.x() + c.width(), c.y() + c.height(), argb);
    }

    static Surface outline(int argb) {
        return (context, c) -> {
            context.method_25294(c.x(), c.y(), c.x() + c.width(), c.y() + 1, argb);
            context.method_25294(c.x(), c.y() + c.height() - 1, c.x() + c.width(), c.y() + c.height(), argb);
            context.method_25294(c.x(), c.y(), c.x() + 1, c.y() + c.height(), argb);
            context.method_25294(c.x() + c.width() - 1, c.y(), c.x() + c.width(), c.y() + c.height(), argb);
        };
    }

    default Surface and(Surface surface) {
        return (context, component) -> {
            draw(context, component);
            surface.draw(context, component);
        };
    }
}
