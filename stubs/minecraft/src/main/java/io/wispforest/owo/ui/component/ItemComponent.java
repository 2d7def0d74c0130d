/* Stand-in for owo-lib (io.wispforest.owo), written from CobbleHunt's calls. */
package io.wispforest.owo.ui.component;

import io.wispforest.owo.ui.base.BaseComponent;
import java.util.List;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/** A 16×16 item icon whose tooltip can follow the stack. */
public class ItemComponent extends BaseComponent {
    protected class_1799 stack;
    protected boolean setTooltipFromStack;

    protected ItemComponent(class_1799 stack) { this.stack = stack; }

    public ItemComponent setTooltipFromStack(boolean setTooltipFromStack) {
        this.setTooltipFromStack = setTooltipFromStack;
        updateTooltipForStack();
        return this;
    }

    /** With setTooltipFromStack, the tooltip is the stack's name (the item's translation, key "item.ns.path" or "block.ns.path"). */
    protected void updateTooltipForStack() {
        if (!setTooltipFromStack) return;
        if (stack.method_7960()) {
            tooltip(List.of());
            return;
        }
        class_1792 item = stack.method_7909();
        class_2960 id = class_7923.field_41178.method_10221(item);
        String kind = item.block() != null ? "block." : "item.";
        tooltip(class_2561.method_43471(kind + id.method_12836() + "." + id.method_12832().replace('/', '.')));
    }

    @Override
    protected int determineHorizontalContentSize() { return 16; }

    @Override
    protected int determineVerticalContentSize() { return 16; }
}
