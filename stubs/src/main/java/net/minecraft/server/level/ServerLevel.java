// Stand-in for the host (Minecraft).
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** A level on the server, with its points of interest and structure lookups. */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final StructureManager structureManager = new StructureManager(this);
    private final PoiManager poiManager = new PoiManager();
    /** The blocks changed since their chunks were generated, which the server saves. */
    private final Set<BlockPos> changed = new LinkedHashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) { super(dimension, false); this.server = server; }

    public MinecraftServer getServer() { return server; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public StructureManager structureManager() { return structureManager; }
    public PoiManager getPoiManager() { return poiManager; }
    public Set<BlockPos> getChangedBlocks() { return changed; }
    public StructureTemplateManager getStructureTemplateManager() { return server.getStructureManager(); }
    @Override public Scoreboard getScoreboard() { return server.getScoreboard(); }
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return new DifficultyInstance(); }

    @Override public List<ServerPlayer> players() { return entities.stream().filter(ServerPlayer.class::isInstance).map(ServerPlayer.class::cast).toList(); }
    public Entity getEntity(UUID id) { for (Entity e : entities) if (e.getUUID().equals(id)) return e; return null; }
    public Iterable<Entity> getAllEntities() { return List.copyOf(entities); }

    /** Advances the clock, then ticks each entity between {@link EntityTickEvent.Pre} (canceled, the tick is skipped) and Post. */
    public void tick() {
        tickTime();
        for (Entity e : List.copyOf(entities))
            if (!e.isRemoved() && !NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(e)).isCanceled()) { e.tick(); NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e)); }
    }

    /** Posts the join event; a canceled join leaves the entity out. */
    @Override public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entity.setLevel(this);
        super.addFreshEntity(entity);
        entity.setAddedToLevel(true);
        return true;
    }
    public void addFreshEntityWithPassengers(Entity entity) { addFreshEntity(entity); }

    /** Sends the sound to each player within 16 blocks but the one excepted. */
    @Override public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        for (ServerPlayer player : players()) if (player != except && player.distanceToSqr(x, y, z) <= 16 * 16) player.packets.add(new ClientboundSoundPacket(sound));
    }
    /** Entity events are animations for clients, and none watch this level. */
    public void broadcastEntityEvent(Entity entity, byte event) {}
    /** The number of players within 32 blocks, who would see the particles. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return (int) players().stream().filter(p -> p.distanceToSqr(x, y, z) < 32 * 32).count();
    }
    /** Fluids do not flow in this level, so nothing is scheduled. */
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {}

    /** Records the change, and keeps points of interest in step with the blocks. */
    @Override protected void onBlockStateChange(BlockPos pos, BlockState old, BlockState now) {
        changed.add(pos);
        var before = PoiTypes.forState(old);
        var after = PoiTypes.forState(now);
        if (before.equals(after)) return;
        before.ifPresent(type -> poiManager.remove(pos));
        after.ifPresent(type -> poiManager.add(pos, type));
    }
}
