/* Stand-in for owo-lib (io.wispforest.owo), written from CobbleHunt's calls. */
package io.wispforest.owo.ui.util;

import io.wispforest.owo.ui.core.Component;
import io.wispforest.owo.ui.core.ParentComponent;

/** Tracks the focused component of one root. */
public class FocusHandler {
    private final ParentComponent root;
    private Component focused;

    public FocusHandler(ParentComponent root) { this.root = root; }

    public Component focused() { return focused; }

    public void focus(Component component, Component.FocusSource source) {
        if (focused == component) return;
        if (focused != null) focused.onFocusLost();
        focused = component;
        if (component != null) component.onFocusGained(source);
    }

    /** A click focuses the clicked component if it takes focus, and clears focus otherwise. */
    public void updateClickFocus(double x, double y) {
        Component clicked = root.childAt((int) x, (int) y);
        focus(clicked != null && clicked.canFocus(Component.FocusSource.MOUSE_CLICK) ? clicked : null,
                Component.FocusSource.MOUSE_CLICK);
    }
}
