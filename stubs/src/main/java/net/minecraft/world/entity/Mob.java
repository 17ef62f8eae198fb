// Stand-in for the host (Minecraft).
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A living entity with goals, navigation and a target. */
public abstract class Mob extends LivingEntity {
    /**
     * Ticks only goals, its own step and navigation, which moves the mob itself; Minecraft's Mob
     * also ticks sensing and its move, look and jump controls.
     */
    protected final GoalSelector goalSelector = new GoalSelector(), targetSelector = new GoalSelector();
    private final PathNavigation navigation;
    private final LookControl lookControl = new LookControl();
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private LivingEntity target;
    private boolean noAi;

    /** Registers the goals on the server side, before subclass fields are set. */
    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        navigation = new PathNavigation(this, level);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR).add(Attributes.FOLLOW_RANGE, 16);
    }

    /** On the server a mob with AI runs its target goals, its goals and its own step, then follows its path. */
    @Override public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel server) || noAi) return;
        targetSelector.tick(); goalSelector.tick(); customServerAiStep(server); navigation.tick();
    }

    /**
     * Only NoAI is saved and read here; Minecraft's Mob also keeps persistence, loot pickup, drop
     * chances and more.
     */
    @Override protected void addAdditionalSaveData(ValueOutput output) { super.addAdditionalSaveData(output); output.putBoolean("NoAI", noAi); }
    @Override protected void readAdditionalSaveData(ValueInput input) { super.readAdditionalSaveData(input); noAi = input.getBooleanOr("NoAI", false); }

    protected void registerGoals() {}
    protected void customServerAiStep(ServerLevel level) {}
    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    @Override public InteractionResult interact(Player player, InteractionHand hand) { return mobInteract(player, hand); }
    public boolean canUseNonMeleeWeapon(ItemStack item) { return false; }
    /** Hits the target for the attack damage attribute's value, as caused by this mob. */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // Plain damage only; Minecraft's Mob also applies weapon enchantments and knockback on a
        // hit.
        return target instanceof LivingEntity living && living.hurtServer(level, new DamageSource(this, this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    public PathNavigation getNavigation() { return navigation; }
    public LookControl getLookControl() { return lookControl; }
    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    /** Mobs here never despawn, pick up items or wander from a home, so these three change nothing. */
    public void setPersistenceRequired() {}
    public void setCanPickUpLoot(boolean canPickUpLoot) {}
    public void setHomeTo(BlockPos pos, int radius) {}
    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }
    public DropChances getDropChances() { return new DropChances(Map.copyOf(dropChances)); }

    /**
     * Returns the group data unchanged; Minecraft's Mob also rolls a small follow-range bonus and
     * left-handedness here.
     */
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason, SpawnGroupData groupData) { return groupData; }
}
