// Stand-in for the host (Minecraft).
package net.minecraft.world.entity;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Something in a level with a position and a box sized by its type. */
public abstract class Entity extends AttachmentHolder {
    private final EntityType<?> type;
    private Level level;
    private UUID uuid;
    private double x, y, z, fallDistance;
    private boolean onGround, removed, addedToLevel, shiftKeyDown, invisible;
    private Component customName;
    public int tickCount;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private CompoundTag persistentData = new CompoundTag();

    /** Defines the synced data before any subclass field is set. */
    protected Entity(EntityType<?> type, Level level) {
        this.type = type; this.level = level; uuid = UUID.randomUUID();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {}
    protected void addAdditionalSaveData(ValueOutput output) {}
    protected void readAdditionalSaveData(ValueInput input) {}

    /** Saves what the host keeps of every entity (UUID, position, custom name as text, NeoForge's data), then what its classes add. */
    public void saveWithoutId(ValueOutput output) {
        output.putString("UUID", uuid.toString());
        output.putDouble("X", x); output.putDouble("Y", y); output.putDouble("Z", z);
        if (customName != null) output.putString("CustomName", customName.getString());
        output.store("NeoForgeData", persistentData);
        addAdditionalSaveData(output);
    }

    /** Reads back what {@link #saveWithoutId} wrote. */
    public void load(ValueInput input) {
        uuid = UUID.fromString(input.getStringOr("UUID", uuid.toString()));
        setPos(input.getDoubleOr("X", x), input.getDoubleOr("Y", y), input.getDoubleOr("Z", z));
        String name = input.getStringOr("CustomName", null);
        customName = name == null ? null : Component.literal(name);
        persistentData = input.read("NeoForgeData").orElseGet(CompoundTag::new);
        readAdditionalSaveData(input);
    }

    public void tick() { tickCount++; }
    /** A player used a hand on this entity. */
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public RandomSource getRandom() { return random; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getScoreboardName() { return uuid.toString(); }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    /** The height at the fraction of the box, from the feet (0) to the top (1). */
    public double getY(double fraction) { return y + type.getHeight() * fraction; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public Vec3 position() { return new Vec3(x, y, z); }
    public Vec3 getEyePosition() { return new Vec3(x, y + type.getEyeHeight(), z); }
    public AABB getBoundingBox() { double r = type.getWidth() / 2; return new AABB(x - r, y, z - r, x + r, y + type.getHeight(), z + r); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    /** Facing is not modelled here, so only the position is set. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public double distanceToSqr(double x, double y, double z) { double dx = this.x - x, dy = this.y - y, dz = this.z - z; return dx * dx + dy * dy + dz * dz; }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.x, e.y, e.z); }

    /**
     * Moves by the vector as far as block collisions allow; hitting something below lands the entity. A living entity
     * landing on farmland from more than half a block tramples it back to dirt, unless the trample event is cancelled.
     */
    public void move(MoverType mover, Vec3 delta) {
        Vec3 allowed = collide(delta);
        setPos(x + allowed.x, y + allowed.y, z + allowed.z);
        onGround = delta.y < 0 && allowed.y != delta.y;
        if (allowed.y < 0) fallDistance -= allowed.y;
        if (!onGround) return;
        BlockPos below = BlockPos.containing(x, y - 0.2, z);
        BlockState state = level.getBlockState(below);
        if (fallDistance > 0.5 && this instanceof LivingEntity && !level.isClientSide() && state.is(Blocks.FARMLAND)
                && !NeoForge.EVENT_BUS.post(new BlockEvent.FarmlandTrampleEvent(level, below, state, fallDistance, this)).isCanceled())
            level.setBlock(below, Blocks.DIRT.defaultBlockState(), 3);
        fallDistance = 0;
    }

    /** The movement resolved against the collision shapes of blocks, along Y, then X, then Z. */
    protected Vec3 collide(Vec3 movement) {
        AABB box = getBoundingBox();
        List<AABB> obstacles = level.getBlockCollisions(box.expandTowards(movement));
        double[] d = {movement.x, movement.y, movement.z};
        for (int axis : new int[]{1, 0, 2}) {
            for (AABB o : obstacles) {
                double[] bMin = {box.minX, box.minY, box.minZ}, bMax = {box.maxX, box.maxY, box.maxZ}, oMin = {o.minX, o.minY, o.minZ}, oMax = {o.maxX, o.maxY, o.maxZ};
                boolean overlaps = true;
                for (int other = 0; other < 3; other++) if (other != axis && (oMax[other] <= bMin[other] || oMin[other] >= bMax[other])) overlaps = false;
                if (!overlaps) continue;
                if (d[axis] > 0 && oMin[axis] >= bMax[axis]) d[axis] = Math.min(d[axis], oMin[axis] - bMax[axis]);
                else if (d[axis] < 0 && oMax[axis] <= bMin[axis]) d[axis] = Math.max(d[axis], oMax[axis] - bMin[axis]);
            }
            box = box.move(axis == 0 ? d[0] : 0, axis == 1 ? d[1] : 0, axis == 2 ? d[2] : 0);
        }
        return new Vec3(d[0], d[1], d[2]);
    }

    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    /** Removes the entity from its level. */
    public void discard() { removed = true; addedToLevel = false; level.removeEntity(this); }
    public boolean isAddedToLevel() { return addedToLevel; }
    public void setAddedToLevel(boolean added) { addedToLevel = added; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }
    public boolean isSpectator() { return false; }
    public boolean isPassenger() { return false; }
    public boolean isVehicle() { return false; }
    public boolean isInvisible() { return invisible; }
    /** Team mates that see friendly invisibles see an invisible entity; spectators see all. */
    public boolean isInvisibleTo(Player player) {
        if (player.isSpectator()) return false;
        PlayerTeam team = getTeam();
        return (team == null || player.getTeam() != team || !team.canSeeFriendlyInvisibles()) && isInvisible();
    }
    public PlayerTeam getTeam() { return level.getScoreboard().getPlayersTeam(getScoreboardName()); }

    public boolean hasCustomName() { return customName != null; }
    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { customName = name; }
    /** Nothing here draws name tags by this flag. */
    public void setCustomNameVisible(boolean visible) {}
    public Component getName() { return customName != null ? customName : type.getDescription(); }

    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }
    public void playSound(SoundEvent sound, float volume, float pitch) { level.playSound(null, x, y, z, sound, getSoundSource(), volume, pitch); }

    /** NeoForge's extra data kept with the entity; the same tag on every call. */
    public CompoundTag getPersistentData() { return persistentData; }

    @Override public String toString() { return getClass().getSimpleName() + "['" + getName().getString() + "', x=" + x + ", y=" + y + ", z=" + z + "]"; }
}
