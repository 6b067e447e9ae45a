/*
 * Runs a client-side cutscene while EwigkeitVisuals reports an active film whose time lies between
 * 0 and EwigkeitFilm.length for its kind. init registers the event listeners once, and they ask
 * time or pose every frame, so camera angles, field of view and overlay all follow the film time;
 * kind 67 picks the zoltraak camera, sounds and titles. Only the client tick changes the shared
 * running flag: it saves the player's view on entry and restores it on exit. The hand, movement
 * and mouse listeners just read that flag, and sounds fire once per crossed timestamp, tracked
 * through lastTime.
 */
package com.github.prinevo.moreskills.client.fx.ewigkeit;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

/**
 * Filmische Zwischensequenz: eigene Kamera, Klang-Momente,
 * Film-Balken und je eigener Titel für Domäne und Zoltraak.
 * Die Spielfigur steht still, die Maus wirkt nicht auf die Kamera,
 * die Arme sind ausgeblendet. Eine eigene Taste überspringt.
 *
 * <p>Für den Zoltraak kommt die Kamera aus
 * {@link EwigkeitFilm#zoltraak}, sonst aus {@link EwigkeitFilm#pose}.
 * Die Titel kommen je Szene aus dem Film.</p>
 */
public final class EwigkeitCutscene {

    /**
     * Null until registerKeys has run, so every use checks it first.
     */
    private static KeyMapping skip;
    private static boolean initialized;
    private static boolean running;
    /**
     * The player's rotation when the scene began; it is written back every tick to hold the view
     * and again on exit.
     */
    private static float savedYaw, savedPitch;
    /**
     * Film time seen on the previous running tick, or -1 when idle, so every beat with at >= 0
     * counts as not yet passed.
     */
    private static double lastTime = -1;

    /**
     * Must be called from the key-mapping registration event; the default key is J.
     */
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        skip = new KeyMapping("key.tensuramoreskills.ewigkeit_skip",
                InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_J,
                "key.categories.tensuramoreskills.ewigkeit");
        event.register(skip);
    }

    public static void init() {
        // The flag makes repeated calls harmless, so listeners are never registered twice.
        if (initialized) return;
        initialized = true;
        var bus = NeoForge.EVENT_BUS;
        // LOWEST priority makes this listener run after the others, so its angles are the ones
        // left standing.
        bus.addListener(EventPriority.LOWEST, EwigkeitCutscene::angles);
        bus.addListener(EwigkeitCutscene::fov);
        bus.addListener(EwigkeitCutscene::hand);
        bus.addListener(EwigkeitCutscene::input);
        bus.addListener(EwigkeitCutscene::turn);
        // HIGHEST priority lets gui draw first and then cancel the event, which hides the normal
        // HUD during the scene.
        bus.addListener(EventPriority.HIGHEST, EwigkeitCutscene::gui);
        bus.addListener(EwigkeitCutscene::tick);
    }

    public static boolean running() {
        return running;
    }

    /** Sendungszeit, oder -1 wenn nicht aktiv. */
    private static double time(float partial) {
        var fx = EwigkeitVisuals.film();
        if (fx == null || Minecraft.getInstance().player == null) return -1;
        double t = EwigkeitVisuals.filmTime(fx, partial);
        // Times below zero or past the film's length count as inactive, so every caller only needs
        // to test for a negative result.
        if (t < 0 || t > EwigkeitFilm.length(fx.fx().kind())) return -1;
        return t;
    }

    /** Aktuelle Kamera-Pose, passend zur Szene; null außerhalb. */
    public static EwigkeitFilm.Pose pose(float partial) {
        var fx = EwigkeitVisuals.film();
        if (fx == null) return null;
        double t = time(partial);
        if (t < 0) return null;
        var d = fx.fx();
        // Kind 67 uses the zoltraak camera with both end points; any other kind gets a pose around
        // the origin facing the end point.
        if (d.kind() == 67) {
            return EwigkeitFilm.zoltraak(t, d.x(), d.y(), d.z(),
                    d.ex(), d.ey(), d.ez(), d.radius());
        }
        double dx = d.ex() - d.x(), dz = d.ez() - d.z();
        // The heading runs from the origin toward the end point. Example: an end point straight
        // along +z gives dx=0 and yaw 0; one along +x gives atan2(-1,0), which is -90 degrees.
        float yaw = (float) java.lang.Math.toDegrees(java.lang.Math.atan2(-dx, dz));
        return EwigkeitFilm.pose(t, d.x(), d.y(), d.z(), yaw, d.radius());
    }

    private static void angles(ViewportEvent.ComputeCameraAngles event) {
        var p = pose((float) event.getPartialTick());
        if (p == null) return;
        double t = time((float) event.getPartialTick());
        var fx = EwigkeitVisuals.film();
        // shake is 0 when no film is present, which turns the wobble below off.
        float shake = fx == null ? 0 : EwigkeitFilm.shake(fx.fx().kind(), t);
        // Wackeln über die Spielzeit, skaliert mit der Erschütterung.
        double gt = Minecraft.getInstance().level == null
                ? 0 : Minecraft.getInstance().level.getGameTime();
        gt += event.getPartialTick();
        // Three sines of game time plus partial tick, each at its own frequency, so yaw, pitch and
        // roll wobble out of step. Their peaks are shake*0.5, shake and shake*0.4.
        event.setYaw(p.yaw() + (float) java.lang.Math.sin(gt * 2.1) * shake * 0.5f);
        event.setPitch(p.pitch() + (float) java.lang.Math.sin(gt * 1.7) * shake);
        event.setRoll(p.roll() + (float) java.lang.Math.sin(gt * 1.3) * shake * 0.4f);
    }

    private static void fov(ViewportEvent.ComputeFov event) {
        var p = pose((float) event.getPartialTick());
        // The pose's fov is a multiplier on the current value, not an absolute angle.
        if (p != null) event.setFOV(event.getFOV() * p.fov());
    }

    /** Kein Arm im Bild -- das hier ist ein FILM. */
    private static void hand(RenderHandEvent event) {
        if (running) event.setCanceled(true);
    }

    /** Eingefroren: die Spielfigur steht still. */
    private static void input(MovementInputUpdateEvent event) {
        if (!running) return;
        var in = event.getInput();
        // Zeroing both impulses and every key flag leaves no input, so the player cannot walk,
        // jump or sneak.
        in.forwardImpulse = in.leftImpulse = 0;
        in.right = in.left = in.down = in.up = false;
        in.jumping = in.shiftKeyDown = false;
    }

    /** Die Maus wirkt während der Szene NICHT auf die Kamera. */
    private static void turn(CalculatePlayerTurnEvent e) {
        // Minecraft scales turning by sensitivity*0.6+0.2, and -1/3 makes that factor exactly
        // zero.
        if (running) e.setMouseSensitivity(-1.0 / 3.0);
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Time is sampled at partial 0 here, so the start and end of the scene are decided once
        // per tick.
        boolean now = mc.player != null && mc.level != null && time(0) >= 0;
        if (now && !running) {
            // Szene beginnt: Blick einfrieren.
            savedYaw = mc.player.getYRot();
            savedPitch = mc.player.getXRot();
            // Resetting lastTime on entry lets the early beats, such as the one at 0.02, fire on
            // the first ticks.
            lastTime = -1;
        }
        if (!now && running && mc.player != null) {
            // Szene endet: Blick zurück, ohne Sprung.
            mc.player.setYRot(savedYaw);
            mc.player.setXRot(savedPitch);
            // Setting the previous-tick rotations as well keeps interpolation from sweeping
            // between the camera and the restored view.
            mc.player.yRotO = savedYaw;
            mc.player.xRotO = savedPitch;
        }
        // running only changes here, so within one tick every listener sees the same value.
        running = now;
        if (!running) { lastTime = -1; return; }

        // Blick festhalten; die Überspringen-Taste beendet den Film.
        mc.player.setYRot(savedYaw);
        mc.player.setXRot(savedPitch);
        while (skip != null && skip.consumeClick()) EwigkeitVisuals.skipFilm();

        // Ein-malige KLANG-Momente, je Szene eigene.
        double t = time(0f);
        var fxv = EwigkeitVisuals.film();
        if (fxv != null && fxv.fx().kind() == 67) {
            beat(mc, t, 0.02, () -> {
                play(mc, SoundEvents.GENERIC_EXPLODE.value(), 0.60f, 0.7f);
                play(mc, SoundEvents.BEACON_POWER_SELECT, 1.80f, 1.0f);
            });
            beat(mc, t, 0.60, () ->
                play(mc, SoundEvents.ELYTRA_FLYING, 1.40f, 0.50f));
            beat(mc, t, 1.25, () -> {
                // Der Schuss: Bumm, dann der Boom und der Donner.
                play(mc, SoundEvents.GENERIC_EXPLODE.value(), 0.45f, 1.0f);
                play(mc, SoundEvents.WARDEN_SONIC_BOOM, 0.70f, 0.8f);
                play(mc, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.60f, 0.8f);
            });
            beat(mc, t, 1.60, () ->
                play(mc, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.50f, 1.0f));
            beat(mc, t, 2.20, () ->
                play(mc, SoundEvents.GENERIC_EXPLODE.value(), 0.35f, 0.7f));
            beat(mc, t, 4.00, () ->
                play(mc, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.40f, 0.5f));
        } else {
        beat(mc, t, 0.05, () ->
            play(mc, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.80f, 0.7f));
        beat(mc, t, 1.25, () -> {
            // Die Beschwörung: Gesang & Anrufung. Niedrig, voll.
            play(mc, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.40f, 1.0f);
            play(mc, SoundEvents.BEACON_ACTIVATE, 1.70f, 0.8f);
        });
        beat(mc, t, 1.45, () ->
            play(mc, SoundEvents.ELYTRA_FLYING, 0.90f, 0.35f));
        beat(mc, t, 2.8f, () -> {
            // Das Urteil. Großes, dumpfes Schlagen.
            play(mc, SoundEvents.BELL_RESONATE, 0.70f, 1.0f);
            play(mc, SoundEvents.GENERIC_EXPLODE.value(), 0.55f, 0.5f);
        });
        beat(mc, t, 3.05f, () ->
            play(mc, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.60f, 0.8f));
        beat(mc, t, 3.55f, () -> {
            // FIAT: das Bild zerbricht.
            play(mc, SoundEvents.GLASS_BREAK, 0.55f, 1.0f);
            play(mc, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.90f, 1.0f);
            play(mc, SoundEvents.PLAYER_LEVELUP, 1.40f, 0.35f);
        });
        beat(mc, t, 5.50, () -> {
            // Das Ende, sanft.
            play(mc, SoundEvents.AMETHYST_BLOCK_CHIME, 1.20f, 1.0f);
            play(mc, SoundEvents.PLAYER_LEVELUP, 1.60f, 0.45f);
        });
        }
        lastTime = t;
    }

    /** Wenn die Sendungszeit DIESEN Moment gerade überschritten hat. */
    private static void beat(Minecraft mc, double t, double at, Runnable sound) {
        // Fires only on the tick whose interval (lastTime, t] holds at. Example: at=1.25,
        // lastTime=1.20 and t=1.30 plays it; on the next tick lastTime is 1.30, so it does not
        // play again.
        if (lastTime < at && t >= at) sound.run();
    }

    private static void play(Minecraft mc, SoundEvent se, float pitch, float vol) {
        // forUI takes pitch before volume, which matches the order of play's parameters.
        mc.getSoundManager().play(SimpleSoundInstance.forUI(se, pitch, vol));
    }

    private static void gui(RenderGuiEvent.Pre event) {
        if (!running) return;
        // Uses the game-time partial tick, so the overlay follows the same film time as the
        // camera.
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double t = time(pt);
        if (t < 0) return;
        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth(), h = g.guiHeight();
        // Der cineastische Film-Streifen.
        int kindNow = EwigkeitVisuals.film() == null
                ? 58 : EwigkeitVisuals.film().fx().kind();
        // Each bar's height is 12% of the screen height times the letterbox factor. Example: h=240
        // with factor 1 gives round(28.8) = 29 pixels, top and bottom.
        int bar = Math.round(h * 0.12f * EwigkeitFilm.letterbox(kindNow, t));
        if (bar > 0) {
            g.fill(0, 0, w, bar, 0xff000000);
            g.fill(0, h - bar, w, h, 0xff000000);
        }
        Font font = Minecraft.getInstance().font;
        // Je Szene der EIGENE Titel und Name aus dem FILM.
        var fxv = EwigkeitVisuals.film();
        int filmKind = fxv == null ? 58
                : fxv.fx().kind();
        float a1 = EwigkeitFilm.titleA(filmKind, t);
        float a2 = EwigkeitFilm.titleB(filmKind, t);
        boolean zol = filmKind == 67;
        String keyA = zol ? "tensuramoreskills.ewigkeit.zoltraak_title"
                : "tensuramoreskills.ewigkeit.domain_title";
        String keyB = zol ? "tensuramoreskills.ewigkeit.zoltraak_name"
                : "tensuramoreskills.ewigkeit.domain_name";

        PoseStack pose = g.pose();
        if (a1 > 0.02f) {
            // Minecraft's font draws a colour with alpha below 4 as fully opaque, so 4 is the
            // smallest value that keeps a faded title faint. Example: a1=0.5 gives 128<<24.
            int alpha = Math.max(4, Math.round(a1 * 255)) << 24;
            pose.pushPose();
            pose.translate(w / 2f, zol ? h * 0.7f : h * 0.44f, 0);
            float s = zol ? 1.30f
                    : 2.2f + 0.3f * (float) Math.min(1, (t - 1.25) / 1.2);
            pose.scale(s, s, 1f);
            g.drawCenteredString(font,
                Component.translatable(keyA).withStyle(st ->
                    st.withInsertion("ewigkeit:0:chant")), 0, 0,
                alpha | 0xe8f4ff);
            pose.popPose();
        }
        if (a2 > 0.02f) {
            int alpha = Math.max(4, Math.round(a2 * 255)) << 24;
            pose.pushPose();
            pose.translate(w / 2f, (zol ? h * 0.7f + 14 : h * 0.66f), 0);
            float s = zol ? 2.6f
                    : 2.4f + 0.2f * (float) Math.min(1, (t - 5.5) / 1.2);
            pose.scale(s, s, 1f);
            g.drawCenteredString(font,
                Component.translatable(keyB).withStyle(st ->
                    st.withInsertion("ewigkeit:0:name")), 0, 0,
                alpha | 0xffffff);
            pose.popPose();
        }

        if (skip != null) {
            Component msg = Component.translatable(
                    "tensuramoreskills.ewigkeit.cutscene_skip",
                    skip.getTranslatedKeyMessage());
            int mw = font.width(msg);
            // The hint sits 12 pixels above the lower bar, and drops to h-12 if that position
            // would fall within 4 pixels of the top edge.
            g.drawString(font, msg, w - 8 - mw,
                    h - bar - 12 < 4 ? h - 12 : h - bar - 12, 0x99d8e6f2);
        }
        // Canceling after drawing hides the regular HUD for as long as the scene runs.
        event.setCanceled(true);
    }

    private EwigkeitCutscene() {}
}
