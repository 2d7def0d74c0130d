/* Stand-in for Minecraft's block-state Property (intermediary class_2769), written from CobbleHunt's calls. */
package net.minecraft;

import java.util.List;

/**
 * Equality is by identity in this stub, unlike Minecraft's Property, which compares name and type.
 */
public class class_2769<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;
    private final List<T> values;

    public class_2769(String name, Class<T> type, List<T> values) {
        this.name = name;
        this.type = type;
        this.values = List.copyOf(values);
    }

    /** getName */
    public String method_11899() { return name; }

    /** getType */
    public Class<T> method_11902() { return type; }

    /** getValues */
    public List<T> method_11898() { return values; }

    @Override public String toString() { return getClass().getSimpleName() + "{name=" + name + ", values=" + values + "}"; }
}
