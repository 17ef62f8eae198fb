/*
 * Computes a quest-earned trade discount: each quest raises a level capped at 5, each level is
 * worth 5%, and the grant lasts 30 minutes from the latest quest. Grants that are null, expired,
 * from the future or longer than 30 minutes count as zero.
 */
package com.peldenor.minecraft;

/** Temporary trade discount earned through quests. */
public final class QuestDiscount {
    public static final long DURATION_MS = 30L * 60 * 1000;
    public static final int STEP_PERCENT = 5;
    public static final int MAX_PERCENT = 25;

    public record Grant(int level, long issuedAt, long expiresAt) {}

    private QuestDiscount() {}

    public static int percent(Grant grant, long now) {
        if (grant == null || grant.level <= 0 || grant.issuedAt < 0 || grant.issuedAt > now
                || now >= grant.expiresAt || grant.expiresAt <= grant.issuedAt
                || grant.expiresAt - grant.issuedAt > DURATION_MS) return 0;
        // Level 3 gives 15%; level 9 is clamped to 5, which gives 25%.
        return Math.min(5, grant.level) * STEP_PERCENT;
    }

    public static Grant earned(Grant previous, long now) {
        // Stacks onto a still-active grant: an active 10% grant (level 2) becomes level 3, while
        // an expired one restarts at level 1; addExact throws on overflow.
        int level = percent(previous, now) / STEP_PERCENT + 1;
        return new Grant(Math.min(5, level), now, Math.addExact(now, DURATION_MS));
    }

    public static int cost(int original, int percent) {
        if (original < 1) throw new IllegalArgumentException("Trade costs must be positive");
        int bounded = Math.max(0, Math.min(MAX_PERCENT, percent));
        // The long product avoids overflow, and the division truncates: a cost of 10 at 25% is 10
        // minus 250/100, which is 8; the result is never below 1.
        return Math.max(1, (int) (original - (long) original * bounded / 100));
    }

    public static String description(Grant grant, long now) {
        int percent = percent(grant, now);
        if (percent == 0) return "Sem desconto de missão ativo";
        // Rounds up to whole minutes: 61 seconds left gives (61,000 + 59,999) / 60,000 = 2.
        long minutes = Math.max(1, (grant.expiresAt - now + 59_999) / 60_000);
        return "Desconto de missão: " + percent + "% · " + minutes + " min restantes";
    }
}
