// Stand-in for the host (Brigadier).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

/** A node matched by one exact word. */
public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;
    public LiteralCommandNode(String literal, Command<S> command, CommandNode<S> redirect) { super(command, redirect); this.literal = literal; }
    @Override public String getName() { return literal; }
}
