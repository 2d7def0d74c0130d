// Stand-in for MoLang (com.bedrockk.molang, Cobblemon's fork), written from CobbleHunt's calls.
package com.bedrockk.molang.runtime;

import com.bedrockk.molang.runtime.value.MoValue;

import java.util.List;

/** The evaluated arguments of a call. A missing index throws. */
public final class MoParams {
    private final List<MoValue> params;

    public MoParams(List<MoValue> params) { this.params = List.copyOf(params); }

    public List<MoValue> getParams() { return params; }
    public MoValue get(int index) { return params.get(index); }
    public String getString(int index) { return params.get(index).asString(); }
    public double getDouble(int index) { return params.get(index).asDouble(); }
    public int getInt(int index) { return (int) getDouble(index); }
}
