package fr.pribevan.cobblehunt.client;

import fr.pribevan.cobblehunt.CobbleHuntMod;
import fr.pribevan.cobblehunt.logic.SurfacePlatformBlockRules;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2682;
import net.minecraft.class_638;
import net.minecraft.class_7923;

/**
 * Collects the blocks that can float on a water surface as a platform, judged by
 * {@link SurfacePlatformBlockRules} on each block's waterlogged default state and collision shape.
 */
@Environment(EnvType.CLIENT)
public final class SurfacePlatformBlockDetector {
    private static final String SCAFFOLDING = "minecraft:scaffolding";
    /**
     * The exhaustive optimizer pass tries every analysis block, so that list is capped: scaffolding
     * first when compatible, then the others in id order.
     */
    private static final int MAX_ANALYSIS_BLOCKS = 8;

    private record Lists(List<String> analysis, List<String> compatible) {}

    /** Scaffolding, the optimizer's own default, until the first refresh. */
    private static volatile Lists lists = new Lists(List.of(SCAFFOLDING), List.of(SCAFFOLDING));

    private SurfacePlatformBlockDetector() {
    }

    /**
     * Rescans the block registry once a world is joined; a null world keeps the current lists.
     * Shapes are taken in an empty view at the origin so the result never depends on neighbours.
     * Both lists are published together in one assignment.
     */
    public static void refresh(class_638 world) {
        if (world == null) return;
        List<String> found = new ArrayList<>();
        for (class_2248 block : class_7923.field_41175) {
            // A block whose checks throw is logged and skipped, and the rest of the scan goes on.
            try {
                class_2680 state = SurfacePlatformBlockRules.waterloggedDefaultState(block);
                if (state != null && SurfacePlatformBlockRules.isPhysicallyCompatible(block, state,
                        state.method_26220(class_2682.field_12294, class_2338.field_10980))) {
                    found.add(class_7923.field_41175.method_10221(block).toString());
                }
            } catch (RuntimeException error) {
                CobbleHuntMod.LOG.debug("[CobbleHunt] Bloc de plateforme ignoré pendant la détection : {}", block, error);
            }
        }
        found.sort(null);
        List<String> analysis = new ArrayList<>(found);
        if (analysis.remove(SCAFFOLDING)) analysis.add(0, SCAFFOLDING);
        lists = new Lists(List.copyOf(analysis.subList(0, Math.min(MAX_ANALYSIS_BLOCKS, analysis.size()))),
                List.copyOf(found));
    }

    /** Bounded, deterministic list given to the optimizer and hashed into the cache fingerprint. */
    public static List<String> analysisBlockIds() {
        return lists.analysis();
    }

    /** Every compatible block id, sorted. */
    public static List<String> compatibleBlockIds() {
        return lists.compatible();
    }
}
