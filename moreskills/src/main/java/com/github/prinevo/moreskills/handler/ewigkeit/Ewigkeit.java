/*
 * Runs the server-side behaviour of the Ewigkeit skill for every owner who has it slotted. It has
 * two forms, chosen by the "Mirror" flag: an archivist form that studies and copies observed
 * magic, and a mirror form with elemental moves and constructs. Skill callbacks such as tick,
 * press, hold and release create or fetch a per-owner State in OWNERS, while event listeners
 * registered by init adjust spell costs, mastery, learning and damage. Timed effects on any entity
 * live in STATUS and recent casts in CASTS. serverTick drives everything time-based, and every
 * visual goes out through EwigkeitVfxPayload.
 */
package com.github.prinevo.moreskills.handler.ewigkeit;

import com.github.prinevo.moreskills.ability.skill.ultimate.EwigkeitSkill;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.EwigkeitVfxPayload;
import com.github.prinevo.moreskills.registry.skill.AllSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class Ewigkeit {
    private Ewigkeit() {}

    /**
     * Per-owner runtime state keyed by UUID. Insertion order is kept, so domainFor returns the
     * earliest-registered owner when domains overlap, and the observation loop visits owners in a
     * stable order. An entry is replaced when the owner object or its level changes, and it is
     * removed by clear.
     */
    private static final Map<UUID, State> OWNERS = new LinkedHashMap<>();
    /**
     * Timed effects on any living entity, whether or not it owns the skill: lowered resistance,
     * slow, stun, feint immunity, hero status and echo barrier. serverTick drops an entry once
     * every timer has passed or the entity is removed.
     */
    private static final Map<UUID, Status> STATUS = new HashMap<>();
    /**
     * Last spell activation per caster. It lets a later payment or projectile recover the mode the
     * spell was started in, and it lets each cast be committed only once. serverTick prunes old
     * entries of offline non-owners.
     */
    private static final Map<UUID, Cast> CASTS = new HashMap<>();
    /**
     * Guards init so the listeners are registered only once, however often init is called.
     */
    private static boolean initialized;
    /**
     * Counter stamped on each new Cast. It only ever increments, so every Cast created in one run
     * gets a distinct number.
     */
    private static int serial;
    /**
     * True while hit delivers a guaranteed strike, so the self-dodge check in the damage
     * pre-calculation listener lets that strike through. Being thread-local, it only affects the
     * thread making the hurt call, and hit restores the previous value for nested calls.
     */
    private static final ThreadLocal<Boolean> STRIKE = ThreadLocal.withInitial(() -> false);

    public static MoreSkillsConfigs.EwigkeitConfig config() {
        return MoreSkillsConfigs.GRAND.ewigkeit;
    }

    /**
     * Returns the skill instance carried by a Tensura damage source, or null for any other kind of
     * source, so callers can test where damage came from without casting.
     */
    private static ManasSkillInstance ability(DamageSource source) {
        return source instanceof TensuraDamageSource tensura
                ? tensura.tensura$getAbilityInstance()
                : null;
    }

    /**
     * A missing key reads as false, so a fresh instance starts in the archivist form. The instance
     * passed in must not be null.
     */
    public static boolean mirror(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean("Mirror");
    }

    /**
     * Returns null when the entity lacks the skill; most callers check inSlot first, which covers
     * that case.
     */
    public static ManasSkillInstance instance(LivingEntity owner) {
        return SkillUtils.getSkillOrNull(owner, AllSkills.EWIGKEIT.get());
    }

    /**
     * Central gate used by almost every path. The config switch must be on, the entity must own
     * the skill with non-negative mastery, and EwigkeitSkill must report it slotted. The checks
     * short-circuit in order, so the cast on the last condition only runs for a non-null instance.
     */
    public static boolean inSlot(LivingEntity owner) {
        ManasSkillInstance instance = instance(owner);
        return config().enabled.get()
                && instance != null
                && instance.getMastery() >= 0
                && ((EwigkeitSkill) instance.getSkill()).isInSlot(owner, instance);
    }

    /**
     * Fetches or creates the owner's State. A stored entry is torn down through clear when it
     * belongs to another entity object with the same UUID, or to a different level. A respawned or
     * relocated owner therefore starts fresh, with cooldowns and bloom reloaded from the tag. The
     * instance reference is overwritten on every call, so the State always uses the instance from
     * the latest caller.
     */
    private static State state(LivingEntity owner, ManasSkillInstance instance) {
        State state = OWNERS.get(owner.getUUID());
        if (state == null || state.owner != owner || state.level != owner.level()) {
            if (state != null) clear(state.owner);
            state = new State(owner, instance);
            OWNERS.put(owner.getUUID(), state);
        }
        state.instance = instance;
        return state;
    }

    /**
     * Registers every listener once. Each listener works only through OWNERS, STATUS and CASTS
     * when it fires, so none of them needs a State to exist at registration time.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(Ewigkeit::serverTick);
        // Registered at lowest priority and without receiving cancelled events, so a projectile is
        // only counted after every other listener could have cancelled its spawn.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, Ewigkeit::spellProjectile);
        EwigkeitDomain.init();
        // Constructs marked with EwigkeitOwner drop no items and no experience when they die.
        NeoForge.EVENT_BUS.addListener((LivingDropsEvent event) -> {
            if (construct(event.getEntity())) event.getDrops().clear();
        });
        NeoForge.EVENT_BUS.addListener((LivingExperienceDropEvent event) -> {
            if (construct(event.getEntity())) event.setDroppedExperience(0);
        });
        // Stealing Ewigkeit itself is refused while its owner is concealed in the mirror form with
        // a live golem. Every other plunder passes unchanged.
        TensuraSkillEvents.SKILL_PLUNDER.register((TensuraSkillEvents.SkillPlunderEvent)
                (target, owner, steal, skill) -> {
                    if (target instanceof LivingEntity living
                            && skill.get() == AllSkills.EWIGKEIT.get()) {
                        State state = OWNERS.get(living.getUUID());
                        if (state != null && state.concealed
                                && mirror(state.instance)
                                && alive(state.golem)) {
                            return EventResult.interruptFalse();
                        }
                    }
                    return EventResult.pass();
                });
        // Spiritual damage goes through the same defend reductions as skill damage, on the server
        // only and only when a source is present.
        TensuraEntityEvents.SPIRITUAL_HURT_EVENT.register((target, attacker, original,
                resistance, amount, source) -> {
            if (!target.level().isClientSide && source.get() != null) {
                amount.set(defend(target, source.get(), amount.get()));
            }
            return EventResult.pass();
        });
        // Records every server-side magic activation in CASTS with its mode, then refuses the
        // activation of any skill while the user is stunned. The record is written before the stun
        // check, so even a refused magic activation replaces the previous Cast.
        SkillEvents.ACTIVATE_SKILL.register((SkillEvents.SkillActivationEvent)
                (value, owner, key, mode) -> {
                    ManasSkillInstance spell = value.get();
                    if (spell.getSkill() instanceof Magic && !owner.level().isClientSide) {
                        CASTS.put(owner.getUUID(), new Cast(spell, mode,
                                owner.level().getGameTime(), ++serial));
                    }
                    if (stunned(owner)) return EventResult.interruptFalse();
                    return EventResult.pass();
                });
        // Raises mastery gained on magic while the archivist form is slotted. Example: mastery 10,
        // proposed 12, studyGain 0.5 gives a gain of 2 that becomes 3, so 13 is set. Losses and
        // unchanged values are left alone. The visual is throttled to once per 60 ticks per owner.
        // A different effect kind is chosen when this gain carries the spell from below its
        // maximum mastery to the maximum.
        SkillEvents.SKILL_MASTERY.register((SkillEvents.SkillMasteryEvent)
                (spell, owner, mastery) -> {
                    if (owner.level().isClientSide) return EventResult.pass();
                    if (spell.getSkill() instanceof Magic
                            && inSlot(owner)
                            && !mirror(instance(owner))) {
                        double gain = mastery.get() - spell.getMastery();
                        if (gain > 0) {
                            mastery.set(spell.getMastery()
                                    + gain * (1 + config().studyGain.get()));
                            State authority = state(owner, instance(owner));
                            if (now(owner) >= authority.studyShownAt) {
                                authority.studyShownAt = now(owner) + 60;
                                effect(authority, mastery.get() >= spell.getMaxMastery()
                                                        && spell.getMastery() < spell.getMaxMastery()
                                                ? 54 : 32,
                                        owner.position(), owner.position(), 1.3f, 24, owner.getId());
                            }
                        }
                    }
                    return EventResult.pass();
                });
        // Same study bonus for learning points. When requirement is 0, the baseline is the current
        // mastery; otherwise it is the per-mode value stored in the spell tag under the id from
        // Magic.getModeId. Only the part above the baseline is multiplied.
        TensuraSkillEvents.SKILL_LEARNING.register((TensuraSkillEvents.SkillLearningEvent)
                (spell, owner, mode, requirement, points) -> {
                    if (owner.level().isClientSide) return EventResult.pass();
                    if (spell.getSkill() instanceof Magic
                            && inSlot(owner)
                            && !mirror(instance(owner))) {
                        double old = requirement == 0
                                ? spell.getMastery()
                                : spell.getOrCreateTag().getDouble(((Magic) spell.getSkill())
                                        .getModeId(spell, mode));
                        if (points.get() > old) {
                            points.set(old
                                    + (points.get() - old) * (1 + config().studyGain.get()));
                        }
                    }
                    return EventResult.pass();
                });
        // Runs before skill damage is calculated, in this order. A construct never damages a
        // target allied to it, and a stunned dealer does nothing. A mirror-form target may dodge
        // familiar attacks. Then the dealer's authority adds its bonuses; that is its own State
        // or, for a construct, its owner's State. Returning interruptFalse cancels the hit.
        SkillEvents.SKILL_DAMAGE_PRE_CALCULATION.register((SkillEvents.SkillDamageCalculationEvent)
                (storage, target, source, amount) -> {
                    if (target.level().isClientSide) return EventResult.pass();
                    Entity direct = source.getEntity();
                    if (direct instanceof LivingEntity attacker) {
                        if (allied(attacker, target) && construct(attacker)) return EventResult.interruptFalse();
                        if (stunned(attacker)) return EventResult.interruptFalse();
                        if (inSlot(target)
                                && mirror(instance(target))
                                && familiar(target, attacker, source)) {
                            // Attacks from the owner's own copy are dodged twice as often.
                            double chance = config().selfDodge.get()
                                    * (copyOf(attacker, target) ? 2 : 1);
                            // Example: selfDodge 0.3 becomes 0.6 against the owner's own copy.
                            // Math.min turns any doubled chance above 1 into certainty. While
                            // STRIKE is set this roll is skipped entirely.
                            if (!STRIKE.get() && target.getRandom().nextDouble() < Math.min(1, chance)) {
                                effect(state(target, instance(target)), 31, target.position(),
                                        attacker.position(), 1.2f, 14, target.getId());
                                return EventResult.interruptFalse();
                            }
                        }

                        // A construct takes its bonuses from its owner's State, looked up without
                        // creating one. A slotted dealer gets or creates its own State, and anyone
                        // else gets none.
                        State authority = construct(attacker)
                                ? OWNERS.get(attacker.getPersistentData().getUUID("EwigkeitOwner"))
                                : (inSlot(attacker) ? state(attacker, instance(attacker)) : null);
                        if (authority != null) {
                            State state = authority;
                            // Magic bonuses apply to Tensura magic damage and to sources carrying
                            // a Magic skill or Ewigkeit itself. Convergence multiplies by 1 plus
                            // convergenceBonus. A sub-spell whose parent skill is Ewigkeit is
                            // further scaled by EwigkeitRules.spellPower, fed with its stored
                            // EwigkeitPower, its mastery, and whether the authority's owner stands
                            // in its own domain.
                            if (TensuraDamageHelper.isTensuraMagic(source)
                                    || (ability(source) != null
                                    && (ability(source).getSkill() instanceof Magic
                                    || ability(source).getSkill() == AllSkills.EWIGKEIT.get()))) {
                                if (state.convergenceUntil > now(attacker)) {
                                    amount.set(amount.get()
                                            * (float) (1 + config().convergenceBonus.get()));
                                }
                                ManasSkillInstance spell = ability(source);
                                if (spell != null
                                        && spell.getParentSkill() == AllSkills.EWIGKEIT.get()) {
                                    amount.set(amount.get() * (float) EwigkeitRules.spellPower(
                                            spell.getOrCreateTag().getDouble("EwigkeitPower"),
                                            spell.getMastery(),
                                            spell.getMaxMastery(),
                                            ownDomain(state.owner),
                                            config().domainPower.get()));
                                }
                            }
                            // In the mirror form, familiar attacks deal extra damage: 1 plus
                            // selfDamage, doubled when the target is a copy belonging to the
                            // dealer. Example: selfDamage 0.25 gives ×1.25, or ×1.5 against that
                            // copy.
                            if (mirror(state.instance) && familiar(attacker, target, source)) {
                                amount.set(amount.get() * (float) (1
                                        + config().selfDamage.get()
                                        * (copyOf(target, attacker) ? 2 : 1)));
                            }
                            // Attacking outside the own domain ends the archivist's concealment.
                            if (attacker == state.owner && !mirror(state.instance)
                                    && state.concealed && !ownDomain(attacker)) {
                                conceal(attacker, state.instance, false);
                            }
                        }
                        // Hero status granted by an echo raises any skill damage its holder deals
                        // by heroDamage. The status is tested against game time, not a stored
                        // countdown.
                        Status status = STATUS.get(attacker.getUUID());
                        if (status != null && status.heroUntil > now(attacker)) {
                            amount.set(amount.get()
                                    * (float) (1 + config().heroDamage.get()));
                        }
                        return EventResult.pass();
                    }
                    return EventResult.pass();
                });
        // The main damage-calculation hook applies defend, on the server only.
        SkillEvents.SKILL_DAMAGE_CALCULATION.register((SkillEvents.SkillDamageCalculationEvent)
                (storage, target, source, amount) -> {
                    if (!target.level().isClientSide) {
                        amount.set(defend(target, source, amount.get()));
                    }
                    return EventResult.pass();
                });
    }

    /**
     * Applies defensive reductions in a fixed order: the first-hit and earth reductions for a
     * slotted owner, then the echo barrier for anyone holding one. Both the spiritual-hurt and the
     * skill-damage listeners call this, so one DamageSource can arrive twice in a tick; the repeat
     * check gives it the same reduction again. Zero or negative amounts return untouched and
     * consume nothing.
     */
    private static float defend(LivingEntity target, DamageSource source, float amount) {
        if (amount <= 0) return amount;
        State state = OWNERS.get(target.getUUID());
        if (state != null && inSlot(target)) {
            // The same source within the same tick keeps the first-hit reduction.
            boolean repeat = state.protectedSource == source
                    && state.protectedAt == now(target);
            // A first hit must come from another entity, while concealed, after the ready time.
            // Example: firstHitReduction 0.6 turns 20 damage into 8. Afterwards the next ready
            // time is 200 ticks away inside the own domain and Long.MAX_VALUE elsewhere. That
            // value keeps the reduction unavailable until conceal or enteredDomain resets it.
            boolean first = source.getEntity() != null
                    && source.getEntity() != target
                    && state.concealed
                    && state.firstHitReadyAt <= now(target);
            if (first || repeat) {
                amount *= (float) (1 - config().firstHitReduction.get());
                if (first) {
                    state.protectedSource = source;
                    state.protectedAt = now(target);
                    effect(state, 27, target.position(),
                            source.getEntity().position(), 1.1f, 14, target.getId());
                    state.firstHitReadyAt = ownDomain(target)
                            ? now(target) + 200 : Long.MAX_VALUE;
                    // Outside the own domain the first hit also ends concealment, except for a
                    // mirror owner whose golem is still alive.
                    if (!ownDomain(target)
                            && (!mirror(state.instance) || !alive(state.golem))) {
                        conceal(target, state.instance, false);
                    }
                }
            }
            // Index 2 of elementUntil is refreshed by golem casts. While it lasts, every amount
            // reaching the owner is cut by earthReduction.
            if (state.elementUntil[2] > now(target)) {
                amount *= (float) (1 - config().earthReduction.get());
            }
        }

        Status status = STATUS.get(target.getUUID());
        // The echo barrier soaks damage until its end time or until it is used up. Example: a
        // barrier of 8 against 5 damage absorbs 5, leaving 0 damage and 3 barrier; against 12 it
        // absorbs 8 and passes 4. A visual goes through the echo owner's State only when something
        // was absorbed. Without a source entity, its end point sits one block along z.
        if (status != null && status.barrierUntil > now(target) && status.barrier > 0) {
            float absorbed = Math.min(amount, status.barrier);
            amount -= absorbed;
            status.barrier -= absorbed;
            State party = status.echoOwner == null
                    ? null : OWNERS.get(status.echoOwner);
            if (party != null && absorbed > 0) {
                effect(party, 34, target.position(), source.getEntity() == null
                                ? target.position().add(0, 0, 1)
                                : source.getEntity().position(),
                        1.2f, 18, target.getId());
            }
        }
        return amount;
    }

    /**
     * Per-tick skill callback. An owner who is no longer slotted is cleared once. Otherwise, after
     * the one-time slotted visual, the work runs only every 20 ticks by the owner's tickCount.
     * Each pass resyncs concealment with the skill toggle, resends the aura and reapplies the
     * modifiers; modifier skips unchanged values. Bloom is then written to the tag so a rebuilt
     * State keeps it.
     */
    public static void tick(LivingEntity owner, ManasSkillInstance instance) {
        if (!inSlot(owner)) {
            if (OWNERS.containsKey(owner.getUUID())) clear(owner);
            return;
        }

        State state = state(owner, instance);
        if (!state.visualSlotted) {
            state.visualSlotted = true;
            effect(state, 53, owner.position(), owner.position(), 1.3f, 28, owner.getId());
        }
        if (owner.tickCount % 20 != 0) return;
        if (instance.isToggled() != state.concealed) {
            conceal(owner, instance, instance.isToggled());
        }

        effect(state, 12, owner.position(), owner.position(),
                (float) (mirror(instance)
                        ? config().perfectOutput.get()
                        : config().suppressedOutput.get()).doubleValue(),
                state.concealed ? 60 : 0, mirror(instance) ? 1 : 0);
        // Concealment is set one above the owner's own presence sense; a sense of 40 gives +41
        // concealment.
        modifier(owner, TensuraAttributes.PRESENCE_CONCEALMENT, "concealment",
                state.concealed
                        ? owner.getAttributeValue(TensuraAttributes.PRESENCE_SENSE) + 1
                        : 0,
                AttributeModifier.Operation.ADD_VALUE);
        // Only the mirror form pays for concealment, with a multiplied-total regeneration penalty.
        modifier(owner, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, "conceal_regen",
                state.concealed && mirror(instance)
                        ? -config().perfectRegenPenalty.get() : 0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Index 1 of elementUntil, set by lightning, adds movement speed while it lasts. The first
        // pass after it expires removes the modifier.
        modifier(owner, Attributes.MOVEMENT_SPEED, "thunder",
                state.elementUntil[1] > now(owner)
                        ? config().thunderSpeed.get() : 0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        instance.getOrCreateTag().putDouble("Bloom", state.bloom);
        instance.markDirty();
    }

    /**
     * The pair counts as allied when they are the same entity, team or subordinate allies, or when
     * the target is the owner's copy or any construct marked with the owner's UUID. It also counts
     * when the owner's existence data marks the target neutral. Because owner == target is allied,
     * nearby and hit always skip the owner in its own area moves.
     */
    public static boolean allied(LivingEntity owner, LivingEntity target) {
        return owner == target
                || owner.isAlliedTo(target)
                || SubordinateHelper.isAlly(owner, target)
                || copyOf(target, owner)
                || target.getPersistentData().hasUUID("EwigkeitOwner")
                && target.getPersistentData().getUUID("EwigkeitOwner").equals(owner.getUUID())
                || TensuraStorages.getExistenceFrom(owner).isTargetNeutral(target.getUUID());
    }

    /**
     * Any entity carrying an EwigkeitOwner UUID counts, golem or copy alike.
     */
    public static boolean construct(Entity entity) {
        return entity.getPersistentData().hasUUID("EwigkeitOwner");
    }

    /**
     * Kind 1 is what summonCopy writes through configureConstruct; golems are written with kind 0.
     */
    private static boolean copyOf(Entity entity, LivingEntity owner) {
        return entity.getPersistentData().getInt("EwigkeitKind") == 1
                && entity.getPersistentData().hasUUID("EwigkeitOwner")
                && entity.getPersistentData().getUUID("EwigkeitOwner").equals(owner.getUUID());
    }

    /**
     * Decides whether an attack is familiar. Holding the same main-hand item counts, but empty
     * hands count only when the target is a player and the attack is physical. A spell counts when
     * both sides know the source's skill. Failing that, the user needs an Ewigkeit instance, and
     * the target must have learned some magic that the user holds in its library or has learned
     * itself.
     */
    private static boolean familiar(LivingEntity user, LivingEntity target, DamageSource source) {
        if (copyOf(target, user) || user.getMainHandItem().getItem() == target.getMainHandItem().getItem()
                && !(user.getMainHandItem().isEmpty()
                && (!(target instanceof Player) || !TensuraDamageHelper.isPhysicalAttack(source)))) {
            return true;
        }
        ManasSkillInstance spell = ability(source);
        if (spell != null && knows(user, spell.getSkill()) && knows(target, spell.getSkill())) {
            return true;
        }
        ManasSkillInstance userInstance = instance(user);
        if (userInstance == null) return false;
        return SkillAPI.getSkillsFrom(target).getLearnedSkills().stream()
                .anyMatch(s -> s.getSkill() instanceof Magic
                        && (userInstance.getSubInstances().containsKey(s.getSkill())
                        || SkillUtils.hasSkill(user, s.getSkill())));
    }

    /**
     * An entity knows a spell if it has learned it, holds it as an Ewigkeit sub-skill, or is a
     * construct whose owner's copied library contains it.
     */
    private static boolean knows(LivingEntity entity, ManasSkill spell) {
        if (SkillUtils.hasSkill(entity, spell)) return true;
        ManasSkillInstance own = instance(entity);
        if (own != null && own.getSubInstances().containsKey(spell)) return true;
        State authority = construct(entity)
                ? OWNERS.get(entity.getPersistentData().getUUID("EwigkeitOwner"))
                : null;
        return authority != null && authority.copySkill != null
                && authority.copySkill.getSubInstances().containsKey(spell);
    }

    /**
     * Switches concealment. Enabling is refused, and the toggle reset, when the owner is not
     * slotted or RevealUntil is still ahead. Asking for the current value only syncs the toggle,
     * so modifiers and visuals change only on a real switch. Enabling readies the first-hit
     * protection at once. Disabling the archivist form locks re-enabling for suppressionCooldown
     * seconds; Math.max keeps an existing longer lock.
     */
    public static void conceal(LivingEntity owner, ManasSkillInstance instance, boolean enabled) {
        if (owner.level().isClientSide) return;
        State state = state(owner, instance);
        if (enabled && (!inSlot(owner)
                || now(owner) < instance.getOrCreateTag().getLong("RevealUntil"))) {
            instance.setToggled(false);
            instance.markDirty();
            message(owner, "reveal_locked");
            return;
        }
        if (enabled == state.concealed) {
            instance.setToggled(enabled);
            return;
        }
        state.concealed = enabled;
        instance.setToggled(enabled);
        modifier(owner, TensuraAttributes.PRESENCE_CONCEALMENT, "concealment",
                enabled ? owner.getAttributeValue(TensuraAttributes.PRESENCE_SENSE) + 1 : 0,
                AttributeModifier.Operation.ADD_VALUE);
        modifier(owner, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, "conceal_regen",
                enabled && mirror(instance) ? -config().perfectRegenPenalty.get() : 0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        effect(state, 12, owner.position(), owner.position(),
                (float) (mirror(instance)
                        ? config().perfectOutput.get() : config().suppressedOutput.get()).doubleValue(),
                enabled ? 60 : 0, mirror(instance) ? 1 : 0);
        effect(state, enabled ? (mirror(instance) ? 43 : 25) : 26,
                owner.position(), owner.position(), 1.2f, 18, owner.getId());
        instance.getOrCreateTag().putBoolean("EwigkeitConcealed", enabled);
        if (enabled) {
            state.firstHitReadyAt = now(owner);
        } else if (!mirror(instance)) {
            instance.getOrCreateTag().putLong("RevealUntil",
                    Math.max(instance.getOrCreateTag().getLong("RevealUntil"),
                            now(owner) + config().suppressionCooldown.get() * 20L));
        }
        if (!enabled) {
            modifier(owner, TensuraAttributes.PRESENCE_CONCEALMENT, "concealment", 0, AttributeModifier.Operation.ADD_VALUE);
            modifier(owner, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, "conceal_regen", 0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        }
        instance.markDirty();
        message(owner, enabled ? "conceal_on" : "conceal_off");
    }

    /**
     * Scales the magicules an observer sees. A non-allied observer sees a copy at the
     * perfectOutput ratio. A concealed owner shows perfectOutput in the mirror form or
     * suppressedOutput in the archivist form. Allies and every other case see the real value.
     * Example: 10,000 real with suppressedOutput 0.3 reads as 3,000.
     */
    public static double perceivedMagicule(LivingEntity observer, LivingEntity target, double real) {
        if (construct(target) && target.getPersistentData().getInt("EwigkeitKind") == 1
                && !allied(target, observer)) {
            return real * config().perfectOutput.get();
        }
        ManasSkillInstance instance = instance(target);
        if (instance != null && inSlot(target)
                && instance.getOrCreateTag().getBoolean("EwigkeitConcealed")
                && !allied(target, observer)) {
            return real * (mirror(instance)
                    ? config().perfectOutput.get()
                    : config().suppressedOutput.get());
        }
        return real;
    }

    public static boolean blocksAnalysis(LivingEntity observer, LivingEntity target) {
        // A concealed Mirror form hides from observers of equal or lower rank.
        ManasSkillInstance skill = instance(target);
        return skill != null
                && mirror(skill)
                && inSlot(target)
                && skill.getOrCreateTag().getBoolean("EwigkeitConcealed")
                && !allied(target, observer)
                && EwigkeitRules.rank(EnergyHelper.getMaxEP(observer))
                <= EwigkeitRules.rank(EnergyHelper.getMaxEP(target));
    }

    /**
     * All timers here use the level's game time, so stored times are only comparable within one
     * level.
     */
    private static long now(Entity entity) {
        return entity.level().getGameTime();
    }

    /**
     * Treats null, dead and removed entities alike, so stale golem, copy or target references need
     * no separate null check.
     */
    private static boolean alive(Entity entity) {
        return entity != null && entity.isAlive() && !entity.isRemoved();
    }

    /**
     * Returns true when EnergyHelper.isOutOfEnergy reports the cost can be covered. Callers treat
     * true as paid, and several give magicules back through gainMagicule when a later step fails.
     */
    private static boolean pay(LivingEntity owner, double cost) {
        return !EnergyHelper.isOutOfEnergy(owner, 0, cost);
    }

    /**
     * Cost of a built-in move. The base is multiplied by studyCost in the archivist form and by
     * elementCost for elemental moves, and it is halved inside any allied domain. Example: 100
     * with studyCost 1.2 inside a domain costs 60.
     */
    private static double moveCost(LivingEntity owner, double cost, boolean elemental) {
        ManasSkillInstance i = instance(owner);
        return cost
                * (i != null && !mirror(i) ? config().studyCost.get() : 1)
                * (elemental ? config().elementCost.get() : 1)
                * (domainFor(owner) != null ? 0.5D : 1);
    }

    /**
     * Cost multiplier for an ordinary spell, computed by EwigkeitRules.spellCost. archive means a
     * slotted archivist. mirrorOwner covers a slotted mirror owner, or a construct whose owner is
     * in the mirror form, and it only counts for spells that elemental recognises. A construct's
     * owner is looked up on the server only.
     */
    public static double nativeCost(LivingEntity owner, ManasSkillInstance spell, double cost) {
        ManasSkillInstance i = instance(owner);
        boolean archive = inSlot(owner) && !mirror(i);
        State authority = !owner.level().isClientSide && construct(owner)
                ? OWNERS.get(owner.getPersistentData().getUUID("EwigkeitOwner"))
                : null;
        boolean mirrorOwner = (inSlot(owner) && mirror(i))
                || (authority != null && mirror(authority.instance));
        return cost * EwigkeitRules.spellCost(
                archive,
                domainFor(owner) != null,
                spell.getParentSkill() == AllSkills.EWIGKEIT.get(),
                mirrorOwner && elemental(spell) >= 0,
                config().studyCost.get(),
                config().elementCost.get(),
                config().librarySurcharge.get());
    }

    /**
     * Any spell is instant inside an allied domain. Sub-spells of the Ewigkeit library are also
     * instant when the caster is slotted or is a copy construct. && binds tighter than the second
     * ||, so the parent-skill test does not apply to the domain case.
     */
    public static boolean instant(LivingEntity owner, ManasSkillInstance spell) {
        return domainFor(owner) != null
                || (inSlot(owner) || (owner.getPersistentData().getInt("EwigkeitKind") == 1
                && construct(owner)))
                && spell.getParentSkill() == AllSkills.EWIGKEIT.get();
    }

    /**
     * Casting while moving is allowed wherever instant applies, and also for elemental spells of a
     * slotted mirror owner.
     */
    public static boolean movingCast(LivingEntity owner, ManasSkillInstance spell) {
        return instant(owner, spell)
                || inSlot(owner)
                && mirror(instance(owner))
                && elemental(spell) >= 0;
    }

    /**
     * Classifies a spell by substrings of its id path: 0 black hole, 1 lightning, thunder or
     * electro, 2 golem, and -1 otherwise. The first match wins when a path fits several groups.
     * These indices are the ones used by elementAt and elementUntil.
     */
    private static int elemental(ManasSkillInstance spell) {
        String path = spell.getSkillId().getPath();
        if (path.contains("black_hole")) return 0;
        if (path.contains("lightning") || path.contains("thunder") || path.contains("electro")) return 1;
        if (path.contains("golem")) return 2;
        return -1;
    }

    /**
     * Counts a spawned Tensura spell projectile as a cast. It skips client, reloaded and cancelled
     * spawns, and it does nothing while no owner exists. A projectile is ignored if the caster's
     * last cast was already committed in this same tick with the same skill and mode. That way a
     * spell with several projectiles is observed and counted only once.
     */
    private static void spellProjectile(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || event.loadedFromDisk()
                || event.isCanceled() || OWNERS.isEmpty()) return;
        if (!(event.getEntity() instanceof TensuraProjectile projectile)
                || !(projectile.getOwner() instanceof LivingEntity caster)) return;
        ManasSkillInstance spell = projectile.getSkill();
        if (spell == null || !(spell.getSkill() instanceof Magic) || spell.getMastery() < 0) return;
        Cast previous = CASTS.get(caster.getUUID());
        if (previous != null && previous.committed
                && previous.committedAt == now(caster)
                && previous.spell.getSkill() == spell.getSkill()
                && previous.mode == projectile.getMode()) return;
        startSpell(caster, spell, projectile.getMode());
        paidSpell(caster, spell);
    }

    /**
     * Records a new cast with a fresh serial and replaces any earlier one. The replacement makes
     * committed false again.
     */
    public static void startSpell(LivingEntity caster, ManasSkillInstance spell, int mode) {
        if (caster.level().isClientSide) return;
        CASTS.put(caster.getUUID(), new Cast(spell, mode, now(caster), ++serial));
    }

    /**
     * Commits a paid magic cast once and spreads its consequences: mirror elemental buffs, a
     * domain flower, the library-cast visual and observation by nearby owners. A Cast that is
     * absent, belongs to another spell or is older than 72,000 ticks is replaced by one with mode
     * 0. A construct's cast uses its owner's State.
     */
    public static void paidSpell(LivingEntity caster, ManasSkillInstance spell) {
        if (caster.level().isClientSide || spell.getMastery() < 0
                || !(spell.getSkill() instanceof Magic)) return;
        Cast cast = CASTS.get(caster.getUUID());
        if (cast == null || cast.spell != spell || now(caster) - cast.at > 72_000L) {
            cast = new Cast(spell, 0, now(caster), ++serial);
            CASTS.put(caster.getUUID(), cast);
        }
        if (cast.committed) return;
        cast.committed = true;
        cast.committedAt = now(caster);
        State state = OWNERS.get(construct(caster) ? caster.getPersistentData().getUUID("EwigkeitOwner") : caster.getUUID());
        if (state != null && mirror(state.instance)) {
            int element = elemental(spell);
            if (element >= 0) element(state, element, caster);
        }
        State domain = domainFor(caster);
        if (domain != null) flower(domain);
        if (state != null && spell.getParentSkill() == AllSkills.EWIGKEIT.get()) {
            effect(state, 33, caster.position(),
                    caster.getEyePosition().add(caster.getLookAngle()),
                    domain != null ? 1.6f : 1.1f, 18, caster.getId());
        }

        // Archive owners in range with sight of the caster observe the spell.
        for (State observer : List.copyOf(OWNERS.values())) {
            // Skips the caster itself, owners in another level, unslotted owners, and owners
            // beyond observationRadius, comparing squared distances. Owners without line of sight
            // are skipped too.
            if (observer.owner == caster
                    || observer.owner.level() != caster.level()
                    || !inSlot(observer.owner)
                    || observer.owner.distanceToSqr(caster)
                    > config().observationRadius.get() * config().observationRadius.get()
                    || !observer.owner.hasLineOfSight(caster)) continue;
            // A sample means the observer's running analysis targets this caster. Mirror owners
            // learn only from samples or inside their own domain, while archivists observe
            // everything in range.
            boolean sample = observer.analysisTarget == caster
                    && observer.analysisUntil >= now(caster);
            boolean domainOwner = ownDomain(observer.owner);
            if (mirror(observer.instance) && !sample && !domainOwner) continue;
            observe(observer, spell, cast.mode, sample, domainOwner);
        }
    }

    /**
     * Adds one sighting of spell and mode to the Observed table. The spell is learned once enough
     * sightings accumulate, or at once for samples and domain observations. Example: with
     * observationCount 3, the third sighting of "ns:path/2" learns it, and the count stays at 3
     * afterwards. A full library refuses new spells with a message, but spells already held can
     * still be reinforced.
     */
    private static void observe(State state, ManasSkillInstance spell, int mode,
                                boolean sample, boolean domain) {
        CompoundTag tag = state.instance.getOrCreateTag();
        CompoundTag seen = tag.getCompound("Observed");
        String key = spell.getSkillId().toString() + "/" + mode;
        int count = Math.min(config().observationCount.get(), seen.getInt(key) + 1);
        // The observation table accepts no new keys beyond 512 entries.
        if (seen.getAllKeys().size() < 512 || seen.contains(key)) {
            seen.putInt(key, count);
        }
        // getCompound returns a new empty compound for an absent key, so the table has to be put
        // back into the tag.
        tag.put("Observed", seen);
        if (!sample && !domain && count < config().observationCount.get()) {
            state.instance.markDirty();
            return;
        }

        Map<ManasSkill, ManasSkillInstance> subs = state.instance.getSubInstances();
        boolean fresh = !subs.containsKey(spell.getSkill());
        if (!subs.containsKey(spell.getSkill())
                && subs.size() >= config().libraryLimit.get()) {
            message(state.owner, "library_full");
            return;
        }
        // Learning is delegated to EwigkeitSkill.learnSubSkill. If nothing was added and the spell
        // is still not held, the observation ends here.
        boolean added = ((EwigkeitSkill) state.instance.getSkill()).learnSubSkill(
                state.instance, state.owner, spell.getSkill(), mode, 100);
        if (!added && !state.instance.getSubInstances().containsKey(spell.getSkill())) return;
        ManasSkillInstance learned = state.instance.getSubInstances().get(spell.getSkill());
        if (learned == null) return;

        // Newly learned sub-skills start without mastery.
        learned.setMastery(fresh ? 0 : Math.max(0, learned.getMastery()));
        CompoundTag data = learned.getOrCreateTag();
        // EwigkeitPower only rises. A sample sets at least samplePower, an ordinary observation at
        // least observedPower, and a larger stored value is kept.
        double base = sample
                ? config().samplePower.get() : config().observedPower.get();
        data.putDouble("EwigkeitPower", Math.max(base, data.getDouble("EwigkeitPower")));
        learned.markDirty();
        state.instance.markDirty();
        if (fresh || added) {
            effect(state, 23, state.analysisTarget != null && sample
                            ? state.analysisTarget.getEyePosition()
                            : state.owner.getEyePosition().add(state.owner.getLookAngle().scale(2)),
                    state.owner.getEyePosition(), 1.1f, 28);
        }
        if (added) {
            message(state.owner, "learned", spell.getSkill().getName());
        }
    }

    /**
     * Handles a key press. Mode 0 switches form and mode 8 reports convergence. Shift with certain
     * modes acts on something that already exists. Otherwise the move for the current form and
     * mode runs if its cooldown slot has expired. Slots are 0–7 for the archivist and 8–15 for the
     * mirror form, indexed by mode.
     */
    public static void press(LivingEntity owner, ManasSkillInstance i, int key, int mode) {
        if (!inSlot(owner)) return;
        State s = state(owner, i);
        if (mode == 0) {
            stopZoltraak(s, false);
            endRelease(s);
            // Concealment and first-hit readiness are saved before the switch, so they can be
            // restored under the new form.
            boolean hidden = s.concealed;
            long firstHit = s.firstHitReadyAt;
            s.fieldLastHeld = -100;
            s.fieldHeld = false;
            effect(s, 2, owner.position(), owner.position(),
                    (float) config().fieldRadius.get().doubleValue(), 0, owner.getId());
            i.getOrCreateTag().putBoolean("Mirror", !mirror(i));
            // Loads the new form's eight stored cooldown ends into the skill's visible slots, as
            // whole seconds left, clamped at 0. Example: an end 130 ticks away shows 6 seconds.
            for (int n = 0; n < 8; n++) {
                i.setCoolDown((int) Math.max(0,
                                (s.cooldowns[(mirror(i) ? 8 : 0) + n] - now(owner)) / 20), n);
            }
            i.markDirty();
            effect(s, 53, owner.position(), owner.position(), 1.3f, 24, owner.getId());
            message(owner, mirror(i) ? "mirror" : "archivist");
            tick(owner, i);
            // concealed is cleared first so conceal sees a real change and applies the new form's
            // modifiers and visuals. firstHitReadyAt is then restored, because conceal(true)
            // resets it to now.
            if (hidden) {
                s.concealed = false;
                conceal(owner, i, true);
                s.firstHitReadyAt = firstHit;
            }
            return;
        }
        if (mode == 8) {
            message(owner, s.convergenceUntil > now(owner)
                    ? "convergence_active" : "convergence_ready",
                    Math.max(0, (s.convergenceUntil - now(owner)) / 20));
            return;
        }

        boolean mirror = mirror(i);
        int action = (mirror ? 8 : 0) + mode;
        // Shift variants come before the normal move and ignore its cooldown. They collapse the
        // black hole, detonate the golem, dismiss the copy with a refund, cancel a pending domain
        // or close an open one, or cycle the Zoltraak mode.
        if (owner.isShiftKeyDown()) {
            if (mirror && mode == 1 && s.hole != null) {
                collapse(s);
                return;
            }
            if (mirror && mode == 3 && alive(s.golem)) {
                detonate(s);
                return;
            }
            if (mirror && mode == 4
                    && (alive(s.copy) || i.getOrCreateTag().hasUUID("MirrorEntity"))) {
                dismiss(s, true);
                return;
            }
            if (!mirror && mode == 6 && EwigkeitDomain.pending(owner) && owner instanceof ServerPlayer player) {
                EwigkeitDomain.cancel(player);
                return;
            }
            if (!mirror && mode == 6 && s.domainUntil > now(owner)) {
                close(s, true);
                return;
            }
            if (!mirror && mode == 1) {
                cycleZoltraak(s);
                return;
            }
        }
        if (s.cooldowns[action] > now(owner)) return;

        // Mirror moves. The hole and golem are paid here; lightning, copy and feint pay inside
        // their own methods. A copy cannot be summoned again while MirrorUntil lies ahead, even if
        // the copy itself is gone.
        if (mirror) {
            if (mode == 1 && pay(owner, moveCost(owner, config().holeCost.get(), true))) {
                hole(s, aim(owner, config().holeRange.get()));
                element(s, 0);
                cooldown(s, action, config().holeCooldown.get());
            } else if (mode == 2) {
                lightning(s, owner.isShiftKeyDown());
            } else if (mode == 3 && !alive(s.golem)
                    && pay(owner, moveCost(owner, config().golemCost.get(), true))) {
                golem(s);
                element(s, 2);
                cooldown(s, action, config().golemCooldown.get());
            } else if (mode == 4 && !alive(s.copy)) {
                if (s.instance.getOrCreateTag().getLong("MirrorUntil") > now(owner)) {
                    message(owner, "copy_active");
                } else {
                    summonCopy(s);
                }
            } else if (mode == 5) {
                feint(s);
            }
            return;
        }

        // Archivist moves. Echo records its centre and end time and clears the list of allies
        // already given a barrier; serverTick applies its effects each second.
        if (mode == 1) {
            startZoltraak(s);
        } else if (mode == 2) {
            analysis(s);
        } else if (mode == 3
                && pay(owner, moveCost(owner, config().echoCost.get(), false))) {
            s.echoUntil = now(owner) + config().echoSeconds.get() * 20L;
            s.echoCenter = owner.position();
            s.echoGranted.clear();
            effect(s, 3, owner.position(), owner.position(),
                    (float) config().echoRadius.get().doubleValue(), config().echoSeconds.get() * 20);
            cooldown(s, action, config().echoCooldown.get());
        } else if (mode == 6) {
            domain(s);
        }
    }

    /**
     * Handles a held key each tick. On the client it only reports which form and mode pairs are
     * hold moves. On the server it refuses while the owner is unslotted, dead or stunned. It
     * stamps lastHeld, which serverTick uses to end a charge, barrage, lock-on or release after
     * more than 8 ticks without a hold call.
     */
    public static boolean hold(LivingEntity owner, ManasSkillInstance i, int ticks, int mode) {
        if (owner.level().isClientSide) {
            return mode == 1 && !mirror(i)
                    || mode == 5 && !mirror(i)
                    || mode == 4 && !mirror(i)
                    || mode == 6 && mirror(i);
        }
        if (!inSlot(owner) || !owner.isAlive() || stunned(owner)) return false;
        State s = state(owner, i);
        s.lastHeld = now(owner);

        if (!mirror(i) && mode == 1) return holdZoltraak(s, ticks);

        // Holding the field pays one second of cost on the first tick and on every 20th tick, and
        // it stops through release when a payment fails. Bloom grows by bloomPerSecond/20 per
        // tick, up to 100. Example: bloomPerSecond 5 reaches 100 after 400 held ticks.
        if (!mirror(i) && mode == 5) {
            if (ticks == 1 && !pay(owner, moveCost(owner, config().fieldCostPerSecond.get(), false))) {
                return false;
            }
            double beforeBloom = s.bloom;
            s.fieldLastHeld = now(owner);
            s.fieldHeld = true;
            s.bloom = Math.min(100, s.bloom + config().bloomPerSecond.get() / 20);
            if (beforeBloom < 100 && s.bloom >= 100) {
                effect(s, 46, owner.position(), owner.position(),
                        (float) config().fieldRadius.get().doubleValue(), 32);
            }
            if (ticks % 20 == 0
                    && !pay(owner, moveCost(owner, config().fieldCostPerSecond.get(), false))) {
                release(owner, i, mode);
                return false;
            }
            if (ticks == 1 || ticks % 20 == 0) {
                effect(s, 2, owner.position(), owner.position().add(0, s.bloom * 0.01, 0),
                        (float) config().fieldRadius.get().doubleValue(), 25, owner.getId());
            }
            return true;
        }

        if (!mirror(i) && mode == 4) return holdRelease(s, ticks);

        // The mirror final move charges for finalChargeTicks and fires reveal on the exact tick
        // the charge completes. It does not start while slot 14 is cooling down.
        if (mirror(i) && mode == 6) {
            if (s.cooldowns[14] > now(owner)) return false;
            int charge = config().finalChargeTicks.get();
            if (ticks == 1) {
                sound(s, TensuraSoundEvents.CAST_WIND.get(), owner.position(), 0.8f, 0.55f);
                effect(s, 42, owner.position(), owner.position(), 1.5f,
                        Math.min(72_000, charge), owner.getId());
            }
            if (ticks == charge) {
                effect(s, 42, owner.position(), owner.position(), 1.5f, 0, owner.getId());
                reveal(s, true);
                return false;
            }
            return ticks < charge;
        }
        return false;
    }

    /**
     * Ends a hold move for the given form and mode. It never creates a State; without one there is
     * nothing to end.
     */
    public static void release(LivingEntity owner, ManasSkillInstance i, int mode) {
        if (owner.level().isClientSide) return;
        State s = OWNERS.get(owner.getUUID());
        if (s == null) return;
        if (mirror(i) && mode == 6) {
            effect(s, 42, owner.position(), owner.position(), 1.5f, 0, owner.getId());
        }
        if (!mirror(i) && mode == 4) {
            if (s.releasing) endRelease(s);
            else effect(s, 41, owner.position(), owner.position(), 1.5f, 0, owner.getId());
        }
        if (!mirror(i) && mode == 5) {
            s.fieldHeld = false;
            effect(s, 2, owner.position(), owner.position(),
                    (float) config().fieldRadius.get().doubleValue(), 0, owner.getId());
        }
        if (!mirror(i) && mode == 1) {
            releaseZoltraak(s);
        }
    }

    // ---- Zoltraak: cycling, charge, barrage and lock-on ----

    public static int zoltraakMode(ManasSkillInstance i) {
        // Math.floorMod keeps any stored value in 0–2, so -1 and 5 both read as 2. Mode 0 charges,
        // 1 fires a barrage and 2 locks on.
        return Math.floorMod(i.getOrCreateTag().getInt("ZoltraakMode"), 3);
    }

    /**
     * Cycles 0→1→2→0, first cancelling any running Zoltraak without starting its cooldown.
     */
    private static void cycleZoltraak(State s) {
        stopZoltraak(s, false);
        int next = (zoltraakMode(s.instance) + 1) % 3;
        s.instance.getOrCreateTag().putInt("ZoltraakMode", next);
        s.instance.markDirty();
        effect(s, 63, s.owner.position(), s.owner.getEyePosition(),
                next + 1f, 24, s.owner.getId());
        sound(s, TensuraSoundEvents.CAST_WIND.get(), s.owner.position(), 0.5f, 1.5f + next * 0.2f);
        message(s.owner, "zoltraak_mode", Component.translatable(
                "tensuramoreskills.ewigkeit.zoltraak_mode." + next));
    }

    /**
     * Starts the selected Zoltraak mode unless slot 1 is cooling down. A charge begins at power 1
     * with nothing spent. A barrage queues three quick shots that serverTick fires 3 ticks apart.
     * Lock-on needs a target and launches its first bolt at once.
     */
    private static void startZoltraak(State s) {
        if (s.cooldowns[1] > now(s.owner)) return;
        stopZoltraak(s, false);
        int mode = zoltraakMode(s.instance);
        if (mode == 0) {
            s.charging = true;
            s.chargeStart = now(s.owner);
            s.chargeFed = s.chargeStart;
            s.chargePower = 1;
            s.chargeSpent = 0;
            s.chargeStarved = false;
            effect(s, 59, muzzle(s.owner), chargeInfo(s),
                    (float) config().zoltraakChargeSeconds.get().doubleValue(),
                    72_000, s.owner.getId());
            sound(s, TensuraSoundEvents.CAST_WIND.get(), s.owner.position(), 0.6f, 1.8f);
        } else if (mode == 1) {
            s.rapid = 3;
            s.rapidAt = now(s.owner);
            s.barrage = true;
            effect(s, 64, s.owner.position(), s.owner.getEyePosition(), 1,
                    72_000, s.owner.getId());
        } else {
            LivingEntity lock = lockOn(s.owner);
            if (lock == null) {
                message(s.owner, "no_target");
                return;
            }
            s.homing = true;
            retargetLock(s, lock);
            effect(s, 64, s.owner.position(), s.owner.getEyePosition(), 2,
                    72_000, s.owner.getId());
            launchBolt(s);
        }
    }

    /**
     * Keeps the running Zoltraak going while held. A charge is fed every tick. A barrage waits
     * until the three queued shots are gone and 8 ticks have been held, then fires a 0.4-power
     * beam every third tick until a shot cannot be paid. Lock-on follows the aimed target, falls
     * back to the nearest visible enemy when the lock is lost, and fires a bolt every
     * continuousInterval ticks.
     */
    private static boolean holdZoltraak(State s, int ticks) {
        int mode = zoltraakMode(s.instance);
        if (mode == 0) {
            if (!s.charging) return false;
            feedCharge(s);
            return true;
        }
        if (mode == 1) {
            if (!s.barrage) return false;
            if (s.rapid == 0 && ticks > 8 && ticks % 3 == 0
                    && !zoltraak(s, 0.4, false)) {
                stopZoltraak(s, true);
                return false;
            }
            return true;
        }
        if (!s.homing) return false;
        LivingEntity aimed = target(s.owner, config().zoltraakRange.get());
        if (aimed != null && aimed != s.homingTarget) retargetLock(s, aimed);
        if (!alive(s.homingTarget) || s.homingTarget.level() != s.owner.level()) {
            LivingEntity next = lockOn(s.owner);
            if (next == null) {
                next = nearby(s.owner, s.owner.position(), config().zoltraakRange.get(), false).stream()
                        .filter(s.owner::hasLineOfSight)
                        .findFirst()
                        .orElse(null);
            }
            if (next == null) {
                stopZoltraak(s, true);
                return false;
            }
            retargetLock(s, next);
        }
        if (now(s.owner) - s.lastBolt >= config().continuousInterval.get()) {
            if (!launchBolt(s)) {
                stopZoltraak(s, true);
                return false;
            }
        }
        return true;
    }

    /**
     * Releasing a charge fires it. Example: power 3 means 2 prepaid, so the beam owes one
     * zoltraakCost unit; if that unit cannot be paid, the retry fires at power 2 and owes nothing.
     * A fired charge starts the Zoltraak cooldown. A barrage or lock-on starts it only if one was
     * running.
     */
    private static void releaseZoltraak(State s) {
        if (s.charging) {
            double power = Math.max(1, s.chargePower);
            double prepaid = power - 1;
            s.charging = false;
            effect(s, 59, muzzle(s.owner), chargeInfo(s),
                    (float) config().zoltraakChargeSeconds.get().doubleValue(),
                    0, s.owner.getId());
            // If the full shot cannot be paid, fire with only the prepaid power.
            Vec3 from = muzzle(s.owner);
            boolean fired = zoltraak(s, power, false, prepaid);
            if (!fired && prepaid >= 1) {
                power = prepaid;
                fired = zoltraak(s, power, false, prepaid);
            }
            // Massive shots get an extra cinematic effect along the beam.
            if (fired && power >= config().zoltraakMassivePower.get()) {
                effect(s, 67, from, s.lastBeamEnd,
                        (float) Math.min(256, power), 130, s.owner.getId());
            }
            cooldown(s, 1, config().zoltraakCooldown.get());
            return;
        }
        boolean active = s.barrage || s.homing;
        stopZoltraak(s, false);
        if (active) cooldown(s, 1, config().zoltraakCooldown.get());
    }

    /**
     * Power gained per charging tick, so a full charge reaches zoltraakChargePower after
     * zoltraakChargeSeconds. Example: power 5 over 2 seconds gives 4/40 = 0.1 per tick. The
     * divisor is at least 1, so a zero duration never divides by zero.
     */
    private static double chargeRate() {
        return (config().zoltraakChargePower.get() - 1)
                / Math.max(1, config().zoltraakChargeSeconds.get() * 20D);
    }

    /**
     * Adds power for the ticks since the last feed and pays one zoltraakCost unit per point of
     * power as it goes. Owners with infinite materials charge for free. Example: 100 magicules
     * with a unit cost of 10 leaves a spare 90, which affords 9 more points. Everything paid adds
     * to chargeSpent, so a cancelled charge can be refunded.
     */
    private static void feedCharge(State s) {
        long now = now(s.owner);
        long ticks = Math.max(0, now - s.chargeFed);
        s.chargeFed = now;
        double rate = chargeRate();
        double gain = ticks * rate;
        if (gain <= 0) return;
        boolean starved = false;
        if (!s.owner.hasInfiniteMaterials()) {
            double unit = moveCost(s.owner, config().zoltraakCost.get(), false);
            if (unit > 0) {
                // Limit the gain to what the owner can still afford, keeping one unit in reserve.
                double spare = TensuraStorages.getExistenceFrom(s.owner).getMagicule() - unit;
                double affordable = Math.max(0, spare / unit);
                if (affordable < gain) {
                    gain = affordable;
                    starved = true;
                }
                if (gain > 1e-6 && !pay(s.owner, unit * gain)) {
                    gain = 0;
                    starved = true;
                }
                if (gain > 0) s.chargeSpent += unit * gain;
            }
        }
        s.chargePower += gain;
        // The charge visual is resent only when starvation changes. It passes the number of ticks
        // the current power represents at the charge rate.
        if (starved != s.chargeStarved) {
            s.chargeStarved = starved;
            effect(s, 59, muzzle(s.owner), chargeInfo(s),
                    (float) config().zoltraakChargeSeconds.get().doubleValue(), 72_000, s.owner.getId(),
                    (int) Math.min(Integer.MAX_VALUE,
                            Math.round((s.chargePower - 1) / Math.max(1e-6, rate))));
        }
    }

    /**
     * Packs charge data into the visual's end vector: x holds the extra power of a full charge, y
     * the massive threshold, and z the current power, only while starved.
     */
    private static Vec3 chargeInfo(State s) {
        return muzzle(s.owner).add(config().zoltraakChargePower.get() - 1,
                config().zoltraakMassivePower.get(),
                s.chargeStarved ? s.chargePower : 0);
    }

    /**
     * Cancels whatever Zoltraak is running. releaseZoltraak clears charging before firing, so only
     * a charge cancelled here is refunded, capped at the owner's maximum. The cooldown starts only
     * when asked for.
     */
    private static void stopZoltraak(State s, boolean cooldown) {
        if (s.charging) {
            effect(s, 59, muzzle(s.owner), chargeInfo(s),
                    (float) config().zoltraakChargeSeconds.get().doubleValue(),
                    0, s.owner.getId());
            // Refund the magicules spent on a cancelled charge.
            if (s.chargeSpent > 0) {
                IExistence existence = TensuraStorages.getExistenceFrom(s.owner);
                existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(s.owner),
                        existence.getMagicule() + s.chargeSpent));
                existence.markDirty();
                s.chargeSpent = 0;
            }
        }
        if (s.barrage || s.homing) {
            effect(s, 64, s.owner.position(), s.owner.getEyePosition(),
                    s.homing ? 2 : 1, 0, s.owner.getId());
        }
        if (s.homingTarget != null) {
            effect(s, 65, s.homingTarget.position(), s.homingTarget.position(), 1,
                    0, s.homingTarget.getId());
        }
        s.charging = false;
        s.barrage = false;
        s.homing = false;
        s.homingTarget = null;
        if (cooldown) cooldown(s, 1, config().zoltraakCooldown.get());
    }

    /**
     * Moves the lock marker. The old target's marker is resent with life 0, and a new one is sent
     * on the next target, sized by its width but at least 0.5.
     */
    private static void retargetLock(State s, LivingEntity next) {
        if (s.homingTarget != null && s.homingTarget != next) {
            effect(s, 65, s.homingTarget.position(), s.homingTarget.position(), 1,
                    0, s.homingTarget.getId());
        }
        s.homingTarget = next;
        effect(s, 65, next.position(), next.position(), Math.max(0.5f, next.getBbWidth()),
                72_000, next.getId());
    }

    /**
     * Picks a lock target. The enemy on the crosshair ray comes first. Otherwise it takes the
     * visible enemy whose centre lies nearest the look direction, inside a cone where the cosine
     * exceeds 0.94, about 20 degrees.
     */
    private static LivingEntity lockOn(LivingEntity owner) {
        LivingEntity direct = target(owner, config().zoltraakRange.get());
        if (direct != null) return direct;
        Vec3 look = owner.getLookAngle();
        Vec3 eye = owner.getEyePosition();
        return nearby(owner, owner.position(), config().zoltraakRange.get(), false).stream()
                .filter(owner::hasLineOfSight)
                .filter(e -> e.getBoundingBox().getCenter()
                        .subtract(eye).normalize().dot(look) > 0.94)
                .max(Comparator.comparingDouble(e -> e.getBoundingBox().getCenter()
                        .subtract(eye).normalize().dot(look)))
                .orElse(null);
    }

    /**
     * Visual start point: 0.55 blocks ahead of the eyes and 0.3 below them.
     */
    private static Vec3 muzzle(LivingEntity owner) {
        return owner.getEyePosition().add(owner.getLookAngle().scale(0.55))
                .add(0, -0.3, 0);
    }

    /**
     * Builds two unit axes perpendicular to the look: right as look × up, then up as right × look.
     * Looking straight up or down makes the cross product vanish, so the x axis is used as right.
     * Example: looking along +z gives right (-1,0,0) and up (0,1,0).
     */
    private static Vec3[] basis(Vec3 look) {
        Vec3 right = look.cross(new Vec3(0, 1, 0));
        right = right.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : right.normalize();
        return new Vec3[]{right, right.cross(look).normalize()};
    }

    /**
     * Barrage shots start alternately left and right of the head, at points within 0.55 of each
     * side's centre. Shot 0 sits left at radius sqrt(0.5/7)·0.55 ≈ 0.15, shot 1 right at the same
     * radius, and shot 2 left at sqrt(1.5/7)·0.55 ≈ 0.25. The radius pattern repeats every 14
     * shots, and the angle turns by a fixed step each shot.
     */
    private static Vec3 barrageOrigin(State s) {
        Vec3 look = s.owner.getLookAngle();
        Vec3[] axes = basis(look);
        int shot = s.barrageSlot++;
        double side = (shot & 1) == 0 ? -1 : 1;
        double a = shot * 2.39996323;
        double r = Math.sqrt((((shot >> 1) % 7) + 0.5) / 7) * 0.55;
        Vec3 centre = s.owner.getEyePosition().add(axes[0].scale(side * 1.05))
                .add(axes[1].scale(0.55)).add(look.scale(0.35));
        return centre.add(axes[0].scale(Math.cos(a) * r))
                .add(axes[1].scale(Math.sin(a) * r));
    }

    /**
     * Pays one zoltraakCost unit and queues a bolt. Start points fan over a half circle around the
     * head in eight steps, raised 0.3 and set a quarter block back. Example: slot 0 uses angle
     * π/16, about 1.47 blocks right and 0.51 up. The velocity leans outward along that offset and
     * is scaled to EwigkeitRules.boltSpeed(0).
     */
    private static boolean launchBolt(State s) {
        LivingEntity owner = s.owner;
        if (!pay(owner, moveCost(owner, config().zoltraakCost.get(), false))) return false;
        Vec3 look = owner.getLookAngle();
        Vec3[] axes = basis(look);
        double a = Math.PI * ((s.boltSlot++ % 8) + 0.5) / 8;
        Vec3 offset = axes[0].scale(Math.cos(a) * 1.5)
                .add(axes[1].scale(Math.sin(a) * 1.1 + 0.3));
        Vec3 start = owner.getEyePosition().add(offset).add(look.scale(-0.25));
        Vec3 velocity = look.scale(0.55)
                .add(offset.normalize().scale(0.85))
                .normalize().scale(EwigkeitRules.boltSpeed(0));
        s.bolts.add(new Bolt(start, velocity, s.homingTarget));
        s.lastBolt = now(owner);
        effect(s, 60, start, start.add(velocity), 0.15f, 70,
                s.homingTarget == null ? 0 : s.homingTarget.getId());
        // The sound plays on every second bolt only.
        if (s.boltSlot % 2 == 0) {
            sound(s, TensuraSoundEvents.BLOOD_RAY.get(), start, 0.45f, 1.9f);
        }
        castMove(s);
        return true;
    }

    /**
     * Moves every queued bolt one step per server tick. A bolt whose target died or changed level
     * takes the shared lock target, or else the nearest enemy within 24 blocks of it.
     * EwigkeitRules.steer writes the new velocity into the array. The step is then clipped against
     * blocks and tested against non-allied entities. The nearest entity hit takes damage and
     * removes the bolt, as does a block hit or age 70.
     */
    private static void tickBolts(State s) {
        if (s.bolts.isEmpty()) return;
        LivingEntity owner = s.owner;
        // Bolt damage ignores charge power: base damage plus the owner's maximum magicules times
        // zoltraakMagiculeScale. It is computed once per tick for all bolts.
        float damage = (float) (config().zoltraakDamage.get()
                + EnergyHelper.getMaxMagicule(owner)
                * config().zoltraakMagiculeScale.get());
        // Scratch arrays reused to pass coordinates to EwigkeitRules.steer.
        double[] vel = new double[3];
        double[] aim = new double[3];
        Iterator<Bolt> it = s.bolts.iterator();
        while (it.hasNext()) {
            Bolt b = it.next();
            b.age++;
            if (b.target != null && (!alive(b.target) || b.target.level() != owner.level())) {
                b.target = null;
            }
            if (b.target == null) {
                b.target = alive(s.homingTarget) && s.homingTarget.level() == owner.level()
                        ? s.homingTarget
                        : nearby(owner, b.pos, 24, false).stream()
                        .findFirst().orElse(null);
            }
            vel[0] = b.vel.x; vel[1] = b.vel.y; vel[2] = b.vel.z;
            boolean aiming = b.target != null;
            if (aiming) {
                Vec3 c = b.target.getBoundingBox().getCenter();
                aim[0] = c.x; aim[1] = c.y; aim[2] = c.z;
            }
            EwigkeitRules.steer(vel, b.pos.x, b.pos.y, b.pos.z, aiming ? aim : null, b.age);
            b.vel = new Vec3(vel[0], vel[1], vel[2]);
            Vec3 next = b.pos.add(b.vel);
            BlockHitResult clip = owner.level().clip(new ClipContext(
                    b.pos, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
            Vec3 end = clip.getType() == HitResult.Type.BLOCK ? clip.getLocation() : next;
            LivingEntity struck = null;
            Vec3 contact = null;
            double best = Double.MAX_VALUE;
            for (LivingEntity e : owner.level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(b.pos, end).inflate(1.5),
                    other -> other.isAlive() && !other.isSpectator()
                            && !allied(owner, other))) {
                // The locked target's box is inflated more, 0.45 against 0.2, so bolts catch their
                // intended target more easily. Among several hits, the contact nearest the bolt's
                // current position wins.
                Optional<Vec3> at = e.getBoundingBox()
                        .inflate(e == b.target ? 0.45 : 0.2).clip(b.pos, end);
                if (at.isPresent() && at.get().distanceToSqr(b.pos) < best) {
                    best = at.get().distanceToSqr(b.pos);
                    struck = e;
                    contact = at.get();
                }
            }
            if (struck != null) {
                hit(s, struck, damage, config().zoltraakPenetration.get(),
                        TensuraDamageTypes.BULLET_MAGIC, false);
                effect(s, 61, contact, b.pos, 0.55f, 16, struck.getId());
                it.remove();
                continue;
            }
            if (clip.getType() == HitResult.Type.BLOCK || b.age >= 70) {
                effect(s, 61, end, b.pos, 0.35f, 12);
                it.remove();
                continue;
            }
            b.pos = end;
        }
    }

    /**
     * A release charges for releaseChargeTicks and then starts; once running, each held tick
     * sustains it. It does not charge while slot 4 is cooling down.
     */
    private static boolean holdRelease(State s, int ticks) {
        if (s.releasing) {
            sustainRelease(s);
            return true;
        }
        if (s.cooldowns[4] > now(s.owner)) return false;
        int charge = config().releaseChargeTicks.get();
        if (ticks == 1) {
            sound(s, TensuraSoundEvents.CAST_WIND.get(), s.owner.position(), 0.8f, 0.55f);
            effect(s, 41, s.owner.position(), s.owner.position(), 1.5f,
                    Math.min(72_000, charge), s.owner.getId());
        }
        if (ticks < charge) return true;
        effect(s, 41, s.owner.position(), s.owner.position(), 1.5f, 0, s.owner.getId());
        return startRelease(s);
    }

    /**
     * Starting pays releaseCost and forces concealment off. RevealUntil is then overwritten with
     * now plus revealLock seconds.
     */
    private static boolean startRelease(State s) {
        if (!pay(s.owner, moveCost(s.owner, config().releaseCost.get(), false))) return false;
        conceal(s.owner, s.instance, false);
        // Concealment stays locked while the release lasts.
        s.instance.getOrCreateTag().putLong("RevealUntil",
                now(s.owner) + config().revealLock.get() * 20L);
        s.instance.markDirty();
        s.releasing = true;
        s.releaseStarted = now(s.owner);
        applyRelease(s);
        sound(s, TensuraSoundEvents.COERCION.get(), s.owner.position(), 2, 0.65f);
        effect(s, 7, s.owner.position(), s.owner.position(),
                (float) config().releaseRadius.get().doubleValue(), 35);
        effect(s, 62, s.owner.position(), s.owner.position(),
                (float) config().releaseRadius.get().doubleValue(), 30, s.owner.getId());
        castMove(s);
        return true;
    }

    /**
     * Every 20 ticks of a running release, the reveal lock is pushed forward and applyRelease hits
     * everyone in range again; the sound plays every 40 ticks. Tick 0 is skipped because
     * startRelease already applied it.
     */
    private static void sustainRelease(State s) {
        long held = now(s.owner) - s.releaseStarted;
        if (held <= 0 || held % 20 != 0) return;
        s.instance.getOrCreateTag().putLong("RevealUntil",
                now(s.owner) + config().revealLock.get() * 20L);
        s.instance.markDirty();
        applyRelease(s);
        effect(s, 62, s.owner.position(), s.owner.position(),
                (float) config().releaseRadius.get().doubleValue(), 30, s.owner.getId());
        if (held % 40 == 0) {
            sound(s, TensuraSoundEvents.COERCION.get(), s.owner.position(), 1.1f, 0.55f);
        }
    }

    /**
     * Enemies of lower rank, by EwigkeitRules.rank of maximum EP, get fear and a 60-tick stun.
     * Equal or higher ranks only have their magic resistance lowered by releaseResistance for 60
     * ticks.
     */
    private static void applyRelease(State s) {
        int rank = EwigkeitRules.rank(EnergyHelper.getMaxEP(s.owner));
        for (LivingEntity e : nearby(s.owner, s.owner.position(),
                config().releaseRadius.get(), false)) {
            if (EwigkeitRules.rank(EnergyHelper.getMaxEP(e)) < rank) {
                ((EwigkeitSkill) s.instance.getSkill()).addEffect(e, s.instance, 4,
                        s.owner, TensuraMobEffects.getReference(TensuraMobEffects.FEAR), 60, 0);
                stun(e, 60);
                effect(s, 48, e.position(), e.position(), 1.1f, 22, e.getId());
            } else {
                weaken(e, config().releaseResistance.get(), 60);
            }
        }
    }

    /**
     * Ending a release locks concealment for a full revealLock from now and cools slot 4 down for
     * the same number of seconds.
     */
    private static void endRelease(State s) {
        if (!s.releasing) return;
        s.releasing = false;
        s.instance.getOrCreateTag().putLong("RevealUntil",
                now(s.owner) + config().revealLock.get() * 20L);
        s.instance.markDirty();
        cooldown(s, 4, config().revealLock.get());
        effect(s, 62, s.owner.position(), s.owner.position(),
                (float) config().releaseRadius.get().doubleValue(), 0, s.owner.getId());
        effect(s, 26, s.owner.position(), s.owner.position(), 1.2f, 18, s.owner.getId());
    }

    /**
     * Stores the cooldown end tick for the slot and persists it as "Cooldown"+action, so a rebuilt
     * State reloads it. The visible slot, action modulo 8, is updated only when the slot belongs
     * to the current form. Example: lightning uses slot 10, which shows on visible slot 2 in the
     * mirror form.
     */
    private static void cooldown(State s, int action, int seconds) {
        s.cooldowns[action] = now(s.owner) + seconds * 20L;
        if ((action >= 8) == mirror(s.instance)) {
            s.instance.setCoolDown(seconds, action % 8);
        }
        s.instance.getOrCreateTag().putLong("Cooldown" + action, s.cooldowns[action]);
        s.instance.markDirty();
    }

    /**
     * Returns enemies (allies false) or allies (allies true) within a true sphere around center,
     * nearest first and cut to maxNearbyTargets. The box query is only a coarse filter; the
     * squared-distance test makes the area round. Since allied(owner, owner) holds, the owner
     * appears only in ally lists.
     */
    private static List<LivingEntity> nearby(LivingEntity owner, Vec3 center, double radius,
                                             boolean allies) {
        return owner.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius),
                e -> e.isAlive()
                        && !e.isSpectator()
                        && e.distanceToSqr(center) <= radius * radius
                        && allied(owner, e) == allies).stream()
                .sorted(Comparator.comparingDouble(e -> e.distanceToSqr(center)))
                .limit(config().maxNearbyTargets.get())
                .toList();
    }

    /**
     * Returns the nearest non-allied entity crossing the look ray, or null. The ray is first cut
     * at the first block hit, so entities behind walls are ignored. Entity boxes are inflated by
     * 0.3 to make aiming easier.
     */
    private static LivingEntity target(LivingEntity owner, double range) {
        Vec3 start = owner.getEyePosition();
        Vec3 end = start.add(owner.getLookAngle().scale(range));
        BlockHitResult block = owner.level().clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        end = block.getLocation();
        Vec3 stop = end;
        return owner.level().getEntitiesOfClass(LivingEntity.class,
                        owner.getBoundingBox().expandTowards(stop.subtract(start)).inflate(1),
                        e -> e.isAlive() && !allied(owner, e) && !e.isSpectator()).stream()
                .filter(e -> e.getBoundingBox().inflate(0.3).clip(start, stop).isPresent())
                .min(Comparator.comparingDouble(e -> e.distanceToSqr(owner)))
                .orElse(null);
    }

    /**
     * Aim point: half a block above a found target's feet, otherwise the first block hit along the
     * look, or the ray's end when no block is hit.
     */
    private static Vec3 aim(LivingEntity owner, double range) {
        LivingEntity target = target(owner, range);
        return target != null
                ? target.position().add(0, 0.5, 0)
                : owner.level().clip(new ClipContext(owner.getEyePosition(),
                        owner.getEyePosition().add(owner.getLookAngle().scale(range)),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)).getLocation();
    }

    /**
     * Untracked beam with nothing prepaid, used by the barrage and by serverTick's queued shots.
     */
    private static boolean zoltraak(State s, double power, boolean tracking) {
        return zoltraak(s, power, tracking, 0);
    }

    /**
     * Fires one Zoltraak beam from the muzzle. {@code prepaid} power was already paid while
     * charging, so only the remainder is charged here.
     */
    private static boolean zoltraak(State s, double power, boolean tracking, double prepaid) {
        LivingEntity owner = s.owner;
        // Only the unpaid part is charged, as zoltraakCost times owed, passed through moveCost.
        // Example: power 0.4 with nothing prepaid owes 0.4 units.
        double owed = Math.max(0, power - prepaid);
        if (owed > 0 && !pay(owner, moveCost(owner, config().zoltraakCost.get() * owed, false))) {
            return false;
        }
        LivingEntity enemy = target(owner, config().zoltraakRange.get());
        // When tracking and the ray finds nobody, the visible enemy best aligned with the look is
        // used, with no cone limit.
        if (tracking && enemy == null) {
            enemy = nearby(owner, owner.position(), config().zoltraakRange.get(), false).stream()
                    .filter(owner::hasLineOfSight)
                    .max(Comparator.comparingDouble(other -> other.position()
                            .subtract(owner.position()).normalize().dot(owner.getLookAngle())))
                    .orElse(null);
        }
        // A tracking beam plays its sound only on game ticks divisible by 12, so a continuous beam
        // sounds at most once every 12 ticks.
        if (!tracking || now(owner) % 12 == 0) {
            sound(s, TensuraSoundEvents.BLOOD_RAY.get(), owner.position(), 0.65f, 1.6f);
        }
        Vec3 start = owner.getEyePosition();
        Vec3 end = enemy != null
                ? enemy.getEyePosition()
                : aim(owner, config().zoltraakRange.get());
        // The beam is cut at the first block between the eyes and the end point, so an enemy
        // behind a wall is not reached.
        if (owner.level().clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner))
                .getType() == HitResult.Type.BLOCK) {
            end = owner.level().clip(new ClipContext(start, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)).getLocation();
        }
        Vec3 finish = end;
        // Damage is base damage plus maximum magicules times zoltraakMagiculeScale, times power.
        // Every non-allied entity whose box, inflated by reach, meets the beam is hit. Example:
        // power 1 gives reach max(0.2, 0.2) = 0.2; power 10 gives max(0.2 + 1.08, 0.83) = 1.28.
        float damage = (float) ((config().zoltraakDamage.get()
                + EnergyHelper.getMaxMagicule(owner)
                * config().zoltraakMagiculeScale.get()) * power);
        double reach = Math.max(0.2 + Math.min(6, Math.max(0, power - 1) * 0.12),
                0.13 + power * 0.07);
        for (LivingEntity e : owner.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(start, finish).inflate(1 + reach),
                other -> other.isAlive() && !allied(owner, other))) {
            if (e.getBoundingBox().inflate(reach).clip(start, finish).isPresent()) {
                hit(s, e, damage, config().zoltraakPenetration.get(),
                        TensuraDamageTypes.BULLET_MAGIC, false);
            }
        }
        // Queued shots and low-power barrage shots start from barrageOrigin; everything else
        // starts from the muzzle.
        boolean barrage = s.rapid > 0 || (s.barrage && power < 1);
        Vec3 visualStart = barrage ? barrageOrigin(s) : muzzle(owner);
        s.lastBeamEnd = finish;
        // Eases the visual scale for large powers: linear up to 6, then 1.8 per doubling. Example:
        // power 12 gives 6 + 1.8 = 7.8, while power 3 stays 3.
        double eased = Math.min(power, 6)
                + 1.8 * Math.log(Math.max(1, power / 6)) / Math.log(2);
        boolean cinematic = !tracking && !barrage
                && power >= config().zoltraakMassivePower.get();
        // Only the massive shot keeps the long cinematic beam.
        double seconds = cinematic
                ? 9.5
                : Math.min(0.40, start.distanceTo(finish) / 480)
                + 0.4 + 0.2 * eased
                + (power >= 1.5 ? 1 + 0.25 * eased : 0);
        // A non-cinematic life is up to 0.4 s for distance (1 s per 480 blocks), plus 0.4, plus
        // 0.2·eased, plus 1 + 0.25·eased from power 1.5 upward. Example: power 1 over 48 blocks
        // gives 0.1 + 0.4 + 0.2 = 0.7 s, sent as 14 ticks. The kind depends on tracking, barrage
        // or a plain shot, and the last value flags the cinematic beam.
        effect(s, tracking ? 14 : (barrage ? 13 : 0), visualStart, finish,
                (float) Math.min(256, 0.13 + power * 0.07),
                (int) Math.min(72_000, Math.ceil(seconds * 20)),
                cinematic ? 1 : 0);
        castMove(s);
        return true;
    }

    /**
     * Analyses the enemy on the crosshair within analysisRange; blocked targets are refused before
     * anything is paid. Outside the own domain the analysis runs for analysisSeconds and
     * serverTick finishes it. Inside the own domain it finishes at once. Either way slot 2 cools
     * down.
     */
    private static void analysis(State s) {
        LivingEntity e = target(s.owner, config().analysisRange.get());
        if (e == null || blocksAnalysis(s.owner, e)) {
            message(s.owner, "analysis_blocked");
            return;
        }
        if (!pay(s.owner, moveCost(s.owner, config().analysisCost.get(), false))) return;
        s.analysisTarget = e;
        s.analysisUntil = now(s.owner) + (ownDomain(s.owner)
                ? 0 : config().analysisSeconds.get() * 20L);
        s.analysisActive = true;
        effect(s, ownDomain(s.owner) ? 45 : 9, e.position(), e.position(), 1,
                ownDomain(s.owner) ? 8 : config().analysisSeconds.get() * 20,
                e.getId());
        if (ownDomain(s.owner)) finishAnalysis(s);
        cooldown(s, 2, config().analysisCooldown.get());
    }

    /**
     * Reports only if the target is still alive, visible, in range and not blocking analysis. The
     * figures go through perceivedMagicule, so a concealed target still shows reduced values.
     * Inside the own domain, every mode of each learned magic, up to 32 per spell, is observed as
     * a domain observation. That learns it at once, subject to the library limit.
     */
    private static void finishAnalysis(State s) {
        LivingEntity target = s.analysisTarget;
        s.analysisActive = false;
        if (!alive(target) || !s.owner.hasLineOfSight(target)
                || s.owner.distanceToSqr(target)
                > config().analysisRange.get() * config().analysisRange.get()
                // A target that now blocks analysis yields no result.
                || blocksAnalysis(s.owner, target)) return;
        double real = TensuraStorages.getExistenceFrom(target).getMagicule();
        effect(s, 39, target.position(), s.owner.getEyePosition(), 1.1f,
                18, target.getId());
        message(s.owner, "analysis_result", target.getDisplayName(),
                Math.round(perceivedMagicule(s.owner, target, real)),
                Math.round(perceivedMagicule(s.owner, target, EnergyHelper.getMaxMagicule(target))));
        for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (skill.isToggled()) {
                message(s.owner, "active_skill", skill.getSkill().getName());
            }
            if (ownDomain(s.owner) && skill.getSkill() instanceof Magic) {
                for (int mode = 0; mode < Math.min(skill.getModes(), 32); mode++) {
                    observe(s, skill, mode, false, true);
                }
            }
        }
        message(s.owner, "resistance_result",
                target.getAttributeValue(TensuraAttributes.MAGIC_RESISTANCE),
                target.getAttributeValue(TensuraAttributes.PHYSICAL_BARRIER),
                target.getAttributeValue(TensuraAttributes.LIGHT_RESISTANCE),
                target.getAttributeValue(TensuraAttributes.SPACE_RESISTANCE));
    }

    /**
     * The null player argument means every nearby player hears the sound, the owner included.
     */
    private static void sound(State s, SoundEvent sound, Vec3 point, float volume, float pitch) {
        s.owner.level().playSound(null, point.x, point.y, point.z,
                sound, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * Records an element for the owner and shows its visual on the owner.
     */
    private static void element(State s, int element) {
        element(s, element, s.owner);
    }

    /**
     * Records that element 0, 1 or 2 was used now and starts its buff for elementBuffSeconds. When
     * EwigkeitRules.convergence accepts the recorded times for convergenceWindow, convergence
     * starts. All times then reset to -1, so the same casts cannot trigger it twice.
     */
    private static void element(State s, int element, LivingEntity caster) {
        effect(s, 28 + element, caster.position(), caster.position(), 1.3f,
                Math.min(72_000, config().elementBuffSeconds.get() * 20), caster.getId());
        long now = now(s.owner);
        s.elementAt[element] = now;
        s.elementUntil[element] = now + config().elementBuffSeconds.get() * 20L;
        if (EwigkeitRules.convergence(now, s.elementAt, config().convergenceWindow.get() * 20)) {
            s.convergenceUntil = now + config().convergenceSeconds.get() * 20L;
            Arrays.fill(s.elementAt, -1);
            effect(s, 57, s.owner.position(), s.owner.position(), 2.5f,
                    config().convergenceSeconds.get() * 20, s.owner.getId());
            message(s.owner, "convergence");
        }
    }

    // ---- Mirror moves: black hole, lightning, golem, copy and feint ----

    private static void hole(State s, Vec3 center) {
        // Each owner has at most one black hole. A new one replaces the old, whose visual is
        // resent with life 0.
        if (s.hole != null) {
            effect(s, 1, s.hole, s.hole, (float) config().holeRadius.get().doubleValue(), 0);
        }
        sound(s, TensuraSoundEvents.CAST_SPACE.get(), center, 1.3f, 0.65f);
        s.hole = center;
        s.holeUntil = now(s.owner) + config().holeSeconds.get() * 20L;
        effect(s, 1, center, center, (float) config().holeRadius.get().doubleValue(),
                config().holeSeconds.get() * 20);
        castMove(s);
    }

    /**
     * Collapsing ends the hole at once. Each enemy in its radius takes holeCollapseDamage scaled
     * down with distance, never below 20 %; half the radius away gives 50 %. Enemies are then
     * thrown away from the centre and up by 0.4: those in the outer 40 % of the radius with 1.4,
     * inner ones with 0.4.
     */
    private static void collapse(State s) {
        Vec3 center = s.hole;
        if (center == null) return;
        for (LivingEntity enemy : nearby(s.owner, center, config().holeRadius.get(), false)) {
            double distance = enemy.position().distanceTo(center);
            hit(s, enemy, (float) (config().holeCollapseDamage.get()
                    * Math.max(0.2, 1 - distance / config().holeRadius.get())),
                    0, TensuraDamageTypes.GRAVITY_PRESS, false);
            Vec3 force = enemy.position().subtract(center).normalize()
                    .scale(distance > config().holeRadius.get() * 0.6 ? 1.4 : 0.4)
                    .add(0, 0.4, 0);
            enemy.setDeltaMovement(enemy.getDeltaMovement().add(force));
            enemy.hurtMarked = true;
        }
        effect(s, 1, center, center, (float) config().holeRadius.get().doubleValue(), 0);
        effect(s, 16, center, center, (float) config().holeRadius.get().doubleValue(), 32);
        s.hole = null;
    }

    /**
     * Strikes up to lightningTargets enemies around the owner, or with bolt one enemy on the
     * crosshair. Without a target, or when payment fails, nothing happens and no cooldown starts.
     */
    private static void lightning(State s, boolean bolt) {
        List<LivingEntity> candidates = nearby(s.owner, s.owner.position(),
                config().lightningRadius.get(), false);
        ArrayList<LivingEntity> ordered = new ArrayList<>(candidates);
        // The stable sort keeps nearest-first order but moves enemies inside the black hole to the
        // front, so they are struck first.
        ordered.sort(Comparator.comparingInt(other -> s.hole != null
                && other.distanceToSqr(s.hole)
                <= config().holeRadius.get() * config().holeRadius.get() ? 0 : 1));
        if (bolt) {
            LivingEntity aim = target(s.owner, config().lightningRadius.get());
            if (aim == null) {
                message(s.owner, "no_target");
                return;
            }
            ordered = new ArrayList<>(List.of(aim));
        }
        if (ordered.isEmpty()) {
            message(s.owner, "no_target");
            return;
        }
        if (!pay(s.owner, moveCost(s.owner, config().lightningCost.get(), true))) return;

        sound(s, TensuraSoundEvents.CAST_LIGHTNING.get(), s.owner.position(), 1.3f,
                bolt ? 1.35f : 0.85f);
        Set<UUID> hit = new HashSet<>();
        for (LivingEntity e : ordered.subList(0,
                Math.min(bolt ? 1 : config().lightningTargets.get(), ordered.size()))) {
            // Forced strikes go through hit as guaranteed and cancel auto-dodge. Every target
            // inside the black hole is forced, bolt or not.
            boolean forced = (s.hole != null
                    && e.distanceToSqr(s.hole)
                    <= config().holeRadius.get() * config().holeRadius.get())
                    // A bolt cannot be dodged by a target that is not faster than the caster.
                    || bolt && s.owner.getAttributeValue(Attributes.MOVEMENT_SPEED)
                    >= e.getAttributeValue(Attributes.MOVEMENT_SPEED);
            hit(s, e, (float) config().lightningDamage.get().doubleValue(),
                    config().lightningPenetration.get(),
                    TensuraDamageTypes.LIGHTNING_ELEMENTAL, forced);
            hit.add(e.getUUID());
            effect(s, bolt ? 15 : 4, bolt
                            ? s.owner.getEyePosition().add(s.owner.getLookAngle().scale(0.55))
                            : e.position().add(0, 14, 0),
                    e.getEyePosition(), bolt ? 0.23f : 0.32f, 16);
            if (s.hole != null
                    && e.distanceToSqr(s.hole)
                    <= config().holeRadius.get() * config().holeRadius.get()) {
                effect(s, 50, s.hole, e.position(), (float) config().holeRadius.get().doubleValue(), 22);
            }
            // Each strike can chain to the nearest other candidate within 8 blocks (squared 64)
            // not yet hit, for lightningChain times the damage. The hit set stops anyone being
            // struck twice in one cast.
            LivingEntity chain = candidates.stream()
                    .filter(c -> c != e && !hit.contains(c.getUUID())
                            && c.distanceToSqr(e) <= 64)
                    .min(Comparator.comparingDouble(c -> c.distanceToSqr(e)))
                    .orElse(null);
            if (chain != null) {
                hit(s, chain, (float) (config().lightningDamage.get()
                        * config().lightningChain.get()), config().lightningPenetration.get(),
                        TensuraDamageTypes.LIGHTNING_ELEMENTAL, false);
                effect(s, 49, e.getEyePosition(), chain.getEyePosition(), 0.18f, 12);
                hit.add(chain.getUUID());
            }
        }
        // After the strikes, element 1 is recorded and slot 10 cools down.
        element(s, 1);
        castMove(s);
        cooldown(s, 10, config().lightningCooldown.get());
    }

    /**
     * The golem is an iron golem with its AI off; tickConstructs moves it and attacks with it.
     */
    private static void golem(State s) {
        sound(s, TensuraSoundEvents.CAST_EARTH.get(), s.owner.position(), 1.3f, 0.65f);
        IronGolem golem = EntityType.IRON_GOLEM.create(s.owner.level());
        if (golem == null) return;
        configureConstruct(golem, s, 0, config().golemSeconds.get(),
                config().golemHP.get());
        s.golem = golem;
        effect(s, 5, golem.position(), golem.position(), 2.5f, 25, golem.getId());
        castMove(s);
    }

    /**
     * Spawns a construct in front of the owner and marks it. The look is scaled by 2 horizontally
     * without normalising, so the spawn point is closer when looking up or down. EwigkeitOwner,
     * EwigkeitKind and EwigkeitUntil drive construct, copyOf, expireConstruct and tickConstructs.
     * The UUID stored on the skill lets expireConstruct reject stale entities.
     */
    private static void configureConstruct(Mob mob, State s, int kind, int seconds,
                                           double health) {
        Vec3 pos = s.owner.position().add(s.owner.getLookAngle().multiply(2, 0, 2));
        mob.moveTo(pos.x, pos.y, pos.z, s.owner.getYRot(), 0);
        mob.setNoAi(true);
        mob.setSilent(true);
        mob.setPersistenceRequired();
        mob.setCanPickUpLoot(false);
        AttributeInstance hp = mob.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) hp.setBaseValue(health);
        mob.setHealth((float) health);
        CompoundTag tag = mob.getPersistentData();
        tag.putUUID("EwigkeitOwner", s.owner.getUUID());
        tag.putInt("EwigkeitKind", kind);
        tag.putLong("EwigkeitUntil", now(s.owner) + seconds * 20L);
        TensuraStorages.getExistenceFrom(mob).setSummoner(s.owner.getUUID());
        TensuraStorages.getExistenceFrom(mob).markDirty();
        if (kind == 1) {
            // The copy is concealed like its owner.
            modifier(mob, TensuraAttributes.PRESENCE_CONCEALMENT, "concealment",
                    s.owner.getAttributeValue(TensuraAttributes.PRESENCE_SENSE) + 1,
                    AttributeModifier.Operation.ADD_VALUE);
        }
        mob.setCustomName(Component.translatable(kind == 0
                        ? "tensuramoreskills.ewigkeit.golem"
                        : "tensuramoreskills.ewigkeit.copy",
                s.owner.getDisplayName()));
        s.instance.getOrCreateTag().putUUID(kind == 0 ? "GolemEntity" : "MirrorEntity", mob.getUUID());
        s.instance.markDirty();
        s.owner.level().addFreshEntity(mob);
    }

    /**
     * Hits and slows every enemy around the golem, then removes it. press only calls this while
     * the golem is alive.
     */
    private static void detonate(State s) {
        Vec3 pos = s.golem.position();
        for (LivingEntity e : nearby(s.owner, pos, config().golemBlastRadius.get(), false)) {
            hit(s, e, (float) config().golemBlastDamage.get().doubleValue(),
                    0, TensuraDamageTypes.EARTH_ELEMENTAL, false);
            slow(e, 60);
        }
        effect(s, 17, pos, pos, (float) config().golemBlastRadius.get().doubleValue(), 32);
        s.golem.discard();
        s.golem = null;
    }

    /**
     * Move cost and reserve are paid in one step, and both are given back if the entity cannot be
     * created. Example: 5,000 magicules with fraction 0.2 reserves 1,000. The copy's maximum
     * magicules become that fraction of the owner's maximum, and it starts holding the reserve.
     */
    private static void summonCopy(State s) {
        // The copy takes a share of the owner's current magicules as its budget.
        double reserve = TensuraStorages.getExistenceFrom(s.owner).getMagicule()
                * config().mirrorMagiculeFraction.get();
        double cost = moveCost(s.owner, config().mirrorCost.get(), false);
        if (!pay(s.owner, cost + reserve)) return;
        Husk copy = EntityType.HUSK.create(s.owner.level());
        if (copy == null) {
            EnergyHelper.gainMagicule(s.owner, cost + reserve, EnergyHelper.GainType.NORMAL);
            return;
        }
        configureConstruct(copy, s, 1, config().mirrorSeconds.get(), s.owner.getMaxHealth());
        s.copy = copy;
        s.copyBudget = reserve;
        s.copyReserve = reserve;
        // The copy works on a snapshot of the library.
        s.copySkill = ManasSkillInstance.fromNBT(s.instance.toNBT());
        AttributeInstance mp = copy.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (mp != null) mp.setBaseValue(EnergyHelper.getMaxMagicule(s.owner)
                * config().mirrorMagiculeFraction.get());
        TensuraStorages.getExistenceFrom(copy).setMagicule(reserve);
        TensuraStorages.getExistenceFrom(copy).markDirty();
        // Reserve and budget are kept both on the owner's tag and on the copy, so dismiss and
        // expireConstruct still work after a State rebuild or a reload.
        s.instance.getOrCreateTag().putLong("MirrorUntil",
                now(s.owner) + config().mirrorSeconds.get() * 20L);
        s.instance.getOrCreateTag().putDouble("MirrorReserve", reserve);
        s.instance.getOrCreateTag().putDouble("MirrorBudget", reserve);
        s.instance.markDirty();
        copy.getPersistentData().putDouble("EwigkeitBudget", reserve);
        copy.getPersistentData().put("EwigkeitLibrary", s.instance.toNBT());
        effect(s, 6, copy.position(), copy.position(), 1, 25, copy.getId());
        cooldown(s, 12, config().mirrorCooldown.get());
    }

    /**
     * Ends the copy. If the copy is already gone, the refund comes from the tag values, only while
     * MirrorUntil lies ahead and unless the copy died with zero health. If it is alive, the refund
     * uses what remains of its own magicules. EwigkeitRules.refund computes the amount in both
     * cases, and all Mirror keys are removed.
     */
    private static void dismiss(State s, boolean refund) {
        if (!alive(s.copy)) {
            CompoundTag tag = s.instance.getOrCreateTag();
            if (refund && tag.hasUUID("MirrorEntity")
                    && tag.getLong("MirrorUntil") > now(s.owner)
                    && (s.copy == null || s.copy.getHealth() > 0)) {
                EnergyHelper.gainMagicule(s.owner, EwigkeitRules.refund(tag.getDouble("MirrorReserve"),
                                tag.getDouble("MirrorBudget")),
                        EnergyHelper.GainType.NORMAL);
            }
            tag.remove("MirrorEntity");
            tag.remove("MirrorUntil");
            tag.remove("MirrorBudget");
            tag.remove("MirrorReserve");
            s.instance.markDirty();
            s.copy = null;
            s.copyBudget = 0;
            return;
        }
        effect(s, 18, s.copy.position(), s.owner.getEyePosition(), 1.2f, 28);
        if (refund) {
            EnergyHelper.gainMagicule(s.owner, EwigkeitRules.refund(
                    s.copyReserve, TensuraStorages.getExistenceFrom(s.copy).getMagicule()),
                    EnergyHelper.GainType.NORMAL);
        }
        s.copy.discard();
        s.copy = null;
        s.copyBudget = 0;
        s.instance.getOrCreateTag().remove("MirrorEntity");
        s.instance.getOrCreateTag().remove("MirrorUntil");
        s.instance.getOrCreateTag().remove("MirrorBudget");
        s.instance.getOrCreateTag().remove("MirrorReserve");
        s.instance.markDirty();
    }

    /**
     * Pays once. Each enemy in range that is not feint-immune has its magic resistance lowered by
     * feintResistance for feintSeconds, is stunned for 20 ticks, and becomes immune for
     * feintImmunitySeconds.
     */
    private static void feint(State s) {
        if (!pay(s.owner, moveCost(s.owner, config().feintCost.get(), false))) return;
        for (LivingEntity e : nearby(s.owner, s.owner.position(), config().feintRadius.get(), false)) {
            Status status = status(e);
            if (status.feintReadyAt > now(e)) continue;
            status.feintReadyAt = now(e) + config().feintImmunitySeconds.get() * 20L;
            weaken(e, config().feintResistance.get(), config().feintSeconds.get() * 20);
            stun(e, 20);
            effect(s, 48, e.position(), e.position(), 1, 20, e.getId());
        }
        effect(s, 19, s.owner.position(), s.owner.position(),
                (float) config().feintRadius.get().doubleValue(), 35);
        cooldown(s, 13, config().feintCooldown.get());
    }

    /**
     * The final reveal needs an enemy on the crosshair within holeRange and pays finalCost as an
     * elemental move. Concealment is read before paying, so the damage can use the perfectOutput
     * ratio through EwigkeitRules.reveal when the owner was hidden.
     */
    private static void reveal(State s, boolean finalReveal) {
        int action = finalReveal ? 14 : 4;
        if (s.cooldowns[action] > now(s.owner)) return;
        LivingEntity enemy = finalReveal
                ? target(s.owner, config().holeRange.get()) : null;
        if (finalReveal && enemy == null) {
            message(s.owner, "no_target");
            return;
        }
        boolean hidden = s.concealed;
        if (!pay(s.owner, moveCost(s.owner, finalReveal
                ? config().finalCost.get() : config().releaseCost.get(), finalReveal))) return;
        conceal(s.owner, s.instance, false);
        s.instance.getOrCreateTag().putLong("RevealUntil",
                now(s.owner) + config().revealLock.get() * 20L);
        s.instance.markDirty();
        // Fires all three elements at one target. A black hole opens at its feet with element 0, a
        // guaranteed lightning hit follows with element 1, and a golem is placed beside it with
        // element 2. All three are recorded in the same tick before EwigkeitRules.convergence is
        // asked.
        if (finalReveal) {
            hole(s, enemy.position());
            element(s, 0);
            hit(s, enemy, (float) (config().finalDamage.get() * EwigkeitRules.reveal(
                            hidden ? config().perfectOutput.get() : 1,
                            config().finalUnderestimateCap.get())),
                    config().lightningPenetration.get(),
                    TensuraDamageTypes.LIGHTNING_ELEMENTAL, true);
            effect(s, 20, s.owner.getEyePosition(), enemy.position(),
                    (float) config().holeRadius.get().doubleValue(), 65, enemy.getId());
            element(s, 1);
            if (!alive(s.golem)) golem(s);
            if (alive(s.golem)) {
                s.golem.setPos(enemy.position().add(1.5, 0, 0));
                stun(enemy, 60);
            }
            element(s, 2);
            cooldown(s, action, config().finalCooldown.get());
        } else {
            int rank = EwigkeitRules.rank(EnergyHelper.getMaxEP(s.owner));
            for (LivingEntity e : nearby(s.owner, s.owner.position(), config().releaseRadius.get(), false)) {
                if (EwigkeitRules.rank(EnergyHelper.getMaxEP(e)) < rank) {
                    ((EwigkeitSkill) s.instance.getSkill()).addEffect(e, s.instance, 4,
                            s.owner, TensuraMobEffects.getReference(TensuraMobEffects.FEAR), 60, 0);
                    stun(e, 60);
                    effect(s, 48, e.position(), e.position(), 1.1f, 22, e.getId());
                } else {
                    weaken(e, config().releaseResistance.get(), 60);
                }
            }
            cooldown(s, action, config().revealLock.get());
        }
        sound(s, TensuraSoundEvents.COERCION.get(), s.owner.position(), 2, 0.65f);
        effect(s, 7, s.owner.position(), s.owner.position(),
                (float) config().releaseRadius.get().doubleValue(), 35);
        castMove(s);
    }

    /**
     * Opening needs no domain open or pending, full bloom, a server player, and
     * EwigkeitDomain.available. domainCost is paid as is, without moveCost, and is refunded if
     * EwigkeitDomain.open fails. Success spends the whole bloom. domainSpent stays 0 for owners
     * with infinite materials, so later refunds never grant magicules that were not paid.
     */
    private static void domain(State s) {
        if (s.domainUntil > now(s.owner) || EwigkeitDomain.pending(s.owner)) return;
        if (s.bloom < 100) {
            message(s.owner, "bloom", Math.round(s.bloom));
            return;
        }
        if (!(s.owner instanceof ServerPlayer player)
                || !EwigkeitDomain.available(player)) {
            message(s.owner, "domain_unavailable");
            return;
        }
        double spent = config().domainCost.get();
        if (!pay(s.owner, spent)) return;
        double radius = config().domainRadius.get();
        int duration = config().domainSeconds.get() * 20;
        if (!EwigkeitDomain.open(player, radius, 56, duration)) {
            EnergyHelper.gainMagicule(s.owner, spent, EnergyHelper.GainType.NORMAL);
            message(s.owner, "domain_unavailable");
            return;
        }
        Vec3 origin = s.owner.position();
        s.bloom = 0;
        s.instance.getOrCreateTag().putDouble("Bloom", 0);
        s.instance.markDirty();
        s.fieldLastHeld = -100;
        s.fieldHeld = false;
        s.domainSpent = s.owner.hasInfiniteMaterials() ? 0 : spent;
        effect(s, 2, origin, origin, (float) config().fieldRadius.get().doubleValue(), 0, s.owner.getId());
        effect(s, 10, origin, origin, (float) radius, duration + 56 + 40, 1);
        effect(s, 58, origin, origin.add(s.owner.getLookAngle()),
                (float) radius, 150, s.owner.getId());
        sound(s, TensuraSoundEvents.CAST_SPACE.get(), origin, 2.4f, 0.5f);
        cooldown(s, 6, config().domainCooldown.get());
    }

    /**
     * Called when the owner enters the opened domain. The State's level is updated to the owner's
     * new level, so state and serverTick do not discard the State as having moved. The hole and
     * echo end, timers start from now, and the visuals resume at the elapsed age. The golem and
     * copy are replaced by what EwigkeitDomain.member returns.
     */
    public static void enteredDomain(ServerPlayer owner, Vec3 center, long elapsed) {
        State s = OWNERS.get(owner.getUUID());
        if (s == null) {
            EwigkeitDomain.close(owner);
            return;
        }
        if (s.hole != null) {
            effect(s, 1, s.hole, s.hole, (float) config().holeRadius.get().doubleValue(), 0);
            s.hole = null;
        }
        if (s.echoUntil > now(owner)) {
            effect(s, 3, s.echoCenter, s.echoCenter,
                    (float) config().echoRadius.get().doubleValue(), 0);
            s.echoUntil = 0;
        }
        s.level = owner.level();
        s.domainCenter = center;
        s.domainUntil = now(owner) + config().domainSeconds.get() * 20L;
        s.domainVisualStarted = now(owner) - elapsed;
        s.flowers = 0;
        s.storms = 0;
        // Entering the domain readies the first-hit protection again.
        if (s.concealed) s.firstHitReadyAt = now(owner);
        effect(s, 12, owner.position(), owner.position(),
                (float) (mirror(s.instance)
                        ? config().perfectOutput.get()
                        : config().suppressedOutput.get()).doubleValue(),
                s.concealed ? 60 : 0, mirror(s.instance) ? 1 : 0);
        s.golem = EwigkeitDomain.member(owner, s.golem);
        s.copy = EwigkeitDomain.member(owner, s.copy);
        int age = (int) Math.min(72_000, elapsed);
        float radius = (float) config().domainRadius.get().doubleValue();
        effect(s, 10, center, center, radius,
                (int) Math.max(1, s.domainUntil - now(owner)), 0, age);
        if (age < 150) {
            effect(s, 58, center, center.add(owner.getLookAngle()), radius,
                    150 - age, owner.getId(), age);
        }
    }

    /**
     * Keeps the State attached after the owner leaves the domain level, for the same reason as in
     * enteredDomain.
     */
    public static void leftDomain(ServerPlayer owner) {
        State s = OWNERS.get(owner.getUUID());
        if (s != null) s.level = owner.level();
    }

    /**
     * Undoes an open: the full cost is given back, the domain closes without the partial refund,
     * its cooldown is cleared and full bloom is restored.
     */
    public static void abortDomain(ServerPlayer owner) {
        State s = OWNERS.get(owner.getUUID());
        if (s == null) return;
        EnergyHelper.gainMagicule(owner, s.domainSpent, EnergyHelper.GainType.NORMAL);
        effect(s, 58, owner.position(), owner.position(),
                (float) config().domainRadius.get().doubleValue(), 0, owner.getId());
        s.domainSpent = 0;
        close(s, false);
        cooldown(s, 6, 0);
        s.bloom = 100;
    }

    /**
     * Closing spends the collected flowers: a petal storm while storms remain, otherwise only the
     * storm visual. A refunding close returns closeRefund times the cost paid.
     * EwigkeitDomain.closeLater is asked to finish 24 ticks later.
     */
    private static void close(State s, boolean refund) {
        if (s.domainCenter == null) return;
        float radius = (float) config().domainRadius.get().doubleValue();
        effect(s, 22, s.domainCenter, s.domainCenter, radius, 40);
        if (refund) effect(s, 47, s.domainCenter, s.owner.getEyePosition(), 1.1f, 30);
        if (s.flowers > 0 && s.storms < config().maxStorms.get()) {
            petals(s);
            s.storms++;
        } else if (s.flowers > 0) {
            effect(s, 11, s.domainCenter, s.domainCenter, radius, 35);
        }
        if (refund) {
            EnergyHelper.gainMagicule(s.owner, s.domainSpent * config().closeRefund.get(),
                    EnergyHelper.GainType.NORMAL);
        }
        effect(s, 10, s.domainCenter, s.domainCenter, radius, 0);
        s.domainUntil = 0;
        s.domainCenter = null;
        s.domainSpent = 0;
        s.flowers = 0;
        EwigkeitDomain.closeLater(s.owner, 24);
    }

    /**
     * Returns the first State whose open domain, in the same level, covers the entity and whose
     * owner counts it as allied; the owner itself counts. Always null on the client.
     */
    private static State domainFor(LivingEntity entity) {
        if (entity.level().isClientSide) return null;
        for (State state : OWNERS.values()) {
            if (state.owner.level() == entity.level()
                    && state.domainUntil > now(entity)
                    && state.domainCenter != null
                    && entity.distanceToSqr(state.domainCenter)
                    <= config().domainRadius.get() * config().domainRadius.get()
                    && allied(state.owner, entity)) {
                return state;
            }
        }
        return null;
    }

    /**
     * True only when the domain found for the owner is its own. Standing in an ally's domain does
     * not count, and an overlapping domain of an earlier-registered owner takes precedence.
     */
    private static boolean ownDomain(LivingEntity owner) {
        State s = OWNERS.get(owner.getUUID());
        return s != null && domainFor(owner) == s;
    }

    /**
     * Each cast inside a domain plants one flower, counted up to flowersPerStorm. Flowers spiral
     * outward by the square root of their share of that count, reaching 70 % of the radius at the
     * last one. A full count triggers a storm and resets, until maxStorms is reached.
     */
    private static void flower(State s) {
        if (s.domainUntil <= now(s.owner)) return;
        s.flowers = Math.min(config().flowersPerStorm.get(), s.flowers + 1);
        double angle = s.flowers * 2.39996323;
        double distance = Math.sqrt((double) s.flowers / config().flowersPerStorm.get())
                * config().domainRadius.get() * 0.7;
        effect(s, 24, s.domainCenter
                        .add(Math.cos(angle) * distance, 0.03, Math.sin(angle) * distance),
                s.domainCenter, 0.6f, 45);
        if (s.flowers >= config().flowersPerStorm.get()
                && s.storms < config().maxStorms.get()) {
            petals(s);
            s.flowers = 0;
            s.storms++;
        }
    }

    /**
     * Every successful move adds mastery through addMasteryPoint, and inside an allied domain it
     * adds a flower to that domain.
     */
    private static void castMove(State s) {
        State domain = domainFor(s.owner);
        if (domain != null) flower(domain);
        s.instance.addMasteryPoint(s.owner);
    }

    /**
     * A storm heals every ally in the domain by petalHealing of their maximum health, then hits
     * and slows every enemy.
     */
    private static void petals(State s) {
        if (s.domainCenter == null) return;
        for (LivingEntity e : nearby(s.owner, s.domainCenter,
                config().domainRadius.get(), true)) {
            e.heal((float) (e.getMaxHealth() * config().petalHealing.get()));
            effect(s, 35, e.position(), e.position(), 1, 22, e.getId());
        }
        for (LivingEntity e : nearby(s.owner, s.domainCenter,
                config().domainRadius.get(), false)) {
            hit(s, e, (float) config().petalDamage.get().doubleValue(),
                    0, TensuraDamageTypes.LIGHT_ELEMENTAL, false);
            slow(e, 40);
        }
        effect(s, 11, s.domainCenter, s.domainCenter,
                (float) config().domainRadius.get().doubleValue(), 35);
    }

    /**
     * Deals skill damage that bypasses part of magic resistance. During hurt, a transient modifier
     * from EwigkeitRules.penetration, plus voidPenetration during the void buff, replaces any
     * earlier one with the same id. Guaranteed hits also cancel both auto-dodge chances and set
     * STRIKE. The finally block restores STRIKE, the previous modifier and the dodge values even
     * when hurt throws. Allies and dead targets are skipped.
     */
    private static void hit(State s, LivingEntity target, float amount, double penetration,
                            ResourceKey<DamageType> type, boolean guaranteed) {
        if (!target.isAlive() || allied(s.owner, target)) return;
        AttributeInstance resistance = target.getAttribute(TensuraAttributes.MAGIC_RESISTANCE);
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                "tensuramoreskills", "ewigkeit_penetration");
        AttributeModifier previous = resistance == null
                ? null : resistance.getModifier(id);
        AttributeModifier melee = guaranteed
                ? remove(target, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, "forced_melee")
                : null;
        AttributeModifier projectile = guaranteed
                ? remove(target, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, "forced_projectile")
                : null;
        double extra = s.elementUntil[0] > now(s.owner) ? config().voidPenetration.get() : 0;
        if (resistance != null) {
            resistance.removeModifier(id);
            resistance.addTransientModifier(new AttributeModifier(id,
                    EwigkeitRules.penetration(resistance.getValue(), penetration + extra),
                    AttributeModifier.Operation.ADD_VALUE));
        }
        boolean old = STRIKE.get();
        STRIKE.set(guaranteed);
        try {
            target.hurt(((EwigkeitSkill) s.instance.getSkill()).createSource(s.instance,
                    s.owner, type, mirror(s.instance) ? 2 : 1), amount);
        } finally {
            STRIKE.set(old);
            if (resistance != null) {
                resistance.removeModifier(id);
                if (previous != null) resistance.addTransientModifier(previous);
            }
            if (guaranteed) {
                restore(target, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE,
                        "forced_melee", melee);
                restore(target, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE,
                        "forced_projectile", projectile);
            }
        }
    }

    /**
     * Adds a flat modifier of minus the attribute's current value under an own id, e.g. -0.3 for a
     * dodge of 0.3. It returns any modifier already stored under that id, so restore can put it
     * back.
     */
    private static AttributeModifier remove(LivingEntity entity,
                                            Holder<Attribute> attribute,
                                            String key) {
        AttributeInstance a = entity.getAttribute(attribute);
        if (a == null) return null;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                "tensuramoreskills", "ewigkeit_" + key);
        AttributeModifier previous = a.getModifier(id);
        a.removeModifier(id);
        a.addTransientModifier(new AttributeModifier(id, -a.getValue(),
                AttributeModifier.Operation.ADD_VALUE));
        return previous;
    }

    /**
     * Removes the temporary modifier and puts back the saved one, if any.
     */
    private static void restore(LivingEntity entity,
                                Holder<Attribute> attribute, String key,
                                AttributeModifier previous) {
        AttributeInstance a = entity.getAttribute(attribute);
        if (a == null) return;
        a.removeModifier(ResourceLocation.fromNamespaceAndPath(
                "tensuramoreskills", "ewigkeit_" + key));
        if (previous != null) a.addTransientModifier(previous);
    }

    /**
     * Sets an own modifier to a value, where 0 means removed. It returns early when the stored
     * amount already matches, so per-tick calls cause no churn.
     */
    private static void modifier(LivingEntity entity,
                                 Holder<Attribute> attribute, String key,
                                 double value, AttributeModifier.Operation operation) {
        AttributeInstance a = entity.getAttribute(attribute);
        if (a == null) return;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                "tensuramoreskills", "ewigkeit_" + key);
        AttributeModifier old = a.getModifier(id);
        if (old == null ? value == 0 : old.amount() == value) return;
        a.removeModifier(id);
        if (value != 0) a.addTransientModifier(new AttributeModifier(id, value, operation));
    }

    // ---- Timed effects whose remaining duration is derived from game time ----

    private static Status status(LivingEntity entity) {
        Status s = STATUS.computeIfAbsent(entity.getUUID(), id -> new Status(entity));
        if (s.entity != entity) {
            s = new Status(entity); // a new entity object with the same UUID gets fresh state
            STATUS.put(entity.getUUID(), s);
        }
        return s;
    }

    /**
     * Adds a lease of this reduction for the given ticks and applies the strongest reduction so
     * far at once. serverTick later recomputes from the leases.
     */
    private static void weaken(LivingEntity e, double amount, int ticks) {
        Status s = status(e);
        s.reductions.add(amount, now(e) + ticks);
        s.resistance = Math.max(s.resistance, amount);
        s.resistanceUntil = Math.max(s.resistanceUntil, now(e) + ticks);
        modifier(e, TensuraAttributes.MAGIC_RESISTANCE,
                "weakened", -s.resistance, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /**
     * Slows by 35 % through a multiplied-total modifier. The end time only ever extends, and
     * serverTick removes the modifier once it passes.
     */
    private static void slow(LivingEntity e, int ticks) {
        Status s = status(e);
        s.slowUntil = Math.max(s.slowUntil, now(e) + ticks);
        modifier(e, Attributes.MOVEMENT_SPEED, "petal_slow", -0.35,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /**
     * The stun end only ever extends. A multiplied-total -1 brings movement speed to zero, and a
     * mob also drops its current target.
     */
    private static void stun(LivingEntity e, int ticks) {
        if (mentalImmune(e)) return; // fear immunity and mental resistances block the stun
        Status s = status(e);
        s.stunUntil = Math.max(s.stunUntil, now(e) + ticks);
        // Paralysis plus a speed penalty that the server tick removes once the stun ends.
        e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(
                TensuraMobEffects.PARALYSIS), ticks, 0, false, false, true));
        modifier(e, Attributes.MOVEMENT_SPEED,
                "stunned", -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        if (e instanceof Mob mob) mob.setTarget(null);
    }

    /**
     * Used to block skill activation and skill damage. Always false on the client.
     */
    public static boolean stunned(LivingEntity e) {
        if (e.level().isClientSide) return false;
        Status s = STATUS.get(e.getUUID());
        return s != null && s.stunUntil > now(e);
    }

    /**
     * Matches learned skills with non-negative mastery by id path: exactly fear_immunity or
     * mental_resistance, or any path containing the mental attack resistance or nullification
     * names.
     */
    private static boolean mentalImmune(LivingEntity e) {
        return SkillAPI.getSkillsFrom(e).getLearnedSkills().stream()
                .anyMatch(s -> s.getMastery() >= 0
                        && (s.getSkillId().getPath().equals("fear_immunity")
                        || s.getSkillId().getPath().contains("mental_attack_resistance")
                        || s.getSkillId().getPath().contains("mental_attack_nullification")
                        || s.getSkillId().getPath().equals("mental_resistance")));
    }

    /** True while the entity holds the hero status granted by an echo. */
    public static boolean fearImmune(LivingEntity entity) {
        if (entity.level().isClientSide) return false;
        Status s = STATUS.get(entity.getUUID());
        return s != null && s.heroUntil > now(entity);
    }

    // ---- Field/Domain dispatch ----

    private static void field(State s, boolean domain) {
        // Runs once per second from serverTick: around the owner for the held field, around the
        // centre for the domain. The null check comes after reading the config, so a domain
        // without a centre does nothing.
        Vec3 center = domain ? s.domainCenter : s.owner.position();
        double radius = domain
                ? config().domainRadius.get() : config().fieldRadius.get();
        long now = now(s.owner);
        if (center == null) return;
        // Allies gain a share of their maximum magicules: on every call in the domain, but only on
        // cycle boundaries for the field, which also strips harmful effects then. Calls arrive on
        // multiples of 20 ticks, so a 3-second cycle means every 60 ticks.
        for (LivingEntity e : nearby(s.owner, center, radius, true)) {
            if (domain || now % (config().fieldCycleSeconds.get() * 20L) == 0) {
                EnergyHelper.gainMagicule(e, EnergyHelper.getMaxMagicule(e)
                        * (domain ? config().domainMPPerSecond.get()
                        : config().fieldMP.get()), EnergyHelper.GainType.NORMAL);
            }
            if (now % (config().fieldCycleSeconds.get() * 20L) == 0) {
                effect(s, domain ? 37 : 36, e.position(), e.position(), 1,
                        22, e.getId());
            }
            if (!domain && now % (config().fieldCycleSeconds.get() * 20L) == 0) {
                for (MobEffectInstance debuff : List.copyOf(e.getActiveEffects())) {
                    if (!debuff.getEffect().value().isBeneficial()) {
                        e.removeEffect(debuff.getEffect());
                    }
                }
            }
        }
        // Domain enemies have their magic resistance lowered for 25 ticks every second, so it
        // lasts while they stay inside. On cycle boundaries, each may be stunned for 20 ticks at
        // the configured chance.
        for (LivingEntity e : nearby(s.owner, center, radius, false)) {
            if (domain) weaken(e, config().domainResistance.get(), 25);
            if (now % ((domain ? config().domainCycleSeconds.get()
                    : config().fieldCycleSeconds.get()) * 20L) == 0
                    && e.getRandom().nextDouble() < (domain
                    ? config().domainStunChance.get() : config().fieldStunChance.get())) {
                stun(e, 20);
                effect(s, 38, e.position(), e.position(), 1, 18, e.getId());
            }
        }
    }

    // ---- Server upkeep ----

    private static void serverTick(ServerTickEvent.Post event) {
        // Iterates over a copy because clear removes entries. Owners who died, left the slot, were
        // disabled or changed level are cleared. Per tick it handles queued shots, bolts, hold
        // timeouts, analysis and the hole. Per second it handles visuals, field or bloom decay,
        // the shield visual, domain upkeep and echo. Construct upkeep runs last.
        for (State s : List.copyOf(OWNERS.values())) {
            if (!alive(s.owner) || !inSlot(s.owner) || !config().enabled.get()
                    || s.level != s.owner.level()) {
                clear(s.owner);
                continue;
            }
            long now = now(s.owner);
            // Queued barrage shots fire every 3 ticks, and a failed payment drops the rest.
            if (s.rapid > 0 && now >= s.rapidAt) {
                if (!zoltraak(s, 0.4, false)) {
                    s.rapid = 0;
                } else {
                    s.rapid--;
                    s.rapidAt = now + 3;
                }
            }
            tickBolts(s);
            // A hold move without a hold call for more than 8 ticks ends as if released. A charge
            // fires, a barrage or lock-on stops with its cooldown, and a release ends.
            if ((s.charging || s.barrage || s.homing || s.releasing)
                    && now - s.lastHeld > 8) {
                if (s.charging) releaseZoltraak(s);
                else stopZoltraak(s, s.barrage || s.homing);
                endRelease(s);
            }
            // An analysis whose target died or left sight is abandoned without a result.
            if (s.analysisActive && (!alive(s.analysisTarget)
                    || !s.owner.hasLineOfSight(s.analysisTarget))) {
                s.analysisActive = false;
                s.analysisTarget = null;
            }
            if (s.analysisActive && now >= s.analysisUntil) finishAnalysis(s);
            if (s.hole != null && now >= s.holeUntil) {
                effect(s, 1, s.hole, s.hole, (float) config().holeRadius.get().doubleValue(), 0);
                s.hole = null;
            }

            // Every 4 ticks, enemies are pulled toward the hole by holePull, and once per second
            // they are damaged. Damage is holeDamage × (1 + 2 × (1 - d/r)): three times at the
            // centre and once at the edge. With r 8 and d 4 it is doubled.
            if (s.hole != null && now % 4 == 0) {
                double radius = config().holeRadius.get();
                for (LivingEntity enemy : nearby(s.owner, s.hole, radius, false)) {
                    enemy.setDeltaMovement(enemy.getDeltaMovement().add(s.hole
                            .subtract(enemy.position()).normalize().scale(config().holePull.get())));
                    enemy.hurtMarked = true;
                    if (now % 20 == 0) {
                        hit(s, enemy, (float) (config().holeDamage.get() * (1 + 2 * (1
                                        - Math.min(1, enemy.position().distanceTo(s.hole) / radius)))),
                                0, TensuraDamageTypes.GRAVITY_PRESS, false);
                    }
                }
                // Projectiles and dropped items within the radius are pulled in by 0.2 and
                // discarded within one block of the centre. getEntities excludes the owner.
                for (Entity e : s.owner.level().getEntities(s.owner,
                                new AABB(s.hole, s.hole).inflate(radius),
                                other -> other instanceof Projectile || other instanceof ItemEntity)
                        .stream().limit(config().maxNearbyTargets.get()).toList()) {
                    if (e.distanceToSqr(s.hole) < 1) e.discard();
                    else {
                        e.setDeltaMovement(e.getDeltaMovement().add(
                                s.hole.subtract(e.position()).normalize().scale(0.2)));
                        e.hurtMarked = true;
                    }
                }
            }
            if (now % 20 == 0) {
                if (s.hole != null) {
                    effect(s, 1, s.hole, s.hole,
                            (float) config().holeRadius.get().doubleValue(),
                            (int) Math.min(600, s.holeUntil - now));
                }
                if (s.convergenceUntil > now) {
                    effect(s, 57, s.owner.position(), s.owner.position(), 2.5f,
                            (int) (s.convergenceUntil - now), s.owner.getId());
                }
                if (s.echoUntil > now) {
                    effect(s, 3, s.echoCenter, s.echoCenter,
                            (float) config().echoRadius.get().doubleValue(),
                            (int) (s.echoUntil - now));
                }
                // Bloom is kept while the field is held, meaning a hold within the last 3 ticks.
                // Otherwise it decays each second, except that a full bloom is kept for 100 ticks
                // after the last hold.
                if (s.fieldHeld && s.fieldLastHeld >= now - 3) field(s, false);
                else if (s.bloom < 100 || now - s.fieldLastHeld > 100) {
                    s.bloom = Math.max(0, s.bloom - config().bloomDecayPerSecond.get());
                }
                // Inside the domain, the shield visual is shown once each time the first-hit
                // protection becomes ready again.
                if (s.concealed && s.domainCenter != null
                        && s.firstHitReadyAt <= now
                        && s.shieldShownAt < s.firstHitReadyAt) {
                    s.shieldShownAt = s.firstHitReadyAt;
                    effect(s, 44, s.owner.position(), s.owner.position().add(0, 0, 1),
                            1.1f, 18, s.owner.getId());
                }

                // When its time is up the domain closes without a refund. Otherwise its field runs
                // and its visual is refreshed with the elapsed age.
                if (s.domainCenter != null) {
                    if (s.domainUntil <= now) close(s, false);
                    else {
                        field(s, true);
                        effect(s, 10, s.domainCenter, s.domainCenter,
                                (float) config().domainRadius.get().doubleValue(),
                                (int) Math.min(2400, s.domainUntil - now), 0,
                                (int) Math.min(72_000,
                                        Math.max(0, now - s.domainVisualStarted)));
                    }
                }

                // Each second of an echo, allies in its radius get 25 ticks of hero status and
                // healing by priestHealing of maximum health, and fear is removed. They also get a
                // barrier lasting until the echo ends, tied to this owner. The barrier amount,
                // dwarfBarrier of maximum health, is granted only once per ally per echo through
                // echoGranted.
                if (s.echoUntil > now) {
                    for (LivingEntity ally : nearby(s.owner, s.echoCenter,
                            config().echoRadius.get(), true)) {
                        Status status = status(ally);
                        status.heroUntil = now + 25;
                        status.barrierUntil = s.echoUntil;
                        status.echoOwner = s.owner.getUUID();
                        if (s.echoGranted.add(ally.getUUID())) {
                            status.barrier = (float) (ally.getMaxHealth() * config().dwarfBarrier.get());
                        }
                        ally.heal((float) (ally.getMaxHealth() * config().priestHealing.get()));
                        if (now % 100 == 0) {
                            effect(s, 35, ally.position(), ally.position(), 1,
                                    22, ally.getId());
                            effect(s, 40, ally.position(), ally.position(), 1,
                                    25, ally.getId());
                        }
                        ally.removeEffect(TensuraMobEffects.getReference(
                                TensuraMobEffects.FEAR));
                    }
                }
            }
            tickConstructs(s, now);
        }

        // Status upkeep for every affected entity. Modifiers whose timers have passed are removed,
        // and a removed entity has all of them cleared. The entry goes once every timer has
        // passed.
        for (Status s : List.copyOf(STATUS.values())) {
            long now = now(s.entity);
            // Recompute from active leases; this avoids extending shorter reductions indefinitely.
            s.resistance = s.reductions.strongest(now);
            s.resistanceUntil = s.reductions.expiresAt();
            modifier(s.entity, TensuraAttributes.MAGIC_RESISTANCE,
                    "weakened", -s.resistance,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            if (now >= s.slowUntil) {
                modifier(s.entity, Attributes.MOVEMENT_SPEED, "petal_slow", 0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            }
            if (now >= s.stunUntil) {
                modifier(s.entity, Attributes.MOVEMENT_SPEED, "stunned", 0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            }
            if (s.entity.isRemoved()) {
                modifier(s.entity, TensuraAttributes.MAGIC_RESISTANCE,
                        "weakened", 0, AttributeModifier.Operation.ADD_VALUE);
                modifier(s.entity, Attributes.MOVEMENT_SPEED,
                        "petal_slow", 0, AttributeModifier.Operation.ADD_VALUE);
                modifier(s.entity, Attributes.MOVEMENT_SPEED,
                        "stunned", 0, AttributeModifier.Operation.ADD_VALUE);
            }
            if (s.entity.isRemoved() || Math.max(Math.max(s.resistanceUntil, s.slowUntil),
                    Math.max(Math.max(s.stunUntil, s.feintReadyAt),
                            Math.max(s.heroUntil, s.barrierUntil))) <= now) {
                STATUS.remove(s.entity.getUUID());
            }
        }
        // Casts are pruned only for callers that are neither online players nor owners, and whose
        // record is over 1,200 ticks old by overworld time.
        CASTS.entrySet().removeIf(entry -> event.getServer().getPlayerList()
                        .getPlayer(entry.getKey()) == null
                && !OWNERS.containsKey(entry.getKey())
                && event.getServer().overworld().getGameTime()
                - entry.getValue().at > 1_200);
    }

    /** Discards expired or orphaned constructs and reattaches live ones to their owner's state. */
    public static void expireConstruct(Entity entity) {
        // Discards a construct past EwigkeitUntil, one whose owner is not loaded in the same level
        // or not slotted, and one whose owner's skill names another entity under GolemEntity or
        // MirrorEntity. A valid construct fills the owner's State if that slot is empty. A copy
        // also reloads its budget, reserve and library snapshot from its data.
        if (entity.level().isClientSide || !construct(entity)) return;
        if (entity.getPersistentData().getLong("EwigkeitUntil") <= now(entity)) {
            entity.discard();
            return;
        }
        UUID owner = entity.getPersistentData().getUUID("EwigkeitOwner");
        if (!(entity.level() instanceof ServerLevel level)) return;
        Entity parent = level.getEntity(owner);
        if (!(parent instanceof LivingEntity living) || !inSlot(living)) {
            entity.discard();
            return;
        }
        ManasSkillInstance instance = instance(living);
        String key = entity.getPersistentData().getInt("EwigkeitKind") == 1
                ? "MirrorEntity" : "GolemEntity";
        if (!instance.getOrCreateTag().hasUUID(key)
                || !instance.getOrCreateTag().getUUID(key).equals(entity.getUUID())) {
            entity.discard();
            return;
        }
        State state = state(living, instance);
        if (entity instanceof Mob mob && entity.getPersistentData().getInt("EwigkeitKind") == 1
                && !alive(state.copy)) {
            state.copy = mob;
            state.copyBudget = TensuraStorages.getExistenceFrom(mob).getMagicule();
            state.copyReserve = instance.getOrCreateTag().getDouble("MirrorReserve");
            state.copySkill = ManasSkillInstance.fromNBT(
                    mob.getPersistentData().getCompound("EwigkeitLibrary"));
        } else if (entity instanceof Mob mob && entity.getPersistentData().getInt("EwigkeitKind") == 0
                && !alive(state.golem)) {
            state.golem = mob;
        }
    }

    /**
     * When a construct dies, a copy clears the Mirror keys and zeroes its budget and reserve, so
     * dismiss gives no refund for it; a golem clears GolemEntity.
     */
    public static void destroyed(LivingEntity entity) {
        if (entity.level().isClientSide || !construct(entity)) return;
        State state = OWNERS.get(entity.getPersistentData().getUUID("EwigkeitOwner"));
        if (state == null) return;
        if (entity == state.copy) {
            state.copyBudget = 0;
            state.copyReserve = 0;
            state.instance.getOrCreateTag().remove("MirrorEntity");
            state.instance.getOrCreateTag().remove("MirrorUntil");
            state.instance.getOrCreateTag().remove("MirrorBudget");
            state.instance.getOrCreateTag().remove("MirrorReserve");
        }
        if (entity == state.golem) state.instance.getOrCreateTag().remove("GolemEntity");
        state.instance.markDirty();
    }

    /**
     * Runs every tick for the golem and the copy, each expiring at EwigkeitUntil or on leaving the
     * owner's level. Every 10 ticks it looks for the nearest visible enemy within 20 blocks.
     * Without one, a construct more than 6 blocks away (squared 36) drifts toward the owner and
     * keeps its vertical motion.
     */
    private static void tickConstructs(State s, long now) {
        for (Mob mob : new Mob[]{s.golem, s.copy}) {
            if (!alive(mob)) continue;
            if (mob.getPersistentData().getLong("EwigkeitUntil") <= now
                    || mob.level() != s.owner.level()) {
                mob.discard();
                continue;
            }
            if (now % 10 == 0) {
                LivingEntity enemy = nearby(s.owner, mob.position(), 20, false).stream()
                        .filter(mob::hasLineOfSight)
                        .findFirst()
                        .orElse(null);
                if (enemy == null) {
                    if (mob.distanceToSqr(s.owner) > 36) {
                        // Drift back to the owner while no enemy is in sight.
                        mob.setDeltaMovement(s.owner.position().subtract(mob.position())
                                .normalize().multiply(0.25, 0, 0.25)
                                .add(0, mob.getDeltaMovement().y, 0));
                    }
                } else {
                    mob.getLookControl().setLookAt(enemy);

                    // The golem copies the owner's magic resistance and draws hostile mobs within
                    // 12 blocks to itself. It walks to the enemy until within about 2.45 blocks
                    // (squared 6), then hits once per second. An enemy inside the black hole is
                    // also stunned for 15 ticks.
                    if (mob == s.golem) {
                        AttributeInstance mr = mob.getAttribute(TensuraAttributes.MAGIC_RESISTANCE);
                        if (mr != null) mr.setBaseValue(
                                s.owner.getAttributeValue(TensuraAttributes.MAGIC_RESISTANCE));
                        for (LivingEntity nearby : nearby(s.owner, mob.position(), 12, false)) {
                            if (nearby instanceof Mob hostile) hostile.setTarget(mob);
                        }
                        if (mob.distanceToSqr(enemy) > 6) {
                            mob.setDeltaMovement(enemy.position().subtract(mob.position())
                                    .normalize().multiply(0.3, 0, 0.3)
                                    .add(0, mob.getDeltaMovement().y, 0));
                        } else if (now % 20 == 0) {
                            hit(s, enemy, (float) config().golemDamage.get().doubleValue(),
                                    0, TensuraDamageTypes.EARTH_ELEMENTAL, false);
                            if (s.hole != null && enemy.distanceToSqr(s.hole)
                                    <= config().holeRadius.get() * config().holeRadius.get()) {
                                stun(enemy, 15);
                                effect(s, 51, mob.position(), s.hole,
                                        (float) config().holeRadius.get().doubleValue(),
                                        25, mob.getId());
                            }
                        }
                    } else if (now % 40 == 0) {
                        // The copy rereads its magicules as budget every 40 ticks. Every 80 ticks
                        // it casts the next spell of its library snapshot in round-robin order,
                        // pressing, holding and releasing it in one go, then rereads the budget.
                        s.copyBudget = Math.max(0, TensuraStorages.getExistenceFrom(mob).getMagicule());
                        // Cast the next spell from the copied library.
                        if (now % 80 == 0 && s.copySkill != null) {
                            List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(s.copySkill);
                            if (!slots.isEmpty()) {
                                AbilitySlot slot = slots.get(s.copySpellIndex++ % slots.size());
                                ManasSkillInstance spell = s.copySkill.getSubInstances().get(slot.getSkill());
                                if (spell != null && !spell.onCoolDown(slot.getMode())) {
                                    startSpell(mob, spell, slot.getMode());
                                    spell.onPressed(mob, 0, slot.getMode());
                                    spell.onHeld(mob, 1, slot.getMode());
                                    spell.onRelease(mob, 1, 0, slot.getMode());
                                    spell.removeAttributeModifiers(mob, slot.getMode());
                                    s.copyBudget = Math.max(0, TensuraStorages
                                            .getExistenceFrom(mob).getMagicule());
                                }
                            }
                        }
                        // The copy's own elemental moves are paid from its budget.
                        double cost = config().lightningCost.get() * config().elementCost.get();
                        // These elemental moves cost the base costs times elementCost. Lightning
                        // at mirrorMagiculeFraction of lightningDamage runs every 40 ticks, and it
                        // is guaranteed against enemies in the hole. A black hole runs every 120
                        // ticks, and a golem every 200 if none is alive.
                        if (s.copyBudget >= cost) {
                            s.copyBudget -= cost;
                            hit(s, enemy, (float) (config().lightningDamage.get()
                                            * config().mirrorMagiculeFraction.get()),
                                    config().lightningPenetration.get(),
                                    TensuraDamageTypes.LIGHTNING_ELEMENTAL,
                                    s.hole != null && enemy.distanceToSqr(s.hole)
                                            <= config().holeRadius.get()
                                            * config().holeRadius.get());
                            effect(s, 49, mob.getEyePosition(), enemy.getEyePosition(), 0.2f, 14);
                            element(s, 1, mob);
                            castMove(s);
                        }
                        if (now % 120 == 0 && s.copyBudget >= config().holeCost.get()
                                * config().elementCost.get()) {
                            s.copyBudget -= config().holeCost.get() * config().elementCost.get();
                            hole(s, enemy.position());
                            element(s, 0, mob);
                        }
                        if (now % 200 == 0 && s.copyBudget >= config().golemCost.get()
                                * config().elementCost.get() && !alive(s.golem)) {
                            s.copyBudget -= config().golemCost.get() * config().elementCost.get();
                            golem(s);
                            element(s, 2);
                        }
                        // The remaining budget is written to the copy's magicules, its persistent
                        // data and the owner's tag.
                        TensuraStorages.getExistenceFrom(mob).setMagicule(s.copyBudget);
                        TensuraStorages.getExistenceFrom(mob).markDirty();
                        mob.getPersistentData().putDouble("EwigkeitBudget", s.copyBudget);
                        // Keep the budget on the owner's skill as well.
                        s.instance.getOrCreateTag().putDouble("MirrorBudget", s.copyBudget);
                        s.instance.markDirty();
                    }
                }
            }
            effect(s, mob == s.golem ? 5 : 6, mob.position(), mob.position(),
                    mob == s.golem ? 2.5f : 1, 25, mob.getId());
            // The copy shows the perfect-output aura.
            if (mob == s.copy && now % 20 == 0 && mob.level() instanceof ServerLevel level) {
                EwigkeitVfxPayload.send(level, new EwigkeitVfxPayload(12, mob.getId(), 0,
                        mob.getX(), mob.getY(), mob.getZ(), mob.getX(), mob.getY(), mob.getZ(),
                        (float) config().perfectOutput.get().doubleValue(), 25));
            }
        }
    }

    /**
     * Tears down an owner. Zoltraak and release stop without cooldown, bolts and constructs go,
     * and the domain closes without refund. Concealment, Mirror and golem keys are cleared, the
     * skill is untoggled, and every modifier id this class may set is removed. The attribute
     * cleanup and CASTS removal run even without a State.
     */
    public static void clear(LivingEntity owner) {
        if (owner.level().isClientSide) return;
        State s = OWNERS.remove(owner.getUUID());
        if (s != null) {
            stopZoltraak(s, false);
            endRelease(s);
            s.bolts.clear();
            effect(s, 55, owner.position(), owner.position(), 1.2f, 20, owner.getId());
            if (alive(s.copy)) s.copy.discard();
            if (alive(s.golem)) s.golem.discard();
            if (s.domainCenter != null) close(s, false);
            if (s.hole != null) {
                effect(s, 1, s.hole, s.hole, (float) config().holeRadius.get().doubleValue(), 0);
            }
            s.instance.getOrCreateTag().putBoolean("EwigkeitConcealed", false);
            s.instance.getOrCreateTag().remove("MirrorEntity");
            s.instance.getOrCreateTag().remove("MirrorUntil");
            s.instance.getOrCreateTag().remove("MirrorBudget");
            s.instance.getOrCreateTag().remove("MirrorReserve");
            s.instance.getOrCreateTag().remove("GolemEntity");
            s.instance.setToggled(false);
            s.instance.markDirty();
            effect(s, 12, owner.position(), owner.position(), 0.1f, 0);
        }
        for (Holder attribute : new Holder[]{
                TensuraAttributes.ABILITY_MASTERY_GAIN,
                TensuraAttributes.ABILITY_LEARNING_GAIN,
                TensuraAttributes.PRESENCE_CONCEALMENT,
                TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER,
                Attributes.MOVEMENT_SPEED}) {
            for (String key : new String[]{"study_mastery", "study_learning",
                    "concealment", "conceal_regen", "thunder"}) {
                modifier(owner, attribute, key, 0, AttributeModifier.Operation.ADD_VALUE);
            }
        }
        CASTS.remove(owner.getUUID());
    }

    /**
     * Message keys sent to chat instead of the action bar.
     */
    private static final Set<String> RECORDS = Set.of("analysis_result", "active_skill",
            "resistance_result", "learned");

    /**
     * Only players receive messages, and the key is prefixed with the skill's translation
     * namespace.
     */
    private static void message(LivingEntity owner, String key, Object... args) {
        if (owner instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                            "tensuramoreskills.ewigkeit." + key, args),
                    // Records go to chat; everything else to the action bar.
                    !RECORDS.contains(key));
        }
    }

    private static void effect(State s, int kind, Vec3 start, Vec3 end, float radius,
                               int life) {
        effect(s, kind, start, end, radius, life, 0);
    }

    private static void effect(State s, int kind, Vec3 start, Vec3 end, float radius,
                               int life, int entity) {
        effect(s, kind, start, end, radius, life, entity, 0);
    }

    /**
     * Sends a visual to clients in the State's level, with life and age clamped to 0–72,000 ticks.
     * Nothing is sent while that level is not a server level.
     */
    private static void effect(State s, int kind, Vec3 start, Vec3 end, float radius,
                               int life, int entity, int age) {
        if (s.level instanceof ServerLevel level) {
            EwigkeitVfxPayload.send(level, new EwigkeitVfxPayload(kind, s.owner.getId(), entity,
                    start.x, start.y, start.z, end.x, end.y, end.z, radius,
                    Math.min(72_000, Math.max(0, life)), Math.min(72_000, Math.max(0, age))));
        }
    }

    /**
     * Runtime state of one owner. When created, it reloads Bloom and each CooldownN from the skill
     * tag. Times are game ticks of the owner's level.
     */
    private static final class State {
        final LivingEntity owner;
        /**
         * Level the State belongs to. It is compared with the owner's level to detect a move, and
         * the domain callbacks update it.
         */
        Level level;
        ManasSkillInstance instance;
        boolean concealed;
        boolean analysisActive;
        boolean visualSlotted;
        boolean fieldHeld;
        double bloom;
        double domainSpent;
        double copyBudget;
        double copyReserve;
        DamageSource protectedSource;
        long protectedAt;
        long shieldShownAt = -1;
        long studyShownAt;
        /**
         * Tick from which the first-hit reduction applies again. Long.MAX_VALUE disables it until
         * conceal or enteredDomain resets it.
         */
        long firstHitReadyAt;
        /**
         * Starts at -100 so the 100-tick grace for a full bloom already counts as over.
         */
        long fieldLastHeld = -100;
        long holeUntil;
        long echoUntil;
        long domainUntil;
        long domainVisualStarted;
        long analysisUntil;
        long convergenceUntil;
        long rapidAt;
        /**
         * Cooldown end ticks by action slot: 0–7 archivist, 8–15 mirror.
         */
        final long[] cooldowns = new long[16];
        /**
         * Last use tick of each element, -1 meaning unused since the last convergence. Indices
         * follow elemental: 0 black hole, 1 lightning, 2 golem.
         */
        final long[] elementAt = {-1, -1, -1};
        /**
         * Buff end ticks per element: 0 adds void penetration in hit, 1 adds movement speed in
         * tick, 2 gives earth reduction in defend.
         */
        final long[] elementUntil = new long[3];
        Vec3 hole;
        Vec3 echoCenter;
        Vec3 domainCenter;
        Vec3 lastBeamEnd = Vec3.ZERO;
        LivingEntity analysisTarget;
        Mob golem;
        Mob copy;
        ManasSkillInstance copySkill;
        /**
         * Barrage shots still queued for serverTick.
         */
        int rapid;
        /**
         * Flowers and storms are counted per open domain and reset by enteredDomain and close.
         */
        int flowers;
        int storms;
        int copySpellIndex;
        /**
         * Allies already given their barrier during the current echo.
         */
        final Set<UUID> echoGranted = new HashSet<>();
        boolean charging;
        boolean chargeStarved;
        boolean barrage, homing, releasing;
        long chargeStart;
        long chargeFed;
        long lastBolt;
        long releaseStarted;
        long lastHeld;
        /**
         * Zoltraak charge power, starting at 1 for an uncharged shot.
         */
        double chargePower = 1;
        /**
         * Magicules paid while charging, refunded if the charge is cancelled.
         */
        double chargeSpent;
        /**
         * Counters choosing the next barrage origin and the next bolt fan slot.
         */
        int barrageSlot, boltSlot;
        LivingEntity homingTarget;
        final List<Bolt> bolts = new ArrayList<>();

        State(LivingEntity owner, ManasSkillInstance instance) {
            this.owner = owner;
            this.level = owner.level();
            this.instance = instance;
            bloom = instance.getOrCreateTag().getDouble("Bloom");
            for (int n = 0; n < cooldowns.length; n++) {
                cooldowns[n] = instance.getOrCreateTag().getLong("Cooldown" + n);
            }
        }
    }

    /**
     * A lock-on bolt moved by tickBolts. Its position and velocity change every tick, its target
     * may be reassigned, and age ends it at 70 ticks.
     */
    private static final class Bolt {
        Vec3 pos;
        Vec3 vel;
        LivingEntity target;
        int age;

        Bolt(Vec3 pos, Vec3 vel, LivingEntity target) {
            this.pos = pos;
            this.vel = vel;
            this.target = target;
        }
    }

    /**
     * Timers for effects this skill places on one entity, in game ticks of the entity's level.
     */
    private static final class Status {
        final LivingEntity entity;
        final EwigkeitRules.Leases reductions = new EwigkeitRules.Leases();
        /**
         * feintReadyAt blocks another feint until then; barrierUntil and echoOwner tie the barrier
         * to its echo.
         */
        long resistanceUntil, slowUntil, stunUntil, heroUntil, barrierUntil, feintReadyAt;
        double resistance;
        float barrier;
        UUID echoOwner;

        Status(LivingEntity entity) {
            this.entity = entity;
        }
    }

    /**
     * One recorded cast. committed marks that paidSpell already handled it, and committedAt lets
     * spellProjectile ignore projectiles from the same tick.
     */
    private static final class Cast {
        final ManasSkillInstance spell;
        final int mode, serial;
        final long at;
        long committedAt;
        boolean committed;

        Cast(ManasSkillInstance spell, int mode, long at, int serial) {
            this.spell = spell;
            this.mode = mode;
            this.at = at;
            this.serial = serial;
        }
    }
}
