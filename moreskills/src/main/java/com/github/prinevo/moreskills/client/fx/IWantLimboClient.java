/*
 * Client side of a card room: it keeps the card list the server sends, lets the player open a card
 * by walking up to it or by an attack click aimed at it, and draws each card as a glowing
 * camera-facing panel. setRoom replaces the shared active flag and CARDS list from a room payload.
 * The tick handler reads them to pick a card and send an open request, and the render handler
 * reads them to draw. init registers both handlers on the NeoForge event bus. A shared time
 * counter drives every animation, and a 20-tick cooldown spaces out open requests.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.limbo.IWantLimboData;
import com.github.prinevo.moreskills.net.msg.IWantLimboOpenPayload;
import com.github.prinevo.moreskills.net.msg.IWantLimboRoomPayload;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import dev.architectury.networking.NetworkManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

public final class IWantLimboClient {
    /**
     * True only while the last room payload was active; both the tick and render handlers do
     * nothing without it.
     */
    private static boolean active;
    private static final List<IWantLimboRoomPayload.CardView> CARDS = new ArrayList<>();
    /**
     * Grows by 0.055 each client tick and is never reset, so card animation keeps running across
     * rooms.
     */
    private static float time;
    /**
     * Ticks left before another open request may be sent; it is set to 20 after each send and
     * counts down every tick, even while the room is inactive.
     */
    private static int openCooldown;

    private IWantLimboClient() {
    }

    public static void init() {
        NeoForge.EVENT_BUS.addListener(IWantLimboClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(IWantLimboClient::render);
    }

    /**
     * Clearing first means an inactive payload leaves no cards behind, and the next payload always
     * replaces the whole list.
     */
    public static void setRoom(IWantLimboRoomPayload payload) {
        active = payload.active();
        CARDS.clear();
        if (payload.active()) {
            CARDS.addAll(payload.cards());
        }
    }

    /**
     * The cooldown is counted down before the early returns, so it keeps draining while a screen
     * is open or no room is active.
     */
    private static void onClientTick(ClientTickEvent.Post event) {
        time += 0.055F;
        if (openCooldown > 0) {
            openCooldown--;
        }
        if (!active) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // No requests are sent while a screen is open, so clicks inside menus never open a card.
        if (minecraft.player == null || minecraft.screen != null) {
            return;
        }
        // Walking into a card opens it; otherwise an attack click on an aimed card does.
        int nearby = nearestCard(minecraft.player, 2.45D);
        // Walking up to a card takes priority; the return leaves any queued attack clicks
        // unconsumed until a later tick.
        if (nearby >= 0 && openCooldown <= 0) {
            openCooldown = 20;
            NetworkManager.sendToServer(new IWantLimboOpenPayload(nearby));
            return;
        }
        // Clicks that miss every card, or land while the cooldown runs, are used up and lost;
        // after a hit, the break leaves any remaining clicks queued.
        while (minecraft.options.keyAttack.consumeClick()) {
            int card = aimedCard(minecraft.player);
            if (card >= 0 && openCooldown <= 0) {
                openCooldown = 20;
                NetworkManager.sendToServer(new IWantLimboOpenPayload(card));
                break;
            }
        }
    }

    /**
     * Returns the id of the closest card within range, or -1 if none. Distances are measured from
     * a point at 55% of eye height and compared squared, so range 2.45 becomes 6.0025. On a tie,
     * the strict comparison keeps the earlier card.
     */
    private static int nearestCard(Player player, double range) {
        int best = -1;
        double bestDistance = range * range;
        Vec3 pos = player.position().add(0.0D, player.getEyeHeight() * 0.55D, 0.0D);
        for (IWantLimboRoomPayload.CardView card : CARDS) {
            Vec3 center = new Vec3(card.x(), card.y(), card.z());
            double distance = center.distanceToSqr(pos);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = card.id();
            }
        }
        return best;
    }

    /**
     * Projects each card centre onto the look ray. forward is the distance along the ray in blocks
     * and must be between 0.35 and 10, and miss is the sideways gap. A card 3 blocks ahead and 1.2
     * off the ray passes the 1.38 limit, while the same gap 6 blocks out fails the 1.0 limit. The
     * smallest miss wins, and 999 only seeds the search.
     */
    private static int aimedCard(Player player) {
        Vec3 eye = player.getEyePosition();
        // The ray is normalised so the dot product gives a distance in blocks.
        Vec3 look = player.getLookAngle().normalize();
        int best = -1;
        double bestScore = 999.0D;
        for (IWantLimboRoomPayload.CardView card : CARDS) {
            Vec3 center = new Vec3(card.x(), card.y(), card.z());
            Vec3 to = center.subtract(eye);
            double forward = to.dot(look);
            if (forward < 0.35D || forward > 10.0D) {
                continue;
            }
            // Distance from the card center to the look ray.
            Vec3 closest = eye.add(look.scale(forward));
            double miss = closest.distanceTo(center);
            double allowed = forward < 4.0D ? 1.38D : 1.0D;
            if (miss <= allowed && miss < bestScore) {
                bestScore = miss;
                best = card.id();
            }
        }
        return best;
    }

    /**
     * Sets the render state once for all cards at one stage of the frame, then puts back the
     * defaults for later rendering. Culling is off so each quad shows from both sides.
     */
    private static void render(RenderLevelStageEvent event) {
        if (!active || CARDS.isEmpty() || event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Camera camera = event.getCamera();
        PoseStack poseStack = event.getPoseStack();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        // Additive blending for the glow.
        RenderSystem.blendFuncSeparate(
                com.mojang.blaze3d.platform.GlStateManager.SourceFactor.SRC_ALPHA,
                com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE,
                com.mojang.blaze3d.platform.GlStateManager.SourceFactor.ONE,
                com.mojang.blaze3d.platform.GlStateManager.DestFactor.ZERO
        );
        // With the depth test off, cards show through terrain, and draw order alone decides which
        // layer covers which.
        RenderSystem.disableDepthTest();
        for (IWantLimboRoomPayload.CardView card : CARDS) {
            renderCard(poseStack, camera, card);
        }
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
    }

    /**
     * Builds every quad for one card into a single buffer and draws it once. focus is 1 within
     * 1.75 blocks of the eyes and 0 beyond 4.5, linear in between. At 3.125 blocks it is 0.5,
     * which slightly enlarges the card, raises it and strengthens the aura.
     */
    private static void renderCard(PoseStack poseStack, Camera camera, IWantLimboRoomPayload.CardView card) {
        Vec3 cam = camera.getPosition();
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        float focus = 0.0F;
        if (player != null) {
            double distance = new Vec3(card.x(), card.y(), card.z()).distanceTo(player.getEyePosition());
            focus = Mth.clamp((float) (1.0D - (distance - 1.75D) / 2.75D), 0.0F, 1.0F);
        }
        // Offsetting the phase by id keeps neighbouring cards from bobbing in step.
        float phase = time + card.id() * 0.91F;
        float drift = Mth.sin(phase * 0.62F) * 0.045F + focus * 0.035F;
        float roll = Mth.sin(phase * 0.38F) * 1.35F;
        float yawPulse = Mth.sin(phase * 0.31F) * 2.4F;
        poseStack.pushPose();
        // Positions are made relative to the camera, and drift adds a small vertical bob.
        poseStack.translate(card.x() - cam.x, card.y() - cam.y + drift, card.z() - cam.z);
        // Applying the camera rotation makes the card face the viewer, and the extra 180 degrees
        // turns it to face the right way, plus a small yaw wobble.
        poseStack.mulPose(camera.rotation());
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F + yawPulse));
        poseStack.mulPose(Axis.ZP.rotationDegrees(roll));
        Matrix4f matrix = poseStack.last().pose();
        // Unpacks 0xRRGGBB into 0–1 channels; GOLD 0xFFD66A gives r 1.0, g 0.839, b 0.416.
        int color = color(card.rarity());
        float r = ((color >> 16) & 0xFF) / 255.0F;
        float g = ((color >> 8) & 0xFF) / 255.0F;
        float b = (color & 0xFF) / 255.0F;
        // Swings between 0.64 and 1.0 and scales the outer aura and the spark alpha.
        float pulse = 0.82F + 0.18F * Mth.sin(time * 1.2F + card.id() * 0.7F);
        // Half-extents: every quad spans -w..w and -h..h, and at full focus the card is 1.78 wide
        // and 2.64 tall.
        float w = 0.82F + focus * 0.07F;
        float h = 1.22F + focus * 0.10F;
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        addAura(buffer, matrix, w, h, r, g, b, 0.18F + focus * 0.16F, pulse);
        // Layers in draw order: a dark backing, an inset inner panel, a header band in the rarity
        // colour, then three fading bars that get narrower.
        addQuad(buffer, matrix, -w, -h, 0.0F, w, h, 0.0F, 0.010F, 0.009F, 0.017F, 0.96F);
        addQuad(buffer, matrix, -w + 0.045F, -h + 0.045F, -0.012F, w - 0.045F, h - 0.045F, -0.012F, 0.030F, 0.022F, 0.042F, 0.95F);
        addQuad(buffer, matrix, -w + 0.055F, h - 0.28F, -0.025F, w - 0.055F, h - 0.055F, -0.025F, r, g, b, 0.97F);
        addQuad(buffer, matrix, -w + 0.15F, -h + 0.23F, -0.030F, w - 0.15F, -h + 0.26F, -0.030F, r, g, b, 0.34F);
        addQuad(buffer, matrix, -w + 0.23F, -h + 0.47F, -0.030F, w - 0.23F, -h + 0.50F, -0.030F, r, g, b, 0.25F);
        addQuad(buffer, matrix, -w + 0.31F, -h + 0.71F, -0.030F, w - 0.31F, -h + 0.74F, -0.030F, r, g, b, 0.18F);
        // Orbiting sparks around the card.
        for (int i = 0; i < 16; i++) {
            // The 16 sparks are spaced 0.392 rad apart, close to one full turn in total. y uses a
            // slightly faster frequency, so the path drifts off a plain ellipse.
            float a = phase * 0.34F + i * 0.392F;
            float radiusX = w + 0.22F + Mth.sin(a * 0.9F) * 0.035F;
            float radiusY = h + 0.20F + Mth.cos(a * 0.7F) * 0.035F;
            float x = Mth.cos(a) * radiusX;
            float y = Mth.sin(a * 1.08F) * radiusY;
            float size = 0.025F + focus * 0.018F;
            addQuad(buffer, matrix, x - size, y - size, -0.060F, x + size, y + size, -0.060F, r, g, b, 0.18F + pulse * 0.08F);
        }
        safeDraw(buffer);
        poseStack.popPose();
    }

    /**
     * Two halos behind the card: an outer one 0.30 beyond the edges whose alpha follows pulse, and
     * an inner one 0.12 beyond at a steady 52% of a.
     */
    private static void addAura(BufferBuilder buffer, Matrix4f matrix, float w, float h, float r, float g, float b, float a, float pulse) {
        addQuad(buffer, matrix, -w - 0.30F, -h - 0.30F, 0.050F, w + 0.30F, h + 0.30F, 0.050F, r, g, b, a * pulse);
        addQuad(buffer, matrix, -w - 0.12F, -h - 0.12F, 0.035F, w + 0.12F, h + 0.12F, 0.035F, r, g, b, a * 0.52F);
    }

    /**
     * Axis-aligned rectangle from (x1,y1) to (x2,y2). z1 goes with the y1 corners and z2 with the
     * y2 corners, and the corners are emitted in order around the edge as QUADS mode expects.
     */
    private static void addQuad(BufferBuilder buffer, Matrix4f matrix,
                                float x1, float y1, float z1, float x2, float y2, float z2,
                                float r, float g, float b, float a) {
        buffer.addVertex(matrix, x1, y1, z1).setColor(r, g, b, a);
        buffer.addVertex(matrix, x1, y2, z2).setColor(r, g, b, a);
        buffer.addVertex(matrix, x2, y2, z2).setColor(r, g, b, a);
        buffer.addVertex(matrix, x2, y1, z1).setColor(r, g, b, a);
    }

    /**
     * The switch has no default, so a new rarity must get a case here.
     */
    private static int color(IWantLimboData.Rarity rarity) {
        return switch (rarity) {
            case BRONZE -> 0xC47B3A;
            case SILVER -> 0xCAD7E8;
            case GOLD -> 0xFFD66A;
        };
    }

    /**
     * If building the buffer throws IllegalStateException, that card is not drawn, and render
     * still restores the GL state afterwards.
     */
    private static void safeDraw(BufferBuilder buffer) {
        try {
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        } catch (IllegalStateException ignored) {
        }
    }
}
