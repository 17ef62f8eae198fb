/*
 * Checks VillageGuardService with a real server and a QuestLedger holding one village: the number
 * of guards and archers follows the village's prosperity, guards missing from the world still
 * count through the service's file, and a guard reported fallen is replaced only once its recorded
 * death is more than twenty minutes old.
 */
package com.peldenor.minecraft;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VillageGuardServiceTest {
    private static final String VILLAGE = "minecraft:overworld/village/0";

    /** Ticks until every missing post is filled, then checks the loaded guards. */
    private static List<GuardEntity> guards(VillageGuardService service, MinecraftServer server, int count, int archers) {
        // Six ticks are what the test allows for every post to be filled; the search box spans 64
        // blocks around the origin on x and z.
        for (int i = 0; i < 6; i++) service.tick(server);
        var guards = server.overworld().getEntitiesOfClass(GuardEntity.class, new AABB(-64, -64, -64, 64, 320, 64));
        assertEquals(count, guards.size()); assertEquals(archers, guards.stream().filter(GuardEntity::isArcher).count());
        assertTrue(guards.stream().allMatch(g -> g.village().equals(VILLAGE)));
        return guards;
    }

    @Test void guardsFollowProsperityAndWaitTwentyMinutesAfterADeath(@TempDir Path dir) throws IOException {
        IEventBus modBus = BusBuilder.builder().build(); // registered as the loader does, once per run
        VillagerNameplates.register(modBus); GuardEntities.register(modBus);
        // The guard type is looked up first, so the registration events are posted only when it is
        // not yet in the static registry.
        if (BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.fromNamespaceAndPath("peldenor", "guard")) == null)
            for (Registry<?> registry : List.of(BuiltInRegistries.ENTITY_TYPE, NeoForgeRegistries.ATTACHMENT_TYPES)) modBus.post(new RegisterEvent(registry));
        MinecraftServer server = new MinecraftServer(dir); var level = server.overworld();
        // A 32 by 32 stone floor at y 63 around the village centre 0 0 gives the guards ground
        // around the village.
        for (int x = -16; x < 16; x++) for (int z = -16; z < 16; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
        QuestLedger ledger = new QuestLedger(dir.resolve("state.json")); Path file = dir.resolve("village-guards.json");
        ledger.transaction(() -> { ledger.resident("npc", VILLAGE, "minecraft:overworld", "plains", 0, 0); return true; });
        VillageGuardService service = new VillageGuardService(ledger, file);
        guards(service, server, 2, 1);
        // Prosperity 0, 15 and 35 give 2, 3 and 4 guards, with 1, 1 and 2 archers.
        ledger.village(VILLAGE).prosperity = 15; guards(service, server, 3, 1);
        ledger.village(VILLAGE).prosperity = 35; var guards = guards(service, server, 4, 2);
        // An unloaded guard still counts, also after a reload from the file.
        level.removeEntity(guards.stream().filter(GuardEntity::isArcher).findFirst().orElseThrow());
        // The reloaded service sees only 3 loaded guards yet adds none, since the removed archer
        // is still counted through the file.
        guards = guards(service = new VillageGuardService(ledger, file), server, 3, 1);
        // A fallen sword is replaced, by a sword, only after 20 minutes.
        GuardEntity sword = guards.stream().filter(g -> !g.isArcher()).findFirst().orElseThrow();
        service.fallen(sword); level.removeEntity(sword);
        guards(service, server, 2, 1);
        long past = System.currentTimeMillis() - 20 * 60_000L - 1000;
        // Rewrites the single recorded death to a time 20 minutes and one second ago; the pattern
        // matches only a list holding exactly one number.
        Files.writeString(file, Files.readString(file).replaceAll("\"deaths\":\\[\\d+]", "\"deaths\":[" + past + "]"));
        guards(new VillageGuardService(ledger, file), server, 3, 1);
    }
}
