/*
 * Builds a two-pane client screen: a searchable species list on the left, and on the right either
 * the raw spawn and habitat data or the best bait and location setup computed by the shared setup
 * cache. Mutable fields hold the selection, the active tab and the hunt options. Setters change
 * these fields, persist preferences through USER_STATE when it exists, ask BEST_SETUP_CACHE to
 * focus the new query and clear lastSig. The render override compares a signature string with
 * lastSig and rebuilds the detail pane only when they differ, so background search progress and
 * most clicks reach the screen without explicit refresh calls. Structure previews are drawn last,
 * on top of everything.
 */
package fr.pribevan.cobblehunt.client.gui;

import fr.pribevan.cobblehunt.client.BestSetupCache;
import fr.pribevan.cobblehunt.client.CobbleHuntClient;
import fr.pribevan.cobblehunt.client.ServerBridgeClient;
import fr.pribevan.cobblehunt.client.ServerDataMonitor;
import fr.pribevan.cobblehunt.client.StructurePreviewCache;
import fr.pribevan.cobblehunt.data.CobblemonRuntimeVersion;
import fr.pribevan.cobblehunt.data.HabitatDatabase;
import fr.pribevan.cobblehunt.data.SpeciesNameResolver;
import fr.pribevan.cobblehunt.data.SupporterList;
import fr.pribevan.cobblehunt.data.model.Condition;
import fr.pribevan.cobblehunt.data.model.HabitatSpawnEntry;
import fr.pribevan.cobblehunt.data.model.SpawnEntry;
import fr.pribevan.cobblehunt.data.model.WeightMultiplierRule;
import fr.pribevan.cobblehunt.logic.BaitEffectScorer;
import fr.pribevan.cobblehunt.logic.CombinedOptimizer;
import fr.pribevan.cobblehunt.logic.HuntMode;
import fr.pribevan.cobblehunt.logic.IvStat;
import fr.pribevan.cobblehunt.logic.OptimizationDiagnostic;
import fr.pribevan.cobblehunt.logic.OptimizationObjective;
import fr.pribevan.cobblehunt.logic.OptimizationProgress;
import fr.pribevan.cobblehunt.logic.ProgressiveSetupSearch;
import fr.pribevan.cobblehunt.logic.SearchConstraints;
import fr.pribevan.cobblehunt.logic.SearchOptions;
import fr.pribevan.cobblehunt.logic.SpawnMethod;
import fr.pribevan.cobblehunt.logic.SpecialBaitTier;
import fr.pribevan.cobblehunt.logic.TargetScope;

import io.wispforest.owo.ui.base.BaseOwoScreen;
import io.wispforest.owo.ui.component.Components;
import io.wispforest.owo.ui.component.DropdownComponent;
import io.wispforest.owo.ui.component.ItemComponent;
import io.wispforest.owo.ui.component.LabelComponent;
import io.wispforest.owo.ui.component.TextBoxComponent;
import io.wispforest.owo.ui.container.Containers;
import io.wispforest.owo.ui.container.FlowLayout;
import io.wispforest.owo.ui.container.ScrollContainer;
import io.wispforest.owo.ui.core.Component;
import io.wispforest.owo.ui.core.CursorStyle;
import io.wispforest.owo.ui.core.HorizontalAlignment;
import io.wispforest.owo.ui.core.Insets;
import io.wispforest.owo.ui.core.OwoUIAdapter;
import io.wispforest.owo.ui.core.OwoUIDrawContext;
import io.wispforest.owo.ui.core.Positioning;
import io.wispforest.owo.ui.core.Sizing;
import io.wispforest.owo.ui.core.Surface;
import io.wispforest.owo.ui.core.VerticalAlignment;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_155;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_407;
import net.minecraft.class_5250;
import net.minecraft.class_7923;

/**
 * Widget fields are created during build(). Methods that write into those widgets return early
 * while they are still null, so a call that arrives before layout draws nothing.
 */
@Environment(EnvType.CLIENT)
public class CobbleHuntOwoScreen extends BaseOwoScreen<FlowLayout> {

    /**
     * tab only ever takes these two values; refreshDetail treats any value other than TAB_SPAWNS
     * as the setup view.
     */
    private static final int TAB_SPAWNS = 0;
    private static final int TAB_SETUP  = 1;
    /**
     * The cap is shared by all list sections together. For example, 10 favorites and 5 recent
     * species leave 235 rows for the species section, and whatever the cap cuts off is summarised
     * by a single "more" line.
     */
    private static final int MAX_LIST   = 250;
    private static final URI DONATION_URI = URI.create("https://donate.example/cobblehunt");

    private TextBoxComponent searchBox;
    private FlowLayout listFlow;
    private FlowLayout detailFlow;
    private FlowLayout tabSpawnsBtn;
    private FlowLayout tabSetupBtn;
    private FlowLayout configButton;
    private FlowLayout supportButton;
    private FlowLayout configFlow;
    private FlowLayout supportFlow;
    /**
     * Filled as rows are added and cleared at the start of every list rebuild, so it only maps
     * keys whose rows are currently shown.
     */
    private final Map<String, FlowLayout> rowByKey = new HashMap<>();

    /**
     * Keys that passed the last filter, already sorted; list rendering, section splitting and
     * arrow-key navigation all read this list.
     */
    private List<String> filtered = new ArrayList<>();
    private String selectedKey;
    private String filterQuery = "";
    /**
     * The screen opens on the setup view; Enter also switches back to it.
     */
    private int tab = TAB_SETUP;
    private SpawnMethod spawnMethod = SpawnMethod.POKE_SNACK;
    private HuntMode huntMode = HuntMode.SPAWN;
    private IvStat ivStat = IvStat.HP;
    private SpecialBaitTier specialBaitTier = SpecialBaitTier.AUTO;
    private TargetScope targetScope = TargetScope.EXACT;
    /**
     * Index into topContexts of the displayed result. Every option change resets it to 0, and a
     * new result for the same query tries to keep the same setup (see buildSetupDetail).
     */
    private int setupIndex = 0;
    /**
     * Compared by reference, not by equals, to notice that the cache has handed over a freshly
     * computed result object.
     */
    private CombinedOptimizer.CombinedResult displayedSetupResult;
    private LabelComponent searchProgressLabel;
    private String lastSearchProgressText = "";
    /**
     * -1 means no tradeoff row has been picked; it is passed to SetupViewModel as is.
     */
    private int tradeoffIndex = -1;
    private boolean showDiagnostics;
    private boolean showConfig;
    private boolean showSupport;
    private boolean showSupporters;
    private boolean detailedDisplay = true;
    /**
     * Set again at the end of build() and consumed by the first render call, because focusing
     * needs the search box to be attached.
     */
    private boolean focusSearchOnNextRender = true;
    /**
     * Millisecond timestamps until which the two copy buttons show their "done" label. signature()
     * includes both comparisons, so the label reverts by itself when the window ends.
     */
    private long copyFeedbackUntil;
    private long diagnosticCopyFeedbackUntil;
    /**
     * The structure context row of the current detail build and its structure id. refreshDetail
     * clears both, so hover tracking never follows a row that has been removed.
     */
    private FlowLayout structurePreviewRow;
    private String structurePreviewRowId;
    private String hoveredStructureId;
    private long structureHoverStartedAt;
    /**
     * -1 idle, 0 clearing in progress, 1 cleared, 2 failed; previewCacheButtonLabel maps each
     * value to a label key.
     */
    private int previewCacheClearState = -1;
    /**
     * Zero means no recalculation cooldown is running; the render override resets it to zero when
     * the cooldown ends.
     */
    private long setupRecalculationFeedbackUntil;
    /**
     * Signature of the last detail build. Setting it to "" forces the next render call to rebuild
     * the detail pane.
     */
    private String lastSig = "";
    /**
     * The dropdown currently attached to the root component, or null; while it is set, detail
     * rebuilds are held back.
     */
    private DropdownComponent activeSpecialBaitDropdown;

    /**
     * Stays empty when the bundled resource is missing or fails to parse, which also hides the
     * supporters toggle.
     */
    private List<String> supporters = List.of();

    public CobbleHuntOwoScreen() {
        super(class_2561.method_43470("CobbleHunt"));
    }

    @Override
    protected OwoUIAdapter<FlowLayout> createAdapter() {
        // The root is a vertical flow; build() fills it.
        return OwoUIAdapter.create(this, Containers::verticalFlow);
    }

    @Override
    protected void build(FlowLayout root) {
        // Data loading comes first, so the species count in the header and the first filter both
        // see loaded databases.
        ensureData();
        supporters = loadSupporters();
        // Saved preferences replace the field defaults only when USER_STATE exists; without it the
        // screen keeps its defaults and none of its setters persist anything.
        if (CobbleHuntClient.USER_STATE != null) {
            detailedDisplay = CobbleHuntClient.USER_STATE.isDetailedDisplay();
            huntMode = CobbleHuntClient.USER_STATE.getHuntMode();
            ivStat = CobbleHuntClient.USER_STATE.getIvStat();
            specialBaitTier = CobbleHuntClient.USER_STATE.getSpecialBaitTier();
            targetScope = CobbleHuntClient.USER_STATE.getTargetScope();
        }
        // A saved ALPHA mode falls back to SPAWN when alphaHuntAvailable reports no usable bait,
        // matching huntModeSelector, which hides the ALPHA button in that case.
        if (huntMode == HuntMode.ALPHA && !alphaHuntAvailable()) {
            huntMode = HuntMode.SPAWN;
        }
        // Filtering happens before layout so a first key can be preselected. With a blank query,
        // favorites sort first, so the first favorite becomes the default selection.
        updateFilter("");
        if (selectedKey == null && !filtered.isEmpty()) selectedKey = filtered.get(0);

        root.surface(CrtTheme.crtBackground());
        root.horizontalAlignment(HorizontalAlignment.CENTER);
        root.verticalAlignment(VerticalAlignment.CENTER);
        root.padding(Insets.of(6));

        // The shell fills 98% by 96% of the root, leaving the centred bezel a small margin on
        // every side.
        FlowLayout shell = vflow(Sizing.fill(98), Sizing.fill(96));
        shell.surface(CrtTheme.bezel());
        shell.padding(Insets.of(10));
        shell.gap(6);

        shell.child(header());

        // The body expands to the height left under the header; the sidebar has a fixed width and
        // the main panel takes the rest of the width.
        FlowLayout body = hflow(Sizing.fill(100), Sizing.expand());
        body.gap(8);
        body.child(sidebar());
        body.child(mainPanel());
        shell.child(body);

        root.child(shell);

        // Le champ de recherche prend le focus au premier rendu.
        focusSearchOnNextRender = true;
        // These two calls have to come after sidebar() and mainPanel() have created listFlow and
        // detailFlow. Called earlier, they return without drawing anything.
        rebuildList();
        refreshDetail();
    }

    // ---- Header -------------------------------------------------------------

    private FlowLayout header() {
        // The header is a single row: two LED labels on the left, an expanding spacer, then the
        // counters pushed to the right edge.
        FlowLayout bar = hflow(Sizing.fill(100), Sizing.content());
        bar.verticalAlignment(VerticalAlignment.CENTER);
        bar.padding(Insets.of(3, 5, 4, 4));
        bar.surface(CrtTheme.inset());
        bar.gap(6);
        bar.child(CrtTheme.ledDot(CobbleHuntI18n.tr("header.pokedex"),
                -1750963, -1446412));
        bar.child(CrtTheme.led("COBBLEHUNT", -10787720));

        // Compteurs à droite
        bar.child(hflow(Sizing.expand(), Sizing.fixed(1)));
        // Counts the union of spawn keys and species keys, so a species known to both databases is
        // counted once.
        int species = allKnownSpeciesKeys().size();
        bar.child(CrtTheme.led(CobbleHuntI18n.tr("header.species_count", species),
                -10787720));
        // The version is read from the mod metadata; when no container is found, the empty string
        // suppresses the version label.
        String version = FabricLoader.getInstance().getModContainer("cobblehunt")
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("");
        if (!version.isBlank()) {
            bar.child(CrtTheme.led("v" + version, -10787720));
        }
        return bar;
    }

    // ---- Sidebar ------------------------------------------------------------

    private FlowLayout sidebar() {
        // A 168-pixel column: the search box on top, then the list wrapper, which takes the
        // remaining height through Sizing.expand.
        FlowLayout side = vflow(Sizing.fixed(168), Sizing.fill(100));
        side.gap(5);

        // Recherche
        searchBox = Components.textBox(Sizing.fill(100));
        searchBox.method_1880(50);
        // Each edit re-filters and redraws only the list. The detail pane keeps the current
        // selection even when the filter hides that species.
        searchBox.onChanged().subscribe(s -> {
            updateFilter(s);
            rebuildList();
        });
        FlowLayout searchWrap = hflow(Sizing.fill(100), Sizing.content());
        searchWrap.surface(CrtTheme.inset());
        searchWrap.padding(Insets.of(2, 2, 3, 3));
        searchWrap.child(searchBox);
        side.child(searchWrap);

        side.child(CrtTheme.led(CobbleHuntI18n.tr("navigation.title"), -6774088));

        // Liste
        listFlow = vflow(Sizing.fill(100), Sizing.content());
        listFlow.gap(1);
        FlowLayout listWrap = vflow(Sizing.fill(100), Sizing.expand());
        listWrap.surface(CrtTheme.inset());
        listWrap.padding(Insets.of(3));
        // The list scrolls inside SafeVerticalScrollContainer, which absorbs clicks on the
        // scrollbar instead of passing them to the rows.
        listWrap.child(safeVerticalScroll(Sizing.fill(100), Sizing.fill(100), listFlow));
        side.child(listWrap);

        return side;
    }

    /**
     * Redraws the whole list from filtered. With a blank query and USER_STATE present, it shows
     * three sections (favorites, recent, remaining species); otherwise it shows a single results
     * section. Every section draws from the same MAX_LIST budget.
     */
    private void rebuildList() {
        // Callbacks can reach this before sidebar() has created listFlow.
        if (listFlow == null) return;
        listFlow.clearChildren();
        // Rows are rebuilt from scratch, so the key-to-row map is emptied along with the children.
        rowByKey.clear();
        // An empty filter shows one no-result line and no section headers.
        if (filtered.isEmpty()) {
            listFlow.child(CrtTheme.led(CobbleHuntI18n.tr("navigation.no_result"),
                    -10787720));
            return;
        }
        int shown = 0;
        // Each key lands in exactly one section: recent keys exclude favorites, and the species
        // section excludes both favorites and recent keys.
        if (filterQuery.isBlank() && CobbleHuntClient.USER_STATE != null) {
            var favorites = CobbleHuntClient.USER_STATE.getFavorites();
            // Favorites keep the order of filtered, which the blank-query sort has already
            // arranged.
            var favoriteKeys = filtered.stream().filter(favorites::contains).toList();
            // Recent keys keep USER_STATE history order and are limited to keys that are still in
            // filtered.
            var recentKeys = CobbleHuntClient.USER_STATE.getRecent().stream()
                    .filter(filtered::contains)
                    .filter(key -> !favorites.contains(key))
                    .toList();
            // The recent keys are copied into a Set so the membership test in the next filter does
            // not scan a list.
            var recentSet = Set.copyOf(recentKeys);
            var speciesKeys = filtered.stream()
                    .filter(key -> !favorites.contains(key) && !recentSet.contains(key))
                    .toList();

            addListSectionHeader(CobbleHuntI18n.tr("navigation.favorites", favoriteKeys.size()), null);
            // The remaining budget is passed as MAX_LIST minus the rows already shown. Once
            // earlier sections use up the budget, later sections get zero or a negative limit,
            // which addSpeciesRows treats as zero.
            shown += addSpeciesRows(favoriteKeys, MAX_LIST - shown);
            if (favoriteKeys.isEmpty()) {
                listFlow.child(CrtTheme.led("  " + CobbleHuntI18n.tr("navigation.no_favorite"),
                        -10787720));
            }

            // A clear action is offered only when the recent list is non-empty. It clears the
            // history, then re-filters with a blank query and redraws, because the blank-query
            // sort depends on the recent list.
            addListSectionHeader(CobbleHuntI18n.tr("navigation.recent", recentKeys.size()),
                    recentKeys.isEmpty() ? null : () -> {
                        CobbleHuntClient.USER_STATE.clearRecent();
                        updateFilter("");
                        rebuildList();
                    });
            shown += addSpeciesRows(recentKeys, MAX_LIST - shown);
            if (recentKeys.isEmpty()) {
                listFlow.child(CrtTheme.led("  " + CobbleHuntI18n.tr("navigation.no_history"),
                        -10787720));
            }

            addListSectionHeader(CobbleHuntI18n.tr("navigation.species", speciesKeys.size()), null);
            shown += addSpeciesRows(speciesKeys, MAX_LIST - shown);
        } else {
            // With a query, or without USER_STATE, all matches appear in one section headed by the
            // total match count.
            addListSectionHeader(CobbleHuntI18n.tr("navigation.results", filtered.size()), null);
            shown += addSpeciesRows(filtered, MAX_LIST);
        }
        // Whatever the cap cuts off becomes a single summary line; for example, 300 matches with
        // 250 shown reports 50 more.
        if (filtered.size() > shown) {
            listFlow.child(CrtTheme.led(CobbleHuntI18n.tr("navigation.more",
                    filtered.size() - shown), -10787720));
        }
    }

    /**
     * A null action gives a title-only header. Otherwise a spacer pushes a clickable clear label
     * to the right edge, and its handler runs the action and consumes the click.
     */
    private void addListSectionHeader(String title, Runnable action) {
        FlowLayout header = hflow(Sizing.fill(100), Sizing.content());
        header.margins(Insets.top(3));
        header.verticalAlignment(VerticalAlignment.CENTER);
        header.child(CrtTheme.led(title, -10787720));
        if (action != null) {
            header.child(hflow(Sizing.expand(), Sizing.fixed(1)));
            FlowLayout clear = hflow(Sizing.content(), Sizing.content());
            clear.cursorStyle(CursorStyle.HAND);
            clear.child(CrtTheme.led(CobbleHuntI18n.tr("navigation.clear"), -10787720));
            clear.tooltip(class_2561.method_43470(CobbleHuntI18n.tr("navigation.clear_tooltip")));
            clear.mouseDown().subscribe((mx, my, btn) -> {
                action.run();
                return true;
            });
            header.child(clear);
        }
        listFlow.child(header);
    }

    /**
     * Returns how many rows it actually added, so callers can add that to their running total. A
     * negative limit adds nothing; for example, 8 keys with a limit of 5 adds 5 rows and returns
     * 5.
     */
    private int addSpeciesRows(List<String> keys, int limit) {
        int shown = Math.min(keys.size(), Math.max(0, limit));
        for (int i = 0; i < shown; i++) addSpeciesRow(keys.get(i));
        return shown;
    }

    /**
     * One clickable row per species, with a star prefix for favorites. It is registered in
     * rowByKey and appended to listFlow.
     */
    private void addSpeciesRow(String key) {
        FlowLayout row = hflow(Sizing.fill(100), Sizing.content());
        row.padding(Insets.of(2, 2, 4, 2));
        row.cursorStyle(CursorStyle.HAND);
        // The selected look is decided once, when the row is built. This holds because every
        // selection change rebuilds the list.
        boolean selected = key.equals(selectedKey);
        row.surface(selected ? CrtTheme.rowHighlight() : Surface.BLANK);
        boolean favorite = CobbleHuntClient.USER_STATE != null
                && CobbleHuntClient.USER_STATE.isFavorite(key);
        row.child(CrtTheme.led((favorite ? "★ " : "")
                        + SpeciesNameResolver.getDisplayName(key),
                selected ? -1446412 : -6774088));
        // The hover handlers read selectedKey when the event fires, so the selected row never
        // takes the hover surface, and leaving the row restores either the highlight or a blank
        // surface.
        row.mouseEnter().subscribe(() -> {
            if (!key.equals(selectedKey)) row.surface(CrtTheme.rowHover());
        });
        row.mouseLeave().subscribe(() ->
                row.surface(key.equals(selectedKey) ? CrtTheme.rowHighlight() : Surface.BLANK));
        row.mouseDown().subscribe((mx, my, btn) -> {
            selectSpecies(key);
            return true;
        });
        rowByKey.put(key, row);
        listFlow.child(row);
    }

    /**
     * Resets per-species view state, records the visit, points the setup cache at the new key with
     * the current options, and redraws the list to move the highlight. The detail pane is not
     * rebuilt here: the new key changes signature(), and the next render call rebuilds it.
     */
    private void selectSpecies(String key) {
        selectedKey = key;
        setupIndex = 0;
        tradeoffIndex = -1;
        showDiagnostics = false;
        if (CobbleHuntClient.USER_STATE != null) {
            // rebuildList reads the recent list straight from USER_STATE, so the redraw below
            // already reflects this visit in the recent section.
            CobbleHuntClient.USER_STATE.recordVisit(key);
        }
        CobbleHuntClient.BEST_SETUP_CACHE.focus(key, currentOptions(), spawnMethod);
        rebuildList();
    }

    /**
     * Sorts every known key by display name with a collator for the preferred language. A null
     * query counts as empty and surrounding spaces are ignored. For a blank query with USER_STATE,
     * the keys are sorted again into favorites, then recent, then the rest; a non-blank query
     * keeps alphabetical order among the keys that matchesSearch accepts.
     */
    private void updateFilter(String q) {
        List<String> list = new ArrayList<>(allKnownSpeciesKeys());
        // The collator compares display names by the rules of the chosen language rather than by
        // raw character codes, so accented names sort next to their plain letters.
        Collator collator = Collator.getInstance(SpeciesNameResolver.isPreferFrench()
                ? Locale.FRENCH : Locale.ENGLISH);
        list.sort((a, b) -> collator.compare(SpeciesNameResolver.getDisplayName(a),
                SpeciesNameResolver.getDisplayName(b)));
        String query = q == null ? "" : q.trim();
        filterQuery = query;
        if (query.isBlank() && CobbleHuntClient.USER_STATE != null) {
            var favorites = CobbleHuntClient.USER_STATE.getFavorites();
            var recent = CobbleHuntClient.USER_STATE.getRecent();
            // Three-level ordering: first the group (0 favorite, 1 recent, 2 other), then the
            // position in the recent list, where keys not in it get Integer.MAX_VALUE and tie,
            // then the display name. For example, a recent list [b, a] puts b before a even though
            // a sorts first by name.
            list.sort(Comparator
                    .comparingInt((String key) -> favorites.contains(key) ? 0 : recent.contains(key) ? 1 : 2)
                    .thenComparingInt(key -> {
                        int index = recent.indexOf(key);
                        return index >= 0 ? index : Integer.MAX_VALUE;
                    })
                    .thenComparing(SpeciesNameResolver::getDisplayName, collator));
            filtered = list;
        } else {
            // A blank query without USER_STATE keeps the plain alphabetical list of every key.
            filtered = query.isBlank() ? list : list.stream()
                    .filter(s -> SpeciesNameResolver.matchesSearch(s, query)).toList();
        }
    }

    /**
     * A LinkedHashSet keeps spawn keys first and drops duplicates coming from the species
     * database; the display order is set later by updateFilter.
     */
    private static Set<String> allKnownSpeciesKeys() {
        Set<String> all = new LinkedHashSet<>(CobbleHuntClient.SPAWN_DB.getAllDisplayKeys());
        all.addAll(CobbleHuntClient.SPECIES_DB.getAllSpeciesKeys());
        return all;
    }

    // ---- Main panel ---------------------------------------------------------

    private FlowLayout mainPanel() {
        // The main panel is a vertical stack: the tab row, the support panel, the config panel,
        // and the detail pane, which takes the remaining height.
        FlowLayout main = vflow(Sizing.expand(), Sizing.fill(100));
        main.gap(5);

        // Onglets
        FlowLayout tabs = hflow(Sizing.fill(100), Sizing.content());
        tabs.gap(4);
        // The tab buttons change only the tab field and the outlines; the detail pane follows
        // through signature(), which contains the tab.
        tabSpawnsBtn = pillButton(CobbleHuntI18n.tr("tab.spawns"),
                () -> setTab(TAB_SPAWNS));
        tabSetupBtn  = pillButton(CobbleHuntI18n.tr("tab.best_setup"),
                () -> setTab(TAB_SETUP));
        tabs.child(tabSpawnsBtn);
        tabs.child(tabSetupBtn);
        tabs.child(hflow(Sizing.expand(), Sizing.fixed(1)));
        // Support and config are exclusive: opening one closes the other. Both panels are rebuilt
        // and restyled on every toggle, so neither keeps a stale state.
        supportButton = pillButton(CobbleHuntI18n.tr("tab.support"), () -> {
            showSupport = !showSupport;
            if (showSupport) showConfig = false;
            rebuildSupportPanel();
            rebuildConfigPanel();
            styleTabs();
        });
        supportButton.tooltip(class_2561.method_43470(CobbleHuntI18n.tr("support.tooltip")));
        tabs.child(supportButton);
        configButton = pillButton(CobbleHuntI18n.tr("tab.config"), () -> {
            showConfig = !showConfig;
            if (showConfig) showSupport = false;
            rebuildSupportPanel();
            rebuildConfigPanel();
            styleTabs();
        });
        tabs.child(configButton);
        main.child(tabs);
        // Styling runs once all four buttons exist, so the initial outlines match the starting
        // state.
        styleTabs();

        // While their panel is hidden, supportFlow and configFlow hold no children, so they take
        // no height.
        supportFlow = vflow(Sizing.fill(100), Sizing.content());
        main.child(supportFlow);
        rebuildSupportPanel();

        configFlow = vflow(Sizing.fill(100), Sizing.content());
        main.child(configFlow);
        rebuildConfigPanel();

        // Detail
        detailFlow = vflow(Sizing.fill(100), Sizing.content());
        detailFlow.gap(4);
        FlowLayout detailWrap = vflow(Sizing.fill(100), Sizing.expand());
        detailWrap.surface(CrtTheme.inset());
        detailWrap.padding(Insets.of(8));
        detailWrap.child(safeVerticalScroll(Sizing.fill(100), Sizing.fill(100), detailFlow));
        main.child(detailWrap);

        return main;
    }

    private void openDonationPage() {
        class_407.method_61034(this, DONATION_URI, true);
    }

    /**
     * Clears the support area and rebuilds it only when showSupport is set. The supporters toggle
     * appears only when the loaded list is non-empty, and clicking it rebuilds only this panel.
     */
    private void rebuildSupportPanel() {
        if (supportFlow == null) return;
        supportFlow.clearChildren();
        if (!showSupport) return;

        FlowLayout panel = vflow(Sizing.fill(100), Sizing.content());
        panel.surface(CrtTheme.inset());
        panel.padding(Insets.of(4, 4, 6, 6));
        panel.gap(4);

        FlowLayout actions = hflow(Sizing.fill(100), Sizing.content());
        actions.verticalAlignment(VerticalAlignment.CENTER);
        actions.gap(4);
        actions.child(CrtTheme.led(CobbleHuntI18n.tr("support.message"), -6774088));
        actions.child(hflow(Sizing.expand(), Sizing.fixed(1)));
        FlowLayout donate = pillButton(CobbleHuntI18n.tr("support.donate"), this::openDonationPage);
        donate.surface(Surface.flat(CrtTheme.PANEL).and(Surface.outline(-11930)));
        donate.tooltip(class_2561.method_43470(CobbleHuntI18n.tr("support.donate_tooltip")));
        actions.child(donate);

        if (!supporters.isEmpty()) {
            FlowLayout thanks = optionButton(
                    CobbleHuntI18n.tr("support.supporters", supporters.size()), showSupporters,
                    () -> {
                        showSupporters = !showSupporters;
                        rebuildSupportPanel();
                    });
            thanks.tooltip(class_2561.method_43470(CobbleHuntI18n.tr("support.supporters_tooltip")));
            actions.child(thanks);
        }
        panel.child(actions);

        if (showSupporters && !supporters.isEmpty()) {
            panel.child(CrtTheme.divider());
            panel.child(CrtTheme.led(CobbleHuntI18n.tr("support.thanks"), -11930));
            FlowLayout names = vflow(Sizing.fill(100), Sizing.content());
            names.gap(2);
            for (String supporter : supporters) {
                names.child(CrtTheme.led("★ " + supporter, -1446412));
            }
            // The list scrolls in a box 12 pixels per name high, clamped to 18..90: one name gives
            // 18, five give 60, and ten or more give 90.
            int height = Math.min(90, Math.max(18, supporters.size() * 12));
            panel.child(safeVerticalScroll(Sizing.fill(100), Sizing.fixed(height), names));
        }

        supportFlow.child(panel);
    }

    /**
     * Reads the bundled supporters resource as UTF-8 and parses it with SupporterList. A missing
     * resource or any exception, parse errors included, yields an empty list. try-with-resources
     * closes the stream on every path.
     */
    private static List<String> loadSupporters() {
        try (InputStream stream = CobbleHuntOwoScreen.class.getResourceAsStream(
                "/assets/cobblehunt/supporters.json")) {
            if (stream == null) return List.of();
            return SupporterList.parse(new InputStreamReader(
                    stream, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return List.of();
        }
    }

    /**
     * Only the field and the outlines change here; the detail rebuild comes from the signature
     * check.
     */
    private void setTab(int t) {
        tab = t;
        styleTabs();
    }

    /**
     * Each button gets a highlighted outline when its state is active and the border outline
     * otherwise. The null checks let this run before mainPanel has created the buttons.
     */
    private void styleTabs() {
        if (tabSpawnsBtn != null) tabSpawnsBtn.surface(
                tab == TAB_SPAWNS
                        ? Surface.flat(CrtTheme.PANEL).and(Surface.outline(-1750963))
                        : Surface.flat(CrtTheme.PANEL).and(Surface.outline(CrtTheme.BORDER)));
        if (tabSetupBtn  != null) tabSetupBtn.surface(
                tab == TAB_SETUP
                        ? Surface.flat(CrtTheme.PANEL).and(Surface.outline(-1750963))
                        : Surface.flat(CrtTheme.PANEL).and(Surface.outline(CrtTheme.BORDER)));
        if (configButton != null) configButton.surface(
                showConfig
                        ? Surface.flat(CrtTheme.PANEL).and(Surface.outline(-11930))
                        : Surface.flat(CrtTheme.PANEL).and(Surface.outline(CrtTheme.BORDER)));
        if (supportButton != null) supportButton.surface(
                showSupport
                        ? Surface.flat(CrtTheme.PANEL).and(Surface.outline(-11930))
                        : Surface.flat(CrtTheme.PANEL).and(Surface.outline(CrtTheme.BORDER)));
    }

    /**
     * The panel is rebuilt whole every time a state it shows changes (display mode, cache-clear
     * state, recalculation cooldown), instead of updating labels in place.
     */
    private void rebuildConfigPanel() {
        if (configFlow == null) return;
        configFlow.clearChildren();
        if (!showConfig) return;

        FlowLayout panel = vflow(Sizing.fill(100), Sizing.content());
        panel.surface(CrtTheme.inset());
        panel.padding(Insets.of(3, 3, 5, 5));
        panel.gap(4);
        FlowLayout display = hflow(Sizing.fill(100), Sizing.content());
        display.gap(4);
        display.verticalAlignment(VerticalAlignment.CENTER);
        display.child(CrtTheme.led(CobbleHuntI18n.tr("config.display"), -10787720));
        display.child(optionButton(CobbleHuntI18n.tr("config.simple"), !detailedDisplay,
                () -> setDetailedDisplay(false)));
        display.child(optionButton(CobbleHuntI18n.tr("config.detailed"), detailedDisplay,
                () -> setDetailedDisplay(true)));
        display.child(hflow(Sizing.expand(), Sizing.fixed(1)));
        display.child(dataSourceIndicator());
        panel.child(display);

        FlowLayout caches = hflow(Sizing.fill(100), Sizing.content());
        caches.gap(4);
        // The button label reflects previewCacheClearState as it stands when the panel is rebuilt.
        var previews = pillButton(previewCacheButtonLabel(), this::clearStructurePreviewCache);
        previews.tooltip(class_2561.method_43470(CobbleHuntI18n.tr("config.structure_previews_clear_tooltip")));
        caches.child(previews);
        // During the cooldown that recalculateSetups starts, the button shows a "requested" label.
        // The render override rebuilds this panel when the cooldown ends, which restores the
        // normal label.
        var setups = pillButton(CobbleHuntI18n.tr(System.currentTimeMillis() < setupRecalculationFeedbackUntil
                ? "config.setups_recalculation_requested" : "config.setups_recalculate"),
                this::recalculateSetups);
        setups.tooltip(class_2561.method_43470(CobbleHuntI18n.tr("config.setups_recalculate_tooltip")));
        caches.child(setups);
        panel.child(caches);
        configFlow.child(panel);
    }

    /**
     * Ignored while the 3000 ms cooldown runs; for example, a second click one second after the
     * first does nothing. Otherwise it forces the cache to recompute, drops the displayed result
     * and indices so the next result starts on its first setup, and clears lastSig and the
     * progress text so both redraw.
     */
    private void recalculateSetups() {
        long now = System.currentTimeMillis();
        if (now < setupRecalculationFeedbackUntil) return;
        CobbleHuntClient.BEST_SETUP_CACHE.forceRecalculation();
        displayedSetupResult = null;
        setupIndex = 0;
        tradeoffIndex = -1;
        lastSearchProgressText = "";
        lastSig = "";
        setupRecalculationFeedbackUntil = now + 3000L;
        rebuildConfigPanel();
        refreshDetail();
    }

    /**
     * Values other than 0, 1 and 2, including the idle -1, map to the default clear label.
     */
    private String previewCacheButtonLabel() {
        return CobbleHuntI18n.tr(switch (previewCacheClearState) {
            case 0 -> "config.structure_previews_clearing";
            case 1 -> "config.structure_previews_cleared";
            case 2 -> "config.structure_previews_error";
            default -> "config.structure_previews_clear";
        });
    }

    /**
     * Returns at once while a clear is already running (state 0) or when no preview cache exists.
     * The clear completes asynchronously. Its outcome is applied through
     * class_310.method_1551().execute and skipped when field_1755 no longer refers to this screen,
     * so a screen that has been left is not updated.
     */
    private void clearStructurePreviewCache() {
        if (previewCacheClearState == 0 || CobbleHuntClient.STRUCTURE_PREVIEWS == null) return;
        previewCacheClearState = 0;
        rebuildConfigPanel();
        CobbleHuntClient.STRUCTURE_PREVIEWS.clear().thenAccept(success ->
                class_310.method_1551().execute(() -> {
                    if (class_310.method_1551().field_1755 != this) return;
                    previewCacheClearState = success ? 1 : 2;
                    rebuildConfigPanel();
                }));
    }

    /**
     * Three states, checked in this order: bridge active, a remote connection without the bridge,
     * or local. remote means method_1562() is non-null and method_1496() is false. The colour
     * follows the same order, so a bridged remote session shows the bridge colour. Every tooltip
     * lists the local runtime version; with the bridge it also lists the server version when that
     * is non-blank, and the spawn rule count.
     */
    private FlowLayout dataSourceIndicator() {
        var minecraft = class_310.method_1551();
        boolean bridge = ServerBridgeClient.isActive();
        boolean remote = minecraft.method_1562() != null && !minecraft.method_1496();
        String label = bridge ? CobbleHuntI18n.tr("data.server")
                : CobbleHuntI18n.tr("data.local");
        int color = bridge ? -9449622 : remote ? -22195 : -10787720;
        FlowLayout indicator = CrtTheme.ledDot(label, color, -10787720);
        String tooltip;
        if (bridge) {
            String version = ServerBridgeClient.getServerCobblemonVersion();
            tooltip = CobbleHuntI18n.tr("data.server_tooltip")
                    + (version.isBlank() ? "" : "\n" + CobbleHuntI18n.tr("data.cobblemon_server", version))
                    + "\n" + CobbleHuntI18n.tr("data.cobblemon_local", CobblemonRuntimeVersion.current())
                    + "\n" + CobbleHuntI18n.tr("data.spawn_rules", ServerBridgeClient.getSpawnRuleCount());
        } else if (remote) {
            tooltip = CobbleHuntI18n.tr("data.remote_local_tooltip")
                    + "\n" + CobbleHuntI18n.tr("data.cobblemon_local", CobblemonRuntimeVersion.current());
        } else {
            tooltip = CobbleHuntI18n.tr("data.local_tooltip")
                    + "\n" + CobbleHuntI18n.tr("data.cobblemon_local", CobblemonRuntimeVersion.current());
        }
        indicator.tooltip(class_2561.method_43470(tooltip));
        return indicator;
    }

    /**
     * Does nothing when the value is unchanged. Otherwise it persists the choice, collapses
     * diagnostics, forces a detail rebuild through lastSig, and rebuilds the config panel so the
     * selected option button switches.
     */
    private void setDetailedDisplay(boolean detailed) {
        if (detailedDisplay == detailed) return;
        detailedDisplay = detailed;
        if (CobbleHuntClient.USER_STATE != null) {
            CobbleHuntClient.USER_STATE.setDetailedDisplay(detailed);
        }
        showDiagnostics = false;
        lastSig = "";
        rebuildConfigPanel();
    }

    /**
     * Builds the query that keys the setup cache. Target scope applies only when the selected
     * species has an evolution family of more than one member, otherwise EXACT. The hunt mode
     * collapses to SPAWN for methods without ingredients. Because every cache call uses these
     * options, changing any input here selects a different cached entry.
     */
    private SearchOptions currentOptions() {
        TargetScope effectiveScope = selectedKey != null
                && CobbleHuntClient.SPECIES_DB.getEvolutionFamily(selectedKey).size() > 1
                ? targetScope : TargetScope.EXACT;
        return new SearchOptions(
                OptimizationObjective.YIELD,
                SearchConstraints.none(), null,
                recommendedPlatformClearance(),
                spawnMethod.usesIngredients() ? huntMode : HuntMode.SPAWN,
                ivStat, effectiveScope, effectiveSpecialBaitTier());
    }

    /**
     * At least 100, otherwise one block beyond the maximum spawn distance, rounded up. A distance
     * of 120.5 gives ceil(121.5) = 122; a distance of 40 gives 100.
     */
    private static int recommendedPlatformClearance() {
        return Math.max(100, (int) Math.ceil(ServerBridgeClient.getMaximumSpawnDistance() + 1.0));
    }

    /**
     * A pill button whose outline marks the selected state. The button never toggles itself;
     * callers rebuild the panel to show a new state.
     */
    private FlowLayout optionButton(String text, boolean selected, Runnable onClick) {
        FlowLayout button = pillButton(text, onClick);
        button.surface(selected
                ? Surface.flat(CrtTheme.PANEL).and(Surface.outline(-11930))
                : Surface.flat(CrtTheme.PANEL).and(Surface.outline(CrtTheme.BORDER)));
        return button;
    }

    // ---- Detail render ------------------------------------------------------

    private void refreshDetail() {
        // Rebuilds the detail pane from scratch. The open dropdown is closed and the per-build
        // references (preview row, progress label) are dropped first, because clearChildren
        // removes the components they point to.
        if (detailFlow == null) return;
        closeSpecialBaitDropdown();
        structurePreviewRow = null;
        structurePreviewRowId = null;
        searchProgressLabel = null;
        detailFlow.clearChildren();
        if (selectedKey == null) {
            detailFlow.child(CrtTheme.led(CobbleHuntI18n.tr("detail.select_species"),
                    -6774088));
            return;
        }
        // The favorite row appears on both tabs; after it, the pane dispatches on the tab.
        detailFlow.child(favoriteRow());
        if (tab == TAB_SPAWNS) buildSpawnsDetail(selectedKey);
        else buildSetupDetail(selectedKey);
    }

    /**
     * Toggling a favorite re-sorts with the current query so the list sections update, and clears
     * lastSig so the button label flips on the next render. The click does nothing without
     * USER_STATE or a selection.
     */
    private FlowLayout favoriteRow() {
        boolean favorite = CobbleHuntClient.USER_STATE != null
                && CobbleHuntClient.USER_STATE.isFavorite(selectedKey);
        FlowLayout row = hflow(Sizing.fill(100), Sizing.content());
        row.child(optionButton(
                favorite ? CobbleHuntI18n.tr("favorite.active") : CobbleHuntI18n.tr("favorite.add"), favorite,
                () -> {
                    if (CobbleHuntClient.USER_STATE == null || selectedKey == null) return;
                    CobbleHuntClient.USER_STATE.toggleFavorite(selectedKey);
                    updateFilter(filterQuery);
                    rebuildList();
                    lastSig = "";
                }));
        return row;
    }

    /**
     * Handles the cache states in order: a failure with no result, a pending search with progress,
     * no result yet, and finally a result. For a result, it builds a SetupViewModel and lays out
     * the header, percentage readout, context lines, bait trio, competitors, setup comparison and
     * diagnostics; detailedDisplay hides or shows several of these.
     */
    private void buildSetupDetail(String key) {
        detailFlow.child(methodSelector());
        // The hunt mode selector appears only for methods that use ingredients, matching the SPAWN
        // fallback in currentOptions.
        if (spawnMethod.usesIngredients()) detailFlow.child(huntModeSelector());
        if (CobbleHuntClient.SPECIES_DB.getEvolutionFamily(key).size() > 1) {
            detailFlow.child(targetScopeSelector());
        }
        SearchOptions options = currentOptions();
        // Uses the same options that signature() uses, so what is drawn matches the state the
        // signature compared.
        var r = CobbleHuntClient.BEST_SETUP_CACHE.getOrRequest(key, options, spawnMethod);
        String failure = CobbleHuntClient.BEST_SETUP_CACHE.getFailure(key, options, spawnMethod);
        // A failure is shown only when no result exists; a result is still drawn even if a failure
        // is also recorded.
        if (failure != null && r == null) {
            detailFlow.child(CrtTheme.led(
                    CobbleHuntI18n.tr("setup.failure", failure), -6774088));
            detailFlow.child(diagnosticReportButton(key, null, failure));
            return;
        }
        if (r == null && CobbleHuntClient.BEST_SETUP_CACHE.isPending(key, options, spawnMethod)) {
            OptimizationProgress progress = CobbleHuntClient.BEST_SETUP_CACHE.getProgress(
                    key, options, spawnMethod);
            detailFlow.child(CrtTheme.led(CobbleHuntI18n.tr("setup.scanning") + dots()
                    + " " + progressPhaseLabel(progress.phase()), -6774088));
            // The gauge and counter need a known total; without one, only the phase is shown.
            if (progress.total() > 0) {
                detailFlow.child(CrtTheme.gauge(progress.fraction(), 180, 6, CrtTheme.ACCENT));
                detailFlow.child(CrtTheme.led(CobbleHuntI18n.tr("setup.progress",
                        progress.completed(), progress.total()), -10787720));
            }
            return;
        }
        // With no result and nothing pending, the scanning line stays. The signature keeps
        // changing through its 400 ms animation step while no result exists, so the pane is
        // checked again shortly.
        if (r == null) {
            detailFlow.child(CrtTheme.led(CobbleHuntI18n.tr("setup.scanning") + dots(), -6774088));
            return;
        }
        // A new result object arrives: try to keep the user's setup by finding the entry with the
        // same situation and three items in the new topContexts. Index 0 or an out-of-range index
        // skips the search and lands on 0, and the tradeoff choice is always reset. For example, a
        // user on setup 3 whose context moved to position 1 stays on that setup, now at index 1.
        if (displayedSetupResult != r) {
            int preservedIndex = 0;
            if (displayedSetupResult != null && setupIndex > 0 && setupIndex < displayedSetupResult.topContexts().size()) {
                var previous = displayedSetupResult.topContexts().get(setupIndex);
                for (int index = 0; index < r.topContexts().size(); index++) {
                    var next = r.topContexts().get(index);
                    if (Objects.equals(previous.situation(), next.situation())
                            && Objects.equals(previous.item1(), next.item1())
                            && Objects.equals(previous.item2(), next.item2())
                            && Objects.equals(previous.item3(), next.item3())) {
                        preservedIndex = index;
                        break;
                    }
                }
            }
            displayedSetupResult = r;
            setupIndex = preservedIndex;
            tradeoffIndex = -1;
        }
        // The search state line is added before the empty check, so a deepening or failed search
        // is reported even for empty results.
        buildSearchControls(key, options);
        // An empty result always shows its diagnostics and the report button, whatever the display
        // mode.
        if (r.isEmpty()) {
            detailFlow.child(CrtTheme.led(CobbleHuntI18n.tr("setup.empty"), -6774088));
            buildDiagnosticLines(r.diagnostics());
            detailFlow.child(diagnosticReportButton(key, r, null));
            return;
        }

        // Any one of four partial-coverage codes adds a single warning line above the results.
        boolean partialAnalysis = r.diagnostics().stream().anyMatch(diagnostic -> "PARTIAL_COVERAGE".equals(diagnostic.code())
                || "PARTIAL_BAIT_COVERAGE".equals(diagnostic.code())
                || "PARTIAL_DATA_MODEL".equals(diagnostic.code())
                || "PARTIAL_SPAWN_RULE_SUPPORT".equals(diagnostic.code()));
        if (partialAnalysis) {
            detailFlow.child(CrtTheme.led(CobbleHuntI18n.tr("diagnostic.partial_analysis"),
                    -22195));
        }
        SetupViewModel vm = new SetupViewModel(key, r, setupIndex, tradeoffIndex);
        // A missing bucket falls back to "common" for both the colour and the label.
        String bucket = vm.targetBucket != null ? vm.targetBucket : "common";
        int rarityColor = CrtTheme.bucketColor(bucket);

        // ---- Espèce + chances ----
        FlowLayout headRow = hflow(Sizing.fill(100), Sizing.content());
        headRow.verticalAlignment(VerticalAlignment.CENTER);
        headRow.gap(6);
        headRow.child(CrtTheme.led(vm.pokemonDisplayName.toUpperCase(), -1446412));
        headRow.child(CrtTheme.chip("[" + bucketLabel(bucket) + "]", rarityColor));
        headRow.child(hflow(Sizing.expand(), Sizing.fixed(1)));
        // The copy button's label and selected state both come from the feedback window. copySetup
        // clears lastSig so the change shows at once, and the signature includes the window so the
        // label reverts when it ends.
        headRow.child(optionButton(
                System.currentTimeMillis() < copyFeedbackUntil
                        ? CobbleHuntI18n.tr("copy.done") : CobbleHuntI18n.tr("copy.setup"),
                System.currentTimeMillis() < copyFeedbackUntil,
                () -> copySetup(vm)));
        detailFlow.child(headRow);

        // Pourcentage en gros
        FlowLayout readout = hflow(Sizing.fill(100), Sizing.fixed(34));
        // The percentage is drawn as part of the surface, with spaced() putting a space between
        // characters; for example, "12%" becomes "1 2 %".
        readout.surface(CrtTheme.inset().and(
                CrtTheme.bigText(spaced(vm.partPercentLabel), rarityColor, 2f)));
        detailFlow.child(readout);

        detailFlow.child(CrtTheme.led(vm.shareCaption, -10787720));
        // In simple display the yield line is hidden unless the view model asks for it.
        if (detailedDisplay || vm.showYieldOutsideDetailed) {
            detailFlow.child(CrtTheme.led(vm.yieldCaption, -6774088));
        }
        if (vm.rateLine != null) {
            detailFlow.child(CrtTheme.led(vm.rateLine, CrtTheme.ACCENT));
        }
        if (vm.exactShareLine != null) {
            detailFlow.child(CrtTheme.led(vm.exactShareLine, -6774088));
        }
        if (vm.specialSummary != null) {
            LabelComponent summary = CrtTheme.led(vm.specialSummary, CrtTheme.ACCENT);
            if (vm.specialSummaryTooltip != null) {
                summary.tooltip(class_2561.method_43470(vm.specialSummaryTooltip));
            }
            detailFlow.child(summary);
        }
        detailFlow.child(CrtTheme.divider());

        // ---- Contexte ----
        detailFlow.child(section(CobbleHuntI18n.tr("section.context")));
        // Structure rows get no tooltip from kvRow. Hovering them shows the image preview drawn by
        // the render override instead, which configureStructurePreview wires up. The fields are
        // overwritten on each call, so the last STRUCTURE row is the one tracked.
        for (SetupViewModel.ContextLine cl : vm.contextLines) {
            FlowLayout row = kvRow(cl.label(), cl.value(), contextValueColor(cl.kind()),
                    cl.kind() == SetupViewModel.ContextKind.STRUCTURE ? null : cl.tooltipLines(),
                    cl.underline());
            if (cl.kind() == SetupViewModel.ContextKind.STRUCTURE) {
                configureStructurePreview(row, vm.structureId);
            }
            detailFlow.child(row);
        }

        if (!vm.serverTips.isEmpty()) {
            detailFlow.child(section(CobbleHuntI18n.tr("section.server_tips")));
            for (String tip : vm.serverTips) {
                detailFlow.child(CrtTheme.led("• " + tip, CrtTheme.ACCENT));
            }
        }
        detailFlow.child(CrtTheme.divider());

        // ---- Trio ----
        if (vm.showIngredients) {
            detailFlow.child(section(vm.ingredientsSectionTitle));
            FlowLayout slots = hflow(Sizing.content(), Sizing.content());
            slots.gap(8);
            slots.verticalAlignment(VerticalAlignment.CENTER);
            slots.child(baitSlot(vm.trioItem1Id, vm.trioItem1Label));
            // One slot when the view model reports a single ingredient slot, otherwise all three;
            // a blank slot shows a dash placeholder.
            if (vm.ingredientSlotCount > 1) {
                slots.child(baitSlot(vm.trioItem2Id, vm.trioItem2Label));
                slots.child(baitSlot(vm.trioItem3Id, vm.trioItem3Label));
            }
            // The tier dropdown button appears only in a special hunt mode with more than one
            // available tier.
            if (vm.huntMode.isSpecial() && availableSpecialBaitTiers().size() > 1) {
                slots.child(specialBaitTierButton());
            }
            detailFlow.child(slots);
            if (vm.ingredientUsageNote != null) {
                detailFlow.child(CrtTheme.led(vm.ingredientUsageNote, -10787720));
            }
            if (detailedDisplay) {
                detailFlow.child(CrtTheme.led(CobbleHuntI18n.tr("setup.target_multiplier",
                        localizedNumber("%.2f", vm.targetBaitMultiplier)), CrtTheme.ACCENT));
                if (vm.method == SpawnMethod.FISHING) {
                    detailFlow.child(CrtTheme.led(CobbleHuntI18n.tr(
                            "setup.fishing_pokemon_chance", vm.pokemonEncounterChanceLabel), CrtTheme.ACCENT));
                    detailFlow.child(CrtTheme.led(CobbleHuntI18n.tr(
                            "setup.fishing_bite_reduction", vm.biteTimeReductionLabel), -6774088));
                }
                if (vm.rarityTier > 0) {
                    detailFlow.child(CrtTheme.led(
                            CobbleHuntI18n.tr("setup.rarity_tier", vm.rarityTier), CrtTheme.ACCENT));
                }
            }
            // Tradeoff rows appear only in a special hunt mode with at least two options to
            // compare.
            if (vm.huntMode.isSpecial() && vm.tradeoffOptions.size() > 1) {
                detailFlow.child(section(vm.tradeoffSectionTitle));
                detailFlow.child(CrtTheme.led(CobbleHuntI18n.tr("comparison.tradeoff_hint"), -10787720));
                for (var option : vm.tradeoffOptions) {
                    detailFlow.child(tradeoffOptionRow(option));
                }
            }
            detailFlow.child(CrtTheme.divider());
        }

        // ---- Compétiteurs ----
        if (detailedDisplay && !vm.competitors.isEmpty()) {
            detailFlow.child(section(CobbleHuntI18n.tr("section.competitors")));
            // Gauges are scaled to the first competitor's percent, used as the maximum. For
            // example, 40% first and 10% on this row gives a quarter-full gauge; a first value of
            // 0 leaves every gauge empty.
            double maxPct = vm.competitors.get(0).percent();
            for (SetupViewModel.CompetitorLine c : vm.competitors) {
                FlowLayout row = hflow(Sizing.fill(100), Sizing.content());
                row.verticalAlignment(VerticalAlignment.CENTER);
                row.gap(6);
                row.padding(Insets.of(2, 2, 3, 3));
                row.cursorStyle(CursorStyle.HAND);
                FlowLayout name = hflow(Sizing.fixed(120), Sizing.content());
                name.child(CrtTheme.led(trim(SpeciesNameResolver.getDisplayName(c.speciesKey()), 18),
                        -1446412));
                row.child(name);
                double frac = maxPct > 0 ? c.percent() / maxPct : 0;
                row.child(CrtTheme.gauge(frac, 90, 6, -10787720));
                row.child(CrtTheme.led(c.percentLabel(), -6774088));
                row.mouseEnter().subscribe(() -> row.surface(CrtTheme.rowHover()));
                row.mouseLeave().subscribe(() -> row.surface(Surface.BLANK));
                // Clicking a competitor jumps to that species, clearing an active search first.
                row.mouseDown().subscribe((mx, my, btn) -> {
                    navigateToSpecies(c.speciesKey());
                    return true;
                });
                detailFlow.child(row);
            }
            detailFlow.child(CrtTheme.divider());
        }

        // ---- Comparaison ----
        if (vm.setupOptions.size() > 1) {
            detailFlow.child(section(vm.comparisonSectionTitle));
            for (var os : vm.setupOptions) {
                detailFlow.child(setupOptionRow(os));
            }
        }

        // In detailed mode, diagnostics collapse behind a toggle that only flips a field and
        // clears lastSig; the rebuild then draws them.
        if (detailedDisplay && !r.diagnostics().isEmpty()) {
            detailFlow.child(CrtTheme.divider());
            detailFlow.child(optionButton(
                    CobbleHuntI18n.tr("diagnostic.advanced", r.diagnostics().size()),
                    showDiagnostics, () -> {
                        showDiagnostics = !showDiagnostics;
                        lastSig = "";
                    }));
            if (showDiagnostics) {
                buildDiagnosticLines(r.diagnostics());
                detailFlow.child(diagnosticReportButton(key, r, null));
            }
        }
    }

    private FlowLayout methodSelector() {
        FlowLayout row = hflow(Sizing.fill(100), Sizing.content());
        row.gap(4);
        row.verticalAlignment(VerticalAlignment.CENTER);
        row.child(CrtTheme.led(CobbleHuntI18n.tr("method.label"), -10787720));
        row.child(methodButton(SpawnMethod.NATURAL));
        row.child(methodButton(SpawnMethod.POKE_SNACK));
        row.child(methodButton(SpawnMethod.FISHING));
        return row;
    }

    /**
     * The i18n keys come from the lowercase enum name; for example, POKE_SNACK uses
     * "method.poke_snack" and "method.poke_snack_tooltip".
     */
    private FlowLayout methodButton(SpawnMethod method) {
        String key = method.name().toLowerCase(Locale.ROOT);
        FlowLayout button = optionButton(CobbleHuntI18n.tr("method." + key),
                spawnMethod == method, () -> setSpawnMethod(method));
        button.tooltip(class_2561.method_43470(CobbleHuntI18n.tr("method." + key + "_tooltip")));
        return button;
    }

    /**
     * The IV stat row is added under the mode buttons only while the IV mode is active; the ALPHA
     * button is added only when alphaHuntAvailable is true.
     */
    private FlowLayout huntModeSelector() {
        FlowLayout box = vflow(Sizing.fill(100), Sizing.content());
        box.gap(3);
        FlowLayout row = hflow(Sizing.fill(100), Sizing.content());
        row.gap(4);
        row.verticalAlignment(VerticalAlignment.CENTER);
        row.child(CrtTheme.led(CobbleHuntI18n.tr("hunt.label"), -10787720));
        row.child(huntModeButton(HuntMode.SPAWN));
        row.child(huntModeButton(HuntMode.SHINY));
        row.child(huntModeButton(HuntMode.HIDDEN_ABILITY));
        if (alphaHuntAvailable()) row.child(huntModeButton(HuntMode.ALPHA));
        row.child(huntModeButton(HuntMode.IV));
        box.child(row);
        if (huntMode == HuntMode.IV) {
            FlowLayout stats = hflow(Sizing.fill(100), Sizing.content());
            stats.gap(3);
            stats.child(CrtTheme.led(CobbleHuntI18n.tr("hunt.iv_stat"), -10787720));
            for (IvStat stat : IvStat.values()) stats.child(ivStatButton(stat));
            box.child(stats);
        }
        return box;
    }

    /**
     * False below the 1.8 runtime. Otherwise true when any useful bait has the ALPHA special
     * effect according to a new scorer, evaluated with the current ivStat.
     */
    private boolean alphaHuntAvailable() {
        if (!CobblemonRuntimeVersion.isAtLeast18()) return false;
        var scorer = new BaitEffectScorer(CobbleHuntClient.SPECIES_DB);
        return CobbleHuntClient.BAIT_DB.getAllUsefulBaits().stream()
                .anyMatch(bait -> scorer.hasSpecialEffect(bait, HuntMode.ALPHA, ivStat));
    }

    /**
     * Shows the effective tier followed by a down arrow. A click opens the dropdown just below the
     * button, using the button's position and the tier list captured when the detail was built.
     */
    private FlowLayout specialBaitTierButton() {
        List<SpecialBaitTier> available = availableSpecialBaitTiers();
        SpecialBaitTier selected = effectiveSpecialBaitTier();
        FlowLayout button = hflow(Sizing.content(), Sizing.content());
        button.padding(Insets.of(2, 2, 5, 5));
        button.surface(Surface.flat(CrtTheme.PANEL).and(Surface.outline(-11930)));
        button.cursorStyle(CursorStyle.HAND);
        button.child(CrtTheme.led(CobbleHuntI18n.tr("hunt.special_bait_tier."
                + selected.name().toLowerCase(Locale.ROOT)) + " ▾",
                -1446412));
        button.tooltip(class_2561.method_43470(CobbleHuntI18n.tr("hunt.special_bait_tier_tooltip")));
        button.mouseDown().subscribe((mouseX, mouseY, mouseButton) -> {
            openSpecialBaitTierDropdown(button.x(), button.y() + button.height(), available);
            return true;
        });
        return button;
    }

    /**
     * Recomputed on every call from the bait database; the result depends on the current huntMode
     * and ivStat.
     */
    private List<SpecialBaitTier> availableSpecialBaitTiers() {
        var baits = CobbleHuntClient.BAIT_DB.getAllUsefulBaits();
        return SpecialBaitTier.available(baits,
                new BaitEffectScorer(CobbleHuntClient.SPECIES_DB),
                huntMode, ivStat);
    }

    /**
     * The stored tier applies only in a special hunt mode and only while it is still available for
     * the current mode and stat; otherwise AUTO is used. specialBaitTier itself is not
     * overwritten, so the saved choice returns when it becomes available again.
     */
    private SpecialBaitTier effectiveSpecialBaitTier() {
        if (!huntMode.isSpecial() || specialBaitTier == SpecialBaitTier.AUTO) {
            return SpecialBaitTier.AUTO;
        }
        return availableSpecialBaitTiers().contains(specialBaitTier)
                ? specialBaitTier : SpecialBaitTier.AUTO;
    }

    /**
     * Needs uiAdapter. Any open dropdown is closed first, so at most one exists. The entries are
     * AUTO, a divider, then each available tier. The dropdown becomes a child of the root
     * component, so the anchor is expressed relative to the root's position, and z-index 1000
     * keeps it above the panels.
     */
    private void openSpecialBaitTierDropdown(double anchorX, double anchorY,
                                             List<SpecialBaitTier> available) {
        var adapter = uiAdapter;
        if (adapter == null) return;
        closeSpecialBaitDropdown();
        DropdownComponent dropdown = Components.dropdown(Sizing.content());
        addSpecialBaitTierEntry(dropdown, SpecialBaitTier.AUTO);
        dropdown.divider();
        for (SpecialBaitTier tier : available) addSpecialBaitTierEntry(dropdown, tier);
        dropdown.positioning(Positioning.absolute(
                (int) anchorX - adapter.rootComponent.x(),
                (int) anchorY - adapter.rootComponent.y()));
        dropdown.zIndex(1_000);
        adapter.rootComponent.child(dropdown);
        activeSpecialBaitDropdown = dropdown;
    }

    /**
     * The effective tier gets a check mark. Choosing an entry closes the dropdown before setting
     * the tier: the render override rebuilds the detail only while no dropdown is open, so the
     * closing lets the rebuild that setSpecialBaitTier requests go ahead.
     */
    private void addSpecialBaitTierEntry(DropdownComponent dropdown, SpecialBaitTier tier) {
        boolean selected = effectiveSpecialBaitTier() == tier;
        String label = (selected ? "✓ " : "  ") + CobbleHuntI18n.tr("hunt.special_bait_tier."
                + tier.name().toLowerCase(Locale.ROOT));
        dropdown.button(class_2561.method_43470(label), menu -> {
            closeSpecialBaitDropdown();
            setSpecialBaitTier(tier);
        });
    }

    /**
     * The dropdown is removed from the root only while it is still attached; clearing the field
     * then re-enables detail rebuilds in the render override.
     */
    private void closeSpecialBaitDropdown() {
        var adapter = uiAdapter;
        if (activeSpecialBaitDropdown == null || adapter == null) return;
        if (activeSpecialBaitDropdown.hasParent()) {
            adapter.rootComponent.removeChild(activeSpecialBaitDropdown);
        }
        activeSpecialBaitDropdown = null;
    }

    /**
     * Null is read as AUTO. A real change is persisted, resets the setup and tradeoff indices and
     * the diagnostics toggle, refocuses the cache and forces a rebuild.
     */
    private void setSpecialBaitTier(SpecialBaitTier tier) {
        SpecialBaitTier effective = tier == null ? SpecialBaitTier.AUTO : tier;
        if (effective == specialBaitTier) return;
        specialBaitTier = effective;
        if (CobbleHuntClient.USER_STATE != null) {
            CobbleHuntClient.USER_STATE.setSpecialBaitTier(effective);
        }
        setupIndex = 0;
        tradeoffIndex = -1;
        showDiagnostics = false;
        if (selectedKey != null) {
            CobbleHuntClient.BEST_SETUP_CACHE.focus(selectedKey, currentOptions(), spawnMethod);
        }
        lastSig = "";
    }

    private FlowLayout huntModeButton(HuntMode mode) {
        String key = mode.name().toLowerCase(Locale.ROOT);
        FlowLayout button = optionButton(CobbleHuntI18n.tr("hunt." + key),
                huntMode == mode, () -> setHuntMode(mode));
        button.tooltip(class_2561.method_43470(CobbleHuntI18n.tr("hunt." + key + "_tooltip")));
        return button;
    }

    /**
     * Same pattern as the other option setters: ignore null or unchanged values, persist, reset
     * the setup and tradeoff indices, refocus the cache with options built from the new value, and
     * clear lastSig so the detail redraws.
     */
    private void setHuntMode(HuntMode mode) {
        if (mode == null || mode == huntMode) return;
        huntMode = mode;
        if (CobbleHuntClient.USER_STATE != null) {
            CobbleHuntClient.USER_STATE.setHuntMode(mode);
        }
        setupIndex = 0;
        tradeoffIndex = -1;
        showDiagnostics = false;
        if (selectedKey != null) {
            CobbleHuntClient.BEST_SETUP_CACHE.focus(selectedKey, currentOptions(), spawnMethod);
        }
        lastSig = "";
    }

    /**
     * One option button per TargetScope value; the selector is added only for species whose
     * evolution family has more than one member.
     */
    private FlowLayout targetScopeSelector() {
        FlowLayout row = hflow(Sizing.fill(100), Sizing.content());
        row.gap(4);
        row.verticalAlignment(VerticalAlignment.CENTER);
        row.child(CrtTheme.led(CobbleHuntI18n.tr("target_scope.label"), -10787720));
        for (TargetScope scope : TargetScope.values()) {
            String key = scope.name().toLowerCase(Locale.ROOT);
            FlowLayout button = optionButton(CobbleHuntI18n.tr("target_scope." + key),
                    targetScope == scope, () -> setTargetScope(scope));
            button.tooltip(class_2561.method_43470(
                    CobbleHuntI18n.tr("target_scope." + key + "_tooltip")));
            row.child(button);
        }
        return row;
    }

    /**
     * The scope is stored even while the species has a single-member family, where currentOptions
     * ignores it; it takes effect once a species with a larger family is selected.
     */
    private void setTargetScope(TargetScope scope) {
        if (scope == null || scope == targetScope) return;
        targetScope = scope;
        if (CobbleHuntClient.USER_STATE != null) {
            CobbleHuntClient.USER_STATE.setTargetScope(scope);
        }
        setupIndex = 0;
        tradeoffIndex = -1;
        showDiagnostics = false;
        if (selectedKey != null) {
            CobbleHuntClient.BEST_SETUP_CACHE.focus(selectedKey, currentOptions(), spawnMethod);
        }
        lastSig = "";
    }

    private FlowLayout ivStatButton(IvStat stat) {
        String key = stat.name().toLowerCase(Locale.ROOT);
        FlowLayout button = optionButton(CobbleHuntI18n.tr("hunt.iv_stat." + key),
                ivStat == stat, () -> setIvStat(stat));
        button.tooltip(class_2561.method_43470(CobbleHuntI18n.tr("hunt.iv_stat." + key + "_tooltip")));
        return button;
    }

    /**
     * Besides the query, the IV stat also changes which baits alphaHuntAvailable and
     * availableSpecialBaitTiers accept, since both pass ivStat to the scorer.
     */
    private void setIvStat(IvStat stat) {
        if (stat == null || stat == ivStat) return;
        ivStat = stat;
        if (CobbleHuntClient.USER_STATE != null) {
            CobbleHuntClient.USER_STATE.setIvStat(stat);
        }
        setupIndex = 0;
        tradeoffIndex = -1;
        if (selectedKey != null) {
            CobbleHuntClient.BEST_SETUP_CACHE.focus(selectedKey, currentOptions(), spawnMethod);
        }
        lastSig = "";
    }

    /**
     * The spawn method is not written to USER_STATE, so every new screen starts on POKE_SNACK.
     */
    private void setSpawnMethod(SpawnMethod method) {
        if (method == null || method == spawnMethod) return;
        spawnMethod = method;
        setupIndex = 0;
        tradeoffIndex = -1;
        showDiagnostics = false;
        if (selectedKey != null) {
            CobbleHuntClient.BEST_SETUP_CACHE.focus(selectedKey, currentOptions(), spawnMethod);
        }
        lastSig = "";
    }

    /**
     * Builds multi-line plain text: header, method, share (family wording under EVOLUTION_FAMILY),
     * yield (with the effective rate for fishing), exact share, every context line, server tips,
     * baits and special summary. It passes the text to field_1774.method_1455 and starts an 1800
     * ms feedback window.
     */
    private void copySetup(SetupViewModel vm) {
        StringBuilder out = new StringBuilder(CobbleHuntI18n.tr("copy.setup_header", vm.pokemonDisplayName)).append('\n');
        out.append(CobbleHuntI18n.tr("copy.method",
                CobbleHuntI18n.tr("method." + vm.method.name().toLowerCase(Locale.ROOT)))).append('\n');
        out.append(CobbleHuntI18n.tr(vm.targetScope == TargetScope.EVOLUTION_FAMILY
                ? "copy.family_share" : "copy.share", vm.partPercentLabel)).append('\n');
        out.append(vm.method == SpawnMethod.FISHING
                ? CobbleHuntI18n.tr("copy.yield_fishing", vm.yieldPercentLabel, vm.effectiveYieldRateLabel)
                : CobbleHuntI18n.tr("copy.yield", vm.yieldPercentLabel)).append('\n');
        if (vm.exactShareLine != null) out.append(vm.exactShareLine).append('\n');
        for (var c : vm.contextLines) {
            out.append(c.label()).append(" : ").append(c.value());
            // For NATURAL, the platform line gets the recommended clearance appended, the same
            // value that goes into the search options.
            if (c.kind() == SetupViewModel.ContextKind.PLATFORM && vm.method == SpawnMethod.NATURAL) {
                out.append(" — ").append(CobbleHuntI18n.tr("copy.clearance",
                        recommendedPlatformClearance()));
            }
            out.append('\n');
            // An underlined context line is followed by the floor-block example when the view
            // model supplies one.
            if (c.underline() && vm.floorBlockExample != null) {
                out.append(CobbleHuntI18n.tr("context.floor_group_example", vm.floorBlockExample)).append('\n');
            }
        }
        for (String tip : vm.serverTips) out.append(CobbleHuntI18n.tr("copy.server_tip", tip)).append('\n');
        // Only slots with a non-blank item id contribute their label; when there are none, the
        // no-bait text replaces the list.
        List<String> baits = new ArrayList<>(3);
        if (vm.trioItem1Id != null && !vm.trioItem1Id.isBlank())
            baits.add(vm.trioItem1Label);
        if (vm.trioItem2Id != null && !vm.trioItem2Id.isBlank())
            baits.add(vm.trioItem2Label);
        if (vm.trioItem3Id != null && !vm.trioItem3Id.isBlank())
            baits.add(vm.trioItem3Label);
        if (vm.showIngredients) out.append(CobbleHuntI18n.tr("copy.baits",
                baits.isEmpty() ? CobbleHuntI18n.tr("setup.no_bait") : String.join(" + ", baits)));
        if (vm.specialSummary != null) out.append('\n').append(vm.specialSummary);
        class_310.method_1551().field_1774.method_1455(out.toString());
        copyFeedbackUntil = System.currentTimeMillis() + 1800L;
        lastSig = "";
    }

    /**
     * Blank or null keys are ignored. An active search is cleared so the list no longer shows only
     * the matches, then the species is selected as if clicked.
     */
    private void navigateToSpecies(String key) {
        if (key == null || key.isBlank()) return;
        if (!filterQuery.isBlank() && searchBox != null) searchBox.text("");
        selectSpecies(key);
    }

    /**
     * The result and failure are captured when the detail is built, so the copied report describes
     * that snapshot.
     */
    private FlowLayout diagnosticReportButton(String key,
                                              CombinedOptimizer.CombinedResult result,
                                              String failure) {
        boolean copied = System.currentTimeMillis() < diagnosticCopyFeedbackUntil;
        return optionButton(copied
                ? CobbleHuntI18n.tr("copy.report_done")
                : CobbleHuntI18n.tr("copy.report"), copied,
                () -> copyDiagnosticReport(key, result, failure));
    }

    /**
     * Plain-text report of the environment (mod, game and runtime versions, data source, bridge
     * state), the query (species, method, hunt mode, scope, IV stat) and the status. Hunt mode,
     * scope and IV stat come from the result when there is one; otherwise they come from the
     * fields, with the same SPAWN fallback that currentOptions applies. Server warnings are always
     * appended, and trailing whitespace is stripped before the text is handed to method_1455.
     */
    private void copyDiagnosticReport(String key,
                                      CombinedOptimizer.CombinedResult result,
                                      String failure) {
        var minecraft = class_310.method_1551();
        boolean bridge = ServerBridgeClient.isActive();
        boolean remote = minecraft.method_1562() != null && !minecraft.method_1496();
        String source = bridge ? CobbleHuntI18n.tr("report.source_server")
                : remote ? CobbleHuntI18n.tr("report.source_remote_local")
                : CobbleHuntI18n.tr("report.source_local");
        StringBuilder report = new StringBuilder(CobbleHuntI18n.tr("report.header")).append('\n');
        report.append(CobbleHuntI18n.tr("report.mod_version", modVersion("cobblehunt"))).append('\n');
        report.append(CobbleHuntI18n.tr("report.minecraft_version",
                class_155.method_16673().method_48019())).append('\n');
        report.append(CobbleHuntI18n.tr("report.cobblemon_version", modVersion("cobblemon"))).append('\n');
        report.append(CobbleHuntI18n.tr("report.data_source", source)).append('\n');
        report.append(CobbleHuntI18n.tr("report.bridge",
                bridge ? CobbleHuntI18n.tr("report.active") : CobbleHuntI18n.tr("report.inactive"))).append('\n');
        if (bridge) {
            report.append(CobbleHuntI18n.tr("report.server_cobblemon",
                    ServerBridgeClient.getServerCobblemonVersion())).append('\n');
            report.append(CobbleHuntI18n.tr("report.spawn_rules",
                    ServerBridgeClient.getSpawnRuleCount())).append('\n');
        }
        report.append(CobbleHuntI18n.tr("report.species",
                SpeciesNameResolver.getDisplayName(key), key)).append('\n');
        report.append(CobbleHuntI18n.tr("report.method",
                CobbleHuntI18n.tr("method." + spawnMethod.name().toLowerCase(Locale.ROOT)))).append('\n');
        HuntMode reportedHuntMode = result != null
                ? result.huntMode()
                : spawnMethod.usesIngredients() ? huntMode : HuntMode.SPAWN;
        report.append(CobbleHuntI18n.tr("report.hunt_mode",
                CobbleHuntI18n.tr("hunt." + reportedHuntMode.name().toLowerCase(Locale.ROOT)))).append('\n');
        TargetScope reportedTargetScope = result != null ? result.targetScope() : targetScope;
        report.append(CobbleHuntI18n.tr("report.target_scope",
                CobbleHuntI18n.tr("target_scope." + reportedTargetScope.name()
                        .toLowerCase(Locale.ROOT)))).append('\n');
        // The IV stat line is written only when the reported hunt mode is IV.
        if (reportedHuntMode == HuntMode.IV) {
            IvStat reportedIvStat = result != null ? result.ivStat() : ivStat;
            report.append(CobbleHuntI18n.tr("report.iv_stat",
                    CobbleHuntI18n.tr("hunt.iv_stat." + reportedIvStat.name()
                            .toLowerCase(Locale.ROOT)))).append('\n');
        }
        report.append(CobbleHuntI18n.tr("report.display_mode",
                detailedDisplay ? CobbleHuntI18n.tr("config.detailed")
                        : CobbleHuntI18n.tr("config.simple"))).append('\n');
        // Status order: an explicit failure first, then unknown when there is neither a failure
        // nor a result, then empty or ready. Share, setup count, caveats and diagnostics appear
        // only in the last case.
        if (failure != null) {
            report.append(CobbleHuntI18n.tr("report.status",
                    CobbleHuntI18n.tr("report.status_failure"))).append('\n');
            report.append(CobbleHuntI18n.tr("report.failure", failure)).append('\n');
        } else if (result == null) {
            report.append(CobbleHuntI18n.tr("report.status",
                    CobbleHuntI18n.tr("report.status_unknown"))).append('\n');
        } else {
            report.append(CobbleHuntI18n.tr("report.status",
                    result.isEmpty() ? CobbleHuntI18n.tr("report.status_empty")
                            : CobbleHuntI18n.tr("report.status_ready"))).append('\n');
            if (!result.isEmpty()) {
                // finalShare is a fraction and is scaled by 100 before formatting; 0.125 is
                // formatted as 12.5.
                report.append(CobbleHuntI18n.tr("report.share",
                        SetupViewModel.formatPercent(result.finalShare() * 100.0))).append('\n');
                report.append(CobbleHuntI18n.tr("report.setups", result.topContexts().size())).append('\n');
            }
            appendReportList(report, CobbleHuntI18n.tr("report.caveats"), result.caveats());
            report.append(CobbleHuntI18n.tr("report.diagnostics")).append(':').append('\n');
            if (result.diagnostics().isEmpty()) {
                report.append("- ").append(CobbleHuntI18n.tr("report.none")).append('\n');
            } else {
                // Each diagnostic becomes "- [severity] code | message", plus " | action" when the
                // action is non-blank. The raw message is used here, unlike the localized lines
                // drawn on screen.
                for (OptimizationDiagnostic diagnostic : result.diagnostics()) {
                    report.append("- [").append(diagnostic.severity()).append("] ")
                            .append(diagnostic.code()).append(" | ")
                            .append(diagnostic.message());
                    if (diagnostic.action() != null && !diagnostic.action().isBlank()) {
                        report.append(" | ").append(diagnostic.action());
                    }
                    report.append('\n');
                }
            }
        }
        appendReportList(report, CobbleHuntI18n.tr("report.server_warnings"),
                ServerDataMonitor.getLocalizedWarnings());
        minecraft.field_1774.method_1455(report.toString().stripTrailing());
        diagnosticCopyFeedbackUntil = System.currentTimeMillis() + 1800L;
        lastSig = "";
    }

    /**
     * Writes "title:" and then one "- value" line per entry; a null or empty list gets a single
     * "none" line.
     */
    private static void appendReportList(StringBuilder report, String title, List<String> values) {
        report.append(title).append(':').append('\n');
        if (values == null || values.isEmpty()) {
            report.append("- ").append(CobbleHuntI18n.tr("report.none")).append('\n');
            return;
        }
        for (String value : values) report.append("- ").append(value).append('\n');
    }

    /**
     * Looks up a per-code key built from the lowercased code, for example
     * "diagnostic.code.partial_coverage.message". When that key is absent, the French preference
     * falls back to the diagnostic's own message; other languages get a generic text naming the
     * code.
     */
    private static String localizedDiagnosticMessage(OptimizationDiagnostic diagnostic) {
        String fallback = SpeciesNameResolver.isPreferFrench()
                ? diagnostic.message()
                : CobbleHuntI18n.tr("diagnostic.generic_message", diagnostic.code());
        return CobbleHuntI18n.trOr("diagnostic.code."
                + diagnostic.code().toLowerCase(Locale.ROOT) + ".message", fallback);
    }

    /**
     * Same lookup as for messages, with an ".action" suffix. It returns "" when the diagnostic has
     * no action, so callers can test isBlank.
     */
    private static String localizedDiagnosticAction(OptimizationDiagnostic diagnostic) {
        if (diagnostic.action() == null || diagnostic.action().isBlank()) return "";
        String fallback = SpeciesNameResolver.isPreferFrench()
                ? diagnostic.action()
                : CobbleHuntI18n.tr("diagnostic.generic_action");
        return CobbleHuntI18n.trOr("diagnostic.code."
                + diagnostic.code().toLowerCase(Locale.ROOT) + ".action", fallback);
    }

    /**
     * Returns the friendly version string of the mod, or the translated unknown text when no
     * container is found.
     */
    private static String modVersion(String modId) {
        return FabricLoader.getInstance().getModContainer(modId)
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse(CobbleHuntI18n.tr("report.unknown"));
    }

    /**
     * The key is "progress." plus the lowercase phase name.
     */
    private static String progressPhaseLabel(OptimizationProgress.Phase phase) {
        return CobbleHuntI18n.tr("progress." + phase.name().toLowerCase(Locale.ROOT));
    }

    /**
     * DEEPENING adds a label whose reference the render override keeps updating with phase and
     * counts. lastSearchProgressText is cleared so the first update always writes. FAILED adds a
     * fixed line, and other states add nothing.
     */
    private void buildSearchControls(String key, SearchOptions options) {
        BestSetupCache cache = CobbleHuntClient.BEST_SETUP_CACHE;
        ProgressiveSetupSearch.State state = cache.searchState(key, options, spawnMethod);
        if (state == ProgressiveSetupSearch.State.DEEPENING) {
            searchProgressLabel = CrtTheme.led(
                    CobbleHuntI18n.tr("setup.deepening"), CrtTheme.ACCENT);
            lastSearchProgressText = "";
            detailFlow.child(searchProgressLabel);
        } else if (state == ProgressiveSetupSearch.State.FAILED) {
            detailFlow.child(CrtTheme.led(
                    CobbleHuntI18n.tr("setup.search_failed"), -22195));
        }
    }

    /**
     * The French locale formats decimals with a comma: "%.2f" of 1.5 gives "1,50" instead of
     * "1.50".
     */
    private static String localizedNumber(String pattern, Object... arguments) {
        var locale = SpeciesNameResolver.isPreferFrench()
                ? Locale.FRANCE : Locale.US;
        return String.format(locale, pattern, arguments);
    }

    /**
     * Null or empty input adds nothing, not even the section title. Each line is coloured by
     * severity and its message is cut to 86 characters; a non-blank action is shown both as a
     * tooltip and as an indented line cut to 82.
     */
    private void buildDiagnosticLines(List<OptimizationDiagnostic> diagnostics) {
        if (diagnostics == null || diagnostics.isEmpty()) return;
        detailFlow.child(section(CobbleHuntI18n.tr("diagnostic.title")));
        for (OptimizationDiagnostic diagnostic : diagnostics) {
            int color = switch (diagnostic.severity()) {
                case ERROR -> -41635;
                case WARNING -> -22195;
                case INFO -> -6774088;
            };
            String message = localizedDiagnosticMessage(diagnostic);
            String action = localizedDiagnosticAction(diagnostic);
            LabelComponent line = CrtTheme.led("• " + trim(message, 86), color);
            if (!action.isBlank()) line.tooltip(class_2561.method_43470(action));
            detailFlow.child(line);
            if (!action.isBlank()) {
                detailFlow.child(CrtTheme.led("  ↳ " + trim(action, 82), -10787720));
            }
        }
    }

    /**
     * Built as a ColumnTooltipRow with no column lines, and its tooltip is set through listTooltip
     * from plain strings. A click changes setupIndex only; the signature includes setupIndex, so
     * the next render rebuilds the pane with this row marked selected by the new view model.
     */
    private FlowLayout setupOptionRow(SetupViewModel.SetupOption os) {
        int idx = os.index();
        ColumnTooltipRow row = new ColumnTooltipRow(List.of());
        row.verticalAlignment(VerticalAlignment.CENTER);
        row.gap(6);
        row.padding(Insets.of(2, 2, 4, 2));
        row.cursorStyle(CursorStyle.HAND);
        boolean sel = os.selected();
        row.surface(sel ? CrtTheme.rowHighlight() : Surface.BLANK);

        FlowLayout rank = hflow(Sizing.fixed(16), Sizing.content());
        // Best isolation takes precedence over rank and is marked with a diamond; rank 1 gets a
        // star; other ranks show "2.", "3." and so on.
        String marker = os.bestIsolation() ? "◇" : os.displayRank() == 1 ? "★"
                : os.displayRank() + ".";
        rank.child(CrtTheme.led(marker,
                os.displayRank() == 1 ? -11930
                        : os.bestIsolation() ? CrtTheme.ACCENT : -10787720));
        row.child(rank);

        FlowLayout metric = hflow(Sizing.fixed(52), Sizing.content());
        metric.child(CrtTheme.led(os.metricLabel(), sel ? -1446412 : -6774088));
        row.child(metric);

        FlowLayout delta = hflow(Sizing.fixed(92), Sizing.content());
        delta.child(CrtTheme.led(os.metricDeltaLabel(),
                os.index() == 0 ? -11930 : os.bestIsolation() ? CrtTheme.ACCENT : -10787720));
        row.child(delta);

        row.child(fittedLine(os.contextShort(), sel ? -1446412 : -6774088));

        List<class_2561> tooltip = new ArrayList<>();
        if (os.bestIsolation()) {
            tooltip.add(class_2561.method_43470(CobbleHuntI18n.tr("comparison.best_isolation")));
        }
        tooltip.add(class_2561.method_43470(os.contextShort()));
        tooltip.add(class_2561.method_43470(CobbleHuntI18n.tr("comparison.share",
                os.partLabel(), os.shareDeltaLabel())));
        tooltip.add(class_2561.method_43470(CobbleHuntI18n.tr("comparison.yield", os.yieldLabel())));
        if (os.isolationTradeoffLabel() != null) {
            tooltip.add(class_2561.method_43470(os.isolationTradeoffLabel()));
        }
        // Bait and rate lines are added only for methods other than NATURAL; a null rate line uses
        // the "unchanged" text.
        if (spawnMethod != SpawnMethod.NATURAL) {
            tooltip.add(class_2561.method_43470(CobbleHuntI18n.tr("comparison.baits", os.trioShort())));
            tooltip.add(class_2561.method_43470(os.rateShort() != null
                    ? os.rateShort()
                    : CobbleHuntI18n.tr("comparison.rate_unchanged")));
        }
        tooltip.addAll(os.biomeTooltip().stream().map(class_2561::method_43470).toList());
        // The Text lines are turned back into plain strings with getString, since listTooltip
        // takes strings.
        row.listTooltip(tooltip.stream().map(class_2561::getString).toList());
        row.mouseEnter().subscribe(() -> {
            if (!os.selected()) row.surface(CrtTheme.rowHover());
        });
        row.mouseLeave().subscribe(() ->
                row.surface(os.selected() ? CrtTheme.rowHighlight() : Surface.BLANK));
        // The captured index is compared with the live setupIndex; the tradeoff choice is reset
        // only when a different setup is chosen.
        row.mouseDown().subscribe((mx, my, btn) -> {
            if (idx != setupIndex) {
                setupIndex = idx;
                tradeoffIndex = -1;
            }
            return true;
        });
        return row;
    }

    /**
     * Five fixed-width columns (marker, special count, recipe, spawn share, bonus) followed by the
     * outcome. The recipe joins the trio and the free-slot label with " · " when the latter is
     * non-blank, and is cut to 45 characters. A click sets tradeoffIndex, which the signature
     * picks up.
     */
    private FlowLayout tradeoffOptionRow(SetupViewModel.TradeoffOption option) {
        int idx = option.index();
        FlowLayout row = hflow(Sizing.fill(100), Sizing.content());
        row.verticalAlignment(VerticalAlignment.CENTER);
        row.gap(6);
        row.padding(Insets.of(2, 2, 4, 2));
        row.cursorStyle(CursorStyle.HAND);
        row.surface(option.selected() ? CrtTheme.rowHighlight() : Surface.BLANK);

        FlowLayout marker = hflow(Sizing.fixed(16), Sizing.content());
        marker.child(CrtTheme.led(option.recommended() ? "★" : "•",
                option.recommended() ? -11930 : -10787720));
        row.child(marker);

        FlowLayout count = hflow(Sizing.fixed(112), Sizing.content());
        count.child(CrtTheme.led(trim(option.specialCountLabel(), 18),
                option.recommended() ? -11930 : -6774088));
        row.child(count);

        String recipeLabel = option.freeSlotShortLabel().isBlank()
                ? option.trioShort()
                : option.trioShort() + " · " + option.freeSlotShortLabel();
        FlowLayout recipe = hflow(Sizing.fixed(300), Sizing.content());
        recipe.child(CrtTheme.led(trim(recipeLabel, 45), option.selected() ? -1446412 : -6774088));
        row.child(recipe);

        FlowLayout spawn = hflow(Sizing.fixed(92), Sizing.content());
        spawn.child(CrtTheme.led(CobbleHuntI18n.tr("comparison.spawn_short", option.partLabel()), -6774088));
        row.child(spawn);

        FlowLayout bonus = hflow(Sizing.fixed(92), Sizing.content());
        bonus.child(CrtTheme.led(trim(option.specialFactorShortLabel(), 14), CrtTheme.ACCENT));
        row.child(bonus);

        row.child(CrtTheme.led(option.specialOutcomeShortLabel(),
                option.recommended() ? -11930 : -6774088));

        List<class_2561> tooltip = new ArrayList<>();
        if (option.recommended()) {
            tooltip.add(class_2561.method_43470(CobbleHuntI18n.tr("comparison.recommended")));
        }
        tooltip.add(class_2561.method_43470(CobbleHuntI18n.tr("comparison.baits", option.trioShort())));
        tooltip.add(class_2561.method_43470(CobbleHuntI18n.tr("comparison.spawn_short", option.partLabel())));
        tooltip.add(class_2561.method_43470(CobbleHuntI18n.tr("comparison.yield", option.yieldLabel())));
        tooltip.add(class_2561.method_43470(option.specialFactorLabel()));
        if (!option.freeSlotLabel().isBlank()) {
            tooltip.add(class_2561.method_43470(option.freeSlotLabel()));
        }
        if (!option.specialOutcomeLabel().isBlank()) {
            tooltip.add(class_2561.method_43470(option.specialOutcomeLabel()));
        }
        row.tooltip(tooltip);
        row.mouseEnter().subscribe(() -> {
            if (!option.selected()) row.surface(CrtTheme.rowHover());
        });
        row.mouseLeave().subscribe(() ->
                row.surface(option.selected() ? CrtTheme.rowHighlight() : Surface.BLANK));
        row.mouseDown().subscribe((mx, my, btn) -> {
            if (idx != tradeoffIndex) tradeoffIndex = idx;
            return true;
        });
        return row;
    }

    /**
     * Several kinds share a colour here; any kind not listed gets the default value.
     */
    private static int contextValueColor(SetupViewModel.ContextKind kind) {
        return switch (kind) {
            case PLATFORM, NEARBY_BLOCKS -> -11930;
            case STRUCTURE -> -22195;
            case MOON, CHUNK -> CrtTheme.ACCENT;
            case LIGHT -> -6774088;
            default -> -1446412;
        };
    }

    /**
     * Emplacement d'appât : cadre avec l'icône de l'objet et libellé abrégé dessous.
     */
    private FlowLayout baitSlot(String itemId, String label) {
        // The item id is resolved through itemStackFor; a blank or unknown id gives an empty
        // stack, and a dash placeholder is shown instead of an icon. The label is cut to 9
        // characters, so "Sweet Apple" becomes "Sweet Ap…".
        FlowLayout slot = vflow(Sizing.content(), Sizing.content());
        slot.horizontalAlignment(HorizontalAlignment.CENTER);
        slot.gap(2);

        FlowLayout frame = hflow(Sizing.fixed(22), Sizing.fixed(22));
        frame.surface(CrtTheme.inset());
        frame.horizontalAlignment(HorizontalAlignment.CENTER);
        frame.verticalAlignment(VerticalAlignment.CENTER);
        class_1799 stack = itemStackFor(itemId);
        if (!stack.method_7960()) {
            // Icône de l'objet avec son tooltip
            frame.child(new DynamicTooltipItemComponent(stack));
        } else {
            frame.child(CrtTheme.led("—", -10787720));
        }
        slot.child(frame);

        FlowLayout cap = hflow(Sizing.fixed(54), Sizing.content());
        cap.horizontalAlignment(HorizontalAlignment.CENTER);
        cap.child(CrtTheme.led(trim(label, 9), -11930));
        slot.child(cap);
        return slot;
    }

    // ---- Spawns tab ---------------------------------------------------------

    private void buildSpawnsDetail(String key) {
        // Combines world spawn entries from SPAWN_DB with habitat occurrences. Habitats are sorted
        // by lowercase name, then by phases, then by time range, with nulls first in both of the
        // last two.
        var entries = CobbleHuntClient.SPAWN_DB.getSortedForDisplayKey(key);
        List<HabitatDatabase.Occurrence> habitats = CobbleHuntClient.HABITAT_DB
                .getForSpecies(key)
                .stream()
                .sorted(Comparator
                        .comparing((HabitatDatabase.Occurrence occurrence) ->
                                habitatName(occurrence).toLowerCase(Locale.ROOT))
                        .thenComparing(occurrence -> occurrence.spawn().phases,
                                Comparator.nullsFirst(String::compareTo))
                        .thenComparing(occurrence -> occurrence.spawn().timeRange,
                                Comparator.nullsFirst(String::compareTo)))
                .toList();
        detailFlow.child(CrtTheme.led(CobbleHuntI18n.tr("spawn.title",
                SpeciesNameResolver.getDisplayName(key).toUpperCase(Locale.ROOT)), -6774088));
        // When both sources are empty, only the "none" line follows the title.
        if (entries.isEmpty() && habitats.isEmpty()) {
            detailFlow.child(CrtTheme.led(CobbleHuntI18n.tr("spawn.none"), -6774088));
            return;
        }
        // The world section title appears only when habitat cards will follow, to separate the two
        // groups.
        if (!entries.isEmpty() && !habitats.isEmpty()) {
            detailFlow.child(section(CobbleHuntI18n.tr("spawn.world_section")));
        }
        // The first flag puts dividers between cards but never before the first card.
        boolean first = true;
        for (var e : entries) {
            if (!first) detailFlow.child(CrtTheme.divider());
            first = false;
            buildSpawnCard(e);
        }
        if (!habitats.isEmpty()) {
            if (!entries.isEmpty()) detailFlow.child(CrtTheme.divider());
            detailFlow.child(section(CobbleHuntI18n.tr("habitat.section", habitats.size())));
            // The notice wording depends on whether the bridge is active.
            detailFlow.child(CrtTheme.led(CobbleHuntI18n.tr(
                    ServerBridgeClient.isActive()
                            ? "habitat.server_notice"
                            : "habitat.local_notice"), -10787720));
            boolean firstHabitat = true;
            for (var occurrence : habitats) {
                if (!firstHabitat) detailFlow.child(CrtTheme.divider());
                firstHabitat = false;
                buildHabitatCard(occurrence);
            }
        }
    }

    /**
     * The habitat name, bucket chip, weight (detailed mode only, one decimal) and level form the
     * header, followed by up to two detail lines. A missing light bound is shown as 0 or 15; for
     * example, only maxLight 7 gives "0-7".
     */
    private void buildHabitatCard(HabitatDatabase.Occurrence occurrence) {
        HabitatSpawnEntry spawn = occurrence.spawn();
        int rarityColor = CrtTheme.bucketColor(spawn.bucket);
        FlowLayout header = hflow(Sizing.fill(100), Sizing.content());
        header.gap(5);
        header.verticalAlignment(VerticalAlignment.CENTER);
        header.child(CrtTheme.led(habitatName(occurrence), -22195));
        header.child(CrtTheme.chip("[" + bucketLabel(spawn.bucket) + "]", rarityColor));
        if (detailedDisplay) {
            header.child(CrtTheme.led(
                    CobbleHuntI18n.tr("spawn.weight",
                            localizedNumber("%.1f", spawn.weight)), -1446412));
        }
        header.child(hflow(Sizing.expand(), Sizing.fixed(1)));
        if (spawn.levelRange != null && !spawn.levelRange.isBlank()) {
            header.child(CrtTheme.led(CobbleHuntI18n.tr("spawn.level", spawn.levelRange), -6774088));
        }
        detailFlow.child(header);

        List<String> context = new ArrayList<>();
        if (spawn.phases != null && !spawn.phases.isBlank()) {
            context.add(CobbleHuntI18n.tr("habitat.phases", spawn.phases));
        }
        if (spawn.timeRange != null && !spawn.timeRange.isBlank()) {
            context.add(ContextDisplayFormatter.timeRangeLabel(spawn.timeRange));
        }
        if (spawn.spawnablePositionType != null && !spawn.spawnablePositionType.isBlank()) {
            context.add(ContextDisplayFormatter.formatPosition(spawn.spawnablePositionType));
        }
        if (!context.isEmpty()) {
            detailFlow.child(CrtTheme.led("  " + String.join(" | ", context), -6774088));
        }

        List<String> details = new ArrayList<>();
        if (spawn.minLight != null || spawn.maxLight != null) {
            details.add(CobbleHuntI18n.tr("condition.light",
                    (spawn.minLight != null ? spawn.minLight : 0) + "-"
                            + (spawn.maxLight != null ? spawn.maxLight : 15)));
        }
        if (spawn.modifiers != null && !spawn.modifiers.isBlank()) {
            details.add(CobbleHuntI18n.tr("habitat.modifiers", spawn.modifiers));
        }
        if (!details.isEmpty()) {
            detailFlow.child(CrtTheme.led("  " + String.join(" | ", details), -6774088));
        }
    }

    /**
     * A translation key whose translated text reads exactly like the key counts as untranslated,
     * and the name falls back to a label built from the pool id.
     */
    private static String habitatName(HabitatDatabase.Occurrence occurrence) {
        String key = occurrence.nameKey();
        if (key != null && !key.isBlank()) {
            String translated = class_2561.method_43471(key).getString();
            if (!translated.equals(key)) return translated;
        }
        return ContextDisplayFormatter.idToLabel(occurrence.poolId());
    }

    /**
     * The header carries the bucket chip, weight and presets (detailed mode only), position and
     * level. Conditions follow, numbered when there are several; then exclusion lines with the
     * full anticondition text in their tooltip; then, in detailed mode, weight multiplier rules.
     */
    private void buildSpawnCard(SpawnEntry e) {
        int rarityColor = CrtTheme.bucketColor(e.bucket);
        FlowLayout header = hflow(Sizing.fill(100), Sizing.content());
        header.verticalAlignment(VerticalAlignment.CENTER);
        header.gap(5);
        header.child(CrtTheme.chip("[" + bucketLabel(e.bucket) + "]", rarityColor));
        if (detailedDisplay) {
            header.child(CrtTheme.led(
                    CobbleHuntI18n.tr("spawn.weight",
                            localizedNumber("%.1f", e.weight)), -1446412));
        }
        if (detailedDisplay && e.presets != null) {
            for (String p : e.presets) {
                String label = ContextDisplayFormatter.presetLabel(p);
                if (label != null) header.child(CrtTheme.led(label, -11930));
            }
        }
        header.child(CrtTheme.led(
                ContextDisplayFormatter.formatPosition(e.spawnablePositionType),
                -6774088));
        header.child(hflow(Sizing.expand(), Sizing.fixed(1)));
        if (e.level != null && !e.level.isBlank()) {
            header.child(CrtTheme.led(CobbleHuntI18n.tr("spawn.level", e.level), -6774088));
        }
        detailFlow.child(header);

        List<Condition> conditions = effectiveConditions(e);
        if (conditions.size() > 1) {
            detailFlow.child(CrtTheme.led("  " + CobbleHuntI18n.tr(
                    "spawn.effective_conditions", conditions.size()), -11930));
        }
        // With no condition at all, buildConditionDetails(null) prints only the all-biomes line.
        if (conditions.isEmpty()) {
            buildConditionDetails(null);
        } else {
            for (int i = 0; i < conditions.size(); i++) {
                if (conditions.size() > 1) {
                    detailFlow.child(CrtTheme.led("  " + CobbleHuntI18n.tr("spawn.option", i + 1,
                            conditions.size()), -10787720));
                }
                buildConditionDetails(conditions.get(i));
            }
        }
        // Null anticondition entries are skipped instead of being printed as "always".
        for (Condition anti : effectiveAnticonditions(e)) {
            if (anti == null) continue;
            String summary = describeConditionCompact(anti);
            LabelComponent exclusion = CrtTheme.led("  ✖ " + CobbleHuntI18n.tr(
                    "spawn.excluded_if", trim(summary, 62)), -38037);
            exclusion.tooltip(class_2561.method_43470(
                    CobbleHuntI18n.tr("spawn.excluded_tooltip", summary)));
            detailFlow.child(exclusion);
        }
        if (detailedDisplay) {
            for (WeightMultiplierRule rule : collectRules(e)) {
                String cond = describeRuleCondition(rule.condition);
                // The multiplier is formatted by trimZero, so 2.0 prints as "×2".
                detailFlow.child(CrtTheme.led(
                        "  ×" + trimZero(rule.multiplier) + " " + cond, CrtTheme.ACCENT));
            }
        }
    }

    /**
     * The biome line is always printed: the labelled biomes; or "biomes excluded" when the list is
     * non-empty but produced no label; or "all biomes". A null condition stops there. After it
     * come the dimensions, structures with repeated labels dropped, a meta line, environment
     * ranges, blocks, slime chunk, markers in detailed mode, and fishing requirements.
     */
    private void buildConditionDetails(Condition c) {
        String biomes = c != null ? ContextDisplayFormatter.biomeCondList(c.biomes) : "";
        boolean hadBiomes = c != null && c.biomes != null && !c.biomes.isEmpty();
        String biomeLine = !biomes.isBlank() ? trim(biomes, 70)
                : hadBiomes ? CobbleHuntI18n.tr("spawn.biomes_excluded")
                : CobbleHuntI18n.tr("spawn.all_biomes");
        detailFlow.child(CrtTheme.led("  " + biomeLine, biomes.isBlank() && hadBiomes
                ? -10787720 : -1446412));
        if (c == null) return;
        if (c.dimensions != null && !c.dimensions.isEmpty()) {
            var dimensions = c.dimensions.stream()
                    .map(ContextDisplayFormatter::dimensionName)
                    .toList();
            detailFlow.child(CrtTheme.led("  "
                    + CobbleHuntI18n.tr("spawn.dimension", trim(String.join(", ", dimensions), 58)),
                    -6774088));
        }
        if (c.structures != null && !c.structures.isEmpty()) {
            List<String> structs = new ArrayList<>();
            for (String s : c.structures) {
                String label = ContextDisplayFormatter.structureCondLabel(s);
                if (!label.isBlank() && !structs.contains(label)) structs.add(label);
            }
            detailFlow.child(CrtTheme.led("  ⌂ " + trim(String.join(", ", structs), 66),
                    -22195));
        }
        List<String> meta = new ArrayList<>();
        // The meta line is always printed, since the time range label is added even when timeRange
        // is null.
        meta.add(ContextDisplayFormatter.timeRangeLabel(c.timeRange));
        // Thunder takes precedence over rain, and an explicit false for rain shows clear weather;
        // when both are unset, no weather is shown.
        if (Boolean.TRUE.equals(c.isThundering)) meta.add(CobbleHuntI18n.tr("weather.thunder"));
        else if (Boolean.TRUE.equals(c.isRaining)) meta.add(CobbleHuntI18n.tr("weather.rain"));
        else if (Boolean.FALSE.equals(c.isRaining)) meta.add(CobbleHuntI18n.tr("weather.clear"));
        if (Boolean.TRUE.equals(c.canSeeSky)) meta.add(CobbleHuntI18n.tr("condition.sky_visible"));
        else if (Boolean.FALSE.equals(c.canSeeSky)) meta.add(CobbleHuntI18n.tr("condition.covered"));
        if (Boolean.TRUE.equals(c.isPokeSnack))
            meta.add(CobbleHuntI18n.tr("condition.poke_snack_only"));
        else if (Boolean.FALSE.equals(c.isPokeSnack))
            meta.add(CobbleHuntI18n.tr("condition.no_poke_snack"));
        if (!c.getMoonPhases().isEmpty()) {
            List<String> phases = new ArrayList<>();
            for (int p : c.getMoonPhases()) phases.add(ContextDisplayFormatter.formatMoonPhase(p));
            meta.add(String.join("/", phases));
        }
        detailFlow.child(CrtTheme.led("  " + String.join(" | ", meta), -6774088));

        List<String> env = new ArrayList<>();
        // Missing sky-light and light bounds show as 0 and 15. Coordinate ranges instead use
        // range(), which shows a missing bound as "…".
        if (c.minSkyLight != null || c.maxSkyLight != null) {
            env.add(CobbleHuntI18n.tr("condition.sky_light",
                    (c.minSkyLight != null ? c.minSkyLight : 0) + "-"
                            + (c.maxSkyLight != null ? c.maxSkyLight : 15)));
        }
        if (c.minLight != null || c.maxLight != null) {
            env.add(CobbleHuntI18n.tr("condition.light",
                    (c.minLight != null ? c.minLight : 0) + "-"
                            + (c.maxLight != null ? c.maxLight : 15)));
        }
        if (c.minY != null || c.maxY != null) env.add(range("Y", c.minY, c.maxY));
        if (c.minX != null || c.maxX != null) env.add(range("X", c.minX, c.maxX));
        if (c.minZ != null || c.maxZ != null) env.add(range("Z", c.minZ, c.maxZ));
        // Free height and depth are shown only in detailed display.
        if (detailedDisplay && (c.minHeight != null || c.maxHeight != null)) {
            env.add(range(CobbleHuntI18n.tr("condition.free_height"), c.minHeight, c.maxHeight));
        }
        if (detailedDisplay && (c.minDepth != null || c.maxDepth != null)) {
            env.add(range(CobbleHuntI18n.tr("condition.depth"), c.minDepth, c.maxDepth));
        }
        if (!env.isEmpty()) {
            detailFlow.child(CrtTheme.led("  " + trim(String.join(" | ", env), 70), -6774088));
        }

        List<String> blocks = new ArrayList<>();
        if (c.neededBaseBlocks != null && !c.neededBaseBlocks.isEmpty()) {
            blocks.add(CobbleHuntI18n.tr("condition.ground", blockCondList(c.neededBaseBlocks)));
        }
        if (c.neededNearbyBlocks != null && !c.neededNearbyBlocks.isEmpty()) {
            blocks.add(CobbleHuntI18n.tr("condition.nearby", blockCondList(c.neededNearbyBlocks)));
        }
        if (c.fluid != null && !c.fluid.isBlank()) {
            blocks.add(CobbleHuntI18n.tr("condition.fluid",
                    ContextDisplayFormatter.blockCondLabel(c.fluid)));
        }
        if (Boolean.TRUE.equals(c.fluidIsSource)) blocks.add(CobbleHuntI18n.tr("condition.fluid_source"));
        if (!blocks.isEmpty()) {
            detailFlow.child(CrtTheme.led("  " + trim(String.join(" | ", blocks), 70), -6774088));
        }
        if (Boolean.TRUE.equals(c.isSlimeChunk))
            detailFlow.child(CrtTheme.led("  " + CobbleHuntI18n.tr("condition.slime_chunk"), CrtTheme.ACCENT));
        if (detailedDisplay && c.markers != null && !c.markers.isEmpty()) {
            detailFlow.child(CrtTheme.led("  " + CobbleHuntI18n.tr("condition.markers",
                    trim(String.join(", ", c.markers), 58)), -6774088));
        }
        if (c.hasFishingOnlyFields()) {
            for (String requirement : fishingConditionParts(c)) {
                detailFlow.child(CrtTheme.led("  " + requirement, CrtTheme.ACCENT));
            }
        }
    }

    /**
     * Order of precedence: the effectiveConditions list, then effectiveCondition, then the
     * conditions list, then condition, then an empty list. Empty lists are skipped so they do not
     * hide a later source.
     */
    private static List<Condition> effectiveConditions(SpawnEntry entry) {
        if (entry.effectiveConditions != null && !entry.effectiveConditions.isEmpty()) {
            return entry.effectiveConditions;
        }
        if (entry.effectiveCondition != null) return List.of(entry.effectiveCondition);
        if (entry.conditions != null && !entry.conditions.isEmpty()) return entry.conditions;
        return entry.condition != null ? List.of(entry.condition) : List.of();
    }

    /**
     * The effective list wins when it is non-empty. Otherwise the single anticondition and the
     * list are merged, single first, and may include nulls, which the caller skips.
     */
    private static List<Condition> effectiveAnticonditions(SpawnEntry entry) {
        if (entry.effectiveAnticonditions != null && !entry.effectiveAnticonditions.isEmpty()) {
            return entry.effectiveAnticonditions;
        }
        List<Condition> out = new ArrayList<>();
        if (entry.anticondition != null) out.add(entry.anticondition);
        if (entry.anticonditions != null) out.addAll(entry.anticonditions);
        return out;
    }

    /**
     * Single-line summary joined with " + ". A null or empty condition reads "always"; a condition
     * whose fields produce no part reads "special". Unlike buildConditionDetails, the moon phase
     * is passed raw and no bound defaults to 0 or 15.
     */
    private static String describeConditionCompact(Condition c) {
        if (c == null || c.isEmpty()) return CobbleHuntI18n.tr("condition.always");
        List<String> parts = new ArrayList<>();
        String biomes = ContextDisplayFormatter.biomeCondList(c.biomes);
        if (!biomes.isBlank()) parts.add(biomes);
        if (c.dimensions != null && !c.dimensions.isEmpty()) {
            parts.add(CobbleHuntI18n.tr("condition.dimension",
                    String.join("/", c.dimensions.stream()
                            .map(ContextDisplayFormatter::dimensionName).toList())));
        }
        if (c.structures != null) {
            for (String structure : c.structures) {
                String label = ContextDisplayFormatter.structureCondLabel(structure);
                if (!label.isBlank()) parts.add(label);
            }
        }
        if (c.timeRange != null && !c.timeRange.isBlank()) {
            parts.add(ContextDisplayFormatter.timeRangeLabel(c.timeRange));
        }
        if (Boolean.TRUE.equals(c.isThundering)) parts.add(CobbleHuntI18n.tr("weather.thunder_lower"));
        else if (Boolean.TRUE.equals(c.isRaining)) parts.add(CobbleHuntI18n.tr("weather.rain_lower"));
        else if (Boolean.FALSE.equals(c.isRaining)) parts.add(CobbleHuntI18n.tr("weather.clear_lower"));
        if (Boolean.TRUE.equals(c.canSeeSky)) parts.add(CobbleHuntI18n.tr("condition.sky_visible_lower"));
        else if (Boolean.FALSE.equals(c.canSeeSky)) parts.add(CobbleHuntI18n.tr("condition.covered_lower"));
        if (!c.getMoonPhases().isEmpty()) parts.add(CobbleHuntI18n.tr("condition.moon_phase", c.moonPhase));
        if (c.minSkyLight != null || c.maxSkyLight != null) {
            parts.add(range(CobbleHuntI18n.tr("condition.sky_light_lower"), c.minSkyLight, c.maxSkyLight));
        }
        if (c.minLight != null || c.maxLight != null) {
            parts.add(range(CobbleHuntI18n.tr("condition.light_lower"), c.minLight, c.maxLight));
        }
        if (c.minY != null || c.maxY != null) parts.add(range("Y", c.minY, c.maxY));
        if (c.minX != null || c.maxX != null) parts.add(range("X", c.minX, c.maxX));
        if (c.minZ != null || c.maxZ != null) parts.add(range("Z", c.minZ, c.maxZ));
        if (c.neededBaseBlocks != null && !c.neededBaseBlocks.isEmpty()) {
            parts.add(CobbleHuntI18n.tr("condition.ground_lower", blockCondList(c.neededBaseBlocks)));
        }
        if (c.neededNearbyBlocks != null && !c.neededNearbyBlocks.isEmpty()) {
            parts.add(CobbleHuntI18n.tr("condition.nearby_lower", blockCondList(c.neededNearbyBlocks)));
        }
        if (c.fluid != null && !c.fluid.isBlank()) parts.add(ContextDisplayFormatter.blockCondLabel(c.fluid));
        if (Boolean.TRUE.equals(c.fluidIsSource)) parts.add(CobbleHuntI18n.tr("condition.fluid_source_lower"));
        if (Boolean.TRUE.equals(c.isSlimeChunk)) parts.add(CobbleHuntI18n.tr("condition.slime_chunk_lower"));
        if (c.markers != null && !c.markers.isEmpty()) {
            parts.add(CobbleHuntI18n.tr("condition.marker", String.join("/", c.markers)));
        }
        if (c.hasFishingOnlyFields()) parts.addAll(fishingConditionParts(c));
        return parts.isEmpty() ? CobbleHuntI18n.tr("condition.special") : String.join(" + ", parts);
    }

    /**
     * Both lure bounds give a range; otherwise a min-only or max-only part is used. Bait and rod
     * items go through fishingItemLabel. The list is never empty, because a generic "fishing only"
     * part is added when nothing else matched.
     */
    private static List<String> fishingConditionParts(Condition c) {
        List<String> parts = new ArrayList<>();
        if (c.minLureLevel != null && c.maxLureLevel != null) {
            parts.add(CobbleHuntI18n.tr("condition.lure_range", c.minLureLevel, c.maxLureLevel));
        } else if (c.minLureLevel != null) {
            parts.add(CobbleHuntI18n.tr("condition.lure_min", c.minLureLevel));
        } else if (c.maxLureLevel != null) {
            parts.add(CobbleHuntI18n.tr("condition.lure_max", c.maxLureLevel));
        }
        if (c.bait != null && !c.bait.isBlank()) {
            parts.add(CobbleHuntI18n.tr("condition.bait_required", fishingItemLabel(c.bait)));
        }
        if (c.rodType != null && !c.rodType.isBlank()) {
            parts.add(CobbleHuntI18n.tr("condition.rod_type",
                    ContextDisplayFormatter.idToLabel(c.rodType)));
        }
        if (c.rod != null && !c.rod.isBlank()) {
            parts.add(CobbleHuntI18n.tr("condition.rod_item", fishingItemLabel(c.rod)));
        }
        if (parts.isEmpty()) parts.add(CobbleHuntI18n.tr("condition.fishing_only"));
        return parts;
    }

    /**
     * A leading "#" is kept and the rest becomes a label; other ids go through itemName. The id
     * must be non-null, which every caller checks.
     */
    private static String fishingItemLabel(String id) {
        if (id.startsWith("#")) return "#" + ContextDisplayFormatter.idToLabel(id.substring(1));
        return ContextDisplayFormatter.itemName(id);
    }

    /**
     * Intervalle formaté via la clé condition.range ; une borne absente s'affiche « … ».
     */
    private static String range(String label, Number min, Number max) {
        // For example, min 10 and no max gives the range key filled with label, "10" and "…".
        return CobbleHuntI18n.tr("condition.range", label,
                min != null ? trimNumber(min) : "…", max != null ? trimNumber(max) : "…");
    }

    /**
     * Whole values print without decimals and others with two localized decimals: 64.0 gives "64",
     * and 2.5 gives "2.50" or "2,50".
     */
    private static String trimNumber(Number number) {
        double value = number.doubleValue();
        return value == Math.rint(value)
                ? Long.toString(Math.round(value))
                : localizedNumber("%.2f", value);
    }

    /**
     * The single rule comes first, then the list; both may be absent, giving an empty list.
     */
    private static List<WeightMultiplierRule> collectRules(SpawnEntry e) {
        List<WeightMultiplierRule> rules = new ArrayList<>();
        if (e.weightMultiplier != null) rules.add(e.weightMultiplier);
        if (e.weightMultipliers != null) rules.addAll(e.weightMultipliers);
        return rules;
    }

    /**
     * Short rule description: only the first structure is named and moon phases are reduced to a
     * generic label. With nothing recognised it reads "conditional". Text longer than 46
     * characters is cut to 45 plus an ellipsis.
     */
    private static String describeRuleCondition(Condition c) {
        if (c == null || c.isEmpty()) return CobbleHuntI18n.tr("condition.always_parenthesized");
        List<String> parts = new ArrayList<>();
        if (c.timeRange != null && !c.timeRange.isBlank())
            parts.add(ContextDisplayFormatter.timeRangeLabel(c.timeRange));
        if (Boolean.TRUE.equals(c.isThundering)) parts.add(CobbleHuntI18n.tr("weather.thunder"));
        else if (Boolean.TRUE.equals(c.isRaining)) parts.add(CobbleHuntI18n.tr("weather.rain"));
        if (c.biomes != null && !c.biomes.isEmpty())
            parts.add(ContextDisplayFormatter.biomeCondList(c.biomes));
        if (c.structures != null && !c.structures.isEmpty())
            parts.add(ContextDisplayFormatter.structureCondLabel(c.structures.get(0)));
        if (!c.getMoonPhases().isEmpty()) parts.add(CobbleHuntI18n.tr("context.moon"));
        if (c.hasFishingOnlyFields()) parts.addAll(fishingConditionParts(c));
        if (parts.isEmpty()) return CobbleHuntI18n.tr("condition.conditional_parenthesized");
        String s = String.join(", ", parts);
        return s.length() > 46 ? s.substring(0, 45) + "…" : s;
    }

    /**
     * Labels keep their first-seen order, with blanks and repeats dropped, so two ids with the
     * same label appear once.
     */
    private static String blockCondList(List<String> conds) {
        List<String> out = new ArrayList<>();
        for (String b : conds) {
            String label = ContextDisplayFormatter.blockCondLabel(b);
            if (!label.isBlank() && !out.contains(label)) out.add(label);
        }
        return String.join(", ", out);
    }

    /**
     * Whole numbers print as integers; other values use two significant digits, so 1.5 gives
     * "1.5", or "1,5" in French.
     */
    private static String trimZero(double d) {
        return d == Math.floor(d) ? String.valueOf((long) d)
                : localizedNumber("%.2g", d);
    }

    /**
     * While a dropdown is open, a click whose point lies outside it closes the dropdown first; the
     * event then continues to the superclass either way.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Un clic hors du menu déroulant le ferme, puis le clic est traité normalement.
        if (activeSpecialBaitDropdown != null
                && !activeSpecialBaitDropdown.isInBoundingBox(mouseX, mouseY)) {
            closeSpecialBaitDropdown();
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // When method_25441() holds, F focuses the search box. The arrow keys always move the
        // selection and are consumed, and Enter switches to the setup tab only when a species is
        // selected; other keys go to the superclass.
        if (method_25441()
                && keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_F) {
            focusSearch();
            return true;
        }
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_UP
                || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN) {
            moveSpeciesSelection(keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN ? 1 : -1);
            return true;
        }
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER
                && selectedKey != null) {
            setTab(TAB_SETUP);
            lastSig = "";
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * The selection wraps around with floorMod: index 0 with delta -1 in a list of five gives 4. A
     * selection missing from filtered restarts at index 0.
     */
    private void moveSpeciesSelection(int delta) {
        if (filtered.isEmpty()) return;
        int current = filtered.indexOf(selectedKey);
        int next = current < 0 ? 0 : Math.floorMod(current + delta, filtered.size());
        selectSpecies(filtered.get(next));
    }

    /**
     * Focus is requested only while the search box is attached to the tree.
     */
    private void focusSearch() {
        if (searchBox != null && searchBox.hasParent()) {
            searchBox.focusHandler().focus(
                    searchBox, Component.FocusSource.KEYBOARD_CYCLE);
        }
    }

    /**
     * Each call: ends an expired recalculation cooldown, applies the pending search focus,
     * rebuilds the detail when the signature changed, refreshes the deepening label text, calls
     * the superclass, then tracks structure hover, pumps preview uploads and draws the preview
     * above everything.
     */
    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        if (setupRecalculationFeedbackUntil != 0L
                && System.currentTimeMillis() >= setupRecalculationFeedbackUntil) {
            setupRecalculationFeedbackUntil = 0L;
            rebuildConfigPanel();
        }
        if (focusSearchOnNextRender) {
            focusSearchOnNextRender = false;
            focusSearch();
        }
        // Reconstruit le détail seulement si la signature a changé et qu'aucun menu
        // déroulant n'est ouvert.
        String sig = signature();
        // refreshDetail would close an open dropdown, so rebuilds wait until it is gone.
        if (!sig.equals(lastSig) && activeSpecialBaitDropdown == null) {
            lastSig = sig;
            refreshDetail();
        }
        // With a known total the text shows "completed / total", otherwise the analysed count when
        // it is above zero. The label is set only when the text actually changes.
        if (searchProgressLabel != null && selectedKey != null) {
            OptimizationProgress progress = CobbleHuntClient.BEST_SETUP_CACHE
                    .getProgress(selectedKey, currentOptions(), spawnMethod);
            String text = CobbleHuntI18n.tr("setup.deepening") + dots()
                    + " " + progressPhaseLabel(progress.phase());
            if (progress.total() > 0) {
                text += " · " + progress.completed() + " / " + progress.total();
            } else if (progress.completed() > 0) {
                text += " · " + CobbleHuntI18n.tr("setup.analyzed", progress.completed());
            }
            if (!text.equals(lastSearchProgressText)) {
                lastSearchProgressText = text;
                searchProgressLabel.text(class_2561.method_43470(text));
            }
        }
        // The preview is drawn after the superclass so it covers the widgets.
        super.method_25394(ctx, mouseX, mouseY, delta);
        updateStructureHover(mouseX, mouseY);
        if (CobbleHuntClient.STRUCTURE_PREVIEWS != null) {
            CobbleHuntClient.STRUCTURE_PREVIEWS.pumpUploads();
        }
        renderStructurePreview(ctx, mouseX, mouseY);
    }

    /**
     * Rows without a structure id are not tracked, so they get no preview on hover.
     */
    private void configureStructurePreview(FlowLayout row, String structureId) {
        if (structureId == null || structureId.isBlank()) return;
        structurePreviewRow = row;
        structurePreviewRowId = structureId;
    }

    /**
     * The hover start time resets only when the hovered id changes, so moving within the same row
     * keeps the timer running. Leaving the row clears the id and restores a blank surface.
     */
    private void updateStructureHover(int mouseX, int mouseY) {
        boolean hovering = structurePreviewRow != null && structurePreviewRow.hasParent()
                && structurePreviewRowId != null
                && structurePreviewRow.isInBoundingBox(mouseX, mouseY);
        if (hovering) {
            structurePreviewRow.surface(CrtTheme.rowHover());
            if (!structurePreviewRowId.equals(hoveredStructureId)) {
                hoveredStructureId = structurePreviewRowId;
                structureHoverStartedAt = System.currentTimeMillis();
            }
            return;
        }
        if (structurePreviewRow != null) structurePreviewRow.surface(Surface.BLANK);
        hoveredStructureId = null;
    }

    /**
     * For the first 300 ms of hover the cache is only peeked, so sweeping across the row starts no
     * load; after that, getOrRequest is used. States other than READY draw a two-line text tooltip
     * with the status and the structure id.
     */
    private void renderStructurePreview(class_332 ctx, int mouseX, int mouseY) {
        if (hoveredStructureId == null || CobbleHuntClient.STRUCTURE_PREVIEWS == null) return;
        boolean mayStartRequest = System.currentTimeMillis() - structureHoverStartedAt >= 300L;
        StructurePreviewCache.State state = mayStartRequest
                ? CobbleHuntClient.STRUCTURE_PREVIEWS.getOrRequest(hoveredStructureId)
                : CobbleHuntClient.STRUCTURE_PREVIEWS.peek(hoveredStructureId);
        if (state.status() != StructurePreviewCache.Status.READY || state.preview() == null) {
            String status = switch (state.status()) {
                case LOADING -> CobbleHuntI18n.tr(mayStartRequest
                        ? "structure_preview.loading" : "structure_preview.waiting");
                case MISSING -> CobbleHuntI18n.tr("structure_preview.missing");
                case FAILED -> CobbleHuntI18n.tr("structure_preview.failed");
                case READY -> "";
            };
            ctx.method_51434(class_310.method_1551().field_1772, List.of(
                    class_2561.method_43470(status),
                    class_2561.method_43470(hoveredStructureId)), mouseX, mouseY);
            return;
        }
        StructurePreviewCache.Preview preview = state.preview();
        // The image box side is the screen height minus 48, clamped to 96..180, and the scale
        // keeps the aspect ratio. For example, at height 300 a 64x32 preview scales by 180/64 =
        // 2.8125 to 180x90, giving a card 188 wide and 113 high.
        int maxImageSize = Math.min(180, Math.max(96, ctx.method_51443() - 48));
        double scale = Math.min((double) maxImageSize / preview.width(),
                (double) maxImageSize / preview.height());
        int imageWidth = Math.max(1, (int) Math.round(preview.width() * scale));
        int imageHeight = Math.max(1, (int) Math.round(preview.height() * scale));
        int cardWidth = Math.max(imageWidth + 8, 176);
        int cardHeight = imageHeight + 23;
        // The card goes right of and below the cursor, flips to the left when it would overflow,
        // is clamped to a 4-pixel margin, and moves up when it would pass the bottom.
        int x = mouseX + 14;
        if (x + cardWidth > ctx.method_51421() - 4) x = mouseX - cardWidth - 14;
        x = Math.max(4, Math.min(x, ctx.method_51421() - cardWidth - 4));
        int y = mouseY + 12;
        if (y + cardHeight > ctx.method_51443() - 4) y = ctx.method_51443() - cardHeight - 4;
        y = Math.max(4, y);
        int imageX = x + (cardWidth - imageWidth) / 2;
        int imageY = y + 17;

        ctx.method_51448().method_22903();
        // Au-dessus du panneau et des rangées de détail déjà rendus par OWO.
        ctx.method_51448().method_46416(0f, 0f, 500f);
        ctx.method_25294(x - 2, y - 2, x + cardWidth + 2, y + cardHeight + 2,
                0xAA000000);
        ctx.method_25294(x, y, x + cardWidth, y + cardHeight, CrtTheme.DEEP);
        ctx.method_25294(x, y, x + cardWidth, y + 1, -22195);
        ctx.method_25294(x, y + cardHeight - 1, x + cardWidth, y + cardHeight, CrtTheme.BORDER);
        ctx.method_25294(x, y, x + 1, y + cardHeight, CrtTheme.BORDER);
        ctx.method_25294(x + cardWidth - 1, y, x + cardWidth, y + cardHeight, CrtTheme.BORDER);
        ctx.method_51433(class_310.method_1551().field_1772,
                trim(hoveredStructureId, 30), x + 5, y + 5, -6774088, false);
        ctx.method_25293(preview.textureId(), imageX, imageY, imageWidth, imageHeight,
                0f, 0f, preview.width(), preview.height(), preview.width(), preview.height());
        ctx.method_51448().method_22909();
    }

    /**
     * On the setup tab the signature covers everything that changes what is drawn: key, method,
     * indices, options hash, toggles, both feedback windows, result identity, and search state.
     * While the result is pending it also includes the phase, the completed count and a 400 ms
     * animation step, so the dots move. Other tabs use only key, tab and display mode.
     */
    private String signature() {
        String key = selectedKey == null ? "-" : selectedKey;
        if (tab == TAB_SETUP && selectedKey != null) {
            SearchOptions options = currentOptions();
            var result = CobbleHuntClient.BEST_SETUP_CACHE
                    .getOrRequest(selectedKey, options, spawnMethod);
            boolean ready = result != null;
            OptimizationProgress progress = CobbleHuntClient.BEST_SETUP_CACHE
                    .getProgress(selectedKey, options, spawnMethod);
            return key + "|setup|" + spawnMethod + "|" + setupIndex
                    + "|" + tradeoffIndex + "|" + options.hashCode()
                    + "|" + showDiagnostics + "|" + detailedDisplay
                    + "|" + (System.currentTimeMillis() < copyFeedbackUntil)
                    + "|" + System.identityHashCode(result)
                    + "|" + CobbleHuntClient.BEST_SETUP_CACHE.searchState(selectedKey, options, spawnMethod)
                    + "|" + (System.currentTimeMillis() < diagnosticCopyFeedbackUntil)
                    + "|" + (ready ? "R" : "P" + progress.phase()
                    + progress.completed() + (System.currentTimeMillis() / 400) % 4);
        }
        // Favorite toggles on the spawns tab do not change this value; they rely on favoriteRow
        // clearing lastSig.
        return key + "|" + tab + "|" + detailedDisplay;
    }

    /**
     * Data is loaded only when both databases report zero species; if either already has data,
     * nothing is reloaded.
     */
    private void ensureData() {
        if (CobbleHuntClient.SPAWN_DB.getSpeciesCount() != 0
                || CobbleHuntClient.SPECIES_DB.getSpeciesCount() != 0) return;
        CobbleHuntClient.tryLoadDataIfEmpty();
    }

    // ---- Helpers ------------------------------------------------------------

    private static String bucketLabel(String bucket) {
        // The bucket is normalised, then its key is looked up with underscores. For example, "
        // Ultra_Rare " becomes "ultra-rare", is looked up as "bucket.ultra_rare", and falls back
        // to "ULTRA-RARE". A null bucket gives the key "bucket." and an empty fallback.
        String b = bucket == null ? "" : bucket.trim().toLowerCase(Locale.ROOT)
                .replace('_', '-');
        return CobbleHuntI18n.trOr("bucket." + b.replace('-', '_'),
                b.toUpperCase(Locale.ROOT));
    }

    /**
     * Base button used by every option and tab button: a click runs the action and consumes the
     * event.
     */
    private FlowLayout pillButton(String text, Runnable onClick) {
        FlowLayout btn = hflow(Sizing.content(), Sizing.content());
        btn.padding(Insets.of(2, 2, 5, 5));
        btn.surface(Surface.flat(CrtTheme.PANEL).and(Surface.outline(CrtTheme.BORDER)));
        btn.cursorStyle(CursorStyle.HAND);
        btn.child(CrtTheme.led(text, -1446412));
        btn.mouseDown().subscribe((mx, my, b) -> { onClick.run(); return true; });
        return btn;
    }

    private FlowLayout section(String title) {
        FlowLayout s = hflow(Sizing.fill(100), Sizing.content());
        s.margins(Insets.top(2));
        s.child(CrtTheme.led(title, -6774088));
        return s;
    }

    /**
     * When any tooltip line starts with " • ", the row becomes a ColumnTooltipRow that receives
     * the lines itself; otherwise they become an ordinary tooltip. The value is cut to 52
     * characters and styled with class_124.field_1073 when underline is set.
     */
    private FlowLayout kvRow(String label, String value, int valueColor,
            List<String> tooltipLines, boolean underline) {
        boolean columnList = tooltipLines != null && tooltipLines.stream()
                .anyMatch(line -> line.startsWith(" • "));
        FlowLayout row = columnList
                ? new ColumnTooltipRow(tooltipLines)
                : hflow(Sizing.fill(100), Sizing.content());
        row.gap(6);
        FlowLayout labelCell = hflow(Sizing.fixed(96), Sizing.content());
        labelCell.child(CrtTheme.led(label, -6774088));
        row.child(labelCell);
        class_5250 valueText = class_2561.method_43470(trim(value, 52));
        if (underline) valueText.method_27692(class_124.field_1073);
        row.child(CrtTheme.led(valueText, valueColor));
        if (!columnList && tooltipLines != null && !tooltipLines.isEmpty()) {
            row.tooltip(tooltipLines.stream().map(class_2561::method_43470).toList());
        }
        return row;
    }

    private static FlowLayout vflow(Sizing h, Sizing v) {
        return Containers.verticalFlow(h, v);
    }

    private static FlowLayout hflow(Sizing h, Sizing v) {
        return Containers.horizontalFlow(h, v);
    }

    /**
     * The text is measured each time it is drawn, using the component's current width. When it
     * does not fit, it is cut with method_27523 to the width minus the ellipsis and the ellipsis
     * is appended, so the line follows layout changes.
     */
    private static FlowLayout fittedLine(String text, int color) {
        String value = text == null ? "" : text;
        FlowLayout line = hflow(Sizing.expand(), Sizing.fixed(9));
        line.surface((ctx, component) -> {
            class_327 font = class_310.method_1551().field_1772;
            int available = Math.max(0, component.width());
            String rendered = value;
            if (font.method_1727(value) > available) {
                String ellipsis = "…";
                rendered = font.method_27523(
                        value, Math.max(0, available - font.method_1727(ellipsis)))
                        + ellipsis;
            }
            ctx.method_51433(font, rendered, component.x(), component.y(), color, false);
        });
        return line;
    }

    /**
     * Every vertical scroll area on this screen goes through this helper, so all of them share the
     * scrollbar click handling below.
     */
    private static <C extends Component> ScrollContainer<C> safeVerticalScroll(
            Sizing horizontalSizing, Sizing verticalSizing, C child) {
        return new SafeVerticalScrollContainer<>(horizontalSizing, verticalSizing, child);
    }

    /**
     * A vertical scroll container whose clicks on the scrollbar are consumed before the base class
     * handles them.
     */
    @Environment(EnvType.CLIENT)
    private static final class SafeVerticalScrollContainer<C extends Component>
            extends ScrollContainer<C> {

        private SafeVerticalScrollContainer(
                Sizing horizontalSizing, Sizing verticalSizing, C child) {
            super(ScrollContainer.ScrollDirection.VERTICAL, horizontalSizing, verticalSizing, child);
        }

        @Override
        public boolean onMouseDown(double mouseX, double mouseY, int button) {
            // The received coordinates are offset by x() and y() before the scrollbar test; a hit
            // returns true without calling the superclass.
            if (isInScrollbar(x() + mouseX, y() + mouseY)) return true;
            return super.onMouseDown(mouseX, mouseY, button);
        }
    }

    /**
     * An item icon whose tooltip is regenerated from its stack every time it is drawn, rather than
     * fixed once at construction.
     */
    @Environment(EnvType.CLIENT)
    private static final class DynamicTooltipItemComponent extends ItemComponent {

        private DynamicTooltipItemComponent(class_1799 stack) {
            super(stack);
            setTooltipFromStack(true);
        }

        @Override
        public void drawTooltip(
                OwoUIDrawContext context,
                int mouseX,
                int mouseY,
                float partialTicks,
                float delta) {
            // Recalcule le tooltip depuis la pile avant chaque affichage.
            updateTooltipForStack();
            super.drawTooltip(context, mouseX, mouseY, partialTicks, delta);
        }
    }

    /**
     * Returns the empty stack for a null or blank id, an id that method_12829 cannot parse, or a
     * lookup that gives null or field_8162; otherwise a new one-item stack.
     */
    private static class_1799 itemStackFor(String id) {
        if (id == null || id.isBlank()) return class_1799.field_8037;
        class_2960 rl = class_2960.method_12829(id);
        if (rl == null) return class_1799.field_8037;
        class_1792 item = class_7923.field_41178.method_10223(rl);
        if (item == null || item == class_1802.field_8162) return class_1799.field_8037;
        return new class_1799(item);
    }

    /**
     * Puts one space between characters, for example "12%" becomes "1 2 %"; an empty string stays
     * empty.
     */
    private static String spaced(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (i > 0) sb.append(' ');
            sb.append(s.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Cycles through 0 to 3 dots, changing every 400 ms, so the cycle repeats every 1.6 seconds.
     */
    private static String dots() {
        int n = (int) ((System.currentTimeMillis() / 400) % 4);
        return ".".repeat(n);
    }

    /**
     * Strings longer than max keep max - 1 characters plus an ellipsis, so "Charizard" with max 5
     * gives "Char…"; a max of 0 or 1 gives just "…".
     */
    private static String trim(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, Math.max(0, max - 1)) + "…";
    }
}
