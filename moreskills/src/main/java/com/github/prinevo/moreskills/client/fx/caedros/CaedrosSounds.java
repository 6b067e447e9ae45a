/*
 * Plays the local player's soundscape from the client tick: a drone plus scattered voices while
 * Cacophony is on them, and tier-dependent beats, whispers, screams, rings and loops while a
 * witness tier is active. Timing is kept as next-play game-time stamps per sound family. A tier
 * change is caught by comparing against lastTier, and enterTier then resets the stamps and swaps
 * the tier loop. Looping sounds are Loop instances that fade in, and that fade out and stop
 * themselves once their condition or an explicit end turns them off. stopAll clears everything
 * when there is no player or level.
 */
package com.github.prinevo.moreskills.client.fx.caedros;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * The soundscape around a cast: a drone plus scattered voices while the local player is under Cacophony, and
 * tiered heartbeats, whispers, screams and loops while the witness effect is on them. Voices are played at
 * randomized distances AROUND the player with pitch jitter; loops fade out once their condition lapses.
 * Driven from the client tick; all sounds are vanilla.
 */
final class CaedrosSounds {
    /**
     * Shared by pick, jitter and placement, and handed to every sound instance.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    // Vanilla sounds that read as obscure voices when detuned or heard as whispers.
    private static final Object[] VOICES = {
        SoundEvents.VILLAGER_AMBIENT, SoundEvents.ZOMBIE_VILLAGER_AMBIENT, SoundEvents.VEX_AMBIENT,
        SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM, SoundEvents.GHAST_AMBIENT, SoundEvents.WARDEN_AMBIENT,
        SoundEvents.SOUL_ESCAPE, SoundEvents.WITCH_AMBIENT, SoundEvents.PILLAGER_AMBIENT,
        SoundEvents.EVOKER_AMBIENT, SoundEvents.AMBIENT_SOUL_SAND_VALLEY_ADDITIONS
    };
    /**
     * Entries may be Holders or plain SoundEvents; event() resolves either kind, which is why
     * these arrays are Object[].
     */
    private static final Object[] WHISPERS = {
        SoundEvents.SOUL_ESCAPE, SoundEvents.VEX_AMBIENT, SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM,
        SoundEvents.ZOMBIE_VILLAGER_AMBIENT, SoundEvents.AMBIENT_SOUL_SAND_VALLEY_MOOD,
        SoundEvents.WARDEN_NEARBY_CLOSE
    };
    private static final Object[] SCREAMS = {
        SoundEvents.GHAST_SCREAM, SoundEvents.VEX_CHARGE, SoundEvents.WARDEN_ROAR,
        SoundEvents.ZOMBIE_VILLAGER_CURE, SoundEvents.ENDERMAN_SCREAM
    };

    /**
     * At most one live instance per loop; it is replaced only after it has stopped.
     */
    private static Loop drone;
    private static Loop witnessHum;
    private static Loop tinnitus;

    /**
     * Game-time ticks at or after which each sound family may play again.
     */
    private static long nextVoice;
    private static long nextBeat;
    private static long nextWhisper;
    private static long nextScream;
    private static long nextRing;
    /**
     * -1 means no witness tier is active, so the first real tier always triggers enterTier.
     */
    private static int lastTier = -1;

    private CaedrosSounds() {
    }

    static void tick(Minecraft mc) {
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            stopAll();
            return;
        }
        long now = mc.level.getGameTime();
        int me = player.getId();

        // ---- Cacophony: a drone plus occasional voices around the player ----
        boolean caco = CaedrosRender.cacophony(me);
        if (caco) {
            // Starts a new drone only when none is playing; its supplier lets it fade out alone
            // once Cacophony ends.
            if (drone == null || drone.isStopped()) {
                drone = loop(mc, SoundEvents.AMBIENT_SOUL_SAND_VALLEY_LOOP, 0.55F, 0.72F,
                        () -> CaedrosRender.cacophony(me));
            }
            if (now >= nextVoice) {
                // The next voice comes 6 to 23 ticks later, at volume 0.18 to 0.48 and pitch 0.42
                // to 0.80, between 2 and 6 blocks away. One time in three a quieter second voice
                // follows at 0.8 of the pitch.
                nextVoice = now + 6 + RANDOM.nextInt(18);
                Object voice = VOICES[RANDOM.nextInt(VOICES.length)];
                float pitch = 0.42F + RANDOM.nextFloat() * 0.38F;
                around(mc, voice, 0.18F + RANDOM.nextFloat() * 0.30F, pitch,
                        2.0 + RANDOM.nextDouble() * 4.0);
                if (RANDOM.nextInt(3) == 0) {
                    around(mc, VOICES[RANDOM.nextInt(VOICES.length)], 0.12F, pitch * 0.8F,
                            3.0 + RANDOM.nextDouble() * 3.0);
                }
            }
        } else {
            // Pulls a pending schedule back to now, so the next Cacophony speaks on its first tick
            // instead of waiting out an old delay.
            nextVoice = Math.min(nextVoice, now);
        }

        // ---- Witness: tiered dread ----
        int tier = CaedrosRender.witnessTier(me);
        long ticks = Math.max(0L, CaedrosRender.witnessTicks(me));
        if (tier != lastTier) {
            enterTier(mc, tier);
            lastTier = tier;
        }
        if (tier < 0) {
            return;
        }
        if (tier == 0) {
            // A slow heartbeat that quickens and grows louder the longer the witness lasts.
            int interval = (int) Math.max(11, 26 - ticks / 12);
            if (now >= nextBeat) {
                nextBeat = now + interval;
                ui(mc, SoundEvents.WARDEN_HEARTBEAT, 0.55F + Math.min(0.4F, ticks / 400F), 0.95F);
            }
            // Whispers start only after 40 ticks, then repeat every 50 to 119 ticks, 1.2 blocks
            // away.
            if (ticks > 40 && now >= nextWhisper) {
                nextWhisper = now + 50 + RANDOM.nextInt(70);
                around(mc, WHISPERS[RANDOM.nextInt(WHISPERS.length)], 0.10F,
                        0.45F + RANDOM.nextFloat() * 0.20F, 1.2);
            }
        } else if (tier == 1) {
            if (now >= nextBeat) {
                nextBeat = now + 8;
                ui(mc, SoundEvents.WARDEN_HEARTBEAT, 1.0F, 1.10F);
            }
            if (now >= nextWhisper) {
                nextWhisper = now + 10 + RANDOM.nextInt(18);
                around(mc, WHISPERS[RANDOM.nextInt(WHISPERS.length)], 0.18F + RANDOM.nextFloat() * 0.15F,
                        0.35F + RANDOM.nextFloat() * 0.35F, 0.8 + RANDOM.nextDouble() * 1.6);
            }
            if (now >= nextScream) {
                // Screams come every 46 to 105 ticks, from 6 to 12 blocks away.
                nextScream = now + 46 + RANDOM.nextInt(60);
                around(mc, SCREAMS[RANDOM.nextInt(SCREAMS.length)], 0.14F,
                        0.50F + RANDOM.nextFloat() * 0.30F, 6.0 + RANDOM.nextDouble() * 6.0);
            }
            if (now >= nextRing) {
                // A short, high amethyst ring.
                nextRing = now + 70 + RANDOM.nextInt(50);
                ui(mc, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5F, 2.0F);
            }
        } else {
            // A slow, deep, low-pitched pulse.
            if (now >= nextBeat) {
                nextBeat = now + 34;
                ui(mc, SoundEvents.WARDEN_HEARTBEAT, 0.45F, 0.62F);
            }
        }
    }

    private static void enterTier(Minecraft mc, int tier) {
        // Re-bases every schedule on now, so the first beat plays at once and whisper, scream and
        // ring follow after 20, 30 and 10 ticks. The tier loops are ended on every change, but the
        // drone is left running.
        long now = mc.level == null ? 0 : mc.level.getGameTime();
        nextBeat = now;
        nextWhisper = now + 20;
        nextScream = now + 30;
        nextRing = now + 10;
        stop(tinnitus);
        tinnitus = null;
        stop(witnessHum);
        witnessHum = null;
        if (tier < 0) {
            return;
        }
        // Each loop's supplier re-checks the tier, so the loop also fades out alone if the tier
        // moves on without another enterTier call.
        int me = mc.player.getId();
        if (tier == 1) {
            tinnitus = loop(mc, SoundEvents.BEACON_AMBIENT, 0.22F, 2.0F,
                    () -> CaedrosRender.witnessTier(me) == 1);
            ui(mc, SoundEvents.ELDER_GUARDIAN_CURSE, 0.5F, 0.6F);
        } else if (tier == 2) {
            // Entering the last tier: a cave rush, a sonic charge, then a low basalt loop.
            ui(mc, SoundEvents.AMBIENT_CAVE, 0.8F, 0.5F);
            ui(mc, SoundEvents.WARDEN_SONIC_CHARGE, 0.25F, 0.5F);
            witnessHum = loop(mc, SoundEvents.AMBIENT_BASALT_DELTAS_LOOP, 0.6F, 0.5F,
                    () -> CaedrosRender.witnessTier(me) == 2);
        }
    }

    static void stopAll() {
        stop(drone);
        drone = null;
        stop(witnessHum);
        witnessHum = null;
        stop(tinnitus);
        tinnitus = null;
        // Resetting to -1 makes the next tier seen, even the same one, run enterTier again and
        // restart its loops. The voice schedule is kept.
        lastTier = -1;
    }

    // ---------------------------------------------------------------- helpers ----------------------------------------------------------------

    private static SoundEvent event(Object sound) {
        return sound instanceof Holder<?> holder ? (SoundEvent) holder.value() : (SoundEvent) sound;
    }

    /**
     * Placed relative to the listener at 0,0,0 with no attenuation, so it sounds inside the head
     * at a fixed volume.
     */
    private static void ui(Minecraft mc, Object sound, float volume, float pitch) {
        mc.getSoundManager().play(new SimpleSoundInstance(event(sound).getLocation(), SoundSource.MASTER,
                volume, pitch, RANDOM, false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true));
    }

    private static void around(Minecraft mc, Object sound, float volume, float pitch, double distance) {
        LocalPlayer player = mc.player;
        if (player == null) {
            return;
        }
        // A random bearing on a circle of the given radius. Height is from 0.6 below to 0.9 above
        // eye level, since (r − 0.4) × 1.5 spans −0.6 to 0.9.
        double a = RANDOM.nextDouble() * Math.PI * 2.0;
        double x = player.getX() + Math.cos(a) * distance;
        double z = player.getZ() + Math.sin(a) * distance;
        double y = player.getEyeY() + (RANDOM.nextDouble() - 0.4) * 1.5;
        mc.getSoundManager().play(new SimpleSoundInstance(event(sound), SoundSource.MASTER,
                volume, pitch, RANDOM, x, y, z));
    }

    /**
     * Starts playing immediately; the caller keeps the returned instance so it can end it later.
     */
    private static Loop loop(Minecraft mc, Object sound, float volume, float pitch, BooleanSupplier alive) {
        Loop loop = new Loop(event(sound), volume, pitch, alive);
        mc.getSoundManager().play(loop);
        return loop;
    }

    private static void stop(Loop loop) {
        if (loop != null) {
            loop.end();
        }
    }

    /** A looping sound that follows the player and fades itself out when its condition lapses. */
    private static final class Loop extends AbstractTickableSoundInstance {
        private final float target;
        private final BooleanSupplier alive;
        /**
         * Fade level from 0 to 1; the audible volume is target times fade.
         */
        private float fade;
        private boolean ending;

        Loop(SoundEvent sound, float volume, float pitch, BooleanSupplier alive) {
            super(sound, SoundSource.MASTER, RANDOM);
            this.target = volume;
            this.alive = alive;
            this.looping = true;
            this.delay = 0;
            // Starts just above zero, and canStartSilent lets the sound manager accept it while it
            // fades in.
            this.volume = 0.0001F;
            this.pitch = pitch;
            // Relative at the origin with no attenuation, so the loop stays on the listener as the
            // player moves.
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
            this.x = 0;
            this.y = 0;
            this.z = 0;
        }

        /**
         * Only marks the loop; it fades out over the following ticks rather than cutting off.
         */
        void end() {
            ending = true;
        }

        @Override
        public void tick() {
            boolean on = !ending;
            try {
                // A supplier that throws counts as off, so a failing condition fades the loop out
                // instead of breaking the tick.
                on = on && alive.getAsBoolean();
            } catch (RuntimeException e) {
                on = false;
            }
            // Fades in by 0.08 per tick, reaching full in 13 ticks, and out by 0.06 per tick,
            // going from full to silent in 17 ticks.
            fade = on ? Math.min(1.0F, fade + 0.08F) : fade - 0.06F;
            if (fade <= 0.0F) {
                volume = 0.0F;
                // The loop stops only when the fade reaches zero. Until then the volume is kept at
                // 0.0001 or more, so a fading loop is never silenced early.
                stop();
                return;
            }
            volume = Math.max(0.0001F, target * fade);
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }
    }
}
