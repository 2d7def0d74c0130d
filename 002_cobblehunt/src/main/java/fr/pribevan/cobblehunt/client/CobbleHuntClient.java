package fr.pribevan.cobblehunt.client;

import fr.pribevan.cobblehunt.CobbleHuntMod;
import fr.pribevan.cobblehunt.client.gui.CobbleHuntOwoScreen;
import fr.pribevan.cobblehunt.config.BaitScoringConfig;
import fr.pribevan.cobblehunt.config.CobbleHuntConfig;
import fr.pribevan.cobblehunt.config.SpawnBucketConfig;
import fr.pribevan.cobblehunt.config.UserStateStore;
import fr.pribevan.cobblehunt.data.BaitDatabase;
import fr.pribevan.cobblehunt.data.CobbleHuntDataLoader;
import fr.pribevan.cobblehunt.data.CobblemonRuntimeVersion;
import fr.pribevan.cobblehunt.data.HabitatDatabase;
import fr.pribevan.cobblehunt.data.PresetDatabase;
import fr.pribevan.cobblehunt.data.SpawnDatabase;
import fr.pribevan.cobblehunt.data.SpeciesDatabase;
import fr.pribevan.cobblehunt.data.SpeciesNameResolver;
import fr.pribevan.cobblehunt.data.TagDatabase;

import java.lang.ref.WeakReference;
import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class CobbleHuntClient implements ClientModInitializer {

    /**
     * Declared before BEST_SETUP_CACHE, whose optimizer factory reads these databases each time it
     * builds an optimizer.
     */
    public static final SpawnDatabase SPAWN_DB = new SpawnDatabase();
    public static final BaitDatabase BAIT_DB = new BaitDatabase();
    public static final SpeciesDatabase SPECIES_DB = new SpeciesDatabase();
    public static final PresetDatabase PRESET_DB = new PresetDatabase();
    public static final TagDatabase TAG_DB = new TagDatabase();
    public static final HabitatDatabase HABITAT_DB = new HabitatDatabase();
    public static final BestSetupCache BEST_SETUP_CACHE = new BestSetupCache();
    /**
     * Null until onInitializeClient runs.
     */
    public static StructurePreviewCache STRUCTURE_PREVIEWS;
    public static UserStateStore USER_STATE;
    private static class_304 openKey;

    @Override
    public void onInitializeClient() {
        // Loaded first, because cache queries read these settings on every lookup.
        CobbleHuntConfig.load(FabricLoader.getInstance().getConfigDir());
        BaitScoringConfig.load(FabricLoader.getInstance().getConfigDir());
        SpawnBucketConfig.load(FabricLoader.getInstance().getConfigDir());
        // Setups are saved under .cobblehunt-cache/setups in the game directory; the fingerprint
        // is computed lazily, once per cache generation.
        BEST_SETUP_CACHE.configurePersistence(
            FabricLoader.getInstance().getGameDir()
                .resolve(".cobblehunt-cache").resolve("setups"),
            SetupCacheEnvironment::fingerprint);
        // Hashes the mod's own bytecode now, on this thread: a search worker interrupted while
        // reading a jar would close that jar's file system for the rest of the session.
        try { SetupCacheEnvironment.engineFingerprint(); } catch (RuntimeException ignored) { }
        STRUCTURE_PREVIEWS = new StructurePreviewCache(
            FabricLoader.getInstance().getConfigDir());
        USER_STATE = new UserStateStore(
            FabricLoader.getInstance().getConfigDir());
        ServerBridgeClient.register();
        ModrinthUpdateChecker.register();

        // Recharge les données du mod à chaque rechargement des ressources client.
        ResourceManagerHelper.get(class_3264.field_14190)
            .registerReloadListener(new CobbleHuntDataLoader(
                SPAWN_DB, BAIT_DB, SPECIES_DB, PRESET_DB, TAG_DB,
                HABITAT_DB, CobbleHuntClient::onLocalDataReload));

        // Touche H par défaut
        openKey = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.cobblehunt.open",
            class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_H,
            "key.category.cobblehunt"
        ));

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            CobbleHuntMod.LOG.info("[CobbleHunt] Enregistrement de la commande /cobblehunt");
            dispatcher.register(ClientCommandManager.literal("cobblehunt")
                .executes(context -> {
                    class_310 mc = class_310.method_1551();
                    // Opening is deferred to the client thread through execute rather than done
                    // inside the command callback.
                    mc.execute(() -> {
                        prepareOpen();
                        mc.method_1507(new CobbleHuntOwoScreen());
                    });
                    return 0;
                }));
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Nothing happens while client.field_1755 is non-null, so the key cannot reopen the
            // screen over one already shown.
            if (client.field_1755 != null) return;
            tick(client);
        });

        CobbleHuntMod.LOG.info("[CobbleHunt] Mod client initialisé pour Cobblemon {} (profil {})",
            CobblemonRuntimeVersion.current(),
            CobblemonRuntimeVersion.isAtLeast18() ? "1.8" : "1.7");
    }

    public static void tick(class_310 client) {
            if (CobbleHuntConfig.isKeybindEnabled() && openKey.method_1436()) {
                prepareOpen();
                client.method_1507(new CobbleHuntOwoScreen());
            }
    }

    /**
     * À appeler juste avant d'ouvrir le GUI : lit la langue courante et la
     * charge dans le résolveur de noms (français si la langue commence par
     * `fr`). Vérifie aussi que les données serveur sont à jour.
     */
    public static void prepareOpen() {
        String lang = class_310.method_1551().method_1526().method_4669();
        SpeciesNameResolver.setPreferFrench(
            lang != null && lang.toLowerCase(Locale.ROOT).startsWith("fr"));
        ensureFreshServerData();
    }

    /**
     * Registre live pour lequel les données ont été rechargées avec succès
     * la dernière fois. Tant qu'il ne change pas, le rechargement est sauté.
     */
    private static WeakReference<Object> liveDataFrom =
        new WeakReference<>(null);

    /**
     * Appelé après chaque (re)chargement des ressources locales : oublie le
     * registre live déjà traité et relance la synchronisation sur le thread client.
     */
    private static void onLocalDataReload() {
        // Disk caching stays off until live data is confirmed again; this call also clears every
        // cached setup.
        BEST_SETUP_CACHE.setPersistentServer(null);
        // Forgetting the processed registry makes the next ensureFreshServerData redo the full
        // reload.
        liveDataFrom = new WeakReference<>(null);
        class_310.method_1551().execute(CobbleHuntClient::ensureFreshServerData);
    }

    /**
     * Si le monde courant expose un registre live différent de celui déjà
     * traité, recharge tags, ingrédients et détecteurs depuis ce registre,
     * puis met à jour le serveur associé au cache disque des setups.
     */
    public static void ensureFreshServerData() {
        class_310 mc = class_310.method_1551();
        Object access = (mc.field_1687 != null) ? mc.field_1687.method_30349() : null;
        // Same registry object means already processed. The weak reference lets an old registry be
        // collected, after which get() returns null and the reload runs again.
        if (access == null || access == liveDataFrom.get()) return;

        // S'assure que nos propres données sont bien chargées avant de
        // combiner quoi que ce soit dessus.
        tryLoadDataIfEmpty();

        // Charge les tags depuis le registre live.
        boolean tagsOk = LiveTagLoader.load(TAG_DB);
        if (tagsOk) {
            // Ingredients are loaded only once the live tags have loaded.
            LiveIngredientLoader.load(TAG_DB, BAIT_DB);
        }
        SurfacePlatformBlockDetector.refresh(mc.field_1687);
        FloorBlockDetector.refresh();
        ServerBridgeClient.reapplyCurrentSnapshot();
        ServerDataMonitor.refresh(BAIT_DB, SPECIES_DB);
        boolean dataReady = tagsOk && ServerDataMonitor.isLiveDataReady();
        // The registry is remembered only when data is complete; otherwise the next call retries,
        // and the null server keeps the disk cache off meanwhile.
        if (dataReady) {
            liveDataFrom = new WeakReference<>(access);
            CobbleHuntMod.LOG.info(
                "[CobbleHunt] Tags rechargés depuis le registre live (biome={}, bloc={}, structures connues={})",
                TAG_DB.getTagCount("worldgen/biome"),
                TAG_DB.getTagCount("block"),
                TAG_DB.getStructureCount());
        }
        BEST_SETUP_CACHE.setPersistentServer(
            dataReady ? SetupCacheEnvironment.serverIdentity(mc) : null);
    }

    public static class_304 getOpenKey() {
        return openKey;
    }

    public static void tryLoadDataIfEmpty() {
        tryLoadDataIfEmpty(false);
    }

    /**
     * Charge les données du mod depuis notre jar si rien n'est encore
     * chargé. Avec {@code force}, recharge tout, ignore le cache disque et
     * relance la synchronisation avec les données serveur.
     */
    public static void tryLoadDataIfEmpty(boolean force) {
        CobbleHuntDataLoader.loadFromJarFallback(SPAWN_DB, BAIT_DB,
            SPECIES_DB, PRESET_DB, TAG_DB, HABITAT_DB, force);
        // forceRecalculation sets the disk bypass before the reload. The following
        // setPersistentServer keeps it if the server identity is unchanged, but clears it if the
        // identity changes or resolves to null.
        if (force) {
            BEST_SETUP_CACHE.forceRecalculation();
            liveDataFrom = new WeakReference<>(null);
            BEST_SETUP_CACHE.invalidate();
            ensureFreshServerData();
        }
    }
}
