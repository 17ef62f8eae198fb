/*
 * Checks QuestDrafts, the per-player store of prepared quest proposals. The narrator's model call
 * always throws and the executor runs work inline, so each consider call finishes its draft before
 * returning, and the asserted text is the local fallback wording. The test fills 33 players with 9
 * NPCs each to test both caps. It then shows that take hands a draft out once, and returns null
 * when the context or choices differ from those the draft was made for.
 */
package com.peldenor.minecraft;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class QuestDraftsTest {
    /**
     * Also used by QuestNarratorTest as the single choice its parsed option indexes into.
     */
    static final QuestLedger.Choice WHEAT = new QuestLedger.Choice(QuestLedger.Kind.COLLECT, "minecraft:wheat", 6, null, null,
            "Traga 6 × Wheat para Ana.", "minecraft:raw_copper", 3);

    @Test void keepsEightDraftsAPlayerAnd256InAllAndHandsOutOnlyCurrentOnes() {
        // The throwing lambda means no proposal can come from the model, and Runnable::run makes
        // drafting synchronous, so take can follow consider at once.
        var drafts = new QuestDrafts(new QuestNarrator((prompt, schema) -> { throw new IllegalStateException(); }), Runnable::run);
        var context = new QuestDrafts.Context("minecraft:overworld", "Ana", 0, 0, List.of());
        List<QuestDrafts.Key> keys = new ArrayList<>();
        // Key index is player * 9 + npc. So index 8 is player 0's ninth draft, past the cap of 8.
        // Index 288 (32 * 9) is the first key of the 33rd player, reached after 32 × 8 = 256
        // drafts.
        for (int player = 0; player < 33; player++) {
            UUID id = UUID.randomUUID();
            for (int npc = 0; npc < 9; npc++) {
                keys.add(new QuestDrafts.Key(id, UUID.randomUUID()));
                drafts.consider(keys.getLast(), context, List.of(WHEAT));
            }
        }
        assertEquals(new QuestNarrator.Proposal(WHEAT, "Um pedido de Ana", "Nossa vila precisa de ajuda. " + WHEAT.objective()),
                drafts.take(keys.get(0), context, List.of(WHEAT)));
        // A player's ninth draft, and the first past 32 players' 256, were never made.
        assertNull(drafts.take(keys.get(8), context, List.of(WHEAT)));
        assertNull(drafts.take(keys.get(32 * 9), context, List.of(WHEAT)));
        // Another context or task makes a draft stale; it is dropped all the same.
        assertNull(drafts.take(keys.get(1), new QuestDrafts.Context("minecraft:overworld", "Ana", 0, 1, List.of()), List.of(WHEAT)));
        // Taking the same key again still gives null, so the stale take above dropped the draft.
        assertNull(drafts.take(keys.get(1), context, List.of(WHEAT)));
        var more = new QuestLedger.Choice(QuestLedger.Kind.COLLECT, "minecraft:wheat", 12, null, null, "Traga 12 × Wheat para Ana.", "minecraft:raw_copper", 3);
        // Changing the count from 6 to 12 is enough to make the draft for key 2 stale.
        assertNull(drafts.take(keys.get(2), context, List.of(more)));
    }
}
