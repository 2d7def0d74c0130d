/*
 * Turns the seasoning and disabled-ingredient item tags, plus whether the connected world's recipe
 * manager has the poke snack and poke bait campfire recipes, into live bait availability. The
 * result is passed to BaitDatabase.setLiveAvailability. It reads tags from the given TagDatabase,
 * so those tags must already be loaded.
 */
package fr.pribevan.cobblehunt.client;

import fr.pribevan.cobblehunt.CobbleHuntMod;
import fr.pribevan.cobblehunt.data.BaitDatabase;
import fr.pribevan.cobblehunt.data.TagDatabase;

import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1863;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/** Derives bait ingredient availability from the loaded tags and the live world's campfire recipes. */
@Environment(EnvType.CLIENT)
public final class LiveIngredientLoader {
    public static final String SEASONING_TAG = "cobblemon:recipe_filters/bait_seasoning";
    public static final String DISABLED_TAG = "cobblehunt:disabled_bait_ingredients";
    public static final class_2960 POKE_SNACK_RECIPE =
            class_2960.method_60655("cobblemon", "campfire_pot/poke_snack");
    public static final class_2960 POKE_BAIT_RECIPE =
            class_2960.method_60655("cobblemon", "campfire_pot/poke_bait");

    private LiveIngredientLoader() {
    }

    /**
     * Returns false and leaves baits unchanged when no world is loaded or a runtime error occurs.
     * Returns true only after setLiveAvailability has run.
     */
    public static boolean load(TagDatabase tags, BaitDatabase baits) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1687 == null) {
            return false;
        }

        try {
            // Whether the seasoning tag exists is passed apart from its values, so BaitDatabase
            // can tell a missing tag from an empty one.
            boolean seasoningKnown = tags.hasTag("item", SEASONING_TAG);
            Set<String> allowed = tags.getTagValues("item", SEASONING_TAG);
            Set<String> disabled = tags.getTagValues("item", DISABLED_TAG);
            class_1863 recipes = minecraft.field_1687.method_8433();
            // A recipe counts as available when its lookup by id returns a present Optional.
            boolean snackAvailable = recipes.method_8130(POKE_SNACK_RECIPE).isPresent();
            boolean baitAvailable = recipes.method_8130(POKE_BAIT_RECIPE).isPresent();
            baits.setLiveAvailability(allowed, seasoningKnown, disabled, snackAvailable,
                    baitAvailable, "tags et recettes serveur");
            return true;
        } catch (RuntimeException error) {
            CobbleHuntMod.LOG.warn("[CobbleHunt] Disponibilité live des appâts illisible : {}", error.toString());
            return false;
        }
    }
}
