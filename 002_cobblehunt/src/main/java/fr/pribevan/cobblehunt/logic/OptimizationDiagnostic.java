package fr.pribevan.cobblehunt.logic;

/** Actionable explanation of a blocked, unreachable or otherwise important setup search state. */
public record OptimizationDiagnostic(
        Severity severity,
        String code,
        String message,
        String action
) {
    /**
     * Declared from least to most severe, which sets their ordinal order.
     */
    public enum Severity { INFO, WARNING, ERROR }
}
