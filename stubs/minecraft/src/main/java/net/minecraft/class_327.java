/* Stand-in for Minecraft's TextRenderer (class_327), written from CobbleHunt's calls: every character is 6 px wide. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    /** Width of one character, in scaled pixels. */
    public static final int CHAR_WIDTH = 6;
    /** fontHeight */
    public final int field_2000 = 9;

    /** getWidth(String) */
    public int method_1727(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    /** getWidth(OrderedText) */
    public int method_30880(class_5481 text) {
        return method_1727(text.asString());
    }

    /** trimToWidth: the longest prefix that fits in width. */
    public String method_27523(String text, int width) {
        int chars = Math.max(0, width / CHAR_WIDTH);
        if (text.codePointCount(0, text.length()) <= chars) return text;
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** wrapLines: breaks at spaces (or inside a word longer than a line) and at line feeds. */
    public List<class_5481> method_1728(class_5348 text, int width) {
        int max = Math.max(1, width / CHAR_WIDTH);
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (rest.codePointCount(0, rest.length()) > max) {
                int limit = rest.offsetByCodePoints(0, max);
                int cut = rest.lastIndexOf(' ', limit);
                String line = cut > 0 ? rest.substring(0, cut) : rest.substring(0, limit);
                lines.add(line::toString);
                rest = cut > 0 ? rest.substring(cut + 1) : rest.substring(limit);
            }
            String last = rest;
            lines.add(() -> last);
        }
        return lines;
    }
}
