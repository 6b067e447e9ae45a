/*
 * Draws a client-side golden glow around players while an AFK animation plays: a ground disk,
 * floating motes, rising light orbs with bead trails, and a light that follows a sword path with a
 * fading trail. The animation clock comes from ArthurAfkAnimationRenderer when it reports the
 * animation active, otherwise from a start time stored when an ArthurAfkVfxPayload arrives. The
 * client tick samples the sword position and trail into per-player state. The render pass reads
 * that state and draws every player's effect into one shared triangle buffer. init must register
 * both listeners first; play calls it itself.
 */
package com.github.prinevo.moreskills.client.fx.arthur;

import com.github.prinevo.moreskills.client.renderer.ArthurAfkAnimationRenderer;
import com.github.prinevo.moreskills.net.msg.ArthurAfkVfxPayload;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * Static-only holder; all state lives in the two maps below and is shared by play, tick and
 * render.
 */
public final class ArthurAfkGoldenOrbsVfxClient {
    /**
     * Sword keyframes run from SWORD_MOVE_START to SWORD_MOVE_END seconds, matching the first and
     * last SWORD_PATH times; trail points are only recorded inside this window.
     */
    private static final float SWORD_MOVE_START = 0.75F;
    private static final float SWORD_MOVE_END = 3.10F;
    /**
     * Animation second at which the rising orbs start fading in.
     */
    private static final float ORBS_START = 1.70F;
    /**
     * Past this animation time both tick and render skip the player entirely; the fades in the
     * render helpers all reach zero by 19.075 s or earlier.
     */
    private static final float EFFECT_END = 19.075F;
    /**
     * Minimum milliseconds between two recorded trail points.
     */
    private static final long SWORD_SAMPLE_INTERVAL = 18L;
    /**
     * Age in milliseconds after which a trail point is dropped and its brightness reaches zero.
     */
    private static final long SWORD_TRAIL_LIFE = 820L;

    /**
     * Keyframes as offsets from the player's feet along body right, world up and body forward,
     * each tagged with its animation time in seconds; sampleSwordPath interpolates between them
     * with a Catmull-Rom curve.
     */
    private static final LocalPoint[] SWORD_PATH = new LocalPoint[] {
            new LocalPoint(0.40, 1.10, 0.18, 0.75F),
            new LocalPoint(0.58, 1.30, 0.22, 0.95F),
            new LocalPoint(0.84, 1.60, 0.22, 1.22F),
            new LocalPoint(1.10, 2.05, 0.18, 1.52F),
            new LocalPoint(1.24, 2.55, 0.08, 1.84F),
            new LocalPoint(1.10, 3.05, -0.04, 2.18F),
            new LocalPoint(0.84, 3.46, -0.10, 2.48F),
            new LocalPoint(0.56, 3.82, -0.08, 2.78F),
            new LocalPoint(0.36, 4.05, -0.02, 3.10F)
    };

    /**
     * Per-player trail state keyed by UUID; created on first tick and pruned when the player is no
     * longer in the level.
     */
    private static final Map<UUID, PlayerFxState> PLAYER_STATES = new HashMap<>();
    /**
     * Packet-started clocks keyed by the caster's integer entity id, not UUID, so lookups use
     * player.getId().
     */
    private static final Map<Integer, PacketState> PACKET_STATES = new HashMap<>();

    /**
     * Guards against registering the tick and render listeners twice.
     */
    private static boolean initialized;

    private ArthurAfkGoldenOrbsVfxClient() {}

    /**
     * Idempotent; must run before any effect appears because tick and render are only reached
     * through these listeners.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(ArthurAfkGoldenOrbsVfxClient::tick);
        NeoForge.EVENT_BUS.addListener(ArthurAfkGoldenOrbsVfxClient::render);
    }

    /**
     * An active payload (re)starts the caster's clock at the current time, replacing any earlier
     * entry; an inactive payload drops it, after which only the renderer's own state can keep the
     * effect alive.
     */
    public static void play(ArthurAfkVfxPayload payload) {
        init();
        if (payload.active()) {
            PACKET_STATES.put(payload.casterId(), new PacketState(Util.getMillis(), payload.seed()));
        } else {
            PACKET_STATES.remove(payload.casterId());
        }
    }

    /**
     * Updates sword positions and trails once per client tick and removes state for players and
     * casters no longer present.
     */
    private static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no level loaded all state is discarded, so leaving a world cannot carry trails or
        // clocks into the next one.
        if (minecraft.level == null) {
            PLAYER_STATES.clear();
            PACKET_STATES.clear();
            return;
        }
        long now = Util.getMillis();
        Set<UUID> seen = new HashSet<>();
        for (AbstractClientPlayer player : minecraft.level.players()) {
            UUID id = player.getUUID();
            seen.add(id);
            // State is created even for players with no effect so the seen-set cleanup below has a
            // uniform view; reset keeps it empty until needed.
            PlayerFxState state = PLAYER_STATES.computeIfAbsent(id, ignored -> new PlayerFxState());
            PacketState packetState = PACKET_STATES.get(player.getId());
            boolean rendererActive = ArthurAfkAnimationRenderer.isAfkAnimationActive(player);
            if (!rendererActive && packetState == null) {
                state.reset();
                continue;
            }
            // The renderer's clock wins when both sources exist; the packet clock is only a
            // fallback.
            float animationTime = rendererActive
                    ? ArthurAfkAnimationRenderer.getAnimationTimeSeconds(player)
                    : packetState.animationTime(now);
            // Outside the effect window the trail is cleared, so a restarted animation never draws
            // stale points.
            if (animationTime < 0.0F || animationTime > EFFECT_END) {
                state.reset();
                continue;
            }
            Basis basis = Basis.of(player);
            Vec3 sword = swordAnchor(basis, animationTime);
            // Stored so the render pass draws the sword light at the same position the trail was
            // sampled from.
            state.currentSword = sword;
            updateSwordTrail(state, sword, animationTime, now);
        }
        // Drops state for players that were not iterated this tick, e.g. those out of range.
        PLAYER_STATES.entrySet().removeIf(entry -> !seen.contains(entry.getKey()));
        // A packet clock survives only while its entity id still resolves in the current level.
        PACKET_STATES.entrySet().removeIf(entry -> minecraft.level.getEntity(entry.getKey()) == null);
    }

    /**
     * Runs on every level stage event but draws only once, after particles, so the glow layers
     * over them.
     */
    private static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) return;

        long now = Util.getMillis();
        Camera cameraObject = minecraft.gameRenderer.getMainCamera();
        Vec3 camera = cameraObject.getPosition();
        event.getPoseStack().pushPose();
        // Vertices are built in world coordinates; shifting by the camera makes them
        // camera-relative, and the push/pop pair keeps this translation from reaching later
        // renderers.
        event.getPoseStack().translate(-camera.x, -camera.y, -camera.z);
        Matrix4f matrix = event.getPoseStack().last().pose();
        // One buffer collects every player's triangles; finish uploads it in a single draw.
        BufferBuilder buffer = begin();
        boolean wrote = false;

        for (AbstractClientPlayer player : minecraft.level.players()) {
            PacketState packetState = PACKET_STATES.get(player.getId());
            boolean rendererActive = ArthurAfkAnimationRenderer.isAfkAnimationActive(player);
            if (!rendererActive && packetState == null) continue;
            float animationTime = rendererActive
                    ? ArthurAfkAnimationRenderer.getAnimationTimeSeconds(player)
                    : packetState.animationTime(now);
            if (animationTime < 0.0F || animationTime > EFFECT_END) continue;
            Basis basis = Basis.of(player);
            PlayerFxState state = PLAYER_STATES.get(player.getUUID());
            // Falls back to computing the anchor directly when no tick has stored a position yet,
            // for example on the first frame after the animation starts.
            Vec3 sword = state != null && state.currentSword != null ? state.currentSword : swordAnchor(basis, animationTime);

            // Uses |= rather than || so every helper runs even after an earlier one has written
            // vertices.
            wrote |= renderGoldenArea(player, animationTime, buffer, matrix, camera, now);
            wrote |= renderRisingLightOrbs(player, animationTime, buffer, matrix, camera, now);
            wrote |= renderSwordLight(player, animationTime, sword, basis, buffer, matrix, now);
            if (state != null) {
                wrote |= renderSwordTrail(state, buffer, matrix, now);
            }
        }

        // Called even when nothing was written, so the render state set in begin is always
        // restored before the pose is popped.
        finish(buffer, wrote);
        event.getPoseStack().popPose();
    }

    /**
     * Records sword trail points for one player; render reads and ages the same list.
     */
    private static void updateSwordTrail(PlayerFxState state, Vec3 sword, float animationTime, long now) {
        state.trimSword(now);
        // Before the sword starts moving the trail is emptied and the sample timer reset, so the
        // first point after 0.75 s is taken at once.
        if (animationTime < SWORD_MOVE_START) {
            state.swordPoints.clear();
            state.lastSwordSample = 0L;
            return;
        }
        // After the movement ends no new points are added; existing ones keep aging out through
        // trimSword.
        if (animationTime > SWORD_MOVE_END) return;
        // Throttles sampling so points are at least 18 ms apart regardless of how often this runs.
        if (now - state.lastSwordSample < SWORD_SAMPLE_INTERVAL) return;
        state.lastSwordSample = now;
        if (!state.swordPoints.isEmpty()) {
            TrailPoint last = state.swordPoints.get(state.swordPoints.size() - 1);
            // Skips a point closer than about 0.0028 blocks to the last one (squared threshold
            // 0.000008), which avoids zero-length segments while the sword is nearly still.
            if (last.position.distanceToSqr(sword) < 0.000008D) return;
        }
        // The list is capped at 34 points by discarding the oldest, bounding memory and draw cost
        // even if lifetime trimming has not caught up.
        state.swordPoints.add(new TrailPoint(sword, now));
        while (state.swordPoints.size() > 34) state.swordPoints.remove(0);
    }

    /**
     * Draws the ground disk, two layered glow orbs above it and drifting motes, all scaled by one
     * fade factor.
     */
    private static boolean renderGoldenArea(AbstractClientPlayer player,
                                            float animationTime,
                                            BufferBuilder buffer,
                                            Matrix4f matrix,
                                            Vec3 camera,
                                            long now) {
        // Fades in over 0.52 s from 1.46 s and out over 0.94 s from 17.995 s; at 1.72 s fadeIn is
        // smooth(0.5) = 0.5, so live is 0.5.
        float fadeIn = smooth(Mth.clamp((animationTime - 1.46F) / 0.52F, 0.0F, 1.0F));
        float fadeOut = 1.0F - smooth(Mth.clamp((animationTime - 17.995F) / 0.94F, 0.0F, 1.0F));
        float live = fadeIn * fadeOut;
        if (live <= 0.001F) return false;

        Vec3 center = player.position().add(0.0D, 0.032D, 0.0D);
        // A seed from the player's UUID keeps each player's mote layout stable between frames.
        long seed = player.getUUID().getMostSignificantBits() ^ player.getUUID().getLeastSignificantBits();
        // Wall time wraps every hour so the float seconds stay small enough to keep animation
        // precise.
        float time = (now % 3_600_000L) * 0.001F;
        // Breathing scale between 0.92 and 1.0.
        float pulse = 0.92F + 0.08F * pulse01(time * 1.55F);
        boolean wrote = false;

        wrote |= groundDisk(buffer, matrix, center, 5.65D * pulse, 42, 255, 190, 42, live * 0.155F);
        wrote |= kingsBattleOrb(buffer, matrix, center.add(0.0D, 0.28D, 0.0D), 3.90F * pulse, 255, 167, 14, live * 0.034F);
        wrote |= lightDomOrb(buffer, matrix, center.add(0.0D, 0.32D, 0.0D), 2.55F * pulse, 255, 220, 105, live * 0.042F);

        // Fewer motes when the camera is 96 blocks or more from the player.
        int motes = camera.distanceTo(center) < 96.0D ? 38 : 24;
        for (int i = 0; i < motes; i++) {
            float h0 = hash(seed, 21000 + i * 17);
            float h1 = hash(seed, 21100 + i * 19);
            float h2 = hash(seed, 21200 + i * 23);
            float h3 = hash(seed, 21300 + i * 29);
            double angle = h0 * ((float)Math.PI * 2.0F) + time * (0.020D + h3 * 0.015D);
            // The square root spreads motes evenly over the disk's area instead of bunching them
            // at the centre; radius ranges from 0.30 to 5.30.
            double radial = 0.30D + Math.sqrt(h1) * 5.00D;
            // A fractional phase from 0 to 1 that drives each mote's height and wraps back to the
            // ground; h0 offsets it so motes are out of step.
            double cycle = (time * (0.045D + h2 * 0.030D) + h0 * 8.0D) % 1.0D;
            Vec3 p = center.add(Math.cos(angle) * radial, 0.05D + cycle * (0.48D + h3 * 0.72D), Math.sin(angle) * radial);
            float blink = 0.32F + 0.68F * pulse01(time * (5.20F + h1 * 4.50F) + i * 0.51F);
            float size = 0.025F + h2 * 0.045F;
            // Each mote is a wider faint halo plus a smaller brighter disc; the halo's colour is
            // fixed while the core's green and blue vary per mote.
            wrote |= kingsBattleOrb(buffer, matrix, p, size * 1.65F, 255, 178, 24, live * blink * 0.14F);
            wrote |= lightDomOrb(buffer, matrix, p, size, 255, 235 + (int)(h0 * 20.0F),
                    145 + (int)(h1 * 75.0F), live * blink * 0.68F);
        }
        return wrote;
    }

    /**
     * Draws light orbs that rise from a ring around the player and loop back to the ground, each
     * with a bead trail below it and a flash at birth.
     */
    private static boolean renderRisingLightOrbs(AbstractClientPlayer player,
                                                 float animationTime,
                                                 BufferBuilder buffer,
                                                 Matrix4f matrix,
                                                 Vec3 camera,
                                                 long now) {
        float fadeIn = smooth(Mth.clamp((animationTime - ORBS_START) / 0.42F, 0.0F, 1.0F));
        float fadeOut = 1.0F - smooth(Mth.clamp((animationTime - 17.995F) / 0.94F, 0.0F, 1.0F));
        float live = fadeIn * fadeOut;
        if (live <= 0.001F) return false;

        Vec3 center = player.position().add(0.0D, 0.025D, 0.0D);
        double distance = camera.distanceTo(center);
        // Three detail levels by camera distance (under 105, under 210, beyond) set both orb count
        // and trail length.
        int detail = distance < 105.0D ? 3 : distance < 210.0D ? 2 : 1;
        int count = detail >= 3 ? 46 : detail == 2 ? 30 : 18;
        float time = (now % 3_600_000L) * 0.001F;
        long seed = player.getUUID().getMostSignificantBits() ^ player.getUUID().getLeastSignificantBits();
        boolean wrote = false;

        for (int i = 0; i < count; i++) {
            float h0 = hash(seed, 14000 + i * 17);
            float h1 = hash(seed, 14100 + i * 19);
            float h2 = hash(seed, 14200 + i * 23);
            float h3 = hash(seed, 14300 + i * 29);
            double angle = h0 * ((float)Math.PI * 2.0F) + time * (0.012D + h2 * 0.012D);
            // Radius spans about 0.95 to 4.99 blocks; the square root again keeps the spread even
            // over the area.
            double radial = 5.05D * Math.sqrt(0.035D + h1 * 0.94D);
            // Loop phase: the orb climbs as cycle goes from 0 to 1, then restarts at the bottom.
            double cycle = (time * (0.090D + h0 * 0.060D) + h2 * 8.0D) % 1.0D;
            double maxRise = 4.15D + h2 * 4.75D;
            double rise = 0.045D + cycle * maxRise;
            // Sideways wobble applied along the tangent direction, angle plus a quarter turn, so
            // the orb sways without changing its distance from the centre much.
            double sway = Math.sin(time * (0.65D + h1 * 0.48D) + i * 0.73D) * (0.035D + h3 * 0.055D);
            Vec3 p = center.add(
                    Math.cos(angle) * radial + Math.cos(angle + Math.PI / 2.0D) * sway,
                    rise,
                    Math.sin(angle) * radial + Math.sin(angle + Math.PI / 2.0D) * sway
            );
            float blink = 0.18F + 0.82F * pulse01(time * (7.00F + h1 * 8.00F) + i * 0.37F);
            float fade = 1.0F - (float)cycle * 0.30F;
            float size = (0.085F + h3 * 0.105F) * (0.84F + blink * 0.34F);
            float orbLive = live * blink * fade;

            // Three layers per orb: a wide warm halo, the tinted body and a small near-white core.
            wrote |= kingsBattleOrb(buffer, matrix, p, size * 1.90F, 255, 171, 16, orbLive * 0.140F);
            wrote |= lightDomOrb(buffer, matrix, p, size, 255, 224 + (int)(h0 * 28.0F),
                    102 + (int)(h1 * 92.0F), orbLive * 0.880F);
            wrote |= kingsBattleOrb(buffer, matrix, p, size * 0.36F, 255, 255, 238, orbLive * 0.940F);

            int trailCount = detail >= 3 ? 18 : detail == 2 ? 14 : 10;
            // Value from 0 to 4 that shifts which beads are left out.
            int gapOffset = (int)(h2 * 5.0F);
            double spacing = 0.105D + h3 * 0.040D;
            for (int j = 1; j <= trailCount; j++) {
                // Drops every fifth bead to leave gaps; with gapOffset 2, beads 3, 8, 13 and 18
                // are skipped.
                if ((j + gapOffset) % 5 == 0) continue;
                double beadRise = rise - j * spacing;
                // Stops once a bead would sit at or below ground level, so a freshly restarted orb
                // has a short trail.
                if (beadRise <= 0.035D) break;
                // Linear fade from near 1 at the first bead to near 0 at the last; the alpha below
                // squares it so the tail drops off faster.
                float trailFade = 1.0F - (float)j / (trailCount + 1);
                float noise = 0.78F + hash(seed ^ (i * 131L), 23000 + j * 37) * 0.34F;
                float beadSize = size * (0.115F + trailFade * 0.105F) * noise;
                // Beads reuse the orb's position with a slightly lagged sway phase, so the trail
                // curves behind the wobble.
                float beadAlpha = orbLive * trailFade * trailFade;
                double beadSway = Math.sin(time * (0.65D + h1 * 0.48D) + i * 0.73D - j * 0.060D) * (0.025D + h3 * 0.040D);
                Vec3 bead = center.add(
                        Math.cos(angle) * radial + Math.cos(angle + Math.PI / 2.0D) * beadSway,
                        beadRise,
                        Math.sin(angle) * radial + Math.sin(angle + Math.PI / 2.0D) * beadSway
                );
                wrote |= kingsBattleOrb(buffer, matrix, bead, beadSize * 1.70F, 255, 174, 20, beadAlpha * 0.130F);
                wrote |= lightDomOrb(buffer, matrix, bead, beadSize, 255, 230 + (int)(h0 * 22.0F),
                        126 + (int)(h1 * 92.0F), beadAlpha * 0.780F);
            }

            // During the first 13% of each loop a flash at the base shrinks and dims as the orb
            // leaves.
            if (cycle < 0.13D) {
                float birth = 1.0F - (float)(cycle / 0.13D);
                Vec3 base = center.add(Math.cos(angle) * radial, 0.075D, Math.sin(angle) * radial);
                wrote |= kingsBattleOrb(buffer, matrix, base, size * (1.30F + birth * 1.05F), 255, 177, 20, live * birth * 0.120F);
                wrote |= lightDomOrb(buffer, matrix, base, size * (0.56F + birth * 0.36F), 255, 246, 202, live * birth * 0.760F);
            }
        }
        return wrote;
    }

    /**
     * Draws a glow at the sword anchor plus twelve sparkles circling it in the body's horizontal
     * plane.
     */
    private static boolean renderSwordLight(AbstractClientPlayer player,
                                            float animationTime,
                                            Vec3 sword,
                                            Basis basis,
                                            BufferBuilder buffer,
                                            Matrix4f matrix,
                                            long now) {
        // Fades in over 0.34 s from 0.7 s and out over 0.85 s from 18.225 s, reaching zero exactly
        // at EFFECT_END.
        float fadeIn = smooth(Mth.clamp((animationTime - 0.7F) / 0.34F, 0.0F, 1.0F));
        float fadeOut = 1.0F - smooth(Mth.clamp((animationTime - 18.225F) / 0.85F, 0.0F, 1.0F));
        float live = fadeIn * fadeOut;
        if (live <= 0.001F) return false;

        // Uses only the UUID's low bits as the seed, unlike the other two layers.
        long seed = player.getUUID().getLeastSignificantBits();
        float time = (now % 3_600_000L) * 0.001F;
        float pulse = 0.84F + 0.16F * pulse01(time * 5.80F);
        boolean wrote = false;

        wrote |= kingsBattleOrb(buffer, matrix, sword, 0.82F * pulse, 255, 173, 18, live * 0.100F);
        wrote |= lightDomOrb(buffer, matrix, sword, 0.38F * pulse, 255, 236, 166, live * 0.620F);
        wrote |= kingsBattleOrb(buffer, matrix, sword, 0.14F * pulse, 255, 255, 240, live * 0.940F);
        for (int i = 0; i < 12; i++) {
            float h0 = hash(seed, 26000 + i * 17);
            float h1 = hash(seed, 26100 + i * 19);
            float h2 = hash(seed, 26200 + i * 23);
            // Sparkles are spaced evenly around the circle and rotate at per-sparkle speeds from
            // h2.
            double angle = i * ((float)Math.PI * 2.0F) / 12.0D + time * (0.42D + h2 * 0.30D);
            double radius = 0.18D + h0 * 0.30D;
            // The vertical offset (h1 - 0.40) * 0.50 places each sparkle between 0.2 below and 0.3
            // above the anchor.
            Vec3 p = sword.add(basis.right.scale(Math.cos(angle) * radius))
                    .add(0.0D, (h1 - 0.40D) * 0.50D, 0.0D)
                    .add(basis.forward.scale(Math.sin(angle) * radius));
            float blink = 0.36F + 0.64F * pulse01(time * (6.00F + h1 * 5.00F) + i);
            float size = 0.022F + h2 * 0.042F;
            wrote |= kingsBattleOrb(buffer, matrix, p, size * 1.55F, 255, 178, 24, live * blink * 0.140F);
            wrote |= lightDomOrb(buffer, matrix, p, size, 255, 242, 194, live * blink * 0.780F);
        }
        return wrote;
    }

    /**
     * Draws the recorded sword path as small glowing discs, fading with each point's age.
     */
    private static boolean renderSwordTrail(PlayerFxState state,
                                            BufferBuilder buffer,
                                            Matrix4f matrix,
                                            long now) {
        // Trims again because render can run several times between ticks and points must vanish at
        // their lifetime.
        state.trimSword(now);
        if (state.swordPoints.size() < 2) return false;
        boolean wrote = false;
        for (int i = 1; i < state.swordPoints.size(); i++) {
            TrailPoint previous = state.swordPoints.get(i - 1);
            TrailPoint current = state.swordPoints.get(i);
            // Brightness comes from the newer endpoint's age; at 410 ms of 820 the linear value is
            // 0.5, smooth keeps 0.5, and the taper below becomes 0.775.
            float currentLife = 1.0F - Mth.clamp((now - current.bornAtMillis) / (float)SWORD_TRAIL_LIFE, 0.0F, 1.0F);
            currentLife = smooth(currentLife);
            if (currentLife <= 0.001F) continue;
            // Three samples per segment at 1/3, 2/3 and 1 fill gaps between points; the sample at
            // 1 is the current point itself.
            for (int s = 0; s < 3; s++) {
                double t = (s + 1.0D) / 3.0D;
                Vec3 p = previous.position.lerp(current.position, t);
                float taper = 0.55F + 0.45F * currentLife;
                float size = (0.022F + s * 0.004F) * taper;
                wrote |= kingsBattleOrb(buffer, matrix, p, size * 1.65F, 255, 174, 20, currentLife * 0.130F);
                wrote |= lightDomOrb(buffer, matrix, p, size, 255, 239, 180, currentLife * 0.760F);
            }
        }
        return wrote;
    }

    /**
     * Converts the sampled local offset to world space using the player's body basis; after the
     * movement ends the sword holds at the last keyframe.
     */
    private static Vec3 swordAnchor(Basis basis, float animationTime) {
        LocalPoint point = animationTime <= SWORD_MOVE_END
                ? sampleSwordPath(animationTime)
                : SWORD_PATH[SWORD_PATH.length - 1];
        return basis.origin
                .add(basis.right.scale(point.right))
                .add(0.0D, point.up, 0.0D)
                .add(basis.forward.scale(point.forward));
    }

    /**
     * Finds the keyframe segment containing time and interpolates inside it; times before the
     * first keyframe return it unchanged.
     */
    private static LocalPoint sampleSwordPath(float time) {
        if (time <= SWORD_PATH[0].time) return SWORD_PATH[0];
        for (int i = 1; i < SWORD_PATH.length; i++) {
            LocalPoint previous = SWORD_PATH[i - 1];
            LocalPoint current = SWORD_PATH[i];
            if (time <= current.time) {
                // Normalised position within the segment; at 1.37 s, between keyframes at 1.22 and
                // 1.52, progress is 0.5. The max guards against a zero-length segment.
                float progress = Mth.clamp((time - previous.time) / Math.max(0.0001F, current.time - previous.time), 0.0F, 1.0F);
                // Neighbours are clamped to the array ends, so the first and last segments repeat
                // an endpoint instead of reading out of bounds.
                LocalPoint p0 = SWORD_PATH[Math.max(0, i - 2)];
                LocalPoint p1 = previous;
                LocalPoint p2 = current;
                LocalPoint p3 = SWORD_PATH[Math.min(SWORD_PATH.length - 1, i + 1)];
                return new LocalPoint(
                        catmull(p0.right, p1.right, p2.right, p3.right, progress),
                        catmull(p0.up, p1.up, p2.up, p3.up, progress),
                        catmull(p0.forward, p1.forward, p2.forward, p3.forward, progress),
                        time
                );
            }
        }
        // Reached only for times past the last keyframe.
        return SWORD_PATH[SWORD_PATH.length - 1];
    }

    /**
     * Uniform Catmull-Rom spline: returns p1 when the eased t is 0 and p2 when it is 1, so the
     * path passes through every keyframe.
     */
    private static double catmull(double p0, double p1, double p2, double p3, float progress) {
        // Easing progress first makes movement slow down into and out of each keyframe, because
        // smooth has zero slope at 0 and 1.
        double t = smooth(progress);
        double t2 = t * t;
        double t3 = t2 * t;
        return 0.5D * ((2.0D * p1)
                + (-p0 + p2) * t
                + (2.0D * p0 - 5.0D * p1 + 4.0D * p2 - p3) * t2
                + (-p0 + 3.0D * p1 - 3.0D * p2 + p3) * t3);
    }

    /**
     * Flat triangle fan at the centre's height; returns false without writing when the disk would
     * be invisible or tiny.
     */
    private static boolean groundDisk(BufferBuilder buffer,
                                      Matrix4f matrix,
                                      Vec3 center,
                                      double radius,
                                      int segments,
                                      int r,
                                      int g,
                                      int b,
                                      float alpha) {
        if (alpha <= 0.001F || radius <= 0.001D) return false;
        // Segment count is clamped to the range 16 to 42.
        int count = Math.min(42, Math.max(16, segments));
        for (int i = 0; i < count; i++) {
            double a0 = i * ((float)Math.PI * 2.0F) / count;
            double a1 = (i + 1.0D) * ((float)Math.PI * 2.0F) / count;
            Vec3 p0 = center.add(Math.cos(a0) * radius, 0.0D, Math.sin(a0) * radius);
            Vec3 p1 = center.add(Math.cos(a1) * radius, 0.0D, Math.sin(a1) * radius);
            // Full alpha at the centre and zero at the rim gives a radial gradient that blends
            // into the ground.
            triGradient(buffer, matrix, center, p0, p1, r, g, b, alpha, 0.0F, 0.0F);
        }
        return true;
    }

    /**
     * Camera-facing disc of 12 fan triangles with a gradient from opaque centre to transparent
     * rim.
     */
    private static boolean lightDomOrb(BufferBuilder buffer,
                                       Matrix4f matrix,
                                       Vec3 center,
                                       float size,
                                       int r,
                                       int g,
                                       int b,
                                       float alpha) {
        if (alpha <= 0.001F || size <= 0.001F) return false;
        // Reads the camera each call, so the disc faces the live camera position.
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        Vec3 view = camera.subtract(center);
        if (view.lengthSqr() < 1.0E-8D) view = new Vec3(0.0D, 0.0D, 1.0D);
        view = view.normalize();
        // The right axis is horizontal, perpendicular to the view; when looking straight up or
        // down the cross product vanishes and the world X axis is used instead.
        Vec3 right = view.cross(new Vec3(0.0D, 1.0D, 0.0D));
        // Fallback keeps the basis valid when the view is vertical.
        if (right.lengthSqr() < 1.0E-8D) right = new Vec3(1.0D, 0.0D, 0.0D);
        right = right.normalize();
        Vec3 up = right.cross(view).normalize();

        // Same construction as lightDomOrb; only the segment count differs.
        int segments = 12;
        for (int i = 0; i < segments; i++) {
            double a0 = i * ((float)Math.PI * 2.0F) / segments;
            double a1 = (i + 1.0D) * ((float)Math.PI * 2.0F) / segments;
            Vec3 p0 = center.add(right.scale(Math.cos(a0) * size)).add(up.scale(Math.sin(a0) * size));
            Vec3 p1 = center.add(right.scale(Math.cos(a1) * size)).add(up.scale(Math.sin(a1) * size));
            triGradient(buffer, matrix, center, p0, p1, r, g, b, alpha, 0.0F, 0.0F);
        }
        return true;
    }

    /**
     * Same camera-facing gradient disc as lightDomOrb but with 10 segments; used for halos and
     * cores.
     */
    private static boolean kingsBattleOrb(BufferBuilder buffer,
                                          Matrix4f matrix,
                                          Vec3 center,
                                          float size,
                                          int r,
                                          int g,
                                          int b,
                                          float alpha) {
        if (alpha <= 0.001F || size <= 0.001F) return false;
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        Vec3 view = camera.subtract(center);
        if (view.lengthSqr() < 1.0E-8D) view = new Vec3(0.0D, 0.0D, 1.0D);
        view = view.normalize();
        Vec3 right = view.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.lengthSqr() < 1.0E-8D) right = new Vec3(1.0D, 0.0D, 0.0D);
        right = right.normalize();
        Vec3 up = right.cross(view).normalize();

        // Fewer segments than lightDomOrb.
        int segments = 10;
        for (int i = 0; i < segments; i++) {
            double a0 = i * ((float)Math.PI * 2.0F) / segments;
            double a1 = (i + 1.0D) * ((float)Math.PI * 2.0F) / segments;
            Vec3 p0 = center.add(right.scale(Math.cos(a0) * size)).add(up.scale(Math.sin(a0) * size));
            Vec3 p1 = center.add(right.scale(Math.cos(a1) * size)).add(up.scale(Math.sin(a1) * size));
            triGradient(buffer, matrix, center, p0, p1, r, g, b, alpha, 0.0F, 0.0F);
        }
        return true;
    }

    /**
     * Sets additive-style blending and returns a triangle buffer with position and colour per
     * vertex; finish must follow to restore state.
     */
    private static BufferBuilder begin() {
        RenderSystem.enableBlend();
        // Colour is added on top of the scene scaled by source alpha, so overlapping glows
        // brighten rather than hide each other; alpha uses ordinary over-blending.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
        );
        // Culling is off because a fan's winding can face away from the camera.
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        // Depth test stays on so terrain hides the glow, but depth writes are off so translucent
        // discs do not block each other.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        return Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
    }

    /**
     * Uploads and draws the shared buffer when anything was written, then returns blend, cull and
     * depth-mask state to their defaults.
     */
    private static void finish(BufferBuilder buffer, boolean wrote) {
        if (wrote) {
            // An IllegalStateException from building or drawing is swallowed, so the state reset
            // below still runs.
            try {
                BufferUploader.drawWithShader(buffer.buildOrThrow());
            } catch (IllegalStateException ignored) {
            }
        }
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /**
     * Smoothstep on the clamped input; 0.25 maps to 0.15625 and 0.5 to 0.5.
     */
    private static float smooth(float value) {
        value = Mth.clamp(value, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Maps a sine wave onto the range 0 to 1.
     */
    private static float pulse01(float value) {
        return 0.5F + 0.5F * Mth.sin(value);
    }

    /**
     * Deterministic per-seed random value: the salt is spread by a multiply, then mixed with
     * xor-shifts and multiplies.
     */
    private static float hash(long seed, int salt) {
        long value = seed + salt * 0x9E3779B97F4A7C15L;
        value ^= (value >>> 30);
        value *= 0xBF58476D1CE4E5B9L;
        value ^= (value >>> 27);
        value *= 0x94D049BB133111EBL;
        value ^= (value >>> 31);
        // Keeps the low 24 bits and divides by 2^24, giving a value from 0 up to but excluding 1.
        return ((value & 0xFFFFFFL) / (float)0x1000000);
    }

    /**
     * Triangle with equal alpha at all three corners, via triGradient.
     */
    private static void tri(BufferBuilder buffer,
                            Matrix4f matrix,
                            Vec3 a,
                            Vec3 b,
                            Vec3 c,
                            int r,
                            int g,
                            int bl,
                            float alpha) {
        triGradient(buffer, matrix, a, b, c, r, g, bl, alpha, alpha, alpha);
    }

    /**
     * Emits three vertices sharing one colour but each with its own alpha; the TRIANGLES buffer
     * mode turns every three into one triangle.
     */
    private static void triGradient(BufferBuilder buffer,
                                    Matrix4f matrix,
                                    Vec3 a,
                                    Vec3 b,
                                    Vec3 c,
                                    int r,
                                    int g,
                                    int bl,
                                    float alphaA,
                                    float alphaB,
                                    float alphaC) {
        vertex(buffer, matrix, a, r, g, bl, alphaA);
        vertex(buffer, matrix, b, r, g, bl, alphaB);
        vertex(buffer, matrix, c, r, g, bl, alphaC);
    }

    /**
     * Writes one vertex through the pose matrix with colour channels clamped to 0..255.
     */
    private static void vertex(BufferBuilder buffer,
                               Matrix4f matrix,
                               Vec3 p,
                               int r,
                               int g,
                               int b,
                               float alpha) {
        // Alpha is converted to a byte and clamped, so values above 1 saturate and negatives
        // become transparent.
        int a = Mth.clamp((int)(alpha * 255.0F), 0, 255);
        buffer.addVertex(matrix, (float)p.x, (float)p.y, (float)p.z)
                .setColor(Mth.clamp(r, 0, 255), Mth.clamp(g, 0, 255), Mth.clamp(b, 0, 255), a);
    }

    /**
     * Horizontal frame built from the player's body yaw and feet position, used to place the sword
     * path and sparkles.
     */
    private static final class Basis {
        private final Vec3 origin;
        private final Vec3 forward;
        private final Vec3 right;

        private Basis(Vec3 origin, Vec3 forward, Vec3 right) {
            this.origin = origin;
            this.forward = forward;
            this.right = right;
        }

        /**
         * Uses body rotation, not head rotation, so the effect follows the torso.
         */
        private static Basis of(AbstractClientPlayer player) {
            // Converts degrees to radians.
            float yaw = player.yBodyRot * ((float)Math.PI / 180F);
            Vec3 forward = new Vec3(-Mth.sin(yaw), 0.0D, Mth.cos(yaw));
            if (forward.lengthSqr() < 1.0E-8D) forward = new Vec3(0.0D, 0.0D, 1.0D);
            forward = forward.normalize();
            // Horizontal perpendicular to forward; with yaw 0, forward is (0, 0, 1) and right is
            // (-1, 0, 0).
            Vec3 right = new Vec3(-forward.z, 0.0D, forward.x).normalize();
            return new Basis(player.position(), forward, right);
        }
    }

    /**
     * Body-relative offset plus the animation time it belongs to.
     */
    private static final class LocalPoint {
        private final double right;
        private final double up;
        private final double forward;
        private final float time;

        private LocalPoint(double right, double up, double forward, float time) {
            this.right = right;
            this.up = up;
            this.forward = forward;
            this.time = time;
        }
    }

    /**
     * A sampled sword position and the millisecond time it was recorded, used for aging.
     */
    private static final class TrailPoint {
        private final Vec3 position;
        private final long bornAtMillis;

        private TrailPoint(Vec3 position, long bornAtMillis) {
            this.position = position;
            this.bornAtMillis = bornAtMillis;
        }
    }

    /**
     * Trail points in recording order, oldest first, the last sampled sword position and the time
     * of the last sample.
     */
    private static final class PlayerFxState {
        private final List<TrailPoint> swordPoints = new ArrayList<>();
        private Vec3 currentSword;
        private long lastSwordSample;

        /**
         * Removes points older than SWORD_TRAIL_LIFE; called from both tick and render.
         */
        private void trimSword(long now) {
            swordPoints.removeIf(point -> now - point.bornAtMillis > SWORD_TRAIL_LIFE);
        }

        /**
         * Returns the state to empty so a restarted animation begins without an old trail or
         * position.
         */
        private void reset() {
            swordPoints.clear();
            currentSword = null;
            lastSwordSample = 0L;
        }
    }

    /**
     * Clock started by a network payload; animationTime derives the animation second from it.
     */
    private static final class PacketState {
        private final long startedAtMillis;
        private final long seed;

        private PacketState(long startedAtMillis, long seed) {
            this.startedAtMillis = startedAtMillis;
            this.seed = seed;
        }

        /**
         * Clock differences below zero are clamped to 0, so time never runs backwards.
         */
        private float animationTime(long now) {
            long elapsed = Math.max(0L, now - startedAtMillis);
            // Loops every 20.125 s; since EFFECT_END is 19.075 s, the last 1.05 s of each loop
            // draws nothing. Example: 21 000 ms elapsed gives 0.875 s.
            return (elapsed % 20125L) / 1000.0F;
        }
    }
}
