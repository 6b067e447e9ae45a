/*
 * Plays a scripted death sequence for one player over about a minute of server ticks. start
 * registers a Run under the player's UUID, and the Post server-tick handler advances every
 * registered Run by one tick, dropping it when tick returns false. Each Run counts its own ticks
 * in t. From that count alone it applies slowing effects, particles and sounds, broadcasts one
 * chat line every LINE_GAP ticks, zeroes the player's magicules from the pass-out line on, and
 * kills the player on the tick after the last line. All state lives in the static in-memory map.
 */
package com.github.prinevo.moreskills.event;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

@EventBusSubscriber(modid = "tensuramoreskills")
public class LadyDeathHeroEvent {

    /**
     * Active sequences keyed by player UUID, one entry per player, so calling start again for the
     * same player replaces the old Run and restarts it from tick zero.
     */
    private static final Map<UUID, Run> RUNS = new HashMap<>();

    /**
     * Starts or restarts the sequence; the first scripted step happens on the next server tick,
     * when the new Run's tick sees t at 0.
     */
    public static void start(ServerLevel level, ServerPlayer hero) {
        RUNS.put(hero.getUUID(), new Run(hero.getUUID()));
        level.playSound(null, hero.blockPosition(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS,
                0.9F, 0.55F
        );
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        // Only Post is handled so each sequence advances exactly once per server tick.
        if (RUNS.isEmpty()) return;

        // An explicit iterator lets finished runs be removed with it.remove() during the loop
        // without a ConcurrentModificationException.
        Iterator<Map.Entry<UUID, Run>> it = RUNS.entrySet().iterator();
        while (it.hasNext()) {
            Run r = it.next().getValue();
            boolean keep = r.tick(e);
            if (!keep) it.remove();
        }
    }

    private static class Run {
        final UUID heroId;
        /**
         * Ticks elapsed for this run; tick reads it before incrementing, so the first call sees 0.
         */
        int t = 0;

        Run(UUID heroId) {
            this.heroId = heroId;
        }

        /**
         * Ticks between chat lines: line i is sent at t = i * 80, so at 20 ticks per second a new
         * line appears every four seconds.
         */
        private static final int LINE_GAP = 80;
        /**
         * Index into LINES() of the line that triggers the pass-out step; index 8 is
         * tagLuciferLost, sent at t = 640.
         */
        private static final int PASS_OUT_LINE_INDEX = 8;

        private static final int MP_ENFORCE_EVERY = 2;
        private static final int BLOOD_FOOTSTEP_EVERY = 2;

        /**
         * While true, enforceMpCollapse keeps forcing magicules to zero; mpCollapseUntilTick is
         * the last t at which that still happens, and -1 means no limit is set.
         */
        private boolean mpCollapse = false;
        private int mpCollapseUntilTick = -1;

        private static Component tagNodensLost() {
            return Component.literal("[").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.literal("God of the Abyss, ").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal("Nodens").withStyle(ChatFormatting.BLACK, ChatFormatting.BOLD))
                    .append(Component.literal(". Has been lost").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal("]").withStyle(ChatFormatting.DARK_GRAY));
        }

        private static Component tagAzraelLost() {
            return Component.literal("[Lord of Death, Azrael. Has been lost]").withStyle(ChatFormatting.GRAY);
        }

        private static Component tagLuciferLost() {
            return Component.literal("[Lord of Pride, Lucifer. Has been lost]").withStyle(ChatFormatting.GRAY);
        }

        private static Component tagPrideLost() {
            return Component.literal("[Pride. Has been lost]").withStyle(ChatFormatting.GRAY);
        }

        private static Component tagNumber() {
            return Component.literal("[000000000002]").withStyle(ChatFormatting.BLACK, ChatFormatting.BOLD);
        }

        private static Component tagCaedrosConquest() {
            return Component.literal("[Caedros, God of Conquest.]").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
        }

        private static Component tagHasCeased() {
            return Component.literal("[Has Ceased.]").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
        }

        private static Component speakLine(String msg) {
            return Component.empty()
                    .append(Component.literal("Caedros ").withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD))
                    .append(Component.literal("Vael").withStyle(ChatFormatting.RED, ChatFormatting.BOLD))
                    .append(Component.literal(": ").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.BOLD))
                    .append(Component.literal(msg).withStyle(ChatFormatting.GRAY));
        }

        /**
         * Builds a fresh array on each call; its length sets the timing of the whole run because
         * deathTick is derived from it, so adding or removing a line moves the death by LINE_GAP
         * ticks.
         */
        private static Component[] LINES() {
            return new Component[] {
                    speakLine("I... Won..."),
                    speakLine("Look at you, Drearyd.. Finally ran out of time on that clock, there is nothing past midnight.."),
                    tagNodensLost(),
                    speakLine("They'll call me a sinner. They'll call me a plague. They aren't wrong.."),
                    speakLine("I was Pride itself... Yet, here i am. Overwhelmed by the sensation of breathing..."),
                    tagAzraelLost(),
                    speakLine("A serpent guarding a garden that never wanted him.."),
                    speakLine("Although i suppose thats my fault....."),
                    tagLuciferLost(),
                    speakLine("How strange..."),
                    speakLine("To finally feel human.. Just as the heart stops.."),
                    tagPrideLost(),
                    speakLine("My memories, fleeting..."),
                    speakLine("I still remember your face..."),
                    speakLine("That's enough. That's everything...."),
                    speakLine("And for the first time in an eternity... I cannot see what happens next. It\u2019s wonderful.")
            };
        }

        /**
         * Sends only to players in the hero's current level, not to the whole server.
         */
        private static void broadcast(ServerLevel level, Component line) {
            for (ServerPlayer sp : level.players()) sp.sendSystemMessage(line);
        }

        /**
         * Sets the player's stored magicules to 0 through the Tensura existence storage and marks
         * that storage dirty after the write.
         */
        private static void setMagiculeZero(ServerPlayer p) {
            IExistence ex = TensuraStorages.getExistenceFrom(p);
            ex.setMagicule(0.0);
            ex.markDirty();
        }

        private void startMpCollapse(ServerPlayer hero, int untilTick) {
            mpCollapse = true;
            mpCollapseUntilTick = untilTick;
            setMagiculeZero(hero);
        }

        private void enforceMpCollapse(ServerPlayer hero) {
            if (!mpCollapse) return;
            // Collapse ends on the first tick where t exceeds the limit; a negative limit keeps it
            // running until the run itself ends.
            if (mpCollapseUntilTick >= 0 && t > mpCollapseUntilTick) {
                mpCollapse = false;
                mpCollapseUntilTick = -1;
                return;
            }
            // Re-applies the zero only on even ticks, so magicules regained in between last at
            // most one tick.
            if ((t % MP_ENFORCE_EVERY) == 0) setMagiculeZero(hero);
        }

        private void spawnBloodAtFeet(ServerLevel level, ServerPlayer hero) {
            // Runs on every second tick only; the dust has 0.48 blocks of spread in x and z and
            // none vertically, so it forms a flat patch at the player's feet.
            if ((t % BLOOD_FOOTSTEP_EVERY) != 0) return;
            BlockPos bp = hero.blockPosition();
            double x = bp.getX() + 0.5;
            double y = bp.getY() + 0.03;
            double z = bp.getZ() + 0.5;

            level.sendParticles(
                    DustParticleOptions.REDSTONE,
                    x, y, z,
                    18,
                    0.48, 0.0, 0.48,
                    0.0
            );

            level.sendParticles(
                    ParticleTypes.DRIPPING_OBSIDIAN_TEAR,
                    x, hero.getY() + 1.2, z,
                    2,
                    0.25, 0.15, 0.25,
                    0.0
            );
        }

        /**
         * Announces and shows the death, then clears invulnerability so the damage is not ignored
         * and applies Float.MAX_VALUE out-of-world damage as the kill.
         */
        private void forceDie(ServerLevel level, ServerPlayer hero) {
            broadcast(level, Component.literal("The world goes quiet as Caedros falls.")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));

            level.playSound(null, hero.blockPosition(),
                    SoundEvents.WITHER_DEATH,
                    SoundSource.PLAYERS,
                    1.2F, 0.65F
            );

            level.sendParticles(
                    ParticleTypes.FLASH,
                    hero.getX(),
                    hero.getY() + 1.0,
                    hero.getZ(),
                    10,
                    0.35, 0.45, 0.35,
                    0.0
            );
            level.sendParticles(
                    ParticleTypes.SOUL,
                    hero.getX(),
                    hero.getY() + 1.0,
                    hero.getZ(),
                    120,
                    0.65, 0.85, 0.65,
                    0.02
            );

            hero.setInvulnerable(false);
            hero.hurt(hero.damageSources().fellOutOfWorld(), Float.MAX_VALUE);
        }

        boolean tick(ServerTickEvent.Post e) {
            // The hero is looked up by UUID every tick; if they have logged out, the run is
            // dropped and does not resume when they rejoin.
            ServerPlayer hero = e.getServer().getPlayerList().getPlayer(heroId);
            if (hero == null) return false;

            ServerLevel level = hero.serverLevel();
            Component[] lines = LINES();

            int finalSpokenIdx = lines.length - 1;
            // With 16 lines, finalSpokenIdx is 15 and deathTick is 15 * 80 + 1 = 1201, one tick
            // after the last line is broadcast at t = 1200.
            int deathTick = finalSpokenIdx * LINE_GAP + 1;

            // The opening effects last deathTick + 200 = 1401 ticks, so they outlast the run;
            // amplifiers 7 and 3 give Slowness VIII and Weakness IV, and the three false flags
            // hide particles and the icon.
            if (t == 0) {
                int dur = deathTick + 200;
                hero.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, dur, 0, false, false, false));
                hero.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, dur, 7, false, false, false));
                hero.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, dur, 3, false, false, false));
                hero.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 280, 0, false, false, false));

                level.playSound(null, hero.blockPosition(),
                        SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS,
                        0.9F, 0.65F
                );
            }

            // Movement and particle effects start at t = 5 and repeat every tick while the run
            // lasts.
            if (t >= 5 && t <= deathTick + 40) {
                // Horizontal velocity is cut to a quarter each tick and vertical speed is forced
                // to a slow -0.016 descent; hurtMarked makes the server push this velocity to the
                // client, which otherwise drives player movement.
                hero.setDeltaMovement(hero.getDeltaMovement().x * 0.25, -0.016, hero.getDeltaMovement().z * 0.25);
                hero.hurtMarked = true;

                if ((t % 2) == 0) {
                    level.sendParticles(
                            DustParticleOptions.REDSTONE,
                            hero.getX(),
                            hero.getY() + 1.2,
                            hero.getZ(),
                            10,
                            0.28, 0.42, 0.28,
                            0.0
                    );
                }

                if ((t % 4) == 0) {
                    level.sendParticles(
                            ParticleTypes.END_ROD,
                            hero.getX(),
                            hero.getY() + 1.0,
                            hero.getZ(),
                            2,
                            0.15, 0.25, 0.15,
                            0.02
                    );
                }

                if ((t % 7) == 0) {
                    level.sendParticles(
                            ParticleTypes.SMOKE,
                            hero.getX(),
                            hero.getY() + 0.8,
                            hero.getZ(),
                            5,
                            0.22, 0.22, 0.22,
                            0.01
                    );
                }

                spawnBloodAtFeet(level, hero);
            }

            // A short blindness pulse on the same tick that line index 3 is sent (240 / 80 = 3).
            if (t == 240) {
                hero.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 80, 0, false, false, false));
            }

            // idx is the line due at this tick; a line is sent only when t is an exact multiple of
            // LINE_GAP, e.g. t = 160 sends lines[2] while t = 161 sends nothing.
            int idx = t / LINE_GAP;
            if (t % LINE_GAP == 0 && idx < lines.length) {
                broadcast(level, lines[idx]);

                // The pass-out step at t = 640 stacks longer darkness and blindness, pushes the
                // hero down at -0.25 and starts the magicule collapse with limit deathTick + 40.
                if (idx == PASS_OUT_LINE_INDEX) {
                    hero.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 240, 0, false, false, false));
                    hero.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 200, 0, false, false, false));

                    level.playSound(null, hero.blockPosition(),
                            SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.PLAYERS,
                            0.8F, 0.55F
                    );

                    hero.setDeltaMovement(0, -0.25, 0);
                    hero.hurtMarked = true;

                    startMpCollapse(hero, deathTick + 40);
                }
            }

            // Runs after the line step, so on t = 640 the collapse started above is already
            // enforced in the same tick.
            enforceMpCollapse(hero);

            // Final tags and the kill happen here; returning false removes the run before t is
            // incremented.
            if (t == deathTick) {
                broadcast(level, tagNumber());
                broadcast(level, tagCaedrosConquest());
                broadcast(level, tagHasCeased());
                forceDie(level, hero);
                return false;
            }

            // t only advances on ticks that keep the run, which is why the first tick sees t = 0.
            t++;
            return true;
        }
    }
}
