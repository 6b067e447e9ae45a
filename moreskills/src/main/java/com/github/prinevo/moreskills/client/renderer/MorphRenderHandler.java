/*
 * Replaces a player's normal rendering with a client-only entity of the player's morph type.
 * onRenderPlayerPre asks MorphClientState for the type, reuses or creates one dummy entity per
 * player UUID, copies the player's interpolated position, rotation, pose and animation state onto
 * it through copyPlayerState, draws it at the event's pose stack, and cancels the event so the
 * player model is not drawn.
 */
package com.github.prinevo.moreskills.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

public final class MorphRenderHandler {
    /**
     * Reusing one dummy per player across frames keeps its animation state continuous; entries are
     * removed when the player has no morph.
     */
    private static final Map<UUID, Entity> CACHE = new HashMap<>();

    private MorphRenderHandler() {
    }

    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        EntityType<?> type = MorphClientState.getMorphType(player.getUUID());

        // With no morph, the cached dummy is dropped and the event is left alone, so the player is
        // drawn normally.
        if (type == null || type == EntityType.PLAYER) {
            CACHE.remove(player.getUUID());
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Without a level no dummy can be created; the event is not cancelled, so the player still
        // appears.
        if (minecraft.level == null) {
            return;
        }

        Entity morph = CACHE.get(player.getUUID());
        // The dummy is rebuilt when missing, when the morph type has changed, or when the client
        // level is a different one, since an entity stays tied to the level it was created in.
        if (morph == null || morph.getType() != type || morph.level() != minecraft.level) {
            morph = type.create(minecraft.level);
            if (morph == null) {
                return;
            }

            // Physics, gravity and AI are turned off so the dummy never moves or acts on its own
            // between frames.
            morph.noPhysics = true;
            morph.setNoGravity(true);

            if (morph instanceof Mob mob) {
                mob.setNoAi(true);
            }

            CACHE.put(player.getUUID(), morph);
        }

        float partialTick = event.getPartialTick();
        copyPlayerState(player, morph, partialTick);

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource buffer = event.getMultiBufferSource();
        int packedLight = event.getPackedLight();

        poseStack.pushPose();

        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        float headYaw = Mth.rotLerp(partialTick, player.yHeadRotO, player.yHeadRot);
        // The event's pose stack is already positioned at the player, so the dummy is drawn at a
        // zero offset, with the interpolated head yaw as its yaw.
        dispatcher.render(
                morph,
                0.0D,
                0.0D,
                0.0D,
                headYaw,
                partialTick,
                poseStack,
                buffer,
                packedLight
        );

        poseStack.popPose();
        // Cancelling stops the player's own model from being drawn on top of the morph.
        event.setCanceled(true);
    }

    /**
     * Each position is interpolated by partialTick, and both the current and previous values are
     * set to the result, so the renderer's own interpolation lands exactly on it. Example: xo 10,
     * x 12 and partialTick 0.25 give 10.5.
     */
    private static void copyPlayerState(Player player, Entity morph, float partialTick) {
        double x = Mth.lerp(partialTick, player.xo, player.getX());
        double y = Mth.lerp(partialTick, player.yo, player.getY());
        double z = Mth.lerp(partialTick, player.zo, player.getZ());

        float headYaw = Mth.rotLerp(partialTick, player.yHeadRotO, player.yHeadRot);
        float pitch = Mth.rotLerp(partialTick, player.xRotO, player.getXRot());

        // Copying tickCount keeps tick-driven animations of the morph in step with the player.
        morph.tickCount = player.tickCount;
        morph.setPos(x, y, z);
        morph.xo = x;
        morph.yo = y;
        morph.zo = z;

        // Entity yaw, body yaw and head yaw all take the player's head yaw, so the morph faces
        // where the player looks.
        morph.setYRot(headYaw);
        morph.yRotO = headYaw;
        morph.setXRot(pitch);
        morph.xRotO = pitch;
        morph.setYHeadRot(headYaw);
        morph.setOnGround(player.onGround());
        morph.setDeltaMovement(player.getDeltaMovement());
        morph.hurtMarked = false;
        morph.setInvisible(false);
        morph.setPose(player.getPose());
        morph.noPhysics = true;
        morph.setNoGravity(true);

        if (morph instanceof LivingEntity living) {
            living.yHeadRot = headYaw;
            living.yHeadRotO = headYaw;
            living.yBodyRot = headYaw;
            living.yBodyRotO = headYaw;
            living.setYHeadRot(headYaw);
            living.setYRot(headYaw);
            living.yRotO = headYaw;
            living.setXRot(pitch);
            living.xRotO = pitch;
            living.setOnGround(player.onGround());
            // Health is kept at 1 or above and deathTime at 0, so the dummy is never drawn in a
            // death or dying pose.
            living.setHealth(Math.max(1.0F, living.getMaxHealth()));
            living.hurtTime = player.hurtTime;
            living.deathTime = 0;
            living.swinging = player.swinging;
            living.swingTime = player.swingTime;
            living.attackAnim = player.attackAnim;
            living.oAttackAnim = player.attackAnim;
            // Writing P and S for the player's walk position and speed: the first update sets the
            // dummy's speed to P − S − its own position, moving its position to P − S. setSpeed
            // then loads the player's previous speed so it becomes the old speed, and the second
            // update sets the speed to S and the position to P. The dummy ends up matching the
            // player's walk cycle exactly.
            living.walkAnimation.update(player.walkAnimation.position() - player.walkAnimation.speed()
                    - living.walkAnimation.position(), 1.0F);
            living.walkAnimation.setSpeed(player.walkAnimation.speed(0.0F));
            living.walkAnimation.update(player.walkAnimation.speed(), 1.0F);
        }

        if (morph instanceof Mob mob) {
            mob.setNoAi(true);
            // Clearing the target leaves the dummy mob with no combat state.
            mob.setTarget(null);
        }
    }
}
