// Stand-in for Brigadier's StringArgumentType (host library not available): only word() and getString.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    /** A single unquoted word: letters, digits and _ - . + */
    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String token) throws CommandSyntaxException {
        // An empty token fails here, whereas Brigadier's unquoted-word reader returns an empty
        // string.
        if (token.isEmpty()) throw new CommandSyntaxException("Expected a word");
        for (char c : token.toCharArray()) {
            boolean ok = (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || c == '_' || c == '-' || c == '.' || c == '+';
            if (!ok) throw new CommandSyntaxException("Invalid character '" + c + "' in word '" + token + "'");
        }
        return token;
    }
}
