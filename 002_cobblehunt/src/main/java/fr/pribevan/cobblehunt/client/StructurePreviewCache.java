package fr.pribevan.cobblehunt.client;

import fr.pribevan.cobblehunt.CobbleHuntMod;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Structure preview images for the hover card. No network: a preview is the PNG found at
 * {@code <config>/cobblehunt/structure_previews/<namespace>/<path>.png}. It is decoded on one daemon
 * worker (one request per id at a time) and uploaded as a texture by {@link #pumpUploads()} on the
 * render thread, so nothing here touches the GPU from client init.
 */
@Environment(EnvType.CLIENT)
public final class StructurePreviewCache {
    public enum Status { LOADING, MISSING, FAILED, READY }

    /** {@code preview} is non-null only when READY. */
    public record State(Status status, Preview preview) {}

    public record Preview(class_2960 textureId, int width, int height) {}

    private static final State LOADING = new State(Status.LOADING, null);
    private static final State MISSING = new State(Status.MISSING, null);
    private static final State FAILED = new State(Status.FAILED, null);

    private record Decoded(String key, class_2960 textureId, long generation, class_1011 image, int width, int height) {}

    private final Path root;
    /** Known ids; LOADING while a decode or an upload is pending. */
    private final Map<String, State> states = new ConcurrentHashMap<>();
    private final Queue<Decoded> uploads = new ConcurrentLinkedQueue<>();
    /** Textures registered by pumpUploads; touched on the render thread only. */
    private final List<class_2960> textures = new ArrayList<>();
    /** Raised by clear; work started under an older value is dropped. Guarded by this. */
    private long generation;
    private final ExecutorService worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(), runnable -> {
                Thread thread = new Thread(runnable, "CobbleHunt-StructurePreview");
                thread.setDaemon(true);
                return thread;
            });

    public StructurePreviewCache(Path configDir) {
        this.root = configDir.resolve("cobblehunt").resolve("structure_previews").toAbsolutePath().normalize();
    }

    /** Current state without starting any work; an id never requested is LOADING. */
    public State peek(String structureId) {
        String key = key(structureId);
        return key == null ? MISSING : states.getOrDefault(key, LOADING);
    }

    /** Current state, starting a load the first time an id is asked for. */
    public State getOrRequest(String structureId) {
        String key = key(structureId);
        if (key == null) return MISSING;
        long gen;
        synchronized (this) {
            State known = states.putIfAbsent(key, LOADING);
            if (known != null) return known;
            gen = generation;
        }
        worker.execute(() -> load(key, gen));
        return LOADING;
    }

    /** Registers decoded images as textures; call on the render thread. */
    public void pumpUploads() {
        Decoded d;
        while ((d = uploads.poll()) != null) {
            if (!isCurrent(d.generation())) {
                d.image().close();
                continue;
            }
            State result;
            try {
                class_1043 texture = new class_1043(d.image());
                class_310.method_1551().method_1531().method_4616(d.textureId(), texture);
                textures.add(d.textureId());
                result = new State(Status.READY, new Preview(d.textureId(), d.width(), d.height()));
            } catch (RuntimeException error) {
                CobbleHuntMod.LOG.warn("[CobbleHunt] Aperçu de structure non chargé : {}", d.key(), error);
                d.image().close();
                result = FAILED;
            }
            publish(d.key(), d.generation(), result);
        }
    }

    /**
     * Forgets every preview and destroys the uploaded textures on the client thread, so changed
     * images are read again on the next request. Completes false if a texture can't be destroyed.
     */
    public CompletableFuture<Boolean> clear() {
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        class_310.method_1551().execute(() -> {
            synchronized (this) {
                generation++;
                states.clear();
            }
            for (Decoded d; (d = uploads.poll()) != null; ) d.image().close();
            boolean ok = true;
            class_1060 manager = class_310.method_1551().method_1531();
            for (class_2960 id : textures) {
                try {
                    manager.method_4615(id);
                } catch (RuntimeException error) {
                    CobbleHuntMod.LOG.warn("[CobbleHunt] Texture d'aperçu non libérée : {}", id, error);
                    ok = false;
                }
            }
            textures.clear();
            done.complete(ok);
        });
        return done;
    }

    /** "ns:path" of a valid id (namespace defaults to minecraft), else null. */
    private static String key(String structureId) {
        class_2960 id = structureId == null ? null : class_2960.method_12829(structureId.trim());
        return id == null ? null : id.toString();
    }

    /** Worker side: MISSING without an image, FAILED when it can't be decoded, else queued for upload. */
    private void load(String key, long gen) {
        class_2960 id = class_2960.method_12829(key);
        Path file = root.resolve(id.method_12836()).resolve(id.method_12832() + ".png").normalize();
        // Paths may hold "..": anything resolving outside the preview folder counts as missing.
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            publish(key, gen, MISSING);
            return;
        }
        try (InputStream in = Files.newInputStream(file)) {
            class_2960 textureId = class_2960.method_60655("cobblehunt",
                    "structure_preview/" + id.method_12836() + "/" + id.method_12832());
            class_1011 image = class_1011.method_4309(in);
            int width = image.method_4307(), height = image.method_4323();
            if (width <= 0 || height <= 0) {
                image.close();
                publish(key, gen, FAILED);
                return;
            }
            uploads.add(new Decoded(key, textureId, gen, image, width, height));
        } catch (Exception error) {
            CobbleHuntMod.LOG.debug("[CobbleHunt] Aperçu de structure illisible : {}", file, error);
            publish(key, gen, FAILED);
        }
    }

    private synchronized boolean isCurrent(long gen) {
        return gen == generation;
    }

    private synchronized void publish(String key, long gen, State state) {
        if (gen == generation) states.put(key, state);
    }
}
