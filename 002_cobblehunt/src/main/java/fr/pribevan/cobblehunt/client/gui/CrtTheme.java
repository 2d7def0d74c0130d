package fr.pribevan.cobblehunt.client.gui;

import fr.pribevan.cobblehunt.config.SpawnBucketConfig;

import io.wispforest.owo.ui.component.Components;
import io.wispforest.owo.ui.component.LabelComponent;
import io.wispforest.owo.ui.container.Containers;
import io.wispforest.owo.ui.container.FlowLayout;
import io.wispforest.owo.ui.core.Color;
import io.wispforest.owo.ui.core.Component;
import io.wispforest.owo.ui.core.Insets;
import io.wispforest.owo.ui.core.Sizing;
import io.wispforest.owo.ui.core.Surface;
import io.wispforest.owo.ui.core.VerticalAlignment;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;

/**
 * Dark "CRT monitor" look of the CobbleHunt screen: surfaces, LED-style labels and small widgets,
 * using the screen's inline palette (deep background, panel, border, text, dim, accent).
 */
@Environment(EnvType.CLIENT)
final class CrtTheme {
    static final int DEEP = 0xFF0A0D13, SCREEN = 0xFF0E131C, PANEL = 0xFF1D2534,
            HOVER = 0xFF161D2A, BORDER = 0xFF2A3346, ACCENT = 0xFF6EA8FE, SCANLINE = 0x10FFFFFF;

    private CrtTheme() {}

    /** Deep background with a faint scanline every third pixel row. */
    static Surface crtBackground() {
        return Surface.flat(DEEP).and((ctx, c) -> {
            for (int y = c.y(); y < c.y() + c.height(); y += 3) {
                ctx.method_25294(c.x(), y, c.x() + c.width(), y + 1, SCANLINE);
            }
        });
    }

    /** Outer frame of the monitor. */
    static Surface bezel() {
        return Surface.flat(PANEL).and(Surface.outline(BORDER));
    }

    /** Recessed "glass" area inside the bezel. */
    static Surface inset() {
        return Surface.flat(SCREEN).and(Surface.outline(BORDER));
    }

    /** Selected row: panel fill with an accent bar on the left edge. */
    static Surface rowHighlight() {
        return Surface.flat(PANEL).and((ctx, c) ->
                ctx.method_25294(c.x(), c.y(), c.x() + 2, c.y() + c.height(), ACCENT));
    }

    static Surface rowHover() {
        return Surface.flat(HOVER);
    }

    /** Text drawn centered in the component, scaled by {@code scale}, with a shadow. */
    static Surface bigText(String text, int argb, float scale) {
        String value = text == null ? "" : text;
        return (ctx, c) -> {
            class_327 font = class_310.method_1551().field_1772;
            class_4587 matrices = ctx.method_51448();
            matrices.method_22903();
            matrices.method_46416(c.x() + (c.width() - font.method_1727(value) * scale) / 2f,
                    c.y() + (c.height() - font.field_2000 * scale) / 2f, 0f);
            matrices.method_22905(scale, scale, 1f);
            ctx.method_51433(font, value, 0, 0, argb, true);
            matrices.method_22909();
        };
    }

    static LabelComponent led(String text, int argb) {
        return led(class_2561.method_43470(text == null ? "" : text), argb);
    }

    static LabelComponent led(class_2561 text, int argb) {
        return Components.label(text).color(Color.ofArgb(argb)).shadow(false);
    }

    /** A small square "LED" followed by a label. */
    static FlowLayout ledDot(String text, int dotArgb, int textArgb) {
        FlowLayout dot = Containers.horizontalFlow(Sizing.fixed(5), Sizing.fixed(5));
        dot.surface(Surface.flat(dotArgb));
        FlowLayout row = Containers.horizontalFlow(Sizing.content(), Sizing.content());
        row.verticalAlignment(VerticalAlignment.CENTER);
        return row.gap(4).child(dot).child(led(text, textArgb));
    }

    /** Outlined tag such as a spawn bucket, in one color. */
    static Component chip(String text, int argb) {
        FlowLayout chip = Containers.horizontalFlow(Sizing.content(), Sizing.content());
        chip.padding(Insets.of(1, 1, 3, 3));
        chip.surface(Surface.outline(argb));
        return chip.child(led(text, argb));
    }

    /** Horizontal bar of {@code width} x {@code height} filled to {@code fraction} (0..1). */
    static Component gauge(double fraction, int width, int height, int argb) {
        double f = Double.isNaN(fraction) ? 0 : Math.max(0, Math.min(1, fraction));
        FlowLayout track = Containers.horizontalFlow(Sizing.fixed(width), Sizing.fixed(height));
        track.surface(Surface.flat(DEEP).and(Surface.outline(BORDER)));
        int filled = (int) Math.round(f * width);
        if (filled > 0) {
            FlowLayout bar = Containers.horizontalFlow(Sizing.fixed(filled), Sizing.fixed(height));
            bar.surface(Surface.flat(argb));
            track.child(bar);
        }
        return track;
    }

    /** Full-width one-pixel rule. */
    static Component divider() {
        FlowLayout rule = Containers.horizontalFlow(Sizing.fill(100), Sizing.fixed(1));
        rule.surface(Surface.flat(BORDER));
        return rule;
    }

    /** Color of a spawn bucket, its name normalized as the bucket weights do. */
    static int bucketColor(String bucket) {
        return switch (SpawnBucketConfig.normalize(bucket)) {
            case "legendary" -> 0xFFFFD166;
            case "mythic" -> 0xFFC58BFF;
            case "ultra-rare" -> 0xFFFFA94D;
            case "boss" -> 0xFFE5484D;
            case "rare" -> ACCENT;
            case "uncommon" -> 0xFF6FCF6A;
            case "common" -> 0xFF98A2B8;
            default -> 0xFF5B6478;
        };
    }
}
