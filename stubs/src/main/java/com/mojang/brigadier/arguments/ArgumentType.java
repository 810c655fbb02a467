// Stand-in for Brigadier (not served here): an argument parsed from one word of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /**
     * This parses a single word here; Brigadier's parse reads from a StringReader.
     */
    T parse(String word) throws CommandSyntaxException;
}
