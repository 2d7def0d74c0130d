/* Stand-in for Fabric API's KeyBindingHelper, written from CobbleHunt's calls. */
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.class_304;

public final class KeyBindingHelper {
    private static final List<class_304> BINDINGS = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {}

    /** Adds the binding to the game's key list and returns it. */
    public static class_304 registerKeyBinding(class_304 keyBinding) {
        BINDINGS.add(keyBinding);
        return keyBinding;
    }

    /** Host side: the registered binding with this translation key or (GLFW) key code, or null. */
    public static class_304 find(String translationKey) {
        return BINDINGS.stream().filter(b -> b.translationKey().equals(translationKey)).findFirst().orElse(null);
    }

    public static class_304 find(int keyCode) {
        return BINDINGS.stream().filter(b -> b.code() == keyCode).findFirst().orElse(null);
    }
}
