/*
 * Sets a per-thread deadline that search code polls through check, which throws once the thread is
 * interrupted or the deadline has passed. Instances nest, and closing one restores the enclosing
 * deadline.
 */
package fr.pribevan.cobblehunt.logic;

import java.time.Duration;
import java.util.concurrent.CancellationException;

/** Per-thread cooperative deadline; closing restores the previous deadline. */
public final class SearchWorkLimit implements AutoCloseable {
    private static final ThreadLocal<Long> DEADLINE = new ThreadLocal<>();

    /**
     * A field initializer runs before the constructor body replaces the deadline, which is what
     * lets close restore an outer limit.
     */
    private final Long previous = DEADLINE.get();

    public SearchWorkLimit(Duration budget) {
        DEADLINE.set(System.nanoTime() + budget.toNanos());
    }

    public static void check() {
        // Interruption throws CancellationException, not Reached, so the catch around the budgeted
        // pass in ProgressiveSetupSearch does not absorb it.
        if (Thread.currentThread().isInterrupted()) throw new CancellationException();
        Long deadline = DEADLINE.get();
        // Subtracting before comparing keeps the test correct even if nanoTime values wrap around.
        if (deadline != null && System.nanoTime() - deadline >= 0) {
            throw new Reached(false);
        }
    }

    @Override
    public void close() {
        if (previous == null) DEADLINE.remove();
        else DEADLINE.set(previous);
    }

    public static final class Reached extends RuntimeException {
        private final boolean memory;

        public Reached(boolean memory) {
            super(memory ? "Search memory budget reached" : "Search time budget reached");
            this.memory = memory;
        }

        public boolean memory() {
            return memory;
        }
    }
}
