// Stand-in for Brigadier's CommandSyntaxException (not the real library).
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString(), null, true, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message, plus where in the line it went wrong when the line is known. */
    @Override
    public String getMessage() {
        String text = message.getString();
        if (input == null || cursor < 0) {
            return text;
        }
        int at = Math.min(cursor, input.length());
        return text + " at position " + at + ": " + input.substring(0, at) + "<--[HERE]";
    }
}
