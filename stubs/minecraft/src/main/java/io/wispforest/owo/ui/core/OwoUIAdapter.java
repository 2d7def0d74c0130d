/* Stand-in for owo-lib (io.wispforest.owo), written from CobbleHunt's calls. */
package io.wispforest.owo.ui.core;

import io.wispforest.owo.ui.container.ScrollContainer;
import io.wispforest.owo.ui.util.FocusHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import net.minecraft.class_437;

/**
 * Binds a component tree to a screen: lays it out over the screen's size, routes clicks, keys
 * and typed characters, and on render draws surfaces, tracks hovering and draws the tooltip of
 * the innermost hovered component that has one.
 */
public class OwoUIAdapter<R extends ParentComponent> {
    public final R rootComponent;
    private final class_437 screen;

    protected OwoUIAdapter(class_437 screen, R rootComponent) {
        this.screen = screen;
        this.rootComponent = rootComponent;
    }

    public static <R extends ParentComponent> OwoUIAdapter<R> create(class_437 screen, BiFunction<Sizing, Sizing, R> rootComponentMaker) {
        return new OwoUIAdapter<>(screen, rootComponentMaker.apply(Sizing.fill(100), Sizing.fill(100)));
    }

    /** Lays the whole tree out again over the screen's current size. */
    public void inflateAndMount() {
        rootComponent.inflate(screen.field_22789, screen.field_22790);
        rootComponent.mount(null, 0, 0);
    }

    public void render(OwoUIDrawContext context, int mouseX, int mouseY, float delta) {
        inflateAndMount();
        List<Component> hovered = new ArrayList<>(), changed = new ArrayList<>();
        walk(rootComponent, new int[]{0, 0, screen.field_22789, screen.field_22790}, context, mouseX, mouseY, hovered, changed);
        Set<Component> hoveredSet = Collections.newSetFromMap(new IdentityHashMap<>());
        hoveredSet.addAll(hovered);
        for (Component c : changed) c.updateHoveredState(hoveredSet.contains(c));
        for (int i = hovered.size() - 1; i >= 0; i--) {
            Component c = hovered.get(i);
            if (c.shouldDrawTooltip(mouseX, mouseY)) {
                c.drawTooltip(context, mouseX, mouseY, 0, delta);
                break;
            }
        }
    }

    /** Depth first; a scroll container clips what can be hovered inside it to its own bounds. */
    private void walk(Component c, int[] clip, OwoUIDrawContext context, int mx, int my, List<Component> hovered, List<Component> changed) {
        boolean now = mx >= clip[0] && my >= clip[1] && mx < clip[2] && my < clip[3] && c.isInBoundingBox(mx, my);
        if (now) hovered.add(c);
        changed.add(c);
        if (!(c instanceof ParentComponent parent)) return;
        parent.surface().draw(context, parent);
        int[] inner = !(c instanceof ScrollContainer<?>) ? clip : new int[]{Math.max(clip[0], c.x()), Math.max(clip[1], c.y()),
                Math.min(clip[2], c.x() + c.width()), Math.min(clip[3], c.y() + c.height())};
        for (Component child : List.copyOf(parent.children())) walk(child, inner, context, mx, my, hovered, changed);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        inflateAndMount();
        FocusHandler focus = rootComponent.focusHandler();
        if (focus != null) focus.updateClickFocus(mouseX, mouseY);
        return rootComponent.isInBoundingBox(mouseX, mouseY)
                && rootComponent.onMouseDown(mouseX - rootComponent.x(), mouseY - rootComponent.y(), button);
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        Component focused = focused();
        return focused != null && focused.onKeyPress(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char chr, int modifiers) {
        Component focused = focused();
        return focused != null && focused.onCharTyped(chr, modifiers);
    }

    private Component focused() {
        FocusHandler focus = rootComponent.focusHandler();
        return focus == null ? null : focus.focused();
    }

    /** Host side: scrolls every scroll container holding the component so that it is in view, then lays out. */
    public void reveal(Component component) {
        inflateAndMount();
        for (ParentComponent p = component.parent(); p != null; p = p.parent()) {
            if (p instanceof ScrollContainer<?> scroll) {
                scroll.scrollTo(component);
                inflateAndMount();
            }
        }
    }
}
