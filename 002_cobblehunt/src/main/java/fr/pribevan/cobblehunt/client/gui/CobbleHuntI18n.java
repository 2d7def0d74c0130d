/*
 * Prefixes every key with the mod namespace and looks it up through the game's translation lookup.
 * tr formats the arguments, while trOr first checks that the key exists and otherwise returns the
 * caller's fallback.
 */
package fr.pribevan.cobblehunt.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1074;

/** Resolves CobbleHunt translation keys in the active Minecraft language. */
@Environment(EnvType.CLIENT)
public final class CobbleHuntI18n {
    private static final String PREFIX = "cobblehunt.";

    private CobbleHuntI18n() {}

    public static String tr(String key, Object... arguments) {
        String fullKey = PREFIX + key;
        try {
            return class_1074.method_4662(fullKey, arguments);
        } catch (RuntimeException ignored) {
            // Any runtime failure during lookup or formatting yields the prefixed key itself, so
            // callers still get visible text.
            return fullKey;
        }
    }

    public static String trOr(String key, String fallback) {
        String fullKey = PREFIX + key;
        try {
            return class_1074.method_4663(fullKey) ? class_1074.method_4662(fullKey) : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
