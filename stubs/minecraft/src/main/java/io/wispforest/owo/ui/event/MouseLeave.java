/* Stand-in for owo-lib (io.wispforest.owo), written from CobbleHunt's calls. */
package io.wispforest.owo.ui.event;

@FunctionalInterface
public interface MouseLeave {
    void onMouseLeave();
}
