/* Stand-in for Minecraft's FlowableFluid (intermediary class_3609), written from CobbleHunt's calls: a still (source) or flowing variant. */
package net.minecraft;

public class class_3609 extends class_3611 {
    private final boolean still;

    public class_3609(boolean still) {
        this.still = still;
    }

    @Override public boolean method_15793(class_3610 state) { return still; }
}
