/*
 * Reads Cobblemon's bait-effect and species registries through reflection and turns them into the
 * mod's plain data models. Bait effects are grouped per item id, and species are keyed by
 * lower-cased resource id with their types and forms. Each Method handle is looked up from the
 * first object of its kind and reused for every later one. Any throwable during a load is logged
 * and makes the whole result null, so callers get either a complete result or none.
 */
package fr.pribevan.cobblehunt.client;

import fr.pribevan.cobblehunt.CobbleHuntMod;
import fr.pribevan.cobblehunt.data.model.BaitEffectFile;
import fr.pribevan.cobblehunt.data.model.Effect;
import fr.pribevan.cobblehunt.data.model.SpeciesFile;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Reads the live Cobblemon registries through reflection. Callers retain
 * bundled data when a load returns {@code null}.
 */
@Environment(EnvType.CLIENT)
public final class LiveCobblemonBridge {
    private LiveCobblemonBridge() {
    }

    /** Null means the Cobblemon registry could not be read and the bundled dataset is kept. */
    public static List<BaitEffectFile> loadBaits() {
        // Each registered item is wrapped in a new stack and passed to the static
        // getEffectsFromItemStack, which is why invoke gets a null receiver. Items whose effect
        // list is null or empty are skipped, so the result holds only items that carry effects.
        try {
            Class<?> registry = Class.forName("com.cobblemon.mod.common.api.fishing.SpawnBaitEffects");
            Method getEffects = registry.getMethod("getEffectsFromItemStack", class_1799.class);
            Method effType = null, effSub = null, effChance = null, effValue = null;
            List<BaitEffectFile> out = new ArrayList<>();
            for (class_1792 item : class_7923.field_41178) {
                List<?> effects = (List<?>) getEffects.invoke(null, new class_1799(item));
                if (effects == null || effects.isEmpty()) {
                    continue;
                }
                List<Effect> converted = new ArrayList<>(effects.size());
                for (Object effect : effects) {
                    // one-time reflection lookup on the first real effect
                    if (effType == null) {
                        Class<?> ec = effect.getClass();
                        effType = ec.getMethod("getType");
                        effSub = ec.getMethod("getSubcategory");
                        effChance = ec.getMethod("getChance");
                        effValue = ec.getMethod("getValue");
                    }
                    Effect data = new Effect();
                    Object type = effType.invoke(effect);
                    Object sub = effSub.invoke(effect);
                    // A null type becomes an empty string. A subcategory that is not a class_2960
                    // also becomes empty; otherwise it is reduced with method_12832.
                    data.type = type != null ? type.toString() : "";
                    data.subcategory = sub instanceof class_2960 rl ? rl.method_12832() : "";
                    // Chance and value are accepted as any Number and widened to double. A null
                    // return fails the cast-and-unbox, which sends the whole load to the catch.
                    data.chance = ((Number) effChance.invoke(effect)).doubleValue();
                    data.value = ((Number) effValue.invoke(effect)).doubleValue();
                    converted.add(data);
                }
                BaitEffectFile file = new BaitEffectFile();
                file.item = class_7923.field_41178.method_10221(item).toString();
                file.effects = converted;
                out.add(file);
            }
            return out;
        } catch (Throwable t) {
            CobbleHuntMod.LOG.warn("[CobbleHunt] Registre d'appâts Cobblemon illisible ({}). Données du jar conservées.", t.toString());
            return null;
        }
    }

    /** Null means the Cobblemon registry was unreadable or empty and the bundled dataset is kept. */
    public static Map<String, SpeciesFile> loadSpecies() {
        try {
            Class<?> registry = Class.forName("com.cobblemon.mod.common.api.pokemon.PokemonSpecies");
            Collection<?> all = (Collection<?>) registry.getMethod("getSpecies").invoke(null);
            // An empty species collection is reported as null rather than an empty map, so callers
            // keep the bundled data instead of replacing it with nothing.
            if (all == null || all.isEmpty()) {
                return null;
            }

            // Resolve reflection accessors once, from the first species.
            Method mId = null, mName = null, mPrim = null, mSec = null, mForms = null;
            Method typeName = null, formName = null, formAspects = null, formPrim = null, formSec = null;

            Map<String, SpeciesFile> out = new HashMap<>();
            for (Object sp : all) {
                if (mId == null) {
                    Class<?> sc = sp.getClass();
                    mId = sc.getMethod("getResourceIdentifier");
                    mName = sc.getMethod("getName");
                    mPrim = sc.getMethod("getPrimaryType");
                    mSec = sc.getMethod("getSecondaryType");
                    mForms = sc.getMethod("getForms");
                }
                Object rl = mId.invoke(sp);
                // A species whose identifier is not a class_2960 is dropped without logging.
                if (!(rl instanceof class_2960 id)) {
                    continue;
                }
                SpeciesFile file = new SpeciesFile();
                file.name = String.valueOf(mName.invoke(sp));
                Object prim = mPrim.invoke(sp);
                if (prim != null) {
                    // The getName accessor for types is taken from the first primary type met and
                    // reused for secondary and form types. Until some species has a primary type,
                    // every secondary or form type is stored as null.
                    if (typeName == null) {
                        typeName = prim.getClass().getMethod("getName");
                    }
                    file.primaryType = String.valueOf(typeName.invoke(prim));
                }
                Object sec = mSec.invoke(sp);
                file.secondaryType = sec == null || typeName == null ? null : String.valueOf(typeName.invoke(sec));
                List<?> forms = (List<?>) mForms.invoke(sp);
                List<SpeciesFile.FormData> formData = new ArrayList<>();
                if (forms != null) {
                    for (Object fo : forms) {
                        if (formName == null) {
                            Class<?> fc = fo.getClass();
                            formName = fc.getMethod("getName");
                            formAspects = fc.getMethod("getAspects");
                            formPrim = fc.getMethod("getPrimaryType");
                            formSec = fc.getMethod("getSecondaryType");
                        }
                        SpeciesFile.FormData form = new SpeciesFile.FormData();
                        form.name = String.valueOf(formName.invoke(fo));
                        Object aspects = formAspects.invoke(fo);
                        // Aspects are stored only when the call returns a List, with each element
                        // turned into a string. Any other return leaves form.aspects as
                        // SpeciesFile.FormData initialises it.
                        if (aspects instanceof List<?> list) {
                            List<String> values = new ArrayList<>();
                            for (Object aspect : list) {
                                values.add(String.valueOf(aspect));
                            }
                            form.aspects = values;
                        }
                        Object formPrimary = formPrim.invoke(fo);
                        form.primaryType = formPrimary == null || typeName == null ? null
                                : String.valueOf(typeName.invoke(formPrimary));
                        Object formSecondary = formSec.invoke(fo);
                        form.secondaryType = formSecondary == null || typeName == null ? null
                                : String.valueOf(typeName.invoke(formSecondary));
                        formData.add(form);
                    }
                }
                file.forms = formData;
                // Keys are lower-cased with Locale.ROOT so the result does not depend on the
                // user's locale. A later species with the same key overwrites an earlier one.
                out.put(id.toString().toLowerCase(Locale.ROOT), file);
            }
            return out;
        } catch (Throwable t) {
            CobbleHuntMod.LOG.warn("[CobbleHunt] Registre d'espèces Cobblemon illisible ({}). Données du jar conservées.", t.toString());
            return null;
        }
    }
}
