// Stand-in for Minecraft's Mob (net.minecraft.world.entity): target, goal selectors, controls and navigation, AI flags.
// Goals are kept (registerGoals runs on the server side) but not run; doHurtTarget deals ATTACK_DAMAGE as a mob attack.
// checkDespawn (only when called, as the level would) discards a non-persistent mob far from every player.
package net.minecraft.world.entity;

import java.util.EnumMap;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected PathNavigation navigation;
    protected int xpReward;
    private LivingEntity target;
    private boolean noAi, persistenceRequired, aggressive, canPickUpLoot;
    private final EnumMap<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        lookControl = new LookControl(this);
        moveControl = new MoveControl(this);
        navigation = createNavigation(level);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() { return createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK); }
    protected void registerGoals() {}
    protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }
    public PathNavigation getNavigation() { return navigation; }
    public MoveControl getMoveControl() { return moveControl; }
    public LookControl getLookControl() { return lookControl; }
    protected void customServerAiStep() {}

    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean v) { noAi = v; }
    public boolean isAggressive() { return aggressive; }
    public void setAggressive(boolean v) { aggressive = v; }
    public void setPersistenceRequired() { persistenceRequired = true; }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public boolean removeWhenFarAway(double distanceSqr) { return true; }
    /** The level's despawn check: a mob not marked persistent, farther than 128 blocks from the nearest player, is discarded. */
    public void checkDespawn() {
        // Only this hard despawn at 128 blocks is done here; Minecraft also despawns idle mobs at
        // random beyond a shorter range, which this stub never does.
        double nearest = level().players().stream().mapToDouble(this::distanceToSqr).min().orElse(-1);
        if (!isPersistenceRequired() && nearest > 128 * 128 && removeWhenFarAway(nearest)) discard();
    }
    public boolean canPickUpLoot() { return canPickUpLoot; }
    public void setCanPickUpLoot(boolean v) { canPickUpLoot = v; }
    public boolean wantsToPickUp(ItemStack stack) { return canPickUpLoot; }
    public boolean canTakeItem(ItemStack stack) { return true; }
    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }
    public boolean canBeLeashed() { return true; }
    public int getMaxHeadYRot() { return 75; }

    /**
     * Returns data unchanged; Minecraft's Mob also adds a random follow-range bonus and picks
     * left-handedness here.
     */
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data) { return data; }
    /**
     * Only attack damage is dealt; Minecraft's version also applies knockback from
     * ATTACK_KNOCKBACK and the weapon's enchantment effects.
     */
    public boolean doHurtTarget(Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hit = target.hurt(damageSources().mobAttack(this), damage);
        if (hit) setLastHurtMob(target);
        return hit;
    }
    @Override public void tick() {
        super.tick();
        // Navigation is not ticked here, so a path started on getNavigation() does not move the
        // mob through this tick; Minecraft ticks navigation with the goal selectors.
        if (!noAi && isAlive() && level() != null && !level().isClientSide()) { customServerAiStep(); moveControl.tick(); lookControl.tick(); }
    }
}
