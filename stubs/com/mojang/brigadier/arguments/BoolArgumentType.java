// Stand-in for Brigadier's BoolArgumentType (not the real library).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class BoolArgumentType implements ArgumentType<Boolean> {
    private BoolArgumentType() {
    }

    public static BoolArgumentType bool() {
        return new BoolArgumentType();
    }

    public static boolean getBool(CommandContext<?> context, String name) {
        return context.getArgument(name, Boolean.class);
    }

    @Override
    public Boolean parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Brigadier reads a quotable string here; this stub only takes an unquoted word up to the
        // next space.
        String word = reader.readUnquotedString();
        if (word.equals("true") || word.equals("false")) {
            return word.equals("true");
        }
        throw reader.error(start, word.isEmpty() ? "Expected bool"
                : "Invalid bool, expected true or false but found '" + word + "'");
    }
}
