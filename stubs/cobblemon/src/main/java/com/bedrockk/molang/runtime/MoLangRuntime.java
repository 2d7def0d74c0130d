// Stand-in for MoLang (com.bedrockk.molang, Cobblemon's fork), written from CobbleHunt's calls.
package com.bedrockk.molang.runtime;

import com.bedrockk.molang.Expression;
import com.bedrockk.molang.MoLang;
import com.bedrockk.molang.runtime.value.MoValue;

import java.util.List;

/** Runs parsed statements in order; the result is the last statement's value or a return's value. */
public final class MoLangRuntime {
    private final MoLangEnvironment environment = new MoLangEnvironment();

    public MoLangEnvironment getEnvironment() { return environment; }

    public MoValue execute(List<Expression> expressions) {
        try {
            return MoLang.run(expressions, environment);
        } finally {
            environment.clearTemps();
        }
    }

    public MoValue execute(Expression expression) { return execute(List.of(expression)); }
}
