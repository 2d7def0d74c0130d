/* Stand-in for owo-lib (io.wispforest.owo), written from CobbleHunt's calls. */
package io.wispforest.owo.ui.component;

import io.wispforest.owo.ui.core.Sizing;
import net.minecraft.class_2561;

/**
 * Only three of owo's component factories are present here.
 */
public final class Components {
    private Components() {}

    public static LabelComponent label(class_2561 text) { return new LabelComponent(text); }

    public static TextBoxComponent textBox(Sizing horizontalSizing) { return new TextBoxComponent(horizontalSizing); }

    public static DropdownComponent dropdown(Sizing horizontalSizing) { return new DropdownComponent(horizontalSizing); }
}
