/*
 * Checks that VillageFarmProtection cancels farmland trampling only inside the blueprints of farm
 * jobs it learned through refresh, only in the overworld of the server passed in, and no longer
 * after remove.
 */
package com.peldenor.minecraft;

import static org.junit.jupiter.api.Assertions.*;

import com.peldenor.minecraft.VillageConstruction.Job;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VillageFarmProtectionTest {
    /**
     * Fires a trample event at x, y 65, z 28 and reports true when the handler let it through,
     * that is, did not cancel it.
     */
    private static boolean trampled(ServerLevel level, int x) {
        var event = new BlockEvent.FarmlandTrampleEvent(level, new BlockPos(x, 65, 28), Blocks.FARMLAND.defaultBlockState(), 1.5, null);
        VillageFarmProtection.trample(event);
        return !event.isCanceled();
    }

    @Test void villageFarmlandIsNotTrampledAndOtherFarmlandIs(@TempDir Path dir) throws IOException {
        MinecraftServer server = new MinecraftServer(dir); ServerLevel overworld = server.overworld();
        VillageConstruction engine = new VillageConstruction(dir.resolve("c.json"));
        var village = engine.observe("minecraft:overworld/village/1", "plains", "minecraft:overworld", 10, 20, 0);
        for (int x : new int[] {10, 30}) {
            // The job at x 10 is a farm and the one at x 30 is not; with a 9-wide blueprint the
            // farm spans x 10 to 18 and z 20 to 28, so z 28 in the helper is its last row and x 19
            // is just outside.
            Job job = new Job(); job.farm = x == 10; job.origin = new VillageConstruction.Pos(x, 64, 20);
            job.prefab = new VillageConstruction.Blueprint("farm", "f", 9, 2, 9, List.of()); village.jobs.add(job);
        }
        VillageFarmProtection.refresh(engine, server);
        assertFalse(trampled(overworld, 18));
        // Beside the farm, in a house, in another dimension or server, and after remove: trampled.
        assertTrue(trampled(overworld, 19)); assertTrue(trampled(overworld, 30));
        // The nether of the same server and the overworld of a second server over the same folder
        // both stay unprotected.
        assertTrue(trampled(server.getLevel(Level.NETHER), 18)); assertTrue(trampled(new MinecraftServer(dir).overworld(), 18));
        VillageFarmProtection.remove(engine);
        assertTrue(trampled(overworld, 18));
    }
}
