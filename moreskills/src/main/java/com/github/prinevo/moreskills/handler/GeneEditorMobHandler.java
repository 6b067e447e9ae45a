/*
 * Turns gene data kept in a mob's persistent NBT into learned, mastered and toggled Tensura
 * skills, then makes the mob fight with them. Entity-tick, damage, targeting and name-tag handlers
 * keep the mob's pools full, steer its targeting and queue it. The server tick drains that queue
 * within a 2.5 ms budget and calls update for each queued mob. update builds tiered skill
 * rotations across several ticks, casts modes by briefly placing them in ability slots, and
 * advances held casts. Runtime state lives in weakly keyed per-server ServerState and per-mob
 * MobState objects, while gene totals, cursors and the namer live in NBT. A failing skill action
 * is put on exponential backoff instead of stopping the mob.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.item.GeneticSyringeItem;
import com.github.prinevo.moreskills.util.SkillObtainmentHelper;
import com.mojang.logging.LogUtils;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.config.ability.skill.UniqueSkillConfig;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Converts injected gene data into Tensura skill instances and drives their use by mobs.
 */
@EventBusSubscriber(modid = "tensuramoreskills")
public final class GeneEditorMobHandler {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Persistent-data compound holding InjectedSkills, the four Injected* stat totals,
     * RuntimeMigrated, NextActionIndex and ModeCursors; hasGeneData tests for this key.
     */
    private static final String ROOT = "tensuramoreskills:gene_editor_mob";
    /**
     * Skill whose instance update uses to grant missing unique skills; menuMode and buildActions
     * keep it out of the cast rotation.
     */
    private static final ResourceLocation CREATOR = ResourceLocation.fromNamespaceAndPath("tensura", "creator");
    /**
     * menuMode refuses only mode 0 of this skill; its other modes stay castable.
     */
    private static final ResourceLocation PRIDE = ResourceLocation.fromNamespaceAndPath("tensura", "pride");
    /**
     * Starting tier for each successive pick in nextRotation, using the indexes from tier(). Of
     * the 11 entries, tiers 0 and 1 appear three times each and tiers 2 to 6 once each, so
     * ultimates and uniques are tried first most often. An empty tier falls through to the next
     * one.
     */
    private static final int[] PRIORITY = {0, 1, 0, 1, 2, 0, 1, 3, 4, 5, 6};
    /**
     * Weak keys let a server's state be dropped once nothing else holds it; onServerStopped also
     * removes the entry explicitly after releasing every cast.
     */
    private static final Map<MinecraftServer, ServerState> SERVERS = new WeakHashMap<>();
    /**
     * Evolution rules by source skill id, kept in registration order; evolve walks each list
     * round-robin, and duplicate rules are allowed.
     */
    private static final Map<ResourceLocation, List<Evolution>> EVOLUTIONS = new HashMap<>();
    /**
     * Skill and mode pairs, compared by Action record equality, that are left out when rotations
     * are built and are checked again at cast time, so a newly disabled mode stops being cast
     * before the next rebuild.
     */
    private static final Set<Action> DISABLED = new LinkedHashSet<>();
    // Mode id tokens that mark a menu or other player-only interface; such modes are never cast.
    private static final Set<String> MENU_TOKENS = Set.of("menu", "gui", "screen", "selection",
            "select", "storage", "inventory", "reincarnation", "craft", "crafting", "synthesis",
            "separation", "refine");
    /**
     * Caches per skill class whether onHeld is overridden below ManasSkill, TensuraSkill and
     * Skill. getMethod returns the most derived public declaration, so its declaring class shows
     * where the override lives. start calls onHeld only when this is true, and ACTIVE reads it as
     * well.
     */
    private static final ClassValue<Boolean> HELD = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                java.lang.reflect.Method method = type.getMethod("onHeld", ManasSkillInstance.class,
                        net.minecraft.world.entity.LivingEntity.class, int.class, int.class);
                Class<?> owner = method.getDeclaringClass();
                return owner != io.github.manasmods.manascore.skill.api.ManasSkill.class
                        && owner != io.github.manasmods.tensura.ability.TensuraSkill.class
                        && owner != io.github.manasmods.tensura.ability.skill.Skill.class;
            } catch (NoSuchMethodException ignored) {
                return false;
            }
        }
    };
    /**
     * True when onPressed is overridden below the three base classes, or when HELD is true.
     * buildActions treats skill classes that are false here as passive and keeps them out of the
     * rotations.
     */
    private static final ClassValue<Boolean> ACTIVE = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                java.lang.reflect.Method method = type.getMethod("onPressed", ManasSkillInstance.class,
                        net.minecraft.world.entity.LivingEntity.class, int.class, int.class);
                Class<?> owner = method.getDeclaringClass();
                return (owner != io.github.manasmods.manascore.skill.api.ManasSkill.class
                        && owner != io.github.manasmods.tensura.ability.TensuraSkill.class
                        && owner != io.github.manasmods.tensura.ability.skill.Skill.class)
                        || HELD.get(type);
            } catch (NoSuchMethodException ignored) {
                return HELD.get(type);
            }
        }
    };
    /**
     * Set by init before the hook is registered, so the SKILL_POST_TICK listener is added only
     * once, however often init is called from the tick handlers.
     */
    private static boolean passiveHooksReady;

    private GeneEditorMobHandler() {}

    /**
     * Registers the skill post-tick hook once.
     */
    public static void init() {
        if (passiveHooksReady) {
            return;
        }
        passiveHooksReady = true;
        // After each skill tick on a live gene-edited server mob, turns a toggle this handler
        // enabled back on if it was switched off, then refills the pools even if that throws.
        SkillEvents.SKILL_POST_TICK.register((instance, entity) -> {
            if (!(entity instanceof Mob mob) || mob.level().isClientSide()
                    || !hasGeneData(mob) || mob.getServer() == null) {
                return;
            }
            if (mob.isAlive() && !mob.isRemoved()) {
                MobState state = stateFor(mob);
                ServerState server = SERVERS.get(mob.getServer());
                try {
                    restoreToggle(mob, state, server, instance);
                } finally {
                    refill(mob);
                }
            }
        });
    }

    /**
     * True only for a live, server-side mob that carries gene data; the same conditions guard
     * maintainMob and refill.
     */
    public static boolean allowsParallelCasting(LivingEntity entity) {
        return entity instanceof Mob mob && !mob.level().isClientSide() && mob.getServer() != null
                && mob.isAlive() && !mob.isRemoved() && hasGeneData(mob);
    }

    /**
     * Matches a held cast of the skill in any mode.
     */
    public static boolean isHolding(LivingEntity entity, io.github.manasmods.manascore.skill.api.ManasSkill skill) {
        return holding(entity, skill, null);
    }

    public static boolean isHolding(LivingEntity entity, io.github.manasmods.manascore.skill.api.ManasSkill skill,
            int mode) {
        return holding(entity, skill, mode);
    }

    /**
     * Reads existing state without creating it. holdVisible is set only after onPressed returned
     * and the cast is still active, so a cast that ends on its first tick never reports as held. A
     * null mode matches every mode.
     */
    private static boolean holding(LivingEntity entity, io.github.manasmods.manascore.skill.api.ManasSkill skill,
            Integer mode) {
        if (!(entity instanceof Mob mob) || !hasGeneData(mob)) {
            return false;
        }
        ServerState server = SERVERS.get(mob.getServer());
        MobState state = server == null ? null : server.mobs.get(mob);
        return state != null && state.active.stream().anyMatch(active -> active.holdVisible
                && active.instance.getSkill() == skill
                && (mode == null || active.action.mode() == mode));
    }

    /**
     * Runs a passive tick for a gene-edited mob. Returns false only for entities this handler
     * does not manage.
     */
    public static boolean runPassive(ManasSkillInstance instance, LivingEntity entity) {
        // Client-side entities, non-mobs and mobs without gene data are left to the caller by
        // returning false.
        if (!(entity instanceof Mob mob) || mob.level().isClientSide() || !hasGeneData(mob)) {
            return false;
        }
        // A managed mob that is dead, removed or has no server counts as handled but runs no tick.
        if (mob.getServer() == null || !mob.isAlive() || mob.isRemoved()) {
            return true;
        }
        MobState state = stateFor(mob);
        ServerState server = SERVERS.get(mob.getServer());
        // Negative modes are backoff keys, not real modes: -5 passive tick, -1 rotation build, -4
        // ultimate grant, -6 toggle, -7 creation, -8 mastery. A failing passive tick therefore
        // delays only this skill's passive ticks.
        Action marker = new Action(instance.getSkillId(), -5);
        if (!ready(state, marker, server.clock)) {
            return true;
        }
        try {
            // The pools are filled before the skill's own tick and again in finally, so the tick
            // always sees full magicule, aura and spiritual health and cannot leave them drained.
            refill(mob);
            instance.getSkill().onTick(instance, mob);
            restoreToggle(mob, state, server, instance);
            instance.markDirty();
            SkillAPI.getSkillsFrom(mob).markDirty();
        } catch (RuntimeException | LinkageError | AssertionError failure) {
            // Backs off further passive ticks of this skill, 200 ticks at first, instead of
            // passing the failure to the skill system.
            fail(state, marker, server.clock, failure);
        } finally {
            refill(mob);
        }
        return true;
    }

    private static MobState stateFor(Mob mob) {
        // Creates the server and mob state objects lazily, so callers can use the returned state
        // without null checks.
        ServerState server = SERVERS.computeIfAbsent(mob.getServer(), ignored -> new ServerState());
        return server.mobs.computeIfAbsent(mob, ignored -> new MobState());
    }

    public static void registerEvolution(ResourceLocation source, ResourceLocation result,
            BiPredicate<Mob, ManasSkillInstance> requirements) {
        // Rejects null arguments and self-evolutions with IllegalArgumentException before anything
        // is stored.
        if (source == null || result == null || requirements == null || source.equals(result)) {
            throw new IllegalArgumentException("Evolution requires different skill IDs and mob requirements");
        }
        // Appends to the source's rule list; registering the same pair twice adds a second rule
        // that evolve also tests.
        EVOLUTIONS.computeIfAbsent(source, ignored -> new ArrayList<>()).add(new Evolution(result, requirements));
    }

    /**
     * Disables a specific skill mode for gene-edited mobs. Other modes of the same skill remain
     * eligible.
     */
    public static void disableMode(ResourceLocation skill, int mode) {
        // Takes effect at cast time right away, and the mode is left out of the rotation at the
        // next rebuild.
        DISABLED.add(new Action(skill, mode));
    }

    @SubscribeEvent
    public static void onMobPreTick(EntityTickEvent.Pre event) {
        // Calling init here registers the passive hook the first time any mob ticks; maintainMob
        // returns at once for mobs without gene data.
        if (event.getEntity() instanceof Mob mob) {
            init();
            maintainMob(mob);
        }
    }

    @SubscribeEvent
    public static void onMobTick(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof Mob mob) {
            // maintainMob runs before and after the entity tick so targeting and pools are
            // corrected on both sides. tickMob only queues the mob; casting happens later in
            // onServerTick.
            maintainMob(mob);
            tickMob(mob);
        }
    }

    /**
     * Gene-edited mobs never receive Magicule Poison.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPoisonApplicable(MobEffectEvent.Applicable event) {
        // Runs at lowest priority so this result is set after the other listeners have run.
        if (event.getEntity() instanceof Mob mob && hasGeneData(mob)
                && event.getEffectInstance().getEffect()
                .equals(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON))) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    /**
     * Runs at highest priority, before onGodDamage at lowest, so a hit cancelled here is never
     * scaled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        // Magicule poison damage to a gene-edited mob is dropped entirely.
        if (event.getEntity() instanceof Mob mob && hasGeneData(mob)
                && event.getSource().is(TensuraDamageTypes.MAGICULE_POISON)) {
            event.setCanceled(true);
            return;
        }
        // Resolves projectiles to their shooter, so an arrow from a gene-edited mob counts as that
        // mob's attack.
        Entity immediateAttacker = attackingEntity(event.getSource());
        // A gene-edited attacker striking one of its own allies has the hit cancelled, and
        // maintainMob then clears that ally as its target.
        if (immediateAttacker instanceof Mob attackerMob && hasGeneData(attackerMob)
                && protectedAlly(attackerMob, event.getEntity())) {
            event.setCanceled(true);
            maintainMob(attackerMob);
            return;
        }
        // Retaliation applies only to a living enemy in the same level that is not the victim, not
        // one of its allies, and not a creative or spectator player.
        if (event.getEntity() instanceof Mob victim && hasGeneData(victim)
                && immediateAttacker instanceof LivingEntity enemy && enemy != victim
                && enemy.isAlive() && enemy.level() == victim.level()
                && !protectedAlly(victim, enemy)
                && (!(enemy instanceof Player player)
                || (!player.isCreative() && !player.isSpectator()))) {
            MobState state = stateFor(victim);
            state.aggressor = new WeakReference<>(enemy);
            // The aggressor stays the forced target for 600 mob ticks after the hit; maintainMob
            // and update enforce this window.
            state.aggressorUntil = victim.tickCount + 600L;
            victim.setLastHurtByMob(enemy);
            victim.setTarget(enemy);
            victim.setAggressive(true);
            // Clearing both timers makes the next update look for a target and cast straight away;
            // tickMob then queues the victim for the next server tick.
            state.targetAt = 0L;
            state.nextCast = 0L;
            tickMob(victim);
        }
    }

    /**
     * Amplifies damage dealt by gene-edited mobs and reduces damage they take.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onGodDamage(LivingIncomingDamageEvent event) {
        // Skips hits already cancelled, for example by onIncomingDamage or the ally check.
        if (event.getEntity().level().isClientSide() || event.isCanceled()) {
            return;
        }
        Entity immediate = attackingEntity(event.getSource());
        double amount = event.getAmount();
        // Non-finite and non-positive amounts are passed through unscaled.
        if (!Double.isFinite(amount) || amount <= 0.0) {
            return;
        }
        if (immediate instanceof Mob mob && hasGeneData(mob)) {
            if (protectedAlly(mob, event.getEntity())) {
                event.setCanceled(true);
                return;
            }
            // Outgoing damage is multiplied by 32 and incoming damage by 0.05. When both sides
            // carry gene data, both factors apply: a 10 point hit becomes 10 × 32 × 0.05 = 16.
            amount *= 32.0;
        }
        if (event.getEntity() instanceof Mob targetMob && hasGeneData(targetMob)) {
            amount *= 0.05;
            // The victim's pools are refilled on every incoming hit.
            refill(targetMob);
        }
        // Caps the result at 1.0E9 before narrowing to float, so a large product cannot turn into
        // float infinity.
        event.setAmount((float) Math.min(amount, 1.0E9));
    }

    /**
     * Refuses a protected ally as a new target.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTargetChange(LivingChangeTargetEvent event) {
        // Only gene-edited mobs are affected; the new target is replaced with null when it is a
        // protected ally, which also covers the mob itself.
        if (event.getEntity() instanceof Mob mob && !mob.level().isClientSide() && hasGeneData(mob)
                && protectedAlly(mob, event.getNewAboutToBeSetTarget())) {
            event.setNewAboutToBeSetTarget(null);
        }
    }

    /**
     * Applies a named name tag itself and remembers the naming player as protected.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onNameTag(PlayerInteractEvent.EntityInteract event) {
        // Only a server-side, non-spectator player using a name tag on a live mob gets past this
        // check.
        if (event.getEntity().level().isClientSide()
                || !(event.getTarget() instanceof Mob mob)
                || event.getEntity().isSpectator() || !mob.isAlive() || mob.isRemoved()
                || event.getItemStack().isEmpty() || event.getItemStack().getItem() != Items.NAME_TAG) {
            return;
        }
        // A tag without a custom name falls through to the default handling.
        if (!event.getItemStack().has(DataComponents.CUSTOM_NAME)) {
            return;
        }
        // Runs the name tag's own interaction here so the namer is recorded only when the tag was
        // actually applied, as shown by consumesAction.
        InteractionResult result = event.getItemStack().getItem()
                .interactLivingEntity(event.getItemStack(), event.getEntity(), mob, event.getHand());
        if (!result.consumesAction()) {
            return;
        }
        // Records the namer's UUID; protectedAlly, hasCustodian and threatensCustodian all read
        // this key.
        mob.getPersistentData().putUUID("tensuramoreskills:gene_namer", event.getEntity().getUUID());
        maintainMob(mob);
        event.setCancellationResult(result);
        // Cancelling after setting the result stops the tag from being applied a second time by
        // the default interaction.
        event.setCanceled(true);
    }

    private static void maintainMob(Mob mob) {
        // Does nothing for client copies, mobs without gene data and dead or removed mobs.
        if (mob.level().isClientSide() || !hasGeneData(mob) || !mob.isAlive() || mob.isRemoved()) {
            return;
        }
        refill(mob);
        // Drops a target that has become a protected ally, for example after the mob was named or
        // tamed.
        if (mob.getTarget() != null && protectedAlly(mob, mob.getTarget())) {
            SubordinateHelper.removeTarget(mob);
        }
        // Keep targeting the recorded attacker while it is still a valid enemy.
        ServerState server = SERVERS.get(mob.getServer());
        MobState state = server == null ? null : server.mobs.get(mob);
        LivingEntity aggressor = state == null || state.aggressor == null ? null
                : state.aggressor.get();
        if (aggressor != null) {
            // Outside the 600-tick window, or once the aggressor died, changed level, became an
            // ally or switched to creative or spectator, the record is cleared for good.
            if (mob.tickCount <= state.aggressorUntil && aggressor.isAlive()
                    && aggressor.level() == mob.level()
                    && !protectedAlly(mob, aggressor)
                    && (!(aggressor instanceof Player player)
                    || (!player.isCreative() && !player.isSpectator()))) {
                mob.setTarget(aggressor);
            } else {
                state.aggressor = null;
            }
        }
    }

    private static void refill(Mob mob) {
        // Sets the current magicule, aura and spiritual health pools to their maximum attribute
        // values.
        if (mob.level().isClientSide() || !hasGeneData(mob) || !mob.isAlive() || mob.isRemoved()) {
            return;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(mob);
        AttributeInstance magicule = mob.getAttribute(TensuraAttributes.MAX_MAGICULE);
        AttributeInstance aura = mob.getAttribute(TensuraAttributes.MAX_AURA);
        AttributeInstance spiritual = mob.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        boolean changed = false;
        // Each pool is written only when its maximum is finite, non-negative and differs from the
        // current value, so unchanged pools do not mark the storage dirty.
        if (magicule != null && Double.isFinite(magicule.getValue()) && magicule.getValue() >= 0
                && existence.getMagicule() != magicule.getValue()) {
            existence.setMagicule(magicule.getValue());
            changed = true;
        }
        if (aura != null && Double.isFinite(aura.getValue()) && aura.getValue() >= 0
                && existence.getAura() != aura.getValue()) {
            existence.setAura(aura.getValue());
            changed = true;
        }
        if (spiritual != null && Double.isFinite(spiritual.getValue()) && spiritual.getValue() >= 0
                && existence.getSpiritualHealth() != spiritual.getValue()) {
            existence.setSpiritualHealth(spiritual.getValue());
            changed = true;
        }
        if (changed) {
            existence.markDirty();
        }
        Holder<MobEffect> poison = TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON);
        // Magicule poison is stripped every time pools are refilled, in addition to the effect
        // being refused in onPoisonApplicable.
        if (mob.hasEffect(poison)) {
            mob.removeEffect(poison);
        }
    }

    private static Entity attackingEntity(DamageSource source) {
        // Prefers the causing entity and falls back to the direct entity.
        Entity entity = source.getEntity();
        if (entity == null) {
            entity = source.getDirectEntity();
        }
        // Follows projectile owners for up to four hops, stopping at an ownerless or self-owned
        // projectile, so nested projectiles still resolve to their shooter.
        for (int depth = 0; depth < 4 && entity instanceof Projectile projectile; depth++) {
            Entity owner = projectile.getOwner();
            if (owner == null || owner == entity) {
                break;
            }
            entity = owner;
        }
        return entity;
    }

    private static boolean protectedAlly(Mob mob, LivingEntity target) {
        // A null target is never protected, so callers can pass getTarget() directly.
        if (target == null) {
            return false;
        }
        // The mob itself, team allies and Tensura subordinate allies are always protected.
        if (target == mob || mob.isAlliedTo(target) || SubordinateHelper.isAlly(mob, target)) {
            return true;
        }
        UUID id = target.getUUID();
        // Tamable owners are protected by UUID, so an owner who is offline or in another level
        // still matches.
        if (mob instanceof OwnableEntity ownable && id.equals(ownable.getOwnerUUID())) {
            return true;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(mob);
        // && binds tighter than ||, so the namer term is true only when the namer key exists and
        // matches this target's UUID.
        return id.equals(existence.getPermanentOwner())
                || id.equals(existence.getTemporaryOwner())
                || id.equals(existence.getSummoner())
                || mob.getPersistentData().hasUUID("tensuramoreskills:gene_namer")
                && id.equals(mob.getPersistentData().getUUID("tensuramoreskills:gene_namer"));
    }

    /**
     * True when the mob has any owner-like link; findTarget then accepts only candidates that
     * threaten that link.
     */
    private static boolean hasCustodian(Mob mob) {
        IExistence existence = TensuraStorages.getExistenceFrom(mob);
        return SubordinateHelper.getSubordinateOwnerUUID(mob) != null
                || existence.getPermanentOwner() != null
                || existence.getTemporaryOwner() != null
                || existence.getSummoner() != null
                || mob instanceof OwnableEntity ownable && ownable.getOwnerUUID() != null
                || mob.getPersistentData().hasUUID("tensuramoreskills:gene_namer");
    }

    /**
     * A candidate counts as a threat when it is the current aggressor within its window, the mob's
     * last attacker, a mob targeting one of this mob's allies, or the last entity that hit or was
     * hit by the owner.
     */
    private static boolean threatensCustodian(Mob mob, LivingEntity candidate) {
        ServerState server = SERVERS.get(mob.getServer());
        MobState state = server == null ? null : server.mobs.get(mob);
        if (state != null && state.aggressor != null && mob.tickCount <= state.aggressorUntil
                && candidate == state.aggressor.get()) {
            return true;
        }
        if (candidate == mob.getLastHurtByMob()) {
            return true;
        }
        if (candidate instanceof Mob enemy && enemy.getTarget() != null
                && protectedAlly(mob, enemy.getTarget())) {
            return true;
        }
        // The owner is looked up as subordinate owner first, then tamable owner, then the namer,
        // taking the first one found.
        LivingEntity owner = SubordinateHelper.getSubordinateOwner(mob);
        if (owner == null && mob instanceof OwnableEntity ownable) {
            owner = ownable.getOwner();
        }
        if (owner == null && mob.getPersistentData().hasUUID("tensuramoreskills:gene_namer")) {
            // The namer resolves only while that player is in the mob's current level; otherwise
            // the owner checks below are skipped.
            owner = mob.level().getPlayerByUUID(mob.getPersistentData().getUUID("tensuramoreskills:gene_namer"));
        }
        return owner != null && (candidate == owner.getLastHurtByMob() || candidate == owner.getLastHurtMob());
    }

    @SubscribeEvent
    public static void onMobLeave(EntityLeaveLevelEvent event) {
        // Client copies and mobs without a server are ignored.
        if (!(event.getEntity() instanceof Mob mob) || mob.getServer() == null) {
            return;
        }
        ServerState server = SERVERS.get(mob.getServer());
        if (server == null) {
            return;
        }
        // Removing the state makes queued references to this mob skip in onServerTick. Its held
        // casts are released at the start of the next server tick, and a mob that comes back gets
        // fresh state.
        MobState state = server.mobs.remove(mob);
        if (state != null) {
            server.leaving.add(new Leaving(mob, state));
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Releases the casts of mobs that already left, then of every mob still tracked, before
        // the state is discarded.
        ServerState server = SERVERS.remove(event.getServer());
        if (server != null) {
            server.leaving.forEach(left -> stop(left.mob(), left.state()));
            server.mobs.forEach(GeneEditorMobHandler::stop);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Only servers that have tracked at least one gene-edited mob have state, and the clock
        // counts only their ticks.
        ServerState server = SERVERS.get(event.getServer());
        if (server == null) {
            return;
        }
        server.clock++;
        // Release the held casts of mobs that left their level before any other work.
        while (!server.leaving.isEmpty()) {
            Leaving left = server.leaving.removeFirst();
            stop(left.mob(), left.state());
        }
        // All work this tick shares a 2.5 ms wall-clock budget; update, buildActions and
        // acquireUltimate read it through server.deadline.
        long deadline = System.nanoTime() + 2_500_000L;
        server.deadline = deadline;
        // The registry scan resumes each tick until it is done. After a failure it restarts from a
        // fresh iterator 200 ticks later, and the id sets keep the ids already found without
        // duplicates.
        if (server.clock >= server.registryRetryAt) {
            try {
                discoverUniques(server, deadline);
            } catch (RuntimeException | LinkageError | AssertionError failure) {
                server.registry = null;
                server.registryRetryAt = server.clock + 200L;
                LOGGER.warn("Gene editor registry discovery paused after a failure", failure);
            }
        }
        // Takes at most 128 entries, fixed from the queue size at the start. Entries left over
        // stay queued with queued still true, so tickMob does not add them twice and they run on a
        // later tick.
        for (int count = Math.min(128, server.queue.size()); count > 0 && System.nanoTime() < deadline; count--) {
            Mob mob = server.queue.removeFirst().get();
            if (mob == null) {
                continue;
            }
            MobState state = server.mobs.get(mob);
            if (state == null) {
                continue;
            }
            // Clearing the flag lets tickMob queue the mob again for its next tick.
            state.queued = false;
            // A mob that is gone or now belongs to another server loses its casts and its state.
            if (mob.isRemoved() || !mob.isAlive() || mob.getServer() != event.getServer()) {
                stop(mob, state);
                server.mobs.remove(mob);
                continue;
            }
            // update runs at most once per mob tick count, so a mob that did not tick since its
            // last update is skipped.
            if (state.lastTick == mob.tickCount) {
                continue;
            }
            state.lastTick = mob.tickCount;
            // A mob paused by an earlier whole-update failure waits until retryAt.
            if (server.clock < state.retryAt) {
                continue;
            }
            try {
                update(mob, state, server);
            } catch (RuntimeException | LinkageError | AssertionError failure) {
                // Any uncaught failure releases all held casts and pauses the whole mob for 200
                // server ticks.
                stop(mob, state);
                state.retryAt = server.clock + 200L;
                LOGGER.warn("Gene editor paused mob {} after a runtime failure", mob.getUUID(), failure);
            }
        }
    }

    /** Queues a gene-edited mob for the next server tick, or drops the state of one without gene data. */
    public static void tickMob(Mob mob) {
        // Ignores null mobs, client copies and mobs without a server.
        if (mob == null || mob.level().isClientSide() || mob.getServer() == null) {
            return;
        }
        init();
        // A mob whose gene data has gone has its state dropped and its casts released, so stale
        // holds cannot remain.
        if (!hasGeneData(mob)) {
            ServerState existing = SERVERS.get(mob.getServer());
            if (existing != null) {
                MobState state = existing.mobs.remove(mob);
                if (state != null) {
                    stop(mob, state);
                }
            }
            return;
        }
        ServerState server = SERVERS.computeIfAbsent(mob.getServer(), ignored -> new ServerState());
        MobState state = server.mobs.computeIfAbsent(mob, ignored -> new MobState());
        // The queued flag keeps at most one queue entry per mob.
        if (!state.queued) {
            state.queued = true;
            server.queue.addLast(new WeakReference<>(mob));
        }
    }

    public static void addInjectedData(Mob mob, List<ResourceLocation> skills, double ep, double mp, double hp, double shp) {
        // Dead, removed or client-side mobs are not changed at all.
        if (mob == null || mob.level().isClientSide() || !mob.isAlive() || mob.isRemoved()) {
            return;
        }
        CompoundTag root = mob.getPersistentData().getCompound(ROOT);
        // Keeps the stored order first and appends new ids; the set drops duplicates and null ids
        // are skipped.
        Set<ResourceLocation> known = new LinkedHashSet<>(readSkills(root));
        for (ResourceLocation id : skills) {
            if (id != null) {
                known.add(id);
            }
        }
        // Persist the full merged set before learning the skills.
        ListTag list = new ListTag();
        // Stores the ids sorted by ResourceLocation order, so the list is the same whatever order
        // they were injected in.
        known.stream().sorted().forEach(id -> list.add(StringTag.valueOf(id.toString())));
        root.put("InjectedSkills", list);
        // Totals add up across injections, and negative or non-finite inputs add zero. Example: a
        // stored InjectedEP of 50 with ep 20 becomes 70, while ep -3 leaves it at 50.
        root.putDouble("InjectedEP", root.getDouble("InjectedEP") + finitePositive(ep));
        root.putDouble("InjectedMP", root.getDouble("InjectedMP") + finitePositive(mp));
        root.putDouble("InjectedHP", root.getDouble("InjectedHP") + finitePositive(hp));
        root.putDouble("InjectedSHP", root.getDouble("InjectedSHP") + finitePositive(shp));
        // Marked migrated because every known skill is learned just below; update's migration loop
        // handles only data that lacks this flag.
        root.putBoolean("RuntimeMigrated", true);
        mob.getPersistentData().put(ROOT, root);
        mob.getPersistentData().putBoolean("tensuramoreskills_gene_controlled", true);
        applyAttributes(mob, root);
        maintainMob(mob);
        // Re-learns every known id, not only the new ones, so skills that were missing are
        // restored and all are made permanent and mastered again.
        for (ResourceLocation id : known) {
            learnInjected(mob, id);
        }
        maintainMob(mob);
        if (mob.getServer() != null) {
            ServerState server = SERVERS.get(mob.getServer());
            if (server != null) {
                MobState state = server.mobs.get(mob);
                if (state != null) {
                    // Forces the next update to rebuild rotations so new skills join the cast
                    // cycle right away.
                    state.refreshAt = 0L;
                }
            }
        }
        tickMob(mob);
    }

    public static void addInjectedSkills(Mob mob, List<ResourceLocation> skills) {
        addInjectedData(mob, skills, 0.0, 0.0, 0.0, 0.0);
    }

    public static boolean hasInjectedSkills(Mob mob) {
        return hasGeneData(mob);
    }

    public static boolean hasGeneData(Mob mob) {
        // Persistent data without the ROOT compound never counts as gene data.
        if (mob == null || !mob.getPersistentData().contains(ROOT)) {
            return false;
        }
        CompoundTag root = mob.getPersistentData().getCompound(ROOT);
        // A present InjectedSkills key counts even when the list is empty. Since addInjectedData
        // always writes it, any such call on a live server mob marks the mob as gene-edited.
        return root.contains("InjectedSkills") || root.getDouble("InjectedEP") > 0
                || root.getDouble("InjectedMP") > 0 || root.getDouble("InjectedHP") > 0
                || root.getDouble("InjectedSHP") > 0;
    }

    private static void update(Mob mob, MobState state, ServerState server) {
        // Gene data removed since the mob was queued releases its casts and does nothing else.
        if (!hasGeneData(mob)) {
            stop(mob, state);
            return;
        }
        mob.getPersistentData().putBoolean("tensuramoreskills_gene_controlled", true);
        // Uniques can be created only after the registry scan finished, at most every 20 server
        // ticks, and only when the creator skill is learned with non-negative mastery.
        if (server.registryDone && server.clock >= state.creationAt) {
            state.creationAt = server.clock + 20L;
            Action creation = new Action(CREATOR, -7);
            if (ready(state, creation, server.clock)) {
                try {
                    ManasSkillInstance creator = SkillAPI.getSkillsFrom(mob).getSkill(CREATOR).orElse(null);
                    if (creator != null && creator.getMastery() >= 0 && creator.canInteractSkill(mob)) {
                        createUnique(mob, creator, server);
                    }
                } catch (RuntimeException | LinkageError | AssertionError failure) {
                    fail(state, creation, server.clock, failure);
                }
            }
        }
        // Ultimate acquisition is tried every 40 server ticks once the registry scan finished.
        if (server.registryDone && server.clock >= state.evolutionAt) {
            state.evolutionAt = server.clock + 40L;
            acquireUltimate(mob, state, server);
        }
        // Both sets describe only this update: finish adds to them, and the cast loop uses them so
        // a just-released slot or skill is not reused in the same update.
        state.blockedSlots = 0;
        state.released.clear();
        // Advance held casts round-robin within this tick's time budget.
        List<Active> holds = new ArrayList<>(state.active);
        for (int advanced = 0; advanced < holds.size() && System.nanoTime() < server.deadline; advanced++) {
            Active active = holds.get(Math.floorMod(state.holdCursor++, holds.size()));
            if (state.active.contains(active)) {
                advanceHold(mob, state, server, active);
            }
        }
        // A held skill may kill or remove its own caster, and that ends every remaining cast.
        if (mob.isRemoved() || !mob.isAlive()) {
            stop(mob, state);
            return;
        }
        // The learned-skill snapshot is refreshed at most every 20 ticks and never while a build
        // pass is still running.
        if (server.clock >= state.refreshAt && state.pending == null) {
            CompoundTag root = mob.getPersistentData().getCompound(ROOT);
            // Attributes are reapplied once per MobState, so once per session, covering mobs
            // loaded from disk.
            if (!state.attributesApplied) {
                applyAttributes(mob, root);
                state.attributesApplied = true;
            }
            // Data written without RuntimeMigrated has its skills learned here once, then the flag
            // is saved.
            if (!root.getBoolean("RuntimeMigrated")) {
                for (ResourceLocation id : readSkills(root)) {
                    learnInjected(mob, id);
                }
                root.putBoolean("RuntimeMigrated", true);
                mob.getPersistentData().put(ROOT, root);
            }
            // Snapshot of learned skills consumed step by step by buildActions; resetting
            // buildMode to -1 means the first skill has not been set up yet.
            state.pending = new ArrayList<>(SkillAPI.getSkillsFrom(mob).getLearnedSkills());
            state.buildIndex = 0;
            state.buildMode = -1;
            state.building.clear();
            state.refreshAt = server.clock + 20L;
        }
        buildActions(mob, state, server);
        // nextCast is set to clock + 1 at the end, so casting happens at most once per server tick
        // even if the mob is updated again.
        if (server.clock < state.nextCast) {
            return;
        }
        LivingEntity target = mob.getTarget();
        LivingEntity aggressor = state.aggressor == null ? null : state.aggressor.get();
        // A recorded aggressor takes precedence over any other target while its window lasts.
        if (aggressor != null && mob.tickCount <= state.aggressorUntil && aggressor.isAlive()
                && aggressor.level() == mob.level() && !protectedAlly(mob, aggressor)
                && (!(aggressor instanceof Player player)
                || (!player.isCreative() && !player.isSpectator()))) {
            mob.setTarget(aggressor);
            target = aggressor;
            // An aggressor that fails validTarget, for example because it is out of range, is
            // chased every 10 ticks, and no cast happens meanwhile.
            if (!validTarget(mob, aggressor)) {
                if (server.clock >= state.targetAt) {
                    state.targetAt = server.clock + 10L;
                    mob.getNavigation().moveTo(aggressor, 1.8D);
                }
                return;
            }
        }
        // Without a valid target, findTarget scans again at most every 20 ticks.
        if (!validTarget(mob, target)) {
            if (server.clock < state.targetAt) {
                return;
            }
            state.targetAt = server.clock + 20L;
            target = findTarget(mob);
        }
        if (!validTarget(mob, target)) {
            return;
        }
        // Melee within three blocks, otherwise pursue the target.
        if (server.clock >= state.meleeAt && mob.distanceToSqr(target) <= 9.0D && mob.hasLineOfSight(target)) {
            state.meleeAt = server.clock + 8L;
            mob.doHurtTarget(target);
        } else if (mob.distanceToSqr(target) > 9.0D && server.clock >= state.pursuitAt) {
            state.pursuitAt = server.clock + 10L;
            mob.getNavigation().moveTo(target, 1.8D);
        }
        // Up to 192 picks and 32 casts per update. used keeps each skill to one cast per update,
        // released skips skills whose cast ended this update, and isCasting skips skills still
        // being held.
        Set<ResourceLocation> used = new LinkedHashSet<>();
        int cast = 0;
        for (int count = 192; count > 0 && cast < 32 && System.nanoTime() < server.deadline; count--) {
            // Losing the target or dying mid-loop releases every hold at once.
            if (!mob.isAlive() || mob.isRemoved() || !validTarget(mob, mob.getTarget())) {
                stop(mob, state);
                break;
            }
            Rotation rotation = nextRotation(state);
            // null means every tier is empty, so nothing can be cast.
            if (rotation == null) {
                break;
            }
            if (used.contains(rotation.skill) || state.released.contains(rotation.skill)
                    || isCasting(state, rotation.skill)) {
                continue;
            }
            ManasSkillInstance instance = SkillAPI.getSkillsFrom(mob).getSkill(rotation.skill).orElse(null);
            if (instance == null) {
                continue;
            }
            // Advance the skill's mode cursor for every candidate, even one that is then skipped.
            int cursor = Math.floorMod(state.modeCursor.getOrDefault(rotation.skill, 0), rotation.modes.size());
            Action action = rotation.modes.get(cursor);
            state.modeCursor.put(rotation.skill, (cursor + 1) % rotation.modes.size());
            // Prefers a free slot that already holds this skill, otherwise the first free one.
            int slot = freeSlot(mob, state, rotation.skill);
            if (slot < 0) {
                // Every free slot is taken by a held cast; borrow one of those slots.
                slot = borrowSlot(mob, state);
            }
            // No usable slot, a disabled mode or a mode in backoff skips this candidate.
            if (slot < 0 || DISABLED.contains(action) || !ready(state, action, server.clock)) {
                continue;
            }
            try {
                if (!instance.canInteractSkill(mob)) {
                    continue;
                }
                // Clears this mode's cooldown before pressing, so casts are limited only by the
                // loop's own limits.
                instance.setCoolDown(0, action.mode());
                refill(mob);
                // Do not call an out-of-range mode implementation.
                if (action.mode() >= instance.getModes()) {
                    continue;
                }
                // Skips modes the skill refuses to slot and menu-like modes.
                if (!(instance.getSkill() instanceof io.github.manasmods.tensura.ability.TensuraSkill skill)
                        || !skill.canBeSlotted(instance, mob, action.mode())
                        || menuMode(instance, action.mode())) {
                    continue;
                }
                orient(mob, mob.getTarget());
                start(mob, state, instance, action, server, slot);
                used.add(action.skill());
                cast++;
                mob.getPersistentData().putLong("nightmareutils_last_entity_skill_cast", mob.tickCount + 200L);
                // Saves the priority cursor and this skill's mode cursor to NBT, so the rotation
                // resumes in the same place after a reload; buildActions reads them back.
                CompoundTag root = mob.getPersistentData().getCompound(ROOT);
                root.putInt("NextActionIndex", state.cursor);
                CompoundTag modes = root.getCompound("ModeCursors");
                modes.putInt(rotation.skill.toString(), state.modeCursor.get(rotation.skill));
                root.put("ModeCursors", modes);
                mob.getPersistentData().put(ROOT, root);
            } catch (RuntimeException | LinkageError | AssertionError failure) {
                // A cast failure puts only this skill mode on backoff, and the loop goes on with
                // other candidates.
                fail(state, action, server.clock, failure);
            } finally {
                refill(mob);
            }
        }
        state.nextCast = server.clock + 1L;
    }

    /**
     * Picks the next skill, starting at the tier named by the priority pattern and falling
     * through to later tiers when that one is empty.
     */
    private static Rotation nextRotation(MobState state) {
        // Example: cursor 4 gives tier 2; if tier 2 is empty, tiers 3, 4, 5, 6, 0 and 1 are tried
        // in that order. Each tier has its own skillCursor, so skills within a tier take turns.
        int tier = PRIORITY[state.cursor];
        state.cursor = (state.cursor + 1) % PRIORITY.length;
        for (int n = 0; n < state.rotations.size(); n++) {
            int index = (tier + n) % state.rotations.size();
            List<Rotation> choices = state.rotations.get(index);
            if (choices.isEmpty()) {
                continue;
            }
            int next = Math.floorMod(state.skillCursor[index], choices.size());
            state.skillCursor[index] = (next + 1) % choices.size();
            return choices.get(next);
        }
        return null;
    }

    private static boolean isCasting(MobState state, ResourceLocation skill) {
        // Matches by skill id, so a skill held in one mode cannot be cast in another mode at the
        // same time.
        return state.active.stream().anyMatch(active -> active.action.skill().equals(skill));
    }

    private static int freeSlot(Mob mob, MobState state, ResourceLocation preferred) {
        // Scans slotCount slots starting at slotCursor and returns the preferred slot, else the
        // first free one, or -1 if none is free.
        IAbility ability = TensuraStorages.getAbilityFrom(mob);
        int fallback = -1;
        for (int n = 0; n < state.slotCount; n++) {
            int slot = Math.floorMod(state.slotCursor + n, state.slotCount);
            // Bit n of blockedSlots is set when a cast in slot n was released without keeping its
            // selection during this update; slots already in use by a held cast are also skipped.
            if ((state.blockedSlots & (1 << slot)) != 0 || state.active.stream().anyMatch(active -> active.slot == slot)) {
                continue;
            }
            try {
                AbilitySlot candidate = ability.getAbilitySlot(ability.getActivePreset(), slot);
                if (candidate == null) {
                    // A missing slot shrinks slotCount for the rest of this MobState's life, so
                    // later scans stop before it; the exception case below does the same.
                    state.slotCount = slot;
                    break;
                }
                // Skip a slot object that is already used by an active cast.
                if (state.active.stream().anyMatch(active -> candidate == ability.getAbilitySlot(active.preset, active.slot))) {
                    continue;
                }
                // Prefer the slot already holding this skill; otherwise fall back to the first free one.
                if (preferred != null && candidate.getSkill() != null
                        && preferred.equals(candidate.getSkill().getRegistryName())) {
                    return slot;
                }
                if (fallback < 0) {
                    fallback = slot;
                }
            } catch (IndexOutOfBoundsException ignored) {
                state.slotCount = slot;
                break;
            }
        }
        return fallback;
    }

    private static int borrowSlot(Mob mob, MobState state) {
        // Returns the first slot of a held cast in the current preset that is not blocked, so the
        // new cast shares that slot with the existing hold.
        IAbility ability = TensuraStorages.getAbilityFrom(mob);
        for (Active active : state.active) {
            if ((state.blockedSlots & (1 << active.slot)) != 0
                    || active.preset != ability.getActivePreset()) {
                continue;
            }
            AbilitySlot slot = ability.getAbilitySlot(active.preset, active.slot);
            if (slot != null) {
                return active.slot;
            }
        }
        return -1;
    }

    private static int tier(ManasSkill skill) {
        // Magic is tested first, so a magic spell always gets tier 5. The result indexes rotations
        // and skillCursor, which both have seven entries.
        if (skill instanceof Magic) {
            return 5;
        }
        if (skill instanceof Skill typed) {
            return switch (typed.getType()) {
                case ULTIMATE -> 0;
                case UNIQUE -> 1;
                case EXTRA -> 2;
                case COMMON -> 3;
                case INTRINSIC -> 4;
                default -> 6;
            };
        }
        return 6;
    }

    /** Collects registered unique and ultimate skill ids, a bounded number per tick. */
    private static void discoverUniques(ServerState server, long deadline) {
        // The scan runs once per server until done.
        if (server.registryDone) {
            return;
        }
        if (server.registry == null) {
            server.registry = SkillAPI.getSkillRegistry().iterator();
        }
        // Looks at no more than 32 registry entries per call and stops at the deadline; the
        // iterator is kept across ticks.
        for (int n = 32; n > 0 && System.nanoTime() < deadline && server.registry.hasNext(); n--) {
            ManasSkill ability = server.registry.next();
            try {
                if (ability instanceof Skill skill && skill.getType() == Skill.SkillType.UNIQUE) {
                    ResourceLocation id = skill.getRegistryName();
                    // The id sets reject duplicates, so a restarted scan never adds an id twice to
                    // the ordered lists.
                    if (id != null && server.uniqueIds.add(id)) {
                        server.uniques.add(id);
                    }
                } else if (ability instanceof Skill ultimate
                        && ultimate.getType() == Skill.SkillType.ULTIMATE) {
                    ResourceLocation id = ultimate.getRegistryName();
                    if (id != null && server.ultimateIds.add(id)) {
                        server.ultimates.add(id);
                    }
                }
            } catch (RuntimeException | LinkageError | AssertionError failure) {
                // Log each failing skill type only once.
                if (server.badRegistryTypes.add(ability.getClass())) {
                    // Logged once per skill class; the failing entry is skipped and the scan
                    // continues.
                    LOGGER.warn("Gene editor could not inspect registered skill type {}",
                            ability.getClass().getName(), failure);
                }
            }
        }
        // Dropping the iterator after the last entry lets registryDone stop any further scanning.
        if (!server.registry.hasNext()) {
            server.registryDone = true;
            server.registry = null;
        }
    }

    private static void buildActions(Mob mob, MobState state, ServerState server) {
        // Build the rotations across ticks within a step and time budget, keeping the mode cursor.
        for (int budget = 64; state.pending != null && budget > 0 && System.nanoTime() < server.deadline; budget--) {
            if (state.buildIndex >= state.pending.size()) {
                // A full pass is done; replace the live rotations with the ones just built.
                for (int n = 0; n < state.rotations.size(); n++) {
                    // Fresh lists replace the empty immutable ones MobState starts with, and the
                    // previous build is dropped.
                    state.rotations.set(n, new ArrayList<>());
                }
                Set<ResourceLocation> present = new LinkedHashSet<>();
                CompoundTag cursors = mob.getPersistentData().getCompound(ROOT).getCompound("ModeCursors");
                for (Rotation rotation : state.building) {
                    // A skill whose modes were all disabled or menu-like is left out of the
                    // rotations.
                    if (rotation.modes.isEmpty()) {
                        continue;
                    }
                    state.rotations.get(rotation.tier).add(rotation);
                    present.add(rotation.skill);
                    // Mode cursors are read back from NBT only for skills not already tracked, so
                    // live cursors are kept.
                    state.modeCursor.putIfAbsent(rotation.skill, cursors.getInt(rotation.skill.toString()));
                }
                state.hasActions = !present.isEmpty();
                // Drops mode cursors and instant-mode records of skills that are no longer in the
                // rotations.
                state.modeCursor.keySet().retainAll(present);
                state.instantModes.removeIf(active -> !present.contains(active.skill()));
                // Forget toggle bindings of skills that are no longer learned.
                Set<ResourceLocation> learned = new LinkedHashSet<>();
                for (ManasSkillInstance owned : SkillAPI.getSkillsFrom(mob).getLearnedSkills()) {
                    learned.add(owned.getSkillId());
                }
                state.toggles.keySet().retainAll(learned);
                state.pending = null;
                state.building.clear();
                if (!state.cursorRestored) {
                    // Restores the priority cursor from NBT once per MobState; floorMod keeps a
                    // stale or negative stored value within PRIORITY's bounds.
                    state.cursor = Math.floorMod(mob.getPersistentData().getCompound(ROOT).getInt("NextActionIndex"), PRIORITY.length);
                    state.cursorRestored = true;
                }
                return;
            }
            ManasSkillInstance instance = state.pending.get(state.buildIndex);
            // Broken snapshot entries are skipped, with the mode reset so the next skill starts
            // its setup.
            if (instance == null || instance.getSkill() == null || instance.getSkillId() == null) {
                state.buildIndex++;
                state.buildMode = -1;
                continue;
            }
            Action marker = new Action(instance.getSkillId(), -1);
            // A skill whose build failed recently is skipped until its -1 backoff expires.
            if (!ready(state, marker, server.clock)) {
                state.buildIndex++;
                state.buildMode = -1;
                continue;
            }
            try {
                if (state.buildMode == -1) {
                    state.buildMode = 0;
                    // Skills with negative mastery or outside TensuraSkill are not mastered,
                    // evolved, toggled or cast.
                    if (instance.getMastery() < 0 || !(instance.getSkill() instanceof TensuraSkill)) {
                        state.buildIndex++;
                        state.buildMode = -1;
                        continue;
                    }
                    // Every rebuild masters, evolves and toggles each eligible skill. evolve may
                    // forget this skill, which is then not toggled and drops out of the rotations
                    // at the next refresh.
                    master(mob, state, server, instance);
                    evolve(mob, state, instance);
                    if (SkillAPI.getSkillsFrom(mob).getSkill(instance.getSkillId()).orElse(null) == instance) {
                        ensureToggle(mob, state, server, instance);
                    }
                    // The creator skill is still mastered and toggled but never joins a rotation.
                    if (CREATOR.equals(instance.getSkillId())) {
                        state.buildIndex++;
                        state.buildMode = -1;
                        continue;
                    }
                    // Resistance skills are never cast.
                    if (instance.getSkill() instanceof Skill skill
                            && skill.getType() == Skill.SkillType.RESISTANCE) {
                        state.buildIndex++;
                        state.buildMode = -1;
                        continue;
                    }
                    // Skills with no pressed or held behaviour stay passive and get no rotation.
                    if (!ACTIVE.get(instance.getSkill().getClass())) {
                        state.buildIndex++;
                        state.buildMode = -1;
                        continue;
                    }
                    // The rotation is added to building before its modes are known; an empty one
                    // is discarded at the swap.
                    state.buildRotation = new Rotation(instance.getSkillId(), tier(instance.getSkill()));
                    state.building.add(state.buildRotation);
                    state.buildModes = instance.getModes();
                    // Mode counts outside 0 to 4096 throw into the catch below, which backs the
                    // skill off and moves on.
                    if (state.buildModes < 0 || state.buildModes > 4096) {
                        // Skip a skill with a broken mode count instead of stalling the build.
                        throw new IllegalStateException("Invalid skill mode count: " + state.buildModes);
                    }
                }
                if (state.buildMode >= state.buildModes) {
                    state.buildIndex++;
                    state.buildMode = -1;
                    continue;
                }
                int mode = state.buildMode++;
                Action action = new Action(instance.getSkillId(), mode);
                // Disabled and menu-like modes are filtered out here, but still advance buildMode.
                if (!DISABLED.contains(action) && !menuMode(instance, mode)) {
                    state.buildRotation.modes.add(action);
                }
            } catch (RuntimeException | LinkageError | AssertionError failure) {
                // Any failure while building a skill backs that skill off at marker -1 and moves
                // to the next skill.
                fail(state, marker, server.clock, failure);
                state.buildIndex++;
                state.buildMode = -1;
            }
        }
    }

    /**
     * Returns whether a skill mode must not be cast by a mob: the creator skill, the first pride
     * mode, resistances, unknown or blank mode ids, and mode ids containing a menu token.
     */
    private static boolean menuMode(ManasSkillInstance instance, int mode) {
        if (CREATOR.equals(instance.getSkillId())) {
            return true;
        }
        if (PRIDE.equals(instance.getSkillId()) && mode == 0) {
            return true;
        }
        ManasSkillInstance actual = instance;
        int actualMode = mode;
        // Modes of a sub-ability holder from its offset onwards map to sub slots. Example: offset
        // 4 and mode 5 give index 1, so sub slot 1's skill and mode are checked. Modes outside
        // that range are checked on the holder itself.
        if (instance.getSkill() instanceof ISubAbilityModeHolder holder) {
            int offset = holder.getSubModeOffset(instance);
            List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
            int index = mode - offset;
            if (index >= 0 && index < slots.size()) {
                AbilitySlot slot = slots.get(index);
                actual = instance.getSubInstances().get(slot.getSkill());
                // A sub slot whose skill has no sub instance is refused.
                if (actual == null) {
                    return true;
                }
                actualMode = slot.getMode();
            }
        }
        if (!(actual.getSkill() instanceof io.github.manasmods.tensura.ability.TensuraSkill skill)) {
            return true;
        }
        if (skill instanceof Skill typed && typed.getType() == Skill.SkillType.RESISTANCE) {
            return true;
        }
        if (actualMode < 0 || actualMode >= actual.getModes()) {
            return true;
        }
        String modeId = skill.getModeId(actual, actualMode);
        if (modeId == null || modeId.isBlank()) {
            return true;
        }
        // Splits the mode id on '.', ':', '/', '_' and '-' and matches whole tokens only.
        // "gui_select" is refused through "gui"; "fire_ball" passes, and so does "menus", which is
        // not an exact token.
        for (String token : modeId.toLowerCase(Locale.ROOT).split("[.:/_-]")) {
            if (MENU_TOKENS.contains(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets the creator skill grant one missing unique skill permanently, backing off per skill
     * after a failed grant.
     */
    private static boolean createUnique(Mob mob, ManasSkillInstance creator, ServerState server) {
        if (!server.registryDone || server.uniques.isEmpty()) {
            return false;
        }
        MobState state = stateFor(mob);
        // Grants at most one unique per call and returns true only when that grant succeeded.
        CompoundTag creatorTag = creator.getOrCreateTag();
        // Make a skill recorded by the older creator mark permanent and drop the mark.
        ResourceLocation legacyId = ResourceLocation.tryParse(creatorTag.getString("CreatedSkill"));
        if (legacyId != null) {
            ManasSkillInstance legacy = SkillAPI.getSkillsFrom(mob).getSkill(legacyId).orElse(null);
            if (legacy != null && legacy.getTag() != null
                    && creator.getSkillId().toString().equals(legacy.getTag().getString("Creator"))) {
                legacy.setRemoveTime(-1);
                legacy.getOrCreateTag().remove("Creator");
                legacy.markDirty();
            }
            creatorTag.remove("CreatedSkill");
            creator.markDirty();
        }
        // Tries up to 32 candidates, continuing from the mob's creationCursor so successive calls
        // move through the whole unique list.
        for (int n = 0; n < Math.min(32, server.uniques.size()); n++) {
            ResourceLocation id = server.uniques.get(Math.floorMod(state.creationCursor++, server.uniques.size()));
            Fault fault = server.creationFaults.get(id);
            // Creation faults are stored per server, so a unique that failed for one mob is also
            // skipped for every other mob until its backoff ends.
            if (fault != null && server.clock < fault.until) {
                continue;
            }
            if (SkillAPI.getSkillsFrom(mob).getSkill(id).isPresent()) {
                continue;
            }
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (skill instanceof Skill unique && unique.getType() == Skill.SkillType.UNIQUE) {
                // A successful grant rebuilds rotations soon and gives the creator mastery equal
                // to the mob's mastery-gain attribute times the configured multiplier.
                if (learnInjected(mob, id)) {
                    state.refreshAt = 0L;
                    UniqueSkillConfig.Creator config = ConfigRegistry.getConfig(UniqueSkillConfig.class).Creator;
                    creator.addMasteryPoint(mob, mob.getAttributeValue(TensuraAttributes.ABILITY_MASTERY_GAIN)
                            * config.masteryGainMultiplier);
                    creator.markDirty();
                    return true;
                }
                // Undo a partial grant.
                try {
                    if (SkillAPI.getSkillsFrom(mob).getSkill(id).isPresent()) {
                        SkillAPI.getSkillsFrom(mob).forgetSkill(skill);
                    }
                } catch (RuntimeException | LinkageError | AssertionError failure) {
                    LOGGER.warn("Gene editor could not undo failed permanent creation {}", id, failure);
                }
                // Backoff of 200 ticks doubled per failure up to six: the third failure waits 200
                // << 2 = 800 ticks, and the longest wait is 6400.
                fault = server.creationFaults.computeIfAbsent(id, ignored -> new Fault());
                fault.count = Math.min(6, fault.count + 1);
                fault.until = server.clock + (200L << (fault.count - 1));
            }
        }
        return false;
    }

    /**
     * Replaces a mastered, non-temporary skill with a registered evolution whose requirements the
     * mob meets. If the result is already learned, only the source is forgotten.
     */
    private static void evolve(Mob mob, MobState state, ManasSkillInstance source) {
        // Temporary and not yet mastered skills never evolve.
        if (source.isTemporarySkill() || !source.isMastered(mob)) {
            return;
        }
        List<Evolution> rules = EVOLUTIONS.get(source.getSkillId());
        if (rules == null) {
            return;
        }
        int start = state.evolutionCursor.getOrDefault(source.getSkillId(), 0);
        // Tests up to eight rules per call. The cursor moves past each rule before it is tested,
        // so a failing rule does not block the others on the next rebuild.
        for (int n = 0; n < Math.min(8, rules.size()); n++) {
            int index = Math.floorMod(start + n, rules.size());
            state.evolutionCursor.put(source.getSkillId(), (index + 1) % rules.size());
            Evolution rule = rules.get(index);
            ManasSkill result = SkillAPI.getSkillRegistry().get(rule.result());
            if (result == null || !rule.requirements().test(mob, source)) {
                continue;
            }
            // When the mob already has the result, only the source is forgotten.
            if (SkillAPI.getSkillsFrom(mob).getSkill(result).isPresent()) {
                SkillAPI.getSkillsFrom(mob).forgetSkill(source.getSkill());
                return;
            }
            ManasSkillInstance evolved = result.createDefaultInstance();
            evolved.setMastery(Math.max(0.0D, evolved.getMastery()));
            // The evolved skill is learned permanently with non-negative mastery, and the source
            // is forgotten only after learning succeeded.
            if (learnGift(mob, evolved, -1)) {
                SkillAPI.getSkillsFrom(mob).forgetSkill(source.getSkill());
                return;
            }
        }
    }

    /**
     * Grants missing ultimate skills whose acquirement requirements the probe accepts, evaluating
     * at most two candidates per pass.
     */
    private static void acquireUltimate(Mob mob, MobState state, ServerState server) {
        // Does nothing until the mob has at least one non-temporary learned skill, or while no
        // ultimates have been found.
        if (server.ultimates.isEmpty() || SkillAPI.getSkillsFrom(mob).getLearnedSkills().stream()
                .allMatch(instance -> instance == null || instance.isTemporarySkill()
                || instance.getSkill() == null)) {
            return;
        }
        int acquired = 0;
        int evaluated = 0;
        // Looks at up to 32 ids per pass but evaluates at most two and grants at most two, within
        // the tick budget.
        for (int n = 0; n < Math.min(32, server.ultimates.size()) && evaluated < 2 && acquired < 2
                && System.nanoTime() < server.deadline; n++) {
            ResourceLocation id = server.ultimates.get(Math.floorMod(state.ultimateCursor++, server.ultimates.size()));
            Action marker = new Action(id, -4);
            if (!ready(state, marker, server.clock)) {
                continue;
            }
            // Ultimates refused by the probe are rechecked only after requirementAt, separately
            // from failure backoff.
            if (server.clock < state.requirementAt.getOrDefault(id, 0L)
                    || SkillAPI.getSkillsFrom(mob).getSkill(id).isPresent()) {
                continue;
            }
            ManasSkill registered = SkillAPI.getSkillRegistry().get(id);
            if (!(registered instanceof Skill skill) || skill.getType() != Skill.SkillType.ULTIMATE) {
                continue;
            }
            evaluated++;
            try {
                if (!(mob.level() instanceof ServerLevel level)) {
                    continue;
                }
                // One probe per level, created with the first mob that needs it and reused for all
                // mobs in that level.
                GeneEditorEvolutionProbe probe = server.probes.computeIfAbsent(level,
                        ignored -> new GeneEditorEvolutionProbe(level, mob));
                SkillObtainmentHelper.MobAcquirement requirement = probe.check(mob, skill,
                        TensuraStorages.getExistenceFrom(mob).getEP());
                if (!requirement.allowed()) {
                    // Check this ultimate again later.
                    state.requirementAt.put(id, server.clock + 200L);
                    continue;
                }
            } catch (RuntimeException | LinkageError | AssertionError failure) {
                fail(state, marker, server.clock, failure);
                continue;
            }
            if (learnInjected(mob, id)) {
                state.refreshAt = 0L;
                acquired++;
            } else {
                // A failed grant removes any partly learned copy, then puts this ultimate on
                // backoff for this mob.
                try {
                    if (SkillAPI.getSkillsFrom(mob).getSkill(id).isPresent()) {
                        SkillAPI.getSkillsFrom(mob).forgetSkill(skill);
                    }
                } catch (RuntimeException | LinkageError | AssertionError failure) {
                    LOGGER.warn("Gene editor could not undo failed god ultimate {}", id, failure);
                }
                fail(state, marker, server.clock, new IllegalStateException("Ultimate learning failed"));
            }
        }
    }

    private static void master(Mob mob, MobState state, ServerState server, ManasSkillInstance instance) {
        // Mastery failures back off under marker -8 per skill.
        Action marker = new Action(instance.getSkillId(), -8);
        if (!ready(state, marker, server.clock)) {
            return;
        }
        try {
            // A negative maximum means the skill has no mastery to reach, and already mastered
            // skills are left alone.
            int maximum = instance.getMaxMastery();
            if (maximum < 0 || instance.getMastery() >= maximum) {
                return;
            }
            if (instance.getMastery() < 0) {
                instance.setMastery(0.0D);
            }
            try {
                // Adds the missing points so the skill's own mastery hooks run. If they did not
                // reach the maximum, mastery is set directly and onSkillMastered is called once.
                instance.addMasteryPoint(mob, (double) maximum - instance.getMastery());
                if (instance.getMastery() < maximum) {
                    // Mastery points were not fully applied; set the maximum directly.
                    instance.setMastery(maximum);
                    instance.onSkillMastered(mob);
                }
            } finally {
                refill(mob);
            }
            instance.markDirty();
            SkillAPI.getSkillsFrom(mob).markDirty();
        } catch (RuntimeException | LinkageError | AssertionError failure) {
            fail(state, marker, server.clock, failure);
        }
    }

    /**
     * Puts the skill mode into the given slot, presses it and runs its first held tick. The slot's
     * previous contents are restored afterwards.
     */
    private static void start(Mob mob, MobState state, ManasSkillInstance instance, Action action,
            ServerState server, int slot) {
        // borrowed is always true here, so the mode is in the slot only while onPressed and the
        // first onHeld run; advanceHold and finish swap it back in around each later callback.
        IAbility ability = TensuraStorages.getAbilityFrom(mob);
        int preset = ability.getActivePreset();
        // freeSlot and borrowSlot return only indexes whose slot exists, so previous is non-null
        // here.
        AbilitySlot previous = ability.getAbilitySlot(preset, slot);
        boolean borrowed = true;
        Active active = new Active(instance, action, preset, slot, previous.getSkill(),
                previous.getMode(), server.clock);
        active.borrowed = borrowed;
        // Registered before onPressed so a release triggered inside the press finds and removes
        // it; the contains check below detects that case.
        state.active.add(active);
        // Moves the next free-slot scan past this slot so casts spread across slots.
        state.slotCursor = (slot + 1) % Math.max(1, state.slotCount);
        try {
            ability.setAbilitySlot(preset, slot, instance.getSkill(), action.mode());
            ability.markDirty();
            AbilitySlot selected = ability.getAbilitySlot(preset, slot);
            // The slot is read back after writing, and a rejected write throws before any
            // modifiers or press happen.
            if (selected == null || selected.getSkill() != instance.getSkill()
                    || selected.getMode() != action.mode()) {
                throw new IllegalStateException("Native ability slot rejected the selected skill mode");
            }
            // The flags are set before each call, so finish removes modifiers and calls onRelease
            // even if the call threw partway.
            active.modifiersAdded = true;
            instance.addHeldAttributeModifiers(mob, action.mode());
            active.pressed = true;
            try {
                instance.onPressed(mob, slot, action.mode());
            } finally {
                restoreToggle(mob, state, server, instance);
                refill(mob);
            }
            if (!state.active.contains(active)) {
                // The release path already restored the slot and modifiers.
                return;
            }
            active.holdVisible = true;
            // The hold limit is clamped to 1 to 1200 ticks: a reported maximum of 0 gives 1, and
            // 5000 gives 1200.
            active.limit = Math.max(1, Math.min(1200,
                    ((io.github.manasmods.tensura.ability.TensuraSkill) instance.getSkill()).getMaxHeldTime(instance, mob)));
            if (mob.isAlive() && !mob.isRemoved() && instance.canInteractSkill(mob)) {
                boolean continuing = false;
                // Only skills that override onHeld get a zero-tick hold; the rest end right after
                // the press.
                if (HELD.get(instance.getSkill().getClass())) {
                    try {
                        continuing = instance.onHeld(mob, 0, action.mode());
                    } finally {
                        refill(mob);
                    }
                }
                // A mode that does not continue past its first tick is finished keeping its
                // selection and recorded in instantModes; a continuing mode is removed from that
                // set.
                if (!continuing) {
                    state.instantModes.add(action);
                    finish(mob, state, active, true);
                } else {
                    state.instantModes.remove(action);
                }
            } else {
                finish(mob, state, active, false);
            }
            instance.markDirty();
        } catch (RuntimeException | LinkageError | AssertionError failure) {
            // Cleans up and then rethrows, so the cast loop's catch backs this mode off.
            finish(mob, state, active, false);
            throw failure;
        } finally {
            if (borrowed) {
                // The borrowed slot is restored only while it still shows this skill and mode, so
                // anything else written there meanwhile is kept.
                AbilitySlot current = ability.getAbilitySlot(preset, slot);
                if (current != null && current.getSkill() == instance.getSkill()
                        && current.getMode() == action.mode()) {
                    ability.setAbilitySlot(preset, slot, active.previousSkill, active.previousMode);
                    ability.markDirty();
                }
            }
            refill(mob);
        }
    }

    private static void advanceHold(Mob mob, MobState state, ServerState server, Active active) {
        try {
            ManasSkillInstance current = SkillAPI.getSkillsFrom(mob).getSkill(active.action.skill()).orElse(null);
            IAbility ability = TensuraStorages.getAbilityFrom(mob);
            AbilitySlot slot = ability.getAbilitySlot(active.preset, active.slot);
            // A hold ends when the learned instance changed, the target is lost, the preset
            // changed, the slot vanished, an unborrowed slot was overwritten, the skill cannot be
            // used, or 1200 server ticks passed since the start, whatever its limit.
            if (current != active.instance || !validTarget(mob, mob.getTarget())
                    || ability.getActivePreset() != active.preset || slot == null
                    || (!active.borrowed && (slot.getSkill() != current.getSkill()
                    || slot.getMode() != active.action.mode()))
                    || !active.instance.canInteractSkill(mob) || server.clock - active.started > 1200L) {
                finish(mob, state, active, false);
                return;
            }
            orient(mob, mob.getTarget());
            mob.getPersistentData().putLong("nightmareutils_last_entity_skill_cast", mob.tickCount + 200L);
            active.held++;
            // Captures what the slot shows now, so it can be restored after the callback.
            ManasSkill previousSkill = slot.getSkill();
            int previousMode = slot.getMode();
            boolean continuing;
            try {
                if (active.borrowed) {
                    ability.setAbilitySlot(active.preset, active.slot, current.getSkill(), active.action.mode());
                }
                continuing = active.instance.onHeld(mob, active.held, active.action.mode());
            } finally {
                if (active.borrowed) {
                    ability.setAbilitySlot(active.preset, active.slot, previousSkill, previousMode);
                }
                restoreToggle(mob, state, server, active.instance);
                refill(mob);
            }
            // Ends when the skill stops continuing or when held reaches the clamped limit.
            if (!continuing || active.held >= active.limit) {
                finish(mob, state, active, true);
            }
        } catch (RuntimeException | LinkageError | AssertionError failure) {
            // A failing hold backs the mode off and then releases it without keeping its
            // selection.
            fail(state, active.action, server.clock, failure);
            finish(mob, state, active, false);
        }
    }

    private static void stop(Mob mob, MobState state) {
        // finish always removes the entry it is given, so the list shrinks on every pass and the
        // loop ends.
        while (!state.active.isEmpty()) {
            finish(mob, state, state.active.get(0), false);
        }
    }

    private static void finish(Mob mob, MobState state, Active active, boolean keepSelection) {
        // Returns at once if the cast was already finished, so repeated calls do nothing.
        if (!state.active.remove(active)) {
            return;
        }
        state.released.add(active.action.skill());
        // Cleanup order is onRelease, then modifier removal, then slot restoration; each step has
        // its own catch so a failure cannot skip the later ones.
        if (!keepSelection && !active.borrowed) {
            state.blockedSlots |= 1 << active.slot;
        }
        try {
            if (active.pressed) {
                IAbility selectedAbility = TensuraStorages.getAbilityFrom(mob);
                AbilitySlot previous = selectedAbility.getAbilitySlot(active.preset, active.slot);
                ManasSkill previousSkill = previous == null ? null : previous.getSkill();
                // If the slot is missing, nothing is restored around onRelease.
                int previousMode = previous == null ? 0 : previous.getMode();
                try {
                    if (active.borrowed) {
                        selectedAbility.setAbilitySlot(active.preset, active.slot, active.instance.getSkill(), active.action.mode());
                    }
                    // onRelease receives the number of ticks the mode was held.
                    active.instance.onRelease(mob, active.held, active.slot, active.action.mode());
                } finally {
                    if (active.borrowed && previous != null) {
                        selectedAbility.setAbilitySlot(active.preset, active.slot, previousSkill, previousMode);
                    }
                    ServerState server = SERVERS.get(mob.getServer());
                    if (server != null) {
                        restoreToggle(mob, state, server, active.instance);
                    }
                    refill(mob);
                }
            }
        } catch (RuntimeException | LinkageError | AssertionError failure) {
            // A failing release must not skip the modifier and slot restoration below.
            keepSelection = false;
            // The release failure is recorded as backoff only while the server still has state;
            // after onServerStopped removed it, the failure is dropped.
            ServerState server = SERVERS.get(mob.getServer());
            if (server != null) {
                fail(state, active.action, server.clock, failure);
            }
        }
        try {
            if (active.modifiersAdded) {
                active.instance.removeAttributeModifiers(mob, active.action.mode());
            }
        } catch (RuntimeException | LinkageError | AssertionError failure) {
            keepSelection = false;
            ServerState server = SERVERS.get(mob.getServer());
            if (server != null) {
                fail(state, active.action, server.clock, failure);
            }
        }
        try {
            IAbility ability = TensuraStorages.getAbilityFrom(mob);
            AbilitySlot current = ability.getAbilitySlot(active.preset, active.slot);
            // The slot is restored only for unborrowed casts released without keeping their
            // selection, and only while the slot still shows this cast.
            if (!active.borrowed && !keepSelection && current != null
                    && current.getSkill() == active.instance.getSkill()
                    && current.getMode() == active.action.mode()) {
                // Restore the slot's previous contents.
                ability.setAbilitySlot(active.preset, active.slot, active.previousSkill, active.previousMode);
                ability.markDirty();
            }
            active.instance.markDirty();
        } catch (RuntimeException | LinkageError | AssertionError failure) {
            // A cleanup failure is only logged, since the cast is already out of the active list.
            LOGGER.warn("Gene editor slot cleanup failed for {}", active.action, failure);
            return;
        } finally {
            refill(mob);
        }
    }

    private static boolean ready(MobState state, Action action, long now) {
        // An action with no fault record, or whose backoff has expired, is ready.
        Fault fault = state.faults.get(action);
        return fault == null || now >= fault.until;
    }

    /**
     * Turns a toggle back on if this handler enabled it and it has since been switched off.
     */
    private static void restoreToggle(Mob mob, MobState state, ServerState server, ManasSkillInstance instance) {
        // Acts only on an instance this handler toggled on, that is switched off now, and that is
        // still the learned instance for its id.
        if (instance.isToggled() || state.toggles.get(instance.getSkillId()) != instance
                || SkillAPI.getSkillsFrom(mob).getSkill(instance.getSkillId()).orElse(null) != instance) {
            return;
        }
        ensureToggle(mob, state, server, instance);
    }

    private static void ensureToggle(Mob mob, MobState state, ServerState server, ManasSkillInstance instance) {
        // Toggle failures back off under marker -6 per skill.
        Action marker = new Action(instance.getSkillId(), -6);
        if (!ready(state, marker, server.clock)) {
            return;
        }
        try {
            if (!instance.canInteractSkill(mob) || !instance.canBeToggled(mob)) {
                return;
            }
            // Nothing to do when the skill is already on and tracked as this handler's toggle.
            if (instance.isToggled() && state.toggles.get(instance.getSkillId()) == instance) {
                return;
            }
            // The flag is set before onToggleOn. On failure it is cleared, the binding dropped and
            // onToggleOff called, with any cleanup failure attached as suppressed.
            instance.setToggled(true);
            try {
                refill(mob);
                instance.onToggleOn(mob);
                instance.markDirty();
                SkillAPI.getSkillsFrom(mob).markDirty();
                state.toggles.put(instance.getSkillId(), instance);
            } catch (RuntimeException | LinkageError | AssertionError failure) {
                // Roll the toggle back before backing off.
                instance.setToggled(false);
                instance.markDirty();
                state.toggles.remove(instance.getSkillId());
                try {
                    instance.onToggleOff(mob);
                } catch (RuntimeException | LinkageError | AssertionError cleanupFailure) {
                    failure.addSuppressed(cleanupFailure);
                }
                throw failure;
            } finally {
                refill(mob);
            }
        } catch (RuntimeException | LinkageError | AssertionError failure) {
            fail(state, marker, server.clock, failure);
        }
    }

    // Exponential backoff per action: 200 ticks doubling up to six failures.
    private static void fail(MobState state, Action action, long now, Throwable failure) {
        // Example: the first failure waits 200 ticks, the second 400, and from the sixth on 6400.
        // Only the first failure of an action is logged; counts only rise in this code, so a later
        // failure of the same action continues from the earlier count.
        Fault fault = state.faults.computeIfAbsent(action, ignored -> new Fault());
        fault.count = Math.min(6, fault.count + 1);
        fault.until = now + (200L << (fault.count - 1));
        if (fault.count == 1) {
            LOGGER.warn("Gene editor backing off skill mode {}", action, failure);
        }
    }

    private static LivingEntity findTarget(Mob mob) {
        // The search radius is the configured cast range, but never below 128 blocks.
        double range = Math.max(128.0D, MoreSkillsConfigs.GRAND.geneEditor.mobCastRange.get());
        LivingEntity best = null;
        double distance = range * range;
        boolean guarded = hasCustodian(mob);
        // Only entities that pass validTarget are considered. A mob with a custodian also ignores
        // candidates that do not threaten it, and the nearest remaining one in line of sight wins.
        for (LivingEntity candidate : mob.level().getEntitiesOfClass(LivingEntity.class,
                mob.getBoundingBox().inflate(range), entity -> validTarget(mob, entity))) {
            if (guarded && !threatensCustodian(mob, candidate)) {
                continue;
            }
            double next = mob.distanceToSqr(candidate);
            if (next < distance && mob.hasLineOfSight(candidate)) {
                best = candidate;
                distance = next;
            }
        }
        // The mob's target is set only when a candidate was found, so a failed search leaves the
        // old target.
        if (best != null) {
            mob.setTarget(best);
        }
        return best;
    }

    private static boolean validTarget(Mob mob, LivingEntity target) {
        // Null, the mob itself, dead entities, protected allies and creative or spectator players
        // never qualify.
        if (target == null || target == mob || !target.isAlive()
                || protectedAlly(mob, target)
                || target instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        double range = Math.max(128.0D, MoreSkillsConfigs.GRAND.geneEditor.mobCastRange.get());
        // A target must be in the same level and within the cast range, at least 128 blocks.
        return mob.level() == target.level() && mob.distanceToSqr(target) <= range * range;
    }

    private static void orient(Mob mob, LivingEntity target) {
        // Turns both the look control and the body toward the target's eyes and marks the mob
        // aggressive before each cast or hold tick.
        mob.getLookControl().setLookAt(target, 75.0F, 75.0F);
        mob.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        mob.setAggressive(true);
    }

    private static boolean learnGift(Mob mob, ManasSkillInstance instance, int removeTime) {
        // Only permanent learning, with a negative removeTime, sets NoMagiculeCost. The tag is
        // removed in finally, so it lasts only for the learnSkill call.
        if (removeTime < 0) {
            instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        }
        try {
            return SkillHelper.learnSkill(mob, instance, removeTime, null);
        } finally {
            instance.getOrCreateTag().remove("NoMagiculeCost");
            refill(mob);
        }
    }

    private static boolean learnInjected(Mob mob, ResourceLocation id) {
        try {
            // Unknown ids return false; any failure is logged and also returns false.
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (skill == null) {
                return false;
            }
            ManasSkillInstance existing = SkillAPI.getSkillsFrom(mob).getSkill(skill).orElse(null);
            // Learns a fresh default instance only if the mob lacks the skill, then re-reads it
            // because the stored instance may differ from the one passed in.
            if (existing == null) {
                ManasSkillInstance instance = skill.createDefaultInstance();
                instance.setMastery(Math.max(0.0D, instance.getMastery()));
                if (!learnGift(mob, instance, -1)) {
                    return false;
                }
                existing = SkillAPI.getSkillsFrom(mob).getSkill(skill).orElse(null);
            }
            if (existing == null) {
                return false;
            }
            if (existing.getMastery() < 0) {
                existing.setMastery(0.0D);
            }
            // Every injected skill is made permanent and tagged with the three flags, whether
            // newly learned or already present.
            existing.setRemoveTime(-1);
            existing.getOrCreateTag().putBoolean("tensuramoreskills_gene_projected", true);
            existing.getOrCreateTag().putBoolean("nightmareutils_weapon_ego", true);
            existing.getOrCreateTag().putBoolean("nightmareutils_item_projected", false);
            existing.markDirty();
            SkillAPI.getSkillsFrom(mob).markDirty();
            // With a server present, the skill is mastered and toggled on straight away, without
            // waiting for the next rotation build.
            if (mob.getServer() != null) {
                MobState state = stateFor(mob);
                master(mob, state, SERVERS.get(mob.getServer()), existing);
                ensureToggle(mob, state, SERVERS.get(mob.getServer()), existing);
            }
            return true;
        } catch (RuntimeException | LinkageError | AssertionError failure) {
            LOGGER.warn("Gene editor could not inject {}", id, failure);
            return false;
        }
    }

    private static void applyAttributes(Mob mob, CompoundTag root) {
        // Base attributes come from the stored totals, with non-finite or negative values read as
        // zero.
        GeneticSyringeItem.applyBaseInjectedAttributes(mob, finitePositive(root.getDouble("InjectedEP")),
                finitePositive(root.getDouble("InjectedMP")), finitePositive(root.getDouble("InjectedHP")),
                finitePositive(root.getDouble("InjectedSHP")));
        ResourceLocation power = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "gene_god_power");
        // Checks for the modifier before adding it, so the full heal below happens only the first
        // time.
        boolean first = mob.getAttribute(Attributes.MAX_HEALTH) != null
                && !mob.getAttribute(Attributes.MAX_HEALTH).hasModifier(power);
        AttributeHelper.addPermanentAttribute(mob, Attributes.MAX_HEALTH, power, 1000.0D, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(mob, Attributes.ATTACK_DAMAGE, power, 128.0D, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(mob, TensuraAttributes.MAX_MAGICULE, power, 1_000_000.0D, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(mob, TensuraAttributes.MAX_AURA, power, 1_000_000.0D, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(mob, TensuraAttributes.MAX_SPIRITUAL_HEALTH, power, 1_000_000.0D, AttributeModifier.Operation.ADD_VALUE);
        AttributeHelper.addPermanentAttribute(mob, TensuraAttributes.CHANT_SPEED, power, 100.0D, AttributeModifier.Operation.ADD_VALUE);
        // ADD_MULTIPLIED_TOTAL with -1 multiplies the final magic cost by 1 + (-1) = 0.
        AttributeHelper.addPermanentAttribute(mob, TensuraAttributes.MAGIC_COST_MULTIPLIER, power, -1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        if (first && mob.isAlive()) {
            mob.heal(mob.getMaxHealth());
        }
        refill(mob);
    }

    private static double finitePositive(double value) {
        // NaN and infinities become 0, and negatives are raised to 0.
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }

    private static List<ResourceLocation> readSkills(CompoundTag root) {
        List<ResourceLocation> result = new ArrayList<>();
        // Type 8 is the NBT string tag id; unparsable entries are skipped.
        ListTag list = root.getList("InjectedSkills", 8);
        for (int n = 0; n < list.size(); n++) {
            ResourceLocation id = ResourceLocation.tryParse(list.getString(n));
            if (id != null) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * A skill id with a mode index; negative modes serve as per-skill backoff markers.
     */
    private record Action(ResourceLocation skill, int mode) {
    }

    private record Evolution(ResourceLocation result, BiPredicate<Mob, ManasSkillInstance> requirements) {
    }

    /**
     * A mob that left its level and the state whose casts still need releasing.
     */
    private record Leaving(Mob mob, MobState state) {
    }

    /**
     * Runtime state of one server: registry scan progress, found uniques and ultimates, mob
     * states, the work queue and the tick clock and deadline.
     */
    private static final class ServerState {
        final Map<ServerLevel, GeneEditorEvolutionProbe> probes = new HashMap<>();
        final Map<Mob, MobState> mobs = new WeakHashMap<>();
        /**
         * Weak references let mobs that were unloaded while queued be collected; onServerTick
         * skips cleared entries.
         */
        final ArrayDeque<WeakReference<Mob>> queue = new ArrayDeque<>();
        final ArrayDeque<Leaving> leaving = new ArrayDeque<>();
        /**
         * Ordered lists for round-robin picking; the matching id sets below reject duplicates.
         */
        final List<ResourceLocation> uniques = new ArrayList<>();
        final List<ResourceLocation> ultimates = new ArrayList<>();
        final Set<ResourceLocation> uniqueIds = new LinkedHashSet<>();
        final Set<ResourceLocation> ultimateIds = new LinkedHashSet<>();
        final Set<Class<?>> badRegistryTypes = new LinkedHashSet<>();
        /**
         * Per-unique creation backoff shared by every mob on this server.
         */
        final Map<ResourceLocation, Fault> creationFaults = new HashMap<>();
        Iterator<ManasSkill> registry;
        boolean registryDone;
        long clock;
        long registryRetryAt;
        long deadline;
    }

    /**
     * Runtime state of one gene-edited mob: rotations, cursors, held casts, toggles, backoff and
     * timers measured in server clock ticks.
     */
    private static final class MobState {
        /**
         * Seven tier lists indexed by tier(); they start as immutable empty lists and are replaced
         * on every completed build.
         */
        final List<List<Rotation>> rotations = new ArrayList<>();
        final List<Rotation> building = new ArrayList<>();
        final Map<ResourceLocation, Integer> modeCursor = new HashMap<>();
        /**
         * Toggles this handler turned on, by skill id; restoreToggle acts only on these.
         */
        final Map<ResourceLocation, ManasSkillInstance> toggles = new HashMap<>();
        /**
         * Round-robin position within each of the seven tiers.
         */
        final int[] skillCursor = new int[7];
        /**
         * Held casts in the order they started; finish removes them and stop empties the list.
         */
        final List<Active> active = new ArrayList<>(3);
        final Set<ResourceLocation> released = new LinkedHashSet<>();
        final Set<Action> instantModes = new LinkedHashSet<>();
        Rotation buildRotation;
        boolean hasActions;
        final Map<Action, Fault> faults = new HashMap<>();
        final Map<ResourceLocation, Long> requirementAt = new HashMap<>();
        final Map<ResourceLocation, Integer> evolutionCursor = new HashMap<>();
        List<ManasSkillInstance> pending;
        WeakReference<LivingEntity> aggressor;
        long aggressorUntil;
        /**
         * Assumed slot count, lowered by freeSlot when a slot is missing.
         */
        int slotCount = 3;
        int slotCursor;
        /**
         * Mob tick count at the last update; -1 lets the first update run.
         */
        int lastTick = -1;
        int cursor;
        int ultimateCursor;
        int creationCursor;
        int buildIndex;
        int buildMode = -1;
        int buildModes;
        /**
         * Bitmask of slot indexes released this update; reset at the start of each update.
         */
        int blockedSlots;
        int holdCursor;
        boolean queued;
        boolean cursorRestored;
        boolean attributesApplied;
        long refreshAt;
        long targetAt;
        long nextCast;
        long meleeAt;
        long pursuitAt;
        long retryAt;
        long evolutionAt;
        long creationAt;

        MobState() {
            // Fills rotations with one empty list per tier, so nextRotation can index it before
            // the first build.
            for (int n = 0; n < skillCursor.length; n++) {
                rotations.add(List.of());
            }
        }
    }

    /**
     * One skill's castable modes and the tier it is picked from.
     */
    private static final class Rotation {
        final ResourceLocation skill;
        final int tier;
        final List<Action> modes = new ArrayList<>();

        Rotation(ResourceLocation skill, int tier) {
            this.skill = skill;
            this.tier = tier;
        }
    }

    /**
     * Failure count, capped at six, and the server tick until which the action is skipped.
     */
    private static final class Fault {
        int count;
        long until;
    }

    /**
     * A cast in progress, with the slot it uses and that slot's previous contents.
     */
    private static final class Active {
        final ManasSkillInstance instance;
        final Action action;
        /**
         * previousSkill and previousMode are the slot's contents at start and are written back
         * when an unborrowed cast finishes.
         */
        final int preset, slot, previousMode;
        final ManasSkill previousSkill;
        final long started;
        /**
         * held counts hold ticks since the press; limit is the clamped maximum hold time.
         */
        int held;
        int limit;
        boolean pressed;
        boolean holdVisible;
        boolean borrowed;
        boolean modifiersAdded;

        Active(ManasSkillInstance instance, Action action, int preset, int slot,
                ManasSkill previousSkill, int previousMode, long started) {
            this.instance = instance;
            this.action = action;
            this.preset = preset;
            this.slot = slot;
            this.previousSkill = previousSkill;
            this.previousMode = previousMode;
            this.started = started;
        }
    }
}
