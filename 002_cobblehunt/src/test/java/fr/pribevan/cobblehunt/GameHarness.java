package fr.pribevan.cobblehunt;

import io.wispforest.owo.ui.base.BaseOwoScreen;
import io.wispforest.owo.ui.component.LabelComponent;
import io.wispforest.owo.ui.core.Component;
import io.wispforest.owo.ui.core.ParentComponent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_1132;
import net.minecraft.class_310;
import net.minecraft.server.MinecraftServer;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Plays the game's part for the tests: starts the mods, a server and the client, once per JVM. */
public final class GameHarness {
    public static final class_310 CLIENT = class_310.method_1551();
    public static Path gameDir;
    public static MinecraftServer server;
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    private GameHarness() {
    }

    /** Runs the entrypoints as the game does (the bridge only with a dedicated server). */
    public static void boot(boolean singleplayer) throws Exception {
        gameDir = Files.createTempDirectory("cobblehunt-game");
        FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
        if (!singleplayer) {
            for (ModInitializer mod : FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class)) mod.onInitialize();
        }
        for (ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            mod.onInitializeClient();
        }
        Path world = Files.createDirectories(gameDir.resolve("world"));
        server = singleplayer ? new class_1132(world) : new MinecraftServer(world);
    }

    /** Boots, starts the server and joins it with the client. */
    public static void start(boolean singleplayer) throws Exception {
        boot(singleplayer);
        server.start();
        CLIENT.joinServer(server);
        CLIENT.tick();
    }

    /** Keeps what slf4j-simple writes to System.err from now on; call before the game starts. */
    public static void captureLog() {
        System.setErr(new PrintStream(LOG, true, StandardCharsets.UTF_8));
    }

    /** Everything logged since captureLog. */
    public static String log() {
        return LOG.toString(StandardCharsets.UTF_8);
    }

    /** Ticks and renders until done, at most tries times 20 ms; fails showing the screen's labels. */
    public static void waitFor(BooleanSupplier done, int tries) throws InterruptedException {
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            CLIENT.tick();
            CLIENT.render();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean(), dump());
    }

    /** Ticks and renders until the open screen's text stops changing (bounded). */
    public static void settle() throws InterruptedException {
        String last = null;
        for (int i = 0; i < 300; i++) {
            CLIENT.tick();
            CLIENT.render();
            String now = dump();
            if (now.equals(last) && i > 3) return;
            last = now;
            Thread.sleep(50);
        }
    }

    /** The open screen's labels, one per line. */
    public static String dump() {
        StringBuilder out = new StringBuilder();
        if (CLIENT.field_1755 instanceof BaseOwoScreen<?> screen && screen.adapter() != null) {
            walk(screen.adapter().rootComponent, out);
        }
        return out.toString();
    }

    private static void walk(Component component, StringBuilder out) {
        if (component instanceof LabelComponent label) out.append(label.text().getString()).append('\n');
        if (component instanceof ParentComponent parent) for (Component child : parent.children()) walk(child, out);
    }

    /** The first label of the open screen whose text contains the given text, or null. */
    public static LabelComponent find(String text) {
        return CLIENT.field_1755 instanceof BaseOwoScreen<?> screen && screen.adapter() != null
                ? find(screen.adapter().rootComponent, text) : null;
    }

    private static LabelComponent find(Component component, String text) {
        if (component instanceof LabelComponent label && label.text().getString().contains(text)) return label;
        if (component instanceof ParentComponent parent) {
            for (Component child : parent.children()) {
                LabelComponent found = find(child, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
