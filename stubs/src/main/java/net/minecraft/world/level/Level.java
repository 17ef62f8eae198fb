// Stand-in for the host (Minecraft).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Scoreboard;

/**
 * A dimension: loaded chunks by position (unloaded ones read as air), block entities and the
 * entities in a list. Height from -64 up to 319.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld"), NETHER = key("the_nether"), END = key("the_end");
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final Scoreboard scoreboard = new Scoreboard();
    private long gameTime, clockTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) { this.dimension = dimension; this.clientSide = clientSide; }

    private static ResourceKey<Level> key(String name) { return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name)); }

    @Override public boolean isClientSide() { return clientSide; }
    public ResourceKey<Level> dimension() { return dimension; }
    public long getGameTime() { return gameTime; }
    /** The time of day in ticks since the world began (24000 per day). */
    public long getDefaultClockTime() { return clockTime; }
    public void setDayTime(long time) { clockTime = time; }
    /** Advances game time and the clock by one tick. */
    public void tickTime() { gameTime++; clockTime++; }
    public RegistryAccess registryAccess() { return BuiltInRegistries.ACCESS; }
    public Scoreboard getScoreboard() { return scoreboard; }
    public int getMinY() { return -64; }
    public int getHeight() { return 384; }
    /** The highest block row. */
    public int getMaxY() { return getMinY() + getHeight() - 1; }
    public boolean isOutsideBuildHeight(int y) { return y < getMinY() || y > getMaxY(); }

    /** The chunk, loading an empty one when it is not loaded. */
    public LevelChunk getChunk(int x, int z) { return chunks.computeIfAbsent(ChunkPos.pack(x, z), packed -> new LevelChunk(this)); }
    /** The chunk, or null when it is not loaded. */
    public LevelChunk getChunkNow(int x, int z) { return chunks.get(ChunkPos.pack(x, z)); }
    /** The loaded chunks by packed position. */
    public Map<Long, LevelChunk> getChunks() { return chunks; }
    public boolean hasChunkAt(BlockPos pos) { return getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null; }

    @Override public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return Blocks.VOID_AIR.defaultBlockState();
        LevelChunk chunk = getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }
    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /** Sets the state, replacing the block entity when the block changes; false outside the height or when unchanged. */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        pos = pos.immutable();
        BlockState old = getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state);
        if (old == state) return false;
        if (old.getBlock() != state.getBlock() || !state.hasBlockEntity()) blockEntities.remove(pos);
        if (state.hasBlockEntity()) blockEntities.computeIfAbsent(pos, p -> new BlockEntity());
        onBlockStateChange(pos, old, state);
        return true;
    }

    protected void onBlockStateChange(BlockPos pos, BlockState old, BlockState now) {}

    /** Removes the block (leaving its fluid), dropping its item when asked. */
    public boolean destroyBlock(BlockPos pos, boolean drop) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        FluidState fluid = state.getFluidState();
        if (drop && !clientSide && state.getBlock().asItem() != net.minecraft.world.item.Items.AIR)
            addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, new ItemStack(state.getBlock())));
        return setBlock(pos, (fluid.isEmpty() ? Blocks.AIR : Blocks.WATER).defaultBlockState(), 3);
    }

    /** One above the highest block of the column that counts for the type, or the minimum Y. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxY(); y >= getMinY(); y--) if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        return getMinY();
    }

    public boolean addFreshEntity(Entity entity) { entities.add(entity); return true; }
    public void removeEntity(Entity entity) { entities.remove(entity); }

    public List<? extends Player> players() { return entities.stream().filter(Player.class::isInstance).map(Player.class::cast).toList(); }

    /** A new list of the live entities of the class whose boxes intersect the box and that pass the test. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> test) {
        List<T> found = new ArrayList<>();
        for (Entity e : entities) if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box) && test.test(type.cast(e))) found.add(type.cast(e));
        return found;
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> test) { return getEntitiesOfClass(Entity.class, box, e -> e != except && test.test(e)); }
    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }

    /** The world boxes of the collision shapes of the blocks touching the box. */
    public List<AABB> getBlockCollisions(AABB box) {
        List<AABB> boxes = new ArrayList<>();
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY) - 1; y < Math.ceil(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    for (AABB shape : getBlockState(pos).getCollisionShape(this, pos).toAabbs()) boxes.add(shape.move(x, y, z));
                }
        return boxes;
    }

    /** True when no block collision shape intersects the box (entities do not block each other here). */
    @Override public boolean noCollision(Entity entity, AABB box) { return getBlockCollisions(box).stream().noneMatch(box::intersects); }

    /** Plays the sound at the block's centre. */
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }
    /** Sounds are for clients, and none listens to a plain level. */
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
}
