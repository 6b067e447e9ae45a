/*
 * Cast checks the looked-at target, charges energy, works out beam count and total damage from
 * worship, stores a Volley in ACTIVE, and sends one payload to nearby players. From then on,
 * serverTick ages every stored Volley once per server tick. Volley.tick either drops a volley
 * whose caster or target is gone, or lands a single holy hit at HIT_TICK and reports it finished.
 * ACTIVE is the only state shared between cast and serverTick. The tick listener exists only after
 * init has run, which is why cast calls init itself.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.ability.skill.unique.MitamaFaithSkill;
import com.github.prinevo.moreskills.net.msg.MitamaDivineBeamsPayload;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Mitama Faith's Divine Beams mode: a volley of homing holy beams at the looked-at target. The
 * client draws the volley (MitamaDivineBeamsClient); the server lands the hits once the beams have
 * had time to arrive. Beam count and damage grow with worship.
 */
public final class MitamaDivineBeamsHandler {
    /**
     * Keyed by the volley id built in cast from the caster's entity id and tick count. A second
     * cast with the same id replaces the earlier volley, because put overwrites the entry.
     */
    private static final Map<Integer, Volley> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Makes init register the tick listener once, however often cast calls it.
     */
    private static boolean initialized;

    private static final double RANGE = 64.0;
    /**
     * Payload broadcast radius around the caster, compared squared in cast. It is much wider than
     * the targeting RANGE.
     */
    private static final double WATCH_RANGE = 220.0;
    /**
     * Lower and upper clamp for the worship-based beam count.
     */
    private static final int MIN_BEAMS = 8;
    private static final int MAX_BEAMS = 48;
    /** Client volleys last 90..190 ticks; the server hits land at HIT_TICK. */
    private static final int DURATION = 120;
    /**
     * Volley.tick increments age before comparing, so the hit lands on the 24th server tick after
     * the cast.
     */
    private static final int HIT_TICK = 24;
    /**
     * Multiplied by the beam count into one total, e.g. 18 beams give 720 before the worship
     * multiplier. That total is dealt as a single hit, not as one hit per beam.
     */
    private static final double DAMAGE_PER_BEAM = 40.0;
    /**
     * Cooldown in ticks, set on the beams mode only.
     */
    private static final int COOLDOWN_TICKS = 100;

    private MitamaDivineBeamsHandler() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        // serverTick listens for the post-tick phase, so it runs after the server's other work
        // each tick.
        NeoForge.EVENT_BUS.addListener(MitamaDivineBeamsHandler::serverTick);
    }

    public static void cast(ManasSkillInstance instance, LivingEntity caster) {
        init();
        if (!(caster.level() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(caster, RANGE, false);
        // Followers are never fired upon; with no valid target the cast fails before any cost.
        if (target == null || target == caster || MitamaFaithSkill.isFollower(instance, target.getUUID())) {
            if (caster instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.ability.activation_failed").withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        // Reached only once a valid target exists; when energy runs short the cast stops here,
        // before any volley, cooldown or mastery point.
        if (EnergyHelper.isOutOfEnergy(caster, instance, MitamaFaithSkill.MODE_BEAMS)) {
            return;
        }

        double worship = MitamaFaithSkill.getWorship(instance);
        // One extra beam per 10 square-rooted worship, e.g. worship 10000 gives 8 + 10 = 18 beams.
        int beams = Mth.clamp(MIN_BEAMS + (int) (Math.sqrt(worship) / 10.0), MIN_BEAMS, MAX_BEAMS);
        // Total damage for the whole volley, scaled by both beam count and the worship multiplier.
        double damage = DAMAGE_PER_BEAM * beams * MitamaFaithSkill.getDamageMultiplier(worship);

        // The same id goes into ACTIVE and into the payload. It is computed in int arithmetic, so
        // large values wrap.
        int id = caster.getId() * 131071 + caster.tickCount;
        // Random seed that only travels in the payload; the server does not use it otherwise.
        int seed = level.random.nextInt();
        ACTIVE.put(id, new Volley(level, caster.getUUID(), target.getUUID(), damage));
        // The aim point is the target's mid-height. DURATION here only tells the client how long
        // to draw, and does not affect when the server hit lands.
        MitamaDivineBeamsPayload payload = new MitamaDivineBeamsPayload(id, caster.getId(), target.getId(),
                caster.getX(), caster.getEyeY(), caster.getZ(), target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(),
                beams, seed, DURATION);
        // Squared so the loop compares without a square root: 220 squared is 48400.
        double rangeSqr = WATCH_RANGE * WATCH_RANGE;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(caster) <= rangeSqr) {
                NetworkManager.sendToPlayer(player, payload);
            }
        }

        // Mastery, cooldown, swing and sounds happen only after the volley has been queued.
        instance.addMasteryPoint(caster);
        instance.setCoolDown(COOLDOWN_TICKS, MitamaFaithSkill.MODE_BEAMS);
        caster.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.6f, 1.4f);
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.8f, 0.8f);
    }

    private static void serverTick(ServerTickEvent.Post event) {
        // Skips creating an iterator on the common tick with nothing in flight.
        if (ACTIVE.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<Integer, Volley>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Volley volley = iterator.next().getValue();
            // The volley is dropped once it has landed, or when caster or target is gone.
            if (volley.tick()) {
                iterator.remove();
            }
        }
    }

    /**
     * Holds UUIDs rather than entity references and looks them up again each tick in the cast's
     * level. A caster or target that dies, unloads or leaves that level therefore ends the volley
     * without a hit.
     */
    private static final class Volley {
        private final ServerLevel level;
        private final UUID casterUuid;
        private final UUID targetUuid;
        private final double damage;
        private int age;

        private Volley(ServerLevel level, UUID casterUuid, UUID targetUuid, double damage) {
            this.level = level;
            this.casterUuid = casterUuid;
            this.targetUuid = targetUuid;
            this.damage = damage;
        }

        /**
         * Returns true when the volley is finished.
         */
        private boolean tick() {
            // Aged first, so even a volley dropped on this tick has counted it.
            this.age++;
            if (!(this.level.getEntity(this.casterUuid) instanceof LivingEntity caster) || !caster.isAlive()) {
                return true;
            }
            if (!(this.level.getEntity(this.targetUuid) instanceof LivingEntity target) || !target.isAlive()) {
                return true;
            }
            if (this.age < HIT_TICK) {
                return false;
            }
            // The double total is capped at Float.MAX_VALUE before the cast to float. The damage
            // source makes the caster the holy-damage attacker.
            target.hurt(TensuraDamageTypes.getEntityDamageSource(this.level, TensuraDamageTypes.HOLY_DAMAGE, caster),
                    (float) Math.min(Float.MAX_VALUE, this.damage));
            this.level.sendParticles(ParticleTypes.END_ROD, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(),
                    40, target.getBbWidth() * 0.6, target.getBbHeight() * 0.4, target.getBbWidth() * 0.6, 0.12);
            this.level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 1.4f, 1.2f);
            // True after the single hit, so serverTick removes the volley and it never hits twice.
            return true;
        }
    }
}
