// Stand-in for MoLang (com.bedrockk.molang, Cobblemon's fork), written from CobbleHunt's calls.
package com.bedrockk.molang.runtime.struct;

import com.bedrockk.molang.runtime.MoParams;
import com.bedrockk.molang.runtime.value.DoubleValue;
import com.bedrockk.molang.runtime.value.MoValue;
import com.bedrockk.molang.runtime.value.StringValue;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/** A value whose members are functions: {@code a.b} calls b with no argument, {@code a.b(x)} with x. */
public class QueryStruct implements MoValue {
    private final HashMap<String, Function<MoParams, Object>> functions;

    public QueryStruct(HashMap<String, Function<MoParams, Object>> functions) {
        this.functions = functions != null ? functions : new HashMap<>();
    }

    public QueryStruct addFunction(String name, Function<MoParams, Object> function) {
        functions.put(name.toLowerCase(Locale.ROOT), function);
        return this;
    }

    public Map<String, Function<MoParams, Object>> getFunctions() { return functions; }

    /** Calls member {@code name}; an unknown member throws. */
    public MoValue call(String name, MoParams params) {
        Function<MoParams, Object> function = functions.get(name.toLowerCase(Locale.ROOT));
        if (function == null) throw new IllegalStateException("Unknown MoLang member '" + name + "'");
        return toValue(function.apply(params));
    }

    /** Function results: MoValue as is, Number as a double, Boolean as 1/0, String as text, null as 0. */
    public static MoValue toValue(Object result) {
        if (result == null) return DoubleValue.ZERO;
        if (result instanceof MoValue value) return value;
        if (result instanceof Number number) return new DoubleValue(number.doubleValue());
        if (result instanceof Boolean bool) return DoubleValue.of(bool);
        if (result instanceof CharSequence text) return new StringValue(text.toString());
        throw new IllegalStateException("Unsupported MoLang function result " + result.getClass().getName());
    }

    @Override public Object value() { return functions; }
    @Override public String asString() { return "struct" + functions.keySet(); }
}
