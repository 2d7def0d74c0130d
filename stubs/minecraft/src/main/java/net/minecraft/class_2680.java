/* Stand-in for Minecraft's BlockState (intermediary class_2680), written from CobbleHunt's calls. */
package net.minecraft;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public final class class_2680 {
    private static final class_2746 WATERLOGGED = class_2741.field_12508;
    private final class_2248 block;
    private final Map<class_2769<?>, Comparable<?>> values;

    class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(values);
    }

    /** getBlock */
    public class_2248 method_26204() { return block; }

    /**
     * isSolid, derived from the collision shape as Minecraft does: not empty, and either an
     * average side of at least 0.7291666 or a full block high.
     */
    public boolean method_51367() {
        // The shape here depends on the block alone, not on the state or the world, and block
        // settings that force solidity on or off, which Minecraft checks before the shape, are not
        // modelled.
        class_265 shape = block.collisionShape();
        if (shape.method_1110()) return false;
        class_238 box = shape.method_1107();
        return box.method_995() >= 0.7291666666666666 || box.method_17940() >= 1.0;
    }

    /** getFluidState: a fluid block's fluid (still at level 0), water when waterlogged, else empty. */
    public class_3610 method_26227() {
        class_3611 fluid = block.fluid();
        if (fluid != null) {
            Comparable<?> level = values.entrySet().stream().filter(e -> e.getKey().method_11899().equals("level"))
                    .map(Map.Entry::getValue).findFirst().orElse(0);
            // Any nonzero level gives the flowing fluid's default state, dropping the level that
            // Minecraft's fluid blocks carry into their fluid state.
            if (!Integer.valueOf(0).equals(level)) fluid = fluid == class_3612.field_15910 ? class_3612.field_15909 : class_3612.field_15907;
            return fluid.method_15785();
        }
        if (Boolean.TRUE.equals(values.get(WATERLOGGED))) return class_3612.field_15910.method_15785();
        return class_3612.field_15906.method_15785();
    }

    /** getLuminance */
    public int method_26213() { return block.luminance(); }

    /** getHardness: -1 for unbreakable blocks. */
    public float method_26214(class_1922 world, class_2338 pos) { return block.hardness(); }

    /** getCollisionShape */
    public class_265 method_26220(class_1922 world, class_2338 pos) { return block.collisionShape(); }

    /** isFullCube: the collision shape fills the block. */
    public boolean method_26234(class_1922 world, class_2338 pos) { return block.collisionShape().isFullCube(); }

    /** contains(property) */
    public boolean method_28498(class_2769<?> property) { return values.containsKey(property); }

    /** with(property, value) */
    public <T extends Comparable<T>> class_2680 method_11657(class_2769<T> property, T value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        if (!property.method_11898().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block + ", it is not an allowed value");
        }
        // Minecraft's with returns a shared, pre-built state, so its states compare by identity;
        // this stub builds a new state on each call, and its equals compares the block and the
        // property values instead.
        Map<class_2769<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return new class_2680(block, next);
    }

    /** get(property) */
    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        }
        return property.method_11902().cast(values.get(property));
    }

    /** getProperties */
    public Collection<class_2769<?>> method_28501() { return values.keySet(); }

    @Override public boolean equals(Object o) { return o instanceof class_2680 s && s.block == block && s.values.equals(values); }
    @Override public int hashCode() { return System.identityHashCode(block) * 31 + values.hashCode(); }

    @Override public String toString() {
        String props = values.entrySet().stream().map(e -> e.getKey().method_11899() + "=" + e.getValue()).collect(Collectors.joining(","));
        return block + (props.isEmpty() ? "" : "[" + props + "]");
    }
}
