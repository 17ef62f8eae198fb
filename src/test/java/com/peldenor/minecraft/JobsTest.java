/*
 * Drives a host server through text commands and checks the chat, screen and actionbar text it
 * prints, plus the JSON it saves under data/peldenor. Each test first calls MixinHost.relaunch and
 * returns at once when it answers true, so the body runs only on the pass where it answers false.
 * The body then calls start, which stops the server kept in the static running field, optionally
 * seeds state.json, builds a new Example on the world and captures its login output. The other
 * helpers read that host, so start must come before them.
 */
package com.peldenor.minecraft;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.brigadier.CommandDispatcher;
import host.Example;
import host.mixin.MixinHost;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job, each driving the mod through the host's example with the mixins applied (world data in a temp folder). */
class JobsTest {
    /**
     * VILLAGE seeds state.json with one plains village "v" at x 0, z 0 in the overworld, for tests
     * that need a registered village; BUSY is the text shown when a villager refuses to talk.
     */
    static final String BUSY = "Este morador está ocupado", VILLAGE = "{\"villages\":{\"v\":{\"id\":\"v\",\"dimension\":\"minecraft:overworld\",\"style\":\"plains\",\"x\":0,\"z\":0}}}";
    /**
     * stock gives 12 of each of these five items, 60 in all, which job5 uses to check how many a
     * fetch quest took.
     */
    static final List<String> RESOURCES = List.of("wheat", "coal", "oak_log", "carrot", "cobblestone");
    /** The server still running from an earlier test; the mod is loaded once per process, so it is stopped first. */
    static Example running;
    /**
     * The server of the current test; running points at the same object but outlives the test
     * instance.
     */
    Example host;
    String login;

    /** Starts a server on the world (its state.json written first when given), logs the player in and sets the night. */
    void start(Path world, String state) throws Exception {
        // Only one server can be up, since the mod is loaded once per process.
        if (running != null) running.run("stop");
        // Written before the Example is built, so the server finds the seeded state when it
        // starts.
        if (state != null) { Files.createDirectories(world.resolve("data/peldenor")); Files.writeString(world.resolve("data/peldenor/state.json"), state); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Everything printed while the server starts and logs the player in lands in out.
        running = host = new Example(world, new PrintStream(out, true, StandardCharsets.UTF_8));
        // login keeps that start-up text for the tests that check greetings or load failures.
        login = out.toString(StandardCharsets.UTF_8);
        // Night: no lone villager asks to found a village meanwhile.
        run("time 18000");
    }

    /**
     * Joins the output of each command in order, so a check can search the whole run; a command
     * that prints nothing adds "", as job3 expects for the baby.
     */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(host.run(line));
        return out.toString();
    }

    /**
     * Reads a private field of Example by reflection; the cast is unchecked, so a wrong type fails
     * only where the value is used.
     */
    @SuppressWarnings("unchecked") <T> T field(String name) throws ReflectiveOperationException {
        var field = Example.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(host);
    }
    ServerPlayer player() throws ReflectiveOperationException { return field("player"); }
    /**
     * Numbers follow spawn order across all spawned entities, as kill 4 in job3 hits the zombie
     * spawned fourth; the list index is number minus 1.
     */
    Villager npc(int number) throws ReflectiveOperationException { return (Villager) this.<List<?>>field("numbered").get(number - 1); }
    int count(String item) throws ReflectiveOperationException { return QuestController.count(player(), "minecraft:" + item); }
    /**
     * Reads a saved file of the world as text, so tests can match JSON fields with regular
     * expressions.
     */
    static String saved(Path world, String file) throws Exception { return Files.readString(world.resolve("data/peldenor/" + file)); }

    /** Talks to villager n, declining its offers until one's objective starts with the verb, and accepts that one. */
    String accept(int n, String verb) {
        // Each talk shows a new offer; button 42 declines it and 38 accepts. After 80 tries
        // without the verb the test fails.
        for (int i = 0; i < 80; i++) {
            if (run("talk " + n).contains("[screen] " + verb)) return run("click 38");
            run("click 42");
        }
        throw new AssertionError("no offer: " + verb);
    }
    /**
     * Gives 12 of each resource, enough to meet any fetch objective the tests accept.
     */
    void stock() { for (String item : RESOURCES) run("give minecraft:" + item + " 12"); }

    @Test void job1LoadingRegistersTypesAttributesAndListeners(@TempDir Path dir) throws Throwable {
        if (MixinHost.relaunch(getClass(), "job1LoadingRegistersTypesAttributesAndListeners", dir)) return;
        start(dir.resolve("world"), null);
        // The login text must carry the sneak-use hint, which shows the mod's player listeners
        // ran.
        assertTrue(login.contains("Agache + botão direito em um villager adulto para conversar"));
        // The registry must hold the very objects the mod registered, not copies.
        assertSame(GuardEntities.GUARD.get(), BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse("peldenor:guard")));
        assertSame(QuestMenus.QUEST.get(), BuiltInRegistries.MENU.getValue(Identifier.parse("peldenor:quest")));
        assertSame(VillagerNameplates.PERSONAL_NAME.get(), NeoForgeRegistries.ATTACHMENT_TYPES.getValue(Identifier.parse("peldenor:personal_name")));
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new HashMap<>();
        // MOD_BUS is read by reflection and an attribute event is posted by hand, so the guard's
        // 30 max health comes from the mod's own listener.
        var bus = Example.class.getDeclaredField("MOD_BUS");
        bus.setAccessible(true);
        ((IEventBus) bus.get(null)).post(new EntityAttributeCreationEvent(attributes));
        assertEquals(30.0, attributes.get(GuardEntities.GUARD.get()).getValue(Attributes.MAX_HEALTH));
    }

    @Test void job2WorldDataOpensAtStartOrTheFailureIsReported(@TempDir Path dir) throws Throwable {
        if (MixinHost.relaunch(getClass(), "job2WorldDataOpensAtStartOrTheFailureIsReported", dir)) return;
        Path world = dir.resolve("world");
        start(world, null);
        // Talking creates an offer in state.json; the restart on the same folder then checks it
        // was reloaded as journal entry 10.
        run("spawn villager 3 3", "talk 1");
        start(world, null);
        assertTrue(login.contains("Diário: /peldenor journal"));
        assertTrue(run("/peldenor journal").contains("[button 10] Um pedido de "));
        run("stop");
        // A state file that is not JSON must make the next start report the failure, not crash.
        Files.writeString(world.resolve("data/peldenor/state.json"), "{broken");
        start(world, null);
        assertTrue(login.contains("Não foi possível carregar os dados deste mundo"));
        CommandDispatcher<CommandSourceStack> commands = field("commands");
        // The journal command returns 0 when the data could not be loaded.
        assertEquals(0, commands.execute("peldenor journal", new CommandSourceStack(player())));
        assertTrue(run("tick 0").contains("[chat] [PeldeNor] Dados indisponíveis"));
    }

    @Test void job3SneakUseOnAnAdultOffersAQuestUnlessTheVillagerIsBusy(@TempDir Path dir) throws Throwable {
        if (MixinHost.relaunch(getClass(), "job3SneakUseOnAnAdultOffersAQuestUnlessTheVillagerIsBusy", dir)) return;
        start(dir.resolve("world"), null);
        // A farmer, a baby and a plain adult: only adults talk, so talk 2 prints nothing at all.
        run("spawn villager 3 3 farmer", "spawn villager -2 3 baby", "spawn villager -3 -3");
        String offer = run("talk 1");
        assertFalse(offer.contains("[offer]"));
        // The offer screen must show its sections in order: title, request, objective, then a
        // reward line with an amount.
        assertTrue(Pattern.compile("(?s).*\\[screen] NOVA MISSÃO.*O PEDIDO\n\\[screen] Nossa vila.*OBJETIVO\n.*RECOMPENSA\n\\[screen] \\d+ × .*").matcher(offer).matches(), offer);
        assertEquals("", run("talk 2"));
        // Held by this player: another player finds the villager busy.
        ServerPlayer other = new ServerPlayer(player().getServer(), player().level(), "Outra");
        other.setPos(2, 64, 2);
        other.setShiftKeyDown(true);
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(other, InteractionHand.MAIN_HAND, npc(1)));
        assertTrue(other.packets.toString().contains(BUSY));
        // Closing the quest screen and opening trade with use 1 keeps the villager busy for talk.
        run("close", "use 1");
        assertTrue(run("talk 1").contains(BUSY));
        run("close");
        // A recently hurt villager refuses to talk.
        npc(3).hurtTime = 10;
        assertTrue(run("talk 3").contains(BUSY));
        // A zombie near the villager makes it busy; it is the fourth entity, killed next.
        run("spawn zombie 6 6");
        assertTrue(run("talk 1").contains(BUSY));
        // With the zombie gone but the player 20 blocks out on each axis, the villager is still
        // busy.
        run("kill 4", "tp 20 64 20");
        assertTrue(run("talk 1").contains(BUSY));
    }

    @Test void job4AcceptDeclineAndCancelWithinFiveActiveAndEightOpen(@TempDir Path dir) throws Throwable {
        if (MixinHost.relaunch(getClass(), "job4AcceptDeclineAndCancelWithinFiveActiveAndEightOpen", dir)) return;
        Path world = dir.resolve("world");
        start(world, null);
        // Five villagers by the origin, four more 50 blocks away, out of each other's delivery range.
        for (int i = 0; i < 5; i++) run("spawn villager " + (2 * i - 4) + " 3");
        for (int i = 0; i < 4; i++) run("spawn villager 50 " + (2 * i - 3));
        // Villagers 1 to 5 are reached from the origin, 6 to 9 from x 48; click 49 leaves each
        // offer open, eight in all.
        for (int n = 1; n <= 8; n++) run("tp " + (n < 6 ? "0 64 0" : "48 64 0"), "talk " + n, "click 49");
        // With eight offers open, a ninth talk shows the journal instead of a new offer.
        assertTrue(run("talk 9").contains("[screen] PeldeNor · DIÁRIO"));
        String accepted = "";
        // Accepts journal entries 10 to 15 in turn; the sixth accept must be refused at five
        // active quests.
        for (int i = 0; i < 6; i++) accepted = run("/peldenor journal", "click " + (10 + i), "click 38");
        assertTrue(accepted.contains("Você já tem 5 missões ativas"));
        assertTrue(run("talk 6").contains("NOVA MISSÃO"));
        assertTrue(run("click 42").contains("Missão recusada."));
        run("tp 0 64 0");
        assertTrue(run("talk 1").contains("EM ANDAMENTO"));
        assertTrue(run("click 42").contains("Missão cancelada."));
        run("tp 48 64 0", "talk 7");
        // Accepting after the cancel freed a slot must confirm in chat and show the quest in
        // progress.
        assertTrue(run("click 38").matches("(?s)\\[chat] \\[PeldeNor] Missão aceita: .*\\[screen] PeldeNor · EM ANDAMENTO.*"));
        // Declining kept every reputation; the one cancel cost its issuer 1.
        assertEquals(List.of(-1, 0, 0, 0, 0, 0, 0, 0), Pattern.compile("\"reputation\":(-?\\d+)").matcher(saved(world, "state.json"))
                .results().map(m -> Integer.parseInt(m.group(1))).sorted().toList());
    }

    @Test void job5EachQuestKindCompletesAtItsReceiverWithItsReward(@TempDir Path dir) throws Throwable {
        if (MixinHost.relaunch(getClass(), "job5EachQuestKindCompletesAtItsReceiverWithItsReward", dir)) return;
        Path world = dir.resolve("world");
        // The seeded village gives the quests a village to name and to credit with prosperity.
        start(world, VILLAGE);
        run("spawn villager 3 3", "spawn villager 3 -3");
        // Given into an empty inventory, the sword is in the selected hotbar slot: held.
        run("give minecraft:iron_sword 1");
        // The kill quest's reward line lists raw iron, bread, XP and reputation.
        assertTrue(accept(1, "Derrote").contains("[screen] 3 × Raw Iron  ·  2 pães  ·  5 XP  ·  +2 reputação"));
        // Clicking accept on an active quest reports progress, here 0 of 3 kills.
        assertTrue(run("click 38").contains("Objetivo ainda incompleto: 0/3"));
        // The zombies are entities 3, 4 and 5 after the two villagers.
        run("spawn zombie 20 20", "spawn zombie 21 20", "spawn zombie 22 20", "kill 3", "kill 4", "kill 5");
        assertTrue(run("click 38").contains("Missão concluída!"));
        stock();
        // The requested amount is read from the offer text to check what the turn-in took.
        Matcher amount = Pattern.compile("Traga (\\d+) ×").matcher(accept(1, "Traga"));
        assertTrue(amount.find());
        assertTrue(run("click 38").contains("Missão concluída!"));
        int left = 0;
        for (String item : RESOURCES) left += count(item);
        // 60 stocked items minus the requested amount must remain, so the turn-in took exactly
        // that many.
        assertEquals(60 - Integer.parseInt(amount.group(1)), left);
        int bread = count("bread");
        run("give minecraft:bread 3");
        // The delivery quest is issued by villager 1 and completed at its receiver, villager 2.
        accept(1, "Entregue");
        run("talk 2");
        assertTrue(run("click 38").contains("Missão concluída!"));
        assertEquals(bread + 2, count("bread"));
        accept(1, "Converse");
        // Talking to villager 2 meets the objective; the quest is then turned in back at villager
        // 1.
        run("talk 2", "click 42", "talk 1");
        String done = run("click 38");
        // The fourth completion must report a 20% discount and a prosperity gain.
        assertTrue(done.contains("Missão concluída!") && done.contains("Desconto de missão: 20%") && done.contains("+1 de prosperidade"), done);
        assertEquals(12, count("raw_iron"));
        assertEquals(20, player().totalExperience);
        String state = saved(world, "state.json");
        // Totals after the four completions: reputation 8 and prosperity 4.
        assertTrue(state.contains("\"reputation\":8") && state.contains("\"prosperity\":4"), state);
    }

    @Test void job6JournalListsEntriesAndOpensTheirDetails(@TempDir Path dir) throws Throwable {
        if (MixinHost.relaunch(getClass(), "job6JournalListsEntriesAndOpensTheirDetails", dir)) return;
        start(dir.resolve("world"), null);
        // All three commands open the same journal, empty before any talk.
        for (String command : List.of("/peldenor", "/peldenor journal", "/npcquest")) assertTrue(run(command).contains("Seu diário está vazio"));
        run("spawn villager 3 3", "talk 1", "click 49");
        // The open offer is listed as entry 10 with its progress 0 of some amount.
        assertTrue(run("/npcquest").matches("(?s).*\\[button 10] Um pedido de .* \\| Nova oferta  ·  0/\\d+\n.*"));
        String details = run("click 10");
        // An offer's detail screen has accept, decline and back buttons.
        assertTrue(details.contains("[button 38] Aceitar\n[button 42] Recusar\n[button 49] Voltar"), details);
        assertTrue(run("click 49").contains("[screen] PeldeNor · DIÁRIO"));
    }

    @Test void job7VillageReportDescribesTheNearestRegisteredVillage(@TempDir Path dir) throws Throwable {
        if (MixinHost.relaunch(getClass(), "job7VillageReportDescribesTheNearestRegisteredVillage", dir)) return;
        start(dir.resolve("world"), VILLAGE);
        // With no villager near the player, the report asks the player to approach one.
        assertTrue(run("/peldenor village").contains("Aproxime-se de um morador de uma vila"));
        run("spawn villager 3 3");
        assertTrue(run("/peldenor village").contains("[chat] [PeldeNor] Vila nativa (plains) · Moradores: "));
    }

    @Test void job8HelpPrintsTheTwelveGuideLines(@TempDir Path dir) throws Throwable {
        if (MixinHost.relaunch(getClass(), "job8HelpPrintsTheTwelveGuideLines", dir)) return;
        start(dir.resolve("world"), null);
        String help = run("/peldenor help");
        // Exactly twelve prefixed chat lines, first the controls line, including the 5% discount
        // rule.
        assertEquals(12, help.lines().filter(line -> line.startsWith("[chat] [PeldeNor] ")).count());
        assertTrue(help.startsWith("[chat] [PeldeNor] Controles:") && help.contains("Desconto: 5% por conclusão"));
    }

    @Test void job10MarkersShowOffersAndMetObjectives(@TempDir Path dir) throws Throwable {
        if (MixinHost.relaunch(getClass(), "job10MarkersShowOffersAndMetObjectives", dir)) return;
        start(dir.resolve("world"), null);
        run("spawn villager 3 3");
        // A villager with no offer shows its name (not starting with ? or !) and the talk hint.
        assertTrue(Pattern.compile("(?m)^\\[actionbar] [^?!].* · Agache \\+ botão direito para conversar$").matcher(run("tick 20")).find());
        run("talk 1");
        // While the quest screen is open no marker is shown.
        assertFalse(run("tick 20").contains("[actionbar]"));
        run("click 49");
        // An open offer shows "?".
        assertTrue(run("tick 20").contains("[actionbar] ? "));
        accept(1, "Traga");
        run("close");
        stock();
        // Once the accepted fetch objective is met by stocking, the marker becomes "!".
        assertTrue(run("tick 20").contains("[actionbar] ! "));
    }

    @Test void job11DraftsPreparedInTheBackgroundAreUsedAtOnce(@TempDir Path dir) throws Throwable {
        if (MixinHost.relaunch(getClass(), "job11DraftsPreparedInTheBackgroundAreUsedAtOnce", dir)) return;
        start(dir.resolve("world"), null);
        run("spawn villager 3 3", "spawn villager 3 -3");
        Pattern near = Pattern.compile("Nossa vila precisa de ajuda\\. .*?perto de (-?\\d+).*OBJETIVO .*?perto de (-?\\d+)");
        // Up to 80 offers are drawn until one names the receiver in both its story and its
        // objective.
        for (int i = 0; i < 80; i++) {
            npc(2).setPos(3.5, 64, -2.5);
            run("tick 20");
            // The receiver steps aside after the draft was worded: the offer's task follows it, the drafted story does not
            // (its x 3 stays a number the new objective names, in z -3, so the story passes as grounded).
            npc(2).setPos(4.5, 64, -2.5);
            // Screen lines are joined into one, since the pattern's dots do not cross line breaks.
            Matcher offer = near.matcher(run("talk 1").replace("\n[screen] ", " "));
            if (offer.find()) {
                assertEquals("3", offer.group(1));
                assertEquals("4", offer.group(2));
                return;
            }
            // Declines the offer so the next talk drafts a new one.
            run("click 42");
        }
        fail("no delivery or talk offer");
    }

    @Test void job12CompletedQuestsDiscountTheIssuersTrades(@TempDir Path dir) throws Throwable {
        if (MixinHost.relaunch(getClass(), "job12CompletedQuestsDiscountTheIssuersTrades", dir)) return;
        start(dir.resolve("world"), null);
        run("spawn villager 3 3 farmer");
        // The farmer's first trade costs 20 wheat before any quest.
        assertTrue(run("use 1").contains("[offer] 20 minecraft:wheat -> 1 minecraft:emerald"));
        run("close");
        stock();
        accept(1, "Traga");
        run("click 38");
        String trades = run("use 1");
        // After one completion at 5% each, 20 wheat becomes 19: 5% of 20 is 1.
        assertTrue(trades.contains("[offer] 19 minecraft:wheat -> 1 minecraft:emerald\n[offer] 1 minecraft:emerald -> 6 minecraft:bread"), trades);
        // The discount is kept in the villager's offers, not only in the printed text.
        assertEquals(19, npc(1).getOffers().getFirst().getCostA().getCount());
    }

    @Test void job13VillagersGetRegionalNamesKeptInTheirDataSyncedAndUsed(@TempDir Path dir) throws Throwable {
        if (MixinHost.relaunch(getClass(), "job13VillagersGetRegionalNamesKeptInTheirDataSyncedAndUsed", dir)) return;
        start(dir.resolve("world"), null);
        run("spawn villager 3 3 farmer");
        Villager npc = npc(1);
        // The name is stored in the villager's persistent data under the mod's key.
        String name = npc.getPersistentData().getStringOr("peldenor:personal_name", "");
        // Plains names are a stem, an optional ending and a place suffix from fixed lists.
        assertTrue(name.matches("(Aur|Cel|Dom|Hel|Jus|Lour|Mart|Rom|Sil|Val)(|o|a|ino|ilda) (do Campo|da Colina|dos Trigais|do Moinho|da Várzea|do Prado|da Porteira|do Vale Verde)"), name);
        // The synced attachment must match the stored name.
        assertEquals(name, VillagerNameplates.syncedName(npc));
        assertTrue(run("talk 1").contains("[screen] Um pedido de " + name + " · Fazendeiro"));
        run("close");
        // Names follow the UUID alone: a lost name comes back the same from the same catalog, and from the villager's own region.
        npc.getPersistentData().remove("peldenor:personal_name");
        npc.setData(VillagerNameplates.PERSONAL_NAME, "");
        run("tick 20");
        assertEquals(name, VillagerNameplates.syncedName(npc));
        npc.getPersistentData().remove("peldenor:personal_name");
        npc.setVillagerData(npc.getVillagerData().withType(BuiltInRegistries.VILLAGER_TYPE.getOrThrow(VillagerType.DESERT)));
        assertTrue(VillagerNames.personalName(npc).matches("(Amal|Cass|Dam|Fadel|Jam|Nad|Sal|Tam|Zar|Zul).* d.*"));
    }

    @Test void job14AQuestScreenHoldsTheVillagerUntilReleased(@TempDir Path dir) throws Throwable {
        if (MixinHost.relaunch(getClass(), "job14AQuestScreenHoldsTheVillagerUntilReleased", dir)) return;
        start(dir.resolve("world"), null);
        run("spawn villager 3 3");
        Villager npc = npc(1);
        run("talk 1");
        // The open quest screen turns the villager's AI off; closing turns it back on.
        assertTrue(npc.isNoAi());
        run("close");
        assertFalse(npc.isNoAi());
        // Released 2 minutes on, beyond 8 blocks, or with a monster near, checked every 10 ticks.
        for (String release : List.of("tick 2390", "tp 20 64 20", "spawn zombie 6 6")) {
            run("tp 0 64 0", "talk 1");
            // Each release condition is checked only on the later tick, so the step that causes it
            // must not close the screen yet.
            assertFalse(run(release).contains("[screen closed]"), release);
            assertTrue(run("tick 20").contains("[screen closed]"), release);
            assertFalse(npc.isNoAi(), release);
        }
        // Entity 2 is the zombie from the last release step; logging out with the screen open must
        // release the hold.
        run("kill 2", "talk 1");
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player()));
        assertFalse(npc.isNoAi());
        // A villager saved while held had no AI before: it gets that flag back when it joins again.
        npc.setNoAi(true);
        // A villager that had no AI before the hold keeps it after release.
        run("talk 1", "close");
        assertTrue(npc.isNoAi());
        // A villager joining with the held flag set to false must drop the flag and get its AI
        // back.
        Villager reloaded = EntityTypes.VILLAGER.create(player().level(), EntitySpawnReason.STRUCTURE);
        reloaded.setNoAi(true);
        reloaded.getPersistentData().putBoolean("peldenor:held_no_ai", false);
        player().level().addFreshEntity(reloaded);
        assertFalse(reloaded.isNoAi());
        assertFalse(reloaded.getPersistentData().contains("peldenor:held_no_ai"));
    }

    @Test void job21PlayerEditsAreRecordedWithBothHalvesAndReleasedWhenClear(@TempDir Path dir) throws Throwable {
        if (MixinHost.relaunch(getClass(), "job21PlayerEditsAreRecordedWithBothHalvesAndReleasedWhenClear", dir)) return;
        Path world = dir.resolve("world");
        start(world, VILLAGE);
        // Door and bed are placed by one half; the explosion at y 65 is recorded at the ground, y
        // 63.
        run("place 2 64 2 minecraft:oak_door[half=lower]", "place 5 64 5 minecraft:red_bed[part=foot,facing=north]", "break 8 63 8",
            "hoe 10 63 10", "explode 12 65 16");
        // Both door halves and both bed halves (foot at z 5, head at z 4 facing north) are
        // recorded; sorting is by text, so "10" precedes "2".
        assertEquals(List.of("10 63 10", "12 63 16", "2 64 2", "2 65 2", "5 64 4", "5 64 5", "8 63 8"), edits(world));
        // The broken and the blown-up ground are air again; the door, the bed and the farmland stand.
        run("tick 40");
        // Broken and blown-up ground returned to air is dropped; the hoed farmland stays recorded.
        assertEquals(List.of("10 63 10", "2 64 2", "2 65 2", "5 64 4", "5 64 5"), edits(world));
        // A gate of the world's, opened with an item in hand, is an edit too.
        player().level().setBlock(new BlockPos(20, 64, 20), BuiltInRegistries.BLOCK.getValue(Identifier.parse("minecraft:oak_fence_gate")).defaultBlockState(), 3);
        run("give minecraft:stick 1", "useblock 20 64 20", "tick 1");
        // Using the gate with a stick in hand records it after one tick.
        assertTrue(edits(world).contains("20 64 20"));
    }

    static List<String> edits(Path world) throws Exception {
        // Pulls each x, y, z object from the construction file and sorts them as text for stable
        // comparison.
        return Pattern.compile("\\{\"x\":(-?\\d+),\"y\":(-?\\d+),\"z\":(-?\\d+)}").matcher(saved(world, "village-construction.json")).results()
                .map(m -> m.group(1) + " " + m.group(2) + " " + m.group(3)).sorted().toList();
    }

    @Test void job24StoppingReleasesHoldsAndSavesTheLedger(@TempDir Path dir) throws Throwable {
        if (MixinHost.relaunch(getClass(), "job24StoppingReleasesHoldsAndSavesTheLedger", dir)) return;
        Path world = dir.resolve("world");
        start(world, null);
        run("spawn villager 3 3", "talk 1");
        // The ledger is deleted so that a state file present after stop can only come from the
        // stop itself.
        Files.delete(world.resolve("data/peldenor/state.json"));
        run("stop");
        // Stopping releases the held villager's AI.
        assertFalse(npc(1).isNoAi());
        // The saved ledger keeps the open offer as OFFERED.
        assertTrue(saved(world, "state.json").contains("\"status\":\"OFFERED\""));
    }
}
