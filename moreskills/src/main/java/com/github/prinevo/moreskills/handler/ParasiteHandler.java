/*
 * Runs a server-side bond between a player parasite and a living host, which is either a player or
 * a Mob. The parasite normally watches through the host's eyes in spectator mode. It can take
 * temporary control of the host by copying the host's race, body stats and skills onto itself.
 * Under the takeover plan it can also keep the host's body for good, which kills the host.
 * Per-entity state lives in ParasiteData tag roots, and actions for entities that are not loaded
 * are queued in ParasiteServerData and applied at login or entity join. init must run once to hook
 * the level-tick, damage, death, clone, login, logout and join listeners that keep both sides in
 * step.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.registry.race.MoreskillsRaces;
import com.github.prinevo.moreskills.registry.skill.AllSkills;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class ParasiteHandler {
    /**
     * Plan codes are stored by ParasiteData.createBond and read back with getPlan. Merger plans
     * gain relationship passively each day, and takeover plans build takeover points that
     * hostileTakeoverReady compares against the configured requirement.
     */
    public static final int PLAN_MERGER = 1;
    public static final int PLAN_TAKEOVER = 2;

    /**
     * Fixed modifier ids let applyFormAttributes replace earlier form modifiers instead of
     * stacking them, and let clearFormAttributes remove them by id.
     */
    private static final ResourceLocation FORM_AURA_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "parasite_form_aura");
    private static final ResourceLocation FORM_MAGICULE_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "parasite_form_magicule");
    private static final ResourceLocation FORM_ATTACK_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "parasite_form_attack");
    /**
     * This class only removes this scale modifier, in setParasiteRace and copyRace, before a race
     * is set.
     */
    private static final ResourceLocation LEGACY_PARASITE_SCALE_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "parasite_short_scale");
    /**
     * Datapack damage-type tags that isFireOrSound checks alongside the vanilla fire tag and the
     * listed Tensura damage types.
     */
    private static final TagKey<DamageType> PARASITE_FIRE_WEAKNESS = TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "parasite_fire_weakness"));
    private static final TagKey<DamageType> PARASITE_SOUND_WEAKNESS = TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "parasite_sound_weakness"));

    /**
     * Set by init so that a second call does not register every listener a second time; the flag
     * is a plain static field with no synchronization.
     */
    private static boolean initialized;

    private ParasiteHandler() {
    }

    /**
     * Returns the config section itself, so each caller reads the current config value at the
     * moment it calls get().
     */
    private static MoreSkillsConfigs.ParasiteConfig cfg() {
        return MoreSkillsConfigs.GRAND.parasite;
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(ParasiteHandler::onLevelTick);
        NeoForge.EVENT_BUS.addListener(ParasiteHandler::onDamage);
        NeoForge.EVENT_BUS.addListener(ParasiteHandler::onDeath);
        NeoForge.EVENT_BUS.addListener(ParasiteHandler::onPlayerClone);
        NeoForge.EVENT_BUS.addListener(ParasiteHandler::onPlayerLogin);
        NeoForge.EVENT_BUS.addListener(ParasiteHandler::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(ParasiteHandler::onEntityJoin);
    }

    /**
     * Returns false when the entity has no race at all, because the empty Optional falls through
     * to orElse(false).
     */
    public static boolean isParasiteRace(LivingEntity entity) {
        return RaceAPI.getRaceFrom(entity).getRace()
                .map(instance -> instance.getRace() == MoreskillsRaces.PARASITE.get())
                .orElse(false);
    }

    /**
     * Strips the scale modifier and every DEFAULT_RACE_ID modifier before the new race is set, so
     * no bonus from the previous race survives. Max health becomes the configured value with a
     * floor of 1; a configured 0.5 gives a base of 1.0. Current health is only lowered, never
     * raised. Any energy baseline queued by loseBodySkills is applied last, once the race change
     * is done.
     */
    public static void setParasiteRace(LivingEntity entity) {
        removeModifier(entity, Attributes.SCALE, LEGACY_PARASITE_SCALE_ID);
        removeRaceModifiers(entity);
        RaceAPI.getRaceFrom(entity).setRace(MoreskillsRaces.PARASITE.get().createDefaultInstance(), false, false, Component.empty());
        AttributeInstance maxHealth = entity.getAttribute(Attributes.MAX_HEALTH);
        // The base value uses the floored config value, but the health cap two steps below uses
        // the raw config value.
        if (maxHealth != null) maxHealth.setBaseValue(Math.max(1.0, cfg().parasiteRaceHealth.get()));
        // Called after the race change so the entity's size is recomputed for the new race.
        entity.refreshDimensions();
        entity.setHealth(Math.min(entity.getHealth(), cfg().parasiteRaceHealth.get().floatValue()));
        applyPendingParasiteEnergy(entity);
    }

    /**
     * If the skill is already learned, a negative mastery is raised to 0 and the remove time is
     * set to -1, and the call returns true without relearning. Otherwise a fresh instance is built
     * at mastery 0 with remove time -1 and the NoMagiculeCost flag, and the result of
     * SkillHelper.learnSkill is returned. bond treats a false result as a failed bond.
     */
    public static boolean grantIntrinsic(LivingEntity entity, ManasSkill skill) {
        Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(entity).getSkill(skill);
        if (optional.isPresent()) {
            ManasSkillInstance existing = optional.get();
            if (existing.getMastery() < 0.0) existing.setMastery(0.0);
            existing.setRemoveTime(-1);
            existing.markDirty();
            SkillAPI.getSkillsFrom(entity).markDirty();
            return true;
        }
        TensuraSkillInstance instance = new TensuraSkillInstance(skill);
        instance.setMastery(0.0);
        instance.setRemoveTime(-1);
        instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        return SkillHelper.learnSkill(entity, instance, -1);
    }

    /**
     * Does nothing when the skill is absent; otherwise forgets the instance and marks the skill
     * storage dirty so the change is saved and synced.
     */
    public static void removeSkill(LivingEntity entity, ManasSkill skill) {
        SkillAPI.getSkillsFrom(entity).getSkill(skill).ifPresent(instance -> {
            SkillAPI.getSkillsFrom(entity).forgetSkill(instance);
            SkillAPI.getSkillsFrom(entity).markDirty();
        });
    }

    /**
     * Refuses the bond when: the parasite is not a ServerPlayer; it targets itself; the host is
     * dead; either side is already bonded; the host owns Anti-Symbiote; or this host is on the
     * parasite's forbidden list. For the takeover plan the host's max EP must not exceed the
     * parasite's max EP times hostileInvalidHostEpMultiplier; with parasite 1000 EP and a
     * multiplier of 2, a host above 2000 EP is refused.
     */
    public static boolean bond(LivingEntity parasiteEntity, LivingEntity host, int plan) {
        if (!(parasiteEntity instanceof ServerPlayer parasite) || parasite == host || !host.isAlive()) return false;
        if (ParasiteData.hasBond(parasite) || ParasiteData.hasBond(host)) return false;
        if (SkillAPI.getSkillsFrom(host).getSkill(AllSkills.ANTI_SYMBIOTE.get()).isPresent()) return false;
        if (ParasiteData.isForbidden(parasite, host.getUUID())) return false;
        if (plan == PLAN_TAKEOVER && EnergyHelper.getMaxEP(host) > EnergyHelper.getMaxEP(parasite) * cfg().hostileInvalidHostEpMultiplier.get()) {
            return false;
        }

        // The bond is written before Symbiote is granted, so a failed grant has a bond to roll
        // back with clearBond.
        ParasiteData.createBond(parasite, host, plan);
        // Starts the day and symbiosis counters at the current interval, so progress counts from
        // the moment of bonding rather than from world time zero.
        initializeBondTimers(host);
        if (!grantIntrinsic(host, AllSkills.SYMBIOTE.get())) {
            ParasiteData.clearBond(parasite, host);
            return false;
        }
        parasite.displayClientMessage(Component.translatable("tensuramoreskills.message.parasite.bonded", host.getDisplayName()).withStyle(ChatFormatting.DARK_PURPLE), true);
        if (host instanceof ServerPlayer playerHost) {
            playerHost.displayClientMessage(Component.translatable("tensuramoreskills.message.parasite.symbiote_gained").withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
        sendParasiteControls(parasite);
        if (host instanceof ServerPlayer playerHost) sendHostControls(playerHost);
        // A weak enough host on the takeover plan is taken over at once; otherwise the parasite
        // switches to spectator and views through the host.
        if (hostileTakeoverReady(host, parasite)) takeover(parasite, host);
        else enterSpectatorBody(parasite, host);
        return true;
    }

    /**
     * Returns false unless the caller is a bonded ServerPlayer parasite with a stored host id.
     * Relationship is read from the host when it is loaded and from the parasite otherwise, and
     * the reward is computed before the bond is cleared. Example: relationship 40 with
     * leaveEpPerRelationship 5 gives 200 EP, which gainFlatEP splits into 100 aura and 100
     * magicule. mergerReward switches to the merger rate.
     */
    public static boolean leave(LivingEntity parasiteEntity, boolean expelled, boolean mergerReward) {
        if (!(parasiteEntity instanceof ServerPlayer parasite)) return false;
        if (!ParasiteData.isParasite(parasite)) return false;
        UUID hostId = ParasiteData.getHost(parasite);
        if (hostId == null) return false;

        LivingEntity host = resolveLiving(parasite, hostId);
        double relationship = host != null ? ParasiteData.getRelationshipDouble(host) : ParasiteData.getRelationshipDouble(parasite);
        double reward = relationship * (mergerReward ? cfg().mergerExpelEpPerRelationship.get() : cfg().leaveEpPerRelationship.get());

        // Temporary control is ended first so the parasite gets its own body back before the
        // forbid, clear and reward steps run. The last branch covers a host that can no longer be
        // resolved.
        if (host instanceof ServerPlayer playerHost && ParasiteData.tempControlActive(host)) {
            endPlayerTemporaryControl(playerHost, parasite, false);
        } else if (host instanceof Mob mobHost && ParasiteData.tempControlActive(host)) {
            endNpcTemporaryControl(mobHost, parasite, false);
        } else if (ParasiteData.tempControlActive(parasite)) {
            restoreTemporaryBody(parasite);
        }

        // Marks this host as forbidden for the parasite, so a later bond attempt on the same host
        // is refused.
        ParasiteData.addForbidden(parasite, hostId);
        clearFormAttributes(parasite);
        if (host != null) {
            removeSkill(host, AllSkills.SYMBIOTE.get());
            clearFormAttributes(host);
            if (host instanceof Mob mob) restoreNpcHostState(mob);
            ParasiteData.setParasiteControl(host, false);
            ParasiteData.clearBond(parasite, host);
        } else {
            ParasiteData.clearBond(parasite, null);
            ParasiteServerData.get(parasite.server).queueHostCleanup(hostId, parasite.getUUID());
        }
        gainFlatEP(parasite, reward);
        // Leaves spectator and returns to survival before the teleport, so the parasite lands
        // beside the host with its own body.
        exitSpectatorBody(parasite, true);
        if (host != null && host.level() instanceof ServerLevel level) {
            parasite.teleportTo(level, host.getX(), host.getY(), host.getZ(), host.getYRot(), host.getXRot());
        }
        parasite.displayClientMessage(Component.translatable(expelled ? "tensuramoreskills.message.parasite.expelled" : "tensuramoreskills.message.parasite.left").withStyle(ChatFormatting.DARK_PURPLE), true);
        return true;
    }

    /**
     * Only a player host on the merger plan whose relationship has reached mergerExpelRelationship
     * can expel. The unique-skill candidates are built from the host before anything is removed.
     * The host then swaps Symbiote for Anti-Symbiote, and its relationship is capped at
     * antiMaxRelationship; for example, 80 becomes 50 when the cap is 50.
     */
    public static boolean expelMerger(LivingEntity hostEntity) {
        if (!(hostEntity instanceof ServerPlayer host)) return false;
        if (!ParasiteData.isHost(host) || ParasiteData.getPlan(host) != PLAN_MERGER) return false;
        double relationship = ParasiteData.getRelationshipDouble(host);
        if (relationship < cfg().mergerExpelRelationship.get()) return false;
        UUID parasiteId = ParasiteData.getParasite(host);
        if (parasiteId == null) return false;
        ServerPlayer parasite = resolvePlayer(host, parasiteId);
        ListTag uniqueCandidates = buildUniqueCandidates(host);
        double reward = relationship * cfg().mergerExpelEpPerRelationship.get();

        // Temporary control is ended only when the parasite is online, since
        // endPlayerTemporaryControl needs both players.
        if (parasite != null && ParasiteData.tempControlActive(host)) {
            endPlayerTemporaryControl(host, parasite, false);
        }
        removeSkill(host, AllSkills.SYMBIOTE.get());
        grantIntrinsic(host, AllSkills.ANTI_SYMBIOTE.get());
        ParasiteData.setRelationship(host, Math.min(cfg().antiMaxRelationship.get(), relationship));
        clearFormAttributes(host);
        ParasiteData.setParasiteControl(host, false);

        // An online parasite gets the first unique candidate it does not already own, the EP
        // reward and the message right away. For an offline parasite, a type 2 action carrying the
        // reward and the candidate list is queued for processPending at its next login.
        if (parasite != null) {
            copyFirstUniqueCandidate(parasite, uniqueCandidates);
            ParasiteData.addForbidden(parasite, host.getUUID());
            clearFormAttributes(parasite);
            ParasiteData.clearBond(parasite, host);
            exitSpectatorBody(parasite, true);
            parasite.teleportTo((ServerLevel) host.level(), host.getX(), host.getY(), host.getZ(), host.getYRot(), host.getXRot());
            gainFlatEP(parasite, reward);
            parasite.displayClientMessage(Component.translatable("tensuramoreskills.message.parasite.expelled").withStyle(ChatFormatting.DARK_PURPLE), true);
        } else {
            ParasiteData.clearBond(null, host);
            ParasiteServerData.get(host.server).queueParasiteCleanup(parasiteId, host.getUUID(), reward, uniqueCandidates);
        }
        return true;
    }

    /**
     * Acts as a toggle. While temporary control is active it hands control back and returns true,
     * with no relationship gain. Otherwise it adds relationship, adds takeover points on the
     * takeover plan, and either runs the takeover or starts temporary control for a player or Mob
     * host. The progress is added before the host type is checked, so a host that is neither type
     * still gains relationship while the call returns false.
     */
    public static boolean symbiosisUse(LivingEntity host) {
        if (!ParasiteData.isHost(host) || !host.isAlive()) return false;
        ServerPlayer parasite = resolvePlayer(host, ParasiteData.getParasite(host));
        if (parasite == null || !ParasiteData.isParasite(parasite) || !parasite.isAlive()) return false;

        if (ParasiteData.tempControlActive(host)) {
            if (host instanceof ServerPlayer playerHost) endPlayerTemporaryControl(playerHost, parasite, true);
            else if (host instanceof Mob mobHost) endNpcTemporaryControl(mobHost, parasite, true);
            else return false;
            return true;
        }

        ParasiteData.addRelationship(host, cfg().relationshipPerSymbiosisUse.get());
        if (ParasiteData.getPlan(host) == PLAN_TAKEOVER) ParasiteData.addTakeover(host, cfg().takeoverPerSymbiosisUse.get());
        ParasiteData.mirror(host, parasite);
        // At or above maxRelationship, this line is sent to a player host on every use, not only
        // the first time the cap is reached.
        if (ParasiteData.getRelationshipDouble(host) >= cfg().maxRelationship.get() && host instanceof ServerPlayer playerHost) {
            playerHost.sendSystemMessage(Component.literal("We are " + parasite.getName().getString()).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        if (hostileTakeoverReady(host, parasite)) {
            takeover(parasite, host);
            return true;
        }
        if (host instanceof ServerPlayer playerHost) startPlayerTemporaryControl(playerHost, parasite);
        else if (host instanceof Mob mobHost) startNpcTemporaryControl(mobHost, parasite);
        else return false;
        return true;
    }

    /**
     * Lets a player host take its body back; only valid while temporary control is active and the
     * parasite is online.
     */
    public static boolean requestHostReclaim(ServerPlayer host) {
        if (!ParasiteData.isHost(host) || !ParasiteData.tempControlActive(host)) return false;
        ServerPlayer parasite = resolvePlayer(host, ParasiteData.getParasite(host));
        if (parasite == null) return false;
        endPlayerTemporaryControl(host, parasite, true);
        return true;
    }

    /**
     * The parasite-side counterpart of requestHostReclaim; returns false when the host cannot be
     * resolved or is neither a player nor a Mob.
     */
    public static boolean requestParasiteRelease(ServerPlayer parasite) {
        if (!ParasiteData.isParasite(parasite) || !ParasiteData.tempControlActive(parasite)) return false;
        LivingEntity host = resolveLiving(parasite, ParasiteData.getHost(parasite));
        if (host instanceof ServerPlayer playerHost) endPlayerTemporaryControl(playerHost, parasite, true);
        else if (host instanceof Mob mobHost) endNpcTemporaryControl(mobHost, parasite, true);
        else return false;
        return true;
    }

    /**
     * Mob hosts have no chat buttons of their own, so the parasite triggers symbiosisUse on their
     * behalf; player hosts are refused here.
     */
    public static boolean toggleNpcFromParasite(ServerPlayer parasite) {
        if (!ParasiteData.isParasite(parasite)) return false;
        LivingEntity host = resolveLiving(parasite, ParasiteData.getHost(parasite));
        if (!(host instanceof Mob)) return false;
        return symbiosisUse(host);
    }

    /**
     * Rescheduling right away pushes the next automatic toggle 600 to 1800 ticks into the future,
     * counted from this call.
     */
    public static boolean setNpcRandomFromParasite(ServerPlayer parasite, boolean enabled) {
        if (!ParasiteData.isParasite(parasite)) return false;
        LivingEntity host = resolveLiving(parasite, ParasiteData.getHost(parasite));
        if (!(host instanceof Mob)) return false;
        ParasiteData.setNpcRandomEnabled(host, enabled);
        scheduleNextNpcToggle(host);
        return true;
    }

    /**
     * Returns null when the player is not a parasite or the host is not loaded on any level.
     */
    public static LivingEntity getBondedHost(ServerPlayer parasite) {
        return ParasiteData.isParasite(parasite) ? resolveLiving(parasite, ParasiteData.getHost(parasite)) : null;
    }

    /**
     * Relationship is capped by antiMaxRelationship in anti form and by maxRelationship otherwise,
     * and negative results clamp to 0. The EP boost multiplies total max aura and max magicule.
     * Example: relationship 30 with epMultiplierPerRelationship 0.01 gives 0.3, so max aura
     * becomes 1.3 times its total. Attack gets a flat boost of relationship times
     * attackPerRelationship. Only anti form gets a FormEnd, at least 20 ticks ahead. A normal form
     * has no end time and is removed by tickPlayer once the bond is gone.
     */
    public static void applyFormAttributes(LivingEntity entity, double relationship, boolean anti, int durationTicks) {
        double rel = anti ? Math.min(cfg().antiMaxRelationship.get(), relationship) : Math.min(cfg().maxRelationship.get(), relationship);
        double epBoost = Math.max(0.0, rel * cfg().epMultiplierPerRelationship.get());
        double attackBoost = Math.max(0.0, rel * cfg().attackPerRelationship.get());
        addModifier(entity, TensuraAttributes.MAX_AURA, FORM_AURA_ID, epBoost, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addModifier(entity, TensuraAttributes.MAX_MAGICULE, FORM_MAGICULE_ID, epBoost, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        AttributeInstance attack = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null) attack.addOrReplacePermanentModifier(new AttributeModifier(FORM_ATTACK_ID, attackBoost, AttributeModifier.Operation.ADD_VALUE));
        CompoundTag root = ParasiteData.root(entity);
        root.putBoolean("FormActive", true);
        root.putBoolean("AntiForm", anti);
        if (anti) root.putLong("FormEnd", entity.level().getGameTime() + Math.max(20, durationTicks));
        else root.remove("FormEnd");
        ParasiteData.save(entity, root);
    }

    /**
     * Removes all three form modifiers and form flags. It can be called repeatedly or on entities
     * with no form, which many event paths rely on.
     */
    public static void clearFormAttributes(LivingEntity entity) {
        removeModifier(entity, TensuraAttributes.MAX_AURA, FORM_AURA_ID);
        removeModifier(entity, TensuraAttributes.MAX_MAGICULE, FORM_MAGICULE_ID);
        AttributeInstance attack = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null) attack.removeModifier(FORM_ATTACK_ID);
        CompoundTag root = ParasiteData.root(entity);
        root.remove("FormEnd");
        root.remove("FormActive");
        root.remove("AntiForm");
        ParasiteData.save(entity, root);
    }

    /**
     * The order matters. The energy baseline is captured first, while the temporary-body snapshot
     * still exists, because captureParasiteBaselineEnergy reads it. Skills copied during temporary
     * control are made permanent. Then the host's race is copied, fused stats are equipped, and
     * any remaining host skills are copied permanently. The combined id list is stored so
     * loseBodySkills can later remove exactly these skills. The bond is dissolved and the parasite
     * is put back in survival at the host's position, and then the host is killed.
     */
    public static void takeover(LivingEntity parasiteEntity, LivingEntity host) {
        if (!(parasiteEntity instanceof ServerPlayer parasite)) return;
        CompoundTag parasiteBaseline = captureParasiteBaselineEnergy(parasite);
        // The LinkedHashSet drops ids that appear both as promoted temporary skills and as newly
        // copied skills, and keeps their first-seen order.
        Set<ResourceLocation> gained = new LinkedHashSet<>();
        if (ParasiteData.tempControlActive(host) || ParasiteData.tempControlActive(parasite)) {
            gained.addAll(promoteTempControlSkills(parasite));
        }
        copyRace(host, parasite);
        equipPermanentBodyStats(host, parasite, parasiteBaseline);
        gained.addAll(copyBodySkills(host, parasite, true));
        ParasiteData.setBodySkills(parasite, new ArrayList<>(gained));
        ParasiteData.clearTempOriginalBody(parasite);

        removeSkill(host, AllSkills.SYMBIOTE.get());
        clearFormAttributes(host);
        clearFormAttributes(parasite);
        if (host instanceof ServerPlayer playerHost && playerHost.isSpectator()) restoreHostFromSpectator(playerHost);
        if (host instanceof Mob mobHost) restoreNpcHostState(mobHost);
        ParasiteData.clearBond(parasite, host);
        ParasiteData.setParasiteControl(parasite, false);
        parasite.setCamera(parasite);
        if (parasite.isSpectator()) parasite.setGameMode(GameType.SURVIVAL);
        if (host.level() instanceof ServerLevel level) {
            parasite.teleportTo(level, host.getX(), host.getY(), host.getZ(), host.getYRot(), host.getXRot());
        }
        parasite.displayClientMessage(Component.translatable("tensuramoreskills.message.parasite.takeover").withStyle(ChatFormatting.DARK_PURPLE), true);
        if (host instanceof ServerPlayer playerHost) {
            playerHost.displayClientMessage(Component.translatable("tensuramoreskills.message.parasite.body_stolen").withStyle(ChatFormatting.RED), true);
            // A player host is killed so it respawns as a normal player, while any other host is
            // killed outright. Both helpers run the same steps.
            forceRespawnHost(playerHost);
        } else {
            forceKillHost(host);
        }
    }

    /**
     * Before clearing, queues an energy baseline from the stored body stats into
     * PendingParasiteEnergy; the next setParasiteRace applies it. The Parasite skill is skipped
     * even if listed, so the parasite keeps its core ability.
     */
    public static void loseBodySkills(LivingEntity parasite) {
        CompoundTag bodyStats = ParasiteData.getBodyStats(parasite).copy();
        if (!bodyStats.isEmpty()) queuePermanentBodyBaselineRestore(parasite, bodyStats);
        for (ResourceLocation id : ParasiteData.getBodySkills(parasite)) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (skill == null || skill == AllSkills.PARASITE.get()) continue;
            removeSkill(parasite, skill);
        }
        ParasiteData.clearBodySkills(parasite);
        ParasiteData.clearBodyStats(parasite);
    }

    /**
     * Float.MAX_VALUE damage is tried first so the normal damage path runs. If the player still
     * lives, for example because the damage was cancelled or absorbed, health is set to 0 and die
     * is called directly.
     */
    private static void forceRespawnHost(ServerPlayer host) {
        DamageSource source = host.damageSources().generic();
        host.hurt(source, Float.MAX_VALUE);
        if (host.isAlive()) {
            host.setHealth(0.0F);
            host.die(source);
        }
    }

    private static void forceKillHost(LivingEntity host) {
        DamageSource source = host.damageSources().generic();
        host.hurt(source, Float.MAX_VALUE);
        if (host.isAlive()) {
            host.setHealth(0.0F);
            host.die(source);
        }
    }

    /**
     * Does nothing if either side is dead. The parasite teleports only when it is in another
     * dimension; in the same level the spectator camera alone follows the host.
     */
    private static void enterSpectatorBody(ServerPlayer parasite, LivingEntity host) {
        if (!parasite.isAlive() || !host.isAlive()) return;
        if (parasite.level() != host.level() && host.level() instanceof ServerLevel level) {
            parasite.teleportTo(level, host.getX(), host.getY(), host.getZ(), host.getYRot(), host.getXRot());
        }
        parasite.setGameMode(GameType.SPECTATOR);
        parasite.setCamera(host);
    }

    /**
     * The camera always returns to the parasite; the game mode changes only when asked and when
     * the parasite is actually in spectator.
     */
    private static void exitSpectatorBody(ServerPlayer parasite, boolean returnSurvival) {
        parasite.setCamera(parasite);
        if (returnSurvival && parasite.isSpectator()) parasite.setGameMode(GameType.SURVIVAL);
    }

    /**
     * Snapshots the parasite's body before copyRace and copyBodyStats overwrite it. copyBodyStats
     * then writes the borrowed energy values into that snapshot, so later gains can be measured.
     * Form attributes move from host to parasite. The parasite takes the host's health, capped at
     * its new max. The host becomes a spectator whose camera follows the parasite, and both sides
     * are flagged as under parasite control.
     */
    private static void startPlayerTemporaryControl(ServerPlayer host, ServerPlayer parasite) {
        snapshotTemporaryBody(parasite);
        exitSpectatorBody(parasite, true);
        parasite.teleportTo((ServerLevel) host.level(), host.getX(), host.getY(), host.getZ(), host.getYRot(), host.getXRot());
        copyRace(host, parasite);
        copyBodyStats(host, parasite, false);
        ParasiteData.setTempControlSkills(parasite, copyBodySkills(host, parasite, false));
        clearFormAttributes(host);
        applyFormAttributes(parasite, ParasiteData.getRelationshipDouble(host), false, 0);
        parasite.setHealth(Math.min(host.getHealth(), parasite.getMaxHealth()));
        host.setGameMode(GameType.SPECTATOR);
        host.setCamera(parasite);
        ParasiteData.setParasiteControl(host, true);
        ParasiteData.setParasiteControl(parasite, true);
        ParasiteData.mirror(host, parasite);
        parasite.displayClientMessage(Component.translatable("tensuramoreskills.message.symbiote.control_taken").withStyle(ChatFormatting.DARK_PURPLE), true);
        host.displayClientMessage(Component.translatable("tensuramoreskills.message.symbiote.control_lost").withStyle(ChatFormatting.LIGHT_PURPLE), true);
        sendControlRelease(parasite);
        sendControlReclaim(host);
    }

    /**
     * The host leaves spectator and teleports to wherever the parasite walked its body. Then the
     * parasite's own body is restored, the parasite goes back to spectating the host, and the host
     * gets the non-anti form attributes again.
     */
    private static void endPlayerTemporaryControl(ServerPlayer host, ServerPlayer parasite, boolean messages) {
        restoreHostFromSpectator(host);
        if (parasite.level() instanceof ServerLevel level) {
            host.teleportTo(level, parasite.getX(), parasite.getY(), parasite.getZ(), parasite.getYRot(), parasite.getXRot());
        }
        restoreTemporaryBody(parasite);
        ParasiteData.setParasiteControl(host, false);
        ParasiteData.setParasiteControl(parasite, false);
        ParasiteData.mirror(host, parasite);
        enterSpectatorBody(parasite, host);
        applyFormAttributes(host, ParasiteData.getRelationshipDouble(host), false, 0);
        if (messages) {
            host.displayClientMessage(Component.translatable("tensuramoreskills.message.symbiote.control_returned").withStyle(ChatFormatting.LIGHT_PURPLE), true);
            parasite.displayClientMessage(Component.translatable("tensuramoreskills.message.symbiote.control_released").withStyle(ChatFormatting.DARK_PURPLE), true);
        }
        sendHostControls(host);
        sendParasiteControls(parasite);
    }

    /**
     * Same flow as for a player host, plus a one-time snapshot of the Mob's AI, visibility,
     * invulnerability and silence flags. The Mob is frozen and hidden by lockNpcControlState
     * instead of being put in spectator. There is no reclaim button because a Mob cannot press
     * one.
     */
    private static void startNpcTemporaryControl(Mob host, ServerPlayer parasite) {
        snapshotTemporaryBody(parasite);
        snapshotNpcHostState(host);
        exitSpectatorBody(parasite, true);
        if (host.level() instanceof ServerLevel level) {
            parasite.teleportTo(level, host.getX(), host.getY(), host.getZ(), host.getYRot(), host.getXRot());
        }
        copyRace(host, parasite);
        copyBodyStats(host, parasite, false);
        ParasiteData.setTempControlSkills(parasite, copyBodySkills(host, parasite, false));
        clearFormAttributes(host);
        applyFormAttributes(parasite, ParasiteData.getRelationshipDouble(host), false, 0);
        parasite.setHealth(Math.min(host.getHealth(), parasite.getMaxHealth()));
        ParasiteData.setNpcControl(host, true);
        ParasiteData.setNpcControl(parasite, true);
        lockNpcControlState(host, parasite);
        ParasiteData.mirror(host, parasite);
        parasite.displayClientMessage(Component.literal("You now control " + host.getName().getString() + ".")
                .withStyle(ChatFormatting.DARK_PURPLE), true);
        sendControlRelease(parasite);
    }

    /**
     * The Mob is moved to the parasite's position and, if the parasite is alive, given its health
     * clamped to between 1 and the Mob's max; a parasite at 0.4 health leaves the Mob at 1.0. The
     * saved Mob flags are then restored before the parasite returns to spectating it.
     */
    private static void endNpcTemporaryControl(Mob host, ServerPlayer parasite, boolean messages) {
        host.setPos(parasite.getX(), parasite.getY(), parasite.getZ());
        if (parasite.isAlive()) host.setHealth(Math.min(Math.max(1.0F, parasite.getHealth()), host.getMaxHealth()));
        restoreTemporaryBody(parasite);
        restoreNpcHostState(host);
        ParasiteData.setParasiteControl(host, false);
        ParasiteData.setParasiteControl(parasite, false);
        ParasiteData.mirror(host, parasite);
        enterSpectatorBody(parasite, host);
        applyFormAttributes(host, ParasiteData.getRelationshipDouble(host), false, 0);
        if (messages) parasite.displayClientMessage(Component.literal("Control returned to " + host.getName().getString() + ".")
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        sendParasiteControls(parasite);
    }

    /**
     * Disables AI, clears targeting and motion, hides and shields the Mob, and pins it to the
     * parasite's position. lockTemporaryControl repeats this every tick, so the hidden Mob keeps
     * following the parasite.
     */
    private static void lockNpcControlState(Mob host, ServerPlayer parasite) {
        host.setNoAi(true);
        host.getNavigation().stop();
        host.setTarget(null);
        host.setAggressive(false);
        host.setInvisible(true);
        host.setInvulnerable(true);
        host.setSilent(true);
        host.setDeltaMovement(Vec3.ZERO);
        // Resetting fall distance each tick keeps the Mob from taking stored fall damage when it
        // is released at the parasite's position.
        host.fallDistance = 0.0F;
        host.setPos(parasite.getX(), parasite.getY(), parasite.getZ());
    }

    /**
     * Besides camera and game mode, this clears the Tensura spiritual form and unconditionally
     * sets invulnerable and invisible to false, whatever they were before control started.
     */
    private static void restoreHostFromSpectator(ServerPlayer host) {
        host.setCamera(host);
        if (host.isSpectator()) host.setGameMode(GameType.SURVIVAL);
        IExistence existence = TensuraStorages.getExistenceFrom(host);
        existence.setSpiritualForm(false);
        existence.markDirty();
        host.setInvulnerable(false);
        host.setInvisible(false);
    }

    /**
     * Guarded by NpcStateSaved so a second start does not overwrite the original flags with the
     * locked ones (no AI, invisible, invulnerable, silent).
     */
    private static void snapshotNpcHostState(Mob host) {
        CompoundTag root = ParasiteData.root(host);
        if (root.getBoolean("NpcStateSaved")) return;
        root.putBoolean("NpcStateSaved", true);
        root.putBoolean("NpcWasNoAi", host.isNoAi());
        root.putBoolean("NpcWasInvisible", host.isInvisible());
        root.putBoolean("NpcWasInvulnerable", host.isInvulnerable());
        root.putBoolean("NpcWasSilent", host.isSilent());
        ParasiteData.save(host, root);
    }

    /**
     * Without a snapshot, all four flags fall back to false. The snapshot keys are removed and the
     * three control flags are written straight into the tag, so this also ends control on the
     * Mob's side.
     */
    private static void restoreNpcHostState(Mob host) {
        CompoundTag root = ParasiteData.root(host);
        if (root.getBoolean("NpcStateSaved")) {
            host.setNoAi(root.getBoolean("NpcWasNoAi"));
            host.setInvisible(root.getBoolean("NpcWasInvisible"));
            host.setInvulnerable(root.getBoolean("NpcWasInvulnerable"));
            host.setSilent(root.getBoolean("NpcWasSilent"));
        } else {
            host.setNoAi(false);
            host.setInvisible(false);
            host.setInvulnerable(false);
            host.setSilent(false);
        }
        root.remove("NpcStateSaved");
        root.remove("NpcWasNoAi");
        root.remove("NpcWasInvisible");
        root.remove("NpcWasInvulnerable");
        root.remove("NpcWasSilent");
        root.putBoolean("ParasiteControl", false);
        root.putBoolean("TempControl", false);
        root.putBoolean("NpcControl", false);
        ParasiteData.save(host, root);
    }

    private static void snapshotTemporaryBody(ServerPlayer parasite) {
        ParasiteData.setTempOriginalBody(parasite, captureTemporaryBody(parasite));
    }

    private static void restoreTemporaryBody(ServerPlayer parasite) {
        restoreTemporaryBody(parasite, true);
    }

    /**
     * Skills and form modifiers from the borrowed body are removed first. Energy gained while in
     * the host is measured against the borrowed values before setParasiteRace resets the race. The
     * snapshot is then applied and the gains are added on top. Example: original BaseAura 100,
     * borrowed 500, now 540 gives a gain of 40 and a restored BaseAura of 140. restoreHealth is
     * false on death so the snapshot's health is not written back.
     */
    private static void restoreTemporaryBody(ServerPlayer parasite, boolean restoreHealth) {
        removeTempControlSkills(parasite);
        clearFormAttributes(parasite);
        CompoundTag original = ParasiteData.getTempOriginalBody(parasite).copy();
        CompoundTag gains = captureTemporaryEnergyGains(parasite, original);
        setParasiteRace(parasite);
        // An empty snapshot means no temporary body was recorded, so only the parasite race is
        // applied.
        if (!original.isEmpty()) {
            applyTemporaryBody(parasite, original, restoreHealth);
            applyTemporaryEnergyGains(parasite, original, gains);
        }
        ParasiteData.clearTempOriginalBody(parasite);
        ParasiteData.setParasiteControl(parasite, false);
    }

    /**
     * Removes only the skills recorded when control began, skipping ids no longer in the registry
     * and the Parasite skill, then clears the record.
     */
    private static void removeTempControlSkills(ServerPlayer parasite) {
        for (ResourceLocation id : ParasiteData.getTempControlSkills(parasite)) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (skill == null || skill == AllSkills.PARASITE.get()) continue;
            removeSkill(parasite, skill);
        }
        ParasiteData.clearTempControlSkills(parasite);
    }

    /**
     * Skills the parasite still has get remove time -1; ids it no longer owns are dropped from the
     * returned list. The record is cleared so restoreTemporaryBody cannot remove them afterwards.
     */
    private static List<ResourceLocation> promoteTempControlSkills(ServerPlayer parasite) {
        List<ResourceLocation> promoted = new ArrayList<>();
        for (ResourceLocation id : ParasiteData.getTempControlSkills(parasite)) {
            SkillAPI.getSkillsFrom(parasite).getSkill(id).ifPresent(instance -> {
                instance.setRemoveTime(-1);
                instance.markDirty();
                promoted.add(id);
            });
        }
        ParasiteData.clearTempControlSkills(parasite);
        return promoted;
    }

    /**
     * Runs for each server level and only its own players. Camera and control locks run every tick
     * so a stray game-mode or camera change is undone at once. tickPlayer runs when game time is a
     * multiple of 20, once per second at 20 ticks per second.
     */
    private static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        long time = level.getGameTime();
        for (ServerPlayer player : level.players()) {
            lockTemporaryControl(player);
            lockAttachedCamera(player, time);
        }
        if (time % 20L != 0L) return;
        for (ServerPlayer player : level.players()) {
            tickPlayer(player, time);
        }
    }

    /**
     * Reasserts temporary-control state. With a player host, the parasite stays in its own
     * survival body and the host stays a spectator whose camera follows the parasite. With a Mob
     * host, the Mob is re-frozen at the parasite's position.
     */
    private static void lockTemporaryControl(ServerPlayer parasite) {
        if (!ParasiteData.isParasite(parasite) || !ParasiteData.tempControlActive(parasite)) return;
        LivingEntity host = resolveLiving(parasite, ParasiteData.getHost(parasite));
        if (host instanceof ServerPlayer playerHost) {
            parasite.setCamera(parasite);
            if (parasite.isSpectator()) parasite.setGameMode(GameType.SURVIVAL);
            if (!playerHost.isSpectator()) playerHost.setGameMode(GameType.SPECTATOR);
            if (playerHost.getCamera() != parasite) playerHost.setCamera(parasite);
        } else if (host instanceof Mob mobHost) {
            lockNpcControlState(mobHost, parasite);
        }
    }

    /**
     * Outside temporary control and after any reattach delay, keeps the parasite in spectator with
     * its camera on a live host. A missing or dead host leaves the parasite as it is.
     */
    private static void lockAttachedCamera(ServerPlayer parasite, long time) {
        if (!ParasiteData.isParasite(parasite) || ParasiteData.tempControlActive(parasite)) return;
        if (ParasiteData.getReattachAfter(parasite) > time) return;
        LivingEntity host = resolveLiving(parasite, ParasiteData.getHost(parasite));
        if (host == null || !host.isAlive()) return;
        if (!parasite.isSpectator()) parasite.setGameMode(GameType.SPECTATOR);
        if (parasite.getCamera() != host) parasite.setCamera(host);
    }

    /**
     * Anti form expires once game time reaches FormEnd. A normal form left on a player with no
     * bond is cleared. Permanent body energy is re-synced unless the player is in temporary
     * control. The parasite tick and the offline-host tick run only for their roles.
     */
    private static void tickPlayer(ServerPlayer player, long time) {
        CompoundTag root = ParasiteData.root(player);
        if (root.getBoolean("AntiForm") && root.getLong("FormEnd") > 0L && time >= root.getLong("FormEnd")) {
            clearFormAttributes(player);
        }
        if (root.getBoolean("FormActive") && !root.getBoolean("AntiForm") && !ParasiteData.hasBond(player)) {
            clearFormAttributes(player);
        }
        if (ParasiteData.hasBodyStats(player) && !ParasiteData.tempControlActive(player)) syncPermanentBodyEnergy(player);
        if (ParasiteData.isParasite(player)) tickParasite(player, time);
        if (ParasiteData.isHost(player)) tickOfflinePlayerHost(player, time);
    }

    /**
     * While the reattach delay set by death, clone or login is pending, the parasite stays in its
     * own survival body; the delay is reset to 0 once passed. With no live host, the parasite
     * drops any borrowed body and spectates freely. Otherwise mismatched control flags between the
     * two sides are reconciled in both directions before the bond progresses.
     */
    private static void tickParasite(ServerPlayer parasite, long time) {
        long reattachAfter = ParasiteData.getReattachAfter(parasite);
        if (reattachAfter > time) {
            parasite.setCamera(parasite);
            if (parasite.isSpectator()) parasite.setGameMode(GameType.SURVIVAL);
            return;
        }
        if (reattachAfter > 0L) ParasiteData.setReattachAfter(parasite, 0L);
        LivingEntity host = resolveLiving(parasite, ParasiteData.getHost(parasite));
        if (host == null || !host.isAlive()) {
            if (ParasiteData.tempControlActive(parasite)) restoreTemporaryBody(parasite);
            clearFormAttributes(parasite);
            parasite.setCamera(parasite);
            if (!parasite.isSpectator()) parasite.setGameMode(GameType.SPECTATOR);
            return;
        }
        if (ParasiteData.tempControlActive(parasite) && !ParasiteData.tempControlActive(host)) {
            restoreTemporaryBody(parasite);
            enterSpectatorBody(parasite, host);
            applyFormAttributes(host, ParasiteData.getRelationshipDouble(host), false, 0);
        } else if (!ParasiteData.tempControlActive(parasite) && ParasiteData.tempControlActive(host)) {
            if (host instanceof ServerPlayer playerHost) restoreHostFromSpectator(playerHost);
            if (host instanceof Mob mobHost) restoreNpcHostState(mobHost);
            ParasiteData.setParasiteControl(host, false);
        }
        if (ParasiteData.tempControlActive(parasite)) {
            if (host instanceof Mob mob && ParasiteData.npcControlActive(host)) lockNpcControlState(mob, parasite);
        } else {
            ParasiteData.mirror(host, parasite);
            enterSpectatorBody(parasite, host);
        }
        tickBond(host, parasite, time);
    }

    /**
     * Runs only while the parasite is offline: it undoes any leftover control on the host and
     * clears the form. Passive progress still accrues, which tickBond would otherwise do.
     */
    private static void tickOfflinePlayerHost(ServerPlayer host, long time) {
        ServerPlayer parasite = resolvePlayer(host, ParasiteData.getParasite(host));
        if (parasite != null) return;
        if (ParasiteData.tempControlActive(host)) {
            restoreHostFromSpectator(host);
            ParasiteData.setParasiteControl(host, false);
        }
        clearFormAttributes(host);
        advancePassiveProgress(host, time);
    }

    /**
     * The random NPC toggle can trigger a takeover inside symbiosisUse, which dissolves the bond,
     * so the host role is checked again before continuing.
     */
    private static void tickBond(LivingEntity host, ServerPlayer parasite, long time) {
        advancePassiveProgress(host, time);
        if (rootSymbiosisActive(host)) advanceSymbiosisProgress(host, time);
        if (host instanceof Mob && ParasiteData.npcRandomEnabled(host) && time >= ParasiteData.getNextNpcToggle(host)) {
            scheduleNextNpcToggle(host);
            symbiosisUse(host);
            if (!ParasiteData.isHost(host)) return;
        }
        ParasiteData.mirror(host, parasite);
        if (hostileTakeoverReady(host, parasite)) takeover(parasite, host);
    }

    /**
     * Stores the current day and interval indexes so advancePassiveProgress and
     * advanceSymbiosisProgress only count periods after this one. Mob hosts also get their first
     * random toggle scheduled.
     */
    private static void initializeBondTimers(LivingEntity host) {
        long time = host.level().getGameTime();
        CompoundTag root = ParasiteData.root(host);
        root.putLong("LastPassiveDay", time / Math.max(20, cfg().minecraftDayTicks.get()));
        root.putLong("LastSymbiosisInterval", time / Math.max(20, cfg().symbiosisRelationshipIntervalTicks.get()));
        ParasiteData.save(host, root);
        if (host instanceof Mob) scheduleNextNpcToggle(host);
    }

    /**
     * Counts whole days since the stored day index, with a floor of 20 ticks per day and at most
     * 64 days credited at once. Example: 24000-tick days, stored day 10, time 288000 gives day 12,
     * so 2 days of progress. Without a stored LastPassiveDay the current day is used and nothing
     * accrues, which is why initializeBondTimers writes it at bond time.
     */
    private static void advancePassiveProgress(LivingEntity host, long time) {
        int dayTicks = Math.max(20, cfg().minecraftDayTicks.get());
        long day = time / dayTicks;
        CompoundTag root = ParasiteData.root(host);
        long last = root.contains("LastPassiveDay") ? root.getLong("LastPassiveDay") : day;
        if (day <= last) return;
        long elapsed = Math.min(64L, day - last);
        if (ParasiteData.getPlan(host) == PLAN_MERGER)
            ParasiteData.addRelationship(host, (double) cfg().passiveRelationshipPerDay.get() * elapsed);

        if (ParasiteData.getPlan(host) == PLAN_TAKEOVER)
            ParasiteData.addTakeover(host, (int) Math.min(Integer.MAX_VALUE, cfg().passiveTakeoverPerDay.get() * elapsed));

        // The root is read again after the progress calls, so saving it does not write back the
        // earlier tag over their changes.
        root = ParasiteData.root(host);
        root.putLong("LastPassiveDay", day);
        ParasiteData.save(host, root);
    }

    /**
     * Adds 0.25 relationship per elapsed interval while symbiosis is active, counting at most 64
     * intervals, so a single call adds at most 16.
     */
    private static void advanceSymbiosisProgress(LivingEntity host, long time) {
        int interval = Math.max(20, cfg().symbiosisRelationshipIntervalTicks.get());
        long current = time / interval;
        CompoundTag root = ParasiteData.root(host);
        long last = root.contains("LastSymbiosisInterval") ? root.getLong("LastSymbiosisInterval") : current;
        if (current <= last) return;
        long elapsed = Math.min(64L, current - last);
        ParasiteData.addRelationship(host, 0.25D * elapsed);
        root = ParasiteData.root(host);
        root.putLong("LastSymbiosisInterval", current);
        ParasiteData.save(host, root);
    }

    /**
     * Schedules the next automatic toggle 600 to 1800 ticks ahead, which is 30 to 90 seconds at 20
     * ticks per second.
     */
    private static void scheduleNextNpcToggle(LivingEntity host) {
        long delay = 600L + host.getRandom().nextInt(1201);
        ParasiteData.setNextNpcToggle(host, host.level().getGameTime() + delay);
    }

    /**
     * Only the takeover plan qualifies. It needs either enough takeover points or a host max EP
     * below the parasite's max EP times instantTakeoverHostEpRatio. With a ratio of 0.5 and a
     * parasite at 1000 EP, a 400 EP host is ready at once.
     */
    private static boolean hostileTakeoverReady(LivingEntity host, ServerPlayer parasite) {
        return ParasiteData.getPlan(host) == PLAN_TAKEOVER && (
                ParasiteData.getTakeover(host) >= cfg().takeoverRequiredPoints.get()
                        || EnergyHelper.getMaxEP(host) < EnergyHelper.getMaxEP(parasite) * cfg().instantTakeoverHostEpRatio.get()
        );
    }

    /**
     * True while the entity is under temporary control or carries a normal, non-anti form. It
     * drives both fire and sound weakness and the symbiosis relationship timer.
     */
    private static boolean rootSymbiosisActive(LivingEntity entity) {
        CompoundTag root = ParasiteData.root(entity);
        return root.getBoolean("TempControl") || (root.getBoolean("FormActive") && !root.getBoolean("AntiForm"));
    }

    /**
     * The weakness applies to anyone of the parasite race and to anyone in active symbiosis,
     * whether parasite or host, and scales only fire and sound damage by
     * fireSoundDamageMultiplier.
     */
    private static void onDamage(LivingDamageEvent.Pre event) {
        LivingEntity entity = event.getEntity();
        boolean weak = isParasiteRace(entity) || rootSymbiosisActive(entity);
        if (!weak) return;
        if (isFireOrSound(event.getSource())) {
            event.setNewDamage(event.getNewDamage() * cfg().fireSoundDamageMultiplier.get().floatValue());
        }
    }

    /**
     * A dead parasite keeps its bond. Any temporary control ends with the host released where the
     * parasite died, and the snapshot's health is not restored. The parasite gets a 40-tick
     * reattach delay before it spectates the host again.
     */
    private static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead instanceof ServerPlayer deadPlayer && ParasiteData.isParasite(deadPlayer)) {
            LivingEntity host = resolveLiving(deadPlayer, ParasiteData.getHost(deadPlayer));
            deadPlayer.setCamera(deadPlayer);
            if (ParasiteData.tempControlActive(deadPlayer)) {
                if (host instanceof ServerPlayer playerHost) {
                    restoreHostFromSpectator(playerHost);
                    ParasiteData.setParasiteControl(playerHost, false);
                } else if (host instanceof Mob mobHost) {
                    mobHost.setPos(deadPlayer.getX(), deadPlayer.getY(), deadPlayer.getZ());
                    restoreNpcHostState(mobHost);
                    ParasiteData.setParasiteControl(mobHost, false);
                }
                restoreTemporaryBody(deadPlayer, false);
            }
            clearFormAttributes(deadPlayer);
            if (host != null) clearFormAttributes(host);
            ParasiteData.setReattachAfter(deadPlayer, deadPlayer.level().getGameTime() + 40L);
            return;
        }

        // A player host that dies also keeps the bond, because it respawns through onPlayerClone.
        // The parasite is detached into free spectator with a 40-tick reattach delay.
        if (!ParasiteData.isHost(dead)) return;
        UUID parasiteId = ParasiteData.getParasite(dead);
        ServerPlayer parasite = resolvePlayer(dead, parasiteId);
        if (dead instanceof ServerPlayer playerHost) {
            playerHost.setCamera(playerHost);
            if (parasite != null) {
                parasite.setCamera(parasite);
                if (!parasite.isSpectator()) parasite.setGameMode(GameType.SPECTATOR);
            }
            if (ParasiteData.tempControlActive(playerHost) && parasite != null) {
                restoreTemporaryBody(parasite);
                parasite.setCamera(parasite);
                if (!parasite.isSpectator()) parasite.setGameMode(GameType.SPECTATOR);
                ParasiteData.setParasiteControl(parasite, false);
            }
            ParasiteData.setParasiteControl(playerHost, false);
            clearFormAttributes(playerHost);
            if (parasite != null) {
                clearFormAttributes(parasite);
                ParasiteData.setReattachAfter(parasite, playerHost.level().getGameTime() + 40L);
            }
            return;
        }

        // A non-player host's death ends the bond and pays the parasite the leave reward. Example:
        // relationship 20 with leaveEpPerRelationship 5 gives 100 EP.
        double relationship = ParasiteData.getRelationshipDouble(dead);
        double reward = relationship * cfg().leaveEpPerRelationship.get();
        if (parasite != null) {
            if (ParasiteData.tempControlActive(parasite)) restoreTemporaryBody(parasite);
            ParasiteData.addForbidden(parasite, dead.getUUID());
            ParasiteData.clearBond(parasite, dead);
            clearFormAttributes(parasite);
            exitSpectatorBody(parasite, true);
            gainFlatEP(parasite, reward);
            parasite.displayClientMessage(Component.literal("Your NPC host died and the bond ended.").withStyle(ChatFormatting.RED), true);
        } else if (parasiteId != null) {
            MinecraftServer server = serverOf(dead);
            if (server != null) {
                ParasiteServerData.get(server).queueParasiteCleanup(parasiteId, dead.getUUID(), reward, new ListTag());
            }
            ParasiteData.clearBond(null, dead);
        }
    }

    /**
     * Copies the whole parasite tag root from the old player object to the respawned one. The
     * respawned player then leaves spectator, gets any permanent body stats back, has its parasite
     * race set again, drops any half-finished temporary control and, if a host, gets Symbiote
     * back.
     */
    private static void onPlayerClone(PlayerEvent.Clone event) {
        if (!(event.getOriginal() instanceof ServerPlayer oldPlayer) || !(event.getEntity() instanceof ServerPlayer newPlayer)) return;
        if (!ParasiteData.hasAnyData(oldPlayer)) return;
        ParasiteData.save(newPlayer, ParasiteData.root(oldPlayer).copy());
        newPlayer.setCamera(newPlayer);
        if (newPlayer.isSpectator()) newPlayer.setGameMode(GameType.SURVIVAL);
        if (ParasiteData.hasBodyStats(newPlayer)) reapplyBodyStats(newPlayer);
        // Runs before the temporary-control branch; that branch calls restoreTemporaryBody, which
        // sets the race itself.
        if (ParasiteData.isParasite(newPlayer) && !ParasiteData.tempControlActive(newPlayer)) setParasiteRace(newPlayer);
        if (ParasiteData.tempControlActive(newPlayer)) {
            if (ParasiteData.isParasite(newPlayer)) restoreTemporaryBody(newPlayer);
            else ParasiteData.setParasiteControl(newPlayer, false);
        }
        if (ParasiteData.isHost(newPlayer)) grantIntrinsic(newPlayer, AllSkills.SYMBIOTE.get());
        if (ParasiteData.isParasite(newPlayer)) ParasiteData.setReattachAfter(newPlayer, newPlayer.level().getGameTime() + 40L);
    }

    /**
     * Queued offline actions are applied first, so a cleaned or expelled player is judged on its
     * updated state. A player who owns the Parasite skill but has no bond, body skills or body
     * stats is given the parasite race.
     */
    private static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        processPending(player);
        if (SkillAPI.getSkillsFrom(player).getSkill(AllSkills.PARASITE.get()).isPresent()
                && !ParasiteData.isParasite(player) && !ParasiteData.hasBodySkills(player) && !ParasiteData.hasBodyStats(player)) {
            setParasiteRace(player);
        }
        if (ParasiteData.hasBodyStats(player)) reapplyBodyStats(player);
        normalizeControlOnLogin(player);
        // A snapshot left without active control is stale, so it is dropped along with the
        // temporary skill list.
        if (!ParasiteData.tempControlActive(player) && ParasiteData.hasTempOriginalBody(player)) {
            ParasiteData.clearTempOriginalBody(player);
            ParasiteData.clearTempControlSkills(player);
        }
        if (ParasiteData.isParasite(player) && !ParasiteData.tempControlActive(player)) setParasiteRace(player);
        if (ParasiteData.isHost(player)) {
            grantIntrinsic(player, AllSkills.SYMBIOTE.get());
            if (ParasiteData.root(player).getBoolean("FormActive") && !ParasiteData.root(player).getBoolean("AntiForm")) {
                applyFormAttributes(player, ParasiteData.getRelationshipDouble(player), false, 0);
            }
            sendHostControls(player);
        }
        if (ParasiteData.isParasite(player)) {
            // A 20-tick reattach delay keeps the parasite in its own body briefly before
            // lockAttachedCamera puts it back into spectator.
            ParasiteData.setReattachAfter(player, player.level().getGameTime() + 20L);
            player.setCamera(player);
            if (player.isSpectator()) player.setGameMode(GameType.SURVIVAL);
            sendParasiteControls(player);
        }
        CompoundTag root = ParasiteData.root(player);
        // Resumes an unexpired anti form for its remaining ticks, cast to int with a cap at
        // Integer.MAX_VALUE.
        if (root.getBoolean("AntiForm") && root.getLong("FormEnd") > player.level().getGameTime()) {
            applyFormAttributes(player, ParasiteData.getRelationshipDouble(player), true,
                    (int) Math.min(Integer.MAX_VALUE, root.getLong("FormEnd") - player.level().getGameTime()));
        }
    }

    /**
     * Temporary control never survives a login. A parasite releases its host and gets its body
     * back. A host leaves spectator and, if its parasite is online and controlling, that parasite
     * is restored too. Any other player just has the flag and form cleared.
     */
    private static void normalizeControlOnLogin(ServerPlayer player) {
        if (!ParasiteData.tempControlActive(player)) return;
        if (ParasiteData.isParasite(player)) {
            LivingEntity host = resolveLiving(player, ParasiteData.getHost(player));
            if (host instanceof ServerPlayer playerHost) {
                restoreHostFromSpectator(playerHost);
                ParasiteData.setParasiteControl(playerHost, false);
            } else if (host instanceof Mob mobHost) {
                restoreNpcHostState(mobHost);
                ParasiteData.setParasiteControl(mobHost, false);
            }
            restoreTemporaryBody(player);
        } else if (ParasiteData.isHost(player)) {
            restoreHostFromSpectator(player);
            ParasiteData.setParasiteControl(player, false);
            clearFormAttributes(player);
            ServerPlayer parasite = resolvePlayer(player, ParasiteData.getParasite(player));
            if (parasite != null && ParasiteData.tempControlActive(parasite)) restoreTemporaryBody(parasite);
        } else {
            ParasiteData.setParasiteControl(player, false);
            clearFormAttributes(player);
        }
    }

    /**
     * Undoes control before the player leaves. A host hands its body back, or just leaves
     * spectator if the parasite is gone. A parasite releases its host, its Mob host is left at its
     * position, and it gets its body back. Forms are cleared on both sides.
     */
    private static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (ParasiteData.isHost(player)) {
            ServerPlayer parasite = resolvePlayer(player, ParasiteData.getParasite(player));
            if (ParasiteData.tempControlActive(player)) {
                if (parasite != null) endPlayerTemporaryControl(player, parasite, false);
                else {
                    restoreHostFromSpectator(player);
                    ParasiteData.setParasiteControl(player, false);
                }
            } else if (parasite != null) {
                parasite.setCamera(parasite);
                if (!parasite.isSpectator()) parasite.setGameMode(GameType.SPECTATOR);
            }
            clearFormAttributes(player);
            if (parasite != null) clearFormAttributes(parasite);
        }
        if (ParasiteData.isParasite(player)) {
            LivingEntity host = resolveLiving(player, ParasiteData.getHost(player));
            if (ParasiteData.tempControlActive(player)) {
                if (host instanceof ServerPlayer playerHost) {
                    restoreHostFromSpectator(playerHost);
                    ParasiteData.setParasiteControl(playerHost, false);
                } else if (host instanceof Mob mobHost) {
                    mobHost.setPos(player.getX(), player.getY(), player.getZ());
                    restoreNpcHostState(mobHost);
                    ParasiteData.setParasiteControl(mobHost, false);
                }
                restoreTemporaryBody(player);
            }
            player.setCamera(player);
            if (!player.isSpectator()) player.setGameMode(GameType.SPECTATOR);
            clearFormAttributes(player);
            if (host != null) clearFormAttributes(host);
        }
    }

    /**
     * Handles non-player living entities on the server side only; players are covered by login.
     * Queued host cleanup runs first, then a remaining host gets Symbiote back. A Mob that loads
     * while still marked as controlled is released, since no parasite is driving it.
     */
    private static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof LivingEntity living) || living instanceof Player) return;
        processPendingHost(living);
        if (ParasiteData.isHost(living)) {
            grantIntrinsic(living, AllSkills.SYMBIOTE.get());
            if (living instanceof Mob mob && ParasiteData.npcControlActive(living)) restoreNpcHostState(mob);
        }
    }

    /**
     * take returns the queued action for this player, or null when none is queued.
     */
    private static void processPending(ServerPlayer player) {
        CompoundTag action = ParasiteServerData.get(player.server).take(player.getUUID());
        if (action == null) return;
        int type = action.getInt("Type");
        // 1: host cleanup, 2: parasite expelled while offline
        if (type == 1) {
            cleanPendingHost(player);
            return;
        }
        if (type == 2) {
            if (ParasiteData.tempControlActive(player)) restoreTemporaryBody(player);
            clearFormAttributes(player);
            // The host id may be missing, in which case null is passed as the forbidden id.
            UUID host = action.hasUUID("Other") ? action.getUUID("Other") : null;
            ParasiteData.addForbidden(player, host);
            ParasiteData.clearBond(player, null);
            exitSpectatorBody(player, true);
            gainFlatEP(player, action.getDouble("Reward"));
            // Type 10 is the NBT compound tag id, so only compound entries are read as skill
            // candidates.
            copyFirstUniqueCandidate(player, action.getList("UniqueCandidates", 10));
            player.displayClientMessage(Component.translatable("tensuramoreskills.message.parasite.expelled").withStyle(ChatFormatting.DARK_PURPLE), true);
        }
    }

    /**
     * Only host cleanup applies to non-player entities; any other queued type is taken and not
     * acted on here.
     */
    private static void processPendingHost(LivingEntity living) {
        MinecraftServer server = serverOf(living);
        if (server == null) return;
        CompoundTag action = ParasiteServerData.get(server).take(living.getUUID());
        if (action == null) return;
        if (action.getInt("Type") == 1) cleanPendingHost(living);
    }

    /**
     * Undoes the host side of a bond whose parasite already left while this host was not loaded.
     */
    private static void cleanPendingHost(LivingEntity host) {
        removeSkill(host, AllSkills.SYMBIOTE.get());
        clearFormAttributes(host);
        ParasiteData.setParasiteControl(host, false);
        ParasiteData.clearBond(null, host);
        if (host instanceof ServerPlayer player) {
            player.setCamera(player);
            if (player.isSpectator()) player.setGameMode(GameType.SURVIVAL);
        }
        if (host instanceof Mob mob) restoreNpcHostState(mob);
    }

    /**
     * True for the vanilla IS_FIRE tag, the two parasite weakness tags, or any of the listed
     * Tensura fire and sound damage types.
     */
    private static boolean isFireOrSound(DamageSource source) {
        if (source.is(DamageTypeTags.IS_FIRE)) return true;
        if (source.is(PARASITE_FIRE_WEAKNESS) || source.is(PARASITE_SOUND_WEAKNESS)) return true;
        return matches(source, TensuraDamageTypes.FIRE_ELEMENTAL)
                || matches(source, TensuraDamageTypes.BLACK_FLAME)
                || matches(source, TensuraDamageTypes.FLAME_BREATH)
                || matches(source, TensuraDamageTypes.BURN)
                || matches(source, TensuraDamageTypes.HEAT_WAVE)
                || matches(source, TensuraDamageTypes.SOUND_BLAST);
    }

    private static boolean matches(DamageSource source, ResourceKey<DamageType> type) {
        return source.is(type);
    }

    /**
     * Ignores zero, negative, NaN and infinite amounts. The rest is split evenly as a max-energy
     * gain; 200 EP gives 100 aura and 100 magicule.
     */
    private static void gainFlatEP(LivingEntity entity, double amount) {
        if (amount <= 0.0 || !Double.isFinite(amount)) return;
        double half = amount / 2.0;
        EnergyHelper.gainAura(entity, half, EnergyHelper.GainType.MAX);
        EnergyHelper.gainMagicule(entity, half, EnergyHelper.GainType.MAX);
    }

    /**
     * Finds online players only; returns null for a missing id, an offline player, or a source
     * with no server.
     */
    private static ServerPlayer resolvePlayer(LivingEntity source, UUID id) {
        MinecraftServer server = serverOf(source);
        return id == null || server == null ? null : server.getPlayerList().getPlayer(id);
    }

    /**
     * Looks among online players first, then searches every loaded level for a living entity with
     * that UUID. Returns null when nothing is loaded, so unloaded Mob hosts resolve to null.
     */
    private static LivingEntity resolveLiving(LivingEntity source, UUID id) {
        MinecraftServer server = serverOf(source);
        if (id == null || server == null) return null;
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        if (player != null) return player;
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity instanceof LivingEntity living) return living;
        }
        return null;
    }

    /**
     * Returns null when the entity's level is not a ServerLevel, which callers treat as nothing to
     * resolve.
     */
    private static MinecraftServer serverOf(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) return player.server;
        if (entity.level() instanceof ServerLevel level) return level.getServer();
        return null;
    }

    /**
     * Skips temporary skills, the three bond skills and any skill the target already owns. Each
     * remaining skill is copied through an NBT round trip with the NoMagiculeCost flag, using
     * remove time -1 when permanent and -2 otherwise. Returns only ids that learnSkill accepted,
     * so callers record exactly the skills they later remove.
     */
    private static List<ResourceLocation> copyBodySkills(LivingEntity from, LivingEntity to, boolean permanent) {
        List<ResourceLocation> gained = new ArrayList<>();
        int removeTime = permanent ? -1 : -2;
        for (ManasSkillInstance instance : List.copyOf(SkillAPI.getSkillsFrom(from).getLearnedSkills())) {
            if (instance == null || instance.isTemporarySkill()) continue;
            ManasSkill skill = instance.getSkill();
            if (skill == AllSkills.SYMBIOTE.get() || skill == AllSkills.ANTI_SYMBIOTE.get() || skill == AllSkills.PARASITE.get()) continue;
            if (SkillAPI.getSkillsFrom(to).getSkill(skill).isPresent()) continue;
            ManasSkillInstance copy = ManasSkillInstance.fromNBT(instance.toNBT());
            copy.setRemoveTime(removeTime);
            copy.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            if (SkillHelper.learnSkill(to, copy, removeTime)) gained.add(skill.getRegistryName());
        }
        return gained;
    }

    /**
     * If the source has no race, the target keeps its current race, but with the scale modifier
     * and race modifiers already removed.
     */
    private static void copyRace(LivingEntity from, LivingEntity to) {
        removeModifier(to, Attributes.SCALE, LEGACY_PARASITE_SCALE_ID);
        removeRaceModifiers(to);
        Optional<ManasRaceInstance> race = RaceAPI.getRaceFrom(from).getRace();
        race.ifPresent(instance -> RaceAPI.getRaceFrom(to).setRace(instance.copy(), false, false, Component.empty()));
        to.refreshDimensions();
    }

    /**
     * Records the base values of the six body stats, keyed by attribute id, plus base max aura and
     * magicule, current aura and magicule, and health.
     */
    private static CompoundTag captureBody(LivingEntity entity) {
        CompoundTag stored = new CompoundTag();
        for (Holder<Attribute> attribute : bodyStatList()) {
            AttributeInstance source = entity.getAttribute(attribute);
            ResourceLocation id = BuiltInRegistries.ATTRIBUTE.getKey(attribute.value());
            if (source == null || id == null) continue;
            stored.putDouble(id.toString(), source.getBaseValue());
        }
        stored.putDouble("BaseAura", EnergyHelper.getBaseMaxAura(entity));
        stored.putDouble("BaseMagicule", EnergyHelper.getBaseMaxMagicule(entity));
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        stored.putDouble("Aura", existence.getAura());
        stored.putDouble("Magicule", existence.getMagicule());
        stored.putFloat("Health", entity.getHealth());
        return stored;
    }

    /**
     * Also stores the base value of every registered attribute the entity has, under
     * AllBaseAttributes, so restoring a temporary body also resets attributes the host's race
     * changed.
     */
    private static CompoundTag captureTemporaryBody(LivingEntity entity) {
        CompoundTag stored = captureBody(entity);
        CompoundTag baseAttributes = new CompoundTag();
        for (Holder<Attribute> attribute : BuiltInRegistries.ATTRIBUTE.holders().toList()) {
            AttributeInstance instance = entity.getAttribute(attribute);
            ResourceLocation id = BuiltInRegistries.ATTRIBUTE.getKey(attribute.value());
            if (instance != null && id != null) baseAttributes.putDouble(id.toString(), instance.getBaseValue());
        }
        stored.put("AllBaseAttributes", baseAttributes);
        return stored;
    }

    /**
     * Writes every stored base value back, then applies the body-stat subset and the energy
     * values.
     */
    private static void applyTemporaryBody(LivingEntity entity, CompoundTag stored, boolean restoreHealth) {
        CompoundTag baseAttributes = stored.getCompound("AllBaseAttributes");
        for (Holder<Attribute> attribute : BuiltInRegistries.ATTRIBUTE.holders().toList()) {
            AttributeInstance instance = entity.getAttribute(attribute);
            ResourceLocation id = BuiltInRegistries.ATTRIBUTE.getKey(attribute.value());
            if (instance != null && id != null && baseAttributes.contains(id.toString(), Tag.TAG_DOUBLE)) {
                instance.setBaseValue(baseAttributes.getDouble(id.toString()));
            }
        }
        applyCapturedBody(entity, stored, restoreHealth);
    }

    private static void applyCapturedBody(LivingEntity entity, CompoundTag stored) {
        applyCapturedBody(entity, stored, true);
    }

    /**
     * Each key is applied only if present. Max aura and magicule are floored at 1, and current
     * energy and health are clamped to the new maximums after those are set.
     */
    private static void applyCapturedBody(LivingEntity entity, CompoundTag stored, boolean restoreHealth) {
        for (Holder<Attribute> attribute : bodyStatList()) {
            ResourceLocation id = BuiltInRegistries.ATTRIBUTE.getKey(attribute.value());
            AttributeInstance target = entity.getAttribute(attribute);
            if (id == null || target == null || !stored.contains(id.toString())) continue;
            target.setBaseValue(stored.getDouble(id.toString()));
        }
        if (stored.contains("BaseAura")) EnergyHelper.setMaxAura(entity, Math.max(1.0, stored.getDouble("BaseAura")));
        if (stored.contains("BaseMagicule")) EnergyHelper.setMaxMagicule(entity, Math.max(1.0, stored.getDouble("BaseMagicule")));
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (stored.contains("Aura")) existence.setAura(Math.min(stored.getDouble("Aura"), EnergyHelper.getMaxAura(entity)));
        if (stored.contains("Magicule")) existence.setMagicule(Math.min(stored.getDouble("Magicule"), EnergyHelper.getMaxMagicule(entity)));
        existence.markDirty();
        if (restoreHealth && stored.contains("Health")) entity.setHealth(Math.min(stored.getFloat("Health"), entity.getMaxHealth()));
    }

    /**
     * Copies the source's body onto the target. A permanent copy is stored as body stats. A
     * temporary copy writes the borrowed energy values into the parasite's snapshot, where
     * captureTemporaryEnergyGains later reads them.
     */
    private static void copyBodyStats(LivingEntity from, LivingEntity to, boolean permanent) {
        CompoundTag stored = captureBody(from);
        applyCapturedBody(to, stored);
        if (permanent) {
            ParasiteData.setBodyStats(to, stored);
        } else if (to instanceof ServerPlayer parasite && ParasiteData.hasTempOriginalBody(parasite)) {
            CompoundTag original = ParasiteData.getTempOriginalBody(parasite).copy();
            original.putDouble("BorrowedBaseAura", stored.getDouble("BaseAura"));
            original.putDouble("BorrowedBaseMagicule", stored.getDouble("BaseMagicule"));
            original.putDouble("BorrowedAura", stored.getDouble("Aura"));
            original.putDouble("BorrowedMagicule", stored.getDouble("Magicule"));
            ParasiteData.setTempOriginalBody(parasite, original);
        }
    }

    /**
     * Picks the parasite's own energy from one of three sources. During temporary control it is
     * the snapshot plus gains made while borrowing. After an earlier takeover it is the stored
     * baseline plus gains since then. Otherwise it is the current values, with negatives clamped
     * to 0.
     */
    private static CompoundTag captureParasiteBaselineEnergy(ServerPlayer parasite) {
        if (ParasiteData.hasTempOriginalBody(parasite)) {
            CompoundTag original = ParasiteData.getTempOriginalBody(parasite).copy();
            CompoundTag gains = captureTemporaryEnergyGains(parasite, original);
            CompoundTag baseline = new CompoundTag();
            baseline.putDouble("BaseAura", safePositiveAdd(original.getDouble("BaseAura"), gains.getDouble("BaseAura")));
            baseline.putDouble("BaseMagicule", safePositiveAdd(original.getDouble("BaseMagicule"), gains.getDouble("BaseMagicule")));
            baseline.putDouble("Aura", safePositiveAdd(original.getDouble("Aura"), gains.getDouble("Aura")));
            baseline.putDouble("Magicule", safePositiveAdd(original.getDouble("Magicule"), gains.getDouble("Magicule")));
            return baseline;
        }
        CompoundTag bodyStats = ParasiteData.getBodyStats(parasite);
        if (!bodyStats.isEmpty() && bodyStats.contains("ParasiteBaselineBaseAura")) return calculatePermanentBodyBaseline(parasite, bodyStats);
        CompoundTag baseline = new CompoundTag();
        IExistence existence = TensuraStorages.getExistenceFrom(parasite);
        baseline.putDouble("BaseAura", Math.max(0.0, EnergyHelper.getBaseMaxAura(parasite)));
        baseline.putDouble("BaseMagicule", Math.max(0.0, EnergyHelper.getBaseMaxMagicule(parasite)));
        baseline.putDouble("Aura", Math.max(0.0, existence.getAura()));
        baseline.putDouble("Magicule", Math.max(0.0, existence.getMagicule()));
        return baseline;
    }

    /**
     * Gain is current value minus borrowed value, clamped at 0. A missing borrowed key falls back
     * to the current value, which makes that gain 0. An empty snapshot gives an empty tag, and
     * reads from it return 0.
     */
    private static CompoundTag captureTemporaryEnergyGains(ServerPlayer parasite, CompoundTag original) {
        CompoundTag gains = new CompoundTag();
        if (original.isEmpty()) return gains;
        double borrowedBaseAura = original.contains("BorrowedBaseAura") ? original.getDouble("BorrowedBaseAura") : EnergyHelper.getBaseMaxAura(parasite);
        double borrowedBaseMagicule = original.contains("BorrowedBaseMagicule") ? original.getDouble("BorrowedBaseMagicule") : EnergyHelper.getBaseMaxMagicule(parasite);
        IExistence existence = TensuraStorages.getExistenceFrom(parasite);
        double borrowedAura = original.contains("BorrowedAura") ? original.getDouble("BorrowedAura") : existence.getAura();
        double borrowedMagicule = original.contains("BorrowedMagicule") ? original.getDouble("BorrowedMagicule") : existence.getMagicule();
        gains.putDouble("BaseAura", Math.max(0.0, EnergyHelper.getBaseMaxAura(parasite) - borrowedBaseAura));
        gains.putDouble("BaseMagicule", Math.max(0.0, EnergyHelper.getBaseMaxMagicule(parasite) - borrowedBaseMagicule));
        gains.putDouble("Aura", Math.max(0.0, existence.getAura() - borrowedAura));
        gains.putDouble("Magicule", Math.max(0.0, existence.getMagicule() - borrowedMagicule));
        return gains;
    }

    /**
     * Adds the gains onto the original values, floors max energy at 1, and clamps current energy
     * to the resulting maximums.
     */
    private static void applyTemporaryEnergyGains(ServerPlayer parasite, CompoundTag original, CompoundTag gains) {
        double baseAura = safePositiveAdd(original.getDouble("BaseAura"), gains.getDouble("BaseAura"));
        double baseMagicule = safePositiveAdd(original.getDouble("BaseMagicule"), gains.getDouble("BaseMagicule"));
        EnergyHelper.setMaxAura(parasite, Math.max(1.0, baseAura));
        EnergyHelper.setMaxMagicule(parasite, Math.max(1.0, baseMagicule));
        IExistence existence = TensuraStorages.getExistenceFrom(parasite);
        double aura = safePositiveAdd(original.getDouble("Aura"), gains.getDouble("Aura"));
        double magicule = safePositiveAdd(original.getDouble("Magicule"), gains.getDouble("Magicule"));
        existence.setAura(Math.min(aura, EnergyHelper.getMaxAura(parasite)));
        existence.setMagicule(Math.min(magicule, EnergyHelper.getMaxMagicule(parasite)));
        existence.markDirty();
    }

    /**
     * The kept body's energy is the parasite baseline added to the host's. Example: baseline
     * BaseAura 300 and host 700 give 1000, and current aura is clamped to that. The baseline, the
     * host's share and the initial fused value are stored, so calculatePermanentBodyBaseline can
     * later separate gains from the starting amounts.
     */
    private static void equipPermanentBodyStats(LivingEntity host, ServerPlayer parasite, CompoundTag baseline) {
        CompoundTag body = captureBody(host);
        double bodyBaseAura = Math.max(0.0, body.getDouble("BaseAura"));
        double bodyBaseMagicule = Math.max(0.0, body.getDouble("BaseMagicule"));
        double fusedBaseAura = safePositiveAdd(baseline.getDouble("BaseAura"), bodyBaseAura);
        double fusedBaseMagicule = safePositiveAdd(baseline.getDouble("BaseMagicule"), bodyBaseMagicule);
        double fusedAura = safePositiveAdd(baseline.getDouble("Aura"), body.getDouble("Aura"));
        double fusedMagicule = safePositiveAdd(baseline.getDouble("Magicule"), body.getDouble("Magicule"));
        body.putDouble("ParasiteBaselineBaseAura", Math.max(0.0, baseline.getDouble("BaseAura")));
        body.putDouble("ParasiteBaselineBaseMagicule", Math.max(0.0, baseline.getDouble("BaseMagicule")));
        body.putDouble("ParasiteBaselineAura", Math.max(0.0, baseline.getDouble("Aura")));
        body.putDouble("ParasiteBaselineMagicule", Math.max(0.0, baseline.getDouble("Magicule")));
        body.putDouble("PermanentBodyBaseAura", bodyBaseAura);
        body.putDouble("PermanentBodyBaseMagicule", bodyBaseMagicule);
        body.putDouble("PermanentInitialBaseAura", fusedBaseAura);
        body.putDouble("PermanentInitialBaseMagicule", fusedBaseMagicule);
        body.putDouble("BaseAura", fusedBaseAura);
        body.putDouble("BaseMagicule", fusedBaseMagicule);
        body.putDouble("Aura", Math.min(fusedAura, fusedBaseAura));
        body.putDouble("Magicule", Math.min(fusedMagicule, fusedBaseMagicule));
        applyCapturedBody(parasite, body);
        ParasiteData.setBodyStats(parasite, body);
    }

    /**
     * Any base energy grown since the takeover is added back to the parasite baseline. Example:
     * initial fused 1000, now 1100, baseline 300 gives 400. Current energy is clamped to those
     * restored maximums.
     */
    private static CompoundTag calculatePermanentBodyBaseline(LivingEntity parasite, CompoundTag bodyStats) {
        CompoundTag baseline = new CompoundTag();
        double initialBaseAura = bodyStats.getDouble("PermanentInitialBaseAura");
        double initialBaseMagicule = bodyStats.getDouble("PermanentInitialBaseMagicule");
        double gainedBaseAura = Math.max(0.0, EnergyHelper.getBaseMaxAura(parasite) - initialBaseAura);
        double gainedBaseMagicule = Math.max(0.0, EnergyHelper.getBaseMaxMagicule(parasite) - initialBaseMagicule);
        double restoredBaseAura = safePositiveAdd(bodyStats.getDouble("ParasiteBaselineBaseAura"), gainedBaseAura);
        double restoredBaseMagicule = safePositiveAdd(bodyStats.getDouble("ParasiteBaselineBaseMagicule"), gainedBaseMagicule);
        IExistence existence = TensuraStorages.getExistenceFrom(parasite);
        baseline.putDouble("BaseAura", restoredBaseAura);
        baseline.putDouble("BaseMagicule", restoredBaseMagicule);
        baseline.putDouble("Aura", Math.min(Math.max(0.0, existence.getAura()), restoredBaseAura));
        baseline.putDouble("Magicule", Math.min(Math.max(0.0, existence.getMagicule()), restoredBaseMagicule));
        return baseline;
    }

    /**
     * Body stats from before the baseline keys existed fall back to the current energy values.
     */
    private static void queuePermanentBodyBaselineRestore(LivingEntity parasite, CompoundTag bodyStats) {
        CompoundTag baseline;
        if (bodyStats.contains("ParasiteBaselineBaseAura")) baseline = calculatePermanentBodyBaseline(parasite, bodyStats);
        else {
            baseline = new CompoundTag();
            IExistence existence = TensuraStorages.getExistenceFrom(parasite);
            baseline.putDouble("BaseAura", Math.max(0.0, EnergyHelper.getBaseMaxAura(parasite)));
            baseline.putDouble("BaseMagicule", Math.max(0.0, EnergyHelper.getBaseMaxMagicule(parasite)));
            baseline.putDouble("Aura", Math.max(0.0, existence.getAura()));
            baseline.putDouble("Magicule", Math.max(0.0, existence.getMagicule()));
        }
        CompoundTag root = ParasiteData.root(parasite);
        root.put("PendingParasiteEnergy", baseline);
        ParasiteData.save(parasite, root);
    }

    /**
     * The queued baseline is removed and saved before it is applied, so it is used only once. Max
     * energy is floored at 1 and current energy is clamped to it.
     */
    private static void applyPendingParasiteEnergy(LivingEntity entity) {
        CompoundTag root = ParasiteData.root(entity);
        // Type 10 is the NBT compound tag id; a missing or non-compound entry leaves energy
        // untouched.
        if (!root.contains("PendingParasiteEnergy", 10)) return;
        CompoundTag baseline = root.getCompound("PendingParasiteEnergy").copy();
        root.remove("PendingParasiteEnergy");
        ParasiteData.save(entity, root);
        EnergyHelper.setMaxAura(entity, Math.max(1.0, baseline.getDouble("BaseAura")));
        EnergyHelper.setMaxMagicule(entity, Math.max(1.0, baseline.getDouble("BaseMagicule")));
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setAura(Math.min(Math.max(0.0, baseline.getDouble("Aura")), EnergyHelper.getMaxAura(entity)));
        existence.setMagicule(Math.min(Math.max(0.0, baseline.getDouble("Magicule")), EnergyHelper.getMaxMagicule(entity)));
        existence.markDirty();
    }

    /**
     * Keeps the stored body stats' energy in line with the live values, so later copies and
     * reapplies use current numbers.
     */
    private static void syncPermanentBodyEnergy(LivingEntity entity) {
        CompoundTag body = ParasiteData.getBodyStats(entity).copy();
        if (body.isEmpty()) return;
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        body.putDouble("BaseAura", Math.max(0.0, EnergyHelper.getBaseMaxAura(entity)));
        body.putDouble("BaseMagicule", Math.max(0.0, EnergyHelper.getBaseMaxMagicule(entity)));
        body.putDouble("Aura", Math.max(0.0, existence.getAura()));
        body.putDouble("Magicule", Math.max(0.0, existence.getMagicule()));
        ParasiteData.setBodyStats(entity, body);
    }

    /**
     * Treats negative inputs as 0. A sum that overflows to infinity, such as 1e308 plus 1e308, is
     * capped at Double.MAX_VALUE so stored values stay finite.
     */
    private static double safePositiveAdd(double first, double second) {
        double result = Math.max(0.0, first) + Math.max(0.0, second);
        return Double.isFinite(result) ? result : Double.MAX_VALUE;
    }

    /**
     * Health is not restored, so a respawn or login keeps the player's current health.
     */
    private static void reapplyBodyStats(LivingEntity entity) {
        CompoundTag stats = ParasiteData.getBodyStats(entity);
        if (!stats.isEmpty()) applyCapturedBody(entity, stats, false);
    }

    /**
     * Lists Tensura skills of UNIQUE type from the source that are not temporary, not a bond skill
     * and not tagged NO_PLUNDERING. They are sorted by mastery from highest to lowest, with ties
     * broken by skill id. Each is stored as permanent NBT with the NoMagiculeCost flag.
     */
    private static ListTag buildUniqueCandidates(LivingEntity from) {
        List<ManasSkillInstance> candidates = new ArrayList<>();
        for (ManasSkillInstance instance : List.copyOf(SkillAPI.getSkillsFrom(from).getLearnedSkills())) {
            if (instance == null || instance.isTemporarySkill()) continue;
            ManasSkill skill = instance.getSkill();
            if (skill == AllSkills.PARASITE.get() || skill == AllSkills.SYMBIOTE.get() || skill == AllSkills.ANTI_SYMBIOTE.get()) continue;
            if (!(skill instanceof Skill tensuraSkill)) continue;
            if (tensuraSkill.getType() != Skill.SkillType.UNIQUE) continue;
            if (SkillAPI.getSkillRegistry().delegate(skill.getRegistryName()).is(TensuraSkillTags.NO_PLUNDERING)) continue;
            candidates.add(instance);
        }
        candidates.sort(Comparator.comparingDouble(ManasSkillInstance::getMastery).reversed()
                .thenComparing(instance -> instance.getSkillId().toString()));
        ListTag result = new ListTag();
        for (ManasSkillInstance candidate : candidates) {
            ManasSkillInstance copy = ManasSkillInstance.fromNBT(candidate.toNBT());
            copy.setRemoveTime(-1);
            copy.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            result.add(copy.toNBT());
        }
        return result;
    }

    /**
     * Tries candidates in list order and skips non-compound entries, unknown skills and skills the
     * target already owns. Stops at the first successful learn; returns false if none can be
     * learned.
     */
    private static boolean copyFirstUniqueCandidate(LivingEntity to, ListTag candidates) {
        for (Tag raw : candidates) {
            if (!(raw instanceof CompoundTag tag)) continue;
            ManasSkillInstance copy = ManasSkillInstance.fromNBT(tag.copy());
            ManasSkill skill = copy.getSkill();
            if (skill == null || SkillAPI.getSkillsFrom(to).getSkill(skill).isPresent()) continue;
            copy.setRemoveTime(-1);
            copy.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            if (SkillHelper.learnSkill(to, copy, -1)) return true;
        }
        return false;
    }

    /**
     * The stats that captureBody and applyCapturedBody carry between bodies; every other attribute
     * moves only through AllBaseAttributes.
     */
    private static List<Holder<Attribute>> bodyStatList() {
        return List.of(
                Attributes.MAX_HEALTH,
                Attributes.ATTACK_DAMAGE,
                Attributes.ATTACK_SPEED,
                Attributes.MOVEMENT_SPEED,
                Attributes.KNOCKBACK_RESISTANCE,
                TensuraAttributes.MAX_SPIRITUAL_HEALTH
        );
    }

    /**
     * Removes the DEFAULT_RACE_ID modifier from every registered attribute the entity has,
     * clearing race bonuses before a new race is applied.
     */
    private static void removeRaceModifiers(LivingEntity entity) {
        for (Holder<Attribute> attribute : BuiltInRegistries.ATTRIBUTE.holders().toList()) {
            AttributeInstance instance = entity.getAttribute(attribute);
            if (instance != null) instance.removeModifier(TensuraRace.DEFAULT_RACE_ID);
        }
    }

    private static void addModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) instance.addOrReplacePermanentModifier(new AttributeModifier(id, amount, operation));
    }

    private static void removeModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) instance.removeModifier(id);
    }

    /**
     * Sends a clickable leave button, plus an NPC toggle when the host is a Mob, because a Mob
     * host cannot use its own controls.
     */
    private static void sendParasiteControls(ServerPlayer parasite) {
        MutableComponent message = Component.literal("Parasite controls: ").withStyle(ChatFormatting.DARK_PURPLE)
                .append(commandButton("[LEAVE HOST]", "/parasite leave", ChatFormatting.RED));
        LivingEntity host = getBondedHost(parasite);
        if (host instanceof Mob) {
            message.append(Component.literal(" "))
                    .append(commandButton("[TOGGLE NPC]", "/parasite npc toggle", ChatFormatting.LIGHT_PURPLE));
        }
        parasite.sendSystemMessage(message);
    }

    /**
     * Sends a player host its symbiosis and expel buttons.
     */
    private static void sendHostControls(ServerPlayer host) {
        host.sendSystemMessage(Component.literal("Symbiote controls: ").withStyle(ChatFormatting.LIGHT_PURPLE)
                .append(commandButton("[SYMBIOSIS]", "/parasite symbiosis", ChatFormatting.DARK_PURPLE))
                .append(Component.literal(" "))
                .append(commandButton("[EXPEL]", "/parasite expel", ChatFormatting.RED)));
    }

    /**
     * Sent to a player host when its body is taken, so it can run the reclaim command.
     */
    private static void sendControlReclaim(ServerPlayer host) {
        host.sendSystemMessage(Component.literal("You are not in control. ").withStyle(ChatFormatting.RED)
                .append(commandButton("[RECLAIM CONTROL]", "/parasite reclaim", ChatFormatting.GREEN)));
    }

    /**
     * Sent to the parasite while it controls the host: release hands the body back, leave ends the
     * bond.
     */
    private static void sendControlRelease(ServerPlayer parasite) {
        parasite.sendSystemMessage(Component.literal("You control the host. ").withStyle(ChatFormatting.DARK_PURPLE)
                .append(commandButton("[RELEASE CONTROL]", "/parasite release", ChatFormatting.GREEN))
                .append(Component.literal(" "))
                .append(commandButton("[LEAVE HOST]", "/parasite leave", ChatFormatting.RED)));
    }

    /**
     * Builds a colored chat text that runs the given command when clicked.
     */
    private static MutableComponent commandButton(String text, String command, ChatFormatting color) {
        return Component.literal(text).setStyle(Style.EMPTY.withColor(color)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command)));
    }
}
