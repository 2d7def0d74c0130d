// Stand-in for MoLang (com.bedrockk.molang, Cobblemon's fork), written from CobbleHunt's calls.
package com.bedrockk.molang.runtime.value;

public interface MoValue {
    Object value();

    /** Numbers answer themselves; other values are not numbers and throw. */
    default double asDouble() {
        throw new IllegalStateException("MoLang value is not a number: " + asString());
    }

    default String asString() {
        return String.valueOf(value());
    }
}
