/*
 * Drives the client-side sound of the Lady Death black hole once per client tick, reading and
 * partly resetting LadyDeathClientState. While the effect is inactive or outside its black-hole
 * stages, the scheduler and beat flags are cleared. Otherwise soundTick counts ticks within the
 * current phase and gates layered ambient sounds at fixed intervals. During a burst, three
 * one-shot bass hits follow the rising boomOut value, and the boom delay mutes everything except
 * those hits.
 */
package com.github.prinevo.moreskills.client.fx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class LadyDeathBlackholeClientTick {

    // sound scheduler (client-side only)
    private static int soundTick = 0;
    /**
     * Starting at -999 makes the first black-hole tick see a phase change and reset soundTick.
     */
    private static int lastSoundPhase = -999;

    // boom “batida” control
    private static float lastBoomOut = 0F;
    /**
     * Each flag is set once its threshold sound has played and is cleared only when no burst is
     * running, so each hit plays at most once per burst.
     */
    private static boolean bass75 = false;
    private static boolean bass50 = false;
    private static boolean bass25 = false;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.player == null) return;

        if (!LadyDeathClientState.ACTIVE) {
            // reset state mínimo
            LadyDeathClientState.PHASE_TICKS = 0;
            LadyDeathClientState.LAST_PHASE = -999;

            soundTick = 0;
            lastSoundPhase = -999;
            lastBoomOut = 0F;
            bass75 = bass50 = bass25 = false;
            return;
        }

        // atualiza timer de fase
        LadyDeathClientState.onPhaseUpdate(LadyDeathClientState.PHASE);
        LadyDeathClientState.PHASE_TICKS++;

        // Black-hole audio runs from phase 2 on, and also while a burst or its delay is counting
        // down, even in a lower phase.
        boolean blackhole = LadyDeathClientState.PHASE >= 2
                || LadyDeathClientState.BURST_TICKS > 0
                || LadyDeathClientState.BOOM_DELAY_TICKS > 0;

        if (!blackhole) {
            soundTick = 0;
            lastSoundPhase = -999;
            lastBoomOut = 0F;
            bass75 = bass50 = bass25 = false;
            return;
        }

        // reset scheduler se fase mudou
        if (LadyDeathClientState.PHASE != lastSoundPhase) {
            lastSoundPhase = LadyDeathClientState.PHASE;
            soundTick = 0;
        }

        // The increment comes after any reset, so the first tick of a phase is soundTick 1 and the
        // 10-tick rumble first plays on the tenth tick.
        soundTick++;

        float suck = LadyDeathClientState.getSuck01(0F);

        // The boom delay mutes every layer from the base tone on, but the bass hits checked before
        // it still play.
        boolean silence = LadyDeathClientState.BOOM_DELAY_TICKS > 0;
        int bt = LadyDeathClientState.BURST_TICKS;

        LadyDeathClientState.getBurst01(0F);
        float boomOut = LadyDeathClientState.getBoomOut01(0F);

        // reset “batida” quando não tem boom
        if (bt <= 0) {
            lastBoomOut = 0F;
            bass75 = bass50 = bass25 = false;
        }

        // === “batida de grave” quando o boom expande ===
        if (bt > 0) {
            // 3 batidas, uma por limiar de boomOut
            if (!bass25 && boomOut >= 0.25F) {
                // Setting the flag stops this hit from repeating later in the same burst; if
                // boomOut jumps past 0.75 in one tick, all three hits fire on that tick.
                bass25 = true;
                mc.player.playSound(SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 0.95F, 0.45F); // grave seco
            }
            if (!bass50 && boomOut >= 0.50F) {
                bass50 = true;
                mc.player.playSound(SoundEvents.WITHER_AMBIENT, 1.05F, 0.55F);
            }
            if (!bass75 && boomOut >= 0.75F) {
                bass75 = true;
                mc.player.playSound(SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.15F, 0.50F);
            }
            lastBoomOut = boomOut;
        }

        // se estiver no delay do boom, só fica quieto
        if (silence) return;

        // === base tone ===
        float volBase = 0.22F + suck * 0.55F;
        float pitchBase = 0.55F + suck * 0.28F;

        // “dropa” o pitch nos últimos ticks do boom
        float pitchDrop = 1.0F;
        // Over the last 18 burst ticks the pitch falls along a curve. At bt 9, pre is 0.5 and the
        // factor is 1 - 0.25 * 0.45 = 0.8875; at bt 1 it is about 0.60.
        if (bt > 0 && bt <= 18) {
            float pre = 1.0F - Mth.clamp(bt / 18.0F, 0F, 1F);
            pitchDrop = 1.0F - pre * pre * 0.45F;
        }

        // doppler sutil
        float doppler = 1.0F + 0.05F * Mth.sin((level.getGameTime() + soundTick) * 0.15F + (suck * 3.0F));
        float pitch = pitchBase * pitchDrop * doppler;

        // Rumble, sweep and pulse play at the player's position at soundTick intervals of 10, 22
        // and 40, so rumble and pulse coincide every 40 ticks.
        float vol = volBase;

        // === camadas (frequência controlada) ===
        // low rumble (mais raro)
        if (soundTick % 10 == 0) {
            mc.player.playSound(SoundEvents.PORTAL_AMBIENT, vol * 0.85F, pitch);
        }

        // sweep (poucas vezes)
        if (soundTick % 22 == 0) {
            mc.player.playSound(SoundEvents.END_PORTAL_FRAME_FILL, vol * 0.70F, 0.45F + suck * 0.18F);
        }

        // pulso grave lento
        if (soundTick % 40 == 0) {
            mc.player.playSound(SoundEvents.RESPAWN_ANCHOR_CHARGE, vol * 0.55F, 0.55F + suck * 0.22F);
        }

        // “anticipation swell” (só 1x, quando bt == 95)
        if (bt == 95) {
            // These play on any tick where BURST_TICKS reads exactly 95 and no boom delay is
            // running, since the delay returns before this point.
            mc.player.playSound(SoundEvents.WITHER_SPAWN, 1.25F, 0.55F);
            mc.player.playSound(SoundEvents.ENDER_DRAGON_GROWL, 0.90F, 0.72F);
            mc.player.playSound(SoundEvents.END_PORTAL_SPAWN, 0.85F, 1.65F);
        }

        // “atmos ping” raro, na posição do efeito
        if (soundTick % 60 == 0) {
            double x = LadyDeathClientState.RX;
            double y = LadyDeathClientState.RY;
            double z = LadyDeathClientState.RZ;
            // playLocalSound places this sound at the stored RX/RY/RZ point, unlike the other
            // layers, which play at the player.
            level.playLocalSound(x, y, z, SoundEvents.PORTAL_TRAVEL, SoundSource.AMBIENT,
                    0.18F + suck * 0.22F, 0.55F + suck * 0.10F, false);
        }

        // durante o boom: reforça um “hit” mínimo
        if (bt > 0) {
            // a cada 12 ticks um tapinha grave
            if (bt % 12 == 0) {
                // micro-hit, quase subliminar
                float hitVol = 0.05F + boomOut * boomOut * 0.20F;
                // For boomOut 0.5, volume is 0.05 + 0.25 * 0.20 = 0.10 and pitch 0.70 - 0.09 =
                // 0.61; the 12-tick spacing follows burst ticks, not soundTick.
                float hitPitch = 0.70F - boomOut * 0.18F;
                mc.player.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, hitVol, hitPitch);
            }
        }
    }
}
