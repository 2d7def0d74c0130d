// Stand-in for MoLang (com.bedrockk.molang, Cobblemon's fork), written from CobbleHunt's calls.
package com.bedrockk.molang.runtime;

import com.bedrockk.molang.runtime.struct.QueryStruct;
import com.bedrockk.molang.runtime.value.MoValue;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Holds variable.* (v.*), temp.* (t.*, cleared after each run) and the query.* (q.*) struct. */
public final class MoLangEnvironment {
    private final Map<String, MoValue> variables = new HashMap<>();
    private final Map<String, MoValue> temps = new HashMap<>();
    private final QueryStruct query = new QueryStruct(new HashMap<>());

    /** Sets variable.&lt;name&gt;, readable as v.&lt;name&gt; or variable.&lt;name&gt;. */
    public void setSimpleVariable(String name, MoValue value) { variables.put(key(name), value); }

    /** Null when unset. */
    public MoValue getVariable(String name) { return variables.get(key(name)); }

    public void setTemp(String name, MoValue value) { temps.put(key(name), value); }
    public MoValue getTemp(String name) { return temps.get(key(name)); }
    public void clearTemps() { temps.clear(); }
    public QueryStruct getQuery() { return query; }

    private static String key(String name) { return name.toLowerCase(Locale.ROOT); }
}
