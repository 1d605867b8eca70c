// Stand-in for Brigadier's StringReader (not the real library): a cursor over one command line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    /** Reads up to the next space or the end of the line. */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && peek() != ' ') {
            cursor++;
        }
        return string.substring(start, cursor);
    }

    /** Reads a double-quoted string with {@code \"} and {@code \\} escapes. */
    public String readQuotedString() throws CommandSyntaxException {
        int start = cursor;
        if (!canRead() || peek() != '"') {
            throw error(start, "Expected quote to start a string");
        }
        skip();
        StringBuilder out = new StringBuilder();
        while (canRead()) {
            char c = string.charAt(cursor++);
            if (c == '\\') {
                if (!canRead() || (peek() != '"' && peek() != '\\')) {
                    throw error(cursor, "Invalid escape sequence in quoted string");
                }
                out.append(string.charAt(cursor++));
            } else if (c == '"') {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw error(start, "Unclosed quoted string");
    }

    /** Syntax error pointing at {@code at} in this line. */
    public CommandSyntaxException error(int at, String text) {
        return new CommandSyntaxException(() -> text, string, at);
    }
}
