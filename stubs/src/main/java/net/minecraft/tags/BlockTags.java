// Stand-in for the host (Minecraft).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/** Block tags; their members are bound in {@code Blocks}. */
public final class BlockTags {
    public static final TagKey<Block> CROPS = create("crops"), FLOWERS = create("flowers"), LOGS = create("logs");

    private BlockTags() {}

    private static TagKey<Block> create(String name) { return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)); }
}
