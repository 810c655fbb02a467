// Stand-in for Brigadier (not served here): one node of the command tree, with its children.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {

    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = source -> true;

    public T then(ArgumentBuilder<S, ?> child) {
        children.add(child);
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    protected abstract T getThis();

    /** Takes one word for this node, putting a parsed argument into the map; throws when it does not fit. */
    protected abstract void parse(String word, Map<String, Object> arguments) throws CommandSyntaxException;

    /**
     * Runs words[index..] below this node: each word goes to the first child the source may use that
     * takes it, and the command of the node reached last runs. Children hidden by requires() are skipped.
     */
    public int run(S source, String[] words, int index, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (index == words.length) {
            if (command == null) throw new CommandSyntaxException("Incomplete command");
            return command.run(new CommandContext<>(source, arguments));
        }
        CommandSyntaxException error = new CommandSyntaxException("Unknown command at '" + words[index] + "'");
        // Children are tried in order and the first that takes the word wins; Brigadier parses
        // them all and keeps the best.
        for (ArgumentBuilder<S, ?> child : children) {
            if (!child.requirement.test(source)) continue;
            try {
                child.parse(words[index], arguments);
            } catch (CommandSyntaxException e) {
                error = e;
                continue;
            }
            return child.run(source, words, index + 1, arguments);
        }
        throw error;
    }
}
