/* Stand-in for owo-lib (io.wispforest.owo), written from CobbleHunt's calls. */
package io.wispforest.owo.ui.base;

import io.wispforest.owo.ui.core.OwoUIAdapter;
import io.wispforest.owo.ui.core.OwoUIDrawContext;
import io.wispforest.owo.ui.core.ParentComponent;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** A screen whose content is an owo component tree, built once on the first init. */
public abstract class BaseOwoScreen<R extends ParentComponent> extends class_437 {
    protected OwoUIAdapter<R> uiAdapter;

    protected BaseOwoScreen(class_2561 title) { super(title); }

    protected abstract OwoUIAdapter<R> createAdapter();

    protected abstract void build(R rootComponent);

    @Override
    protected void method_25426() {
        if (uiAdapter == null) {
            // Unlike owo, a failing createAdapter or build throws out of init instead of closing
            // the screen.
            uiAdapter = createAdapter();
            build(uiAdapter.rootComponent);
        }
        uiAdapter.inflateAndMount();
    }

    /** Host side: the adapter (null before init). */
    public OwoUIAdapter<R> adapter() { return uiAdapter; }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        if (uiAdapter != null) uiAdapter.render(OwoUIDrawContext.of(context), mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        return (uiAdapter != null && uiAdapter.mouseClicked(mouseX, mouseY, button)) || super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) return super.method_25404(keyCode, scanCode, modifiers);
        return (uiAdapter != null && uiAdapter.keyPressed(keyCode, scanCode, modifiers)) || super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        return uiAdapter != null && uiAdapter.charTyped(chr, modifiers);
    }
}
