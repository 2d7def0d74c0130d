/* Stand-in for owo-lib (io.wispforest.owo), written from CobbleHunt's calls. */
package io.wispforest.owo.ui.component;

import io.wispforest.owo.ui.core.Component;
import io.wispforest.owo.ui.core.Sizing;
import io.wispforest.owo.util.EventSource;
import net.minecraft.class_342;

/** A text field (class_342) that is also a component; onChanged fires whenever the text changes. */
public class TextBoxComponent extends class_342 implements Component {
    private final EventSource<OnChanged> changed = new EventSource<>();

    protected TextBoxComponent(Sizing horizontalSizing) {
        sizing(horizontalSizing, Sizing.content());
    }

    public EventSource<OnChanged> onChanged() { return changed; }

    public TextBoxComponent text(String text) {
        method_1852(text);
        return this;
    }

    @Override
    protected void onTextChanged(String text) {
        for (OnChanged subscriber : changed.subscribers()) subscriber.onChanged(text);
    }

    public interface OnChanged {
        void onChanged(String value);
    }
}
