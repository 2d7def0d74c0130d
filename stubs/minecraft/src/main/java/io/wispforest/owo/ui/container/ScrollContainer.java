/* Stand-in for owo-lib (io.wispforest.owo), written from CobbleHunt's calls. */
package io.wispforest.owo.ui.container;

import io.wispforest.owo.ui.base.BaseParentComponent;
import io.wispforest.owo.ui.core.Component;
import io.wispforest.owo.ui.core.ParentComponent;
import io.wispforest.owo.ui.core.Sizing;
import java.util.List;

/** Shows one child through a viewport, shifted by the scroll offset; clicks outside the viewport never reach it. */
public class ScrollContainer<C extends Component> extends BaseParentComponent {
    public enum ScrollDirection { VERTICAL, HORIZONTAL }

    protected static final int SCROLLBAR_THICKNESS = 3;
    protected static final int SCROLL_STEP = 15;
    protected final ScrollDirection direction;
    protected final C child;
    protected int scrollOffset;

    protected ScrollContainer(ScrollDirection direction, Sizing horizontalSizing, Sizing verticalSizing, C child) {
        super(horizontalSizing, verticalSizing);
        this.direction = direction;
        this.child = child;
        child.mount(this, child.x(), child.y());
    }

    @Override
    public List<Component> children() { return List.of(child); }

    @Override
    public ParentComponent removeChild(Component child) {
        throw new UnsupportedOperationException("The child of a scroll container cannot be removed");
    }

    private boolean vertical() { return direction == ScrollDirection.VERTICAL; }

    private int viewport() { return vertical() ? height - padding.vertical() : width - padding.horizontal(); }

    private int contentLength() {
        return vertical() ? child.height() + child.margins().vertical() : child.width() + child.margins().horizontal();
    }

    protected int maxScroll() { return Math.max(0, contentLength() - viewport()); }

    @Override
    protected int[] inflateChildren(int innerWidth, int innerHeight) {
        child.inflate(innerWidth - child.margins().horizontal(), innerHeight - child.margins().vertical());
        return new int[]{child.width() + child.margins().horizontal(), child.height() + child.margins().vertical()};
    }

    @Override
    protected void mountChildren() {
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll()));
        child.mount(this, x + padding.left() + child.margins().left() - (vertical() ? 0 : scrollOffset),
                y + padding.top() + child.margins().top() - (vertical() ? scrollOffset : 0));
    }

    /** Whether (absX, absY) lies on the scrollbar, the last few pixels across the scroll axis (only when scrollable). */
    protected boolean isInScrollbar(double absX, double absY) {
        if (maxScroll() == 0 || !isInBoundingBox(absX, absY)) return false;
        return vertical() ? absX >= x + width - padding.right() - SCROLLBAR_THICKNESS
                : absY >= y + height - padding.bottom() - SCROLLBAR_THICKNESS;
    }

    @Override
    public boolean onMouseDown(double mouseX, double mouseY, int button) {
        // A press on the scrollbar is only swallowed here, while owo-lib's container also lets the
        // bar be dragged from that press; this stub has no drag handling.
        if (isInScrollbar(x + mouseX, y + mouseY)) return true;
        return super.onMouseDown(mouseX, mouseY, button);
    }

    @Override
    public boolean onMouseScroll(double mouseX, double mouseY, double amount) {
        if (super.onMouseScroll(mouseX, mouseY, amount)) return true;
        int before = scrollOffset;
        // The offset jumps to its new value at once and the child is mounted there. owo-lib's
        // container instead eases the shown position toward the target over later frames.
        scrollOffset = Math.max(0, Math.min(maxScroll(), scrollOffset - (int) Math.round(amount * SCROLL_STEP)));
        mountChildren();
        return scrollOffset != before;
    }

    /** Scrolls the component (a descendant, at its current position) to the start of the viewport, as far as the content allows, as owo does. */
    public ScrollContainer<C> scrollTo(Component component) {
        scrollOffset += vertical() ? component.y() - (y + padding.top()) : component.x() - (x + padding.left());
        mountChildren();
        return this;
    }
}
