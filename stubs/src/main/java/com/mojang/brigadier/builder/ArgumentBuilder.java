// Stand-in for the host (Brigadier).
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/** Collects a node's children, command and redirect before {@link #build()}. */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final RootCommandNode<S> arguments = new RootCommandNode<>();
    private Command<S> command;
    private CommandNode<S> target;

    protected abstract T getThis();
    public abstract CommandNode<S> build();

    /**
     * Unlike Brigadier, which throws IllegalStateException once a redirect is set, this stub adds
     * the child regardless.
     */
    public T then(ArgumentBuilder<S, ?> argument) { arguments.addChild(argument.build()); return getThis(); }
    public T executes(Command<S> command) { this.command = command; return getThis(); }
    public T redirect(CommandNode<S> target) { this.target = target; return getThis(); }
    public Command<S> getCommand() { return command; }
    public CommandNode<S> getRedirect() { return target; }
    protected RootCommandNode<S> getArguments() { return arguments; }
}
