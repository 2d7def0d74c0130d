/* Stand-in for owo-lib (io.wispforest.owo), written from CobbleHunt's calls. */
package io.wispforest.owo.ui.core;

/**
 * FIXED: value px; CONTENT: the content's size; FILL: value % of the space the parent offers;
 * EXPAND: value % of what the parent's flow has left over.
 */
public final class Sizing {
    public enum Method { FIXED, CONTENT, FILL, EXPAND }

    public final Method method;
    public final int value;

    private Sizing(Method method, int value) {
        this.method = method;
        this.value = value;
    }

    public static Sizing fixed(int pixels) { return new Sizing(Method.FIXED, pixels); }

    public static Sizing content() { return new Sizing(Method.CONTENT, 0); }

    public static Sizing fill(int percent) { return new Sizing(Method.FILL, percent); }

    public static Sizing expand() { return new Sizing(Method.EXPAND, 100); }

    public boolean isContent() { return method == Method.CONTENT; }

    /** The size for the given space, or -1 for CONTENT (decided by the component). */
    public int inflate(int space) {
        return switch (method) {
            case FIXED -> value;
            case CONTENT -> -1;
            case FILL, EXPAND -> Math.max(0, space) * value / 100;
        };
    }
}
