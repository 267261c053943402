// Stand-in for brigadier's CommandSyntaxException: a parse or command error with the game's message and its place in the line.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private final String message;
    private final String input;
    private final int cursor;

    /** An error without a place in the command line. */
    public CommandSyntaxException(String message) {
        super(message, null, false, false);
        this.message = message;
        input = null;
        cursor = -1;
    }

    /** An error at the reader's cursor. */
    public CommandSyntaxException(String message, StringReader reader) {
        super(message, null, false, false);
        this.message = message;
        input = reader.getString();
        cursor = reader.getCursor();
    }

    public static CommandSyntaxException unknownCommand(StringReader reader) {
        return new CommandSyntaxException("Unknown or incomplete command, see below for error", reader);
    }

    public String getRawMessage() { return message; }

    public String getInput() { return input; }

    public int getCursor() { return cursor; }

    /** Up to ten characters of the line before the error, then "<--[HERE]"; null without a place. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int at = Math.min(input.length(), cursor);
        return (at > 10 ? "..." : "") + input.substring(Math.max(0, at - 10), at) + "<--[HERE]";
    }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? message : message + " at position " + cursor + ": " + context;
    }
}
