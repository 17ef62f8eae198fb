/*
 * A villager subclass serving as a village guard. commission() gives it a village name, home
 * position, archer flag and gear. The synced ARCHER flag decides whether the melee or the bow goal
 * fills priority 2, through configureCombat, which runs on construction, commission, sync updates
 * and load. DefendResidents picks hostile mobs near both the guard and its home, favouring those
 * that target villagers. Patrol wanders around home while idle, and performRangedAttack checks the
 * line of fire before loosing an arrow that cannot be picked up. Village, home and archer flag are
 * saved and restored with the entity.
 */
package com.peldenor.minecraft;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RangedBowAttackGoal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Guarda: patrulha, defesa da vila e ataque à distância com arco real. */
public final class GuardEntity extends Villager implements RangedAttackMob {
    /**
     * Kept in synced entity data so that a change also reaches clients, where onSyncedDataUpdated
     * swaps the combat goal too.
     */
    private static final EntityDataAccessor<Boolean> ARCHER =
            SynchedEntityData.defineId(GuardEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Both goal instances are built once and kept, so configureCombat can remove exactly these
     * objects before adding the right one.
     */
    private MeleeAttackGoal melee;
    private RangedBowAttackGoal<GuardEntity> bow;
    /**
     * A blank village marks an uncommissioned guard, and Patrol refuses to run while it is blank.
     */
    private String village = "";
    private BlockPos home = BlockPos.ZERO;

    /**
     * Field initializers and these assignments run only after super returns, so any path reaching
     * configureCombat from inside the superclass constructor sees null goals, which
     * configureCombat tolerates.
     */
    public GuardEntity(EntityType<? extends GuardEntity> type, Level level) {
        super(type, level);
        setCanPickUpLoot(false);
        setPersistenceRequired();
        // Speed modifier 1.1, and true keeps chasing even when the target is out of sight.
        this.melee = new MeleeAttackGoal(this, 1.1D, true);
        // Speed 1.0, at least 35 ticks between shots, and a 16-block attack range.
        this.bow = new RangedBowAttackGoal<>(this, 1.0D, 35, 16.0F);
        configureCombat();
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.ATTACK_DAMAGE, 2.0)
                .add(Attributes.ARMOR, 2.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults to melee until commission or a loaded save sets the flag.
        builder.define(ARCHER, false);
    }

    @Override
    protected void registerGoals() {
        // The combat goal is inserted at priority 2 by configureCombat, so it outranks Patrol at 4
        // and the look goals, but not floating.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(4, new Patrol());
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 6.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new DefendResidents());
    }

    public boolean isArcher() { return entityData.get(ARCHER); }
    public String village() { return village; }
    public BlockPos home() { return home; }

    /**
     * The 112 radius passed to setHomeTo matches the 112-block home limit in defendable.
     * Profession NONE and finalized data fix the guard's villager data, and age 0 makes it an
     * adult.
     */
    public void commission(String village, BlockPos home, boolean archer, Holder<VillagerType> type) {
        this.village = Objects.requireNonNull(village);
        this.home = home.immutable();
        setHomeTo(home, 112);
        setVillagerData(getVillagerData().withType(type).withProfession(registryAccess(), VillagerProfession.NONE));
        setVillagerDataFinalized(true);
        setAge(0);
        entityData.set(ARCHER, archer);
        configureCombat();
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(archer ? Items.BOW : Items.IRON_SWORD));
        setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CHAINMAIL_HELMET));
        setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.CHAINMAIL_CHESTPLATE));
        // Zero drop chance on every slot means the issued gear is not dropped on death.
        for (EquipmentSlot slot : EquipmentSlot.values()) setDropChance(slot, 0.0F);
        setCustomName(Component.literal(VillagerNames.personalName(this) + (archer ? " · Arqueiro" : " · Guarda")));
        setCustomNameVisible(true);
    }

    /**
     * Removing both goals before adding one means repeated calls never leave both registered. For
     * example, an archer ends with only bow at priority 2.
     */
    private void configureCombat() {
        if (melee == null || bow == null) return;
        goalSelector.removeGoal(melee);
        goalSelector.removeGoal(bow);
        goalSelector.addGoal(2, isArcher() ? bow : melee);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (key.equals(ARCHER)) configureCombat();
    }

    /**
     * The empty override means the superclass's per-tick server AI step does not run here, and the
     * goals above drive behaviour.
     */
    @Override protected void customServerAiStep(ServerLevel level) {}

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The main-hand check limits the message to one per interaction. The method reports
        // success for either hand.
        if (player instanceof ServerPlayer serverPlayer && hand == InteractionHand.MAIN_HAND)
            serverPlayer.sendSystemMessage(Component.literal("[PeldeNor] " + getName().getString() + " protege esta vila."));
        return InteractionResult.SUCCESS;
    }

    /**
     * Only mobs that pass hostile() can be attacked, so players and passive animals are never
     * valid targets.
     */
    @Override public boolean canAttack(LivingEntity target) { return target instanceof Mob mob && hostile(mob) && super.canAttack(target); }

    /** Hostis reais; mobs neutros apenas quando atacam aldeões ou guardas. Creepers são ignorados. */
    public static boolean hostile(Mob mob) {
        // A mob that is both Enemy and NeutralMob counts only while it targets a villager or
        // guard, and a guard counts because GuardEntity extends Villager.
        return mob.isAlive() && mob instanceof Enemy && !(mob instanceof Creeper)
                && (!(mob instanceof NeutralMob) || mob.getTarget() instanceof Villager || mob.getTarget() instanceof GuardEntity);
    }

    /**
     * The mob must be in the same level, within 48 blocks of the guard, and standing within 112
     * blocks of home. Squared distances avoid square roots.
     */
    private boolean defendable(Mob mob) { return hostile(mob) && mob.level() == level() && mob.distanceToSqr(this) <= 48D * 48D && mob.blockPosition().distSqr(home) <= 112D * 112D; }

    /** Não atira se uma criatura não hostil estiver na linha de tiro. */
    public void performRangedAttack(LivingEntity target, float power) {
        if (!(level() instanceof ServerLevel level) || !canAttack(target) || !hasLineOfSight(target)) return;
        Vec3 start = getEyePosition(); Vec3 end = target.getEyePosition();
        // Gathers every living entity near the eye-to-eye segment except the target and hostile
        // mobs, so players, villagers and other guards count. The shot is cancelled if the segment
        // crosses any of their boxes widened by 0.35.
        for (Entity ally : level.getEntities(this, new AABB(start, end).inflate(.5), e -> e instanceof LivingEntity && e != target && !(e instanceof Mob mob && hostile(mob))))
            if (ally.getBoundingBox().inflate(.35).clip(start, end).isPresent()) return;

        ItemStack ammunition = new ItemStack(Items.ARROW);
        AbstractArrow arrow = ProjectileUtil.getMobArrow(this, ammunition, power, getMainHandItem());
        // Disallowing pickup keeps these arrows from becoming items players can collect.
        arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        double dx = target.getX() - getX(); double dz = target.getZ() - getZ();
        // Aims at one third of the target's height and raises the shot 0.2 per horizontal block to
        // offset arrow drop. At 10 blocks away, dy gains 2.0.
        double dy = target.getY(0.3333333333333333D) - arrow.getY() + Math.sqrt(dx * dx + dz * dz) * 0.2D;
        // Velocity 1.6 with inaccuracy 4.0.
        Projectile.spawnProjectileUsingShoot(arrow, level, ammunition, dx, dy, dz, 1.6F, 4.0F);
        playSound(SoundEvents.SKELETON_SHOOT, .7F, 1.1F);
    }

    @Override public boolean canUseNonMeleeWeapon(ItemStack item) { return item.is(Items.BOW); }

    /** Escolhe o hostil mais próximo, dando prioridade aos que atacam aldeões. */
    private final class DefendResidents extends Goal {
        private Mob candidate; private int nextSearch; private int nextRetarget;
        DefendResidents() { setFlags(EnumSet.of(Goal.Flag.TARGET)); }

        private Mob find() {
            // Adds -1000 to the squared distance of mobs targeting a villager. One at 20 blocks
            // scores 400-1000=-600, which beats a non-attacker at 5 blocks, which scores 25.
            return level().getEntitiesOfClass(Mob.class, getBoundingBox().inflate(32), GuardEntity.this::defendable)
                    .stream().min(Comparator.comparingDouble(m -> (m.getTarget() instanceof Villager ? -1000 : 0) + distanceToSqr(m))).orElse(null);
        }
        @Override public boolean canUse() {
            // Limits searches to one every 10 ticks. The cooldown is set before searching, so
            // empty searches also wait.
            if (tickCount < nextSearch) return false;
            nextSearch = tickCount + 10; candidate = find(); return candidate != null;
        }
        @Override public void start() { setTarget(candidate); nextRetarget = tickCount + 20; }
        /**
         * The goal ends once the target dies, stops being hostile, or leaves the guard or home
         * radius.
         */
        @Override public boolean canContinueToUse() { return getTarget() instanceof Mob mob && defendable(mob); }
        @Override public void tick() {
            // Every 20 ticks the target is re-chosen, which can switch to a villager attacker that
            // appeared after start.
            if (tickCount < nextRetarget) return;
            nextRetarget = tickCount + 20;
            Mob better = find();
            if (better != null) setTarget(better);
        }
        @Override public void stop() { setTarget(null); candidate = null; }
    }

    private final class Patrol extends Goal {
        private BlockPos destination; private long next;
        Patrol() { setFlags(EnumSet.of(Goal.Flag.MOVE)); }

        @Override
        public boolean canUse() {
            // Only an idle, commissioned guard that is not already navigating tries, at most once
            // per 100 game ticks. The cooldown is set before the checks that can fail.
            if (village.isBlank() || getTarget() != null || level().getGameTime() < next || !getNavigation().isDone()) return false;
            next = level().getGameTime() + 100L;
            // nextInt(97)-48 yields offsets from -48 to 48 around home.
            int x = home.getX() + getRandom().nextInt(97) - 48;
            int z = home.getZ() + getRandom().nextInt(97) - 48;
            if (!(level() instanceof ServerLevel level) || !level.hasChunkAt(new BlockPos(x, home.getY(), z))) return false;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            destination = new BlockPos(x, y, z);
            // A guard more than 64 blocks from home heads straight back instead of wandering
            // further.
            if (blockPosition().distSqr(home) > 64D * 64D) destination = home;
            // Accepts the destination only if its chunk is loaded and a path reaching within 1
            // block exists.
            return level.hasChunkAt(destination) && getNavigation().createPath(destination, 1) != null;
        }

        @Override
        public void start() {
            getNavigation().moveTo(destination.getX() + .5D, destination.getY(), destination.getZ() + .5D, .65D);
        }

        /**
         * Acquiring a target ends the patrol at once, so combat can take movement.
         */
        @Override public boolean canContinueToUse() { return getTarget() == null && !getNavigation().isDone(); }
        @Override public void stop() { getNavigation().stop(); }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putString("PeldeNorVillage", village);
        // Home is stored as a packed long and unpacked with BlockPos.of on load.
        output.putLong("PeldeNorHome", home.asLong());
        output.putBoolean("PeldeNorArcher", isArcher());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Missing keys give an empty village and origin home, which leaves the guard
        // uncommissioned for patrol.
        village = input.getStringOr("PeldeNorVillage", "");
        home = BlockPos.of(input.getLongOr("PeldeNorHome", 0L));
        entityData.set(ARCHER, input.getBooleanOr("PeldeNorArcher", false));
        // Rebuilds the combat goal now that the loaded archer flag is set.
        configureCombat();
        setHomeTo(home, 112);
        setCanPickUpLoot(false);
        setPersistenceRequired();
    }
}
