/*
 * Checks QuestNarrative.grounded, which accepts generated title and description only if they stay
 * true to a DELIVER task of 3 items. Whitespace is collapsed and trimmed. Blank text, other
 * numbers, other task kinds or promised rewards give the fallback: the given title plus "Nossa
 * vila precisa de ajuda." and the objective.
 */
package com.peldenor.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class QuestNarrativeTest {
    static final String OBJECTIVE = "Entregue 3 pães a Zé do Ouro (perto de 120, 64, -35).";
    static final QuestNarrative.Text FALLBACK = new QuestNarrative.Text("Uma entrega para Zé do Ouro",
            "Nossa vila precisa de ajuda. " + OBJECTIVE);

    static QuestNarrative.Text grounded(String title, String description) {
        // Fixes kind, count, fallback title and objective, so each assertion varies only the
        // generated wording.
        return QuestNarrative.grounded("DELIVER", 3, title, description, "Uma entrega para Zé do Ouro", OBJECTIVE);
    }

    @Test
    void keepsWordingTrueToTheTaskAndFallsBackOtherwise() {
        // The receiver's name holds a reward word; words of the objective itself are allowed.
        QuestNarrative.Text local = new QuestNarrative.Text("Um pedido de Tomé", "Nossa vila precisa de ajuda. " + OBJECTIVE);
        assertEquals(local, grounded(local.title(), local.description()));
        // 3, 120 and 64 all appear in the objective, so these numbers pass; the title's line break
        // and edge spaces are normalised.
        assertEquals(new QuestNarrative.Text("Pão para Zé do Ouro", "Leve 3 pães até a casa perto de 120, 64."),
                grounded(" Pão para\nZé do Ouro ", "Leve 3 pães até a casa perto de 120, 64."));
        assertEquals(FALLBACK, grounded("", " "));
        // 5 and 7 differ from the task's count of 3.
        assertEquals(FALLBACK, grounded("Traga 5 pães", "Entregue 7 pães a Zé do Ouro."));
        // Wording of killing or talking describes another kind of task.
        assertEquals(FALLBACK, grounded("Derrote os zumbis", "Converse com Zé do Ouro antes de entregar."));
        assertEquals(FALLBACK, grounded("Pão e recompensa", "Entregue os pães e darei esmeraldas."));
    }
}
