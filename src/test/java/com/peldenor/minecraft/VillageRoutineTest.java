package com.peldenor.minecraft;

import static org.junit.jupiter.api.Assertions.*;

import com.peldenor.minecraft.VillageRoutine.Kind;
import com.peldenor.minecraft.VillageRoutine.Station;
import java.util.List;
import org.junit.jupiter.api.Test;

class VillageRoutineTest {
    @Test void workersTakeFreeStationsSpecialiseInBigVillagesAndChangeKindInSmallOnes() {
        var routine = new VillageRoutine();
        var at = new VillageConstruction.Pos(0, 0, 0);
        Station farm = new Station("farm", Kind.FARM, at, at), smith = new Station("smith", Kind.SMITH, at, at);
        List<Station> both = List.of(farm, smith);
        var visit = routine.choose("a", "v", Kind.SMITH, 3, both, 0);
        assertEquals(new VillageRoutine.Visit("v", smith, 20_000), visit);
        // A station is taken by id whatever the village; the preference gives way when its kind is taken.
        assertEquals(farm, routine.choose("b", "w", Kind.SMITH, 3, both, 0).station());
        assertNull(routine.choose("c", "v", Kind.FARM, 3, both, 0));
        assertSame(visit, routine.choose("a", "v", Kind.FARM, 3, both, 10_000));
        // Expired, with two adults: the other kind than last time.
        assertEquals(farm, routine.choose("a", "v", Kind.SMITH, 2, both, 20_000).station());
        // A clock going back frees every station.
        assertEquals(farm, routine.choose("b", "v", null, 2, List.of(farm), 1_000).station());
    }
}
