/* Stand-in for owo-lib (io.wispforest.owo), written from CobbleHunt's calls. */
package io.wispforest.owo.ui.core;

public record Color(int argb) {
    public static Color ofArgb(int argb) { return new Color(argb); }
}
