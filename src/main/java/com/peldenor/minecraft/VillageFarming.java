package com.peldenor.minecraft;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Keeps village farmers able to farm natively: a seed reserve, and telling when they are at farm work. */
public final class VillageFarming {
    /** Wheat seeds given to a farmer holding nothing it can plant. */
    private static final int RESERVE = 8;

    private VillageFarming() {}

    /** An adult farmer without any villager-plantable seeds gets the reserve; one holding any gets nothing, so it is not repeated. */
    public static void supply(ServerLevel world, Villager resident, VillageConstruction construction, VillageConstruction.Village v) {
        if (resident.isBaby() || !farmer(resident)) return;
        SimpleContainer inventory = resident.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) if (inventory.getItem(slot).is(ItemTags.VILLAGER_PLANTABLE_SEEDS)) return;
        inventory.addItem(new ItemStack(Items.WHEAT_SEEDS, RESERVE));
    }

    /** A farmer whose WORK activity is active with a job site in this dimension; reads only, as it runs for many villagers each poll. */
    public static boolean working(ServerLevel world, Villager npc, VillageConstruction construction) {
        return farmer(npc) && npc.getBrain().isActive(Activity.WORK)
                && npc.getBrain().getMemory(MemoryModuleType.JOB_SITE).filter(p -> p.dimension().equals(world.dimension())).isPresent();
    }

    private static boolean farmer(Villager npc) { return npc.getVillagerData().profession().is(VillagerProfession.FARMER); }
}
