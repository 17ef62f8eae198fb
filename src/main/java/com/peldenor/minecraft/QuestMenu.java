package com.peldenor.minecraft;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

/**
 * The container behind every quest screen. It has no item slots: button ids are the view's entry
 * and action ids. The only synced data is the quest progress, in one data slot.
 */
public final class QuestMenu extends AbstractContainerMenu {
    private final QuestView view;
    private final Villager npc;
    private final IntConsumer action;
    private Runnable onClose;
    private IntSupplier source;
    private final DataSlot progress = DataSlot.standalone();

    /** Server side; {@code npc} is null for menus that belong to no villager, like the journal. */
    public QuestMenu(int containerId, Inventory inventory, QuestView view, Villager npc, IntConsumer action, Runnable onClose) {
        super(QuestMenus.QUEST.get(), containerId);
        this.view = view; this.npc = npc; this.action = action; this.onClose = onClose;
        progress.set(view.progress());
        addDataSlot(progress);
    }

    /** Client side, from the view the server wrote when opening the menu. */
    public QuestMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf data) {
        this(containerId, inventory, QuestView.decode(data.readUtf(24000)), null, id -> {}, () -> {});
    }

    public QuestView view() { return view; }
    public boolean actionEnabled(int id) { return view.allows(id); }
    public int progress() { return progress.get(); }

    /** Server side: from now on each broadcast sends {@code source}'s value as the progress. */
    public void trackProgress(IntSupplier source) { this.source = source; }

    @Override
    public void broadcastChanges() {
        if (source != null) progress.set(source.getAsInt());
        super.broadcastChanges();
    }

    /** Ids the view does not allow (forged or disabled) are refused; the action may close or replace this menu. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (!view.allows(id)) return false;
        action.accept(id);
        return true;
    }

    /** The close action runs once, however often the menu is removed. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        Runnable close = onClose;
        onClose = () -> {};
        close.run();
    }

    /** The villager's menu stays open while it lives within 8 blocks on the player's level. */
    @Override
    public boolean stillValid(Player player) {
        return player.isAlive() && (npc == null || npc.isAlive() && npc.level() == player.level() && player.distanceToSqr(npc) <= 64.0);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
