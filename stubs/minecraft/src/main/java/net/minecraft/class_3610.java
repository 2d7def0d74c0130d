/* Stand-in for Minecraft's FluidState (intermediary class_3610), written from CobbleHunt's calls. */
package net.minecraft;

public final class class_3610 {
    private final class_3611 fluid;

    public class_3610(class_3611 fluid) {
        this.fluid = fluid;
    }

    /** getFluid */
    public class_3611 method_15772() { return fluid; }

    /** isEmpty */
    public boolean method_15769() { return fluid == class_3612.field_15906; }

    /** isOf */
    public boolean method_39360(class_3611 other) { return fluid == other; }

    /** isStill: a source block. */
    public boolean method_15771() { return fluid.method_15793(this); }

    @Override public boolean equals(Object o) { return o instanceof class_3610 s && s.fluid == fluid; }
    @Override public int hashCode() { return System.identityHashCode(fluid); }
    @Override public String toString() { return "FluidState{" + fluid + "}"; }
}
