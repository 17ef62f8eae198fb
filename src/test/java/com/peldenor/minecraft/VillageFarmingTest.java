/*
 * Checks VillageFarming.supply on villagers built in a server's overworld: a farmer with nothing
 * in its inventory gets wheat seeds once, while a villager without the farmer profession and a
 * farmer already holding a carrot get none.
 */
package com.peldenor.minecraft;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VillageFarmingTest {
    @TempDir Path dir;

    /**
     * Builds a villager, switches its profession to farmer when asked, and adds the given stack to
     * its inventory.
     */
    static Villager villager(ServerLevel world, boolean farmer, ItemStack held) {
        Villager npc = new Villager(EntityTypes.VILLAGER, world);
        if (farmer) npc.setVillagerData(npc.getVillagerData().withProfession(BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.FARMER)));
        npc.getInventory().addItem(held);
        return npc;
    }

    /**
     * Sums the counts of every inventory slot holding the item, so seeds split across several
     * slots still add up.
     */
    static int count(Villager npc, Item item) {
        int total = 0;
        for (int slot = 0; slot < npc.getInventory().getContainerSize(); slot++)
            if (npc.getInventory().getItem(slot).is(item)) total += npc.getInventory().getItem(slot).getCount();
        return total;
    }

    @Test
    void seedlessFarmerIsSuppliedOnce() {
        ServerLevel world = new MinecraftServer(dir).overworld();
        Villager seedless = villager(world, true, ItemStack.EMPTY), other = villager(world, false, ItemStack.EMPTY),
                holding = villager(world, true, new ItemStack(Items.CARROT, 1));
        VillageFarming.supply(world, seedless, null, null);
        int reserve = count(seedless, Items.WHEAT_SEEDS);
        assertTrue(reserve > 0);
        // A second call on the farmer that was already supplied must leave the seed total exactly
        // where the first call put it.
        VillageFarming.supply(world, seedless, null, null);
        assertEquals(reserve, count(seedless, Items.WHEAT_SEEDS));
        VillageFarming.supply(world, other, null, null);
        VillageFarming.supply(world, holding, null, null);
        assertEquals(0, count(other, Items.WHEAT_SEEDS));
        assertEquals(0, count(holding, Items.WHEAT_SEEDS));
        // The carrot stays a single item, so supply neither takes it away nor adds to it.
        assertEquals(1, count(holding, Items.CARROT));
    }
}
