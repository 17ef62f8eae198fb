// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.ai.goal;

import java.util.LinkedHashMap;
import java.util.Map;

/** A mob's goals with their priorities (lower runs first). */
public class GoalSelector {
    private final Map<Goal, Integer> goals = new LinkedHashMap<>();

    public void addGoal(int priority, Goal goal) { goals.put(goal, priority); }
    public void removeGoal(Goal goal) { goals.remove(goal); }
    public Map<Goal, Integer> getAvailableGoals() { return goals; }
}
