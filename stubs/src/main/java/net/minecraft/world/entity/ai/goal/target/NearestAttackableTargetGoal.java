// Stand-in for Minecraft's NearestAttackableTargetGoal (net.minecraft.world.entity.ai.goal.target): keeps its settings; no search.
package net.minecraft.world.entity.ai.goal.target;

import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) { this(mob, targetType, mustSee, null); }
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee, Predicate<LivingEntity> selector) { this(mob, targetType, 10, mustSee, false, selector); }
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int interval, boolean mustSee, boolean mustReach, Predicate<LivingEntity> selector) {
        super(mob, mustSee); this.targetType = targetType;
    }
    /**
     * Never starts here, while Minecraft searches for the nearest match each interval.
     */
    @Override public boolean canUse() { return false; }
}
