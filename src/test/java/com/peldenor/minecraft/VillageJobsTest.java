/*
 * Runs whole-game scenarios of village life through JobsTest's text commands, with each test
 * restarting itself inside MixinHost. The tests check printed screen, chat, plate and sound lines,
 * the live entities of the level, and the JSON files saved in the world folder. The helpers start
 * a server with a plains village, list the entities of one class, and read private fields of the
 * harness.
 */
package com.peldenor.minecraft;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.mixin.MixinHost;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job of village life, started like {@link JobsTest}'s (its helpers drive the host's example). */
class VillageJobsTest {
    /**
     * One harness instance per test object; its start, run, player, npc and field calls share its
     * server state.
     */
    final JobsTest jobs = new JobsTest();

    String run(String... lines) { return jobs.run(lines); }
    /**
     * Reads the harness's level field, hence the reflective checked exception.
     */
    ServerLevel level() throws ReflectiveOperationException { return jobs.field("level"); }
    <T> List<T> all(Class<T> type) throws ReflectiveOperationException {
        // Walks every entity of the level and keeps those of the given class, including
        // subclasses.
        return StreamSupport.stream(level().getAllEntities().spliterator(), false).filter(type::isInstance).map(type::cast).toList();
    }
    /** Starts a server at that clock time with a native plains village centred at x z (farmer, toolsmith, shepherd: villagers 1-3). */
    Path village(Path dir, int time, int x, int z) throws Exception {
        Path world = dir.resolve("world");
        jobs.start(world, null);
        // Sets the clock before the village is made, then returns the world folder so saved files
        // can be read.
        run("time " + time, "village " + x + " " + z);
        return world;
    }
    /**
     * Most tests use a village centred at 80 0.
     */
    Path village(Path dir, int time) throws Exception { return village(dir, time, 80, 0); }

    @Test void job9AVillagerWalksUpToWelcomeThePlayerOncePerVillage(@TempDir Path dir) throws Throwable {
        // Every test opens with this guard, naming itself; when relaunch returns true, the
        // scenario is not run in this invocation.
        if (MixinHost.relaunch(getClass(), "job9AVillagerWalksUpToWelcomeThePlayerOncePerVillage", dir)) return;
        village(dir, 1000);
        // The player stands 24 blocks west of the village centre.
        run("tp 56 64 0");
        String welcome = run("tick 200");
        assertTrue(welcome.contains("[screen] PeldeNor · BEM-VINDO") && welcome.contains("[button 38] Conversar\n[button 49] Obrigado!"), welcome);
        // The nearest villager started 12.5 blocks away.
        var player = jobs.player();
        // A squared distance of 12.25 is 3.5 blocks, so some villager came from 12.5 blocks to
        // within 3.5.
        assertTrue(all(Villager.class).stream().anyMatch(npc -> npc.distanceToSqr(player) <= 12.25));
        assertTrue(run("click 38").contains("[screen] PeldeNor · NOVA MISSÃO"));
        run("close");
        // Another 300 ticks near the same village bring no second welcome.
        assertFalse(run("tick 300").contains("BEM-VINDO"));
    }

    @Test void job13PlatesShowNameAndProfessionWithin24Blocks(@TempDir Path dir) throws Throwable {
        if (MixinHost.relaunch(getClass(), "job13PlatesShowNameAndProfessionWithin24Blocks", dir)) return;
        jobs.start(dir.resolve("world"), null);
        run("spawn villager 3 3 farmer");
        String plate = VillagerNameplates.syncedName(jobs.npc(1)) + " · Fazendeiro";
        // The first tick prints the plate with the villager's synced name and the farmer
        // profession.
        assertTrue(run("tick 1").contains("[plate] " + plate));
        run("tp 3.5 64 27.4");
        assertFalse(run("tick 1").contains("[plate"));
        run("tp 3.5 64 27.5");
        // Nothing is printed at z 27.4 and the plate is reported hidden at 27.5, so the 24-block
        // limit falls between the two.
        assertTrue(run("tick 1").contains("[plate hidden] " + plate));
    }

    @Test void job15RegisteredVillagesGetASwordAndABowGuardThatShootsZombies(@TempDir Path dir) throws Throwable {
        if (MixinHost.relaunch(getClass(), "job15RegisteredVillagesGetASwordAndABowGuardThatShootsZombies", dir)) return;
        Path world = dir.resolve("world");
        jobs.start(world, JobsTest.VILLAGE);
        run("tick 400");
        List<GuardEntity> guards = all(GuardEntity.class);
        // A registered village starts with two guards: one with an iron sword, and one archer with
        // a bow.
        assertEquals(2, guards.size());
        GuardEntity archer = guards.stream().filter(GuardEntity::isArcher).findFirst().orElseThrow();
        assertTrue(guards.stream().anyMatch(guard -> guard.getMainHandItem().is(Items.IRON_SWORD)) && archer.getMainHandItem().is(Items.BOW));
        // Adding the guards to the harness's numbered list lets talk 1 and use 1 address the first
        // guard.
        jobs.<List<Entity>>field("numbered").addAll(guards);
        String talk = run("talk 1", "use 1");
        // Neither talk nor trade: both uses only say so.
        assertEquals(("[chat] [PeldeNor] " + guards.getFirst().getName().getString() + " protege esta vila.\n").repeat(2), talk);
        List<DamageSource> hits = new ArrayList<>();
        // Every damage source that hits a zombie is recorded.
        NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent event) -> { if (event.getEntity() instanceof Zombie) hits.add(event.getSource()); });
        run("spawn zombie " + (archer.getBlockX() + 8) + " " + archer.getBlockZ());
        // Ticks in steps of 10, at most 20 times, until an arrow hit is seen; the zombie stands 8
        // blocks east of the archer.
        for (int i = 0; i < 20 && hits.stream().noneMatch(hit -> hit.getDirectEntity() instanceof AbstractArrow); i++) run("tick 10");
        // The hit must be an arrow whose source entity is this archer.
        assertTrue(hits.stream().anyMatch(hit -> hit.getDirectEntity() instanceof AbstractArrow && hit.getEntity() == archer), hits.toString());
        // After a restart the archer is back from the saved world with its village and its bow.
        jobs.start(world, null);
        // The restart loads the level from the saved world, so the archer is found again by its
        // UUID.
        GuardEntity back = (GuardEntity) level().getEntity(archer.getUUID());
        assertTrue(back.village().equals("v") && back.isArcher() && back.getMainHandItem().is(Items.BOW));
        assertEquals(2, all(GuardEntity.class).size());
    }

    @Test void job16ResidentsBuildByDayAndPauseAtNight(@TempDir Path dir) throws Throwable {
        if (MixinHost.relaunch(getClass(), "job16ResidentsBuildByDayAndPauseAtNight", dir)) return;
        Path world = village(dir, 1000, 87, 35);
        run("tp 87 64 65", "tick 1600");
        // The group captures the completed-buildings count; prosperity must still be 0, and the
        // works count is a single digit out of 3.
        Matcher report = Pattern.compile("Vila nativa \\(plains\\) · Moradores: \\d+ · Camas: \\d+/\\d+ · Prosperidade: 0 · Construções concluídas: (\\d+) · Obras: \\d/3")
            .matcher(run("tp 77 64 45", "/peldenor village"));
        assertTrue(report.find() && Integer.parseInt(report.group(1)) > 0);
        // At least one job is stored as complete in the construction file.
        assertTrue(JobsTest.saved(world, "village-construction.json").contains("\"complete\":true"));
        // The farm's site takes in the oak standing at 73 64 21: the residents cut it and trees.json records it.
        assertTrue(level().getBlockState(new BlockPos(73, 64, 21)).isAir()
            && JobsTest.saved(world, "village-construction.json.trees.json").contains("\"roots\":[{\"x\":73,\"y\":64,\"z\":21}]"));
        run("time 13000", "tick 20");
        // At clock 13000 the report shows the night pause.
        assertTrue(run("/peldenor village").contains("· Pausa noturna; a obra retoma durante o dia."));
    }

    @Test void job17ALoneVillagerAsksToFoundAVillageAndBuildsIt(@TempDir Path dir) throws Throwable {
        if (MixinHost.relaunch(getClass(), "job17ALoneVillagerAsksToFoundAVillageAndBuildsIt", dir)) return;
        Path world = dir.resolve("world");
        jobs.start(world, null);
        // A villager is spawned at 47 66, and after 220 ticks the player is moved to three blocks
        // from it on z.
        run("time 1000", "spawn villager 47 66", "tick 220", "tp 47 64 69");
        String prompt = run("tick 40");
        assertTrue(prompt.contains("[screen] PeldeNor · NOVA VILA") && prompt.contains("[button 50] Depois\n[button 51] Sim\n[button 52] Não"), prompt);
        // Button 51, Sim, authorises the founding.
        assertTrue(run("click 51").contains("[chat] [PeldeNor] Fundação autorizada."));
        // Off the plaza's site: a block is never placed into the player.
        run("tp 47 64 86", "tick 3000");
        Villager founder = jobs.npc(1);
        run("tp " + founder.getX() + " 64 " + founder.getZ());
        // After 3000 ticks the founded village has two residents, two of three beds and two
        // finished buildings.
        assertTrue(run("/peldenor village").contains("Vila fundada (plains) · Moradores: 2 · Camas: 2/3 · Prosperidade: 0 · Construções concluídas: 2"));
        assertEquals(2, all(Villager.class).stream().filter(npc -> !(npc instanceof GuardEntity)).count());
        // The settlement is stored under an id built from the founder's UUID.
        assertTrue(JobsTest.saved(world, "state.json").contains("\"minecraft:overworld/settlement/" + founder.getUUID() + "\""));
    }

    @Test void job18CouplesSleepingInOneHouseHaveARegisteredChild(@TempDir Path dir) throws Throwable {
        if (MixinHost.relaunch(getClass(), "job18CouplesSleepingInOneHouseHaveARegisteredChild", dir)) return;
        // The village starts at clock 13000, the time that brings the night pause in the test
        // above.
        Path world = village(dir, 13000);
        run("tp 80 64 30", "tick 200");
        // The child's UUID is read from the families file beside the construction file.
        Matcher child = Pattern.compile("\"child\":\"([-0-9a-f]+)\"").matcher(JobsTest.saved(world, "village-construction.json.families.json"));
        assertTrue(child.find());
        Villager baby = (Villager) level().getEntity(UUID.fromString(child.group(1)));
        // The child must be a baby villager with a home remembered in its brain.
        assertTrue(baby.isBaby() && baby.getBrain().hasMemoryValue(MemoryModuleType.HOME));
        // state.json maps the child's UUID to a village id.
        assertTrue(JobsTest.saved(world, "state.json").contains("\"" + child.group(1) + "\":\"minecraft:overworld/village/"));
    }

    @Test void job19FarmersGetSeedsAndPlannedFarmlandIsNotTrampled(@TempDir Path dir) throws Throwable {
        if (MixinHost.relaunch(getClass(), "job19FarmersGetSeedsAndPlannedFarmlandIsNotTrampled", dir)) return;
        Path world = village(dir, 1000);
        run("tp 80 64 30", "tick 100");
        Villager farmer = jobs.npc(1);
        int seeds = 0;
        for (int slot = 0; slot < farmer.getInventory().getContainerSize(); slot++)
            if (farmer.getInventory().getItem(slot).is(Items.WHEAT_SEEDS)) seeds += farmer.getInventory().getItem(slot).getCount();
        // The farmer, villager 1, must hold between 1 and 8 wheat seeds after 100 ticks.
        assertTrue(seeds > 0 && seeds <= 8, "seeds " + seeds);
        BlockPos farm = null;
        for (JsonElement village : JsonParser.parseString(JobsTest.saved(world, "village-construction.json")).getAsJsonObject().getAsJsonObject("villages").asMap().values())
            for (JsonElement job : village.getAsJsonObject().getAsJsonArray("jobs"))
                if (job.getAsJsonObject().get("farm").getAsBoolean()) {
                    JsonObject origin = job.getAsJsonObject().getAsJsonObject("origin");
                    // One block in from the origin on x and z, taken from the last farm job found,
                    // is a cell inside the planned farm.
                    farm = new BlockPos(origin.get("x").getAsInt() + 1, origin.get("y").getAsInt(), origin.get("z").getAsInt() + 1);
                }
        assertNotNull(farm);
        // The player jumps onto farmland in the planned farm and onto farmland outside it.
        for (BlockPos at : new BlockPos[]{farm, new BlockPos(0, 63, 0)}) {
            // Farmland is placed, the player is set on its centre one block higher, and the player
            // jumps.
            run("place " + at.getX() + " " + at.getY() + " " + at.getZ() + " minecraft:farmland", "tp " + (at.getX() + 0.5) + " " + (at.getY() + 1) + " " + (at.getZ() + 0.5), "jump");
            // Only the farmland in the planned farm survives; the one at 0 63 0 is trampled.
            assertEquals(at == farm, level().getBlockState(at).is(Blocks.FARMLAND), at.toString());
        }
    }

    @Test void job20ResidentsWorkAtTheirStationsWithADisplayTool(@TempDir Path dir) throws Throwable {
        if (MixinHost.relaunch(getClass(), "job20ResidentsWorkAtTheirStationsWithADisplayTool", dir)) return;
        village(dir, 2000, 76, -16);
        run("tp 84 64 -6");
        Villager smith = jobs.npc(2);
        String work = "";
        // Ticks in steps of 20, at most 250 times, until a swing line appears.
        for (int i = 0; i < 250 && !work.contains("[swing]"); i++) work += run("tick 20");
        assertTrue(work.contains("[swing] " + VillagerNameplates.syncedName(smith) + " · Ferramenteiro"), work);
        assertTrue(work.contains("[sound] minecraft:entity.villager.work_toolsmith"), work);
        assertTrue(smith.getMainHandItem().is(Items.IRON_PICKAXE));
        run("time 9000", "tick 20");
        // At clock 9000 the display tool is gone from the smith's hand.
        assertTrue(smith.getMainHandItem().isEmpty());
    }

    @Test void job22MobsKeepOutOfConstructionSites(@TempDir Path dir) throws Throwable {
        if (MixinHost.relaunch(getClass(), "job22MobsKeepOutOfConstructionSites", dir)) return;
        village(dir, 1000);
        run("tick 20");
        // The first zone the site guard reports for the level is the box the zombie must keep out
        // of.
        VillageSites.Box site = VillageSiteGuard.zones(level()).getFirst();
        // The villagers are gone, so the zombie hunts the player across the site.
        run("kill 1", "kill 2", "kill 3");
        // The zombie spawns 3 blocks before the site's low z edge and the player stands 2 blocks
        // past its high z edge, both at the site's middle x, so the straight way between them
        // crosses the site.
        int x = (int) (site.minX() + site.maxX()) / 2;
        run("spawn zombie " + x + " " + (int) (site.minZ() - 3), "tp " + x + " 64 " + (site.maxZ() + 2));
        Zombie zombie = all(Zombie.class).getFirst();
        for (int i = 0; i < 60; i++) {
            run("tick 1");
            assertFalse(site.intersects(VillageSiteGuard.box(zombie.getBoundingBox())), "zombie in the site at tick " + i);
            var path = zombie.getNavigation().getPath();
            for (int node = 0; path != null && node < path.getNodeCount(); node++) {
                BlockPos p = path.getNodePos(node);
                // Each path node is checked as a 0.6 by 1.9 by 0.6 box inside its block.
                assertFalse(site.intersects(new VillageSites.Box(p.getX() + .2, p.getY(), p.getZ() + .2, p.getX() + .8, p.getY() + 1.9, p.getZ() + .8)), "path through the site: " + p);
            }
        }
        // Though it goes around the site, the zombie still targets the player.
        assertSame(jobs.player(), zombie.getTarget());
    }

    @Test void job23TheQuestScreenDrawsTheQuestTurnsPagesAndClosesOnDeath(@TempDir Path dir) throws Throwable {
        if (MixinHost.relaunch(getClass(), "job23TheQuestScreenDrawsTheQuestTurnsPagesAndClosesOnDeath", dir)) return;
        jobs.start(dir.resolve("world"), null);
        // Six villagers at x -5 to 5 in steps of 2 each get a talk and a click on button 49.
        for (int n = 1; n <= 6; n++) run("spawn villager " + (2 * n - 7) + " 3", "talk " + n, "click 49");
        String journal = run("/peldenor journal");
        // The six quests need two pages; the first page shows button 14 but not 15, which appears
        // on page 2.
        assertTrue(journal.contains("[screen] Missões 1 / 2") && journal.contains("[button 14]") && !journal.contains("[button 15]"), journal);
        String next = run("key N");
        assertTrue(next.contains("[screen] Missões 2 / 2") && next.contains("[button 15] Um pedido de "), next);
        assertTrue(run("key K").contains("[screen] Missões 1 / 2"));
        // N turns the page forward, K turns it back, and a scroll turns it forward again.
        assertTrue(run("scroll").contains("[screen] Missões 2 / 2"));
        String quest = jobs.accept(1, "Derrote");
        // The back-reference requires the requester's name to repeat on the next line; the
        // objective is to defeat 3 zombies, with 0 of 3 done.
        assertTrue(Pattern.compile("(?s).*\\[screen] PeldeNor · EM ANDAMENTO\n\\[screen] PELDENOR\n\\[screen] EM ANDAMENTO\n\\[screen] Um pedido de (.+)\n\\[screen] \\1\n"
            + "\\[screen] O PEDIDO\n.*\\[screen] OBJETIVO\n\\[screen] Derrote 3 zumbis.*\\[screen] Progresso  0 / 3\n\\[screen] RECOMPENSA\n.*\\[button 38] Concluir.*").matcher(quest).matches(), quest);
        // The bar follows the kills while the screen is open.
        run("spawn zombie 20 20", "kill 7", "tick 1");
        // After the zombie is killed, pressing N redraws the open screen with progress 1 of 3.
        assertTrue(run("key N").contains("[screen] Progresso  1 / 3"));
        jobs.player().setHealth(0);
        // Setting the player's health to 0 closes the screen on the next tick.
        assertTrue(run("tick 1").contains("[screen closed]"));
        // A view with no footer actions still lays out.
        var inventory = jobs.player().getInventory();
        // A quest menu over a message view with empty strings and no actions must still lay out at
        // 568 by 380.
        var bare = new com.peldenor.minecraft.client.QuestScreen(new QuestMenu(0, inventory,
                QuestView.message("DIÁRIO", "Vazio", "", "", List.of()), null, id -> {}, () -> {}), inventory, null);
        assertDoesNotThrow(() -> bare.init(net.minecraft.client.Minecraft.getInstance(), 568, 380));
    }
}
