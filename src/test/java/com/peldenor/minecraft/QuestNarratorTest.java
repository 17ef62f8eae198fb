/*
 * Checks QuestNarrator.parse, which reads a model reply's option index, title and description
 * against the list of choices. The index must be a whole number inside the list. Text is cleaned,
 * must not be blank, and is cut to 90 and 650 chars. Wording false to the chosen task keeps the
 * choice but swaps in local text.
 */
package com.peldenor.minecraft;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import java.util.List;
import org.junit.jupiter.api.Test;

class QuestNarratorTest {
    static QuestNarrator.Proposal parse(Object option, String title, String description) {
        JsonObject json = new JsonObject();
        // Cast to Number so doubles and ints are stored as given, which lets 0.0 and 0.5 be
        // tested.
        json.addProperty("option", (Number) option);
        json.addProperty("title", title);
        json.addProperty("description", description);
        return QuestNarrator.parse(json, List.of(QuestDraftsTest.WHEAT));
    }

    @Test void parseTakesOnlyAWholeKnownOptionAndNonBlankTextKeptTrueToTheTask() {
        // 0.0 counts as the whole index 0. The title's line break and edge spaces collapse to "Pão
        // quente".
        assertEquals(new QuestNarrator.Proposal(QuestDraftsTest.WHEAT, "Pão quente", "Traga 6 trigos ao moinho."),
                parse(0.0, " Pão\nquente ", "Traga 6 trigos ao moinho."));
        // 0.5 is not whole, and -1 and 1 fall outside the one-element list.
        for (Object option : List.of(0.5, -1, 1)) assertThrows(IllegalArgumentException.class, () -> parse(option, "Pão", "Trigo."));
        // After the code is removed and the space trimmed, the title is blank.
        assertThrows(IllegalArgumentException.class, () -> parse(0, "§a ", "Trigo."));
        assertThrows(IllegalArgumentException.class, () -> parse(0, "Pão", "\u200b"));
        var cut = parse(0, "a".repeat(100), "b".repeat(700));
        // The title is cut to 90 chars and the description to 650.
        assertEquals(90, cut.title().length());
        assertEquals(650, cut.description().length());
        // Wording of another task or a promised reward falls back to the local text.
        assertEquals(new QuestNarrator.Proposal(QuestDraftsTest.WHEAT, "Ajuda à comunidade", "Nossa vila precisa de ajuda. " + QuestDraftsTest.WHEAT.objective()),
                parse(0, "Darei esmeraldas", "Derrote os zumbis."));
    }
}
