/*
 * Stand-in for Minecraft's DrawContext (class_332), written from CobbleHunt's calls. Drawing is a
 * no-op; for the host, the text passed to the text and tooltip calls is kept in drawing order, and
 * each texture drawn is named with its drawn size.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    private final int width;
    private final int height;
    private final class_4587 matrices = new class_4587();
    /** Host side: text drawn on the screen, and text drawn inside tooltips. */
    protected final List<String> text;
    protected final List<String> tooltipText;
    protected final List<String> textures;
    protected boolean inTooltip;

    public class_332(int width, int height) {
        this.width = width;
        this.height = height;
        this.text = new ArrayList<>();
        this.tooltipText = new ArrayList<>();
        this.textures = new ArrayList<>();
    }

    /** Copy sharing the target size and the recorded text. */
    protected class_332(class_332 other) {
        this.width = other.width;
        this.height = other.height;
        this.text = other.text;
        this.tooltipText = other.tooltipText;
        this.textures = other.textures;
    }

    /** getScaledWindowWidth */
    public int method_51421() { return width; }

    /** getScaledWindowHeight */
    public int method_51443() { return height; }

    /** getMatrices */
    public class_4587 method_51448() { return matrices; }

    /** drawText(OrderedText) → the x after the text */
    public int method_51430(class_327 font, class_5481 line, int x, int y, int color, boolean shadow) {
        return record(font, line.asString(), x);
    }

    /** drawText(String) → the x after the text */
    public int method_51433(class_327 font, String line, int x, int y, int color, boolean shadow) {
        return record(font, line, x);
    }

    private int record(class_327 font, String line, int x) {
        (inTooltip ? tooltipText : text).add(line);
        return x + font.method_1727(line);
    }

    /** drawTooltip */
    public void method_51434(class_327 font, List<class_2561> lines, int x, int y) {
        for (class_2561 line : lines) tooltipText.add(line.getString());
    }

    /** draw (flush) */
    public void method_51452() {}

    /** fill */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {}

    /** drawTexture */
    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        textures.add(texture + " " + width + "x" + height);
    }

    /** Host side: text drawn outside tooltips, in order. */
    public List<String> drawnText() { return List.copyOf(text); }

    /** Host side: tooltip lines drawn, in order. */
    public List<String> tooltipText() { return List.copyOf(tooltipText); }

    /** Host side: textures drawn, in order, as "id widthxheight" (the drawn size). */
    public List<String> drawnTextures() { return List.copyOf(textures); }
}
