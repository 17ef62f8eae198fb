/*
 * Exercises QuestMenu end to end on a test server. It registers the menu type on a mod bus and
 * opens the menu the way the controller does, with the encoded view as extra open data. It
 * rebuilds the client menu from the sent open-screen packet. A synchronizer copies data slots from
 * server to client menu in place of the network. The test then checks that progress syncs, that
 * only ids the view enables reach the click handler, and that the close callback runs once.
 */
package com.peldenor.minecraft;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.neoforge.network.payload.AdvancedOpenScreenPayload;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.junit.jupiter.api.Test;

class QuestMenuTest {
    @Test void refusesIdsTheViewDoesNotAllowClosesOnceAndRebuildsTheClientMenuWithSyncedProgress() {
        var modBus = BusBuilder.builder().build();
        QuestMenus.register(modBus);
        // Posting the MENU RegisterEvent after register lets the menu type exist before openMenu
        // needs it.
        modBus.post(new RegisterEvent(BuiltInRegistries.MENU));
        var server = new MinecraftServer(Path.of("world"));
        var player = new ServerPlayer(server, server.overworld(), "Ana");
        // Progress starts at 2 of 6. Action 38 is disabled and 49 is enabled, so they test both
        // sides of the click filter.
        var view = new QuestView("EM ANDAMENTO", "Pães para a vila", "Tomé", "Precisamos de pão.", "Traga 6 pães para Tomé.",
                "3 × Ferro", "", 2, 6, true, List.of(),
                List.of(new QuestView.Action(38, "Volte ao morador", false), new QuestView.Action(49, "Depois", true)));
        List<Integer> clicks = new ArrayList<>();
        int[] closed = {0}, progress = {2};
        // Opened the way QuestController.open does it.
        player.openMenu(new SimpleMenuProvider((id, inventory, ignored) -> new QuestMenu(id, inventory, view, null, clicks::add, () -> closed[0]++),
                Component.literal("PeldeNor · " + view.section())), data -> data.writeUtf(view.encode(), 24000));
        var menu = (QuestMenu) player.containerMenu;
        // The supplier reads progress[0] live; broadcastChanges samples it and sends any change.
        menu.trackProgress(() -> progress[0]);

        // The last packet the fake player received is the open-screen payload produced by
        // openMenu.
        var open = (AdvancedOpenScreenPayload) player.packets.getLast();
        var data = new RegistryFriendlyByteBuf(player.registryAccess());
        data.writeBytes(open.additionalData());
        // Builds the client-side menu through the registered factory, which decodes the view from
        // the copied extra data.
        var client = (QuestMenu) open.menuType().create(open.windowId(), player.getInventory(), data);
        // Each data slot the server menu broadcasts is applied straight to the client menu.
        menu.setSynchronizer((ignored, id, value) -> client.setData(id, value));
        assertEquals(view, client.view());
        assertFalse(client.actionEnabled(38));
        progress[0] = 5;
        menu.broadcastChanges();
        assertEquals(5, client.progress());

        // Id 38 is present but disabled, and 10 is not an action at all. Both are refused, so only
        // 49 reaches the handler.
        assertFalse(menu.clickMenuButton(player, 38));
        assertFalse(menu.clickMenuButton(player, 10));
        assertTrue(menu.clickMenuButton(player, 49));
        assertEquals(List.of(49), clicks);
        player.closeContainer();
        // The callback count stays at 1 after closing the container and calling removed again.
        menu.removed(player);
        assertEquals(1, closed[0]);
    }
}
