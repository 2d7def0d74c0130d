package fr.pribevan.cobblehunt.logic;

/**
 * Immutable progress snapshot, created on the optimizer thread and read on the render thread. A
 * total of 0 means the count is unknown, as in exhaustive evaluation.
 */
public record OptimizationProgress(Phase phase, int completed, int total) {
    public static OptimizationProgress queued() {
        return new OptimizationProgress(Phase.QUEUED, 0, 0);
    }

    /** completed / total clamped to [0, 1]; 0 when total is not positive. */
    public double fraction() {
        if (total <= 0) return 0.0;
        return Math.max(0.0, Math.min(1.0, (double) completed / total));
    }

    /**
     * Declared in the order a search goes through them. Lower-cased names are lang keys
     * (progress.&lt;phase&gt;).
     */
    public enum Phase { QUEUED, GENERATING, EVALUATING, RANKING, COMPLETE }

    @FunctionalInterface
    public interface Listener {
        Listener NONE = progress -> { };

        void onProgress(OptimizationProgress progress);
    }
}
