/*
 * Runs the skill's two curses on the server: the Untouchable aura that slows and drains weaker
 * creatures, and the Witness Event that periodically paralyses the owner. tick runs once for each
 * owner on each call. It always plays the hiss and advances the Witness state machine. The aura
 * and withering run only while the skill is toggled and in form 1. Drained and censored entities
 * go into two static maps keyed by UUID, and tickGlobal walks both to recover expired drains and
 * resolve finished censorships. Drain amounts live in entity persistent data, and Witness phases
 * (-1 idle, 0 warning, 1 vision, 2 pass-out) live in CaedrosState.
 */
package com.github.prinevo.moreskills.handler.caedros;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.particle.TensuraParticleType;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.util.AttributeHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/** Curses of the skill: the Untouchable drain and the Witness Event. */
public final class CaedrosCurses {

    /**
     * Game time of the owner's last hiss, kept in persistent data so the minimum interval is
     * measured across ticks.
     */
    private static final String TAG_LAST_HISS = "TenaddexCaedrosLastHiss";
    /**
     * Drain fraction on the victim, from 0 to 1. It is also the marker that decides whether an
     * entity counts as drained.
     */
    private static final String TAG_DRAIN = "CaedrosUntouchDrain";
    /**
     * Game time of the victim's most recent touch; recovery is counted from this, not from the
     * first touch.
     */
    private static final String TAG_DRAIN_LAST = "CaedrosUntouchLast";
    /**
     * Ticks left until the next Witness Event, stored in CaedrosGuilt data and lowered by 20 once
     * per second.
     */
    private static final String TAG_WITNESS_IN = "CaedrosWitnessIn";

    /**
     * One id shared by every drain, so clearDrain can remove the max health modifier by id alone.
     */
    private static final ResourceLocation DRAIN_ID = Caedros.rl("caedros_untouchable_drain");
    // Witness Event modifiers that zero out movement, jump, attack and armor.
    private static final ResourceLocation LOCK_SPEED = Caedros.rl("caedros_witness_speed");
    private static final ResourceLocation LOCK_JUMP = Caedros.rl("caedros_witness_jump");
    private static final ResourceLocation LOCK_ATTACK = Caedros.rl("caedros_witness_attack");
    private static final ResourceLocation LOCK_ARMOR = Caedros.rl("caedros_witness_armor");
    private static final ResourceLocation LOCK_TOUGHNESS = Caedros.rl("caedros_witness_toughness");
    /**
     * Warning-phase slowdown. It is removed when the vision starts, and again by
     * clearWitnessModifiers.
     */
    private static final ResourceLocation WARN_SPEED = Caedros.rl("caedros_witness_warning");

    /** Entities carrying an Untouchable drain, tracked for recovery. */
    private static final Map<UUID, WeakReference<LivingEntity>> DRAINED = new HashMap<>();

    /**
     * until is an absolute game time; the censorship resolves on the first global pass at or after
     * it.
     */
    private record Censor(WeakReference<LivingEntity> entity, long until) {
    }

    /** Victims mid-censorship are pinned in place until they are removed. */
    private static final Map<UUID, Censor> CENSORED = new HashMap<>();

    /** Per-player-tick curse cluster: hiss SFX, Witness clock, Untouchable aura. */
    public static void tick(ServerPlayer owner, ManasSkillInstance instance, ServerLevel level, long time) {
        // The hiss runs before any toggle or form check.
        hiss(owner, level, time);
        boolean toggled = instance.isToggled();
        // This comes before the toggle and form gate, so a running event keeps advancing even
        // after the skill is toggled off.
        tickWitness(owner, instance, level, time, toggled);
        if (!toggled || Caedros.form(instance) != 1) {
            return;
        }
        untouchable(owner, level, time);
        // Held items wither once per second and nearby flowers every half second, both only in
        // toggled form 1.
        if (time % 20L == 0L) {
            witherHeld(owner, level);
        }
        if (time % 10L == 0L) {
            witherFlowers(owner, instance, level);
        }
    }

    /** Occasional faint Silverfish hiss for players who have mastered the skill. */
    private static void hiss(ServerPlayer owner, ServerLevel level, long time) {
        // The check runs at most once per second and only for mastered owners.
        if (time % 20L != 0L || !Caedros.mastered(owner)) {
            return;
        }
        long last = owner.getPersistentData().getLong(TAG_LAST_HISS);
        // For example, with a 600-tick interval and a last hiss at time 1000, nothing plays before
        // 1600; after that each second has a 1-in-8 chance.
        if (time - last < Caedros.cfg().hissMinIntervalTicks.get() || owner.getRandom().nextInt(8) != 0) {
            return;
        }
        // The time is stored before the sound plays, so the interval starts from this hiss.
        owner.getPersistentData().putLong(TAG_LAST_HISS, time);
        level.playSound(null, owner.getX(), owner.getY(), owner.getZ(), SoundEvents.SILVERFISH_HURT,
                SoundSource.PLAYERS, 0.5F, 0.55F);
    }

    /** Slow field around the owner and the touch drain on weaker creatures. */
    private static void untouchable(ServerPlayer owner, ServerLevel level, long time) {
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        if (!cfg.untouchableEnabled.get()) {
            return;
        }
        // The radius both bounds the search and scales the slow strength below.
        double radius = cfg.untouchableSlowRadius.get();
        if (time % 20L == 0L) {
            // Aura visuals are resent once per second, sized by the slow radius.
            CaedrosFx.send(level, owner.position(), CaedrosFx.fx(21, owner, 0,
                    owner.position(), owner.position(), (float) radius, 30, 0, 0));
        }
        // 1. Slow field over every creature in range, stronger closer to the owner.
        AABB touch = owner.getBoundingBox().inflate(0.15);
        // The owner's EP is read once and compared against every candidate's EP.
        double ownerEp = Caedros.ep(owner);
        for (LivingEntity e : Caedros.around(owner, owner.position().add(0, 1, 0), radius)) {
            if (time % 5L == 0L) {
                // t is 1 at the owner and falls to 0 at the radius edge. For example, with radius
                // 8, distance 2 and a max amplifier of 4: t = 0.75, and amp = round(3.0) = 3.
                double t = 1.0 - Math.min(1.0, e.distanceTo(owner) / radius);
                int amp = (int) Math.round(cfg.untouchableMaxSlowAmplifier.get() * t);
                if (t > 0.05) {
                    // The 12-tick duration outlasts the 5-tick refresh, so the slow never lapses
                    // while in range. The outer 5% of the radius is skipped.
                    Caedros.effect(e, MobEffects.MOVEMENT_SLOWDOWN, 12, amp);
                }
            }
            // 2. Touch drain, only on targets whose EP is below the configured ratio of the owner's.
            if (!e.getBoundingBox().intersects(touch) || Caedros.ep(e) >= ownerEp * cfg.untouchableEpRatio.get()
                    || CENSORED.containsKey(e.getUUID())) {
                // Skips anything not touching, not weak enough, or already censored. Without the
                // censored check, each touch would call censor again and push its deadline back.
                continue;
            }
            // Each tick of contact adds one twentieth of the per-second rate, capped at 1. For
            // example, at 0.1 per second a victim gains 0.005 per tick and needs 200 ticks, or ten
            // seconds, of contact.
            CompoundTag data = e.getPersistentData();
            float drain = (float) Math.min(1.0,
                    data.getFloat(TAG_DRAIN) + cfg.untouchableDrainPerSecond.get() / 20.0);
            data.putFloat(TAG_DRAIN, drain);
            // Refreshing the timestamp on every touch restarts the recovery clock.
            data.putLong(TAG_DRAIN_LAST, time);
            // Registration lets tickGlobal find this entity later to recover it.
            DRAINED.put(e.getUUID(), new WeakReference<>(e));
            // A total drain doesn't kill at once — it CENSORS: the target is held
            // in place for a while, then killed or removed from the world.
            if (drain >= 0.999F) {
                // Censored entities get no further max health change here; continue skips the
                // modifier update.
                censor(owner, e, level, time);
                continue;
            }
            // ADD_MULTIPLIED_TOTAL with -drain scales max health by (1 - drain). For example, 20
            // max health at drain 0.25 gives 15.
            AttributeHelper.addPermanentAttribute(e, Attributes.MAX_HEALTH, DRAIN_ID, -drain,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            // Current health is clamped so it never exceeds the reduced maximum.
            if (e.getHealth() > e.getMaxHealth()) {
                Caedros.setHealth(e, e.getMaxHealth());
            }
            // Spark particles every 4 ticks while touching.
            if (time % 4L == 0L) {
                level.sendParticles((TensuraParticleType) TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(),
                        e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(), 2, 0.2, 0.3, 0.2, 0.0);
            }
        }
    }

    /** Enter total-drain censorship: hold the target for the configured ticks with FX and sounds. */
    private static void censor(ServerPlayer owner, LivingEntity e, ServerLevel level, long time) {
        int ticks = Caedros.cfg().untouchableCensorTicks.get();
        // The deadline is now plus the configured ticks. tickGlobal pins the entity each pass
        // until then.
        CENSORED.put(e.getUUID(), new Censor(new WeakReference<>(e), time + ticks));
        // One effect covers the whole countdown.
        CaedrosFx.send(level, e.position(), CaedrosFx.fx(20, owner, e.getId(),
                Caedros.center(e), Caedros.center(e), e.getBbHeight(), ticks, 0, Caedros.seed(level)));
        // Immediate tones now, the rest when the countdown ends.
        Caedros.sound(level, e.position(), SoundEvents.ELDER_GUARDIAN_CURSE, 0.8f, 0.4f);
        Caedros.sound(level, e.position(), SoundEvents.BEACON_DEACTIVATE, 1.0f, 1.6f);
        // Both delayed sounds use the same tick count as the deadline, so they play as the
        // censorship resolves.
        Caedros.soundLater(level, e.position(), SoundEvents.RESPAWN_ANCHOR_DEPLETE, 1.2f, 0.5f, ticks);
        Caedros.soundLater(level, e.position(), SoundEvents.ENDERMAN_TELEPORT, 1.0f, 0.4f, ticks);
    }

    /**
     * The maps live only in memory. An entity that still carries the drain tag when it joins is
     * registered again so tickGlobal can recover it.
     */
    public static void onJoin(LivingEntity entity) {
        if (entity.getPersistentData().contains(TAG_DRAIN)) {
            DRAINED.put(entity.getUUID(), new WeakReference<>(entity));
        }
    }

    /** Removes the drain tags and the max health modifier. */
    public static void clearDrain(LivingEntity e) {
        CompoundTag data = e.getPersistentData();
        // An entity without the drain tag is left untouched, so this is a no-op on undrained
        // entities.
        if (!data.contains(TAG_DRAIN)) {
            return;
        }
        data.remove(TAG_DRAIN);
        data.remove(TAG_DRAIN_LAST);
        // The modifier is removed by its shared id, restoring max health.
        AttributeHelper.removeAttribute(e, Attributes.MAX_HEALTH, DRAIN_ID);
    }

    /** Clears drains whose recovery time has passed and resolves finished censorships. */
    public static void tickGlobal(MinecraftServer server) {
        // The overworld game time is the clock for both drain recovery and censorship deadlines.
        long time = server.overworld().getGameTime();
        // Seconds are converted to ticks; for example, 30 seconds gives 600 ticks.
        long recovery = Caedros.cfg().untouchableRecoverySeconds.get() * 20L;
        for (Iterator<WeakReference<LivingEntity>> it = DRAINED.values().iterator(); it.hasNext(); ) {
            LivingEntity e = it.next().get();
            // Entries are pruned once the entity is collected or removed, and it is not recovered.
            if (e == null || e.isRemoved()) {
                it.remove();
                continue;
            }
            CompoundTag data = e.getPersistentData();
            // The tag may already be gone, cleared by a censorship or another caller, so the entry
            // is dropped.
            if (!data.contains(TAG_DRAIN)) {
                it.remove();
                continue;
            }
            long last = data.getLong(TAG_DRAIN_LAST);
            // Only the stored value is rewritten. The local last keeps its old value, so time -
            // last is negative this pass and recovery is counted from now on later passes.
            if (last > time) { // game time went backwards
                data.putLong(TAG_DRAIN_LAST, time);
            }
            // For example, with 600 recovery ticks and a last touch at 1000, the drain is cleared
            // on the first pass at or after 1600.
            if (time - last >= recovery) {
                it.remove();
                clearDrain(e);
            }
        }
        // Censorship: pin them in place, then erase them.
        for (Iterator<Censor> it = CENSORED.values().iterator(); it.hasNext(); ) {
            Censor censor = it.next();
            LivingEntity e = censor.entity().get();
            // Entities that are dead, removed or collected are dropped without any further effect.
            if (e == null || e.isRemoved() || !e.isAlive()) {
                it.remove();
                continue;
            }
            // Horizontal motion is zeroed and only downward y is kept. hurtMarked makes the server
            // send the new velocity to the client.
            e.setDeltaMovement(0, Math.min(0, e.getDeltaMovement().y), 0); // falls, never flies
            e.hurtMarked = true;
            // The entity stays pinned every pass until its deadline.
            if (time < censor.until()) {
                continue;
            }
            // The entry is removed before the kill, so the entity is resolved only once.
            it.remove();
            clearDrain(e);
            if (e instanceof Player player) {
                // Players are killed rather than discarded.
                player.invulnerableTime = 0;
                player.hurt(player.damageSources().genericKill(), Float.MAX_VALUE);
                // If the damage left the player alive, health is forced to 0 and death is
                // triggered directly.
                if (player.isAlive()) { // the damage may have been cancelled
                    player.setHealth(0.0f);
                    player.die(player.damageSources().genericKill());
                }
            } else if (Caedros.cfg().untouchableDiscardsMobs.get()) {
                e.discard(); // removed from the world
            } else {
                e.kill(); // discarding disabled: it just dies
            }
        }
    }

    /** Ores to coal, flowers to wither roses, damageable items lose durability — held items only. */
    private static void witherHeld(ServerPlayer owner, ServerLevel level) {
        // Each hand gets at most one change per call: ores first, then flowers, then durability
        // loss. Halberds are exempt.
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = owner.getItemInHand(hand);
            if (stack.isEmpty() || Caedros.isHalberd(stack)) {
                continue;
            }
            if (cfg.witherOresToCoal.get() && stack.is(Tags.Items.ORES) && !stack.is(Items.COAL)) {
                // The replacement stack keeps only the count; the original stack's data is not
                // carried over.
                owner.setItemInHand(hand, new ItemStack(Items.COAL, stack.getCount()));
                puff(level, owner);
            } else if (cfg.witherFlowersToRoses.get() && stack.is(ItemTags.FLOWERS)
                    && !stack.is(Items.WITHER_ROSE)) {
                owner.setItemInHand(hand, new ItemStack(Items.WITHER_ROSE, stack.getCount()));
                puff(level, owner);
            } else if (stack.isDamageableItem() && cfg.witherToolDurabilityPerSecond.get() > 0) {
                // The slot passed matches the hand, so breakage is reported against the right
                // equipment slot.
                stack.hurtAndBreak(cfg.witherToolDurabilityPerSecond.get(), owner,
                        hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
                if (owner.getRandom().nextInt(3) == 0) {
                    level.sendParticles((TensuraParticleType) TensuraParticleTypes.BLACK_FIRE.get(),
                            owner.getX(), owner.getY() + 1.0, owner.getZ(), 2, 0.2, 0.2, 0.2, 0.0);
                }
            }
        }
    }

    /**
     * The same black fire burst and wither sound play for both ore and flower conversions.
     */
    private static void puff(ServerLevel level, ServerPlayer owner) {
        level.sendParticles((TensuraParticleType) TensuraParticleTypes.BLACK_FIRE.get(),
                owner.getX(), owner.getY() + 1.0, owner.getZ(), 8, 0.25, 0.25, 0.25, 0.0);
        Caedros.sound(level, owner.position(), SoundEvents.WITHER_AMBIENT, 0.3f, 1.6f);
    }

    private static void witherFlowers(ServerPlayer owner, ManasSkillInstance instance, ServerLevel level) {
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        if (!cfg.witherFlowersToRoses.get()) {
            return;
        }
        // The scan covers a (2r+1) by (2r+1) area, one block below to one block above the feet.
        // For example, r = 4 gives 81 × 3 = 243 positions every 10 ticks.
        int r = cfg.witherFlowerRadius.get();
        BlockPos feet = owner.blockPosition();
        for (BlockPos pos : BlockPos.betweenClosed(feet.offset(-r, -1, -r), feet.offset(r, 1, r))) {
            BlockState state = level.getBlockState(pos);
            if (!state.is(BlockTags.SMALL_FLOWERS) || state.is(Blocks.WITHER_ROSE)) {
                continue;
            }
            // betweenClosed reuses one mutable position, so a stable copy is taken before it is
            // passed on or stored.
            BlockPos at = pos.immutable();
            // Each flower needs griefAllowed first, and griefPost runs only after the block is
            // actually changed.
            if (!Caedros.griefAllowed(instance, level, owner, at)) {
                continue;
            }
            level.setBlockAndUpdate(at, Blocks.WITHER_ROSE.defaultBlockState());
            Caedros.griefPost(instance, level, owner, at);
            level.sendParticles((TensuraParticleType) TensuraParticleTypes.BLACK_FIRE.get(),
                    at.getX() + 0.5, at.getY() + 0.4, at.getZ() + 0.5, 3, 0.15, 0.15, 0.15, 0.0);
        }
    }

    // Witness Event ------------------------------------------------------------------

    /** Is the player trapped in the Witness's total paralysis right now? */
    public static boolean helpless(Player player) {
        // stateIfPresent may return null, which yields false without creating state.
        CaedrosState state = Caedros.stateIfPresent(player);
        return state != null && state.helpless(player.level().getGameTime());
    }

    /**
     * A running event always advances. Otherwise the countdown moves once per second, and only
     * while toggled and enabled.
     */
    private static void tickWitness(ServerPlayer owner, ManasSkillInstance instance, ServerLevel level,
                                    long time, boolean toggled) {
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        CaedrosState state = Caedros.state(owner);
        if (state.witnessPhase >= 0) {
            runWitness(owner, level, state, time);
            return;
        }
        if (!toggled || !cfg.witnessEnabled.get() || time % 20L != 0L) {
            return;
        }
        CompoundTag data = CaedrosGuilt.data(owner);
        // The first roll happens on the first counted second after the tag is missing.
        if (!data.contains(TAG_WITNESS_IN)) {
            data.putLong(TAG_WITNESS_IN, rollWitness(owner));
        }
        // Each counted second removes 20 ticks. For example, a 12000-tick roll starts the event
        // after 600 counted seconds of toggled time.
        long remaining = data.getLong(TAG_WITNESS_IN) - 20L;
        if (remaining > 0L) {
            data.putLong(TAG_WITNESS_IN, remaining);
            return;
        }
        // The next interval is rolled before the event starts, so the countdown resumes once it
        // ends.
        data.putLong(TAG_WITNESS_IN, rollWitness(owner));
        startWitness(owner, instance, level, state, time);
    }

    private static long rollWitness(ServerPlayer owner) {
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        int min = cfg.witnessMinMinutes.get();
        int max = Math.max(min, cfg.witnessMaxMinutes.get());
        // The result is a random whole number of minutes from min to max inclusive, at 1200 ticks
        // each. max is clamped to min so nextInt gets at least 1. For example, 10 and 20 give
        // 12000 to 24000 ticks.
        return (min + owner.getRandom().nextInt(max - min + 1)) * 1200L;
    }

    /** Starts the Witness warning now if none is running. */
    public static void forceWitness(ServerPlayer owner) {
        // Without a skill instance nothing starts. The countdown tag is not changed either way.
        ManasSkillInstance instance = Caedros.instance(owner);
        if (instance == null) {
            return;
        }
        CaedrosState state = Caedros.state(owner);
        if (state.witnessPhase < 0) {
            startWitness(owner, instance, owner.serverLevel(), state, owner.serverLevel().getGameTime());
        }
    }

    private static void startWitness(ServerPlayer owner, ManasSkillInstance instance, ServerLevel level,
                                     CaedrosState state, long time) {
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        // Form 2 is dropped before the event begins.
        if (Caedros.form(instance) == 2) {
            // Form 2 is switched back to form 1 for the event.
            CaedrosForms.switchForm(owner, instance, 1, true);
        }
        // Phase 0 is the warning phase, and witnessPhaseEnd is an absolute game time.
        state.witnessPhase = 0;
        state.witnessPhaseEnd = time + cfg.witnessWarningTicks.get();
        // -0.45 with ADD_MULTIPLIED_TOTAL leaves 55% of movement speed.
        Caedros.transientModifier(owner, Attributes.MOVEMENT_SPEED, WARN_SPEED, -0.45,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        Caedros.effect(owner, MobEffects.WEAKNESS, cfg.witnessWarningTicks.get(), 1);
        witnessFx(owner, level, cfg.witnessWarningTicks.get(), 0);
        owner.playNotifySound(SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.4f, 0.6f);
        owner.displayClientMessage(Component.literal("Something is watching.")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
    }

    private static void runWitness(ServerPlayer owner, ServerLevel level, CaedrosState state, long time) {
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        // When the owner dies, the event ends at once whatever phase it is in.
        if (!owner.isAlive()) { // death resolves it; nothing lingers
            endWitness(owner, state);
            return;
        }
        if (state.witnessPhase == 0) {
            // Warning period: slowed, heartbeat each second, then the vision.
            if (time % 20L == 0L) {
                owner.playNotifySound(SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.2f, 0.7f);
            }
            // Until the warning ends, only the heartbeat plays.
            if (time < state.witnessPhaseEnd) {
                return;
            }
            Caedros.removeModifier(owner, Attributes.MOVEMENT_SPEED, WARN_SPEED);
            // Form 2 is switched back to form 1 again as the vision starts.
            ManasSkillInstance instance = Caedros.instance(owner);
            if (instance != null && Caedros.form(instance) == 2) {
                CaedrosForms.switchForm(owner, instance, 1, true);
            }
            // Fang and serpent move state is reset as the owner becomes unable to act.
            CaedrosFangMoves.reset(owner, state);
            CaedrosSerpentMoves.reset(owner, state);
            // After switching to phase 1, execution falls through, so the locks apply on this same
            // tick.
            state.witnessPhase = 1;
            state.witnessPhaseEnd = time + cfg.witnessVisionTicks.get();
            // Regeneration effects are stripped for the vision.
            owner.removeEffect(MobEffects.REGENERATION);
            owner.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION));
            witnessFx(owner, level, cfg.witnessVisionTicks.get(), 1);
            owner.playNotifySound(SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.PLAYERS, 1.0f, 0.5f);
            owner.playNotifySound(SoundEvents.WARDEN_EMERGE, SoundSource.PLAYERS, 0.8f, 0.5f);
            owner.displayClientMessage(Component.literal("You witness it. Again.")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
        }
        // This end check covers both the vision and the pass-out, whose end time replaces the
        // vision's.
        if (time >= state.witnessPhaseEnd) {
            endWitness(owner, state);
            return;
        }
        // The vision: movement, jump, attack and armor are zeroed.
        Caedros.transientModifier(owner, Attributes.MOVEMENT_SPEED, LOCK_SPEED, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        Caedros.transientModifier(owner, Attributes.JUMP_STRENGTH, LOCK_JUMP, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        Caedros.transientModifier(owner, Attributes.ATTACK_DAMAGE, LOCK_ATTACK, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        Caedros.transientModifier(owner, Attributes.ARMOR, LOCK_ARMOR, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        Caedros.transientModifier(owner, Attributes.ARMOR_TOUGHNESS, LOCK_TOUGHNESS, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // The 40-tick effects are refreshed every 20 ticks, so they never lapse during the lock.
        if (time % 20L == 0L) {
            Caedros.effect(owner, MobEffects.WEAKNESS, 40, 9);
            Caedros.effect(owner, TensuraMobEffects.FRAGILITY, 40, 4);
            Caedros.effect(owner, TensuraMobEffects.FEAR, 40, 4);
            owner.playNotifySound(SoundEvents.AMBIENT_CAVE.value(), SoundSource.PLAYERS, 0.8f,
                    0.4f + owner.getRandom().nextFloat() * 0.6f);
        }
        // Horizontal motion and upward lift are cancelled; only falling remains.
        Vec3 v = owner.getDeltaMovement();
        owner.setDeltaMovement(0, Math.min(0, v.y), 0);
        // hurtMarked makes the server send the cleared velocity to the client.
        owner.hurtMarked = true;
        // Any living entity touching the owner makes them pass out.
        if (state.witnessPhase == 1) {
            // The owner's box is grown by 0.1; spectators, dead entities and the owner themself
            // are excluded.
            AABB touch = owner.getBoundingBox().inflate(0.1);
            boolean touched = !level.getEntitiesOfClass(LivingEntity.class, touch,
                    e -> e != owner && e.isAlive() && !e.isSpectator()).isEmpty();
            if (touched) {
                state.witnessPhase = 2;
                // The pass-out end replaces the vision end, so contact can make the event shorter
                // or longer.
                state.witnessPhaseEnd = time + cfg.witnessPassOutTicks.get();
                witnessFx(owner, level, cfg.witnessPassOutTicks.get(), 2);
                Caedros.effect(owner, MobEffects.BLINDNESS, cfg.witnessPassOutTicks.get(), 0);
                Caedros.sound(level, owner.position(), SoundEvents.PLAYER_HURT, 0.8f, 0.5f);
            }
        }
    }

    /**
     * The tier matches the phase (0 warning, 1 vision, 2 pass-out), and life is the duration in
     * ticks.
     */
    private static void witnessFx(ServerPlayer owner, ServerLevel level, int life, int tier) {
        Vec3 at = owner.position();
        CaedrosFx.send(level, at, CaedrosFx.fx(19, owner, 0,
                at, at, 1.0f, life, tier, Caedros.seed(level)));
    }

    private static void endWitness(ServerPlayer owner, CaedrosState state) {
        if (state.witnessPhase >= 0) {
            // The zero-life effect is sent only if an event was running.
            witnessFx(owner, owner.serverLevel(), 0, 0); // zero-life effect clears the veil at once
        }
        // The state fields and modifiers are always reset, even when the event was already idle.
        state.witnessPhase = -1;
        state.witnessPhaseEnd = 0L;
        clearWitnessModifiers(owner);
        if (owner.isAlive()) {
            // Weakness and blindness are removed whatever their source.
            owner.removeEffect(MobEffects.WEAKNESS);
            owner.removeEffect(MobEffects.BLINDNESS);
        }
    }

    /** Removes every Witness attribute modifier. */
    public static void clearWitnessModifiers(ServerPlayer owner) {
        // All six modifiers are removed, including the warning slowdown.
        Caedros.removeModifier(owner, Attributes.MOVEMENT_SPEED, WARN_SPEED);
        Caedros.removeModifier(owner, Attributes.MOVEMENT_SPEED, LOCK_SPEED);
        Caedros.removeModifier(owner, Attributes.JUMP_STRENGTH, LOCK_JUMP);
        Caedros.removeModifier(owner, Attributes.ATTACK_DAMAGE, LOCK_ATTACK);
        Caedros.removeModifier(owner, Attributes.ARMOR, LOCK_ARMOR);
        Caedros.removeModifier(owner, Attributes.ARMOR_TOUGHNESS, LOCK_TOUGHNESS);
    }

    /** Ends any running Witness Event and clears its modifiers. */
    public static void resetWitness(ServerPlayer owner) {
        // Modifiers are cleared even when there is no state or no running event.
        CaedrosState state = Caedros.stateIfPresent(owner);
        if (state != null && state.witnessPhase >= 0) {
            endWitness(owner, state); // also strips the transient slowdowns
        }
        clearWitnessModifiers(owner);
    }

    /**
     * Only the in-memory maps are cleared. Persistent drain tags remain, and onJoin registers
     * those entities again when they next join.
     */
    static void resetAll() {
        DRAINED.clear();
        CENSORED.clear();
    }

    /**
     * Static-only holder; it is never instantiated.
     */
    private CaedrosCurses() {
    }
}
