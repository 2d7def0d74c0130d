// Stand-in for MoLang (com.bedrockk.molang, Cobblemon's fork), written from CobbleHunt's calls.
package com.bedrockk.molang.runtime.value;

public final class StringValue implements MoValue {
    private final String value;

    public StringValue(String value) { this.value = value != null ? value : ""; }

    @Override public String value() { return value; }
    @Override public String asString() { return value; }
    @Override public boolean equals(Object o) { return o instanceof StringValue s && s.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
    @Override public String toString() { return value; }
}
