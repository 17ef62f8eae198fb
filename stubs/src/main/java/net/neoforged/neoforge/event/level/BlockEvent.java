// Stand-in for the host (NeoForge).
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;

/** Something happening to a block. */
public abstract class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;

    protected BlockEvent(LevelAccessor level, BlockPos pos) { this.level = level; this.pos = pos; }

    public LevelAccessor getLevel() { return level; }
    public BlockPos getPos() { return pos; }

    /** An entity placed a block; canceled, the placement is undone. */
    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        private final Entity entity;

        public EntityPlaceEvent(BlockSnapshot blockSnapshot, Entity entity) { super(blockSnapshot.getLevel(), blockSnapshot.getPos()); this.entity = entity; }

        /** The placer, or null. */
        public Entity getEntity() { return entity; }
    }

    /** A placement that changed several blocks (both halves of a bed or door). */
    public static class EntityMultiPlaceEvent extends EntityPlaceEvent {
        private final List<BlockSnapshot> blockSnapshots;

        public EntityMultiPlaceEvent(List<BlockSnapshot> blockSnapshots, Entity entity) { super(blockSnapshots.getFirst(), entity); this.blockSnapshots = List.copyOf(blockSnapshots); }

        public List<BlockSnapshot> getReplacedBlockSnapshots() { return blockSnapshots; }
    }

    /** A tool (hoe, axe, shovel) about to change a block; simulated checks change nothing. */
    public static class BlockToolModificationEvent extends BlockEvent implements ICancellableEvent {
        private final Player player;
        private final boolean simulated;

        public BlockToolModificationEvent(LevelAccessor level, BlockPos pos, BlockState state, Player player, boolean simulated) { super(level, pos); this.player = player; this.simulated = simulated; }

        /** The player using the tool, or null. */
        public Player getPlayer() { return player; }
        public boolean isSimulated() { return simulated; }
    }

    /** An entity fell on farmland; unless canceled, it turns to dirt. */
    public static class FarmlandTrampleEvent extends BlockEvent implements ICancellableEvent {
        public FarmlandTrampleEvent(LevelAccessor level, BlockPos pos, BlockState state, double fallDistance, Entity entity) { super(level, pos); }
    }
}
