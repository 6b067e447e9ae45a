/*
 * Runs the server side of the Caedros skill. Key presses are routed by mode number into the form
 * and move handlers. A per-tick loop covers every online player who holds the skill, and
 * per-player state is torn down on toggle, forget, logout, death and server stop. Each player's
 * subsystems tick in a fixed order with failures kept to that player, then the global subsystems
 * run once. Kills by a skill holder trigger blood effects and can queue non-player corpses in a
 * weak-reference list that is flushed at the end of the same tick.
 */
package com.github.prinevo.moreskills.handler.caedros;

import com.github.prinevo.moreskills.TensuraMoreSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.util.AttributeHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class CaedrosRuntime {

    /**
     * One shared id ties every add and remove of the dodge-negate modifier together: toggle-on,
     * the once-a-second upkeep, toggle-off, forget, and the untoggled branch of the upkeep.
     */
    private static final ResourceLocation REND_DODGE_NEGATE =
            Caedros.rl("caedros_rend_dodge_negate");

    /**
     * Corpses queued by splatter for early removal. Weak references keep this list from holding an
     * entity alive. It is filled during a tick and emptied by flushDiscards at the end of that
     * tick, and on server stop.
     */
    private static final List<WeakReference<LivingEntity>> PENDING_DISCARD = new ArrayList<>();

    private CaedrosRuntime() {
    }

    /**
     * Mode 0 always goes to the form switch, whatever the current form. Other modes must belong to
     * the active form, or the player gets a gray action-bar hint and slot modes are re-sanitized.
     * The hint names Serpent when the current form is 1 and Fang otherwise. Modes 1–4 go to Fang
     * moves, 5–7 to Serpent moves and 8 opens the aspect menu; any other number does nothing.
     */
    public static void press(ServerPlayer player, ManasSkillInstance instance, int mode) {
        ServerLevel level = player.serverLevel();

        // Helpless players, and players flagged TenaddexConquered in persistent data, can use no
        // mode at all, not even the form switch.
        if (CaedrosCurses.helpless(player)) return;
        if (player.getPersistentData().getBoolean("TenaddexConquered")) return;

        if (mode == 0) {
            CaedrosForms.pressFangSerpent(player, instance, level);
            return;
        }

        int form = Caedros.form(instance);
        if (!Caedros.modeInForm(mode, form)) {
            player.displayClientMessage(
                    Component.literal("That move belongs to the "
                                    + (form == 1 ? "Serpent" : "Fang") + " form")
                            .withStyle(ChatFormatting.GRAY), true);
            Caedros.sanitizeSlotModes(player, form);
            return;
        }

        switch (mode) {
            case 1 -> CaedrosFangMoves.serpentine(player, instance, level);
            case 2 -> CaedrosFangMoves.downfall(player, instance, level);
            case 3 -> CaedrosFangMoves.overture(player, instance, level);
            case 4 -> CaedrosFangMoves.blitz(player, instance, level);
            case 5, 6, 7 ->
                    CaedrosSerpentMoves.press(player, instance, level, mode, false);
            case 8 -> CaedrosAspects.openMenu(player);
            default -> {
            }
        }
    }

    /**
     * A null server is ignored. Only players with a skill instance are ticked, each with its own
     * level's game time.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) return;

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ManasSkillInstance instance = Caedros.instance(player);
            if (instance == null) continue;
            ServerLevel level = player.serverLevel();
            long time = level.getGameTime();
            // Each player runs inside a separate try, so one player's exception is logged with
            // their name and the loop moves on to the next player.
            try {
                tickPlayer(player, instance, level, time);
            } catch (Throwable t) {
                TensuraMoreSkills.LOGGER.error("Caedros tick failed for {}",
                        player.getGameProfile().getName(), t);
            }
        }

        // The orphan sweep runs once every 20 ticks. It is keyed to overworld time, not to any
        // player's level.
        if (server.overworld().getGameTime() % 20L == 0L) {
            CaedrosAspects.sweepOrphans(server);
        }
        CaedrosBlight.tick(server);
        CaedrosCurses.tickGlobal(server);
        CaedrosWeapons.tick(server);
        Caedros.tickSounds(server);
        // The discard flush runs after every system that can kill entities this tick, and damage
        // bookkeeping is closed last.
        flushDiscards();
        CaedrosDamage.endTick();
    }

    /**
     * Dead players are skipped. Periodic gates use the level's game time: stray-halberd cleanup
     * every 10 ticks, modifier and guilt upkeep every 20, and mastery every 80.
     */
    private static void tickPlayer(ServerPlayer player, ManasSkillInstance instance,
                                   ServerLevel level, long time) {
        if (!player.isAlive()) return;

        // Foreign halberds are purged every tick. Strays are cleared only every 10 ticks, and only
        // when the skill is off or the form is not 2.
        CaedrosForms.purgeForeignHalberds(player);
        if ((time % 10L) == 0L && (!instance.isToggled() || Caedros.form(instance) != 2)) {
            CaedrosForms.removeStrayHalberds(player);
        }

        CaedrosForms.tick(player, instance, level, time);
        CaedrosCurses.tick(player, instance, level, time);
        CaedrosFangMoves.tick(player, instance, level, time);
        CaedrosSerpentMoves.tick(player, instance, level, time);

        if (instance.isToggled()) CaedrosAspects.tick(player, level);

        if ((time % 20L) == 0L) {
            CaedrosGuilt.tickSecond(player, instance, level, time);
            if (instance.isToggled()) {
                // While toggled, the modifier is re-applied every second with the current config
                // value. A config change therefore takes effect within 20 ticks.
                AttributeHelper.addPermanentAttribute(player,
                        TensuraAttributes.DODGE_NEGATE_CHANCE, REND_DODGE_NEGATE,
                        Caedros.cfg().rendDodgeNegateChance.get(), AttributeModifier.Operation.ADD_VALUE);
                // Guilt tier above zero adds three black spark particles once a second.
                if (CaedrosGuilt.tier(player) > 0) {
                    level.sendParticles(TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(),
                            player.getX(), player.getY() + 1.05D, player.getZ(), 3, 0.35D, 0.55D, 0.35D, 0.0D);
                }
            } else {
                AttributeHelper.removeAttribute(player,
                        TensuraAttributes.DODGE_NEGATE_CHANCE, REND_DODGE_NEGATE);
            }
        }

        // Grants a point every 80 ticks (4 seconds at 20 ticks per second), and only while toggled
        // and while isMastered returns false.
        if ((time % 80L) == 0L && instance.isToggled() && !instance.isMastered(player)) {
            instance.addMasteryPoint(player);
        }
    }

    /**
     * Applies the modifier and guilt buffs at once instead of waiting for the next 20-tick upkeep.
     * It plays layered sounds plus a heartbeat delayed by 10 ticks, and sends effect type 0
     * carrying the current form.
     */
    public static void onToggleOn(ServerPlayer player, ManasSkillInstance instance) {
        ServerLevel level = player.serverLevel();
        Caedros.sound(level, player.position(), SoundEvents.WARDEN_HEARTBEAT, 1.8F, 0.65F);
        Caedros.sound(level, player.position(), SoundEvents.BEACON_ACTIVATE, 1.1F, 0.45F);
        Caedros.sound(level, player.position(), SoundEvents.LIGHTNING_BOLT_IMPACT, 1.2F, 0.55F);
        Caedros.soundLater(level, player.position(), SoundEvents.WARDEN_HEARTBEAT, 1.6F, 0.55F, 10);
        level.sendParticles(TensuraParticleTypes.BLACK_LIGHTNING_EFFECT.get(),
                player.getX(), player.getY() + 1.0D, player.getZ(), 40, 0.8D, 0.9D, 0.8D, 0.01D);
        level.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(),
                player.getX(), player.getY() + 1.0D, player.getZ(), 28, 0.55D, 0.8D, 0.55D, 0.0D);

        AttributeHelper.addPermanentAttribute(player, TensuraAttributes.DODGE_NEGATE_CHANCE,
                REND_DODGE_NEGATE, Caedros.cfg().rendDodgeNegateChance.get(), AttributeModifier.Operation.ADD_VALUE);
        CaedrosGuilt.applyBuffs(player);

        Vec3 at = player.position();
        CaedrosFx.send(level, at, CaedrosFx.fx(0, player, 0, at, at, 1.2F, 30, Caedros.form(instance), 0));

        player.displayClientMessage(
                Component.literal("Caedros enabled").withStyle(ChatFormatting.DARK_RED), true);
    }

    /**
     * Leaves form 2 for form 1 before anything else is cleared. Move state is reset only if cached
     * state exists, while weapons, buffs, aspects and the modifier are always cleared. It then
     * sends effect 0 with zero size and duration plus effect 21.
     */
    public static void onToggleOff(ServerPlayer player, ManasSkillInstance instance) {
        ServerLevel level = player.serverLevel();
        if (Caedros.form(instance) == 2) CaedrosForms.switchForm(player, instance, 1, true);

        CaedrosState state = Caedros.stateIfPresent(player);
        if (state != null) {
            CaedrosFangMoves.reset(player, state);
            CaedrosSerpentMoves.reset(player, state);
        }
        CaedrosWeapons.clear(player);
        CaedrosGuilt.clearBuffs(player);
        CaedrosAspects.suspend(player);
        AttributeHelper.removeAttribute(player, TensuraAttributes.DODGE_NEGATE_CHANCE, REND_DODGE_NEGATE);

        Vec3 at = player.position();
        CaedrosFx.send(level, at, CaedrosFx.fx(0, player, 0, at, at, 0F, 0, 1, 0),
                CaedrosFx.fx(21, player, 0, at, at, 0F, 0, 0, 0));

        Caedros.sound(level, player.position(), SoundEvents.BEACON_DEACTIVATE, 1.0F, 0.55F);
        Caedros.sound(level, player.position(), SoundEvents.RESPAWN_ANCHOR_DEPLETE, 1.0F, 0.6F);

        player.displayClientMessage(
                Component.literal("Caedros disabled").withStyle(ChatFormatting.GRAY), true);
    }

    /**
     * Goes beyond toggle-off: it also removes halberds, witness state, the aspect and all guilt,
     * and releases blight ownership. The cached state is dropped last, after the resets that use
     * it.
     */
    public static void onForget(ServerPlayer player, ManasSkillInstance instance) {
        CaedrosState state = Caedros.stateIfPresent(player);
        if (state != null) {
            CaedrosFangMoves.reset(player, state);
            CaedrosSerpentMoves.reset(player, state);
        }
        CaedrosForms.removeHalberds(player);
        CaedrosCurses.resetWitness(player);
        CaedrosWeapons.clear(player);
        CaedrosGuilt.clearBuffs(player);
        AttributeHelper.removeAttribute(player, TensuraAttributes.DODGE_NEGATE_CHANCE, REND_DODGE_NEGATE);

        CaedrosAspects.set(player, null);
        CaedrosGuilt.clearAll(player);
        CaedrosBlight.releaseOwner(player.getUUID());
        Caedros.dropState(player.getUUID());
    }

    /**
     * Move, witness and aspect cleanup runs only if the player still holds the skill. Weapon
     * clearing and dropping the state always run.
     */
    public static void onLogout(ServerPlayer player) {
        CaedrosState state = Caedros.stateIfPresent(player);
        if (state != null && Caedros.has(player)) {
            CaedrosFangMoves.reset(player, state);
            CaedrosSerpentMoves.reset(player, state);
            CaedrosCurses.resetWitness(player);
        }
        if (Caedros.has(player)) CaedrosAspects.suspend(player);
        CaedrosWeapons.clear(player);
        Caedros.dropState(player.getUUID());
    }

    /**
     * Clears every static cache, so nothing carries over into a later server start within the same
     * JVM.
     */
    public static void onServerStopped() {
        PENDING_DISCARD.clear();
        Caedros.clearStates();
        CaedrosBlight.resetAll();
        CaedrosCurses.resetAll();
        CaedrosWeapons.resetAll();
        CaedrosDamage.resetAll();
    }

    /**
     * Short-circuits, so aspects are never consulted for players without the skill. The result is
     * true only if an aspect revive succeeded.
     */
    public static boolean onOwnerDeathAttempt(ServerPlayer player) {
        return Caedros.has(player) && CaedrosAspects.tryDeathRevive(player);
    }

    /**
     * Runs for any living entity that dies in a server level. First it clears the victim's weapon,
     * blight and drain entries. If the victim is a skill holder, it runs owner teardown similar to
     * onForget but keeps guilt, the aspect setting and cached state.
     */
    public static void onDeath(LivingEntity victim, DamageSource source) {
        if (!(victim.level() instanceof ServerLevel level)) return;
        CaedrosWeapons.onDeath(victim);
        CaedrosBlight.clear(victim);
        CaedrosCurses.clearDrain(victim);

        if (victim instanceof ServerPlayer owner && Caedros.has(owner)) {
            ManasSkillInstance instance = Caedros.instance(owner);
            CaedrosState state = Caedros.stateIfPresent(owner);
            if (state != null) {
                CaedrosFangMoves.reset(owner, state);
                CaedrosSerpentMoves.reset(owner, state);
            }
            if (instance != null && Caedros.form(instance) == 2) {
                CaedrosForms.switchForm(owner, instance, 1, true);
            }
            CaedrosForms.removeHalberds(owner);
            CaedrosCurses.resetWitness(owner);
            CaedrosWeapons.clear(owner);
            CaedrosAspects.suspend(owner);
            CaedrosBlight.releaseOwner(owner.getUUID());
        }

        Entity killerEntity = source.getEntity();
        // A killer counts only if it is a ServerPlayer with a skill instance. Self-kills and a
        // disabled splatter config skip the effects.
        ServerPlayer killer = killerEntity instanceof ServerPlayer p && Caedros.instance(p) != null ? p : null;
        if (killer == null || killer == victim || !Caedros.cfg().bloodSplatterEnabled.get()) return;

        splatter(killer, victim, level);
    }

    /**
     * Effect 17 sizes itself by victim height clamped to [0.3, 64]: a height of 1.8 stays 1.8, and
     * 0.1 becomes 0.3. It lasts 240. Dust spread scales with the victim's width and height.
     */
    private static void splatter(ServerPlayer killer, LivingEntity victim, ServerLevel level) {
        Vec3 at = victim.position();
        CaedrosFx.send(level, at, CaedrosFx.fx(17, killer, victim.getId(), at,
                Caedros.center(victim),
                Math.max(0.3F, Math.min(64.0F, victim.getBbHeight())), 240, 0, Caedros.seed(level)));

        level.sendParticles(new DustParticleOptions(new Vector3f(0.45F, 0.0F, 0.02F), 1.6F),
                at.x, at.y + victim.getBbHeight() * 0.5D, at.z,
                24, victim.getBbWidth() * 0.4D, victim.getBbHeight() * 0.3D, victim.getBbWidth() * 0.4D, 0.0D);

        Caedros.sound(level, at, SoundEvents.SLIME_SQUISH, 1.4F, 0.5F);
        Caedros.sound(level, at, SoundEvents.HONEY_BLOCK_BREAK, 1.2F, 0.45F);
        Caedros.sound(level, at, SoundEvents.SLIME_BLOCK_BREAK, 1.0F, 0.55F);
        Caedros.soundLater(level, at, SoundEvents.SLIME_BLOCK_FALL, 0.9F, 0.5F, 4);

        // Players, a disabled discard config and classes with custom death handling are never
        // queued. Any other entity is removed at tick end rather than finishing its normal death
        // ticks.
        if (victim instanceof Player || !Caedros.cfg().bloodDiscardCorpses.get()
                || CUSTOM_DEATH.get(victim.getClass())) return;
        PENDING_DISCARD.add(new WeakReference<>(victim));
    }

    // Entities with their own death handling (the dragon, or any class overriding tickDeath) are never discarded early.
    private static final ClassValue<Boolean> CUSTOM_DEATH = new ClassValue<>() {
        // ClassValue caches the answer per class, so this reflection walk runs once per type. It
        // climbs superclasses, stopping before LivingEntity, and looks for a declared tickDeath.
        // Any reflection failure other than NoSuchMethodException counts as custom, which keeps
        // the entity.
        @Override
        protected Boolean computeValue(Class<?> type) {
            if (EnderDragon.class.isAssignableFrom(type)) return true;
            Class<?> c = type;
            while (c != null && c != LivingEntity.class) {
                try {
                    c.getDeclaredMethod("tickDeath");
                    return true;
                } catch (NoSuchMethodException ignored) {
                    c = c.getSuperclass();
                } catch (Throwable t) {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Removes only entities that are still referenced, not already removed, and still dead or
     * dying. A cleared reference, or one for an entity that was revived, is simply dropped, and
     * the whole list is cleared on every call.
     */
    private static void flushDiscards() {
        if (PENDING_DISCARD.isEmpty()) return;
        for (WeakReference<LivingEntity> ref : PENDING_DISCARD) {
            LivingEntity e = ref.get();
            if (e != null && !e.isRemoved() && e.isDeadOrDying()) {
                e.remove(Entity.RemovalReason.KILLED);
            }
        }
        PENDING_DISCARD.clear();
    }
}
