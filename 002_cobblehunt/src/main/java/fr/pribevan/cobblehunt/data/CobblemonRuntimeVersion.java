package fr.pribevan.cobblehunt.data;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.SemanticVersion;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;

/**
 * Version de Cobblemon installée sur ce client, lue une seule fois (classe holder, à la première
 * demande).
 */
public final class CobblemonRuntimeVersion {

    private CobblemonRuntimeVersion() {}

    private static final class Holder {
        static final String CURRENT = FabricLoader.getInstance().getModContainer("cobblemon")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .filter(version -> !version.isBlank())
                .orElse("unknown");
        static final boolean AT_LEAST_18 = atLeast18(CURRENT);
    }

    /** Version lisible de Cobblemon, "unknown" s'il est absent. */
    public static String current() { return Holder.CURRENT; }

    public static boolean isAtLeast18() { return Holder.AT_LEAST_18; }

    /**
     * Only major.minor counts: "1.8.0-beta+1.21.1" is 1.8. The bound is "1.8.0-0", the lowest
     * pre-release of 1.8.0, so every 1.8 pre-release passes while 1.7.x does not; build metadata is
     * ignored by the comparison. A version that is not semantic counts as older.
     */
    private static boolean atLeast18(String version) {
        try {
            Version parsed = Version.parse(version.trim());
            return parsed instanceof SemanticVersion && parsed.compareTo(Version.parse("1.8.0-0")) >= 0;
        } catch (VersionParsingException | RuntimeException ignored) {
            return false;
        }
    }
}
