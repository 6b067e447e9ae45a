package com.github.prinevo.moreskills.event;

import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;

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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tensuramoreskills")
public class LadyDeathHeroEvent {

    /**
     * Active sequences keyed by player UUID; calling start again for the same player replaces the
     * running sequence and restarts it from tick zero.
     */
    private static final Map<UUID, Run> RUNS = new HashMap<>();

    /**
     * Registers a new death sequence for the hero; the first tick runs on the next server tick
     * end, not here.
     */
    public static void start(ServerLevel level, ServerPlayer hero) {
        RUNS.put(hero.m_20148_(), new Run(hero.m_20148_()));
        level.m_5594_(null, hero.m_20183_(),
                SoundEvents.f_144243_, SoundSource.PLAYERS,
                0.9F, 0.55F
        );
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        // Only END is handled so each sequence advances exactly once per server tick.
        if (e.phase != TickEvent.Phase.END) return;
        if (RUNS.isEmpty()) return;

        Iterator<Map.Entry<UUID, Run>> it = RUNS.entrySet().iterator();
        while (it.hasNext()) {
            Run r = it.next().getValue();
            // A sequence that returns false is dropped through the iterator, the only removal that
            // does not break iteration of the HashMap.
            boolean keep = r.tick(e);
            if (!keep) it.remove();
        }
    }

    /**
     * One scripted death: lines are broadcast every LINE_GAP ticks and the hero is killed one tick
     * after the last line would start.
     */
    private static class Run {
        final UUID heroId;
        /**
         * Tick counter of this run; it only advances when tick returns true.
         */
        int t = 0;

        Run(UUID heroId) {
            this.heroId = heroId;
        }

        private static final int LINE_GAP = 80;
        /**
         * Index into LINES() of the line that also triggers the collapse; with 16 lines this fires
         * at tick 8 * 80 = 640.
         */
        private static final int PASS_OUT_LINE_INDEX = 8;

        private static final int MP_ENFORCE_EVERY = 2;
        private static final int BLOOD_FOOTSTEP_EVERY = 2;

        private boolean mpCollapse = false;
        /**
         * Last tick of the collapse, inclusive; -1 means no end tick is set.
         */
        private int mpCollapseUntilTick = -1;

        private static Component tagNodensLost() {
            return Component.m_237113_("[").m_130940_(ChatFormatting.DARK_GRAY)
                    .m_7220_(Component.m_237113_("God of the Abyss, ").m_130940_(ChatFormatting.GRAY))
                    .m_7220_(Component.m_237113_("Nodens").m_130944_(ChatFormatting.BLACK, ChatFormatting.BOLD))
                    .m_7220_(Component.m_237113_(". Has been lost").m_130940_(ChatFormatting.GRAY))
                    .m_7220_(Component.m_237113_("]").m_130940_(ChatFormatting.DARK_GRAY));
        }

        private static Component tagAzraelLost() {
            return Component.m_237113_("[Lord of Death, Azrael. Has been lost]").m_130940_(ChatFormatting.GRAY);
        }

        private static Component tagLuciferLost() {
            return Component.m_237113_("[Lord of Pride, Lucifer. Has been lost]").m_130940_(ChatFormatting.GRAY);
        }

        private static Component tagPrideLost() {
            return Component.m_237113_("[Pride. Has been lost]").m_130940_(ChatFormatting.GRAY);
        }

        private static Component tagNumber() {
            return Component.m_237113_("[000000000002]").m_130944_(ChatFormatting.BLACK, ChatFormatting.BOLD);
        }

        private static Component tagCaedrosConquest() {
            return Component.m_237113_("[Caedros, God of Conquest.]").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
        }

        private static Component tagHasCeased() {
            return Component.m_237113_("[Has Ceased.]").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
        }

        private static Component speakLine(String msg) {
            return Component.m_237119_()
                    .m_7220_(Component.m_237113_("Caedros ").m_130944_(ChatFormatting.WHITE, ChatFormatting.BOLD))
                    .m_7220_(Component.m_237113_("Vael").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD))
                    .m_7220_(Component.m_237113_(": ").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.BOLD))
                    .m_7220_(Component.m_237113_(msg).m_130940_(ChatFormatting.GRAY));
        }

        /**
         * Rebuilt on every call; order matters because line index times LINE_GAP gives the tick
         * each line is sent.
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
         * Only players in the hero's level receive the message.
         */
        private static void broadcast(ServerLevel level, Component line) {
            for (ServerPlayer sp : level.m_6907_()) sp.m_213846_(line);
        }

        /**
         * Does nothing if the player has no capability attached.
         */
        private static void setMagiculeZero(ServerPlayer p) {
            TensuraPlayerCapability
                    .getFrom(p)
                    .ifPresent(cap -> {
                        cap.setMagicule(0.0);
                        TensuraPlayerCapability.sync(p);
                    });
        }

        private void startMpCollapse(ServerPlayer hero, int untilTick) {
            mpCollapse = true;
            mpCollapseUntilTick = untilTick;
            setMagiculeZero(hero);
        }

        /**
         * Keeps magicule pinned at zero every MP_ENFORCE_EVERY ticks so regeneration cannot refill
         * it before the collapse ends.
         */
        private void enforceMpCollapse(ServerPlayer hero) {
            if (!mpCollapse) return;
            // The end tick is inclusive: the last reset happens at tick untilTick, and the state
            // clears on the tick after.
            if (mpCollapseUntilTick >= 0 && t > mpCollapseUntilTick) {
                mpCollapse = false;
                mpCollapseUntilTick = -1;
                return;
            }
            if ((t % MP_ENFORCE_EVERY) == 0) setMagiculeZero(hero);
        }

        private void spawnBloodAtFeet(ServerLevel level, ServerPlayer hero) {
            // Particles only on even ticks, halving the amount sent.
            if ((t % BLOOD_FOOTSTEP_EVERY) != 0) return;
            BlockPos bp = hero.m_20183_();
            // Centre of the block the hero stands in, just above the floor so the dust lies on the
            // ground.
            double x = bp.m_123341_() + 0.5;
            double y = bp.m_123342_() + 0.03;
            double z = bp.m_123343_() + 0.5;

            level.m_8767_(
                    DustParticleOptions.f_123656_,
                    x, y, z,
                    18,
                    0.48, 0.0, 0.48,
                    0.0
            );

            level.m_8767_(
                    ParticleTypes.f_123786_,
                    x, hero.m_20186_() + 1.2, z,
                    2,
                    0.25, 0.15, 0.25,
                    0.0
            );
        }

        private void forceDie(ServerLevel level, ServerPlayer hero) {
            broadcast(level, Component.m_237113_("The world goes quiet as Caedros falls.")
                    .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD));

            level.m_5594_(null, hero.m_20183_(),
                    SoundEvents.f_12556_,
                    SoundSource.PLAYERS,
                    1.2F, 0.65F
            );

            level.m_8767_(
                    ParticleTypes.f_123747_,
                    hero.m_20185_(),
                    hero.m_20186_() + 1.0,
                    hero.m_20189_(),
                    10,
                    0.35, 0.45, 0.35,
                    0.0
            );
            level.m_8767_(
                    ParticleTypes.f_123746_,
                    hero.m_20185_(),
                    hero.m_20186_() + 1.0,
                    hero.m_20189_(),
                    120,
                    0.65, 0.85, 0.65,
                    0.02
            );

            // Invulnerability is cleared first so the max-value damage is not ignored.
            hero.m_20331_(false);
            hero.m_6469_(DamageSource.f_19317_, Float.MAX_VALUE);
        }

        boolean tick(TickEvent.ServerTickEvent e) {
            ServerPlayer hero = e.getServer().m_6846_().m_11259_(heroId);
            // A hero who left the server ends the run without dying.
            if (hero == null) return false;

            ServerLevel level = hero.m_9236_();
            Component[] lines = LINES();

            int finalSpokenIdx = lines.length - 1;
            // With 16 lines the final line starts at 15 * 80 = 1200, so death happens at tick
            // 1201.
            int deathTick = finalSpokenIdx * LINE_GAP + 1;

            if (t == 0) {
                // Effects outlast the death tick by 200 ticks so they cannot expire while the last
                // line plays.
                int dur = deathTick + 200;
                hero.m_7292_(new MobEffectInstance(MobEffects.f_19591_, dur, 0, false, false, false));
                hero.m_7292_(new MobEffectInstance(MobEffects.f_19597_, dur, 7, false, false, false));
                hero.m_7292_(new MobEffectInstance(MobEffects.f_19613_, dur, 3, false, false, false));
                hero.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 280, 0, false, false, false));

                level.m_5594_(null, hero.m_20183_(),
                        SoundEvents.f_12404_, SoundSource.PLAYERS,
                        0.9F, 0.65F
                );
            }

            // From tick 5 to 40 ticks after death, horizontal motion is cut to a quarter and a
            // slow fall is forced; hurtMarked pushes the velocity to the client.
            if (t >= 5 && t <= deathTick + 40) {
                hero.m_20334_(hero.m_20184_().f_82479_ * 0.25, -0.016, hero.m_20184_().f_82481_ * 0.25);
                hero.f_19864_ = true;

                if ((t % 2) == 0) {
                    level.m_8767_(
                            DustParticleOptions.f_123656_,
                            hero.m_20185_(),
                            hero.m_20186_() + 1.2,
                            hero.m_20189_(),
                            10,
                            0.28, 0.42, 0.28,
                            0.0
                    );
                }

                if ((t % 4) == 0) {
                    level.m_8767_(
                            ParticleTypes.f_123810_,
                            hero.m_20185_(),
                            hero.m_20186_() + 1.0,
                            hero.m_20189_(),
                            2,
                            0.15, 0.25, 0.15,
                            0.02
                    );
                }

                if ((t % 7) == 0) {
                    level.m_8767_(
                            ParticleTypes.f_123762_,
                            hero.m_20185_(),
                            hero.m_20186_() + 0.8,
                            hero.m_20189_(),
                            5,
                            0.22, 0.22, 0.22,
                            0.01
                    );
                }

                spawnBloodAtFeet(level, hero);
            }

            if (t == 240) {
                hero.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 80, 0, false, false, false));
            }

            // A line is sent only on exact multiples of LINE_GAP, so line idx goes out at tick idx
            // * 80.
            int idx = t / LINE_GAP;
            if (t % LINE_GAP == 0 && idx < lines.length) {
                broadcast(level, lines[idx]);

                if (idx == PASS_OUT_LINE_INDEX) {
                    hero.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 240, 0, false, false, false));
                    hero.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 200, 0, false, false, false));

                    level.m_5594_(null, hero.m_20183_(),
                            SoundEvents.f_11880_, SoundSource.PLAYERS,
                            0.8F, 0.55F
                    );

                    hero.m_20334_(0, -0.25, 0);
                    hero.f_19864_ = true;

                    // The collapse runs until 40 ticks after death, matching the end of the
                    // movement lock.
                    startMpCollapse(hero, deathTick + 40);
                }
            }

            // Runs every tick after line handling, so on the pass-out tick magicule is zeroed by
            // start and again here on even ticks.
            enforceMpCollapse(hero);

            // Checked before t++, so the final messages and kill happen on tick deathTick and the
            // run is removed.
            if (t == deathTick) {
                broadcast(level, tagNumber());
                broadcast(level, tagCaedrosConquest());
                broadcast(level, tagHasCeased());
                forceDie(level, hero);
                return false;
            }

            t++;
            return true;
        }
    }
}
