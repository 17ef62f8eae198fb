/*
 * Checks QuestLedger, the persisted quest and reputation store behind a JSON file. Every change
 * goes through transaction, which saves the file and, per these tests, leaves memory as before
 * when the body or the save throws. The helpers offer, accept and end quests for one player, P.
 * The tests then check the caps, reputation, discounts, progress tracking, rollback and reload,
 * and the text cleaning used for names.
 */
package com.peldenor.minecraft;

import static org.junit.jupiter.api.Assertions.*;

import com.peldenor.minecraft.QuestLedger.Kind;
import com.peldenor.minecraft.QuestLedger.Status;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuestLedgerTest {
    /**
     * P is the one player id; OW is the dimension every matching event must report.
     */
    static final String P = "player", OW = "minecraft:overworld";
    @TempDir Path dir;

    /** A KILL quest for 3 zombies, or with a destination a TALK quest. */
    static QuestLedger.Choice choice(String destination) {
        return new QuestLedger.Choice(destination == null ? Kind.KILL : Kind.TALK,
                destination == null ? "minecraft:zombie" : "minecraft:villager", 3, destination, destination,
                "Faça 3.", "minecraft:raw_copper", 3);
    }

    /**
     * Passes the NPC id in both NPC positions of offer, and wraps the call in a transaction so the
     * quest is saved.
     */
    QuestLedger.Quest offer(QuestLedger ledger, String npc, String destination) throws IOException {
        return ledger.transaction(() -> ledger.offer(P, npc, npc, OW, choice(destination), "T", "D"));
    }

    /**
     * Offers, then requires accept to return true, so the quest comes back ACTIVE.
     */
    QuestLedger.Quest active(QuestLedger ledger, String npc, String destination) throws IOException {
        QuestLedger.Quest quest = offer(ledger, npc, destination);
        assertTrue(ledger.transaction(() -> ledger.accept(P, quest.id)));
        return quest;
    }

    /**
     * Returns the transaction's result, which the tests read as whether this ending was applied.
     */
    boolean end(QuestLedger ledger, QuestLedger.Quest quest, Status ending) throws IOException {
        return ledger.transaction(() -> ledger.end(P, quest.id, ending));
    }

    @Test
    void openEntriesAndActiveQuestsAreCapped() throws IOException {
        QuestLedger ledger = new QuestLedger(dir.resolve("state.json"));
        // Five active quests plus three offered ones make eight journal entries. The ninth offer
        // throws, and accepting the sixth offer throws because five active quests is the limit.
        for (int i = 0; i < 5; i++) active(ledger, "a" + i, null);
        QuestLedger.Quest sixth = offer(ledger, "b", null);
        offer(ledger, "c", null);
        offer(ledger, "d", null);
        assertThrows(IllegalStateException.class, () -> offer(ledger, "e", null));
        assertThrows(IllegalStateException.class, () -> ledger.transaction(() -> ledger.accept(P, sixth.id)));
        assertEquals(8, ledger.journal(P).size());
        // The refused accept left the quest OFFERED, so the throwing transaction kept no partial
        // change.
        assertEquals(Status.OFFERED, ledger.get(P, sixth.id).status);
    }

    @Test
    void endingChangesReputationByOutcome() throws IOException {
        Path file = dir.resolve("state.json");
        QuestLedger ledger = new QuestLedger(file);
        // Registers the NPC as a resident of village v, which lets the completion below raise v's
        // prosperity to 1.
        ledger.transaction(() -> { ledger.resident("npc", "v", OW, "plains", 0, 0); return true; });
        QuestLedger.Quest declined = offer(ledger, "npc", null);
        // An OFFERED quest cannot be CANCELLED; it can only be DECLINED, which leaves reputation
        // at 0.
        assertFalse(end(ledger, declined, Status.CANCELLED));
        assertTrue(end(ledger, declined, Status.DECLINED));
        assertEquals(0, ledger.memory(P, "npc").reputation);
        QuestLedger.Quest cancelled = active(ledger, "npc", null);
        assertTrue(end(ledger, cancelled, Status.CANCELLED));
        // Cancelling an active quest costs 1. The completion below takes reputation from -1 to 1.
        assertEquals(-1, ledger.memory(P, "npc").reputation);
        QuestLedger.Quest completed = active(ledger, "npc", null);
        assertTrue(end(ledger, completed, Status.COMPLETED));
        // Ending an already completed quest again is refused and changes nothing.
        assertFalse(end(ledger, completed, Status.COMPLETED));
        QuestLedger.Memory memory = ledger.memory(P, "npc");
        assertEquals(1, memory.reputation);
        // All three offers count toward offered, and only one event is recorded. After all three
        // endings the journal is empty.
        assertEquals(3, memory.offered);
        assertEquals(1, memory.events.size());
        assertEquals(1, ledger.village("v").prosperity);
        assertTrue(ledger.journal(P).isEmpty());
    }

    @Test
    void completionGivesDiscountStepUntilItExpires() throws IOException {
        Path file = dir.resolve("state.json");
        QuestLedger ledger = new QuestLedger(file);
        // Two completions give 10%, and the reload below shows a fresh grant starts at 5%, so each
        // completion steps the discount by 5.
        for (int i = 0; i < 2; i++) end(ledger, active(ledger, "npc", null), Status.COMPLETED);
        assertEquals(10, ledger.discountPercent(P, "npc"));
        assertEquals("Desconto de missão: 10% · 30 min restantes", ledger.discountDescription(P, "npc"));
        // The grant is keyed by both player and NPC; either one alone gets 0.
        assertEquals(0, ledger.discountPercent(P, "other"));
        assertEquals(0, ledger.discountPercent("someone else", "npc"));
        // A grant issued long ago, 30 minutes long, has expired: the next completion starts over at 5%.
        Files.writeString(file, Files.readString(file).replaceAll("\"issuedAt\":\\d+", "\"issuedAt\":1000")
                .replaceAll("\"expiresAt\":\\d+", "\"expiresAt\":1801000"));
        // A new ledger reads the edited file, so both timestamps now lie far in the past.
        QuestLedger reloaded = new QuestLedger(file);
        assertEquals("Sem desconto de missão ativo", reloaded.discountDescription(P, "npc"));
        end(reloaded, active(reloaded, "npc", null), Status.COMPLETED);
        // After expiry the step restarts at 5% rather than adding to 10%.
        assertEquals(5, reloaded.discountPercent(P, "npc"));
    }

    @Test
    void talkAndKillAdvanceOnlyMatchingActiveQuests() throws IOException {
        QuestLedger ledger = new QuestLedger(dir.resolve("state.json"));
        QuestLedger.Quest talk = active(ledger, "issuer", "target");
        QuestLedger.Quest kill = active(ledger, "hunter", null);
        QuestLedger.Quest offered = offer(ledger, "other", null);
        // Each of these events misses by one field: wrong dimension, the issuer instead of the
        // target, wrong mob or another player. None of them may count.
        ledger.transaction(() -> ledger.talk(P, "minecraft:the_nether", "target"));
        ledger.transaction(() -> ledger.talk(P, OW, "issuer"));
        ledger.transaction(() -> ledger.kill(P, "minecraft:the_nether", "minecraft:zombie"));
        ledger.transaction(() -> ledger.kill(P, OW, "minecraft:skeleton"));
        ledger.transaction(() -> ledger.kill("someone else", OW, "minecraft:zombie"));
        assertEquals(0, ledger.get(P, talk.id).progress);
        assertEquals(0, ledger.get(P, kill.id).progress);
        for (int i = 0; i < 4; i++) {
            ledger.transaction(() -> ledger.talk(P, OW, "target"));
            ledger.transaction(() -> ledger.kill(P, OW, "minecraft:zombie"));
        }
        // Four rounds yield 3, not 4: progress stops at the required count of 3. The OFFERED
        // zombie quest stays at 0 although its mob matches.
        assertEquals(3, ledger.get(P, talk.id).progress);
        assertEquals(3, ledger.get(P, kill.id).progress);
        assertEquals(0, ledger.get(P, offered.id).progress);
        assertEquals(1, ledger.memory(P, "issuer").offered);
        // Progress alone leaves the issuer's reputation untouched.
        assertEquals(0, ledger.memory(P, "issuer").reputation);
    }

    @Test
    void failedTransactionLeavesRecordsAsBefore() throws IOException {
        Path file = dir.resolve("state.json");
        QuestLedger ledger = new QuestLedger(file);
        offer(ledger, "kept", null);
        assertThrows(IllegalStateException.class, () -> ledger.transaction(() -> {
            ledger.offer(P, "npc", "npc", OW, choice(null), "T", "D");
            // The exception thrown inside the body must undo the offer made just before it.
            throw new IllegalStateException("falhou");
        }));
        // A folder with content where state.json belongs makes the save fail.
        Files.delete(file);
        Files.createDirectories(file.resolve("block"));
        // Saving now fails, so the offer and the resident call both throw IOException, and the
        // checks below show neither change stayed in memory.
        assertThrows(IOException.class, () -> offer(ledger, "npc", null));
        assertThrows(IOException.class, () -> ledger.transaction(() -> {
            ledger.resident("npc", "v", OW, "plains", 0, 0); return true;
        }));
        assertEquals(1, ledger.journal(P).size());
        assertEquals(0, ledger.memory(P, "npc").offered);
        assertNull(ledger.residence("npc"));
        assertTrue(ledger.villages().isEmpty());
    }

    @Test
    void newLedgerReadsBackWhatWasSavedAndRefusesCorruptFile() throws IOException {
        // The parent folders do not exist yet, so the first save must create them.
        Path file = dir.resolve("data/peldenor/state.json");
        QuestLedger ledger = new QuestLedger(file);
        QuestLedger.Quest quest = active(ledger, "npc", "target");
        ledger.transaction(() -> ledger.talk(P, OW, "target"));
        offer(ledger, "second", null);
        // Changes made outside a transaction reach the file through save().
        ledger.resident("npc", "v", OW, "desert", 10, -20);
        ledger.resident("moved", "v", OW, "desert", 10, -20);
        // Placing "moved" in w removes it from v, which leaves only "npc" among v's residents.
        ledger.resident("moved", "w", OW, "taiga", 5, 5);
        ledger.welcome(P, "village");
        ledger.save();
        QuestLedger reloaded = new QuestLedger(file);
        QuestLedger.Quest read = reloaded.get(P, quest.id);
        assertEquals(Status.ACTIVE, read.status);
        assertEquals(1, read.progress);
        assertEquals(quest.choice, read.choice);
        assertEquals(2, reloaded.journal(P).size());
        assertEquals(Set.of("npc"), reloaded.residentIds("v"));
        assertEquals("w", reloaded.residence("moved"));
        assertEquals(-20, reloaded.village("v").z);
        assertTrue(reloaded.welcomed(P, "village"));
        assertFalse(reloaded.welcomed("someone else", "village"));
        // An empty file and truncated JSON both make the constructor throw rather than start
        // empty.
        for (String corrupt : new String[] {"", "{\"players\": ["}) {
            Files.writeString(file, corrupt);
            assertThrows(Exception.class, () -> new QuestLedger(file));
        }
    }

    @Test
    void cleanCollapsesSpacesDropsCodesAndCutsWholeCharacters() {
        assertEquals("", QuestLedger.clean(null, 45));
        // Strips the section-sign code with its letter, and collapses tab, no-break space and
        // newline to single spaces. The zero-width space is dropped and the ends are trimmed.
        assertEquals("João d'Água-Clara", QuestLedger.clean(" \u00a7aJoão \t\u00a0d'Água-Clara\u200B\n", 45));
        // The emoji is two chars, so "ab" plus it would be 4 > 3, and the pair is left out whole
        // instead of split.
        assertEquals("ab", QuestLedger.clean("ab\uD83D\uDE00", 3));
        // Cutting at 4 gives "abc ", and the result carries no trailing space.
        assertEquals("abc", QuestLedger.clean("abc def", 4));
    }
}
