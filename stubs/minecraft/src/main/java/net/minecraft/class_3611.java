/* Stand-in for Minecraft's Fluid (intermediary class_3611), written from CobbleHunt's calls. */
package net.minecraft;

public class class_3611 {
    /** isStill(state): only still flowable fluids are. */
    public boolean method_15793(class_3610 state) { return false; }

    /** getDefaultState */
    public class_3610 method_15785() { return new class_3610(this); }

    @Override public String toString() { return String.valueOf(class_7923.field_41173.method_10221(this)); }
}
