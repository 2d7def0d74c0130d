/*
 * Groups accepted items into fixed-size batches, runs each batch on a daemon worker pool, and
 * hands results to the consumer strictly in submission order. At most twice the worker count of
 * batches are in flight; reaching that bound makes the submitter wait for the oldest batch. finish
 * flushes the remainder and drains everything, while close cancels whatever is still running.
 */
package fr.pribevan.cobblehunt.logic;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Runs CPU-bound batches concurrently while retaining deterministic submission order.
 * The submitter thread owns all scheduling and the consumer, so callers can keep their
 * reductions and cancellation handling single-threaded and bounded by construction.
 */
final class OrderedBatchPipeline<I, O> implements Consumer<I>, AutoCloseable {
    private final int batchSize;
    private final int maxPending;
    private final ExecutorService executor;
    /**
     * Each thread builds its own processor from the factory on first use, so no processor instance
     * is shared between threads.
     */
    private final ThreadLocal<Function<List<I>, O>> processors;
    private final Consumer<O> consume;
    private final ArrayDeque<Future<O>> pending = new ArrayDeque<>();
    private List<I> batch = new ArrayList<>();

    OrderedBatchPipeline(int workers, int batchSize,
                         Supplier<Function<List<I>, O>> factory, Consumer<O> consume) {
        this.batchSize = batchSize;
        // With 4 workers, the eighth outstanding batch makes submit wait until the oldest result
        // is consumed.
        this.maxPending = workers * 2;
        this.consume = consume;
        this.processors = ThreadLocal.withInitial(factory);
        this.executor = Executors.newFixedThreadPool(workers, runnable -> {
            Thread thread = new Thread(runnable, "CobbleHunt-Matching");
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        });
    }

    @Override
    public void accept(I item) {
        SearchWorkLimit.check();
        batch.add(item);
        if (batch.size() >= batchSize) submit();
    }

    private void submit() {
        // The batch is copied and replaced before submission, so the worker never sees later
        // additions.
        List<I> submitted = List.copyOf(batch);
        batch = new ArrayList<>(batchSize);
        pending.addLast(executor.submit(() -> processors.get().apply(submitted)));
        if (pending.size() >= maxPending) drainFirst();
    }

    private void drainFirst() {
        Future<O> first = pending.getFirst();
        try {
            while (true) {
                SearchWorkLimit.check();
                try {
                    // Only the oldest future is awaited, which keeps consumption in submission
                    // order even when later batches finish first.
                    O result = first.get(50, TimeUnit.MILLISECONDS);
                    pending.removeFirst();
                    consume.accept(result);
                    return;
                } catch (TimeoutException ignored) {
                    // Bounded timed waits keep cancellation effective without polling spin.
                }
            }
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored and the interruption is reported as cancellation.
            Thread.currentThread().interrupt();
            throw new CancellationException();
        } catch (ExecutionException failed) {
            // Unchecked failures from a batch are rethrown unchanged, and checked ones are wrapped
            // in IllegalStateException.
            if (failed.getCause() instanceof RuntimeException error) throw error;
            if (failed.getCause() instanceof Error error) throw error;
            throw new IllegalStateException(failed.getCause());
        }
    }

    /** Returns control only after every submitted batch has been consumed deterministically. */
    void finish() {
        if (pending.isEmpty() && !batch.isEmpty()) {
            // Nothing is in flight, so the partial batch (at most batchSize - 1 items) is
            // processed directly on the calling thread.
            SearchWorkLimit.check();
            consume.accept(processors.get().apply(List.copyOf(batch)));
            batch.clear();
            return;
        }
        // Otherwise the remainder is queued behind the in-flight batches, so its result is
        // consumed last.
        if (!batch.isEmpty()) submit();
        while (!pending.isEmpty()) drainFirst();
    }

    @Override
    public void close() {
        // cancel(true) interrupts running batches. processors.remove clears only the calling
        // thread's processor.
        for (Future<O> future : pending) future.cancel(true);
        pending.clear();
        batch.clear();
        executor.shutdownNow();
        executor.close();
        processors.remove();
    }
}
