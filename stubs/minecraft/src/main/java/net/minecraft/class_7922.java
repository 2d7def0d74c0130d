/*
 * Stand-in for Minecraft's DefaultedRegistry (intermediary class_7922), written from CobbleHunt's
 * calls: unknown ids give the default value (the same object every time), unknown values the
 * default id.
 */
package net.minecraft;

public class class_7922<T> extends class_2378<T> {
    private final class_2960 defaultId;

    public class_7922(class_5321<? extends class_2378<T>> key, class_2960 defaultId) {
        super(key);
        this.defaultId = defaultId;
    }

    /** getDefaultId */
    public class_2960 method_10137() { return defaultId; }

    @Override public class_2960 method_10221(T value) {
        class_2960 id = super.method_10221(value);
        return id != null ? id : defaultId;
    }

    @Override public T method_10223(class_2960 id) {
        T value = super.method_10223(id);
        return value != null ? value : super.method_10223(defaultId);
    }
}
