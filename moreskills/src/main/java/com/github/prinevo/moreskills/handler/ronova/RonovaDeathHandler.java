/*
 * Hooks into damage and death events to keep Ronova bearers from being executed, scale damage
 * taken and dealt by Ronova, and wither plants around kills made by a bearer. A thread-local chain
 * of Scope objects records which target is under a forced, severance, sacrifice or pre-scaled hit.
 * begin, execute and severance open scopes, and callers close them in reverse order. The query
 * methods walk that chain, and preventHealthChange marks scopes fatal so permanentDeath can later
 * push the death through. Withering jobs wait in a bounded queue that the server tick drains under
 * a fixed per-tick budget.
 */
package com.github.prinevo.moreskills.handler.ronova;

import com.github.prinevo.moreskills.net.msg.RonovaFinalityVfxPayload;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Guards Ronova bearers from execution, scales damage for Ronova, tracks fatal damage scopes
 * and withers the ground around kills made by a Ronova bearer.
 */
public final class RonovaDeathHandler {
    /**
     * Innermost open Scope for this thread. Each Scope links to the one it replaced, which forms a
     * stack.
     */
    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();
    /**
     * Scans the current call stack for specific external class names.
     */
    private static final StackWalker STACK = StackWalker.getInstance();
    /**
     * Pending withering jobs, oldest first, capped at 12 and drained by tickWithering.
     */
    private static final ArrayDeque<Wither> WITHERING = new ArrayDeque<>();
    private static boolean initialized;

    private RonovaDeathHandler() {
    }

    /**
     * A second call does nothing. The damage and death listeners run at lowest priority, after
     * other listeners. The death listener also receives events that were already canceled, which
     * lets death un-cancel them.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, RonovaDeathHandler::damage);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, LivingDeathEvent.class,
                RonovaDeathHandler::death);
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> tickWithering());
        // Dropping queued jobs when the server stops releases their level and entity references.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> WITHERING.clear());
    }

    /**
     * NaN damage, and hits that would execute a protected bearer, become zero. All other damage
     * goes through the Ronova incoming scale; for example, 10 on a bearer with multiplier 1
     * becomes 8.
     */
    private static void damage(LivingDamageEvent.Pre event) {
        LivingEntity target = event.getEntity();
        if (Float.isNaN(event.getNewDamage())
                || executionDamage(target, event.getSource(), event.getNewDamage(), false)) {
            event.setNewDamage(0.0F);
            return;
        }
        event.setNewDamage(RonovaCombatPolicy.incoming(event.getNewDamage(),
                RonovaPlayerHandler.hasRonova(target),
                RonovaPlayerHandler.incomingMultiplier(target)));
    }

    private static void death(LivingDeathEvent event) {
        // A death that an open scope marked fatal, or a killing blow from a Ronova bearer, goes
        // through even if an earlier listener canceled it.
        if (permanentDeath(event.getEntity(), event.getSource())) {
            event.setCanceled(false);
        }
        // Only uncanceled server-side kills by a Ronova bearer produce ash effects and withering,
        // and only when the victim is neither a true body nor a decoy.
        if (!event.isCanceled() && event.getSource().getEntity() instanceof LivingEntity livingOwner
                && RonovaPlayerHandler.hasRonova(livingOwner)
                && event.getEntity().level() instanceof ServerLevel level
                && !RonovaDeadLand.isTrueBody(event.getEntity())
                && !event.getEntity().getPersistentData().hasUUID("RonovaDecoy")) {
            LivingEntity target = event.getEntity();
            long time = level.getGameTime();
            // The stamp is game time plus one, so a second death event for the same target in the
            // same tick matches it and is skipped.
            if (target.getPersistentData().getLong("RonovaAshMarkedAt") == time + 1L) {
                return;
            }
            target.getPersistentData().putLong("RonovaAshMarkedAt", time + 1L);
            // The effect duration is SHOT_CHARGE + 55 = 65, and the height sent is capped at 12.
            RonovaFinalityVfxPayload.send(level, 13, target,
                    target.position(), new Vec3(target.getBbWidth(), target.getBbHeight(), 0.0),
                    Math.min(12.0F, target.getBbHeight()), RonovaTimeline.SHOT_CHARGE + 55);
            wither(livingOwner, level, target.blockPosition());
        }
    }

    /** Queues a withering job around the given center; jobs are drained a few blocks per server tick. */
    public static void wither(LivingEntity owner, BlockPos center) {
        // Nothing is queued on the client, since only an owner in a ServerLevel reaches the queue.
        if (owner.level() instanceof ServerLevel level) {
            wither(owner, level, center);
        }
    }

    private static void wither(LivingEntity owner, ServerLevel level, BlockPos center) {
        // Nothing is queued while the skill-griefing game rule is off.
        if (!level.getGameRules().getBoolean(TensuraGameRules.SKILL_GRIEFING)) {
            return;
        }
        // At 12 pending jobs the oldest is dropped, so a burst of kills keeps only the latest 12
        // areas.
        if (WITHERING.size() >= 12) {
            WITHERING.removeFirst();
        }
        // immutable() keeps the stored center fixed even if the caller passes a mutable position.
        WITHERING.addLast(new Wither(owner, level, center.immutable()));
    }

    /**
     * Runs at most 192 position checks per server tick across all jobs, resuming the head job from
     * its cursor. A lone job of 1331 positions therefore spans seven ticks.
     */
    private static void tickWithering() {
        int budget = 192;
        while (budget-- > 0 && !WITHERING.isEmpty()) {
            Wither job = WITHERING.peekFirst();
            // A job ends once griefing is turned off or all 11 × 11 × 11 = 1331 cube positions
            // have been visited.
            if (!job.level.getGameRules().getBoolean(TensuraGameRules.SKILL_GRIEFING)
                    || job.cursor >= 11 * 11 * 11) {
                WITHERING.removeFirst();
                continue;
            }
            int index = job.cursor++;
            // The cursor maps to offsets from -5 to 5: x = index % 11, y = index / 121 and z =
            // (index / 11) % 11, each minus 5. For example, index 12 gives (-4, -5, -4).
            BlockPos pos = job.center.offset(index % 11 - 5, index / 121 - 5,
                    index / 11 % 11 - 5);
            // Only positions in loaded chunks within squared distance 30 are touched. For example,
            // offset (5, 2, 1) has 30 and is changed, while (5, 3, 0) has 34 and is skipped.
            if (pos.distSqr(job.center) <= 30.0D && job.level.hasChunkAt(pos)) {
                BlockState state = job.level.getBlockState(pos);
                // Blocks that have block entities are never changed.
                if (!state.hasBlockEntity()) {
                    BlockState replacement = wilted(state);
                    // wilted returns the same instance for unaffected blocks, so an identity check
                    // is enough to detect "no change".
                    if (replacement != state) {
                        ManasSkillInstance skill = RonovaPlayerHandler.instance(job.owner);
                        // The block is replaced only if the owner still has a Ronova instance and
                        // the pre-grief event does not return false. The post event then reports
                        // the changed position.
                        if (skill != null && !TensuraSkillEvents.SKILL_GRIEF_PRE.invoker().grief(
                                skill, job.level, job.owner, pos.getX(), pos.getY(), pos.getZ())
                                .isFalse()) {
                            job.level.setBlock(pos, replacement, Block.UPDATE_CLIENTS
                                    | Block.UPDATE_NEIGHBORS);
                            TensuraSkillEvents.SKILL_GRIEF_POS.invoker().grief(skill, job.level,
                                    job.owner, pos.getX(), pos.getY(), pos.getZ());
                        }
                    }
                }
            }
        }
    }

    /**
     * Grass and mycelium become dirt, and moss becomes coarse dirt. Leaves, flowers, saplings,
     * crops, grasses, ferns and vines become air. Anything else comes back as the same instance.
     */
    public static BlockState wilted(BlockState state) {
        if (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.MYCELIUM)) {
            return Blocks.DIRT.defaultBlockState();
        }
        if (state.is(Blocks.MOSS_BLOCK)) {
            return Blocks.COARSE_DIRT.defaultBlockState();
        }
        return state.is(BlockTags.LEAVES) || state.is(BlockTags.FLOWERS)
                || state.is(BlockTags.SAPLINGS) || state.is(BlockTags.CROPS)
                || state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS)
                || state.is(Blocks.FERN) || state.is(Blocks.LARGE_FERN)
                || state.is(Blocks.VINE)
                ? Blocks.AIR.defaultBlockState() : state;
    }

    /**
     * One withering job. cursor counts visited cube positions from 0 up to 1331.
     */
    private static final class Wither {
        final LivingEntity owner;
        final ServerLevel level;
        final BlockPos center;
        int cursor;

        Wither(LivingEntity owner, ServerLevel level, BlockPos center) {
            this.owner = owner;
            this.level = level;
            this.center = center;
        }
    }

    /**
     * True only on the server, for a Ronova bearer that is not inside a sacrifice scope for
     * itself.
     */
    public static boolean protectedFromExecution(LivingEntity target) {
        return !target.level().isClientSide() && RonovaPlayerHandler.hasRonova(target)
                && !sacrificing(target);
    }

    /**
     * Unprotected targets never count. spiritual makes max spiritual health the limit instead of
     * max health. Besides the policy rules, a hit at or above that limit also counts whenever a
     * PossessionSkill frame is on the call stack.
     */
    public static boolean executionDamage(LivingEntity target, DamageSource source, float amount,
            boolean spiritual) {
        if (!protectedFromExecution(target)) {
            return false;
        }
        double maximum = spiritual ? target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)
                : target.getMaxHealth();
        return RonovaCombatPolicy.isExecution(amount, maximum,
                source != null && source.is(TensuraDamageTypes.DEATH_WISH),
                source != null && source.is(TensuraDamageTypes.DROWSY_DEATH))
                || amount >= maximum && STACK.walk(frames -> frames.anyMatch(frame ->
                frame.getClassName().equals("io.github.manasmods.tensura.ability.skill.intrinsic.PossessionSkill")));
    }

    /**
     * Scales damage by the attacker's outgoing multiplier. The amount passes through unchanged
     * when the innermost scope has the same target and attacker and is flagged scaled, which
     * prevents scaling twice. Sources without a living entity also pass through unchanged.
     */
    public static float outgoing(LivingEntity target, DamageSource source, float amount) {
        LivingEntity attacker = source != null && source.getEntity() instanceof LivingEntity living
                ? living : null;
        Scope current = CURRENT.get();
        if (current != null && current.target == target && current.attacker == attacker
                && current.scaled) {
            return amount;
        }
        return attacker == null ? amount
                : (float) (amount * RonovaPlayerHandler.outgoingMultiplier(attacker));
    }

    /**
     * Applies the same incoming rule as the damage listener, here for spiritual damage.
     */
    public static float spiritualIncoming(LivingEntity target, float amount) {
        return RonovaCombatPolicy.incoming(amount, RonovaPlayerHandler.hasRonova(target),
                RonovaPlayerHandler.incomingMultiplier(target));
    }

    /**
     * Pushes a scope linked to the current one. The caller must close it, normally with
     * try-with-resources, and in reverse order of opening; otherwise the wrong scope is restored.
     */
    public static Scope begin(LivingEntity target, DamageSource source, boolean severance, boolean force,
            boolean sacrifice, boolean scaled) {
        LivingEntity attacker = source != null && source.getEntity() instanceof LivingEntity living
                ? living : null;
        Scope scope = new Scope(CURRENT.get(), target, attacker, severance, force, sacrifice, scaled);
        CURRENT.set(scope);
        return scope;
    }

    /**
     * A true result blocks the health change.
     */
    public static boolean preventHealthChange(LivingEntity target, float health) {
        // Health cannot rise above zero while any open scope marks the target fatal.
        if (health > 0.0F && fatal(target)) {
            return true;
        }
        if (health <= 0.0F) {
            // A drop to zero on a living protected bearer is blocked when one of the listed
            // external classes is on the call stack.
            if (target.getHealth() > 0.0F && protectedFromExecution(target) && terminalCall()) {
                return true;
            }
            // Otherwise every open scope for this target that is forced, or whose attacker has
            // Ronova, is marked fatal, and the change itself is allowed.
            for (Scope scope = CURRENT.get(); scope != null; scope = scope.previous) {
                if (scope.target == target && (scope.force || scope.attacker != null
                        && RonovaPlayerHandler.hasRonova(scope.attacker))) {
                    scope.fatal = true;
                }
            }
        }
        return false;
    }

    /**
     * Blocks a direct death of a protected bearer that still has health.
     */
    public static boolean preventDirectDeath(LivingEntity target) {
        return target.getHealth() > 0.0F && protectedFromExecution(target);
    }

    /**
     * Removal is blocked only for protected bearers, and only while a PossessionSkill frame is on
     * the call stack.
     */
    public static boolean preventRemoval(Entity entity) {
        return entity instanceof LivingEntity target && protectedFromExecution(target) && STACK.walk(frames -> frames.anyMatch(
                frame -> frame.getClassName().equals("io.github.manasmods.tensura.ability.skill.intrinsic.PossessionSkill")));
    }

    /**
     * True when a scope marked the target fatal, or when health is already zero and the source's
     * living entity has Ronova.
     */
    public static boolean permanentDeath(LivingEntity target, DamageSource source) {
        if (fatal(target)) {
            return true;
        }
        return target.getHealth() <= 0.0F && source != null
                && source.getEntity() instanceof LivingEntity attacker
                && RonovaPlayerHandler.hasRonova(attacker);
    }

    /**
     * Searches the whole scope chain, not just the innermost scope.
     */
    public static boolean fatal(LivingEntity target) {
        for (Scope scope = CURRENT.get(); scope != null; scope = scope.previous) {
            if (scope.target == target && scope.fatal) {
                return true;
            }
        }
        return false;
    }

    private static boolean sacrificing(LivingEntity target) {
        for (Scope scope = CURRENT.get(); scope != null; scope = scope.previous) {
            if (scope.target == target && scope.sacrifice) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches exact class names of every frame on the current stack against the listed set.
     */
    private static boolean terminalCall() {
        return STACK.walk(frames -> frames.anyMatch(frame -> switch (frame.getClassName()) {
            case "com.github.hvnbael.trnightmare.main.ultimates.AphroditeSkill",
                 "com.github.hvnbael.trnightmare.main.ultimates.AzraelSkill",
                 "com.github.hvnbael.trnightmare.main.ultimates.SusanooSkill",
                 "com.github.hvnbael.trnightmare.main.ultimates.MetatronSkill",
                 "com.github.hvnbael.trnightmare.main.ultimates.SuryaSkill",
                 "io.github.Memoires.mysticism.handler.skill.JinchurikiHandler",
                 "dev.mian.ronova.ability.RonovaDeath" -> true;
            default -> false;
        }));
    }

    /**
     * True inside a severance scope for the target, or when the source's living entity is a
     * reaper.
     */
    public static boolean isSeverance(DamageSource source, LivingEntity target) {
        for (Scope scope = CURRENT.get(); scope != null; scope = scope.previous) {
            if (scope.target == target && scope.severance) {
                return true;
            }
        }
        return source != null && source.getEntity() instanceof LivingEntity attacker
                && RonovaPlayerHandler.isReaper(attacker);
    }

    /**
     * Plain execution, which is refused for protected bearers.
     */
    public static boolean execute(LivingEntity source, LivingEntity target) {
        return execute(source, target, false);
    }

    /**
     * Still proceeds on a protected bearer, because the sacrifice flag also lifts protection
     * inside the scope.
     */
    public static boolean sacrifice(LivingEntity source, LivingEntity target) {
        return execute(source, target, true);
    }

    /**
     * Does nothing and returns false on the client or for removed or dying targets.
     */
    private static boolean execute(LivingEntity source, LivingEntity target, boolean sacrifice) {
        if (source.level().isClientSide() || target.isRemoved() || target.isDeadOrDying()
                || !sacrifice && protectedFromExecution(target)) {
            return false;
        }
        DamageSource damage = TensuraDamageTypes.getEntityDamageSource(target.level(),
                TensuraDamageTypes.DEATH_WISH, source);
        // The scope is forced, so it starts fatal and permanentDeath pushes the death through. It
        // closes when the method returns.
        try (Scope scope = begin(target, damage, false, true, sacrifice, false)) {
            // Records the target's whole current health as damage from this source before the
            // kill.
            target.getCombatTracker().recordDamage(damage, target.getHealth());
            TensuraDamageHelper.markHurt(target, source);
            IExistence existence = TensuraStorages.getExistenceFrom(target);
            // Spiritual health, absorption and health are all zeroed before die is called.
            existence.setSpiritualHealth(0.0D);
            existence.markDirty();
            target.setAbsorptionAmount(0.0F);
            target.setHealth(0.0F);
            target.die(damage);
            // Returns whether the target ended up dead or dying after die.
            return target.isDeadOrDying();
        }
    }

    /** Removes the given fractions of the target's maximum health and spiritual health. */
    public static void severance(LivingEntity source, LivingEntity target, double hpFraction,
            double shpFraction) {
        // Skipped on the client, for targets that are not alive, and when the source has no Ronova
        // instance.
        if (source.level().isClientSide() || !target.isAlive()) {
            return;
        }
        ManasSkillInstance skill = RonovaPlayerHandler.instance(source);
        if (skill == null) {
            return;
        }
        DamageSource damage = ((Skill) skill.getSkill()).createSource(skill, source,
                TensuraDamageTypes.SEVERANCE, 3);
        try (Scope scope = begin(target, damage, true, false, false, false)) {
            // Negative fractions clamp to zero. For example, max health 40 with hpFraction 0.25
            // gives 10 damage.
            float hp = (float) (target.getMaxHealth() * Math.max(0.0D, hpFraction));
            float shp = (float) (target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)
                    * Math.max(0.0D, shpFraction));
            if (hp > 0.0F) {
                // Clearing invulnerableTime lets this hit land even right after another hit.
                target.invulnerableTime = 0;
                target.hurt(damage, hp);
            }
            // Spiritual damage is applied only if the target survived the health damage.
            if (shp > 0.0F && target.isAlive()) {
                TensuraDamageHelper.directSpiritualHurt(target, source, damage, shp, 0.0F);
            }
        }
    }

    /** Thread-local damage scope for one target; closing it restores the enclosing scope. */
    public static final class Scope implements AutoCloseable {
        /**
         * The scope that was current when this one opened; it is restored on close.
         */
        private final Scope previous;
        private final LivingEntity target;
        private final LivingEntity attacker;
        private final boolean severance;
        private final boolean force;
        private final boolean sacrifice;
        private final boolean scaled;
        /**
         * Starts equal to force. preventHealthChange sets it when a qualifying drop to zero
         * happens.
         */
        private boolean fatal;

        private Scope(Scope previous, LivingEntity target, LivingEntity attacker,
                boolean severance, boolean force, boolean sacrifice, boolean scaled) {
            this.previous = previous;
            this.target = target;
            this.attacker = attacker;
            this.severance = severance;
            this.force = force;
            this.sacrifice = sacrifice;
            this.scaled = scaled;
            this.fatal = force;
        }

        @Override
        public void close() {
            // The outermost close removes the thread-local, so no stale scope stays on the thread.
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }
}
