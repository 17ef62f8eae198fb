// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.ai.village.poi;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/** The points of interest of a level, each with its free tickets. */
public class PoiManager {
    private final Map<BlockPos, PoiRecord> records = new HashMap<>();

    private static final class PoiRecord {
        final Holder<PoiType> type;
        int freeTickets;

        PoiRecord(Holder<PoiType> type) { this.type = type; freeTickets = type.value().maxTickets(); }
    }

    public void add(BlockPos pos, Holder<PoiType> type) { records.put(pos.immutable(), new PoiRecord(type)); }
    public void remove(BlockPos pos) { records.remove(pos); }

    private Stream<Map.Entry<BlockPos, PoiRecord>> inRange(Predicate<Holder<PoiType>> type, BlockPos center, int radius, Occupancy occupancy) {
        return records.entrySet().stream().filter(e -> e.getKey().distSqr(center) <= (double) radius * radius && type.test(e.getValue().type) && occupancy.test.test(e.getValue()));
    }

    /** Claims a ticket of the nearest free point that passes both tests. */
    public Optional<BlockPos> take(Predicate<Holder<PoiType>> type, BiPredicate<Holder<PoiType>, BlockPos> test, BlockPos center, int radius) {
        Optional<Map.Entry<BlockPos, PoiRecord>> found = inRange(type, center, radius, Occupancy.HAS_SPACE).filter(e -> test.test(e.getValue().type, e.getKey()))
            .min(Comparator.comparingDouble(e -> e.getKey().distSqr(center)));
        found.ifPresent(e -> e.getValue().freeTickets--);
        return found.map(Map.Entry::getKey);
    }

    /** Gives a claimed ticket back. */
    public boolean release(BlockPos pos) {
        PoiRecord record = records.get(pos);
        // A position with no point gives false here, unlike Minecraft, which throws an
        // IllegalStateException when the position was never registered.
        if (record == null || record.freeTickets >= record.type.value().maxTickets()) return false;
        record.freeTickets++;
        return true;
    }

    public long getCountInRange(Predicate<Holder<PoiType>> type, BlockPos center, int radius, Occupancy occupancy) { return inRange(type, center, radius, occupancy).count(); }

    public enum Occupancy {
        HAS_SPACE(r -> r.freeTickets > 0), IS_OCCUPIED(r -> r.freeTickets < r.type.value().maxTickets()), ANY(r -> true);

        private final Predicate<PoiRecord> test;

        Occupancy(Predicate<PoiRecord> test) { this.test = test; }
    }
}
