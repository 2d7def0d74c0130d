// Stand-in for Cobblemon (com.cobblemon.mod.common), written from CobbleHunt's calls.
package com.cobblemon.mod.common.api.spawning.rules;

/** A spawn rule file; only its enabled flag (default true) is modelled. */
public class SpawnRule {
    private final boolean enabled;

    public SpawnRule(boolean enabled) { this.enabled = enabled; }

    public boolean getEnabled() { return enabled; }
}
