/* Stand-in for Minecraft's RegistryEntry (intermediary class_6880), written from CobbleHunt's calls. */
package net.minecraft;

import java.util.Optional;

public interface class_6880<T> {
    /** value() */
    T comp_349();

    /** getKey(): present for registered entries. */
    Optional<class_5321<T>> method_40230();

    /** A registered entry (RegistryEntry.Reference). */
    final class class_6883<T> implements class_6880<T> {
        private final class_5321<T> key;
        private final T value;

        public class_6883(class_5321<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        @Override public T comp_349() { return value; }
        @Override public Optional<class_5321<T>> method_40230() { return Optional.of(key); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
