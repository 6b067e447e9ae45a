/*
 * Runs the server side of a skill with numbered modes: it decides whether a press may go ahead,
 * starts each mode's effect, and advances every timed effect once per server tick. Per-entity
 * state lives in static collections. OWNERS holds flags for silence, tab listing, incarnation,
 * shield and bubble. CHAINS and TRIALS are keyed by target UUID, and DECOYS maps each spawned copy
 * back to the entity it copies. init must run before any press is handled, because it registers
 * the tick and damage listeners and the skill event gates. Timestamps use overworld game time so
 * they stay comparable across dimensions. Exhaustion and the cast lock are kept in persistent data
 * so they survive a respawned player object. reset restores attributes and empties everything when
 * the server stops.
 */
package com.github.prinevo.moreskills.handler.ronova;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.RonovaFinalityVfxPayload;
import com.github.prinevo.moreskills.registry.skill.ShadeSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.LoggerFactory;

/**
 * Holds no instance state. Every collection below is static and shared across all levels of the
 * running server, which is why reset empties them when the server stops.
 */
public final class RonovaPlayerHandler {

    /**
     * Holds one State per tracked entity UUID. track compares the stored owner by object identity,
     * so a new entity object with the same UUID replaces the entry after the old one is cleared.
     */
    private static final Map<UUID, State> OWNERS = new HashMap<>();
    /**
     * Keyed by target UUID, so binding a target again replaces its chain; bind releases the
     * previous chain first.
     */
    private static final Map<UUID, Chain> CHAINS = new HashMap<>();
    /**
     * Keyed by target UUID; dislodge refuses any target that already has a running trial.
     */
    private static final Map<UUID, Trial> TRIALS = new HashMap<>();
    /**
     * Maps a copy's UUID to the UUID of the entity it copies; incoming uses it to cancel damage to
     * copies and to recognise the hit that removes one.
     */
    private static final Map<UUID, UUID> DECOYS = new HashMap<>();
    /**
     * Active bird barrages; each one lands its remaining hits 4 ticks apart until the count
     * reaches zero.
     */
    private static final List<Barrage> BIRDS = new ArrayList<>();
    /**
     * Crimson shots waiting to fire; each resolves at its stored tick, 10 ticks after the press.
     */
    private static final List<Shot> SHOTS = new ArrayList<>();
    /**
     * Entities that currently carry the eye slow modifiers. It is rebuilt every 20 ticks so
     * modifiers can be taken off entities that have left every owner's radius.
     */
    private static final Set<LivingEntity> SLOWED = new HashSet<>();
    /**
     * Finality casts waiting for their strike tick, which tick then resolves without replaying the
     * announcement.
     */
    private static final List<Cast> CASTS = new ArrayList<>();
    /**
     * Stops init from registering its listeners a second time.
     */
    private static boolean initialized;

    private RonovaPlayerHandler() {}

    /**
     * Returns null when the entity has not learned the skill; callers check for null or go through
     * hasRonova first.
     */
    public static ManasSkillInstance instance(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(ShadeSkills.RONOVA.get()).orElse(null);
    }

    /**
     * An instance whose mastery is negative is treated the same as not having the skill at all.
     */
    public static boolean hasRonova(LivingEntity entity) {
        ManasSkillInstance skill = instance(entity);
        return skill != null && skill.getMastery() >= 0.0;
    }

    /**
     * Prefers overworld time so values stored by one entity compare correctly against another in a
     * different dimension; without a server, the entity's own level time is used.
     */
    public static long now(LivingEntity entity) {
        return entity.level().getServer() == null ? entity.level().getGameTime() : entity.level().getServer().overworld().getGameTime();
    }

    /**
     * A missing key reads as 0, so an entity that was never exhausted is never suppressed.
     */
    public static boolean isSuppressed(LivingEntity entity) {
        return entity.getPersistentData().getLong("RonovaExhaustedUntil") > now(entity);
    }

    /**
     * The passive only counts while the skill is toggled and the owner is not exhausted, so
     * exhaustion silently turns off every check built on this.
     */
    public static boolean toggled(LivingEntity entity) {
        ManasSkillInstance skill = instance(entity);
        return skill != null && skill.isToggled() && !isSuppressed(entity);
    }

    public static boolean isReaper(LivingEntity entity) {
        return toggled(entity);
    }

    public static boolean isIncarnate(LivingEntity entity) {
        State state = OWNERS.get(entity.getUUID());
        return state != null && state.incarnate;
    }

    /**
     * The bubble halves damage and the result is then scaled by the domain multiplier. For
     * example, with the bubble up and a domain multiplier of 0.8, damage is multiplied by 0.4.
     */
    public static double incomingMultiplier(LivingEntity entity) {
        State state = OWNERS.get(entity.getUUID());
        return (state != null && state.bubbleUntil > now(entity) ? 0.5 : 1.0)
                * RonovaDeadLand.incomingDamageMultiplier(entity);
    }

    public static double outgoingMultiplier(LivingEntity entity) {
        return RonovaDeadLand.outgoingDamageMultiplier(entity);
    }

    public static boolean blocksDirectionalHit(LivingEntity target, DamageSource source) {
        State state = OWNERS.get(target.getUUID());
        if (state == null || !state.shield || isSuppressed(target))
            return false;
        // Uses the direct entity's position (the projectile or the melee attacker) when there is
        // one, because the source position alone may be missing.
        Vec3 direction = source.getSourcePosition();
        if (source.getDirectEntity() != null)
            direction = source.getDirectEntity().position();
        // A squared distance under 0.01 means the source is within 0.1 blocks of the eyes. The
        // direction there would be meaningless, so the hit is not blocked.
        if (direction == null || direction.distanceToSqr(target.getEyePosition()) < 0.01)
            return false;
        // Only hits coming from in front of the shield are blocked
        return target.getLookAngle().dot(direction.subtract(target.getEyePosition()).normalize()) >= 0.15;
    }

    public static void init() {
        if (initialized)
            return;
        initialized = true;
        RonovaDeathHandler.init();
        RonovaDeadLand.init();
        NeoForge.EVENT_BUS.addListener(RonovaPlayerHandler::tick);
        NeoForge.EVENT_BUS.addListener(RonovaPlayerHandler::playerTick);
        // Registered at the highest priority so that cancellations for decoys and the shield
        // happen before other listeners change the damage.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, RonovaPlayerHandler::incoming);
        // Checks the persistent tag written on every copy, not the DECOYS map, so a copy still
        // yields no loot after the map has been cleared.
        NeoForge.EVENT_BUS.addListener((LivingDropsEvent event) -> {
            if (event.getEntity().getPersistentData().hasUUID("RonovaDecoy"))
                event.getDrops().clear();
        });
        NeoForge.EVENT_BUS.addListener((LivingExperienceDropEvent event) -> {
            if (event.getEntity().getPersistentData().hasUUID("RonovaDecoy"))
                event.setDroppedExperience(0);
        });
        // Dropping all state on logout restores silence, listing and modifiers, and frees any
        // chain or trial the player was part of.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> clear(event.getEntity()));
        // Amount 0 removes any eye slow modifier still present on the joining player. After that
        // the player is tracked and the exhaust penalty is matched to their current exhaustion.
        // Every incarnate owner is then hidden from the newcomer only, with no fake leave message,
        // because the newcomer never received the earlier hide packet.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                modifier(player, Attributes.MOVEMENT_SPEED, "ronova_eye_slow", 0.0);
                modifier(player, Attributes.FLYING_SPEED, "ronova_eye_flight", 0.0);
                if (hasRonova(player) || isSuppressed(player))
                    track(player);
                penalty(player, isSuppressed(player));
                for (State state : OWNERS.values()) {
                    if (state.incarnate && state.owner instanceof ServerPlayer hidden)
                        listing(hidden, false, false, player);
                }
            }
        });
        // The clone event hands over a new player object. The exhaustion deadline is copied onto
        // it and the penalty reapplied, but only while the deadline is still in the future.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.Clone event) -> {
            long until = event.getOriginal().getPersistentData().getLong("RonovaExhaustedUntil");
            if (until > now(event.getEntity())) {
                event.getEntity().getPersistentData().putLong("RonovaExhaustedUntil", until);
                penalty(event.getEntity(), true);
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> reset());
        // On the server, this blocks every activation while the caster is exhausted or the domain
        // blocks actions. While incarnate, only mode 0 of this skill gets through, which is how
        // the owner leaves incarnation.
        SkillEvents.ACTIVATE_SKILL
                .register((SkillEvents.SkillActivationEvent) (skill, caster, key, mode) -> !caster.level().isClientSide
                        && (isSuppressed(caster) || RonovaDeadLand.blocksActions(caster)
                                || isIncarnate(caster) && (skill.get().getSkill() != ShadeSkills.RONOVA.get()
                                        || mode != 0))
                                                ? EventResult.interruptFalse()
                                                : EventResult.pass());
        // Only turning a skill on is blocked, because the check requires the skill to be currently
        // off. Turning skills off always passes, even while locked.
        SkillEvents.TOGGLE_SKILL
                .register((SkillEvents.SkillToggleEvent) (skill, caster) -> !caster.level().isClientSide
                        && !skill.get().isToggled()
                        && (isSuppressed(caster) || isIncarnate(caster) || RonovaDeadLand.blocksActions(caster))
                                            ? EventResult.interruptFalse()
                                            : EventResult.pass());
        // Releases go through the same gates as toggles, but without the check on the current
        // toggle state.
        SkillEvents.RELEASE_SKILL.register(
                (SkillEvents.SkillReleaseEvent) (skill, caster, key, mode,
                    tick) -> !caster.level().isClientSide
                            && (isSuppressed(caster) || isIncarnate(caster) || RonovaDeadLand.blocksActions(caster))
                                        ? EventResult.interruptFalse()
                                        : EventResult.pass());
    }

    /**
     * Runs only on the server. For the same object it does nothing. For a different object with
     * the same UUID, such as a respawned player, the old entity is cleared first. That restores
     * its flags and drops chains and trials that involve it, and then a fresh State reads the
     * persisted silence flags.
     */
    public static void track(LivingEntity owner) {
        if (owner.level().isClientSide)
            return;
        State current = OWNERS.get(owner.getUUID());
        if (current != null && current.owner == owner)
            return;
        if (current != null)
            clear(current.owner);
        OWNERS.put(owner.getUUID(), new State(owner));
    }

    /**
     * Keeps the owner silent while the passive is on or the owner is incarnate; leaving both
     * states restores the saved silent flag.
     */
    public static void passiveChanged(LivingEntity owner, boolean active) {
        if (owner.level().isClientSide)
            return;
        track(owner);
        State state = OWNERS.get(owner.getUUID());
        silence(state, active || state.incarnate);
    }

    /**
     * Writes a cast lock into persistent data so canCast rejects every other mode until the strike
     * tick, and queues a Cast due at that same tick. The wave effect (range 100 for sacrifice, 40
     * otherwise) and the cooldown are applied now, which is why the queued strike later runs
     * finality without announcing.
     */
    public static void beginFinality(LivingEntity owner, ManasSkillInstance skill, boolean sacrifice) {
        if (!canCast(owner, 6))
            return;
        owner.getPersistentData().putLong("RonovaCastUntil",
                now(owner) + RonovaTimeline.finalityStrike(sacrifice));
        CASTS.add(new Cast(owner, skill, now(owner) + RonovaTimeline.finalityStrike(sacrifice),
                sacrifice));
        fx(owner, 0, owner.position(), waveDirection(owner, sacrifice), sacrifice
                ? 100
                : 40, RonovaTimeline.finalityFilm(sacrifice) + 80);
        cooldown(owner, skill, 6, 3600);
    }

    /**
     * Checks run in this order: client side or missing skill, domain block, cast lock, then
     * cooldown. The cooldown check is skipped for mode 0, for mode 3 (crimson keeps its own ready
     * times per type), and for mode 5 while the owner is inside their own domain.
     */
    public static boolean canCast(LivingEntity owner, int mode) {
        if (owner.level().isClientSide || !hasRonova(owner))
            return false;
        if (RonovaDeadLand.blocksActions(owner))
            return false;
        if (owner.getPersistentData().getLong("RonovaCastUntil") > now(owner))
            return false;
        ManasSkillInstance skill = instance(owner);
        if (mode != 0 && mode != 3 && !(mode == 5 && RonovaDeadLand.isOwnerInside(owner))
                && skill.onCoolDown(mode))
            return false;
        // Tracking happens before the exhaustion check so an exhausted owner still gets a State,
        // and the tick loop can then keep the penalty in step.
        track(owner);
        if (isSuppressed(owner)) {
            message(owner, "exhausted");
            return false;
        }
        // While incarnate, only mode 0, the incarnation toggle itself, may be cast.
        if (isIncarnate(owner) && mode != 0) {
            message(owner, "incarnate_locked");
            return false;
        }
        return true;
    }

    public static void press(LivingEntity owner, ManasSkillInstance skill, int mode) {
        if (!canCast(owner, mode))
            return;
        // Crouching with mode 3 cycles the crimson type 0, 1, 2, 3, then back to 0, and shows that
        // type's remaining wait as the mode 3 cooldown. For example, ready at tick 1200 with now
        // at 1000 gives ceil(200 / 20) = 10 seconds; a time already past clamps to 0.
        if (mode == 3 && owner.isShiftKeyDown()) {
            int crimson = (skill.getOrCreateTag().getInt("RonovaCrimson") + 1)
                    % 4;
            skill.getOrCreateTag().putInt("RonovaCrimson", crimson);
            skill.setCoolDown((int) Math.max(0,
                    Math.ceil((skill.getOrCreateTag().getLong("RonovaCrimsonReady" + crimson) - now(owner)) / 20.0)),
                    3);
            skill.markDirty();
            message(owner, "crimson_" + crimson);
            return;
        }
        // Mode numbers outside 0 to 6 fall through and do nothing.
        switch (mode) {
            case 0 -> incarnate(owner);
            // The cooldown starts only when a target was found, so a miss costs nothing.
            case 1 -> {
                LivingEntity target = lookedAt(owner, 40);
                if (target != null) {
                    bind(owner, target);
                    cooldown(owner, skill, mode, 100);
                } else
                    message(owner, "no_target");
            }
            case 2 -> {
                LivingEntity target = lookedAt(owner, 40);
                // Any false result from dislodge is reported as no target. That includes a target
                // already on trial and copies that failed to spawn.
                if (target != null && dislodge(owner, target))
                    cooldown(owner, skill, mode, 600);
                else
                    message(owner, "no_target");
            }
            case 3 -> crimson(owner, skill);
            // Pressing mode 4 only shows a prompt; the gate itself is driven by holdGate while the
            // key is held.
            case 4 -> message(owner, "chant_gate");
            case 5 -> {
                if (RonovaDeadLand.castDomain(owner))
                    cooldown(owner, skill, mode, 2400);
                else
                    message(owner, "domain_not_ready");
            }
            // Crouching selects the sacrifice variant of finality.
            case 6 -> beginFinality(owner, skill, owner.isShiftKeyDown());
        }
    }

    /**
     * Returning true asks the caller to keep holding. Tick 1 starts the charging effect, ticks 2
     * to 99 just continue, tick 100 fires once, and any later tick returns false. canCast runs on
     * every call, so becoming exhausted or incarnate mid-hold stops the charge.
     */
    public static boolean holdGate(LivingEntity owner, ManasSkillInstance skill, int heldTicks) {
        if (!canCast(owner, 4))
            return false;
        if (heldTicks == 1)
            fx(owner, 7, owner.position(), owner.getEyePosition(), 2, 100);
        if (heldTicks < 100)
            return true;
        if (heldTicks == 100) {
            LivingEntity target = lookedAt(owner, 40);
            if (target == null || !RonovaDeadLand.beginGate(owner, target))
                message(owner, "no_target");
            else
                cooldown(owner, skill, 4, 600);
        }
        return false;
    }

    /**
     * Modes 1, 2, 4, 5 and 6 read their seconds from config and ignore the ticks argument. Other
     * modes use ticks / 20 with integer division, so 100 ticks becomes 5 seconds. The result is
     * scaled by the domain multiplier and rounded up; for example, 30 seconds times 0.5 gives 15.
     * Every call also grants a mastery point.
     */
    private static void cooldown(LivingEntity owner, ManasSkillInstance skill, int mode, int ticks) {
        int seconds = switch (mode) {
            case 1 -> MoreSkillsConfigs.RonovaConfig.get(MoreSkillsConfigs.RonovaConfig.c().chainsCooldownSeconds);
            case 2 -> MoreSkillsConfigs.RonovaConfig.get(MoreSkillsConfigs.RonovaConfig.c().dislodgedCooldownSeconds);
            case 4 -> MoreSkillsConfigs.RonovaConfig.get(MoreSkillsConfigs.RonovaConfig.c().gateCooldownSeconds);
            case 5 -> MoreSkillsConfigs.RonovaConfig.get(MoreSkillsConfigs.RonovaConfig.c().domainCooldownSeconds);
            case 6 -> MoreSkillsConfigs.RonovaConfig.get(MoreSkillsConfigs.RonovaConfig.c().finalityCooldownSeconds);
            default -> ticks / 20;
        };
        skill.setCoolDown((int) Math.ceil(seconds * RonovaDeadLand.cooldownMultiplier(owner)), mode);
        skill.addMasteryPoint(owner);
    }

    /**
     * Relies on a State already existing, which the canCast call in press guarantees through
     * track.
     */
    private static void incarnate(LivingEntity owner) {
        State state = OWNERS.get(owner.getUUID());
        state.incarnate = !state.incarnate;
        // Entering incarnation drops the shield and bubble and applies concealment for 100 ticks
        // at amplifier 99; the tick loop renews it every 80 ticks so it never runs out.
        if (state.incarnate) {
            state.shield = false;
            state.bubbleUntil = 0;
            owner.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT),
                    100, 99, false, false, false));
        } else
            owner.removeEffect(
                    TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT));
        // Entering hides the player from every tab list with a fake leave message. Leaving
        // restores the listing captured when the State was built, with a fake join message.
        if (owner instanceof ServerPlayer player)
            listing(player, !state.incarnate && state.wasListed, true, null);
        // Silence stays on after leaving incarnation if the passive is still active.
        silence(state, state.incarnate || toggled(owner));
        fx(owner, 15, owner.position(), owner.getLookAngle(), state.incarnate ? 1 : 0, 50);
        message(owner, state.incarnate ? "incarnate_on" : "incarnate_off");
    }

    // Stronger targets are held for a shorter time
    public static int chainTicks(boolean ultimateTarget, boolean darkSide) {
        // Neither trait gives 12000 ticks (600 s), exactly one gives 6000 (300 s), and both give
        // 3000 (150 s).
        return ultimateTarget && darkSide
                ? 3000
                : !ultimateTarget && !darkSide ? 12000 : 6000;
    }

    public static void bind(LivingEntity owner, LivingEntity target) {
        if (!(owner.level() instanceof ServerLevel level) || target == owner)
            return;
        // A target counts as ultimate if any learned skill with non-negative mastery is of the
        // ULTIMATE type.
        boolean ultimateTarget = SkillAPI.getSkillsFrom(target).getLearnedSkills().stream()
                .anyMatch(
                        skill -> skill.getMastery() >= 0
                                && skill.getSkill() instanceof Skill learned
                                && learned.getType() == Skill.SkillType.ULTIMATE);
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        boolean darkSide = existence.isTrueDemonLord() || existence.isTrueHero();
        // Releasing the previous chain first ends its visual before the new one starts.
        Chain old = CHAINS.remove(target.getUUID());
        if (old != null)
            releaseChain(old);
        fx(owner, 16, owner.position(), target.position(), 5, 35);
        int length = chainTicks(ultimateTarget, darkSide);
        // The ground is the lower of the target's current Y and the surface height of its column.
        // A target underground is therefore held at its own height and not pulled toward a surface
        // above it.
        double ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, target.blockPosition().getX(),
                target.blockPosition().getZ());
        CHAINS.put(target.getUUID(),
                new Chain(owner, target, now(owner) + length, Math.min(target.getY(), ground)));
        // This effect is sent with the chain's full length as its duration, and the tick loop
        // re-sends it every 20 ticks.
        fx(target, 5, owner.position(), target.position(), 1.2f, length);
    }

    /**
     * Spawns five copies of the target around the owner as an all-or-nothing step: any failure
     * discards the copies made so far and returns false. The target must then strike every copy
     * within 2400 ticks (120 s), or tickTrials executes it.
     */
    public static boolean dislodge(LivingEntity owner, LivingEntity target) {
        if (!(owner.level() instanceof ServerLevel level) || target == owner
                || TRIALS.containsKey(target.getUUID()))
            return false;
        List<LivingEntity> copies = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            LivingEntity copy = makeCopy(target, level);
            if (copy == null) {
                discardCopies(copies);
                return false;
            }
            // Each copy gets a random angle and a distance between 5 and 29 blocks from the owner,
            // and is placed on the surface height at that column.
            double angle = owner.getRandom().nextDouble() * Math.PI * 2,
                    distance = 5 + owner.getRandom().nextDouble() * 24;
            int x = (int) Math.floor(owner.getX() + Math.cos(angle) * distance),
                    z = (int) Math.floor(owner.getZ() + Math.sin(angle) * distance);
            double y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            copy.moveTo(x + 0.5, y, z + 0.5, target.getYRot(), 0);
            // If the surface spot collides, the copy is moved along the same angle to 3, 6, 9, 12
            // or 15 blocks (by loop index), one block up; this fallback spot is not checked again.
            if (!level.noCollision(copy))
                copy.setPos(owner.position().add(Math.cos(angle) * (3 + i * 3), 1, Math.sin(angle) * (3 + i * 3)));
            // These tags are what drop suppression, target searches and finality use to recognise
            // a copy, and they outlive the in-memory DECOYS map.
            copy.getPersistentData().putUUID("RonovaDecoy", target.getUUID());
            copy.getPersistentData().putUUID("RonovaDecoyOwner", owner.getUUID());
            copy.setSilent(true);
            // Mob copies get no AI, are never despawned, and pick up no loot, so they stand still
            // until struck or discarded.
            if (copy instanceof Mob mob) {
                mob.setNoAi(true);
                mob.setPersistenceRequired();
                mob.setCanPickUpLoot(false);
            }
            if (!level.addFreshEntity(copy)) {
                discardCopies(copies);
                return false;
            }
            copies.add(copy);
            DECOYS.put(copy.getUUID(), target.getUUID());
        }
        // The trial stores the copies list itself; incoming removes entries from it as the target
        // strikes them.
        TRIALS.put(target.getUUID(), new Trial(owner, target, copies, now(owner) + 2400));
        fx(owner, 16, owner.position(), target.position(), 6, 35);
        fx(owner, 8, owner.position(), target.position(), 30, 100);
        target.sendSystemMessage(
                Component.translatable("skill.tensuramoreskills.ronova.trial_started").withStyle(ChatFormatting.DARK_RED));
        return true;
    }

    /**
     * Players get a clone entity looked up by its registry id, and null is returned if that type
     * is not registered. The clone is tamed to the player, given their profile, made static and
     * not a chunk loader, and copies stats but no skills. Any other entity is rebuilt from its own
     * saved data.
     */
    private static LivingEntity makeCopy(LivingEntity target, ServerLevel level) {
        if (target instanceof Player player) {
            var type = EntityType.byString("tensura:clone").orElse(null);
            if (type == null)
                return null;
            CloneEntity clone = new CloneEntity((EntityType) type, level);
            clone.tame(player);
            clone.setProfile(new ResolvableProfile(player.getGameProfile()));
            clone.setLife(2500);
            clone.setStatic(true);
            clone.setChunkLoader(false);
            clone.copyStatsAndSkills(player, CloneEntity.CopySkill.NONE, true);
            return clone;
        }
        Entity created = target.getType().create(level);
        if (!(created instanceof LivingEntity copy))
            return null;
        CompoundTag tag = new CompoundTag();
        target.saveWithoutId(tag);
        // Removing the UUID lets the copy get its own identity. Removing passengers, inventory,
        // items and leash stops the copy from duplicating them, and the loader data compounds are
        // dropped so persistent tags are not carried over.
        tag.remove("UUID");
        tag.remove("Passengers");
        tag.remove("Inventory");
        tag.remove("Items");
        tag.remove("Leash");
        tag.remove("ForgeData");
        tag.remove("NeoForgeData");
        // Resetting DeathTime keeps a copy taken from a dying entity from starting mid death
        // animation.
        tag.putShort("DeathTime", (short) 0);
        copy.load(tag);
        copy.setHealth(Math.max(1, copy.getMaxHealth()));
        // Iterates over a snapshot because forgetting skills changes the learned collection.
        for (ManasSkillInstance skill : List.copyOf(SkillAPI.getSkillsFrom(copy).getLearnedSkills()))
            SkillAPI.getSkillsFrom(copy).forgetSkill(skill.getSkill());
        if (copy instanceof Mob mob)
            for (EquipmentSlot slot : EquipmentSlot.values())
                mob.setDropChance(slot, 0);
        return copy;
    }

    private static void crimson(LivingEntity owner, ManasSkillInstance skill) {
        State state = OWNERS.get(owner.getUUID());
        // floorMod keeps the index in 0 to 3 even if the stored value is negative.
        int type = Math.floorMod(skill.getOrCreateTag().getInt("RonovaCrimson"), 4);
        long ready = skill.getOrCreateTag().getLong("RonovaCrimsonReady" + type);
        // A type that is not ready just shows its remaining wait and returns, without adding a
        // ready time or mastery.
        if (now(owner) < ready) {
            skill.setCoolDown((int) Math.ceil((ready - now(owner)) / 20.0), 3);
            return;
        }
        if (toggled(owner))
            fx(owner, 17, owner.position(), owner.getLookAngle(), 3, 24);
        fx(owner, 16, owner.position(), owner.getLookAngle(), type == 0
                ? 1
                : type == 1 ? 2 : type == 2 ? 4 : 3, 35);
        // The target is resolved up front with a reach of 96 for the shot and 48 otherwise, though
        // only the barrage uses it here.
        LivingEntity target = lookedAt(owner, type == 0
                ? 96
                : 48);
        switch (type) {
            case 0 -> {
                // The shot fires 10 ticks later, and tick re-aims at whatever the owner is looking
                // at by then.
                SHOTS.add(new Shot(owner, (ServerLevel) owner.level(), now(owner) + 10));
                // The configured shot cooldown is capped at 1 second before scaling. A config
                // value of 3 gives 20 ticks, and with a multiplier of 0.5 the shot is ready again
                // 10 ticks later.
                skill.getOrCreateTag().putLong("RonovaCrimsonReady0", now(owner) + (long) Math
                        .ceil(Math.min(1, MoreSkillsConfigs.RonovaConfig.get(MoreSkillsConfigs.RonovaConfig.c().shotCooldownSeconds)) * 20
                                * RonovaDeadLand.cooldownMultiplier(owner)));
            }
            case 1 -> {
                // Without a target the barrage returns early, so no ready time or mastery point is
                // recorded.
                if (target == null) {
                    message(owner, "no_target");
                    return;
                }
                // The first of 12 hits lands 20 ticks after the cast.
                BIRDS.add(new Barrage(owner, target, now(owner) + 20, 12));
                fx(target, 2, target.position().add(0, 16, 0), target.position(), 8, 108);
                skill.getOrCreateTag().putLong("RonovaCrimsonReady1", now(owner) + (long) Math.ceil(
                        MoreSkillsConfigs.RonovaConfig.get(MoreSkillsConfigs.RonovaConfig.c().birdsCooldownSeconds) * 20 * RonovaDeadLand.cooldownMultiplier(owner)));
            }
            case 2 -> {
                // For 300 ticks incomingMultiplier halves the damage this owner takes.
                state.bubbleUntil = now(owner) + 300;
                fx(owner, 4, owner.position(), owner.position(), 2.5f, 300);
                skill.getOrCreateTag().putLong("RonovaCrimsonReady2", now(owner) + (long) Math.ceil(
                        MoreSkillsConfigs.RonovaConfig.get(MoreSkillsConfigs.RonovaConfig.c().bubbleCooldownSeconds) * 20 * RonovaDeadLand.cooldownMultiplier(owner)));
            }
            case 3 -> {
                // The shield writes no ready time, so the key stays at its default and the shield
                // can be flipped on and off freely. Switching it off sends a different effect
                // lasting 1 tick.
                state.shield = !state.shield;
                fx(owner, state.shield ? 3 : 12, owner.position(), owner.getLookAngle(), 3, state.shield ? 80 : 1);
            }
        }
        // Shows the selected type's remaining wait as the mode 3 cooldown; types with no wait show
        // 0.
        skill.setCoolDown((int) Math.max(0,
                Math.ceil((skill.getOrCreateTag().getLong("RonovaCrimsonReady" + type) - now(owner)) / 20.0)), 3);
        skill.addMasteryPoint(owner);
    }

    /**
     * Public entry point: it always plays the wave effect and sets the cooldown itself, unlike the
     * queued strike.
     */
    public static void finality(LivingEntity owner, ManasSkillInstance skill, boolean sacrifice) {
        finality(owner, skill, sacrifice, true);
    }

    private static void finality(LivingEntity owner, ManasSkillInstance skill, boolean sacrifice,
            boolean announce) {
        // Requires a server level, because victims and subordinates are gathered from server-side
        // entity lists.
        if (!(owner.level() instanceof ServerLevel level))
            return;
        int range = sacrifice
                ? 100
                : 40;
        Vec3 center = owner.position();
        // Gathers victims in a box grown by the range, then keeps only those within the sphere of
        // that radius around the owner, leaving out the owner, true bodies and copies.
        List<LivingEntity> domainVictims = level.getEntitiesOfClass(LivingEntity.class,
                owner.getBoundingBox().inflate(range),
                candidate -> candidate != owner && candidate.isAlive() && !candidate.isSpectator()
                        && !RonovaDeadLand.isTrueBody(candidate)
                        && !candidate.getPersistentData().hasUUID("RonovaDecoy")
                        && candidate.distanceToSqr(center) <= range * range);
        // Subordinates are collected from every loaded level regardless of distance, using the
        // subordinate owner UUID or the tame owner.
        Set<LivingEntity> summoned = new HashSet<>();
        for (ServerLevel world : level.getServer().getAllLevels())
            for (Entity entity : world.getAllEntities())
                if (entity instanceof LivingEntity candidate && candidate != owner && candidate.isAlive()
                        && ownedSubordinate(owner, candidate))
                    summoned.add(candidate);
        // In the sacrifice variant, every victim is marked for domain respawn before anyone is
        // killed. Each mark is cancelled afterwards for anyone who survives, so no mark is left on
        // a living entity.
        if (sacrifice) {
            for (LivingEntity victim : domainVictims)
                RonovaDeadLand.markForDomainRespawn(victim, owner);
            for (LivingEntity victim : summoned)
                RonovaDeadLand.markForDomainRespawn(victim, owner);
        }
        for (LivingEntity victim : summoned) {
            boolean killed = RonovaDeathHandler.sacrifice(owner, victim);
            if (sacrifice && !killed && victim.isAlive())
                RonovaDeadLand.cancelDomainRespawn(victim);
        }
        // Exhaustion lasts 1200 ticks (60 s). Incarnation is then ended through its toggle so the
        // tab listing and concealment are undone, and every toggled skill is forced off.
        owner.getPersistentData().putLong("RonovaExhaustedUntil", now(owner) + 1200);
        State state = OWNERS.get(owner.getUUID());
        if (state != null && state.incarnate)
            incarnate(owner);
        if (state != null) {
            state.shield = false;
            state.bubbleUntil = 0;
        }
        forceSkillsOff(owner);
        penalty(owner, true);
        // Marking the state exhausted here stops the tick loop from applying the same penalty
        // again on its next pass.
        if (state != null)
            state.exhausted = true;
        if (announce)
            fx(owner, 0, center, waveDirection(owner, sacrifice), range, RonovaTimeline.finalityFilm(sacrifice) + 80);
        if (announce)
            cooldown(owner, skill, 6, 3600);
        // Domain victims are executed after subordinates, and any already killed earlier in this
        // call are skipped.
        for (LivingEntity victim : domainVictims) {
            if (!victim.isAlive())
                continue;
            boolean killed = RonovaDeathHandler.execute(owner, victim);
            if (sacrifice && !killed)
                RonovaDeadLand.cancelDomainRespawn(victim);
        }
        // In a sacrifice the owner is marked and sacrificed last, after every other kill has gone
        // through.
        if (sacrifice) {
            RonovaDeadLand.markForDomainRespawn(owner, owner);
            RonovaDeathHandler.sacrifice(owner, owner);
        }
    }

    /**
     * Flattens the look direction onto the horizontal plane and normalises it; a straight up or
     * down look falls back to +Z. Sacrifice sets Y to 1, so a look of (0.6, -0.8, 0) gives (1, 1,
     * 0).
     */
    private static Vec3 waveDirection(LivingEntity owner, boolean sacrifice) {
        Vec3 look = owner.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0, look.z);
        if (horizontal.lengthSqr() < 1.0E-6)
            horizontal = new Vec3(0, 0, 1);
        else
            horizontal = horizontal.normalize();
        return new Vec3(horizontal.x, sacrifice
                ? 1
                : 0, horizontal.z);
    }

    private static boolean ownedSubordinate(LivingEntity owner, LivingEntity candidate) {
        if (owner.getUUID().equals(SubordinateHelper.getSubordinateOwnerUUID(candidate)))
            return true;
        return candidate instanceof TamableAnimal tamed && owner.getUUID().equals(tamed.getOwnerUUID());
    }

    /**
     * Iterates over a snapshot and calls onToggleOff directly after clearing the flag, so these
     * toggles skip the skill event gates registered in init.
     */
    private static void forceSkillsOff(LivingEntity owner) {
        for (ManasSkillInstance skill : List.copyOf(SkillAPI.getSkillsFrom(owner).getLearnedSkills()))
            if (skill.isToggled()) {
                skill.setToggled(false);
                skill.getSkill().onToggleOff(skill, owner);
                skill.markDirty();
            }
    }

    /**
     * Every 20 player ticks, tracks anyone who has the skill or is still exhausted, so a State
     * exists without a press. The server tick drops it again once neither holds.
     */
    private static void playerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 20 == 0
                && (hasRonova(player) || isSuppressed(player)))
            track(player);
    }

    /**
     * Runs in order: pending shots, pending casts, per-owner upkeep, eye slow update, chains,
     * trials, barrages. Time comes from the overworld, matching now().
     */
    private static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        long time = server.overworld().getGameTime();
        Iterator<Shot> shots = SHOTS.iterator();
        while (shots.hasNext()) {
            Shot shot = shots.next();
            // A shot is dropped if its owner died, was removed, lost the skill, became exhausted
            // or incarnate, or changed level before it fired.
            if (!shot.owner.isAlive() || shot.owner.isRemoved() || !hasRonova(shot.owner)
                    || isSuppressed(shot.owner) || isIncarnate(shot.owner) || shot.owner.level() != shot.level) {
                shots.remove();
                continue;
            }
            if (time < shot.at)
                continue;
            shots.remove();
            LivingEntity target = lookedAt(shot.owner, 96);
            // The beam starts 0.65 blocks ahead of the eyes, 0.32 blocks along look × up (the
            // owner's right), and 0.28 blocks down.
            Vec3 start = shot.owner.getEyePosition().add(shot.owner.getLookAngle().scale(.65))
                    .add(shot.owner.getLookAngle().cross(new Vec3(0, 1, 0)).normalize().scale(.32))
                    .add(0, -.28, 0);
            Vec3 end = target == null
                    ? start.add(shot.owner.getLookAngle().scale(96))
                    : target.getEyePosition();
            // A block in the way shortens the beam to the hit point, and that shortened end is
            // what the damage test below uses.
            HitResult wall = shot.level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, shot.owner));
            if (wall.getType() != HitResult.Type.MISS)
                end = wall.getLocation();
            fx(shot.owner, 1, start, end, .45f, 25);
            // Damage applies only if the target's box, grown by 0.4, contains the start or is
            // crossed by the shortened beam, so a wall in front of the target stops the hit.
            if (target != null && (target.getBoundingBox().inflate(.4).contains(start)
                    || target.getBoundingBox().inflate(.4).clip(start, end).isPresent()))
                RonovaDeathHandler.severance(shot.owner, target,
                        MoreSkillsConfigs.RonovaConfig.get(MoreSkillsConfigs.RonovaConfig.c().shotHpFraction),
                        MoreSkillsConfigs.RonovaConfig.get(MoreSkillsConfigs.RonovaConfig.c().shotShpFraction));
        }
        Iterator<Cast> casts = CASTS.iterator();
        while (casts.hasNext()) {
            Cast cast = casts.next();
            LivingEntity owner = cast.owner;
            // When a cast is abandoned, its lock is removed too, or the owner would be unable to
            // cast until the lock's time ran out.
            if (!owner.isAlive() || owner.isRemoved() || !hasRonova(owner) || isSuppressed(owner) || isIncarnate(owner)) {
                owner.getPersistentData().remove("RonovaCastUntil");
                casts.remove();
                continue;
            }
            if (time < cast.until)
                continue;
            casts.remove();
            owner.getPersistentData().remove("RonovaCastUntil");
            // Runs without announcing because beginFinality already sent the wave effect and set
            // the cooldown.
            finality(owner, cast.skill, cast.sacrifice, false);
        }
        // The set is only built on 20-tick boundaries and stays null otherwise; it is only filled
        // inside the same 20-tick branch below.
        Set<LivingEntity> slowing = time % 20 == 0 ? new HashSet<>() : null;
        Iterator<State> states = OWNERS.values().iterator();
        while (states.hasNext()) {
            State state = states.next();
            LivingEntity owner = state.owner;
            // The State is dropped once the entity is removed or has neither the skill nor
            // exhaustion, after restore undoes its silence, listing and penalty.
            if (owner.isRemoved() || !hasRonova(owner) && !isSuppressed(owner)) {
                restore(state);
                states.remove();
                continue;
            }
            // A dead owner leaves incarnation, so the tab listing comes back, and is skipped until
            // respawn or removal.
            if (!owner.isAlive()) {
                if (state.incarnate)
                    incarnate(owner);
                continue;
            }
            boolean passive = toggled(owner);
            boolean suppressed = isSuppressed(owner);
            // The penalty changes only when exhaustion flips. When RonovaExhaustedUntil passes,
            // suppressed becomes false and the penalty modifiers are removed once.
            if (state.exhausted != suppressed) {
                penalty(owner, suppressed);
                state.exhausted = suppressed;
            }
            silence(state, passive || state.incarnate);
            if (state.shield)
                interceptProjectiles(owner);
            if (time % 20 == 0) {
                if (suppressed)
                    forceSkillsOff(owner);
                // Within the 20-tick branch this fires every 80 ticks and renews the 100-tick
                // concealment before it lapses.
                if (state.incarnate && time % 80 == 0)
                    owner.addEffect(new MobEffectInstance(
                            TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT),
                            100, 99, false, false, false));
                if (passive) {
                    // The passive slows everything within 10 blocks (squared distance at most
                    // 100), and each player caught gets the effect packet.
                    for (LivingEntity victim : owner.level().getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(10), victim -> victim != owner
                            && victim.isAlive() && victim.distanceToSqr(owner) <= 100)) {
                        slowing.add(victim);
                        if (victim instanceof ServerPlayer player)
                            RonovaFinalityVfxPayload.sendTo(player, 10, owner.getId(), owner.position(),
                                    victim.position(), 1, 30);
                    }
                    fx(owner, 11, owner.position(), owner.position(), 0, 40);
                }
                if (state.shield)
                    fx(owner, 3, owner.position(), owner.getLookAngle(), 3, 40);
            }
            // Every 10 ticks, sends the owner the gaze target's magicule and aura as percentages.
            // For example, 300 out of 1200 gives 25; Math.max(1, …) avoids dividing by zero.
            if (passive && owner instanceof ServerPlayer player && time % 10 == 0) {
                LivingEntity target = lookedAt(owner, 64);
                if (target != null) {
                    IExistence energy = TensuraStorages.getExistenceFrom(target);
                    RonovaFinalityVfxPayload.gaze(player, target,
                            100 * energy.getMagicule()
                                    / Math.max(1, EnergyHelper.getMaxMagicule(target)),
                            100 * energy.getAura() / Math.max(1, EnergyHelper.getMaxAura(target)));
                }
            }
        }
        // First removes the slow from entities no longer in any radius, then applies -0.5 to the
        // current ones, which halves their speed. The modifier uses one shared id, so overlapping
        // owners never stack it.
        if (slowing != null) {
            for (LivingEntity old : List.copyOf(SLOWED)) {
                if (!slowing.contains(old)) {
                    modifier(old, Attributes.MOVEMENT_SPEED, "ronova_eye_slow", 0);
                    modifier(old, Attributes.FLYING_SPEED, "ronova_eye_flight", 0);
                }
            }
            for (LivingEntity victim : slowing) {
                modifier(victim, Attributes.MOVEMENT_SPEED, "ronova_eye_slow", -.5);
                modifier(victim, Attributes.FLYING_SPEED, "ronova_eye_flight", -.5);
            }
            SLOWED.clear();
            SLOWED.addAll(slowing);
        }
        tickChains(time);
        tickTrials(time);
        Iterator<Barrage> birds = BIRDS.iterator();
        while (birds.hasNext()) {
            Barrage bird = birds.next();
            // A barrage stops when either side dies, they end up in different levels, or the owner
            // becomes exhausted.
            if (!bird.owner.isAlive() || !bird.target.isAlive()
                    || bird.owner.level() != bird.target.level() || isSuppressed(bird.owner)) {
                birds.remove();
                continue;
            }
            if (time >= bird.nextAt) {
                fx(bird.target, 18, bird.target.position().add(0,
                        bird.target.getBbHeight() * .5, 0), new Vec3(0, -1, 0), 1, 20);
                RonovaDeathHandler.severance(bird.owner, bird.target,
                        MoreSkillsConfigs.RonovaConfig.get(MoreSkillsConfigs.RonovaConfig.c().birdHpFraction),
                        MoreSkillsConfigs.RonovaConfig.get(MoreSkillsConfigs.RonovaConfig.c().birdShpFraction));
                // Hits are 4 ticks apart, so 12 hits span 44 ticks after the first one.
                bird.nextAt = time + 4;
                if (--bird.remaining <= 0)
                    birds.remove();
            }
        }
    }

    /**
     * Holds each bound target on the ground every tick and releases the chain when it expires,
     * when the target dies or is removed, when the owner dies or loses the skill, or when the two
     * are in different levels.
     */
    private static void tickChains(long time) {
        Iterator<Chain> chains = CHAINS.values().iterator();
        while (chains.hasNext()) {
            Chain chain = chains.next();
            LivingEntity target = chain.target;
            if (!target.isAlive() || target.isRemoved() || time >= chain.until
                    || !chain.owner.isAlive() || !hasRonova(chain.owner)
                    || target.level() != chain.owner.level()) {
                releaseChain(chain);
                chains.remove();
                continue;
            }
            // Pull the bound target down to the ground and keep it there
            target.fallDistance = 0;
            // Above ground + 0.2 the target is pulled down at 0.65 per tick; otherwise any upward
            // speed is clamped to 0, so jumping is cancelled.
            double down = target.getY() > chain.ground + .2
                    ? -.65
                    : Math.min(0, target.getDeltaMovement().y);
            target.setDeltaMovement(target.getDeltaMovement().x, down, target.getDeltaMovement().z);
            target.hasImpulse = true;
            if (target instanceof ServerPlayer player) {
                // hurtMarked makes the server send the new velocity to the player's client; elytra
                // gliding and creative flight are switched off too.
                target.hurtMarked = true;
                if (player.isFallFlying())
                    player.stopFallFlying();
                if (player.getAbilities().flying) {
                    player.getAbilities().flying = false;
                    player.onUpdateAbilities();
                }
            }
            if (time % 20 == 0) {
                IExistence energy = TensuraStorages.getExistenceFrom(target);
                // Each second drains 0.1% of max magicule, at least 1, and never below 0. A max of
                // 50000 loses 50 per second.
                energy.setMagicule(Math.max(0,
                        energy.getMagicule() - Math.max(1, EnergyHelper.getMaxMagicule(target) * .001)));
                energy.markDirty();
                fx(target, 5, chain.owner.position(), target.position(), 1.2f, 40);
            }
        }
    }

    /**
     * A trial ends in one of three ways. If the owner or target is gone, the copies are discarded.
     * If the target struck every copy, it passes. If the deadline is reached, the remaining copies
     * are discarded and the target is executed.
     */
    private static void tickTrials(long time) {
        Iterator<Trial> trials = TRIALS.values().iterator();
        while (trials.hasNext()) {
            Trial trial = trials.next();
            if (!trial.owner.isAlive() || !hasRonova(trial.owner) || trial.target.isRemoved() || !trial.target.isAlive()) {
                discardTrial(trial);
                trials.remove();
                continue;
            }
            if (trial.copies.isEmpty()) {
                message(trial.target, "trial_passed");
                trials.remove();
                continue;
            }
            if (time >= trial.until) {
                discardTrial(trial);
                trials.remove();
                RonovaDeathHandler.execute(trial.owner, trial.target);
            }
        }
    }

    /**
     * Copies never take damage. A copy listed in DECOYS disappears only when hit by the entity it
     * copies, and it is then removed from that trial's list.
     */
    private static void incoming(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        UUID original = DECOYS.get(target.getUUID());
        if (original != null) {
            event.setCanceled(true);
            // A decoy only disappears when struck by the entity it copies
            if (event.getSource().getEntity() instanceof LivingEntity attacker
                    && attacker.getUUID().equals(original)) {
                Trial trial = TRIALS.get(original);
                if (trial != null)
                    trial.copies.remove(target);
                DECOYS.remove(target.getUUID());
                target.discard();
            }
            return;
        }
        // A tagged copy missing from DECOYS, for example after reset cleared the map, is discarded
        // by any hit at all.
        if (target.getPersistentData().hasUUID("RonovaDecoy")) {
            event.setCanceled(true);
            target.discard();
            return;
        }
        // A blocked hit shows the shield effect 2.2 blocks ahead of the eyes and removes a
        // projectile that caused it.
        if (blocksDirectionalHit(target, event.getSource())) {
            fx(target, 14, target.getEyePosition().add(target.getLookAngle().scale(2.2)), target.getLookAngle(), 2.8f,
                    18);
            event.setCanceled(true);
            if (event.getSource().getDirectEntity() instanceof Projectile projectile)
                projectile.discard();
        }
    }

    private static void releaseChain(Chain chain) {
        fx(chain.target, 5, chain.owner.position(), chain.target.position(), 1.2f, 0);
        modifier(chain.target, Attributes.MOVEMENT_SPEED, "ronova_chain", 0);
    }

    private static void discardTrial(Trial trial) {
        discardCopies(trial.copies);
        trial.copies.clear();
    }

    private static void discardCopies(List<LivingEntity> copies) {
        for (LivingEntity copy : copies) {
            DECOYS.remove(copy.getUUID());
            copy.discard();
        }
    }

    // Removes projectiles that cross the shield plane 2.2 blocks in front of the owner's eyes
    private static void interceptProjectiles(LivingEntity owner) {
        // Projectiles fired by the owner are ignored, and only those within 7 blocks of the
        // owner's box are checked.
        Vec3 look = owner.getLookAngle();
        for (Projectile projectile : owner.level().getEntitiesOfClass(Projectile.class,
                owner.getBoundingBox().inflate(7), projectile -> projectile.getOwner() != owner)) {
            Vec3 relativeStart = projectile.position().subtract(owner.getEyePosition());
            Vec3 relativeEnd = relativeStart.add(projectile.getDeltaMovement());
            // These are the distances of the projectile's current and next positions along the
            // look axis, taken from this tick's motion.
            double startDistance = relativeStart.dot(look);
            double endDistance = relativeEnd.dot(look);
            double denominator = startDistance - endDistance;
            // Gives the fraction of this tick's motion at which the projectile reaches the 2.2
            // plane, clamped to 0 to 1. Starting at 4 and ending at 1 gives (4 - 2.2) / 3 = 0.6.
            double fraction = denominator == 0
                    ? 0
                    : Math.max(0, Math.min(1, (startDistance - 2.2) / denominator));
            Vec3 closest = relativeStart.lerp(relativeEnd, fraction);
            Vec3 radial = closest.subtract(look.scale(closest.dot(look)));
            // A projectile counts if it is already 0 to 3.8 blocks ahead or crosses the plane this
            // tick; it is removed if it is also within 3 blocks of the look axis (squared distance
            // under 9).
            boolean inside = startDistance >= 0 && startDistance <= 3.8
                    || startDistance > 2.2 && endDistance < 2.2;
            if (inside && radial.lengthSqr() < 9)
                projectile.discard();
        }
    }

    /**
     * Looks for a precise ray hit first. A block hit caps the distance, each candidate's box is
     * grown by 0.3, and the closest hit wins. Decoys, true bodies and spectators are skipped
     * throughout. It returns null when both this pass and the fallback below find nothing.
     */
    public static LivingEntity lookedAt(LivingEntity owner, double reach) {
        Vec3 start = owner.getEyePosition();
        Vec3 end = start.add(owner.getLookAngle().scale(reach));
        HitResult block = owner.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner));
        double best = block.getType() == HitResult.Type.MISS
                ? reach * reach
                : start.distanceToSqr(block.getLocation());
        LivingEntity found = null;
        for (LivingEntity candidate : owner.level().getEntitiesOfClass(LivingEntity.class,
                owner.getBoundingBox().expandTowards(owner.getLookAngle().scale(reach)).inflate(1),
                candidate -> candidate != owner && candidate.isAlive() && !candidate.isSpectator()
                        && !RonovaDeadLand.isTrueBody(candidate)
                        && !candidate.getPersistentData().hasUUID("RonovaDecoy"))) {
            Optional<Vec3> hit = candidate.getBoundingBox().inflate(.3).clip(start, end);
            if (hit.isPresent() && start.distanceToSqr(hit.get()) < best) {
                best = start.distanceToSqr(hit.get());
                found = candidate;
            }
        }
        if (found != null)
            return found;
        // Fallback: pick the visible entity closest to the look direction
        double aim = 0.9962;
        for (LivingEntity candidate : owner.level().getEntitiesOfClass(LivingEntity.class,
                owner.getBoundingBox().expandTowards(owner.getLookAngle().scale(reach))
                        .inflate(Math.max(1, reach * .09)),
                candidate -> candidate != owner && candidate.isAlive() && !candidate.isSpectator()
                        && !RonovaDeadLand.isTrueBody(candidate)
                        && !candidate.getPersistentData().hasUUID("RonovaDecoy"))) {
            Vec3 offset = candidate.getEyePosition().subtract(start);
            if (offset.lengthSqr() > reach * reach || !owner.hasLineOfSight(candidate))
                continue;
            double dot = owner.getLookAngle().dot(offset.normalize());
            if (dot > aim) {
                aim = dot;
                found = candidate;
            }
        }
        return found;
    }

    /**
     * Modifiers are keyed by id under the tensuramoreskills namespace. An amount of 0 removes the
     * modifier, and any other amount replaces it only when the value differs, so calling this
     * every tick does not churn. With ADD_MULTIPLIED_TOTAL, -0.5 halves the final value and -1
     * zeroes it. The modifiers are transient, so they are not saved with the entity.
     */
    private static void modifier(LivingEntity entity, Holder<Attribute> attribute, String id, double modifier) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null)
            return;
        ResourceLocation key = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", id);
        AttributeModifier old = instance.getModifier(key);
        if (modifier == 0) {
            if (old != null)
                instance.removeModifier(key);
        } else if (old == null || old.amount() != modifier) {
            if (old != null)
                instance.removeModifier(key);
            instance.addTransientModifier(
                    new AttributeModifier(key, modifier, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * Exhaustion cuts magicule and aura regeneration to zero and leaves 10% of movement speed.
     */
    private static void penalty(LivingEntity owner, boolean active) {
        modifier(owner, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, "ronova_exhaust_mp",
                active ? -1 : 0);
        modifier(owner, TensuraAttributes.AURA_REGENERATION_MULTIPLIER, "ronova_exhaust_ap",
                active ? -1 : 0);
        modifier(owner, Attributes.MOVEMENT_SPEED, "ronova_exhaust_slow", active ? -.9 : 0);
    }

    /**
     * Does nothing on the client; effects are only broadcast from a server level.
     */
    private static void fx(LivingEntity owner, int effect, Vec3 origin, Vec3 target, float radius, int duration) {
        if (owner.level() instanceof ServerLevel level)
            RonovaFinalityVfxPayload.send(level, effect, owner, origin, target, radius, duration);
    }

    /**
     * Only players see these, and they show in the action bar, not chat.
     */
    private static void message(LivingEntity owner, String key) {
        if (owner instanceof Player player)
            player.displayClientMessage(Component.translatable("skill.tensuramoreskills.ronova." + key)
                    .withStyle(ChatFormatting.DARK_RED), true);
    }

    // Shows or hides the player in the tab list, optionally faking a join/leave message
    private static void listing(ServerPlayer player, boolean show, boolean animate, ServerPlayer recipient) {
        try {
            // The listing flag is set by reflection. The packet goes to every other player, or
            // only to recipient when one is given; the player being hidden never receives it. With
            // animate, the vanilla join or leave text is sent as well.
            Field field = ServerPlayer.class.getDeclaredField("allowsListing");
            field.setAccessible(true);
            field.setBoolean(player, show);
            ClientboundPlayerInfoUpdatePacket packet = new ClientboundPlayerInfoUpdatePacket(
                    EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED),
                    List.of(player));
            for (ServerPlayer other : player.server.getPlayerList().getPlayers()) {
                if (other != player && (recipient == null || other == recipient)) {
                    other.connection.send(packet);
                    if (animate)
                        other.sendSystemMessage(Component.translatable(
                                show
                                        ? "multiplayer.player.joined"
                                        : "multiplayer.player.left",
                                Component.literal(player.getGameProfile().getName()))
                                .withStyle(ChatFormatting.YELLOW));
                }
            }
        } catch (ReflectiveOperationException exception) {
            LoggerFactory.getLogger(RonovaPlayerHandler.class).error("Could not update Death Incarnate tab listing",
                    exception);
        }
    }

    /**
     * Also releases chains and discards trials where the entity was the target, and drops its
     * barrages and shots.
     */
    public static void clear(LivingEntity owner) {
        State state = OWNERS.remove(owner.getUUID());
        if (state != null)
            restore(state);
        CHAINS.values().removeIf(chain -> {
            if (chain.owner != owner && chain.target != owner)
                return false;
            releaseChain(chain);
            return true;
        });
        TRIALS.values().removeIf(trial -> {
            if (trial.owner != owner && trial.target != owner)
                return false;
            discardTrial(trial);
            return true;
        });
        BIRDS.removeIf(bird -> bird.owner == owner || bird.target == owner);
        SHOTS.removeIf(shot -> shot.owner == owner);
    }

    /**
     * Undoes what a State applied, but leaves its fields as they are. The exhaust modifiers are
     * removed only once exhaustion has passed, so an owner who is still exhausted keeps the
     * penalty.
     */
    private static void restore(State state) {
        silence(state, false);
        if (state.incarnate && state.owner instanceof ServerPlayer player)
            listing(player, state.wasListed, false, null);
        if (state.incarnate)
            state.owner.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT));
        if (!isSuppressed(state.owner)) {
            modifier(state.owner, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, "ronova_exhaust_mp", 0);
            modifier(state.owner, TensuraAttributes.AURA_REGENERATION_MULTIPLIER, "ronova_exhaust_ap", 0);
            modifier(state.owner, Attributes.MOVEMENT_SPEED, "ronova_exhaust_slow", 0);
        }
    }

    // Keeps the owner silent while active and remembers the original flag in persistent data
    private static void silence(State state, boolean active) {
        LivingEntity owner = state.owner;
        if (active) {
            // On first activation the prior silent flag is saved in the State and in persistent
            // data. A State rebuilt later, after a relog or respawn, then restores the true
            // original and not the forced value.
            if (!state.managedSilent) {
                state.wasSilent = owner.isSilent();
                state.managedSilent = true;
                owner.getPersistentData().putBoolean("RonovaSilenceManaged", true);
                owner.getPersistentData().putBoolean("RonovaOriginalSilent", state.wasSilent);
            }
            if (!owner.isSilent())
                owner.setSilent(true);
        } else if (state.managedSilent) {
            owner.setSilent(state.wasSilent);
            state.managedSilent = false;
            owner.getPersistentData().remove("RonovaSilenceManaged");
            owner.getPersistentData().remove("RonovaOriginalSilent");
        }
    }

    public static void reset() {
        // Restores each owner and takes off eye slows before anything is cleared, while the
        // entities are still reachable.
        OWNERS.values().forEach(RonovaPlayerHandler::restore);
        for (LivingEntity slowed : SLOWED) {
            modifier(slowed, Attributes.MOVEMENT_SPEED, "ronova_eye_slow", 0);
            modifier(slowed, Attributes.FLYING_SPEED, "ronova_eye_flight", 0);
        }
        // Discarding trial copies first also removes them from DECOYS and from the world.
        TRIALS.values().forEach(RonovaPlayerHandler::discardTrial);
        SHOTS.clear();
        CASTS.clear();
        CHAINS.clear();
        TRIALS.clear();
        DECOYS.clear();
        BIRDS.clear();
        OWNERS.clear();
        SLOWED.clear();
    }

    /**
     * until is the tick at which tick runs finality without announcing; until then the same value
     * sits in persistent data as the cast lock.
     */
    private record Cast(LivingEntity owner, ManasSkillInstance skill, long until, boolean sacrifice) {}

    /**
     * Mutable per-owner flags. owner and wasListed are fixed at construction; the rest are updated
     * by silence, incarnate, crimson and the tick loop.
     */
    private static final class State {
        final LivingEntity owner;
        boolean wasSilent;
        boolean managedSilent;
        final boolean wasListed;
        boolean incarnate;
        boolean shield;
        boolean exhausted;
        long bubbleUntil;

        State(LivingEntity owner) {
            this.owner = owner;
            // Reads the persisted flags so that a State rebuilt while silence is still managed
            // restores the original value and not the forced one.
            managedSilent = owner.getPersistentData().getBoolean("RonovaSilenceManaged");
            wasSilent = managedSilent ? owner.getPersistentData().getBoolean("RonovaOriginalSilent")
                    : owner.isSilent();
            // Non-players count as listed; for players the listing is read when the State is built
            // and used later to restore it.
            wasListed = !(owner instanceof ServerPlayer player) || player.allowsListing();
        }
    }

    /**
     * ground is the height the target is held at, fixed when the chain was made.
     */
    private record Chain(LivingEntity owner, LivingEntity target, long until, double ground) {}

    /**
     * copies is changed in place by incoming and discardTrial, and an empty list means the trial
     * was passed.
     */
    private record Trial(LivingEntity owner, LivingEntity target,
            List<LivingEntity> copies, long until) {}

    /**
     * Mutable because the tick loop moves nextAt forward and counts remaining down with each hit.
     */
    private static final class Barrage {
        final LivingEntity owner;
        final LivingEntity target;
        long nextAt;
        int remaining;

        Barrage(LivingEntity owner, LivingEntity target, long nextAt, int remaining) {
            this.owner = owner;
            this.target = target;
            this.nextAt = nextAt;
            this.remaining = remaining;
        }
    }

    /**
     * level is kept so the shot can be cancelled if the owner changes dimension before it fires.
     */
    private record Shot(LivingEntity owner, ServerLevel level, long at) {}
}
