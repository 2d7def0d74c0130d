/* Stand-in for owo-lib (io.wispforest.owo), written from CobbleHunt's calls. */
package io.wispforest.owo.ui.event;

@FunctionalInterface
public interface MouseDown {
    boolean onMouseDown(double mouseX, double mouseY, int button);
}
