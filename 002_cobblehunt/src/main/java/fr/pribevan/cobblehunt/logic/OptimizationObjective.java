package fr.pribevan.cobblehunt.logic;

/** Ranking objectives for setup optimization: purity, yield and practicality. */
public enum OptimizationObjective {
    /**
     * values() and ordinals follow this declaration order.
     */
    PURITY,
    YIELD,
    PRACTICAL
}
