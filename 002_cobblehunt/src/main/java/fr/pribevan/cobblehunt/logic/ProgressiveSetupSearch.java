/*
 * Drives a setup search for one target in two passes and hands each pass's result to a
 * caller-supplied consumer. The budgeted first pass runs only while no result exists yet, and the
 * exhaustive pass always follows it. Both passes pass the same session object to the optimizer.
 * The result and state fields are volatile so that other threads can poll them while run executes.
 */
package fr.pribevan.cobblehunt.logic;

import java.util.function.Consumer;

/** Two-pass setup search: a budgeted first pass followed by an exhaustive pass. */
public final class ProgressiveSetupSearch {

    public enum State { INITIAL, DEEPENING, PAUSED, COMPLETE, FAILED }

    private final CombinedOptimizer optimizer;
    private final String target;
    private final int topContexts;
    private final boolean allowDuplicates;
    private final SearchOptions options;
    private final SpawnMethod method;
    private final SearchBudget initialBudget;
    /**
     * Created once per search and passed to every computeBest call, so both passes reuse the same
     * session.
     */
    private final CombinedOptimizer.SearchSession session =
        new CombinedOptimizer.SearchSession();

    /**
     * Volatile so that a thread calling result() or state() sees the latest write made by the
     * thread inside run().
     */
    private volatile CombinedOptimizer.CombinedResult result;
    private volatile State state = State.INITIAL;

    public ProgressiveSetupSearch(CombinedOptimizer optimizer, String target,
                                  int topContexts, boolean allowDuplicates,
                                  SearchOptions options, SpawnMethod method) {
        this(optimizer, target, topContexts, allowDuplicates, options, method,
            SearchBudget.initial());
    }

    ProgressiveSetupSearch(CombinedOptimizer optimizer, String target,
                           int topContexts, boolean allowDuplicates,
                           SearchOptions options, SpawnMethod method,
                           SearchBudget initialBudget) {
        this.optimizer = optimizer;
        this.target = target;
        this.topContexts = topContexts;
        this.allowDuplicates = allowDuplicates;
        this.options = options;
        this.method = method;
        this.initialBudget = initialBudget;
    }

    /** Runs the initial pass if no result exists yet, then the exhaustive pass; no-op once complete. */
    public void run(
        OptimizationProgress.Listener progress,
        Consumer<CombinedOptimizer.CombinedResult> publish
    ) {
        // After completion a repeated run does nothing and publishes nothing.
        if (state == State.COMPLETE) return;
        // A result can already exist when an earlier run threw during the exhaustive pass; the
        // budgeted pass is then skipped and only the exhaustive pass is retried.
        if (result == null) {
            try {
                compute(initialBudget, progress, publish);
            } catch (SearchWorkLimit.Reached ignored) {
                // The initial pass hit its limit; the exhaustive pass below still runs.
            }
        }
        // If the exhaustive compute below throws, state stays DEEPENING and result keeps the first
        // pass's value.
        state = State.DEEPENING;
        compute(SearchBudget.exhaustive(), progress, publish);
        state = State.COMPLETE;
    }

    private void compute(
        SearchBudget budget,
        OptimizationProgress.Listener progress,
        Consumer<CombinedOptimizer.CombinedResult> publish
    ) {
        var next = optimizer.computeBest(
            target, topContexts, allowDuplicates, options, progress,
            method, budget, session
        );
        // The result is stored before it is published, so a consumer that calls result() sees the
        // value it just received.
        result = next;
        publish.accept(next);
    }

    /**
     * True when the result carries either partial-coverage diagnostic code; a null result counts
     * as not limited.
     */
    public static boolean isSearchLimited(CombinedOptimizer.CombinedResult result) {
        return result != null && result.diagnostics().stream().anyMatch(diagnostic ->
            "PARTIAL_COVERAGE".equals(diagnostic.code())
                || "PARTIAL_BAIT_COVERAGE".equals(diagnostic.code())
        );
    }

    public CombinedOptimizer.CombinedResult result() {
        return result;
    }

    public State state() {
        return state;
    }
}
