/* Stand-in for owo-lib (io.wispforest.owo), written from CobbleHunt's calls. */
package io.wispforest.owo.ui.core;

import io.wispforest.owo.ui.event.MouseDown;
import io.wispforest.owo.ui.event.MouseEnter;
import io.wispforest.owo.ui.event.MouseLeave;
import io.wispforest.owo.ui.util.FocusHandler;
import io.wispforest.owo.util.EventSource;
import java.util.Collection;
import java.util.List;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * A node of the UI tree. Layout runs in two steps: {@link #inflate} decides the size from the
 * space the parent offers, {@link #mount} places the component (absolute screen coordinates).
 */
public interface Component {
    int x();

    int y();

    int width();

    int height();

    default boolean isInBoundingBox(double x, double y) {
        return x >= x() && x < x() + width() && y >= y() && y < y() + height();
    }

    ParentComponent parent();

    default boolean hasParent() { return parent() != null; }

    /** The focus handler of the tree's root, or null when not attached to a root. */
    default FocusHandler focusHandler() { return parent() == null ? null : parent().focusHandler(); }

    Component positioning(Positioning positioning);

    Positioning positioning();

    Component zIndex(int zIndex);

    int zIndex();

    Component margins(Insets margins);

    Insets margins();

    Component cursorStyle(CursorStyle style);

    CursorStyle cursorStyle();

    Component sizing(Sizing horizontalSizing, Sizing verticalSizing);

    Component horizontalSizing(Sizing sizing);

    Component verticalSizing(Sizing sizing);

    Sizing horizontalSizing();

    Sizing verticalSizing();

    Component tooltip(class_2561 tooltip);

    Component tooltip(Collection<? extends class_2561> tooltip);

    /** The tooltip lines (empty: none). */
    List<class_2561> tooltip();

    default boolean shouldDrawTooltip(double mouseX, double mouseY) {
        return !tooltip().isEmpty() && isInBoundingBox(mouseX, mouseY);
    }

    default void drawTooltip(OwoUIDrawContext context, int mouseX, int mouseY, float partialTicks, float delta) {
        if (shouldDrawTooltip(mouseX, mouseY)) context.method_51434(class_310.method_1551().field_1772, tooltip(), mouseX, mouseY);
    }

    EventSource<MouseDown> mouseDown();

    EventSource<MouseEnter> mouseEnter();

    EventSource<MouseLeave> mouseLeave();

    /** Coordinates relative to this component's top-left corner. */
    boolean onMouseDown(double mouseX, double mouseY, int button);

    default boolean onMouseScroll(double mouseX, double mouseY, double amount) { return false; }

    default boolean onKeyPress(int keyCode, int scanCode, int modifiers) { return false; }

    default boolean onCharTyped(char chr, int modifiers) { return false; }

    default boolean canFocus(FocusSource source) { return false; }

    default void onFocusGained(FocusSource source) {}

    default void onFocusLost() {}

    /** Fires mouseEnter / mouseLeave when the hovered state changes. */
    void updateHoveredState(boolean hovered);

    void inflate(int spaceWidth, int spaceHeight);

    void mount(ParentComponent parent, int x, int y);

    void dismount();

    enum FocusSource { MOUSE_CLICK, KEYBOARD_CYCLE }
}
