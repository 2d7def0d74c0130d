/*
 * Stand-in for Minecraft's Block (intermediary class_2248), written from CobbleHunt's calls: the
 * settings the floor and surface-platform rules read (hardness, light, collision shape, fluid,
 * state properties with their defaults, item form).
 */
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_2248 implements class_1935 {
    private final float hardness;
    private final int luminance;
    private final class_265 collision;
    private final class_3611 fluid;
    private final class_2680 defaultState;
    private volatile class_1792 item;

    /**
     * @param collision the collision shape, as seen by an entity standing on the block
     * @param fluid     the fluid a fluid block holds (null otherwise)
     * @param defaults  state properties with their default values, in order
     */
    public class_2248(float hardness, int luminance, class_265 collision, class_3611 fluid, Map<class_2769<?>, Comparable<?>> defaults) {
        this.hardness = hardness;
        this.luminance = luminance;
        this.collision = collision;
        this.fluid = fluid;
        this.defaultState = new class_2680(this, new LinkedHashMap<>(defaults));
    }

    /** getDefaultState */
    public class_2680 method_9564() { return defaultState; }

    /** asItem: AIR when the block has no item form. */
    @Override public class_1792 method_8389() {
        class_1792 own = item;
        return own != null ? own : class_1802.field_8162;
    }

    void setItem(class_1792 item) { this.item = item; }

    public float hardness() { return hardness; }
    public int luminance() { return luminance; }
    public class_265 collisionShape() { return collision; }
    public class_3611 fluid() { return fluid; }

    @Override public String toString() { return "Block{" + class_7923.field_41175.method_10221(this) + "}"; }
}
