// Stand-in for the host (Brigadier).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** A node of the command tree: named children, an optional command and an optional redirect. */
public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;
    private final CommandNode<S> redirect;

    protected CommandNode(Command<S> command, CommandNode<S> redirect) { this.command = command; this.redirect = redirect; }

    public abstract String getName();
    public Command<S> getCommand() { return command; }
    public CommandNode<S> getRedirect() { return redirect; }
    public CommandNode<S> getChild(String name) { return children.get(name); }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    /** A child with a name already present is merged into it: its command wins and its children are added. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> present = children.get(node.getName());
        if (present == null) { children.put(node.getName(), node); return; }
        if (node.getCommand() != null) present.command = node.getCommand();
        node.getChildren().forEach(present::addChild);
    }
}
