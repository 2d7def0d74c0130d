package fr.pribevan.cobblehunt.logic;

import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2343;
import net.minecraft.class_238;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_3612;

/**
 * State and collision-shape rules for blocks placed directly on a water surface.
 */
public final class SurfacePlatformBlockRules {
    /** Minimum collision-box extent along X and Z, in blocks. */
    private static final double MIN_HORIZONTAL_FOOTPRINT = 0.75D;

    private SurfacePlatformBlockRules() {}

    /** Default state with waterlogged set, or null if the block has no waterlogged property. */
    public static class_2680 waterloggedDefaultState(class_2248 block) {
        class_2680 state = block.method_9564();
        if (!state.method_28498(class_2741.field_12508)) return null;
        return state.method_11657(class_2741.field_12508, Boolean.TRUE);
    }

    /** Judges a block by its state and collision shape, not by its id. */
    public static boolean isPhysicallyCompatible(
        class_2248 block,
        class_2680 state,
        class_265 collisionShape
    ) {
        // A null argument or an empty collision shape is rejected.
        if (block == null || state == null || collisionShape == null || collisionShape.method_1110()) {
            return false;
        }
        // Block-entity blocks, blocks without an item form, and solid states never qualify.
        if (block instanceof class_2343 || block.method_8389() == class_1802.field_8162 || state.method_51367()) {
            return false;
        }
        // Only blocks that have the waterlogged property can pass; every other block ends at the
        // final false.
        if (state.method_28498(class_2741.field_12508)) {
            // The property must currently be true, not just present.
            if (!Boolean.TRUE.equals(state.method_11654(class_2741.field_12508))) return false;
            // The waterlogged fluid must be a water source.
            if (!state.method_26227().method_39360(class_3612.field_15910) || !state.method_26227().method_15771()) {
                return false;
            }
            Set<String> faces = state.method_28501().stream()
                .map(property -> property.method_11899())
                .collect(Collectors.toSet());
            // Blocks with all four horizontal connection properties are rejected.
            if (faces.containsAll(Set.of("north", "east", "south", "west"))) return false;

            class_238 bounds = collisionShape.method_1107();
            // Both horizontal extents must reach 0.75 block; a box 0.5 wide on either axis fails.
            return bounds.method_17939() >= MIN_HORIZONTAL_FOOTPRINT
                && bounds.method_17941() >= MIN_HORIZONTAL_FOOTPRINT;
        }
        return false;
    }
}
