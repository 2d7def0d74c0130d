/* Stand-in for owo-lib (io.wispforest.owo), written from CobbleHunt's calls. */
package io.wispforest.owo.ui.component;

import io.wispforest.owo.ui.base.BaseComponent;
import io.wispforest.owo.ui.core.Color;
import java.util.List;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_5481;

/** A text, wrapped at maxWidth (or at its width when not content-sized); lines are 9 px high plus 1 px spacing. */
public class LabelComponent extends BaseComponent {
    protected class_2561 text;
    protected Color color = Color.ofArgb(0xFFFFFFFF);
    protected boolean shadow;
    protected int maxWidth = 200;

    protected LabelComponent(class_2561 text) { this.text = text; }

    public LabelComponent text(class_2561 text) {
        this.text = text;
        return this;
    }

    public class_2561 text() { return text; }

    public LabelComponent color(Color color) {
        this.color = color;
        return this;
    }

    public Color color() { return color; }

    public LabelComponent shadow(boolean shadow) {
        this.shadow = shadow;
        return this;
    }

    public boolean shadow() { return shadow; }

    public LabelComponent maxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    private List<class_5481> lines(int wrapWidth) {
        return font().method_1728(text, Math.max(wrapWidth, class_327.CHAR_WIDTH));
    }

    private static class_327 font() { return class_310.method_1551().field_1772; }

    @Override
    protected int determineHorizontalContentSize() {
        return lines(maxWidth).stream().mapToInt(font()::method_30880).max().orElse(0);
    }

    @Override
    protected int determineVerticalContentSize() {
        int wrap = horizontalSizing.isContent() ? maxWidth : width;
        return lines(wrap).size() * (font().field_2000 + 1) - 1;
    }
}
