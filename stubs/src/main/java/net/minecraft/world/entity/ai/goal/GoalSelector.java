// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A mob's goals with their priorities (lower runs first); each flag is held by at most one running goal. */
public class GoalSelector {
    private final Map<Goal, Integer> goals = new LinkedHashMap<>();
    private final Map<Goal.Flag, Goal> locks = new EnumMap<>(Goal.Flag.class);
    private final List<Goal> running = new ArrayList<>();

    public void addGoal(int priority, Goal goal) { goals.put(goal, priority); }
    /** A running goal is stopped first. */
    public void removeGoal(Goal goal) { if (running.contains(goal)) stop(goal); goals.remove(goal); }

    /**
     * Stops the goals that may not continue; then, by priority, starts each goal that can be used and whose flags are
     * free or held by interruptable goals of a later priority (those are stopped); then ticks the running goals.
     */
    public void tick() {
        for (Goal goal : List.copyOf(running)) if (!goal.canContinueToUse()) stop(goal);
        goals.entrySet().stream().sorted(Map.Entry.comparingByValue()).toList().forEach(entry -> {
            Goal goal = entry.getKey();
            if (running.contains(goal) || goal.getFlags().stream().map(locks::get)
                .anyMatch(holder -> holder != null && (!holder.isInterruptable() || goals.getOrDefault(holder, 0) <= entry.getValue())) || !goal.canUse()) return;
            for (Goal.Flag flag : goal.getFlags()) { Goal holder = locks.get(flag); if (holder != null) stop(holder); locks.put(flag, goal); }
            running.add(goal);
            goal.start();
        });
        for (Goal goal : List.copyOf(running)) goal.tick();
    }

    private void stop(Goal goal) { running.remove(goal); locks.values().removeIf(goal::equals); goal.stop(); }
}
