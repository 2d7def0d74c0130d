// Stand-in for Cobblemon (com.cobblemon.mod.common), written from CobbleHunt's calls.
package com.cobblemon.mod.common.api.fishing;

import net.minecraft.class_2960;

/** A bait: its effects. Only the effect shape is modelled. */
public final class SpawnBait {
    private SpawnBait() {}

    /** One bait effect, e.g. type cobblemon:typing, subcategory electric, chance 1, value 10. */
    public static final class Effect {
        private final class_2960 type;
        private final class_2960 subcategory;
        private final double chance;
        private final double value;

        public Effect(class_2960 type, class_2960 subcategory, double chance, double value) {
            this.type = type;
            this.subcategory = subcategory;
            this.chance = chance;
            this.value = value;
        }

        public class_2960 getType() { return type; }
        /** Null when the effect has none. */
        public class_2960 getSubcategory() { return subcategory; }
        public double getChance() { return chance; }
        public Number getValue() { return value; }
    }
}
