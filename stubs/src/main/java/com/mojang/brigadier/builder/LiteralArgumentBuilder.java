// Stand-in for Brigadier (not served here): a node matched by a fixed word.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;

/**
 * Here the builder itself matches the word, by exact equality; in Brigadier a builder only builds
 * a node, which does the matching.
 */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {

    private final String literal;

    private LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    protected void parse(String word, Map<String, Object> arguments) throws CommandSyntaxException {
        if (!literal.equals(word)) throw new CommandSyntaxException("Unknown command at '" + word + "'");
    }
}
