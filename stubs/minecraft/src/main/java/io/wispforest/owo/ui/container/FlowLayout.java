/* Stand-in for owo-lib (io.wispforest.owo), written from CobbleHunt's calls. */
package io.wispforest.owo.ui.container;

import io.wispforest.owo.ui.base.BaseParentComponent;
import io.wispforest.owo.ui.core.Component;
import io.wispforest.owo.ui.core.HorizontalAlignment;
import io.wispforest.owo.ui.core.Insets;
import io.wispforest.owo.ui.core.Positioning;
import io.wispforest.owo.ui.core.Sizing;
import io.wispforest.owo.ui.core.VerticalAlignment;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lays its children out one after the other along the main axis with a gap; EXPAND children
 * share what the others leave over. On the cross axis children are aligned inside the padding.
 */
public class FlowLayout extends BaseParentComponent {
    public enum Algorithm { HORIZONTAL, VERTICAL }

    protected final List<Component> children = new ArrayList<>();
    private final List<Component> childrenView = Collections.unmodifiableList(children);
    protected final Algorithm algorithm;
    protected int gap;
    private int contentMain;

    protected FlowLayout(Sizing horizontalSizing, Sizing verticalSizing, Algorithm algorithm) {
        super(horizontalSizing, verticalSizing);
        this.algorithm = algorithm;
    }

    public FlowLayout child(Component child) {
        children.add(child);
        child.mount(this, child.x(), child.y());
        return this;
    }

    @Override
    public FlowLayout removeChild(Component child) {
        if (children.remove(child)) child.dismount();
        return this;
    }

    public FlowLayout clearChildren() {
        for (Component child : children) child.dismount();
        children.clear();
        return this;
    }

    public FlowLayout gap(int gap) {
        this.gap = gap;
        return this;
    }

    public int gap() { return gap; }

    @Override
    public List<Component> children() { return childrenView; }

    private boolean horizontal() { return algorithm == Algorithm.HORIZONTAL; }

    private int main(Component c) { return horizontal() ? c.width() + c.margins().horizontal() : c.height() + c.margins().vertical(); }

    private int cross(Component c) { return horizontal() ? c.height() + c.margins().vertical() : c.width() + c.margins().horizontal(); }

    @Override
    protected int[] inflateChildren(int innerWidth, int innerHeight) {
        List<Component> flow = new ArrayList<>(), expanding = new ArrayList<>();
        for (Component c : children) {
            if (c.positioning().type == Positioning.Type.ABSOLUTE) inflateAbsolute(c, innerWidth, innerHeight);
            else flow.add(c);
        }
        int used = gap * Math.max(0, flow.size() - 1), crossSize = 0;
        for (Component c : flow) {
            Sizing mainSizing = horizontal() ? c.horizontalSizing() : c.verticalSizing();
            if (mainSizing.method == Sizing.Method.EXPAND) { expanding.add(c); continue; }
            c.inflate(innerWidth - c.margins().horizontal(), innerHeight - c.margins().vertical());
            used += main(c);
        }
        int left = Math.max(0, (horizontal() ? innerWidth : innerHeight) - used);
        // Each EXPAND child gets an even share of what is left, with the earlier ones rounding
        // down (10 left over three children gives 3, 3, 4). The child's expand percentage is never
        // read, whereas owo-lib gives each child its percentage of the remaining space.
        for (int i = 0; i < expanding.size(); i++) {
            Component c = expanding.get(i);
            int share = left / (expanding.size() - i);
            left -= share;
            if (horizontal()) c.inflate(share - c.margins().horizontal(), innerHeight - c.margins().vertical());
            else c.inflate(innerWidth - c.margins().horizontal(), share - c.margins().vertical());
            used += main(c);
        }
        for (Component c : flow) crossSize = Math.max(crossSize, cross(c));
        contentMain = used;
        return horizontal() ? new int[]{used, crossSize} : new int[]{crossSize, used};
    }

    @Override
    protected void mountChildren() {
        int innerW = width - padding.horizontal(), innerH = height - padding.vertical();
        int free = (horizontal() ? innerW : innerH) - contentMain;
        int cursor = Math.max(0, horizontal() ? align(horizontalAlignment, free) : align(verticalAlignment, free));
        for (Component c : List.copyOf(children)) {
            if (c.positioning().type == Positioning.Type.ABSOLUTE) { mountAbsolute(c); continue; }
            Insets m = c.margins();
            int crossOffset = horizontal() ? align(verticalAlignment, innerH - cross(c)) : align(horizontalAlignment, innerW - cross(c));
            if (horizontal()) c.mount(this, x + padding.left() + cursor + m.left(), y + padding.top() + crossOffset + m.top());
            else c.mount(this, x + padding.left() + crossOffset + m.left(), y + padding.top() + cursor + m.top());
            cursor += main(c) + gap;
        }
    }

    private static int align(HorizontalAlignment a, int free) {
        return a == HorizontalAlignment.LEFT ? 0 : a == HorizontalAlignment.CENTER ? free / 2 : free;
    }

    private static int align(VerticalAlignment a, int free) {
        return a == VerticalAlignment.TOP ? 0 : a == VerticalAlignment.CENTER ? free / 2 : free;
    }
}
