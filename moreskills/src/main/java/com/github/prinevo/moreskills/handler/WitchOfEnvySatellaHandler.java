/*
 * Runs the server side of the envy ultimate skill: revives on death, a fear aura, two shadow-hand
 * attacks, and checkpoints that can bring bound allies back. Three static maps keyed by UUID hold
 * the live state: single grabs and timed swarms keyed by owner, and authority bindings keyed by
 * ally. The skill drives this by calling tickOwner, startShadowHand, holdShadowHand and the other
 * public methods. A level-tick listener and two entity-event hooks, all registered once by init,
 * handle the rest. When a holder dies, the hook tries a self revive that spends a charge from the
 * skill's tag, then an authority revive that restores a saved Snapshot, and otherwise clears that
 * entity's state.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.ability.skill.ultimate.WitchOfEnvySatellaSkill;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.WitchOfEnvySatellaVfxPayload;
import com.github.prinevo.moreskills.registry.skill.AllSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Static-only holder; the maps below are shared by every level and every owner on the server.
 */
public final class WitchOfEnvySatellaHandler {
    /**
     * One active grab per owner; starting a new grab replaces the previous entry for that owner.
     */
    private static final Map<UUID, HeldShadowHand> HELD_HANDS = new HashMap<>();
    /**
     * One swarm per owner, removed by tickHandSwarms once the game time passes its endTick.
     */
    private static final Map<UUID, ShadowHands> HAND_SWARMS = new HashMap<>();
    /**
     * Keyed by ally UUID, so an ally can be bound to at most one owner at a time. The owner is
     * stored inside the Authority and compared by hasAuthority and removeAuthority.
     */
    private static final Map<UUID, Authority> AUTHORITIES = new HashMap<>();
    /**
     * Guards registration; registering twice would apply the damage multiplier twice and run the
     * death hook twice per death.
     */
    private static boolean initialized;

    private WitchOfEnvySatellaHandler() {
    }

    /**
     * Values are read through get() at each use rather than cached in this class.
     */
    private static MoreSkillsConfigs.WitchOfEnvySatellaConfig cfg() {
        return MoreSkillsConfigs.GRAND.witchOfEnvySatella;
    }

    /**
     * Safe to call repeatedly, and tickOwner calls it on every owner tick. The listeners are in
     * place once any owner has ticked, even if nothing else called init first.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        com.github.prinevo.moreskills.handler.WitchOfEnvyDevouringShadowsHandler.init();
        NeoForge.EVENT_BUS.addListener(WitchOfEnvySatellaHandler::onLevelTick);

        // Changes incoming damage for any entity that holds the skill, whatever the source entity
        // is.
        EntityEvents.LIVING_DAMAGE.register((entity, source, amount) -> {
            if (!(entity instanceof LivingEntity living) || living.level().isClientSide) return EventResult.pass();
            Optional<ManasSkillInstance> skill = SkillAPI.getSkillsFrom(living).getSkill((ManasSkill) AllSkills.WITCH_OF_ENVY_SATELLA.get());
            if (skill.isEmpty()) return EventResult.pass();
            // Only damage that isPhysicalDamage accepts is scaled. For example, a multiplier of
            // 0.5 turns a 10-point physical hit into 5, while a fire hit passes unchanged.
            if (!isPhysicalDamage(source)) return EventResult.pass();
            amount.set(amount.get() * cfg().physicalDamageTakenMultiplier.get().floatValue());
            return EventResult.pass();
        });

        // A self revive is tried first, and authority revive only when it fails, so a holder who
        // is also a bound ally spends an own charge before the owner's magicule. Either success
        // returns an interrupting result instead of pass.
        EntityEvents.DEATH_EVENT_FIRST.register((entity, source) -> {
            if (!(entity instanceof LivingEntity living) || living.level().isClientSide) return EventResult.pass();
            Optional<ManasSkillInstance> self = SkillAPI.getSkillsFrom(living).getSkill((ManasSkill) AllSkills.WITCH_OF_ENVY_SATELLA.get());
            if (self.isPresent() && trySelfRevive(living, self.get(), source)) return EventResult.interruptFalse();
            if (tryAuthorityRevive(living)) return EventResult.interruptFalse();
            // Reached only when no revive happened. If the dead entity was an owner, all of its
            // allies lose their bindings here too.
            clearOwner(living);
            AUTHORITIES.entrySet().removeIf(entry -> entry.getKey().equals(living.getUUID()) || entry.getValue().ally.equals(living.getUUID()) && entry.getValue().checkpoint == null);
            return EventResult.pass();
        });
    }


    /**
     * Entry point from the skill's per-tick logic for an entity that holds it.
     */
    public static void tickOwner(WitchOfEnvySatellaSkill skill, ManasSkillInstance instance, LivingEntity owner) {
        init();
        applyOwnerTick(skill, instance, owner);
    }

    private static void applyOwnerTick(WitchOfEnvySatellaSkill skill, ManasSkillInstance instance, LivingEntity owner) {
        skill.onSkillMastered(instance, owner);

        if (owner.tickCount % 80 == 0) skill.onSkillMastered(instance, owner);
        // Uses the owner's own tickCount, so every 20 of the owner's ticks while toggled;
        // onLevelTick separately covers players on game-time multiples of 20.
        if (owner.tickCount % 20 == 0 && instance.isToggled()) applyFearAura(owner, instance);
        // Runs every tick so charges refill when the window expires, even if the owner never dies.
        ensureReviveWindow(instance, owner);
        // The max with 1 prevents a modulo by zero when the interval is configured as 0 or
        // negative. With an interval of 200, the owner and every bound, living ally get a fresh
        // checkpoint each time tickCount is a multiple of 200.
        if (owner.tickCount % Math.max(1, cfg().autoCheckpointIntervalTicks.get()) == 0) {
            setCheckpoint(owner, owner, instance, false);
            // Each ally visited already has an entry in AUTHORITIES, so the computeIfAbsent in
            // setCheckpoint adds nothing to the map while it is being iterated.
            for (Authority authority : AUTHORITIES.values()) {
                if (!authority.owner.equals(owner.getUUID())) continue;
                LivingEntity ally = findLiving(owner.level(), authority.ally);
                if (ally != null && ally.isAlive()) setCheckpoint(owner, ally, instance, false);
            }
        }
    }

    /**
     * Covers only players in this level who hold the skill with it toggled on.
     */
    private static void tickPlayerFearAuras(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            Optional<ManasSkillInstance> skill = SkillAPI.getSkillsFrom(player).getSkill((ManasSkill) AllSkills.WITCH_OF_ENVY_SATELLA.get());
            if (skill.isEmpty() || !skill.get().isToggled()) continue;
            applyFearAura(player, skill.get());
        }
    }

    /**
     * The threshold is the owner's max magicule times the configured ratio. For example, a max of
     * 10000 and a ratio of 30, read as 0.30, gives 3000. Any valid target within 5 blocks whose
     * max magicule is below 3000 gets Fear at amplifier 2 for at least 40 ticks.
     */
    public static void applyFearAura(LivingEntity owner, ManasSkillInstance instance) {
        if (owner == null || instance == null || owner.level().isClientSide) return;
        if (!(owner.level() instanceof ServerLevel level)) return;
        double ratio = chance01(cfg().fearMagiculeRatio.get());
        // A ratio of zero or below falls back to 0.30 instead of disabling the aura.
        if (ratio <= 0.0) ratio = 0.30;
        double threshold = EnergyHelper.getMaxMagicule(owner) * ratio;
        // An owner with no max magicule affects no one.
        if (threshold <= 0.0) return;
        int duration = Math.max(40, cfg().fearDurationTicks.get());
        AABB box = owner.getBoundingBox().inflate(5.0, 5.0, 5.0);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, candidate -> shouldFearAffect(owner, candidate))) {
            if (EnergyHelper.getMaxMagicule(target) < threshold) {
                target.forceAddEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FEAR), duration, 2, false, true, true), owner);
            }
        }
    }

    /**
     * Excludes the owner, dead entities, anything allied to the owner by team, and players in
     * creative or spectator mode.
     */
    private static boolean shouldFearAffect(LivingEntity owner, LivingEntity target) {
        if (target == null || !target.isAlive() || target == owner) return false;
        if (target.isAlliedTo(owner)) return false;
        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) return false;
        return true;
    }

    /**
     * Values above 1 are treated as percentages: 30 becomes 0.30, while 0.3 and exactly 1.0 pass
     * through unchanged.
     */
    private static double chance01(double value) {
        return value > 1.0 ? value / 100.0 : value;
    }

    /**
     * Keeps the revive charges in the skill's tag. A missing or expired reset time starts a new
     * window and refills to the maximum, which depends on mastery. For example, a window of 24000
     * read at game time 1000 stores a reset of 25000, and the charges refill once that time is
     * reached.
     */
    public static void ensureReviveWindow(ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag tag = instance.getOrCreateTag();
        long now = owner.level().getGameTime();
        long reset = tag.getLong("WitchEnvyReviveReset");
        int max = instance.isMastered(owner) ? cfg().revivesMastered.get() : cfg().revives.get();
        if (reset <= 0 || now >= reset) {
            tag.putLong("WitchEnvyReviveReset", now + cfg().reviveWindowTicks.get());
            tag.putInt("WitchEnvyRevives", max);
            instance.markDirty();
        } else if (!tag.contains("WitchEnvyRevives") || tag.getInt("WitchEnvyRevives") > max) {
            tag.putInt("WitchEnvyRevives", Math.min(max, Math.max(0, tag.getInt("WitchEnvyRevives"))));
            instance.markDirty();
        }
    }

    /**
     * Returns true only after it has spent a charge and restored the entity; false leaves the
     * death to the other checks.
     */
    public static boolean trySelfRevive(LivingEntity entity, ManasSkillInstance instance, DamageSource source) {
        if (entity == null || entity.level().isClientSide) return false;
        // Out-of-world and generic kills are never revived.
        if (source != null && (source.is(DamageTypes.FELL_OUT_OF_WORLD) || source.is(DamageTypes.GENERIC_KILL))) return false;
        ensureReviveWindow(instance, entity);
        CompoundTag tag = instance.getOrCreateTag();
        int charges = tag.getInt("WitchEnvyRevives");
        if (charges <= 0) return false;
        double maxMagicule = EnergyHelper.getMaxMagicule(entity);
        // The cost is the max magicule times the mastery-dependent ratio. For example, a max of
        // 20000 at 0.25 costs 5000, and the entity must hold at least 5000 unless it has infinite
        // materials.
        double cost = maxMagicule * (instance.isMastered(entity) ? cfg().reviveMagiculeCostRatioMastered.get() : cfg().reviveMagiculeCostRatio.get());
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (!entity.hasInfiniteMaterials() && existence.getMagicule() < cost) return false;
        // The charge is spent before the restore. tunerRevive then sets magicule to the max times
        // the revive ratio minus the cost: with a ratio of 0.5, 10000 minus 5000 leaves 5000.
        tag.putInt("WitchEnvyRevives", charges - 1);
        instance.markDirty();
        tunerRevive(entity, instance, source, cfg().reviveHealthRatio.get(), cfg().reviveSpiritualHealthRatio.get(), cfg().reviveAuraRatio.get(), cfg().reviveMagiculeRatio.get(), cost, false);
        // Puts a cooldown of 60 on every mode index of the instance.
        for (int i = 0; i < instance.getModes(); i++) instance.setCoolDown(60, i);
        if (entity instanceof Player player) player.displayClientMessage(Component.literal("Return by Death consumed one Envy revive. " + (charges - 1) + " left.").withStyle(ChatFormatting.DARK_PURPLE), true);
        return true;
    }

    /**
     * Works only for an ally with a saved checkpoint whose owner is alive, can be found in a
     * loaded level, and still holds the skill. Mastery is read from the owner now, not from the
     * Authority's stored flag.
     */
    private static boolean tryAuthorityRevive(LivingEntity ally) {
        Authority authority = AUTHORITIES.get(ally.getUUID());
        if (authority == null || authority.checkpoint == null) return false;
        if (!(ally.level() instanceof ServerLevel level)) return false;
        LivingEntity owner = findLiving(level, authority.owner);
        if (owner == null || !owner.isAlive()) return false;
        Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(owner).getSkill((ManasSkill) AllSkills.WITCH_OF_ENVY_SATELLA.get());
        if (optional.isEmpty()) return false;
        ManasSkillInstance instance = optional.get();
        IExistence ownerEx = TensuraStorages.getExistenceFrom(owner);
        IExistence allyEx = TensuraStorages.getExistenceFrom(ally);
        double allyCurrentMagicule = Math.max(0.0, allyEx.getMagicule());

        // When the owner has mastered the skill, half of the ally's current magicule goes to the
        // owner, capped at the owner's max. For example, an ally with 4000 drops to 2000 and the
        // owner gains up to 2000. restore below then overwrites the ally's magicule with the
        // checkpoint value.
        if (instance.isMastered(owner)) {
            double drained = allyCurrentMagicule * 0.50;
            allyEx.setMagicule(Math.max(0.0, allyCurrentMagicule - drained));
            ownerEx.setMagicule(Math.min(EnergyHelper.getMaxMagicule(owner), ownerEx.getMagicule() + drained));
            allyEx.markDirty();
            ownerEx.markDirty();
        } else {
            // When the owner has not mastered the skill, the owner pays the ally's whole current
            // magicule and the revive fails if the owner holds less, unless the owner has infinite
            // materials.
            if (!owner.hasInfiniteMaterials() && ownerEx.getMagicule() < allyCurrentMagicule) return false;
            ownerEx.setMagicule(Math.max(0.0, ownerEx.getMagicule() - allyCurrentMagicule));
            ownerEx.markDirty();
        }

        // The checkpoint stays in place after use, so the same binding can revive the ally again
        // as long as the owner can pay.
        authority.checkpoint.restore(ally);
        ally.invulnerableTime = Math.max(80, ally.invulnerableTime);
        ally.level().playSound(null, ally.getX(), ally.getY(), ally.getZ(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.0f, 0.55f);
        if (ally instanceof ServerPlayer player) player.displayClientMessage(Component.literal("Authority of Envy returned you to the checkpoint.").withStyle(ChatFormatting.DARK_PURPLE), false);
        if (owner instanceof ServerPlayer ownerPlayer) ownerPlayer.displayClientMessage(Component.literal("Authority of Envy revived " + ally.getName().getString() + ".").withStyle(ChatFormatting.DARK_PURPLE), true);
        WitchOfEnvySatellaVfxPayload.sendAuthority(level, owner, ally, 90, instance.isMastered(owner));
        return true;
    }

    /**
     * With minimumOnly false, spiritual health, aura and magicule are set exactly to their max
     * times the given ratio; with true, they are only raised. Health is always only raised, and
     * magiculeCost is taken off after the magicule value is chosen, clamped at 0.
     */
    public static void tunerRevive(LivingEntity entity, ManasSkillInstance instance, DamageSource source, double hpRatio, double shpRatio, double auraRatio, double magiculeRatio, double magiculeCost, boolean minimumOnly) {
        // A dying entity's health is usually at or below 0, so this normally lands on the max
        // times the ratio: for example 40 times 0.5 gives 20.
        entity.setHealth(Math.max(entity.getHealth(), entity.getMaxHealth() * (float) hpRatio));
        entity.invulnerableTime = Math.max(80, entity.invulnerableTime);
        // All effects in the harmful category are stripped before the storage reset.
        Predicate<Holder<MobEffect>> predicate = e -> e.value().getCategory() == MobEffectCategory.HARMFUL;
        TensuraMobEffect.removePredicateEffect(entity, predicate);
        TensuraStorages.resetEffect(entity);
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double shp = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * shpRatio;
        double aura = EnergyHelper.getMaxAura(entity) * auraRatio;
        double magicule = EnergyHelper.getMaxMagicule(entity) * magiculeRatio;
        existence.setSpiritualHealth(minimumOnly ? Math.max(existence.getSpiritualHealth(), shp) : shp);
        existence.setAura(minimumOnly ? Math.max(existence.getAura(), aura) : aura);
        existence.setMagicule(Math.max(0.0, (minimumOnly ? Math.max(existence.getMagicule(), magicule) : magicule) - magiculeCost));
        existence.markDirty();
        // Self Regeneration at amplifier 1 for 160 ticks, ambient with particles hidden but the
        // icon shown.
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION), 160, 1, true, false, true));
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.0f, 0.80f);
        if (entity.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.FLASH, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ(), 36, 0.65, 0.75, 0.65, 0.05);
        }
        // Each revive, self or otherwise, grants a mastery point to the given instance.
        instance.addMasteryPoint(entity);
    }

    /**
     * Replaces any existing binding for the ally, including one held by a different owner. The
     * snapshot is taken at once, so the ally can be revived immediately.
     */
    public static void bindAuthority(LivingEntity owner, LivingEntity ally, ManasSkillInstance instance) {
        Authority authority = new Authority(owner.getUUID(), ally.getUUID(), instance.isMastered(owner));
        authority.checkpoint = Snapshot.of(ally);
        AUTHORITIES.put(ally.getUUID(), authority);
        if (owner.level() instanceof ServerLevel level) WitchOfEnvySatellaVfxPayload.sendAuthority(level, owner, ally, 80, instance.isMastered(owner));
    }

    /**
     * True only when the ally is bound to this particular owner.
     */
    public static boolean hasAuthority(LivingEntity owner, LivingEntity ally) {
        Authority authority = AUTHORITIES.get(ally.getUUID());
        return authority != null && authority.owner.equals(owner.getUUID());
    }

    /**
     * Refuses to remove a binding that belongs to a different owner.
     */
    public static boolean removeAuthority(LivingEntity owner, LivingEntity ally) {
        Authority authority = AUTHORITIES.get(ally.getUUID());
        if (authority == null || !authority.owner.equals(owner.getUUID())) return false;
        AUTHORITIES.remove(ally.getUUID());
        return true;
    }

    /**
     * The owner's own checkpoint is serialized into the skill's tag, while any other target's
     * checkpoint is kept in the in-memory Authority. Setting a checkpoint on an unbound target
     * creates a binding to this owner.
     */
    public static void setCheckpoint(LivingEntity owner, LivingEntity target, ManasSkillInstance instance, boolean manual) {
        if (target == owner) {
            instance.getOrCreateTag().put("WitchEnvySelfCheckpoint", Snapshot.of(target).save());
            instance.markDirty();
        } else {
            Authority authority = AUTHORITIES.computeIfAbsent(target.getUUID(), id -> new Authority(owner.getUUID(), target.getUUID(), instance.isMastered(owner)));
            // A target already bound to another owner is left untouched, with no message and no
            // visual effect.
            if (!authority.owner.equals(owner.getUUID())) return;
            // The mastery flag and the snapshot are refreshed on every checkpoint.
            authority.mastered = instance.isMastered(owner);
            authority.checkpoint = Snapshot.of(target);
        }
        if (manual && owner instanceof Player player) player.displayClientMessage(Component.literal("Checkpoint saved for " + target.getName().getString() + ".").withStyle(ChatFormatting.DARK_PURPLE), true);
        if (owner.level() instanceof ServerLevel level) WitchOfEnvySatellaVfxPayload.sendCheckpoint(level, target, 70, instance.isMastered(owner));
    }

    /**
     * Records the start game time and mastery at the moment of the grab, and replaces any grab
     * this owner already had.
     */
    public static void startShadowHand(WitchOfEnvySatellaSkill skill, ManasSkillInstance instance, LivingEntity owner, LivingEntity target) {
        HELD_HANDS.put(owner.getUUID(), new HeldShadowHand(owner.getUUID(), target.getUUID(), owner.level().dimension(), owner.level().getGameTime(), instance.isMastered(owner)));
        if (owner.level() instanceof ServerLevel level) WitchOfEnvySatellaVfxPayload.sendShadowHand(level, owner, target, 40, instance.isMastered(owner));
    }

    /**
     * With no active grab, this call only picks a target within range and starts the grab, so the
     * first hit comes on a later call.
     */
    public static void holdShadowHand(WitchOfEnvySatellaSkill skill, ManasSkillInstance instance, LivingEntity owner, int heldTicks) {
        HeldShadowHand state = HELD_HANDS.get(owner.getUUID());
        if (state == null) {
            LivingEntity target = ObjectSelectionHelper.getTargetingEntity(owner, cfg().shadowHandRange.get(), false);
            if (target != null) startShadowHand(skill, instance, owner, target);
            return;
        }
        LivingEntity target = findLiving(owner.level(), state.target);
        // The break range is compared squared. For example, a range of 12 drops the grab once the
        // target is more than 144 squared blocks away.
        if (target == null || !target.isAlive() || target.distanceToSqr(owner) > cfg().shadowHandBreakRange.get() * cfg().shadowHandBreakRange.get()) {
            HELD_HANDS.remove(owner.getUUID());
            return;
        }
        // Hits only on game times that are multiples of 20. lastDamageTick is recorded so
        // tickHeldHands does not hit again in the same game tick.
        if (owner.level().getGameTime() % 20L == 0L) {
            state.lastDamageTick = owner.level().getGameTime();
            float physical = state.mastered ? cfg().shadowHandPhysicalDamageMastered.get().floatValue() : cfg().shadowHandPhysicalDamage.get().floatValue();
            float spiritual = state.mastered ? cfg().shadowHandSpiritualDamageMastered.get().floatValue() : cfg().shadowHandSpiritualDamage.get().floatValue();
            skill.forceMixedDamage(instance, owner, target, skill.envyDamageSource(owner, instance, 1), physical, spiritual);
            // Movement interference is applied only on this path, not by tickHeldHands.
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), cfg().shadowHandSlowTicks.get(), cfg().shadowHandSlowAmplifier.get(), false, false, true));
        }
        // The visual is refreshed on every tenth owner tick, with a 24-tick lifetime.
        if (owner.level() instanceof ServerLevel level && owner.tickCount % 10 == 0) WitchOfEnvySatellaVfxPayload.sendShadowHand(level, owner, target, 24, state.mastered);
    }

    public static void stopShadowHand(UUID owner) {
        HELD_HANDS.remove(owner);
    }

    /**
     * For example, a start at game time 1000 with a duration of 100 sets endTick to 1100. The
     * swarm then hits at 1000, 1020 and so on up to 1100, six times, and is removed at 1101.
     */
    public static void startShadowHands(WitchOfEnvySatellaSkill skill, ManasSkillInstance instance, LivingEntity owner, LivingEntity target) {
        int count = instance.isMastered(owner) ? cfg().shadowHandsCountMastered.get() : cfg().shadowHandsCount.get();
        HAND_SWARMS.put(owner.getUUID(), new ShadowHands(owner.getUUID(), target.getUUID(), owner.level().dimension(), owner.level().getGameTime(), owner.level().getGameTime() + cfg().shadowHandsDurationTicks.get(), instance.isMastered(owner), count));
        if (owner.level() instanceof ServerLevel level) WitchOfEnvySatellaVfxPayload.sendShadowHands(level, owner, target, count, cfg().shadowHandsDurationTicks.get(), instance.isMastered(owner));
    }

    /**
     * Runs after each server level ticks. Each map entry is handled only by the level whose
     * dimension it recorded.
     */
    private static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.getGameTime() % 20L == 0L) tickPlayerFearAuras(level);
        tickHeldHands(level);
        tickHandSwarms(level);
    }

    /**
     * Keeps a grab hitting every 20 game ticks for as long as its entry exists, even on ticks when
     * holdShadowHand does not run. The grab ends when either side dies or cannot be found, when
     * they move out of range, or when the owner loses the skill.
     */
    private static void tickHeldHands(ServerLevel level) {
        Iterator<Map.Entry<UUID, HeldShadowHand>> iterator = HELD_HANDS.entrySet().iterator();
        while (iterator.hasNext()) {
            HeldShadowHand state = iterator.next().getValue();
            // Entries from other dimensions wait for their own level's tick.
            if (state.dimension != level.dimension()) continue;
            LivingEntity owner = findLiving(level, state.owner);
            LivingEntity target = findLiving(level, state.target);
            if (owner == null || target == null || !owner.isAlive() || !target.isAlive() || owner.distanceToSqr(target) > cfg().shadowHandBreakRange.get() * cfg().shadowHandBreakRange.get()) {
                iterator.remove();
                continue;
            }
            Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(owner).getSkill((ManasSkill) AllSkills.WITCH_OF_ENVY_SATELLA.get());
            if (optional.isEmpty() || !(optional.get().getSkill() instanceof WitchOfEnvySatellaSkill skill)) {
                iterator.remove();
                continue;
            }
            // Skipped when holdShadowHand already hit in this same game tick.
            if (level.getGameTime() % 20L == 0L && state.lastDamageTick != level.getGameTime()) skill.forceMixedDamage(optional.get(), owner, target, skill.envyDamageSource(owner, optional.get(), 1), state.mastered ? cfg().shadowHandPhysicalDamageMastered.get().floatValue() : cfg().shadowHandPhysicalDamage.get().floatValue(), state.mastered ? cfg().shadowHandSpiritualDamageMastered.get().floatValue() : cfg().shadowHandSpiritualDamage.get().floatValue());
        }
    }

    /**
     * The only place swarm damage and slowing are applied; it uses the damage-source variant 2,
     * where the single grab uses 1.
     */
    private static void tickHandSwarms(ServerLevel level) {
        Iterator<Map.Entry<UUID, ShadowHands>> iterator = HAND_SWARMS.entrySet().iterator();
        while (iterator.hasNext()) {
            ShadowHands state = iterator.next().getValue();
            if (state.dimension != level.dimension()) continue;
            // The end tick itself still counts, and the entry is dropped on the first tick after
            // it.
            if (level.getGameTime() > state.endTick) {
                iterator.remove();
                continue;
            }
            LivingEntity owner = findLiving(level, state.owner);
            LivingEntity target = findLiving(level, state.target);
            if (owner == null || target == null || !owner.isAlive() || !target.isAlive()) {
                iterator.remove();
                continue;
            }
            Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(owner).getSkill((ManasSkill) AllSkills.WITCH_OF_ENVY_SATELLA.get());
            if (optional.isEmpty() || !(optional.get().getSkill() instanceof WitchOfEnvySatellaSkill skill)) {
                iterator.remove();
                continue;
            }
            if (level.getGameTime() % 20L == 0L) {
                skill.forceMixedDamage(optional.get(), owner, target, skill.envyDamageSource(owner, optional.get(), 2), state.mastered ? cfg().shadowHandsPhysicalDamageMastered.get().floatValue() : cfg().shadowHandsPhysicalDamage.get().floatValue(), state.mastered ? cfg().shadowHandsSpiritualDamageMastered.get().floatValue() : cfg().shadowHandsSpiritualDamage.get().floatValue());
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), cfg().shadowHandsSlowTicks.get(), state.mastered ? cfg().shadowHandsSlowAmplifierMastered.get() : cfg().shadowHandsSlowAmplifier.get(), false, false, true));
            }
            // Every 10 game ticks the swarm visual is resent with a 24-tick lifetime.
            if (level.getGameTime() % 10L == 0L) WitchOfEnvySatellaVfxPayload.sendShadowHands(level, owner, target, state.count, 24, state.mastered);
        }
    }

    /**
     * Classifies damage by substrings of the message id. A null id counts as physical, so do ids
     * like "player" or "mob". "inFire" and "indirectMagic" do not count, because they contain
     * "fire" and "magic".
     */
    private static boolean isPhysicalDamage(DamageSource source) {
        if (source == null) return false;
        String id = source.getMsgId();
        if (id == null) return true;
        String lower = id.toLowerCase();
        return !(lower.contains("magic") || lower.contains("spell") || lower.contains("spiritual") || lower.contains("elemental") || lower.contains("holy") || lower.contains("dark") || lower.contains("fire") || lower.contains("ice") || lower.contains("lightning") || lower.contains("water") || lower.contains("wind") || lower.contains("space"));
    }

    /**
     * Stops the grab, swarm and devouring-shadows state owned by this entity. It also drops every
     * binding where the entity is either the owner or the ally.
     */
    public static void clearOwner(LivingEntity entity) {
        UUID id = entity.getUUID();
        HELD_HANDS.remove(id);
        HAND_SWARMS.remove(id);
        WitchOfEnvyDevouringShadowsHandler.stop(id);
        AUTHORITIES.entrySet().removeIf(entry -> entry.getValue().owner.equals(id) || entry.getValue().ally.equals(id));
    }

    /**
     * Searches the given level, then the server's player list, then every loaded level. It returns
     * null on a client level or when the UUID is not loaded anywhere.
     */
    private static LivingEntity findLiving(Level level, UUID uuid) {
        if (uuid == null) return null;
        if (level instanceof ServerLevel serverLevel) {
            var entity = serverLevel.getEntity(uuid);
            if (entity instanceof LivingEntity living) return living;
            ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(uuid);
            if (player != null) return player;
            for (ServerLevel other : serverLevel.getServer().getAllLevels()) {
                var otherEntity = other.getEntity(uuid);
                if (otherEntity instanceof LivingEntity otherLiving) return otherLiving;
            }
        }
        return null;
    }

    /**
     * One owner's grab on one target, tied to the dimension the owner was in when it started.
     */
    private static final class HeldShadowHand {
        private final UUID owner;
        private final UUID target;
        private final ResourceKey<Level> dimension;
        private final long startTick;
        private final boolean mastered;
        /**
         * Starts at -1 so it never matches a real game time until holdShadowHand deals a hit.
         */
        private long lastDamageTick = -1L;

        private HeldShadowHand(UUID owner, UUID target, ResourceKey<Level> dimension, long startTick, boolean mastered) {
            this.owner = owner;
            this.target = target;
            this.dimension = dimension;
            this.startTick = startTick;
            this.mastered = mastered;
        }
    }

    /**
     * A timed multi-hand attack. count is used only for the visuals, and endTick is inclusive.
     */
    private static final class ShadowHands {
        private final UUID owner;
        private final UUID target;
        private final ResourceKey<Level> dimension;
        private final long startTick;
        private final long endTick;
        private final boolean mastered;
        private final int count;

        private ShadowHands(UUID owner, UUID target, ResourceKey<Level> dimension, long startTick, long endTick, boolean mastered, int count) {
            this.owner = owner;
            this.target = target;
            this.dimension = dimension;
            this.startTick = startTick;
            this.endTick = endTick;
            this.mastered = mastered;
            this.count = count;
        }
    }

    /**
     * checkpoint stays null until bindAuthority or setCheckpoint fills it. Bindings without a
     * checkpoint cannot revive.
     */
    private static final class Authority {
        private final UUID owner;
        private final UUID ally;
        private Snapshot checkpoint;
        private boolean mastered;

        private Authority(UUID owner, UUID ally, boolean mastered) {
            this.owner = owner;
            this.ally = ally;
            this.mastered = mastered;
        }
    }

    /**
     * Health is stored as at least 1, so a restore never sets health to zero.
     */
    private record Snapshot(ResourceKey<Level> dimension, double x, double y, double z, float yRot, float xRot, float health, double magicule, double aura, double spiritual, double ep) {
        private static Snapshot of(LivingEntity entity) {
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            return new Snapshot(entity.level().dimension(), entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot(), Math.max(1.0f, entity.getHealth()), existence.getMagicule(), existence.getAura(), existence.getSpiritualHealth(), EnergyHelper.getMaxEP(entity));
        }

        /**
         * Stores the dimension as its resource location string.
         */
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Dimension", dimension.location().toString());
            tag.putDouble("X", x);
            tag.putDouble("Y", y);
            tag.putDouble("Z", z);
            tag.putFloat("YRot", yRot);
            tag.putFloat("XRot", xRot);
            tag.putFloat("Health", health);
            tag.putDouble("Magicule", magicule);
            tag.putDouble("Aura", aura);
            tag.putDouble("Spiritual", spiritual);
            tag.putDouble("EP", ep);
            return tag;
        }

        /**
         * Only players are moved across dimensions. Other entities are teleported to the
         * coordinates inside their current level, even when the snapshot was taken elsewhere.
         */
        private void restore(LivingEntity entity) {
            if (entity.level() instanceof ServerLevel level) {
                ServerLevel target = level.getServer().getLevel(dimension);
                if (target != null && entity instanceof ServerPlayer player) player.teleportTo(target, x, y, z, yRot, xRot);
                else entity.teleportTo(x, y, z);
            } else entity.teleportTo(x, y, z);
            entity.setYRot(yRot);
            entity.setXRot(xRot);
            // Stored values are clamped to the entity's current maxima, which may have changed
            // since the snapshot was taken.
            entity.setHealth(Math.min(entity.getMaxHealth(), Math.max(1.0f, health)));
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(entity), magicule));
            existence.setAura(Math.min(EnergyHelper.getMaxAura(entity), aura));
            existence.setSpiritualHealth(Math.min(entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH), spiritual));
            existence.markDirty();
            // Motion is zeroed, and hurtMarked makes the server send the new motion to clients.
            entity.setDeltaMovement(Vec3.ZERO);
            entity.hurtMarked = true;
        }
    }
}
