/*
 * Supplies the identity of the current world or server, plus a fingerprint of everything that can
 * change cached setup results. serverIdentity returns a path-based local key, a lowercased server
 * key, or null. fingerprint gathers installed mod versions, a hash of this mod's class files and
 * the server bridge settings into a sorted map. It passes that map, with the client databases and
 * the detector block id sets, to SetupCacheFingerprint.compute. The class hash is computed once
 * and kept in a static field under synchronization.
 */
package fr.pribevan.cobblehunt.client;

import fr.pribevan.cobblehunt.logic.SetupCacheFingerprint;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_310;
import net.minecraft.class_5218;

/** Empreinte de l'environnement et identite du serveur/monde de la session. */
@Environment(EnvType.CLIENT)
final class SetupCacheEnvironment {
    /**
     * SHA-256 hex of the mod's class files; stays null until the first successful computation.
     */
    private static String engineFingerprint;

    private SetupCacheEnvironment() {
    }

    /**
     * The local branch is checked first. The server branch trims and lowercases the entry's field,
     * so case and surrounding spaces don't produce different identities. Callers must handle null
     * when neither source is present.
     */
    static String serverIdentity(class_310 client) {
        if (client.method_1576() != null) {
            return "local:" + client.method_1576()
                .method_27050(class_5218.field_24188).toAbsolutePath().normalize();
        }
        return client.method_1558() != null
            ? "server:" + client.method_1558().field_3761.trim().toLowerCase(Locale.ROOT)
            : null;
    }

    static String fingerprint() {
        // TreeMaps keep the keys sorted, so the same mods and settings always produce the same map
        // order, whatever order the loader reports them in.
        Map<String, Object> environment = new TreeMap<>();
        Map<String, String> mods = new TreeMap<>();
        FabricLoader.getInstance().getAllMods().forEach(mod -> mods.put(
            mod.getMetadata().getId(),
            mod.getMetadata().getVersion().getFriendlyString()));
        environment.put("mods", mods);
        environment.put("engine", engineFingerprint());
        // Bridge state and server-reported settings are part of the fingerprint, so a change in
        // any of them yields a different fingerprint.
        environment.put("bridge", ServerBridgeClient.isActive());
        environment.put("serverCobblemon", ServerBridgeClient.getServerCobblemonVersion());
        environment.put("spawnDistance", ServerBridgeClient.getMaximumSpawnDistance());
        environment.put("nearbyHorizontal", ServerBridgeClient.getNearbyBlocksHorizontalRange());
        environment.put("nearbyVertical", ServerBridgeClient.getNearbyBlocksVerticalRange());
        environment.put("shinyRate", ServerBridgeClient.getShinyRate());
        return SetupCacheFingerprint.compute(environment, CobbleHuntClient.SPAWN_DB, CobbleHuntClient.BAIT_DB,
            CobbleHuntClient.SPECIES_DB, CobbleHuntClient.TAG_DB,
            SurfacePlatformBlockDetector.analysisBlockIds(), FloorBlockDetector.blockIds());
    }

    /**
     * For each mod root, hashes every class file under the package directory. Each file's relative
     * path, with slashes normalized, is fed before its bytes, so a rename also changes the hash.
     * Files are sorted to keep the order stable across platforms.
     */
    static synchronized String engineFingerprint() {
        if (engineFingerprint != null) {
            return engineFingerprint;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            ModContainer mod = FabricLoader.getInstance().getModContainer("cobblehunt").orElseThrow();
            int classCount = 0;
            for (Path root : mod.getRootPaths()) {
                Path classes = root.resolve("fr/pribevan/cobblehunt");
                if (!Files.isDirectory(classes)) {
                    continue;
                }
                try (Stream<Path> paths = Files.walk(classes)) {
                    for (Path file : paths.filter(path -> path.toString().endsWith(".class"))
                        .sorted().toList()) {
                        digest.update(classes.relativize(file).toString()
                            .replace('\\', '/').getBytes(StandardCharsets.UTF_8));
                        digest.update(Files.readAllBytes(file));
                        classCount++;
                    }
                }
            }
            // Finding no class files is treated as a failure rather than hashing nothing. Like an
            // I/O error or a missing algorithm, it ends as an IllegalStateException, and the field
            // stays null so a later call tries again.
            if (classCount == 0) {
                throw new IOException("No CobbleHunt bytecode found");
            }
            engineFingerprint = HexFormat.of().formatHex(digest.digest());
            return engineFingerprint;
        } catch (IOException | NoSuchAlgorithmException error) {
            throw new IllegalStateException("Cannot fingerprint CobbleHunt", error);
        }
    }
}
