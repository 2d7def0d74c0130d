/*
 * Stand-in for Minecraft's DynamicRegistryManager (intermediary class_5455), written from
 * CobbleHunt's calls. A server's manager holds its biome and structure registries and the static
 * block, item and fluid registries.
 */
package net.minecraft;

import java.util.Optional;

public interface class_5455 {
    /** getOptional: empty when this manager has no such registry. */
    <E> Optional<class_2378<E>> method_33310(class_5321<? extends class_2378<? extends E>> key);

    /** get: throws when the registry is missing. */
    default <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key) {
        return this.<E>method_33310(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    /** DynamicRegistryManager.Immutable */
    interface class_6890 extends class_5455 {
    }
}
