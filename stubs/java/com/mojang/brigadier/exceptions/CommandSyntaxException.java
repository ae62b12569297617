// Stand-in for Brigadier's CommandSyntaxException (host library not available): a parse failure with a one-line message.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
