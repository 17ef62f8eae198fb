// Stand-in for the host (NeoForge).
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/** An explosion in a level. */
public abstract class ExplosionEvent extends Event {
    private final Level level;

    protected ExplosionEvent(Level level) { this.level = level; }

    public Level getLevel() { return level; }

    /** Before the explosion removes blocks and hurts entities; the lists can be changed. */
    public static class Detonate extends ExplosionEvent {
        private final List<BlockPos> affectedBlocks;

        public Detonate(Level level, List<BlockPos> affectedBlocks, List<Entity> affectedEntities) { super(level); this.affectedBlocks = affectedBlocks; }

        public List<BlockPos> getAffectedBlocks() { return affectedBlocks; }
    }
}
