/*
 * Overrides the camera after vanilla setup whenever a cutscene supplies a pose. Ewigkeit is
 * checked first, then Phainon, then the Ronova presentation; the first non-null pose wins and the
 * later sources are not queried. With no pose at all, the vanilla camera is left untouched.
 */
package com.github.prinevo.moreskills.mixin.client;

import com.github.prinevo.moreskills.client.fx.RonovaFilm;
import com.github.prinevo.moreskills.client.fx.RonovaPresentation;
import com.github.prinevo.moreskills.client.fx.ewigkeit.EwigkeitCutscene;
import com.github.prinevo.moreskills.client.fx.ewigkeit.EwigkeitFilm;
import com.github.prinevo.moreskills.client.fx.phainon.PhainonCutscene;
import com.github.prinevo.moreskills.client.fx.phainon.PhainonFilm;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class EwigkeitCameraMixin {
    /**
     * Shadowed so the override can force the camera into detached, third-person mode, which
     * decides whether the viewed entity itself is drawn.
     */
    @Shadow
    private boolean detached;

    @Shadow
    protected abstract void setPosition(double x, double y, double z);

    @Shadow
    protected abstract void setRotation(float yRot, float xRot);

    @Inject(
            method = "setup",
            at = @At("TAIL")
    )
    private void ewigkeit$film(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTicks, CallbackInfo callback) {
        // Each pose is sampled with this frame's partialTicks.
        EwigkeitFilm.Pose pose = EwigkeitCutscene.pose(partialTicks);
        if (pose == null) {
            PhainonFilm.Pose phainon = PhainonCutscene.pose(partialTicks);
            if (phainon == null) {
                RonovaFilm.Pose ronova = RonovaPresentation.pose(partialTicks);
                if (ronova == null) return;
                this.detached = true;
                // In all three branches rotation is set before position, the same order vanilla
                // setup uses. The position is placed at the pose's absolute coordinates, not
                // offset from the entity.
                setRotation(ronova.yaw(), ronova.pitch());
                setPosition(ronova.x(), ronova.y(), ronova.z());
                return;
            }
            this.detached = true;
            setRotation(phainon.yaw(), phainon.pitch());
            setPosition(phainon.x(), phainon.y(), phainon.z());
            return;
        }
        this.detached = true;
        setRotation(pose.yaw(), pose.pitch());
        setPosition(pose.x(), pose.y(), pose.z());
    }
}
