/* Stand-in for owo-lib (io.wispforest.owo), written from CobbleHunt's calls. */
package io.wispforest.owo.ui.core;

/** LAYOUT: placed by the parent's layout; ABSOLUTE: at (x, y) inside the parent's padding. */
public final class Positioning {
    public enum Type { LAYOUT, ABSOLUTE }

    public final Type type;
    public final int x;
    public final int y;

    private Positioning(Type type, int x, int y) {
        this.type = type;
        this.x = x;
        this.y = y;
    }

    public static Positioning absolute(int x, int y) { return new Positioning(Type.ABSOLUTE, x, y); }

    public static Positioning layout() { return new Positioning(Type.LAYOUT, 0, 0); }
}
