// Stand-in for Brigadier (not served here): the tree of registered commands, and running a typed line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;

public class CommandDispatcher<S> {

    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        // This returns nothing here; Brigadier's register returns the new node.
        root.then(command);
    }

    /** Parses the line word by word from the root and runs the command it ends on. */
    public int execute(String input, S source) throws CommandSyntaxException {
        return root.run(source, input.trim().split("\\s+"), 0, new HashMap<>());
    }
}
