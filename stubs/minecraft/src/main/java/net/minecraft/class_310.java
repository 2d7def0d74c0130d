/*
 * Stand-in for Minecraft's MinecraftClient (intermediary class_310), written from CobbleHunt's
 * calls: one instance whose execute queue the host pumps on its client thread. The host members
 * below play the game's part: connecting to a server, ticking, rendering, commands and input.
 */
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import io.wispforest.owo.ui.base.BaseOwoScreen;
import io.wispforest.owo.ui.core.Component;
import io.wispforest.owo.ui.core.OwoUIDrawContext;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.server.MinecraftServer;

public class class_310 implements Executor {
    private static final class_310 INSTANCE = new class_310();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** world (null when not connected) */
    public volatile class_638 field_1687;
    /** currentScreen */
    public volatile class_437 field_1755;
    /** textRenderer */
    public final class_327 field_1772 = new class_327();
    /** keyboard */
    public final class_309 field_1774 = new class_309();
    /** inGameHud */
    public final class_329 field_1705 = new class_329();
    private final class_1076 languageManager = new class_1076();
    private final class_1060 textureManager = new class_1060();
    private volatile class_634 networkHandler;
    private volatile MinecraftServer server;
    private volatile class_3222 player;
    private volatile class_642 serverEntry;
    private CommandDispatcher<FabricClientCommandSource> dispatcher;
    /** Host side: the scaled window size screens are laid out in, and the mouse position. */
    public int windowWidth = 640, windowHeight = 360;
    private double mouseX = -1, mouseY = -1;

    public static class_310 method_1551() {
        return INSTANCE;
    }

    /** Queues the task for the client thread; the host runs it in {@link #runTasks()}. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Host side: runs every queued task, including those queued meanwhile. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** setScreen: the old screen is told it was removed; the new one is initialised (null closes). */
    public void method_1507(class_437 screen) {
        class_437 old = field_1755;
        if (old != null && old != screen) old.method_25432();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, windowWidth, windowHeight);
    }

    /** getLanguageManager */
    public class_1076 method_1526() { return languageManager; }

    /** getNetworkHandler: null when not connected. */
    public class_634 method_1562() { return networkHandler; }

    /** isIntegratedServerRunning */
    public boolean method_1496() { return server instanceof class_1132; }

    /** getServer: the integrated server, or null. */
    public class_1132 method_1576() { return server instanceof class_1132 integrated ? integrated : null; }

    /** getCurrentServerEntry: null in singleplayer or when not connected. */
    public class_642 method_1558() { return serverEntry; }

    /** getTextureManager */
    public class_1060 method_1531() { return textureManager; }

    // ---- host side ---------------------------------------------------------------------------

    /**
     * Connects to the server: a new network handler and a world whose registry manager is a new
     * object (one per connection) over the server's; fires the client JOIN event, then the server
     * adds the player.
     */
    public void joinServer(MinecraftServer server) {
        if (this.server != null) disconnect();
        class_5455 registries = server.method_30611();
        this.server = server;
        this.networkHandler = new class_634();
        this.field_1687 = new class_638(view(registries), server.method_3772());
        this.serverEntry = server instanceof class_1132 ? null : new class_642("Minecraft Server", "localhost");
        PacketSender sender = payload -> {
            throw new UnsupportedOperationException("No client-to-server payloads in this stand-in");
        };
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(networkHandler, sender, this);
        this.player = server.connectPlayer("Player");
    }

    private static class_5455 view(class_5455 registries) {
        return (class_5455) Proxy.newProxyInstance(class_5455.class.getClassLoader(), new Class<?>[]{class_5455.class},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, args);
                    try {
                        return method.invoke(registries, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    private static Object objectMethod(Object proxy, Method method, Object[] args) {
        return switch (method.getName()) {
            case "equals" -> proxy == args[0];
            case "hashCode" -> System.identityHashCode(proxy);
            default -> "ClientRegistryManager@" + Integer.toHexString(System.identityHashCode(proxy));
        };
    }

    /** Leaves the server: fires DISCONNECT, removes the player, forgets the world and closes the screen. */
    public void disconnect() {
        if (server == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(networkHandler, this);
        if (player != null) server.disconnectPlayer(player);
        server = null;
        player = null;
        networkHandler = null;
        field_1687 = null;
        serverEntry = null;
        method_1507(null);
    }

    /** One client tick: runs queued tasks, then END_CLIENT_TICK. */
    public void tick() {
        runTasks();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Renders the open screen at the mouse position; returns the draw context (its recorded text), or null. */
    public class_332 render() {
        class_437 screen = field_1755;
        if (screen == null) return null;
        OwoUIDrawContext context = new OwoUIDrawContext(windowWidth, windowHeight);
        screen.method_25394(context, (int) mouseX, (int) mouseY, 0f);
        return context;
    }

    /** Runs a client command line (leading '/' optional); the dispatcher is built on first use. */
    public int runCommand(String line) throws CommandSyntaxException {
        if (dispatcher == null) {
            dispatcher = new CommandDispatcher<>();
            ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157() {});
        }
        FabricClientCommandSource source = () -> this;
        return dispatcher.execute(line.startsWith("/") ? line.substring(1) : line, source);
    }

    public void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    /** Presses a key on the open screen (GLFW key code; modifiers bit 2 = Control). */
    public boolean pressKey(int keyCode, int modifiers) {
        class_437 screen = field_1755;
        if (screen == null) return false;
        class_437.setControlDown((modifiers & 2) != 0);
        try {
            return screen.method_25404(keyCode, 0, modifiers);
        } finally {
            class_437.setControlDown(false);
        }
    }

    /** Types the characters into the open screen (its focused text box). */
    public void type(String text) {
        class_437 screen = field_1755;
        if (screen != null) text.chars().forEach(c -> screen.method_25400((char) c, 0));
    }

    /** Scrolls the component into view, moves the mouse to its center and clicks (left button). */
    public boolean click(Component component) {
        if (!(field_1755 instanceof BaseOwoScreen<?> screen) || !pointAt(screen, component)) return false;
        return screen.method_25402(mouseX, mouseY, 0);
    }

    /** Scrolls the component into view, moves the mouse to its center and renders a frame. */
    public class_332 hover(Component component) {
        if (!(field_1755 instanceof BaseOwoScreen<?> screen) || !pointAt(screen, component)) return null;
        return render();
    }

    private boolean pointAt(BaseOwoScreen<?> screen, Component component) {
        if (screen.adapter() == null) return false;
        screen.adapter().reveal(component);
        moveMouse(component.x() + component.width() / 2, component.y() + component.height() / 2);
        return true;
    }
}
