// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** A player: name (with its offline id), inventory and open menu. */
public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int totalExperience;

    protected Player(Level level, String name) {
        super(EntityTypes.PLAYER, level);
        this.name = name;
        setUUID(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        inventoryMenu = new InventoryMenu(inventory, this);
        containerMenu = inventoryMenu;
    }

    public Inventory getInventory() { return inventory; }
    /** The main hand holds the selected hotbar slot, here always the first. */
    @Override public ItemStack getItemBySlot(EquipmentSlot slot) { return slot == EquipmentSlot.MAINHAND ? inventory.getItem(0) : super.getItemBySlot(slot); }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) { if (slot == EquipmentSlot.MAINHAND) inventory.setItem(0, stack); else super.setItemSlot(slot, stack); }
    @Override public Component getName() { return Component.literal(name); }
    @Override public String getScoreboardName() { return name; }
    public void closeContainer() { containerMenu = inventoryMenu; }
    public void giveExperiencePoints(int points) { totalExperience += points; }

    /** Uses the hand on the entity: the interact event first; canceled, its result, else the entity's own interaction. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(this, hand, entity));
        return event.isCanceled() ? event.getCancellationResult() : entity.interact(this, hand);
    }

    /** Drops the stack in front of the player as an item entity in the level. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, Prediction prediction) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyePosition().y - 0.3, getZ(), stack);
        level().addFreshEntity(item);
        return item;
    }
}
