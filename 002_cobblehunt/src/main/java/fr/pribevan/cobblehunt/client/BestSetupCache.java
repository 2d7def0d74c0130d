/*
 * Returns best-setup results to the UI without blocking, and computes missing ones on a single
 * background worker. getOrRequest returns whatever is already published; otherwise it schedules a
 * task. The task first tries the disk cache. If that misses, it runs or resumes a
 * ProgressiveSetupSearch, and that search publishes intermediate results and progress as it goes.
 * A generation counter, bumped by invalidate, and a per-task id let every stale task detect that
 * it is outdated. All decisions about whether a task is still current are made while holding the
 * pending map's monitor. focus cancels work for other queries and marks those with partial results
 * PAUSED, so a later read resumes them.
 */
package fr.pribevan.cobblehunt.client;

import fr.pribevan.cobblehunt.CobbleHuntMod;
import fr.pribevan.cobblehunt.config.BaitScoringConfig;
import fr.pribevan.cobblehunt.config.CobbleHuntConfig;
import fr.pribevan.cobblehunt.logic.CombinedOptimizer;
import fr.pribevan.cobblehunt.logic.OptimizationProgress;
import fr.pribevan.cobblehunt.logic.PersistentSetupCache;
import fr.pribevan.cobblehunt.logic.ProgressiveSetupSearch;
import fr.pribevan.cobblehunt.logic.SearchOptions;
import fr.pribevan.cobblehunt.logic.SpawnMethod;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Cache client-side non-bloquant des meilleurs setups.
 *
 * L'UI demande un résultat immédiat et ne reçoit une valeur que si elle existe
 * déjà. Les calculs plus approfondis sont planifiés en arrière-plan dans un
 * thread dédié, puis publiés via la prochaine lecture depuis l'UI.
 */
@Environment(EnvType.CLIENT)
public class BestSetupCache {
    /**
     * Once this many results are published, publish evicts one entry: whichever key the map's
     * iteration yields first, not the oldest.
     */
    private static final int MAX_CACHE_ENTRIES = 128;
    /**
     * Example: a failure at t=1000 ms makes getOrRequest return null without rescheduling until
     * t=6000 ms.
     */
    private static final long FAILURE_COOLDOWN_MS = 5_000L;

    private final ConcurrentHashMap<Query, CombinedOptimizer.CombinedResult> cache = new ConcurrentHashMap<>();
    /**
     * Holds at most one in-flight task per query; its monitor also guards every check-then-publish
     * step.
     */
    private final ConcurrentHashMap<Query, Pending> pending = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Query, Failure> failures = new ConcurrentHashMap<>();
    /**
     * Queries absent here are reported as queued by getProgress.
     */
    private final ConcurrentHashMap<Query, OptimizationProgress> progress = new ConcurrentHashMap<>();
    /**
     * Tasks capture this value at scheduling time; once invalidate increments it, they stop
     * publishing anything.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Each task has a unique id, so a finishing task removes its own Pending entry and never a
     * newer replacement for the same query.
     */
    private final AtomicLong taskIds = new AtomicLong();
    /**
     * Records the state a run ended in; a PAUSED entry makes getOrRequest reschedule the query on
     * its next read.
     */
    private final ConcurrentHashMap<Query, ProgressiveSetupSearch.State> searchStates = new ConcurrentHashMap<>();
    /**
     * Only one search is kept. A rescheduled query with the same generation continues this search
     * instead of starting over. It is cleared on completion, failure, invalidate, or focus on
     * another query.
     */
    private volatile ActiveSearch activeSearch;
    /**
     * The optimizer is built at most once per generation and shared by that generation's tasks.
     */
    private volatile OptimizerState optimizerState;
    private final Supplier<CombinedOptimizer> optimizerFactory;
    /**
     * Stays null until configurePersistence runs; persistentKey then returns null and the disk is
     * never touched.
     */
    private PersistentSetupCache diskCache;
    private Supplier<String> fingerprintFactory;
    /**
     * A null value disables disk reads and writes for every query.
     */
    private volatile String persistentServer;
    private volatile FingerprintState fingerprintState;
    /**
     * Set by forceRecalculation: disk loads are skipped, but completed results are still saved.
     * Only a change of server clears it.
     */
    private volatile boolean bypassDiskReads;

    /**
     * One daemon worker with a 64-slot queue. AbortPolicy makes a full queue throw
     * RejectedExecutionException, which schedule records as a failure.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(
        1, 1,
        0L, TimeUnit.MILLISECONDS,
        new ArrayBlockingQueue<>(64),
        runnable -> {
            Thread thread = new Thread(runnable, "CobbleHunt-BestSetup");
            thread.setDaemon(true);
            return thread;
        },
        new ThreadPoolExecutor.AbortPolicy());

    /**
     * The optimizer is built from the client's shared databases only when a worker first asks
     * optimizerFor for one.
     */
    public BestSetupCache() {
        this(() -> new CombinedOptimizer(CobbleHuntClient.SPAWN_DB,
            CobbleHuntClient.BAIT_DB, CobbleHuntClient.SPECIES_DB,
            CobbleHuntClient.TAG_DB,
            SurfacePlatformBlockDetector.analysisBlockIds(),
            FloorBlockDetector.blockIds()));
    }

    /**
     * Lets another optimizer source be supplied in place of the default databases.
     */
    BestSetupCache(Supplier<CombinedOptimizer> optimizerFactory) {
        this.optimizerFactory = optimizerFactory;
    }

    /**
     * Must run before any disk use, because persistentKey relies on both fields being set.
     */
    void configurePersistence(Path directory, Supplier<String> fingerprintFactory) {
        this.diskCache = new PersistentSetupCache(directory);
        this.fingerprintFactory = fingerprintFactory;
    }

    /**
     * Switching to a different server clears the disk-read bypass; setting the same server keeps
     * it. Either way every result is dropped.
     */
    void setPersistentServer(String server) {
        if (!Objects.equals(persistentServer, server)) {
            bypassDiskReads = false;
        }
        persistentServer = server;
        invalidate();
    }

    /**
     * The next computations ignore stored disk results and overwrite them when they complete.
     */
    public void forceRecalculation() {
        bypassDiskReads = true;
        invalidate();
    }

    public CombinedOptimizer.CombinedResult getOrRequest(String displayKey) {
        return getOrRequest(displayKey, SearchOptions.defaults(), SpawnMethod.POKE_SNACK);
    }

    public CombinedOptimizer.CombinedResult getOrRequest(String displayKey, SearchOptions options) {
        return getOrRequest(displayKey, options, SpawnMethod.POKE_SNACK);
    }

    /**
     * Returns a published result or null. A null return schedules work unless a failure for this
     * query is under five seconds old. An empty or null key returns null and schedules nothing.
     */
    public CombinedOptimizer.CombinedResult getOrRequest(String displayKey, SearchOptions options,
                                                         SpawnMethod method) {
        Query query = query(displayKey, options, method);
        if (query.displayKey().isEmpty()) return null;

        CombinedOptimizer.CombinedResult cached = cache.get(query);
        if (cached != null) {
            // A cached but paused query is resumed on read; schedule does nothing if it is already
            // pending.
            if (searchStates.get(query) == ProgressiveSetupSearch.State.PAUSED) {
                schedule(query);
            }
            return cached;
        }

        Failure failure = failures.get(query);
        if (failure != null && System.currentTimeMillis() - failure.at < FAILURE_COOLDOWN_MS) {
            return null;
        }
        // Removes only the failure just read, so a newer one recorded meanwhile survives.
        failures.remove(query, failure);

        schedule(query);
        return null;
    }

    private void schedule(Query query) {
        // Checking pending and inserting into it under one lock prevents two tasks for the same
        // query.
        synchronized (pending) {
            if (pending.containsKey(query)) return;
            long requestedGeneration = generation.get();
            long taskId = taskIds.incrementAndGet();
            // A FutureTask lets focus and invalidate cancel with interruption, which isCurrent
            // then sees on the worker thread.
            FutureTask<Void> task = new FutureTask<>(() -> {
                computeAndStore(query, requestedGeneration, taskId);
                return null;
            });
            // Progress is set before execution, so the UI shows the query as queued even while the
            // worker is busy elsewhere.
            progress.put(query, OptimizationProgress.queued());
            pending.put(query, new Pending(requestedGeneration, taskId, task));
            try {
                executor.execute(task);
            } catch (RejectedExecutionException error) {
                // On rejection, only this task's entry is removed. recordFailure then skips the
                // failure if the generation has already moved on.
                pending.computeIfPresent(query, (k, value) -> value.taskId == taskId ? null : value);
                recordFailure(query, error, requestedGeneration);
            }
        }
    }

    /**
     * Works in stages: disk lookup, then optimizer, then search run, then saving the final state.
     * Each stage rechecks isCurrent under the pending lock before publishing, so cancelled or
     * outdated tasks leave no trace.
     */
    private void computeAndStore(Query query, long requestedGeneration, long taskId) {
        try {
            // May throw CancellationException if an invalidate lands while the fingerprint is
            // being computed; that ends the task silently.
            String diskKey = persistentKey(query, requestedGeneration);
            CombinedOptimizer.CombinedResult restored = diskKey == null || bypassDiskReads
                ? null : diskCache.load(diskKey);
            synchronized (pending) {
                if (!isCurrent(query, requestedGeneration, taskId)) return;
                if (restored != null) {
                    publish(query, restored);
                    searchStates.put(query, ProgressiveSetupSearch.State.COMPLETE);
                    progress.remove(query);
                    CobbleHuntMod.LOG.debug("[CobbleHunt] Setup restauré du cache disque pour {}",
                        query.displayKey());
                    return;
                }
            }
            // Built outside the pending lock; optimizerFor synchronizes on this object instead.
            CombinedOptimizer optimizer = optimizerFor(requestedGeneration);
            final ProgressiveSetupSearch search;
            synchronized (pending) {
                if (!isCurrent(query, requestedGeneration, taskId)) return;
                ActiveSearch active = activeSearch;
                // Same query and generation means a paused search is being resumed, so its
                // progress is kept.
                if (active != null && active.generation == requestedGeneration
                    && active.query.equals(query)) {
                    search = active.search;
                } else {
                    search = new ProgressiveSetupSearch(optimizer, query.displayKey(),
                        query.topContexts(), query.allowDuplicates(), query.options(), query.method());
                    activeSearch = new ActiveSearch(query, requestedGeneration, search);
                }
            }
            // Progress updates and each result the search hands back are applied only while this
            // task is still current; later results overwrite earlier ones in the cache.
            search.run(value -> {
                synchronized (pending) {
                    if (isCurrent(query, requestedGeneration, taskId)) {
                        progress.put(query, value);
                    }
                }
            }, result -> {
                synchronized (pending) {
                    if (!isCurrent(query, requestedGeneration, taskId)) return;
                    publish(query, result);
                }
            });
            // A state other than COMPLETE keeps activeSearch, so rescheduling this query continues
            // it.
            synchronized (pending) {
                if (isCurrent(query, requestedGeneration, taskId)) {
                    searchStates.put(query, search.state());
                    progress.remove(query);
                    if (search.state() == ProgressiveSetupSearch.State.COMPLETE) {
                        activeSearch = null;
                    }
                }
            }
            // Only complete results are written to disk, and only if no invalidate or focus has
            // overtaken this task.
            if (diskKey != null
                && search.state() == ProgressiveSetupSearch.State.COMPLETE
                && isCurrent(query, requestedGeneration, taskId)) {
                diskCache.save(diskKey, search.result());
            }
        } catch (CancellationException ignored) {
        } catch (Throwable error) {
            // Unexpected errors mark the query FAILED and start the five-second cooldown, but only
            // for a current task.
            synchronized (pending) {
                if (isCurrent(query, requestedGeneration, taskId)) {
                    searchStates.put(query, ProgressiveSetupSearch.State.FAILED);
                    activeSearch = null;
                    recordFailure(query, error, requestedGeneration);
                }
            }
        } finally {
            // Runs on every exit path, including cancellation, so the query can be scheduled
            // again.
            pending.computeIfPresent(query, (k, value) -> value.taskId == taskId ? null : value);
        }
    }

    /**
     * Replacing an existing key never evicts. Otherwise, at 128 entries, one victim loses its
     * result, progress, failure and state together, and the new query makes the count 128 again.
     */
    private void publish(Query query, CombinedOptimizer.CombinedResult result) {
        if (cache.size() >= MAX_CACHE_ENTRIES && !cache.containsKey(query)) {
            Query victim = cache.keySet().stream().findFirst().orElse(null);
            if (victim != null) {
                cache.remove(victim);
                progress.remove(victim);
                failures.remove(victim);
                searchStates.remove(victim);
            }
        }
        cache.put(query, result);
        failures.remove(query);
    }

    /**
     * Returns null when there is no disk cache or server, or when the options carry a location.
     * Null means compute without the disk.
     */
    private String persistentKey(Query query, long requestedGeneration) {
        String server = persistentServer;
        if (diskCache == null || server == null
                || query.options().location() != null) return null;
        try {
            FingerprintState state = fingerprintState;
            // The fingerprint is computed once per generation and reused by later tasks of the
            // same generation.
            if (state == null || state.generation != requestedGeneration) {
                state = new FingerprintState(requestedGeneration, fingerprintFactory.get());
                // A fingerprint computed across an invalidate is discarded rather than stored for
                // the new generation.
                if (generation.get() != requestedGeneration) {
                    throw new CancellationException();
                }
                fingerprintState = state;
            }
            return PersistentSetupCache.key(server, state.fingerprint,
                query.displayKey(), query.options(), query.method(),
                query.topContexts(), query.allowDuplicates());
        } catch (CancellationException cancelled) {
            throw cancelled;
        } catch (RuntimeException error) {
            CobbleHuntMod.LOG.warn("[CobbleHunt] Cache disque indisponible, calcul normal : {}",
                error.toString());
            return null;
        }
    }

    /**
     * A task is current when it has not been interrupted, its generation is the live one, and the
     * pending entry for its query still carries its task id.
     */
    private boolean isCurrent(Query query, long requestedGeneration, long taskId) {
        Pending task = pending.get(query);
        return !Thread.currentThread().isInterrupted()
            && generation.get() == requestedGeneration
            && task != null && task.taskId == taskId;
    }

    /**
     * A pending query is DEEPENING if a result is already shown and INITIAL if not. A non-pending
     * query reports its stored state, or PAUSED when it has none.
     */
    public ProgressiveSetupSearch.State searchState(String key, SearchOptions options,
                                                    SpawnMethod method) {
        Query query = query(key, options, method);
        if (pending.containsKey(query)) {
            return cache.containsKey(query)
                ? ProgressiveSetupSearch.State.DEEPENING
                : ProgressiveSetupSearch.State.INITIAL;
        }
        return searchStates.getOrDefault(
            query, ProgressiveSetupSearch.State.PAUSED);
    }

    /**
     * Failures from an older generation are ignored, so they cannot block a freshly invalidated
     * query.
     */
    private void recordFailure(Query query, Throwable error, long requestedGeneration) {
        if (generation.get() != requestedGeneration) return;
        // Exceptions without a message are reported by their simple class name.
        String message = error.getMessage() != null
            ? error.getMessage()
            : error.getClass().getSimpleName();
        failures.put(query, new Failure(System.currentTimeMillis(), message));
        progress.remove(query);
        CobbleHuntMod.LOG.error("[CobbleHunt] Échec du calcul de setup pour {}",
            query.displayKey(), error);
    }

    public void focus(String displayKey, SearchOptions options) {
        focus(displayKey, options, SpawnMethod.POKE_SNACK);
    }

    /**
     * Cancels every pending query except the wanted one. Queries that already have results become
     * PAUSED so a later read resumes them. A kept activeSearch belonging to another query is
     * dropped, so that query restarts its search when resumed.
     */
    public void focus(String displayKey, SearchOptions options,
                      SpawnMethod method) {
        Query wanted = query(displayKey, options, method);
        synchronized (pending) {
            ActiveSearch active = activeSearch;
            if (active != null && !active.query.equals(wanted)) {
                activeSearch = null;
            }
            for (Map.Entry<Query, Pending> entry : pending.entrySet()) {
                if (!entry.getKey().equals(wanted)) {
                    entry.getValue().future.cancel(true);
                    // Conditional remove, so an entry replaced in the meantime is left alone.
                    pending.remove(entry.getKey(), entry.getValue());
                    progress.remove(entry.getKey());
                    if (cache.containsKey(entry.getKey())) {
                        searchStates.put(entry.getKey(), ProgressiveSetupSearch.State.PAUSED);
                    }
                }
            }
        }
        // Removes the cancelled tasks from the executor's queue so they no longer take any of its
        // 64 slots.
        executor.purge();
    }

    public boolean isPending(String displayKey, SearchOptions options) {
        return isPending(displayKey, options, SpawnMethod.POKE_SNACK);
    }

    public boolean isPending(String displayKey, SearchOptions options, SpawnMethod method) {
        return pending.containsKey(query(displayKey, options, method));
    }

    public String getFailure(String displayKey, SearchOptions options) {
        return getFailure(displayKey, options, SpawnMethod.POKE_SNACK);
    }

    public String getFailure(String displayKey, SearchOptions options, SpawnMethod method) {
        Failure failure = failures.get(query(displayKey, options, method));
        return failure != null ? failure.message : null;
    }

    public OptimizationProgress getProgress(String displayKey, SearchOptions options) {
        return getProgress(displayKey, options, SpawnMethod.POKE_SNACK);
    }

    public OptimizationProgress getProgress(String displayKey, SearchOptions options,
                                            SpawnMethod method) {
        return progress.getOrDefault(query(displayKey, options, method),
            OptimizationProgress.queued());
    }

    public boolean isPending(String displayKey) {
        return isPending(displayKey, SearchOptions.defaults());
    }

    public String getFailure(String displayKey) {
        return getFailure(displayKey, SearchOptions.defaults());
    }

    /**
     * Incrementing the generation first makes every running task fail isCurrent before the maps
     * are cleared.
     */
    public void invalidate() {
        synchronized (pending) {
            generation.incrementAndGet();
            optimizerState = null;
            fingerprintState = null;
            activeSearch = null;
            cache.clear();
            failures.clear();
            progress.clear();
            searchStates.clear();
            for (Map.Entry<Query, Pending> entry : pending.entrySet()) {
                entry.getValue().future.cancel(true);
            }
            pending.clear();
        }
        executor.purge();
    }

    /**
     * Double-checked: the lock-free read serves the usual case, and the synchronized block builds
     * at most one optimizer per generation.
     */
    private CombinedOptimizer optimizerFor(long requestedGeneration) {
        OptimizerState current = optimizerState;
        if (current != null && current.generation == requestedGeneration) {
            return current.optimizer;
        }
        synchronized (this) {
            current = optimizerState;
            if (current != null && current.generation == requestedGeneration) {
                return current.optimizer;
            }
            // Building an optimizer for a generation that has already ended would be wasted work.
            if (generation.get() != requestedGeneration) {
                throw new CancellationException();
            }
            CombinedOptimizer optimizer = optimizerFactory.get();
            // If invalidate ran during construction, the optimizer is returned but not stored; the
            // task's next isCurrent check drops its result.
            if (generation.get() == requestedGeneration) {
                optimizerState = new OptimizerState(requestedGeneration, optimizer);
            }
            return optimizer;
        }
    }

    private static Query query(String displayKey, SearchOptions options) {
        return query(displayKey, options, SpawnMethod.POKE_SNACK);
    }

    /**
     * Null options or method fall back to defaults. The configured strategy count and duplicate
     * setting become part of the key, so changing them creates separate entries instead of reusing
     * old results.
     */
    private static Query query(String displayKey, SearchOptions options,
                               SpawnMethod method) {
        return new Query(
            normalize(displayKey),
            options != null ? options : SearchOptions.defaults(),
            method != null ? method : SpawnMethod.POKE_SNACK,
            CobbleHuntConfig.getTopNBestStrategies(),
            BaitScoringConfig.isAllowDuplicatesInTrio());
    }

    /**
     * Example: "  Pikachu " becomes "pikachu", and null becomes the empty key that getOrRequest
     * ignores.
     */
    private static String normalize(String key) {
        return key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Record equality over all five fields is what every map in this class keys on.
     */
    @Environment(EnvType.CLIENT)
    private record Query(String displayKey,
                         SearchOptions options,
                         SpawnMethod method,
                         int topContexts,
                         boolean allowDuplicates) {}
    /**
     * Ties a fingerprint to the generation it was computed in.
     */
    @Environment(EnvType.CLIENT)
    private record FingerprintState(long generation, String fingerprint) {}
    /**
     * The time is in epoch milliseconds and is compared against FAILURE_COOLDOWN_MS.
     */
    @Environment(EnvType.CLIENT)
    private record Failure(long at, String message) {}
    /**
     * The future is kept so that focus and invalidate can cancel the task.
     */
    @Environment(EnvType.CLIENT)
    private record Pending(long generation, long taskId, Future<?> future) {}
    /**
     * Pairs a search with the query and generation it may be resumed for.
     */
    @Environment(EnvType.CLIENT)
    private record ActiveSearch(Query query, long generation,
                                ProgressiveSetupSearch search) {}
    @Environment(EnvType.CLIENT)
    private record OptimizerState(long generation, CombinedOptimizer optimizer) {}
}
