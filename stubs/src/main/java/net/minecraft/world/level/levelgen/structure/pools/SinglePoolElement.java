// Stand-in for the host (Minecraft).
package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.resources.Identifier;

/** One template, named in its {@code toString()} as {@code Single[Left[id]]}. */
public class SinglePoolElement extends StructurePoolElement {
    private final Identifier template;

    public SinglePoolElement(Identifier template) { this.template = template; }

    public Identifier getTemplateLocation() { return template; }
    @Override public String toString() { return "Single[Left[" + template + "]]"; }
}
