// Stand-in for the host (Minecraft).
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One state of a block. */
public final class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

    public Block getBlock() { return owner; }
    public boolean is(Block block) { return owner == block; }
    public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.is(tag, owner); }
    public boolean isAir() { return owner.isAir(); }
    public boolean hasBlockEntity() { return owner.hasBlockEntity(); }
    public SoundType getSoundType() { return owner.getSoundType(); }
    /**
     * Level and position are ignored here.
     */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return owner.getCollisionShape(this); }
    /**
     * Compares by identity with Shapes.block(); Minecraft compares the geometry.
     */
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos) == Shapes.block(); }
    /** Whether the state stops movement: it has a collision shape. */
    public boolean blocksMotion() { return !owner.getCollisionShape(this).isEmpty(); }

    /** Water, or a waterlogged state, holds water. */
    public FluidState getFluidState() { return new FluidState(owner != Blocks.WATER && !(hasProperty(BlockStateProperties.WATERLOGGED) && getValue(BlockStateProperties.WATERLOGGED))); }
}
