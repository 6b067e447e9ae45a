// Stand-in for Minecraft's GoalSelector (net.minecraft.world.entity.ai.goal): keeps goals by priority; no AI is run.
package net.minecraft.world.entity.ai.goal;

import java.util.*;
import java.util.function.Predicate;

public class GoalSelector {
    public record WrappedGoal(int priority, Goal goal) {
        public Goal getGoal() { return goal; }
        public int getPriority() { return priority; }
    }
    private final List<WrappedGoal> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) { goals.add(new WrappedGoal(priority, goal)); }
    public void removeGoal(Goal goal) { goals.removeIf(w -> w.goal() == goal); }
    public void removeAllGoals(Predicate<Goal> filter) { goals.removeIf(w -> filter.test(w.goal())); }
    /**
     * A copy here, so changes to it don't reach the selector, unlike Minecraft's live set.
     */
    public Set<WrappedGoal> getAvailableGoals() { return new LinkedHashSet<>(goals); }
}
