// Stand-in for the host (Brigadier).
package com.mojang.brigadier.tree;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() { super(null, null); }
    @Override public String getName() { return ""; }
}
