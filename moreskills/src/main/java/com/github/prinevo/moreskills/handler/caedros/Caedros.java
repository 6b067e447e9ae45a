/*
 * Gathers the shared helpers for one skill: looking up an entity's skill instance with any failure
 * turned into null, storing a form value in that instance's tag, cycling modes within a form's
 * list and pushing mode changes into every ability slot, a per-player state map, EP access, target
 * filtering and geometry, effect and attribute wrappers, immediate and delayed sounds, and
 * grief-event gating before block changes. Two static collections, STATES and PENDING_SOUNDS, are
 * shared by all players and are emptied together by clearStates. Most entry points catch Throwable
 * and fall back to null, false, 0.0 or doing nothing, so callers see absence rather than
 * exceptions. Delayed sounds only play if tickSounds is called every server tick.
 */
package com.github.prinevo.moreskills.handler.caedros;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.registry.TenaddexItems;

import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilityPreset;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Caedros, God of Conquest: shared state, balance knobs and helpers.
 */
public final class Caedros {

    /**
     * skill() looks the skill up in the registry by this id, and rl builds other ids in the same
     * namespace.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "caedros_god_of_conquest");

    // Modes — unified across forms. Modes that don't belong to the current
    // form are remapped to mode 0 on form changes.
    public static final int MODE_FANG_SERPENT = 0;
    public static final int MODE_SERPENTINE   = 1;
    public static final int MODE_DOWNFALL     = 2;
    public static final int MODE_OVERTURE     = 3;
    public static final int MODE_BLITZ        = 4;
    public static final int MODE_PLAGUE       = 5;
    public static final int MODE_CONQUEST     = 6;
    public static final int MODE_FORM         = 7;
    public static final int MODE_ASPECT       = 8;
    /**
     * MODE_COUNT is one past the highest mode index, so valid modes run from 0 to 8.
     */
    public static final int MODE_COUNT        = 9;

    /**
     * The order of entries sets the cycle order used by nextInForm, so the Fang cycle is 0, 1, 2,
     * 3, 4, 8 and then back to 0.
     */
    public static final int[] FANG_MODES   = {MODE_FANG_SERPENT, MODE_SERPENTINE, MODE_DOWNFALL, MODE_OVERTURE, MODE_BLITZ, MODE_ASPECT};
    /**
     * Only modes 0 and 8 appear in both forms' lists, so sanitizeSlotModes keeps them across a
     * form change and resets every other mode to 0.
     */
    public static final int[] SERPENT_MODES = {MODE_FANG_SERPENT, MODE_PLAGUE, MODE_CONQUEST, MODE_FORM, MODE_ASPECT};
    /**
     * This is the subset cycled by nextSerpentMove, and it leaves out modes 0 and 8.
     */
    public static final int[] SERPENT_MOVES = {MODE_PLAGUE, MODE_CONQUEST, MODE_FORM};

    // Forms — each form has its own set of modes.
    public static final int FORM_FANG   = 1;
    public static final int FORM_SERPENT = 2;

    /**
     * Key under which the form is stored in the skill instance's own tag.
     */
    private static final String TAG_FORM = "CaedrosForm";

    /** Per-player transient state, keyed by server-side UUID. */
    private static final Map<UUID, CaedrosState> STATES = new HashMap<>();

    private Caedros() {
    }

    // =====================================================================
    // Skill access
    // =====================================================================

    public static MoreSkillsConfigs.CaedrosGodOfConquest cfg() {
        return MoreSkillsConfigs.GRAND.caedrosGodOfConquest;
    }

    public static ManasSkill skill() {
        // This can return null when nothing is registered under ID, and instance() checks for
        // that.
        return SkillAPI.getSkillRegistry().get(ID);
    }

    /** Null-safe skill instance lookup. */
    public static ManasSkillInstance instance(LivingEntity entity) {
        // A null entity, a missing registry entry, a skill the entity lacks, or any throwable
        // during lookup all give null, so has, toggled and mastered all report false in those
        // cases.
        if (entity == null) return null;
        try {
            ManasSkill s = skill();
            if (s == null) return null;
            return SkillAPI.getSkillsFrom(entity).getSkill(s).orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static boolean has(LivingEntity entity) {
        return instance(entity) != null;
    }

    public static boolean toggled(LivingEntity entity) {
        ManasSkillInstance si = instance(entity);
        return si != null && si.isToggled();
    }

    public static boolean mastered(LivingEntity entity) {
        ManasSkillInstance si = instance(entity);
        return si != null && si.isMastered(entity);
    }

    /** The server player with Caedros toggled on, or null. */
    public static ServerPlayer activeOwner(Object entity) {
        // Accepts Object so any value can be passed in, and anything that is not a ServerPlayer
        // gives null.
        return (entity instanceof ServerPlayer sp && toggled(sp)) ? sp : null;
    }

    // =====================================================================
    // Form
    // =====================================================================

    public static int form(ManasSkillInstance si) {
        if (si == null) return FORM_FANG;
        int f = si.getOrCreateTag().getInt(TAG_FORM);
        // Any stored value other than FORM_SERPENT, including an absent tag, reads as FORM_FANG,
        // so form() only ever returns 1 or 2.
        return f == FORM_SERPENT ? FORM_SERPENT : FORM_FANG;
    }

    public static int form(LivingEntity entity) {
        return form(instance(entity));
    }

    public static void setFormTag(ManasSkillInstance si, int form) {
        // The value is stored without checking it, and markDirty flags the instance so the changed
        // tag is picked up.
        si.getOrCreateTag().putInt(TAG_FORM, form);
        si.markDirty();
    }

    public static int[] modesOf(int form) {
        // Any value other than FORM_SERPENT gets the Fang list.
        return form == FORM_SERPENT ? SERPENT_MODES : FANG_MODES;
    }

    public static boolean modeInForm(int mode, int form) {
        for (int m : modesOf(form)) if (m == mode) return true;
        return false;
    }

    /**
     * Takes the position of the last match. If the mode is absent, the index stays 0 and the
     * result is the list's second entry. Example: Fang list, mode 8 at index 5, forward gives
     * (5+1)%6=0, which is mode 0. Reverse from mode 0 gives (0-1+6)%6=5, which is mode 8. Mode 5
     * is not in the Fang list, so forward gives mode 1.
     */
    public static int nextInForm(int form, int mode, boolean reverse) {
        int[] list = modesOf(form);
        int index = 0;
        for (int i = 0; i < list.length; i++) if (list[i] == mode) index = i;
        // Adding list.length before the modulo keeps the reverse index non-negative, because
        // Java's % keeps the sign of the dividend.
        index = reverse
                ? (index - 1 + list.length) % list.length
                : (index + 1) % list.length;
        return list[index];
    }

    /**
     * Cycles 5 to 6, 6 to 7 and 7 to 5. Any other mode, including 0 or 8, gives 5.
     */
    public static int nextSerpentMove(int mode) {
        for (int i = 0; i < SERPENT_MOVES.length; i++) {
            if (SERPENT_MOVES[i] == mode) return SERPENT_MOVES[(i + 1) % SERPENT_MOVES.length];
        }
        return SERPENT_MOVES[0];
    }

    /**
     * Force every Caedros slot on every preset to {@code mode}, marking the
     * ability storage dirty when anything changed.
     */
    public static void setSlotMode(ServerPlayer player, int mode) {
        // Slots are matched by reference against the registry skill. The storage is marked dirty
        // only once, and only if at least one slot changed. A throw part-way leaves the slots
        // already changed in place.
        try {
            ManasSkill skill = skill();
            IAbility ab = TensuraStorages.getAbilityFrom(player);
            boolean changed = false;
            for (AbilityPreset preset : ab.getPresets()) {
                for (AbilitySlot slot : preset.getAbilities()) {
                    if (slot != null && slot.getSkill() == skill && slot.getMode() != mode) {
                        slot.setMode(mode);
                        changed = true;
                    }
                }
            }
            if (changed) ab.markDirty();
        } catch (Throwable ignored) { }
    }

    /**
     * Meant for form changes. Example switching to Serpent: a slot in mode 3 is reset to 0, while
     * a slot in mode 8 keeps its mode because 8 is in both lists.
     */
    public static void sanitizeSlotModes(ServerPlayer player, int form) {
        try {
            ManasSkill skill = skill();
            IAbility ab = TensuraStorages.getAbilityFrom(player);
            boolean changed = false;
            for (AbilityPreset preset : ab.getPresets()) {
                for (AbilitySlot slot : preset.getAbilities()) {
                    if (slot != null && slot.getSkill() == skill
                            && !modeInForm(slot.getMode(), form)) {
                        slot.setMode(MODE_FANG_SERPENT);
                        changed = true;
                    }
                }
            }
            if (changed) ab.markDirty();
        } catch (Throwable ignored) { }
    }

    // =====================================================================
    // Transient state
    // =====================================================================

    public static CaedrosState state(Player player) {
        // Creates and stores a fresh state on first access, while stateIfPresent only reads and
        // returns null when none exists.
        return STATES.computeIfAbsent(player.getUUID(), k -> new CaedrosState());
    }

    public static CaedrosState stateIfPresent(Player player) {
        return STATES.get(player.getUUID());
    }

    public static void dropState(UUID id) {
        STATES.remove(id);
    }

    /**
     * Package-private. It also empties the delayed-sound queue, so queued sounds are lost along
     * with player state.
     */
    static void clearStates() {
        STATES.clear();
        PENDING_SOUNDS.clear();
    }

    // =====================================================================
    // EP
    // =====================================================================

    public static double ep(LivingEntity entity) {
        try {
            // Reads 0.0 whenever the existence storage lookup throws.
            return TensuraStorages.getExistenceFrom(entity).getEP();
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    public static void setEP(LivingEntity entity, double value) {
        try {
            IExistence ex = TensuraStorages.getExistenceFrom(entity);
            // Negative values are clamped, so setEP(e, -5) stores 0.0.
            ex.setEP(Math.max(0.0, value));
            ex.markDirty();
        } catch (Throwable ignored) { }
    }

    // =====================================================================
    // Halberd + weapon plumbing
    // =====================================================================

    public static boolean isHalberd(ItemStack stack) {
        // Null and empty stacks both count as not a halberd.
        return stack != null && !stack.isEmpty()
                && stack.is(TenaddexItems.CAEDROS_ASHEN_HALBERD.get());
    }

    public static ItemStack newHalberd() {
        return new ItemStack(TenaddexItems.CAEDROS_ASHEN_HALBERD.get());
    }

    // =====================================================================
    // Targeting / geometry
    // =====================================================================

    public static boolean canAffect(ServerPlayer owner, LivingEntity target) {
        // Rejects null, the owner, dead or removed entities, and creative or spectator players.
        // When spareSubordinates is on, it also rejects the owner's subordinates. A throw from the
        // subordinate check is ignored and leaves the target affectable.
        if (target == null || target == owner) return false;
        if (!target.isAlive() || target.isRemoved()) return false;
        if (target instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        if (cfg().spareSubordinates.get()) {
            try {
                if (SubordinateHelper.isSubordinate(owner, target)) return false;
            } catch (Throwable ignored) { }
        }
        return true;
    }

    /**
     * Targetable entities whose body center lies within {@code radius} of a point.
     * Uses the cheap AABB prefilter and exact distance check only.
     */
    public static List<LivingEntity> around(ServerPlayer owner, Vec3 center, double radius) {
        // The box has half-width radius around the point and only prefilters. The predicate then
        // compares the squared distance from each body center to r2, which cuts out the box
        // corners. For example, radius 3 gives r2 = 9.
        AABB box = new AABB(center, center).inflate(radius);
        double r2 = radius * radius;
        return owner.serverLevel().getEntitiesOfClass(LivingEntity.class, box,
                entity -> canAffect(owner, entity)
                        && entity.position().add(0, entity.getBbHeight() * 0.5, 0).distanceToSqr(center) <= r2);
    }

    /** Distance from point {@code p} to segment {@code a..b}. */
    public static double segmentDistance(Vec3 p, Vec3 a, Vec3 b) {
        // Projects p onto the line through a and b and clamps t to 0..1 so the nearest point stays
        // on the segment. Segments shorter than about 0.001 use the distance to a. Example:
        // a=(0,0,0), b=(10,0,0), p=(12,3,0) gives t=1.2, clamped to 1, so the distance is to
        // (10,0,0), which is sqrt(13), about 3.61.
        Vec3 ab = b.subtract(a);
        double len2 = ab.lengthSqr();
        if (len2 < 1.0e-6) return p.distanceTo(a);
        double t = Math.max(0.0, Math.min(1.0, p.subtract(a).dot(ab) / len2));
        return p.distanceTo(a.add(ab.scale(t)));
    }

    public static Vec3 center(LivingEntity e) {
        // Same mid-height offset that around() uses for its distance check.
        return e.position().add(0, e.getBbHeight() * 0.5, 0);
    }

    /** Horizontal aim axis (so abilities cast along the ground stay planted). */
    public static Vec3 flatLook(LivingEntity owner) {
        Vec3 look = owner.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        // When looking almost straight up or down, the horizontal part's squared length drops
        // below 0.0001. The yaw with zero pitch then supplies the direction instead of normalizing
        // a near-zero vector.
        return flat.lengthSqr() < 0.0001
                ? Vec3.directionFromRotation(0, owner.getYRot())
                : flat.normalize();
    }

    // =====================================================================
    // Effect/attribute helpers
    // =====================================================================

    public static void effect(LivingEntity target, RegistrySupplier<MobEffect> effect, int ticks, int amplifier) {
        // Converts the supplier through TensuraMobEffects.getReference and swallows any failure,
        // while the Holder overload below does not catch. The flags give a non-ambient effect with
        // no particles that still shows its icon.
        try {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(effect), ticks, amplifier, false, false, true));
        } catch (Throwable ignored) { }
    }

    public static void effect(LivingEntity target, Holder<MobEffect> effect, int ticks, int amplifier) {
        target.addEffect(new MobEffectInstance(effect, ticks, amplifier, false, false, true));
    }

    /**
     * Adds or replaces a transient attribute modifier by id; remove it again
     * with {@link #removeModifier}.
     */
    public static void transientModifier(LivingEntity entity, Holder<Attribute> attr,
                                          ResourceLocation id, double amount, AttributeModifier.Operation op) {
        // Entities without the attribute are skipped silently. Adding by id replaces an existing
        // modifier with the same id, so repeated calls update rather than stack.
        AttributeInstance inst = entity.getAttribute(attr);
        if (inst != null) inst.addOrUpdateTransientModifier(new AttributeModifier(id, amount, op));
    }

    public static void removeModifier(LivingEntity entity, Holder<Attribute> attr, ResourceLocation id) {
        AttributeInstance inst = entity.getAttribute(attr);
        if (inst != null) inst.removeModifier(id);
    }

    public static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", path);
    }

    // =====================================================================
    // Sound
    // =====================================================================

    public static void sound(ServerLevel level, Vec3 pos, SoundEvent sound, float volume, float pitch) {
        // A null player means no nearby player is excluded, so the owner hears the sound too.
        level.playSound(null, pos.x, pos.y, pos.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    public static void sound(ServerLevel level, Vec3 pos, Holder<SoundEvent> sound, float volume, float pitch) {
        level.playSound(null, pos.x, pos.y, pos.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    public static void soundLater(ServerLevel level, Vec3 pos, SoundEvent sound, float volume, float pitch, int delay) {
        // Wraps the plain event as a Holder so both overloads go through the same queue.
        soundLater(level, pos, BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), volume, pitch, delay);
    }

    public static void soundLater(ServerLevel level, Vec3 pos, Holder<SoundEvent> sound, float volume, float pitch, int delay) {
        // A delay of zero or less plays at once instead of queueing.
        if (delay <= 0) {
            sound(level, pos, sound, volume, pitch);
            return;
        }
        // The queue is capped at 128 entries, and further requests are dropped without notice.
        if (PENDING_SOUNDS.size() >= 128) return;
        // Stores the dimension key rather than the level, so the level is looked up again when the
        // sound comes due.
        PENDING_SOUNDS.add(new PendingSound(level.dimension(), pos, sound, volume, pitch,
                level.getGameTime() + delay));
    }

    private record PendingSound(ResourceKey<Level> dimension,
                                Vec3 pos, Holder<SoundEvent> sound, float volume, float pitch, long at) { }

    private static final List<PendingSound> PENDING_SOUNDS = new ArrayList<>();

    /**
     * Uses the overworld's game time as the clock. Each due entry is removed before it plays, and
     * entries whose dimension no longer resolves to a level are dropped without playing.
     */
    static void tickSounds(MinecraftServer server) {
        if (PENDING_SOUNDS.isEmpty()) return;
        long now = server.overworld().getGameTime();
        Iterator<PendingSound> it = PENDING_SOUNDS.iterator();
        while (it.hasNext()) {
            PendingSound s = it.next();
            if (s.at() > now) continue;
            it.remove();
            ServerLevel level = server.getLevel(s.dimension());
            if (level != null) sound(level, s.pos(), s.sound(), s.volume(), s.pitch());
        }
    }

    // =====================================================================
    // Grief gating — destructive actions go through Tensura's grief events.
    // =====================================================================

    /** Run before mutating a block. Returns false when the grief event vetoes or fails. */
    public static boolean griefAllowed(ManasSkillInstance instance, ServerLevel level, ServerPlayer owner, BlockPos pos) {
        try {
            // Only a false result vetoes the change, so both true and pass allow it.
            return !TensuraSkillEvents.SKILL_GRIEF_PRE.invoker()
                    .grief(instance, level, owner, pos.getX(), pos.getY(), pos.getZ())
                    .isFalse();
        } catch (Throwable ignored) {
            // Block on unexpected throws.
            return false;
        }
    }

    /** Fire post-grief notification. Never gates; exceptions are swallowed. */
    public static void griefPost(ManasSkillInstance instance, ServerLevel level, ServerPlayer owner, BlockPos pos) {
        try {
            TensuraSkillEvents.SKILL_GRIEF_POS.invoker()
                    .grief(instance, level, owner, pos.getX(), pos.getY(), pos.getZ());
        } catch (Throwable ignored) { }
    }

    // =====================================================================
    // Misc
    // =====================================================================

    /** Random seed for effects. */
    public static int seed(ServerLevel level) {
        // Draws from the level's own random source.
        return level.random.nextInt();
    }

    /**
     * Returns false instead of propagating when the entity's setHealth throws a RuntimeException.
     */
    public static boolean setHealth(LivingEntity entity, float health) {
        try {
            entity.setHealth(health);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
