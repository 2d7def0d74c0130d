// Stand-in for MoLang (com.bedrockk.molang, Cobblemon's fork), written from CobbleHunt's calls.
package com.bedrockk.molang;

import com.bedrockk.molang.runtime.MoLangEnvironment;
import com.bedrockk.molang.runtime.value.MoValue;

/** One parsed MoLang node. evaluate may answer null for an unset variable (read as 0). */
public interface Expression {
    MoValue evaluate(MoLangEnvironment environment);
}
