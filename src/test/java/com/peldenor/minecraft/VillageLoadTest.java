/*
 * Checks that VillageLoad starts at FULL and due at 0, pauses once a sample exceeds the 50e6
 * budget, is not due again until 1000 after that sample, stays paused near the budget and returns
 * to FULL under light load.
 */
package com.peldenor.minecraft;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VillageLoadTest {
    @Test void loadPausesAtBudgetAndResumesOnlyBelowTheMargin() {
        var load = new VillageLoad();
        assertTrue(load.due(0)); assertEquals(VillageLoad.FULL, load.settings());
        // 55e6 against 50e6 pauses; the sample at 0 makes 999 too early and 1000 due.
        load.sample(55e6, 50_000_000L, 0); assertTrue(load.settings().paused()); assertFalse(load.due(999)); assertTrue(load.due(1000));
        // 47e6 (94% of budget) keeps the pause; 43e6 (86%) lifts it at stage 0, short of FULL.
        load.sample(47e6, 50_000_000L, 1000); assertTrue(load.settings().paused());
        load.sample(43e6, 50_000_000L, 2000); assertFalse(load.settings().paused()); assertEquals(0, load.settings().stage());
        load.sample(20e6, 50_000_000L, 3000); assertEquals(VillageLoad.FULL, load.settings());
    }
}
