/* Stand-in for owo-lib (io.wispforest.owo), written from CobbleHunt's calls. */
package io.wispforest.owo.ui.core;

import java.util.List;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5684;

public class OwoUIDrawContext extends class_332 {
    public OwoUIDrawContext(int width, int height) { super(width, height); }

    private OwoUIDrawContext(class_332 context) { super(context); }

    public static OwoUIDrawContext of(class_332 context) {
        return context instanceof OwoUIDrawContext owo ? owo : new OwoUIDrawContext(context);
    }

    /** Lays the components out one under the other; text they draw is recorded as tooltip text. */
    public void drawTooltip(class_327 textRenderer, int x, int y, List<class_5684> components) {
        inTooltip = true;
        try {
            int lineY = y;
            for (class_5684 component : components) {
                component.method_32666(textRenderer, x, lineY, this);
                lineY += component.method_32661();
            }
        } finally {
            inTooltip = false;
        }
    }
}
