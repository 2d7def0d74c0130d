/* Stand-in for owo-lib (io.wispforest.owo), written from CobbleHunt's calls. */
package io.wispforest.owo.ui.base;

import io.wispforest.owo.ui.core.Component;
import io.wispforest.owo.ui.core.CursorStyle;
import io.wispforest.owo.ui.core.Insets;
import io.wispforest.owo.ui.core.ParentComponent;
import io.wispforest.owo.ui.core.Positioning;
import io.wispforest.owo.ui.core.Sizing;
import io.wispforest.owo.ui.event.MouseDown;
import io.wispforest.owo.ui.event.MouseEnter;
import io.wispforest.owo.ui.event.MouseLeave;
import io.wispforest.owo.util.EventSource;
import java.util.Collection;
import java.util.List;
import net.minecraft.class_2561;

/** The state every component keeps: geometry, sizing, margins, tooltip, handlers, hover. */
public abstract class BaseComponent implements Component {
    protected ParentComponent parent;
    protected int x, y, width, height;
    protected Sizing horizontalSizing = Sizing.content();
    protected Sizing verticalSizing = Sizing.content();
    protected Insets margins = Insets.none();
    protected Positioning positioning = Positioning.layout();
    protected int zIndex;
    protected CursorStyle cursorStyle = CursorStyle.POINTER;
    protected List<class_2561> tooltip = List.of();
    protected boolean hovered;
    private final EventSource<MouseDown> mouseDown = new EventSource<>();
    private final EventSource<MouseEnter> mouseEnter = new EventSource<>();
    private final EventSource<MouseLeave> mouseLeave = new EventSource<>();

    /** Content size along each axis, used for CONTENT sizing (height is asked after width is known). */
    protected int determineHorizontalContentSize() { return 0; }

    /**
     * Both content sizes return 0 in this stub, where owo-lib's BaseComponent throws
     * UnsupportedOperationException when a subclass does not support content sizing on that axis.
     */
    protected int determineVerticalContentSize() { return 0; }

    @Override
    public void inflate(int spaceWidth, int spaceHeight) {
        int w = horizontalSizing.inflate(spaceWidth);
        width = w >= 0 ? w : determineHorizontalContentSize();
        int h = verticalSizing.inflate(spaceHeight);
        height = h >= 0 ? h : determineVerticalContentSize();
    }

    @Override
    public void mount(ParentComponent parent, int x, int y) {
        this.parent = parent;
        this.x = x;
        this.y = y;
    }

    @Override
    public void dismount() {
        parent = null;
    }

    @Override public int x() { return x; }
    @Override public int y() { return y; }
    @Override public int width() { return width; }
    @Override public int height() { return height; }
    @Override public ParentComponent parent() { return parent; }
    @Override public Positioning positioning() { return positioning; }
    @Override public int zIndex() { return zIndex; }
    @Override public Insets margins() { return margins; }
    @Override public CursorStyle cursorStyle() { return cursorStyle; }
    @Override public Sizing horizontalSizing() { return horizontalSizing; }
    @Override public Sizing verticalSizing() { return verticalSizing; }
    @Override public List<class_2561> tooltip() { return tooltip; }
    @Override public EventSource<MouseDown> mouseDown() { return mouseDown; }
    @Override public EventSource<MouseEnter> mouseEnter() { return mouseEnter; }
    @Override public EventSource<MouseLeave> mouseLeave() { return mouseLeave; }

    @Override
    public Component positioning(Positioning positioning) {
        this.positioning = positioning;
        return this;
    }

    @Override
    public Component zIndex(int zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    @Override
    public Component margins(Insets margins) {
        this.margins = margins;
        return this;
    }

    @Override
    public Component cursorStyle(CursorStyle style) {
        this.cursorStyle = style;
        return this;
    }

    @Override
    public Component sizing(Sizing horizontalSizing, Sizing verticalSizing) {
        this.horizontalSizing = horizontalSizing;
        this.verticalSizing = verticalSizing;
        return this;
    }

    @Override
    public Component horizontalSizing(Sizing sizing) {
        this.horizontalSizing = sizing;
        return this;
    }

    @Override
    public Component verticalSizing(Sizing sizing) {
        this.verticalSizing = sizing;
        return this;
    }

    @Override
    public Component tooltip(class_2561 tooltip) {
        this.tooltip = tooltip == null ? List.of() : List.of(tooltip);
        return this;
    }

    @Override
    public Component tooltip(Collection<? extends class_2561> tooltip) {
        this.tooltip = tooltip == null ? List.of() : List.copyOf(tooltip);
        return this;
    }

    /** Fires every mouseDown subscriber; handled when any of them returns true. */
    @Override
    public boolean onMouseDown(double mouseX, double mouseY, int button) {
        boolean handled = false;
        for (MouseDown subscriber : mouseDown.subscribers()) handled |= subscriber.onMouseDown(mouseX, mouseY, button);
        return handled;
    }

    @Override
    public void updateHoveredState(boolean hovered) {
        if (this.hovered == hovered) return;
        this.hovered = hovered;
        if (hovered) mouseEnter.subscribers().forEach(MouseEnter::onMouseEnter);
        else mouseLeave.subscribers().forEach(MouseLeave::onMouseLeave);
    }
}
