// Stand-in for Minecraft's LevelRenderer (net.minecraft.client.renderer): draws the client level for a frame (counted in
// standin.render.Frame, nothing shown). renderLevel: the fog colour (white, as no sky colour is computed, then the dimension's
// special effects' brightness-dependent fog colour, then NeoForge's ViewportEvent.ComputeFogColor), the sky fog
// (ViewportEvent.RenderFog), the sky (the effects' renderSky), the terrain fog, and NeoForge's RenderLevelStageEvent at each
// stage in order, with the entities drawn before AFTER_ENTITIES: each one in the camera's frustum that has a renderer, but the
// camera's own entity unless the camera is detached. No blocks, particles or weather are drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import standin.render.Frame;

public class LevelRenderer {
    private final Minecraft minecraft;
    private int ticks;

    public LevelRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    public void tick() { ticks++; }

    public void renderLevel(DeltaTracker deltaTracker, Camera camera, Matrix4f view, Matrix4f projection) {
        Frame frame = Frame.current();
        ClientLevel level = minecraft.level;
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        DimensionSpecialEffects effects = level.effects();
        Vec3 pos = camera.getPosition();
        float distance = minecraft.options.getEffectiveRenderDistance() * 16;

        // Starts from white, unlike Minecraft, which derives the fog colour from the sky, biome
        // and time of day first.
        Vec3 fog = new Vec3(1.0, 1.0, 1.0);
        if (effects != null) fog = effects.getBrightnessDependentFogColor(fog, 1.0F);
        ViewportEvent.ComputeFogColor color = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(camera, partialTick, (float) fog.x, (float) fog.y, (float) fog.z));
        frame.fogRed = color.getRed();
        frame.fogGreen = color.getGreen();
        frame.fogBlue = color.getBlue();
        Runnable skyFog = () -> NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(FogRenderer.FogMode.FOG_SKY, camera, partialTick, 0.0F, distance));
        skyFog.run();
        if (effects != null) {
            int before = frame.vertices;
            // A false return draws nothing more here, where Minecraft then draws its own sky.
            effects.renderSky(level, ticks, partialTick, view, camera, projection, effects.isFoggyAt(Mth.floor(pos.x), Mth.floor(pos.z)), skyFog);
            frame.sky = level.dimensionType().effectsLocation().toString();
            frame.skyVertices = frame.vertices - before;
        }
        // Stages are posted back to back in enum order; in Minecraft each follows the geometry it
        // names.
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) renderEntities(camera, view, projection, partialTick);
            stage(stage, view, deltaTracker, camera);
            if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(FogRenderer.FogMode.FOG_TERRAIN,
                    camera, partialTick, distance - Mth.clamp(distance / 10.0F, 4.0F, 64.0F), distance));
        }
    }

    private void renderEntities(Camera camera, Matrix4f view, Matrix4f projection, float partialTick) {
        Frame frame = Frame.current();
        Vec3 pos = camera.getPosition();
        Frustum frustum = new Frustum(view, projection);
        frustum.prepare(pos.x, pos.y, pos.z);
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        dispatcher.prepare(camera);
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        PoseStack poseStack = new PoseStack();
        poseStack.mulPose(view);
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            // Unlike Minecraft, a sleeping camera entity is still skipped in first person.
            if (entity == camera.getEntity() && !camera.isDetached()) continue;
            if (!dispatcher.shouldRender(entity, frustum, pos.x, pos.y, pos.z)) continue;
            int before = frame.vertices;
            dispatcher.render(entity, Mth.lerp(partialTick, entity.xOld, entity.getX()) - pos.x, Mth.lerp(partialTick, entity.yOld, entity.getY()) - pos.y,
                    Mth.lerp(partialTick, entity.zOld, entity.getZ()) - pos.z, Mth.lerp(partialTick, entity.yRotO, entity.getYRot()), partialTick,
                    poseStack, buffers, dispatcher.getPackedLightCoords(entity, partialTick));
            frame.entityVertices.merge(EntityType.getKey(entity.getType()).toString(), frame.vertices - before, Integer::sum);
        }
        buffers.endBatch();
    }

    private void stage(RenderLevelStageEvent.Stage stage, Matrix4f view, DeltaTracker deltaTracker, Camera camera) {
        Frame frame = Frame.current();
        int before = frame.vertices;
        PoseStack poseStack = new PoseStack();
        poseStack.mulPose(view);
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, deltaTracker, camera, ticks));
        frame.stageVertices += frame.vertices - before;
    }
}
