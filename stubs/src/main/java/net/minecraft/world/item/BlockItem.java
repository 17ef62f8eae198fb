// Stand-in for the host (Minecraft).
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** The item that places a block. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block) { super(64); this.block = block; BY_BLOCK.put(block, this); }

    public Block getBlock() { return block; }
}
