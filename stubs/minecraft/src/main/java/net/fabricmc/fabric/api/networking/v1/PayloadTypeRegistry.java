/* Stand-in for Fabric API's PayloadTypeRegistry, written from CobbleHunt's calls. */
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.PayloadBus;
import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public interface PayloadTypeRegistry<B extends class_2540> {
    /**
     * Keyed by the type object: two mods registering equal ids with their own type objects both
     * keep their codec; the same object twice throws.
     */
    <T extends class_8710> class_8710.class_9155<? super B, T> register(class_8710.class_9154<T> id, class_9139<? super B, T> codec);

    static PayloadTypeRegistry<class_9129> playS2C() {
        return PayloadBus::registerS2C;
    }
}
