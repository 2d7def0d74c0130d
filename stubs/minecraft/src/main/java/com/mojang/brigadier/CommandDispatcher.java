/* Stand-in for Mojang Brigadier, written from CobbleHunt's calls. */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Root of a command tree holding literal commands without arguments, the only shape CobbleHunt registers. */
public class CommandDispatcher<S> {
    private final Map<String, Command<S>> literals = new LinkedHashMap<>();

    /** Registers (or replaces) a literal; a literal without {@code executes} stays unknown to execute. */
    public void register(LiteralArgumentBuilder<S> command) {
        literals.put(command.getLiteral(), command.getCommand());
    }

    /** Runs the command of the matching literal; unknown or incomplete input throws as Brigadier does. */
    public int execute(String input, S source) throws CommandSyntaxException {
        String trimmed = input.strip();
        String[] words = trimmed.split("\\s+", 2);
        Command<S> command = literals.get(words[0]);
        if (command == null) throw new CommandSyntaxException(() -> "Unknown or incomplete command: " + trimmed);
        if (words.length > 1) throw new CommandSyntaxException(() -> "Incorrect argument for command: " + trimmed);
        return command.run(new CommandContext<>(source, trimmed));
    }
}
