/* Stand-in for owo-lib (io.wispforest.owo), written from CobbleHunt's calls. */
package io.wispforest.owo.ui.component;

import io.wispforest.owo.ui.base.BaseComponent;
import io.wispforest.owo.ui.container.FlowLayout;
import io.wispforest.owo.ui.core.Insets;
import io.wispforest.owo.ui.core.Sizing;
import io.wispforest.owo.ui.core.Surface;
import java.util.function.Consumer;
import net.minecraft.class_2561;

/** A vertical menu of {@link Button} entries and {@link Divider}s. */
public class DropdownComponent extends FlowLayout {
    protected DropdownComponent(Sizing horizontalSizing) {
        super(horizontalSizing, Sizing.content(), Algorithm.VERTICAL);
        padding(Insets.of(2));
        surface(Surface.flat(0xFF000000).and(Surface.outline(0xFFA0A0A0)));
    }

    public DropdownComponent divider() {
        child(new Divider());
        return this;
    }

    public DropdownComponent button(class_2561 text, Consumer<DropdownComponent> onClick) {
        child(new Button(this, text, onClick));
        return this;
    }

    /** A clickable entry: a click runs its action with the dropdown. */
    public static class Button extends LabelComponent {
        private final DropdownComponent dropdown;
        private final Consumer<DropdownComponent> onClick;

        protected Button(DropdownComponent dropdown, class_2561 text, Consumer<DropdownComponent> onClick) {
            super(text);
            this.dropdown = dropdown;
            this.onClick = onClick;
            margins(Insets.of(1, 1, 2, 2));
        }

        @Override
        public boolean onMouseDown(double mouseX, double mouseY, int button) {
            super.onMouseDown(mouseX, mouseY, button);
            onClick.accept(dropdown);
            return true;
        }
    }

    /** A 1 px separator line. */
    public static class Divider extends BaseComponent {
        protected Divider() {
            verticalSizing(Sizing.fixed(1));
            margins(Insets.of(1, 1, 0, 0));
        }
    }
}
