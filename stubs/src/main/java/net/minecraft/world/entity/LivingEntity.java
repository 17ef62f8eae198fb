// Stand-in for the host (Minecraft).
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** An entity with health, equipment, a brain and a sleeping place. */
public abstract class LivingEntity extends Entity {
    public int hurtTime;
    private float health = 20;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private BlockPos sleepingPos;
    private final Brain<?> brain = new Brain<>();
    private boolean swinging;
    private int swingTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) { super(type, level); health = (float) getAttributeValue(Attributes.MAX_HEALTH); }

    /** The type's value of the attribute, or the attribute's default when the type has none. */
    @SuppressWarnings("unchecked")
    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeSupplier supplier = DefaultAttributes.SUPPLIERS.get((EntityType<? extends LivingEntity>) getType());
        return supplier != null && supplier.hasAttribute(attribute) ? supplier.getValue(attribute) : attribute.value().getDefaultValue();
    }

    @Override public void tick() {
        super.tick();
        if (hurtTime > 0) hurtTime--;
        if (swinging && ++swingTime >= 6) { swingTime = 0; swinging = false; }
    }

    /** Its equipment, and the bed it sleeps in. */
    @Override protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        CompoundTag items = new CompoundTag();
        equipment.forEach((slot, stack) -> { if (!stack.isEmpty()) items.put(slot.name(), stack.save()); });
        output.store("equipment", items);
        getSleepingPos().ifPresent(pos -> output.putLong("SleepingPos", pos.asLong()));
    }

    @Override protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        CompoundTag items = input.read("equipment").orElseGet(CompoundTag::new);
        for (EquipmentSlot slot : EquipmentSlot.values()) if (items.contains(slot.name())) setItemSlot(slot, ItemStack.parseOptional(items.getCompoundOrEmpty(slot.name())));
        sleepingPos = input.getLong("SleepingPos").map(BlockPos::of).orElse(null);
    }

    public void setHealth(float health) { this.health = Math.max(0, health); }
    @Override public boolean isAlive() { return !isRemoved() && health > 0; }
    public boolean isBaby() { return false; }
    /** Dies from the source unless the death event is canceled; the body is removed at once. */
    public void die(DamageSource source) { if (!NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) { setHealth(0); discard(); } }
    public Brain<?> getBrain() { return brain; }
    /** Takes the damage unless {@link LivingIncomingDamageEvent} is canceled; at no health left it dies from the source. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (!isAlive() || NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount)).isCanceled()) return false;
        setHealth(health - amount);
        hurtTime = 10;
        if (health <= 0) die(source);
        return true;
    }

    /** Living, seen targets can be attacked; spectators cannot. */
    public boolean canAttack(LivingEntity target) { return !target.isSpectator() && target.isAlive(); }

    /** Whether no block collision shape crosses the line between the eyes (in the same level, within 128 blocks). */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition(), to = other.getEyePosition();
        if (from.distanceToSqr(to) > 128 * 128) return false;
        Vec3 step = to.subtract(from).scale(0.1 / from.distanceTo(to));
        for (Vec3 p = from; p.distanceToSqr(from) < to.distanceToSqr(from); p = p.add(step.x, step.y, step.z)) {
            BlockPos pos = BlockPos.containing(p.x, p.y, p.z);
            for (AABB box : level().getBlockState(pos).getCollisionShape(level(), pos).toAabbs())
                if (box.move(pos.getX(), pos.getY(), pos.getZ()).contains(p)) return false;
        }
        return true;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }

    public Optional<BlockPos> getSleepingPos() { return Optional.ofNullable(sleepingPos); }
    public boolean isSleeping() { return sleepingPos != null; }
    /** Sleeps in the bed, which is then occupied; the body stays where it stood, beside the bed. */
    public void startSleeping(BlockPos pos) {
        BlockState bed = level().getBlockState(pos);
        if (bed.getBlock() instanceof BedBlock) level().setBlock(pos, bed.setValue(BedBlock.OCCUPIED, true), 3);
        sleepingPos = pos.immutable();
    }
    /** Leaves the bed, which is no longer occupied. */
    public void stopSleeping() {
        getSleepingPos().ifPresent(pos -> {
            BlockState bed = level().getBlockState(pos);
            if (bed.getBlock() instanceof BedBlock) level().setBlock(pos, bed.setValue(BedBlock.OCCUPIED, false), 3);
        });
        sleepingPos = null;
    }

    public void swing(InteractionHand hand) { if (!swinging || swingTime >= 3) { swingTime = -1; swinging = true; } }
    public void swingForAttack(InteractionHand hand) { swing(hand); }
    /** How far the arm swing has come (0 to 1) at the fraction of the tick. */
    public float getSwingAnimation(float partialTick) { return swinging ? Math.clamp((swingTime + partialTick) / 6F, 0F, 1F) : 0F; }
}
