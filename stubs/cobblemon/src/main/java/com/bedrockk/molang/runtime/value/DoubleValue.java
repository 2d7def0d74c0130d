// Stand-in for MoLang (com.bedrockk.molang, Cobblemon's fork), written from CobbleHunt's calls.
package com.bedrockk.molang.runtime.value;

/** A number. Called with int or double (int widens to double). */
public final class DoubleValue implements MoValue {
    public static final DoubleValue ZERO = new DoubleValue(0.0);
    public static final DoubleValue ONE = new DoubleValue(1.0);
    private final double value;

    public DoubleValue(double value) { this.value = value; }

    public static DoubleValue of(boolean value) { return value ? ONE : ZERO; }

    @Override public Double value() { return value; }
    @Override public double asDouble() { return value; }
    @Override public String asString() { return String.valueOf(value); }
    @Override public boolean equals(Object o) { return o instanceof DoubleValue d && Double.compare(d.value, value) == 0; }
    @Override public int hashCode() { return Double.hashCode(value); }
    @Override public String toString() { return asString(); }
}
