// Stand-in for Brigadier (not served here): a whole-number argument with a lower bound.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class LongArgumentType implements ArgumentType<Long> {

    private final long minimum;

    private LongArgumentType(long minimum) {
        this.minimum = minimum;
    }

    public static LongArgumentType longArg(long min) {
        return new LongArgumentType(min);
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    @Override
    public Long parse(String word) throws CommandSyntaxException {
        long value;
        try {
            value = Long.parseLong(word);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Not a whole number: '" + word + "'");
        }
        // Brigadier words this error as "Long must not be less than …, found …"; this stub uses
        // its own text.
        if (value < minimum)
            throw new CommandSyntaxException("The number must be at least " + minimum + ", found " + value);
        return value;
    }
}
