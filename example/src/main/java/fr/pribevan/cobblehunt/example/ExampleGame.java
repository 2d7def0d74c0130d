/*
 * main reads options, sets up logging and the game directory, runs the mods' entrypoints, starts a
 * server on the world folder and joins it, then loops over standard input. run turns each line
 * into client input or a query. frame, settle and hover advance the client one tick and one frame
 * at a time. tree, rows and labels flatten the open screen into indented text rows, and find
 * searches those same rows, so the texts a script clicks are the ones the screen command prints.
 */
package fr.pribevan.cobblehunt.example;

import io.wispforest.owo.ui.base.BaseOwoScreen;
import io.wispforest.owo.ui.component.DropdownComponent;
import io.wispforest.owo.ui.component.LabelComponent;
import io.wispforest.owo.ui.component.TextBoxComponent;
import io.wispforest.owo.ui.core.Component;
import io.wispforest.owo.ui.core.OwoUIDrawContext;
import io.wispforest.owo.ui.core.ParentComponent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_1132;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_407;
import net.minecraft.server.MinecraftServer;

/**
 * Plays Minecraft's part for the two mods, and no more: loads them through the stand-in loader,
 * runs their entrypoints, starts a server on example/world (a data pack folder), joins it with the
 * client, then reads commands on standard input and answers on standard output (see README).
 */
public final class ExampleGame {
    private static final class_310 CLIENT = class_310.method_1551();
    private static final String USAGE = "commands: /<command>, key <name>, screen, click <text>, hover <text>, type <text>,"
            + " press <up|down|enter|escape|backspace|ctrl+f>, wait, reload, disconnect, join, clipboard, chat, quit";
    /**
     * Set once in main and reused by reload and join for the rest of the session.
     */
    private static MinecraftServer server;

    public static void main(String[] args) throws Exception {
        Path base = Path.of(System.getProperty("cobblehunt.example.dir", "example"));
        Path gameDir = base.resolve("game");
        String lang = "en_us";
        boolean singleplayer = false;
        // --lang and --game-dir take the next argument through ++i, so a missing value throws
        // ArrayIndexOutOfBoundsException; any other word stops startup with the options message.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--lang" -> lang = args[++i];
                case "--game-dir" -> gameDir = Path.of(args[++i]);
                case "--singleplayer" -> singleplayer = true;
                default -> throw new IllegalArgumentException("options: --lang <code>, --game-dir <dir>, --singleplayer");
            }
        }
        // mvn -q sets the log level to error for its own build; the game logs at info, one short line each.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
        // No request leaves the machine unless a Modrinth stand-in's address is given.
        if (System.getProperty("cobblehunt.modrinth.api") == null) System.setProperty("cobblehunt.modrinth.api", "http://localhost:1");
        // Set before any entrypoint runs, so the mods' initializers see this directory.
        FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
        CLIENT.method_1526().setLanguage(lang);
        // A dedicated server runs the bridge (main); the client mod runs in both cases.
        if (!singleplayer) {
            for (ModInitializer mod : FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class)) mod.onInitialize();
        }
        for (ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            mod.onInitializeClient();
        }
        Path world = base.resolve("world");
        // Singleplayer runs the world in class_1132, otherwise in a plain MinecraftServer; in
        // either case the client then joins that same instance.
        server = singleplayer ? new class_1132(world) : new MinecraftServer(world);
        server.start();
        CLIENT.joinServer(server);
        // Waits for the join's screens to stop changing before printing the ready line, so the
        // first scripted command acts on a steady screen.
        settle();
        say((singleplayer ? "singleplayer" : "server") + " started on " + world + ", game dir " + gameDir + ". " + USAGE);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reads until end of input. Blank lines and lines starting with # are skipped, and every
        // other line is echoed with "> " before it runs. An exception from one command is printed
        // and the loop goes on, so a script continues past a bad line.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            say("> " + line);
            try {
                if (!run(line)) break;
            } catch (Exception e) {
                say("error: " + e);
            }
        }
        // Exits explicitly, so any threads still running cannot keep the process alive.
        System.exit(0);
    }

    /** Runs one command line; false on quit. */
    private static boolean run(String line) throws Exception {
        // Lines starting with a slash go whole, slash included, to the client as a command, and
        // one frame then shows the effect.
        if (line.startsWith("/")) {
            CLIENT.runCommand(line);
            frame();
            return true;
        }
        // Splits off only the first word, so arguments keep their inner spaces: "click Open
        // settings" gives the argument "Open settings".
        String[] parts = line.split(" ", 2);
        String arg = parts.length > 1 ? parts[1].strip() : "";
        switch (parts[0]) {
            case "key" -> {
                // A one-character name is looked up by its upper-case character and anything
                // longer by name, so "key j" and "key J" find the same binding.
                class_304 key = arg.length() == 1 ? KeyBindingHelper.find(Character.toUpperCase(arg.charAt(0))) : KeyBindingHelper.find(arg);
                if (key == null) say("no key binding " + arg);
                else {
                    key.press();
                    frame();
                }
            }
            case "screen" -> say(CLIENT.field_1755 == null ? "(no screen)" : tree().stripTrailing());
            case "click", "hover" -> {
                Component target = find(arg);
                if (target == null) say("nothing shows \"" + arg + "\"");
                else if (parts[0].equals("click")) {
                    // Remembers the last recorded link. The check after the click compares
                    // references, so a link is printed only when a new one was recorded.
                    URI link = class_407.lastOpened();
                    CLIENT.click(target);
                    frame();
                    // Minecraft would ask "open this link?"; the stand-in records the link offered.
                    if (class_407.lastOpened() != link) say("confirm link: " + class_407.lastOpened());
                } else hover(target);
            }
            case "type" -> {
                CLIENT.type(arg);
                frame();
            }
            case "press" -> {
                // "ctrl+" is stripped case-insensitively and sent as modifier 2, otherwise 0.
                // Other names map to fixed codes or, by default, to their first character in upper
                // case, so "press ctrl+f" sends 'F' with modifier 2; an empty name throws at
                // charAt, and main prints that as an error.
                boolean ctrl = arg.toLowerCase(Locale.ROOT).startsWith("ctrl+");
                String name = ctrl ? arg.substring(5) : arg;
                int code = switch (name.toLowerCase(Locale.ROOT)) {
                    case "up" -> 265;
                    case "down" -> 264;
                    case "enter" -> 257;
                    case "escape" -> 256;
                    case "backspace" -> 259;
                    default -> Character.toUpperCase(name.charAt(0));
                };
                CLIENT.pressKey(code, ctrl ? 2 : 0);
                frame();
            }
            case "wait" -> settle();
            case "reload" -> {
                // reload's result picks the message, and settle then lets open screens react to
                // the new data.
                say(server.reload() ? "data packs reloaded" : "reload failed");
                settle();
            }
            case "disconnect" -> {
                CLIENT.disconnect();
                settle();
            }
            case "join" -> {
                CLIENT.joinServer(server);
                settle();
            }
            case "clipboard" -> say(CLIENT.field_1774.clipboard());
            case "chat" -> CLIENT.field_1705.method_1743().messages().forEach(message -> say(message.getString()));
            case "quit" -> {
                return false;
            }
            default -> say(USAGE);
        }
        return true;
    }

    /** One client tick and one rendered frame. */
    private static class_332 frame() {
        CLIENT.tick();
        return CLIENT.render();
    }

    /** Ticks and renders until the open screen stops changing for five frames (30 s at most). */
    private static void settle() throws InterruptedException {
        String last = null;
        // Runs up to 600 frames, 50 ms apart, which is about 30 s. same counts unchanged trees in
        // a row and drops to 0 on any change, so the loop ends after five equal trees; the first
        // frame compares against null and never counts.
        for (int i = 0, same = 0; i < 600 && same < 5; i++) {
            frame();
            String now = tree();
            same = now.equals(last) ? same + 1 : 0;
            last = now;
            Thread.sleep(50);
        }
    }

    /** Points at the component for a second (a structure preview loads after 300 ms); prints what it shows when that changes. */
    private static void hover(Component target) throws InterruptedException {
        class_332 frame = CLIENT.hover(target);
        String shown = null;
        // The first pass uses the frame returned by hover itself, and later passes a fresh
        // frame(); 20 passes 50 ms apart take about a second, and a null frame ends the loop
        // early.
        for (int i = 0; i < 20 && frame != null; i++, frame = frame()) {
            String now = frame.tooltipText().isEmpty() ? "(no tooltip)" : "tooltip: " + String.join(" | ", frame.tooltipText());
            for (String image : frame.drawnTextures()) now += "\nimage: " + image;
            // Prints only when the text changes, so a tooltip or image that appears later shows up
            // as a second line.
            if (!now.equals(shown)) say(shown = now);
            Thread.sleep(50);
        }
    }

    /** The open screen's components, one line per label, button, text box and dropdown entry. */
    private static String tree() {
        StringBuilder out = new StringBuilder();
        List<Object[]> rows = rows();
        // Indents relative to the shallowest row, two spaces per level, so the top rows start at
        // column 0; with no rows, min falls back to 0 and nothing is appended.
        int top = rows.stream().mapToInt(row -> (int) row[1]).min().orElse(0);
        for (Object[] row : rows) out.append("  ".repeat((int) row[1] - top)).append(row[2]).append('\n');
        return out.toString();
    }

    private static List<Object[]> rows() {
        // An open screen that is not a BaseOwoScreen, or one with no adapter yet, gives no rows,
        // so tree returns an empty string.
        return CLIENT.field_1755 instanceof BaseOwoScreen<?> screen && screen.adapter() != null
                ? rows(screen.adapter().rootComponent, 0, false, new ArrayList<>()) : List.of();
    }

    /** Rows of {component, depth, text}, depth first; a clickable container is one [button] row, (?) marks a tooltip. */
    private static List<Object[]> rows(Component c, int depth, boolean tip, List<Object[]> out) {
        // Once an ancestor has a tooltip, every row beneath it is marked with (?) as well.
        tip |= !c.tooltip().isEmpty();
        String text = c instanceof TextBoxComponent box ? "[text box: " + box.method_1882() + "]"
                + (c.focusHandler() != null && c.focusHandler().focused() == c ? " (focused)" : "")
                : c instanceof DropdownComponent.Divider ? "-----"
                : c instanceof DropdownComponent.Button button ? "- " + button.text().getString()
                : c instanceof LabelComponent label ? label.text().getString()
                : c instanceof ParentComponent && !c.mouseDown().subscribers().isEmpty() ? "[" + labels(c) + "]" : null;
        // A container with no text of its own is drawn into a fresh context the size of the
        // window, and any text it paints itself becomes its row.
        if (text == null && c instanceof ParentComponent parent) {
            OwoUIDrawContext context = new OwoUIDrawContext(CLIENT.windowWidth, CLIENT.windowHeight);
            parent.surface().draw(context, parent);
            if (!context.drawnText().isEmpty()) text = String.join(" ", context.drawnText());
        }
        if (text != null) out.add(new Object[]{c, depth, tip ? text + " (?)" : text});
        if (c instanceof ParentComponent parent && text == null) {
            // Depth grows only for containers with more than one child, so single-child wrappers
            // add no indentation.
            int inner = parent.children().size() > 1 ? depth + 1 : depth;
            for (Component child : parent.children()) rows(child, inner, tip, out);
        }
        return out;
    }

    private static String labels(Component c) {
        if (c instanceof LabelComponent label) return label.text().getString();
        List<String> texts = new ArrayList<>();
        if (c instanceof ParentComponent parent) for (Component child : parent.children()) texts.add(labels(child));
        // Drops the blank texts of children that have no labels, so the join has no doubled
        // spaces.
        texts.removeIf(String::isBlank);
        return String.join(" ", texts);
    }

    /** The first shown row equal to the text (ignoring case and brackets), else the first containing it. */
    private static Component find(String text) {
        List<Object[]> rows = rows();
        String wanted = text.toLowerCase(Locale.ROOT);
        for (int pass = 0; pass < 2; pass++) {
            for (Object[] row : rows) {
                // Strips a trailing " (?)" or " (focused)", a leading "[" or "- " and a trailing
                // "]" before comparing, so "[Save] (?)" becomes "save". Pass 0 requires equality
                // and pass 1 a substring, so an exact match anywhere wins over an earlier partial
                // one.
                String shown = ((String) row[2]).replaceAll(" \\((\\?|focused)\\)$", "").replaceAll("^\\[|]$|^- ", "").strip().toLowerCase(Locale.ROOT);
                if (pass == 0 ? shown.equals(wanted) : shown.contains(wanted)) return (Component) row[0];
            }
        }
        return null;
    }

    private static void say(String text) {
        System.out.println(text);
    }
}
