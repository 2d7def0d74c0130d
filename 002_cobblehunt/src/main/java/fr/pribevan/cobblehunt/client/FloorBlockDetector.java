/*
 * Scans the block registry on each refresh and keeps the id of every block that passes the floor
 * test described above. The ids are published as one unmodifiable list that readers fetch without
 * locking. Until the first refresh, readers get FloorBlockChoices.DEFAULT_BLOCKS.
 */
package fr.pribevan.cobblehunt.client;

import fr.pribevan.cobblehunt.CobbleHuntMod;
import fr.pribevan.cobblehunt.logic.FloorBlockChoices;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2682;
import net.minecraft.class_7923;

/**
 * Collects the blocks usable as a floor: blocks with an item form whose default
 * state is solid, fluid-free, unlit, not unbreakable and a full cube.
 */
@Environment(EnvType.CLIENT)
public final class FloorBlockDetector {
    /**
     * Volatile so a list published by refresh on one thread is seen by readers on another. Refresh
     * replaces the reference instead of editing the list.
     */
    private static volatile List<String> blocks = FloorBlockChoices.DEFAULT_BLOCKS;

    private FloorBlockDetector() {
    }

    public static void refresh() {
        List<String> found = new ArrayList<>();
        for (class_2248 block : class_7923.field_41175) {
            // A block whose checks throw is logged at debug level and skipped, so one such block
            // does not abort the whole scan.
            try {
                class_2680 state = block.method_9564();
                if (block.method_8389() != class_1802.field_8162 && state.method_51367()
                        && state.method_26227().method_15769() && state.method_26213() <= 0
                        && !(state.method_26214(class_2682.field_12294, class_2338.field_10980) < 0.0F)
                        && state.method_26234(class_2682.field_12294, class_2338.field_10980)) {
                    found.add(class_7923.field_41175.method_10221(block).toString());
                }
            } catch (RuntimeException error) {
                CobbleHuntMod.LOG.debug("[CobbleHunt] Sol ignoré pendant la détection : {}", block, error);
            }
        }
        // A scan that finds nothing publishes an empty list; the defaults are not restored.
        blocks = List.copyOf(found);
    }

    public static List<String> blockIds() {
        return blocks;
    }
}
