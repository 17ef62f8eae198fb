// Stand-in for the host (Brigadier).
package com.mojang.brigadier.exceptions;

/** A command that cannot be parsed or run for this source. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message); }
}
