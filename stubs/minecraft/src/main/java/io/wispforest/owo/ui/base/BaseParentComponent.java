/* Stand-in for owo-lib (io.wispforest.owo), written from CobbleHunt's calls. */
package io.wispforest.owo.ui.base;

import io.wispforest.owo.ui.core.Component;
import io.wispforest.owo.ui.core.HorizontalAlignment;
import io.wispforest.owo.ui.core.Insets;
import io.wispforest.owo.ui.core.ParentComponent;
import io.wispforest.owo.ui.core.Positioning;
import io.wispforest.owo.ui.core.Sizing;
import io.wispforest.owo.ui.core.Surface;
import io.wispforest.owo.ui.core.VerticalAlignment;
import io.wispforest.owo.ui.util.FocusHandler;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A component with children, padding, alignment and a surface. Subclasses size their children in
 * {@link #inflateChildren} and place them in {@link #mountChildren}.
 */
public abstract class BaseParentComponent extends BaseComponent implements ParentComponent {
    protected Surface surface = Surface.BLANK;
    protected Insets padding = Insets.none();
    protected HorizontalAlignment horizontalAlignment = HorizontalAlignment.LEFT;
    protected VerticalAlignment verticalAlignment = VerticalAlignment.TOP;
    private FocusHandler focusHandler;

    protected BaseParentComponent(Sizing horizontalSizing, Sizing verticalSizing) {
        sizing(horizontalSizing, verticalSizing);
    }

    /** Sizes the children inside the inner space; returns the content's {width, height} without padding. */
    protected abstract int[] inflateChildren(int innerWidth, int innerHeight);

    /** Places the children once this component's position and size are known. */
    protected abstract void mountChildren();

    @Override
    public void inflate(int spaceWidth, int spaceHeight) {
        int w = horizontalSizing.inflate(spaceWidth), h = verticalSizing.inflate(spaceHeight);
        int[] content = inflateChildren((w >= 0 ? w : spaceWidth) - padding.horizontal(),
                (h >= 0 ? h : spaceHeight) - padding.vertical());
        width = w >= 0 ? w : content[0] + padding.horizontal();
        height = h >= 0 ? h : content[1] + padding.vertical();
    }

    @Override
    public void mount(ParentComponent parent, int x, int y) {
        super.mount(parent, x, y);
        mountChildren();
    }

    /** Children with absolute positioning are sized in the inner space and placed inside the padding. */
    protected void inflateAbsolute(Component child, int innerWidth, int innerHeight) {
        child.inflate(innerWidth - child.margins().horizontal(), innerHeight - child.margins().vertical());
    }

    protected void mountAbsolute(Component child) {
        Positioning p = child.positioning();
        child.mount(this, x + padding.left() + p.x + child.margins().left(), y + padding.top() + p.y + child.margins().top());
    }

    /** Children in hit-test order: highest z index first, then the last added first. */
    protected List<Component> hitOrder() {
        List<Component> order = new ArrayList<>(children());
        java.util.Collections.reverse(order);
        order.sort(Comparator.comparingInt((Component c) -> -c.zIndex()));
        return order;
    }

    /** Offers the click to the child under it (deepest first), then to this component's subscribers. */
    @Override
    public boolean onMouseDown(double mouseX, double mouseY, int button) {
        double ax = x + mouseX, ay = y + mouseY;
        for (Component child : hitOrder()) {
            if (child.isInBoundingBox(ax, ay)) {
                if (child.onMouseDown(ax - child.x(), ay - child.y(), button)) return true;
            }
        }
        return super.onMouseDown(mouseX, mouseY, button);
    }

    @Override
    public boolean onMouseScroll(double mouseX, double mouseY, double amount) {
        double ax = x + mouseX, ay = y + mouseY;
        for (Component child : hitOrder()) {
            if (child.isInBoundingBox(ax, ay)) return child.onMouseScroll(ax - child.x(), ay - child.y(), amount);
        }
        return false;
    }

    @Override
    public Component childAt(int x, int y) {
        for (Component child : hitOrder()) {
            if (child.isInBoundingBox(x, y)) return child instanceof ParentComponent p ? p.childAt(x, y) : child;
        }
        return this;
    }

    @Override
    public FocusHandler focusHandler() {
        if (parent != null) return parent.focusHandler();
        if (focusHandler == null) focusHandler = new FocusHandler(this);
        return focusHandler;
    }

    @Override public Surface surface() { return surface; }
    @Override public Insets padding() { return padding; }
    @Override public HorizontalAlignment horizontalAlignment() { return horizontalAlignment; }
    @Override public VerticalAlignment verticalAlignment() { return verticalAlignment; }

    @Override
    public ParentComponent surface(Surface surface) {
        this.surface = surface;
        return this;
    }

    @Override
    public ParentComponent padding(Insets padding) {
        this.padding = padding;
        return this;
    }

    @Override
    public ParentComponent horizontalAlignment(HorizontalAlignment alignment) {
        this.horizontalAlignment = alignment;
        return this;
    }

    @Override
    public ParentComponent verticalAlignment(VerticalAlignment alignment) {
        this.verticalAlignment = alignment;
        return this;
    }
}
