/*
 * Renders short-lived black-hole effects on the client: each hole is stored by UUID with a world
 * center, a radius and a lifetime in ticks, aged once per client tick, and dropped when its age
 * passes its duration. Every frame after particles, the hole nearest the camera drives a
 * screen-space post effect; its center, strength and time uniforms are written by reflection into
 * the loaded post chain. Every hole is then drawn as additive geometry around an opaque black
 * sphere. Order matters: outer translucent layers go first, then the depth-writing core, then
 * layers that the core's depth hides wherever they pass behind it. The post effect is loaded on
 * add and shut down once its timer has run out and no hole remains, and add also hands the
 * duration to AsmodaySpaceClient, which is ticked and rendered from here.
 */
package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class AsmodayBlackHoleClient {
    /**
     * Live holes keyed by id; adding an id already present replaces that hole and restarts its age
     * at zero. ConcurrentHashMap lets add run while the tick or render loop is iterating, and its
     * values iterator supports the remove used on expiry.
     */
    private static final Map<UUID, ClientBlackHole> BLACK_HOLES = new ConcurrentHashMap<>();

    /**
     * Post chain loaded through GameRenderer.loadEffect when a hole is added; uploadPostUniforms
     * writes uniforms named Center, Strength and Time into its passes.
     */
    private static final ResourceLocation POST_SHADER =
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "shaders/post/asmoday_black_hole_post.json");

    /**
     * Set only when enablePostShader itself loads the effect, and cleared on load failure or
     * shutdown; onClientTick shuts the effect down only while this is true.
     */
    private static boolean postActive;
    /**
     * Ticks left before the post effect may be turned off; raised to the largest duration
     * requested and counted down by onClientTick.
     */
    private static int postTime;
    /**
     * Screen-space center of the nearest hole, 0.5 being the middle, limited to -0.35..1.35 by
     * updatePostShaderTarget.
     */
    private static float shaderX = 0.5F;
    private static float shaderY = 0.5F;
    /**
     * Distortion amount sent to the shader: 0 with no hole in front of the camera, at most 2.05.
     */
    private static float shaderStrength = 0.0F;
    /**
     * Shared animation clock for the uniforms and all geometry, advanced 0.12 per client tick
     * whether or not a hole exists (12.0 after 100 ticks).
     */
    private static float shaderTime = 0.0F;

    private AsmodayBlackHoleClient() {
    }

    /**
     * Registers or replaces a hole; radius becomes the scale of all its geometry, and duration in
     * ticks also extends the space overlay and the post effect.
     */
    public static void add(UUID id, double x, double y, double z, float radius, int duration) {
        BLACK_HOLES.put(id, new ClientBlackHole(id, new Vec3(x, y, z), radius, duration));
        AsmodaySpaceClient.enable(duration);
        enablePostShader(duration);
    }

    public static void registerShaders(RegisterShadersEvent event) {
        // The post effect is loaded through GameRenderer.loadEffect, not through RegisterShadersEvent.
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        // Ages each hole by one tick and removes it once age exceeds duration, so with duration 3
        // the hole is drawn at ages 0 to 3 and removed on the fourth tick.
        Iterator<ClientBlackHole> iterator = BLACK_HOLES.values().iterator();
        while (iterator.hasNext()) {
            ClientBlackHole hole = iterator.next();
            hole.age++;
            if (hole.age > hole.duration) {
                iterator.remove();
            }
        }

        AsmodaySpaceClient.onClientTick(event);

        // Grows without bound; sine-based animation consumes it, so only its phase matters
        // visually.
        shaderTime += 0.12F;

        // The decrement and the shutdown never fall on the same tick: once postTime reaches 0, a
        // later tick shuts the effect down only if no hole is left and this class loaded it, so
        // the effect outlives its timer while holes remain.
        if (postTime > 0) {
            postTime--;
        } else if (postActive && BLACK_HOLES.isEmpty()) {
            disablePostShader();
        }
    }

    public static void render(RenderLevelStageEvent event) {
        // Called for every render stage; acting only at AFTER_PARTICLES draws the holes over the
        // finished world and particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // With no hole nothing is drawn and no uniforms are uploaded this frame.
        if (minecraft.level == null || minecraft.player == null || BLACK_HOLES.isEmpty()) {
            return;
        }

        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 cam = camera.getPosition();
        PoseStack poseStack = event.getPoseStack();
        // Fraction of the current tick, added to each hole's integer age so growth and fading stay
        // smooth between ticks.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        // Recomputed every frame from the current camera, before any hole geometry is drawn.
        updatePostShaderTarget(minecraft, camera, partialTick);

        AsmodaySpaceClient.render(poseStack, camera);

        // Shared setup for all holes; renderHole sets its own blend function and depth-write state
        // per layer.
        RenderSystem.enableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        for (ClientBlackHole hole : BLACK_HOLES.values()) {
            renderHole(poseStack, cam, camera, hole, partialTick);
        }

        // Returns blend, depth writes and culling to their default state so later rendering does
        // not inherit the additive, non-culled setup.
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    private static void updatePostShaderTarget(Minecraft minecraft, Camera camera, float partialTick) {
        // Only the hole closest to the camera drives the post effect; on equal distances the first
        // one iterated is kept.
        ClientBlackHole best = null;
        double bestDistance = Double.MAX_VALUE;

        for (ClientBlackHole hole : BLACK_HOLES.values()) {
            double distance = camera.getPosition().distanceTo(hole.center);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = hole;
            }
        }

        // With no hole, strength 0 is still uploaded so the shader stops distorting.
        if (best == null) {
            shaderStrength = 0.0F;
            uploadPostUniforms();
            return;
        }

        // Moves the hole center into view space: the camera-relative offset is rotated by the
        // inverse camera rotation, after which the code treats -Z as straight ahead.
        Vec3 rel = best.center.subtract(camera.getPosition());
        Vector3f view = new Vector3f((float) rel.x, (float) rel.y, (float) rel.z);
        Quaternionf inverse = new Quaternionf(camera.rotation()).conjugate();
        view.rotate(inverse);

        float z = -view.z;
        // A hole behind the camera, or within 0.05 of it in depth, would be divided by a zero or
        // negative depth below, so the effect is switched off instead.
        if (z <= 0.05F) {
            shaderStrength = 0.0F;
            uploadPostUniforms();
            return;
        }

        // Clamped to at least 1 so a zero-sized window cannot make the aspect ratio divide by
        // zero.
        int width = Math.max(1, minecraft.getWindow().getWidth());
        int height = Math.max(1, minecraft.getWindow().getHeight());
        float aspect = width / (float) height;

        // Falls back to 70 degrees if reading the FOV option throws.
        float fov = 70.0F;
        try {
            fov = ((Integer) minecraft.options.fov().get()).floatValue();
        } catch (Exception ignored) {
        }

        // Half-angle tangent for a standard perspective projection; for 70 degrees it is about
        // 0.700.
        float tan = (float) Math.tan(Math.toRadians(fov * 0.5F));

        // Projects onto 0..1 screen coordinates: with a 1920x1080 window (aspect 1.778) and view
        // (1, 0.5, -5), sx = 0.5 + 0.2 / 1.245 * 0.5 ≈ 0.580, and since sy subtracts, up in view
        // gives sy = 0.5 - 0.1 / 0.700 * 0.5 ≈ 0.429.
        float sx = 0.5F + (view.x / z) / (tan * aspect) * 0.5F;
        float sy = 0.5F - (view.y / z) / tan * 0.5F;

        // Limits the center to 0.35 beyond either screen edge, so a hole just outside the view
        // still has a finite center.
        shaderX = Mth.clamp(sx, -0.35F, 1.35F);
        shaderY = Mth.clamp(sy, -0.35F, 1.35F);

        float distance = (float) bestDistance;
        // near rises as the camera approaches the center and edge peaks on the radius; for radius
        // 4 at distance 6, near = 1 - 6/9.4 ≈ 0.362 and edge = 1 - 2/6.6 ≈ 0.697.
        float near = Mth.clamp(1.0F - distance / (best.radius * 2.35F), 0.0F, 1.0F);
        float edge = Mth.clamp(1.0F - Math.abs(distance - best.radius) / (best.radius * 1.65F), 0.0F, 1.0F);
        // Fades the distortion over the last 30 ticks: duration 200 at age 185 gives 15/30 = 0.5.
        float lifeFade = Math.min(1.0F, Math.max(0.0F, (best.duration - (best.age + partialTick)) / 30.0F));

        // Continuing the example with full life: 0.362² × 1.85 + 0.697 × 0.46 ≈ 0.242 + 0.321 ≈
        // 0.563.
        shaderStrength = Mth.clamp((near * near * 1.85F + edge * 0.46F) * lifeFade, 0.0F, 2.05F);
        uploadPostUniforms();
    }

    private static void renderHole(
            PoseStack poseStack,
            Vec3 cam,
            Camera camera,
            ClientBlackHole hole,
            float partialTick
    ) {
        // Geometry is placed relative to the camera and scaled by the hole radius, so every size
        // constant below is in multiples of it; the core radius 0.742 becomes about 2.97 blocks
        // for a radius-4 hole once fully grown.
        poseStack.pushPose();
        poseStack.translate(hole.center.x - cam.x, hole.center.y - cam.y, hole.center.z - cam.z);

        float age = hole.age + partialTick;
        // Grows from nothing to full size over 14 ticks (age 7 gives half size) and fades over the
        // last 26 (duration 200 at age 187 gives 13/26 = 0.5).
        float grow = Math.min(1.0F, age / 14.0F);
        float fade = Math.min(1.0F, Math.max(0.0F, (hole.duration - age) / 26.0F));
        float radius = hole.radius * grow;
        float time = shaderTime;
        // Brightness pulse swinging between 0.86 and 1.0.
        float pulse = 0.93F + 0.07F * (float) Math.sin(time * 2.5F);
        // Computed per hole so the condensed disk always faces the viewer.
        float yDiskYaw = horizontalYawToCamera(camera.getPosition(), hole.center);

        poseStack.scale(radius, radius, radius);

        Matrix4f matrix = poseStack.last().pose();

        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.enableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        // Color is additive (source × alpha added to what is there) while alpha writes the source
        // alpha; with depth writes off the translucent layers never hide one another, but depth
        // testing still lets terrain in front hide them.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ZERO
        );

        // Layer 1: outside-only energy. Drawn before the black sphere so it cannot hide the hole.
        renderSpawnShell(matrix, age, fade, time);
        renderOuterGlow(matrix, time, fade);
        renderDistantWarpedDust(matrix, time, fade);
        renderAccretionVolume(matrix, time, fade, pulse, false);
        renderPhotonHalo(matrix, time, fade, pulse, false);
        renderLensedWall(matrix, time, fade, false);
        renderInnerFilaments(matrix, time, fade, false);

        // The black core is drawn opaque with depth writes on, so anything drawn afterwards behind
        // it fails the depth test and only shows around its silhouette.
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);

        renderBlackSphere(matrix, 0.742F);

        // Restores the additive translucent state for the layers drawn after the core.
        RenderSystem.enableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ZERO
        );

        // Layer 2: drawn after the opaque core, so it only shows outside it.
        renderAccretionVolume(matrix, time, fade, pulse, true);
        // Condensed hot ring fused into the horizon, turned to face the player.
        renderCondensedYDisk(matrix, time, fade, pulse, false, yDiskYaw);
        // The front variant adds more, brighter and thicker tubes on top of the back variant drawn
        // just before.
        renderCondensedYDisk(matrix, time, fade, pulse, true, yDiskYaw);
        renderPhotonHalo(matrix, time, fade, pulse, true);
        renderLensedWall(matrix, time, fade, true);
        renderInnerFilaments(matrix, time, fade, true);
        // These last three have no back/front split and are drawn only after the core.
        renderEquatorialLightning(matrix, time, fade);
        renderPolarSpewer(matrix, time, fade);
        renderOuterRedDust(matrix, time, fade);

        poseStack.popPose();
    }

    private static float horizontalYawToCamera(Vec3 camera, Vec3 center) {
        // Returns atan2(-dx, dz); with the camera at +X (dx = 1, dz = 0) the yaw is -π/2, which in
        // yDiskVertex maps the disk's depth axis onto +X, toward the camera; with the camera at +Z
        // the yaw is 0 and nothing rotates.
        double dx = camera.x - center.x;
        double dz = camera.z - center.z;
        // With the camera directly above or below the center the direction is undefined, so a
        // fixed yaw of 0 is used.
        if (Math.abs(dx) < 0.00001D && Math.abs(dz) < 0.00001D) {
            return 0.0F;
        }
        return (float) Math.atan2(-dx, dz);
    }

    private static void renderSpawnShell(Matrix4f matrix, float age, float fade, float time) {
        // Only during the first 24 ticks; at age 12, t = 0.5, giving alpha 0.09 × fade and radius
        // 1.925.
        if (age > 24.0F) {
            return;
        }
        float t = Mth.clamp(age / 24.0F, 0.0F, 1.0F);
        float alpha = (1.0F - t) * 0.18F * fade;
        float radius = 0.90F + t * 2.05F;
        renderGlowSphere(matrix, radius, 1.0F, 0.72F, 0.24F, alpha, 12, 24, time * 0.14F);
    }

    /**
     * Four nested shells from 2.08 down to 0.805, each smaller one more yellow and more opaque,
     * with alternating spin directions.
     */
    private static void renderOuterGlow(Matrix4f matrix, float time, float fade) {
        // Layered glow shells; the event horizon core is not drawn here, so the black hole remains
        // visible from outside.
        renderGlowSphere(matrix, 2.08F, 1.00F, 0.12F, 0.018F, 0.020F * fade, 10, 28, time * 0.020F);
        renderGlowSphere(matrix, 1.58F, 1.00F, 0.22F, 0.035F, 0.032F * fade, 10, 28, -time * 0.040F);
        renderGlowSphere(matrix, 1.14F, 1.00F, 0.72F, 0.18F, 0.055F * fade, 12, 32, time * 0.070F);
        renderGlowSphere(matrix, 0.805F, 1.00F, 0.95F, 0.52F, 0.105F * fade, 10, 36, -time * 0.160F);
    }

    private static void renderBlackSphere(Matrix4f matrix, float radius) {
        // 28 latitude by 56 longitude bands, giving 1568 opaque black quads.
        int stacks = 28;
        int slices = 56;

        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR
        );

        for (int stack = 0; stack < stacks; stack++) {
            float v0 = stack / (float) stacks;
            float v1 = (stack + 1) / (float) stacks;
            // phi runs from the south pole (-π/2) to the north pole (π/2); theta below covers one
            // full turn of longitude.
            double phi0 = -Math.PI / 2.0D + Math.PI * v0;
            double phi1 = -Math.PI / 2.0D + Math.PI * v1;

            for (int slice = 0; slice < slices; slice++) {
                float u0 = slice / (float) slices;
                float u1 = (slice + 1) / (float) slices;
                double theta0 = Math.PI * 2.0D * u0;
                double theta1 = Math.PI * 2.0D * u1;

                addBlackSphereVertex(buffer, matrix, radius, theta0, phi0);
                addBlackSphereVertex(buffer, matrix, radius, theta0, phi1);
                addBlackSphereVertex(buffer, matrix, radius, theta1, phi1);
                addBlackSphereVertex(buffer, matrix, radius, theta1, phi0);
            }
        }

        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    private static void addBlackSphereVertex(BufferBuilder buffer, Matrix4f matrix, float radius, double theta,
                                             double phi) {
        // Standard spherical coordinates with Y up.
        float x = (float) (Math.cos(phi) * Math.cos(theta)) * radius;
        float y = (float) (Math.sin(phi)) * radius;
        float z = (float) (Math.cos(phi) * Math.sin(theta)) * radius;
        buffer.addVertex(matrix, x, y, z).setColor(0.0F, 0.0F, 0.0F, 1.0F);
    }

    private static void renderGlowSphere(
            Matrix4f matrix,
            float radius,
            float red,
            float green,
            float blue,
            float alpha,
            int stacks,
            int slices,
            float rotation
    ) {
        // Skips nearly invisible shells before a buffer is begun, so nothing empty is ever built.
        if (alpha <= 0.0005F) {
            return;
        }

        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR
        );

        for (int stack = 0; stack < stacks; stack++) {
            float v0 = stack / (float) stacks;
            float v1 = (stack + 1) / (float) stacks;
            double phi0 = -Math.PI / 2.0D + Math.PI * v0;
            double phi1 = -Math.PI / 2.0D + Math.PI * v1;

            for (int slice = 0; slice < slices; slice++) {
                float u0 = slice / (float) slices;
                float u1 = (slice + 1) / (float) slices;
                // rotation shifts longitude, which spins both the vertices and the wave pattern
                // around the Y axis.
                double theta0 = Math.PI * 2.0D * u0 + rotation;
                double theta1 = Math.PI * 2.0D * u1 + rotation;

                addGlowSphereVertex(buffer, matrix, radius, theta0, phi0, red, green, blue, alpha, rotation);
                addGlowSphereVertex(buffer, matrix, radius, theta0, phi1, red, green, blue, alpha, rotation);
                addGlowSphereVertex(buffer, matrix, radius, theta1, phi1, red, green, blue, alpha, rotation);
                addGlowSphereVertex(buffer, matrix, radius, theta1, phi0, red, green, blue, alpha, rotation);
            }
        }

        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    private static void addGlowSphereVertex(
            BufferBuilder buffer,
            Matrix4f matrix,
            float radius,
            double theta,
            double phi,
            float red,
            float green,
            float blue,
            float alpha,
            float rotation
    ) {
        float x = (float) (Math.cos(phi) * Math.cos(theta)) * radius;
        float y = (float) (Math.sin(phi)) * radius;
        float z = (float) (Math.cos(phi) * Math.sin(theta)) * radius;
        // rim equals the cosine of the latitude, so shells fade to nothing at the poles; at 60
        // degrees rim is 0.5 and alpha is quartered.
        float rim = Mth.clamp((float) Math.sqrt(x * x + z * z) / radius, 0.0F, 1.0F);
        // Swings between 0.24 and 1.0, with eleven bright bands around each turn.
        float wave = 0.62F + 0.38F * (float) Math.sin(theta * 11.0D + phi * 6.0D + rotation * 8.0F);
        float a = alpha * rim * rim * wave;
        buffer.addVertex(matrix, x, y, z).setColor(red, green, blue, a);
    }

    private static void renderAccretionVolume(Matrix4f matrix, float time, float fade, float pulse, boolean frontPass) {
        // Returns before begin, so a fully faded hole never starts a buffer it would not build.
        if (fade <= 0.0005F || pulse <= 0.0005F) {
            return;
        }

        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR
        );

        boolean drew = false;

        // Large volumetric ribbons: wide enough to read from multiple directions, but still kept
        // outside the black-hole radius.
        int baseRings = frontPass ? 38 : 15;
        for (int i = 0; i < baseRings; i++) {
            // p goes from 0 for the innermost ring to 1 for the outermost; Math.max(1, …) keeps a
            // count of 1 from dividing by zero.
            float p = i / (float) Math.max(1, baseRings - 1);
            float close = 1.0F - p;
            float inner = Mth.lerp(p, 0.755F, frontPass ? 1.720F : 1.18F);
            float outer = Mth.lerp(p, 0.940F, frontPass ? 7.80F : 3.25F);
            float width = 0.010F + p * (frontPass ? 0.022F : 0.006F);
            float height = 0.006F + p * (frontPass ? 0.040F : 0.010F);
            // Cubic boost concentrated on the inner rings: in the front pass at p = 0 it is 9.8,
            // so alpha starts at fade × pulse × 0.26 × 9.8 ≈ 2.55 before the per-vertex factors.
            float innerBoost = 1.0F + close * close * close * (frontPass ? 8.80F : 3.40F);
            float alpha = fade * pulse * (frontPass ? 0.260F : 0.058F) * innerBoost * (1.0F - p * 0.70F);
            float flow = time * Mth.lerp(p, 4.80F, 0.85F) + i * 0.438F;
            float phase = i * 1.873F;
            float colorMix = p;
            // Small per-ring tilt; ribbonVertex adds tilt × radius × cos(angle) to y, tipping each
            // ring around the Z axis.
            float tilt = (float) Math.sin(i * 2.17F) * (frontPass ? (0.0015F + p * 0.0040F) : (0.0004F + p * 0.0010F));
            drew |= addRibbonLayer(buffer, matrix, inner, outer, width, height, alpha, flow, phase, colorMix,
                    tilt, frontPass, frontPass ? 72 : 40);
        }

        // Hot plasma streams hugging the black hole: thin, vertically layered, and concentrated
        // close to the event horizon.
        int hotRings = frontPass ? 22 : 8;
        // Narrower, brighter rings starting right at the core radius, with faster flow near the
        // core (7.2) than farther out (2.05).
        for (int i = 0; i < hotRings; i++) {
            float p = i / (float) Math.max(1, hotRings - 1);
            float close = 1.0F - p;
            float inner = Mth.lerp(p, 0.745F, frontPass ? 0.920F : 0.835F);
            float outer = Mth.lerp(p, 0.805F, frontPass ? 2.650F : 1.320F);
            float width = 0.006F + p * (frontPass ? 0.014F : 0.004F);
            float height = 0.003F + p * (frontPass ? 0.024F : 0.006F);
            float innerBoost = 1.0F + close * close * close * (frontPass ? 13.50F : 4.80F);
            float alpha = fade * pulse * (frontPass ? 0.650F : 0.135F) * innerBoost * (1.0F - p * 0.68F);
            float flow = time * Mth.lerp(p, 7.20F, 2.05F) + i * 0.911F;
            float phase = i * 2.491F;
            float tilt = (float) Math.sin(i * 1.41F) * (frontPass ? (0.0010F + p * 0.0025F) : (0.0003F + p * 0.0008F));
            drew |= addRibbonLayer(buffer, matrix, inner, outer, width, height, alpha, flow, phase, p * 0.42F,
                    tilt, frontPass, frontPass ? 66 : 36);
        }

        // High-detail internal glitter. These tiny fragments make the disk read as a folded
        // gaseous ring instead of a smooth torus.
        int plasmaRings = frontPass ? 14 : 5;
        // Tiny rings within about 1.12 of the center with a fixed tilt and colorMix 0, so they
        // stay at the hottest colors.
        for (int i = 0; i < plasmaRings; i++) {
            float p = i / (float) Math.max(1, plasmaRings - 1);
            float close = 1.0F - p;
            float inner = Mth.lerp(p, 0.742F, frontPass ? 0.790F : 0.768F);
            float outer = Mth.lerp(p, 0.770F, frontPass ? 1.120F : 0.885F);
            float width = 0.003F + p * (frontPass ? 0.006F : 0.0015F);
            float height = 0.002F + p * (frontPass ? 0.012F : 0.003F);
            float innerBoost = 1.0F + close * close * close * (frontPass ? 18.0F : 6.20F);
            float alpha = fade * pulse * (frontPass ? 1.050F : 0.220F) * innerBoost * (1.0F - p * 0.45F);
            float flow = time * Mth.lerp(p, 10.5F, 4.2F) + i * 1.311F;
            float phase = i * 3.771F;
            drew |= addRibbonLayer(buffer, matrix, inner, outer, width, height, alpha, flow, phase, 0.0F,
                    frontPass ? 0.0010F : 0.0003F, frontPass, frontPass ? 60 : 32);
        }

        // The draw is skipped when no quad was added, so buildOrThrow never sees an empty buffer.
        if (drew) {
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }
    }

    private static boolean addRibbonLayer(
            BufferBuilder buffer,
            Matrix4f matrix,
            float inner,
            float outer,
            float width,
            float height,
            float alpha,
            float flow,
            float phase,
            float colorMix,
            float tilt,
            boolean frontPass,
            int segments
    ) {
        // Returns false without adding vertices for negligible alpha or no segments; callers OR
        // the results to decide whether to draw.
        if (alpha <= 0.0005F || segments <= 0) {
            return false;
        }

        int radialCuts = frontPass ? 5 : 4;
        boolean drew = false;

        // Splits the ring from inner to outer into 4 or 5 radial strips; with inner 0.755, outer
        // 0.94 and 5 cuts, strip edges sit every 0.037.
        for (int r = 0; r < radialCuts; r++) {
            float r0 = r / (float) radialCuts;
            float r1 = (r + 1) / (float) radialCuts;
            float radiusA = Mth.lerp(r0, inner, outer);
            float radiusB = Mth.lerp(r1, inner, outer);
            float hA = -1.0F;
            float hB = 1.0F;

            for (int s = 0; s < segments; s++) {
                float u0 = s / (float) segments;
                float u1 = (s + 1) / (float) segments;
                float a0 = u0 * (float) (Math.PI * 2.0D) + phase;
                float a1 = u1 * (float) (Math.PI * 2.0D) + phase;

                // Each quad spans one radial strip and one angular segment; h goes from -1 to 1
                // across the quad, so the ribbon's thickness is sampled at both ends.
                RibbonVertex v00 = ribbonVertex(radiusA, hA, u0, a0, width, height, flow, phase, colorMix, tilt, frontPass);
                RibbonVertex v01 = ribbonVertex(radiusB, hA, u0, a0, width, height, flow, phase, colorMix, tilt, frontPass);
                RibbonVertex v11 = ribbonVertex(radiusB, hB, u1, a1, width, height, flow, phase, colorMix, tilt, frontPass);
                RibbonVertex v10 = ribbonVertex(radiusA, hB, u1, a1, width, height, flow, phase, colorMix, tilt, frontPass);

                // Outer-edge vertices are dimmed (42% front, 14% back) so each strip fades
                // outward.
                float outerScale = frontPass ? 0.42F : 0.14F;
                buffer.addVertex(matrix, v00.x, v00.y, v00.z).setColor(v00.r, v00.g, v00.b, v00.a * alpha);
                buffer.addVertex(matrix, v01.x, v01.y, v01.z).setColor(v01.r, v01.g, v01.b, v01.a * alpha * outerScale);
                buffer.addVertex(matrix, v11.x, v11.y, v11.z).setColor(v11.r, v11.g, v11.b, v11.a * alpha * outerScale);
                buffer.addVertex(matrix, v10.x, v10.y, v10.z).setColor(v10.r, v10.g, v10.b, v10.a * alpha);
                drew = true;
            }
        }

        return drew;
    }

    private static RibbonVertex ribbonVertex(
            float radius,
            float h,
            float u,
            float angle,
            float width,
            float height,
            float flow,
            float phase,
            float colorMix,
            float tilt,
            boolean frontPass
    ) {
        // Inner radii orbit faster: the flow is divided by 0.68 at radius 1 (0.6 is below the
        // floor) but by 3.0 at radius 5; adding radius × 0.26 then winds the rings into a spiral.
        float orbital = angle + flow / Math.max(0.68F, radius * 0.60F);
        float spiral = orbital + radius * 0.260F;
        float c = (float) Math.cos(spiral);
        float s = (float) Math.sin(spiral);
        // Back-pass rings shrink toward the center, keeping 72% of their radius where sin is
        // positive and 38% where sin is -1; the front pass keeps full radius.
        float backThin = frontPass ? 1.0F : Mth.lerp(Mth.clamp(Math.max(0.0F, -s), 0.0F, 1.0F), 0.72F, 0.38F);
        // compression runs 0..1 from radius 0.7 to 5.2, close runs 1..0 from 0.742 to 1.222, and
        // lens runs 1..0 from 0.7 to 1.62.
        float compression = Mth.clamp((radius - 0.700F) / 4.500F, 0.0F, 1.0F);
        float close = Mth.clamp(1.0F - (radius - 0.742F) / 0.480F, 0.0F, 1.0F);
        float lens = 1.0F - Mth.clamp((radius - 0.700F) / 0.920F, 0.0F, 1.0F);
        // Near the core the ring is lifted on the positive-sin side and folded down on the
        // negative side; at radius 0.742 with sin 1 the front lift is about 0.911 × 0.255 × 0.48 ≈
        // 0.11.
        float verticalLift = lens * lens * (0.075F + 0.180F * Math.max(0.0F, s)) * (frontPass ? 0.48F : 0.12F);
        float lowerFold = lens * lens * (0.025F + 0.055F * Math.max(0.0F, -s)) * (frontPass ? 0.26F : 0.08F);
        // Two high-frequency sines averaged into -1..1; this jitters the radius, scaled by width
        // and by how far out the vertex is.
        float turbulence = (float) Math.sin(u * 82.0F + flow * 4.70F + phase) * 0.50F
                + (float) Math.sin(u * 191.0F - flow * 3.00F) * 0.50F;
        float radialNoise = turbulence * width * (0.13F + compression) * backThin;
        float yNoise = (float) Math.sin(u * 42.0F + flow * 1.65F + radius) * height * 0.055F * (frontPass ? 1.0F : 0.16F);
        // Thickness grows with compression, so outer ribbons are thicker than those hugging the
        // core.
        float r = radius * backThin + radialNoise;
        float y = h * height * (0.075F + compression * (frontPass ? 0.26F : 0.075F)) + yNoise + verticalLift
                - lowerFold + tilt * radius * c;
        float x = c * r;
        float z = s * r;

        // The horizon mask is taken from the final, displaced position, so noise that pushes a
        // vertex over the core also hides it.
        float horizonMask = eventHorizonMask(x, y, z, frontPass);
        float hot = Mth.clamp(1.0F - (radius - 0.742F) / 0.720F, 0.0F, 1.0F);
        float streak = 0.54F + 0.46F * (float) Math.sin(u * 390.0F + flow * 7.30F + phase);
        float threads = 0.60F + 0.40F * (float) Math.sin(u * 108.0F - flow * 3.80F + radius * 4.0F);
        // The front pass favors the positive-Z half and the back pass the negative-Z half.
        float side = frontPass ? (0.52F + 0.42F * Math.max(0.0F, s)) : (0.10F + 0.20F * Math.max(0.0F, -s));
        float edge = Mth.clamp(1.0F - Math.abs(h) * 0.44F, 0.0F, 1.0F);
        float innerPower = 1.0F + close * close * close * (frontPass ? 10.50F : 3.50F);
        float glow = (0.18F + hot * 0.82F) * (0.28F + streak * 0.72F) * threads * side * edge * innerPower;

        float red = 1.00F;
        // colorMix 0 gives pale yellow-white (green 1, blue 0.82 to 1.0) and colorMix 1 deep red
        // (green 0.11, blue 0.018).
        float green = Mth.clamp(Mth.lerp(colorMix, 1.00F, 0.11F), 0.0F, 1.0F);
        float blue = Mth.clamp(Mth.lerp(colorMix, 0.82F + hot * 0.18F, 0.018F), 0.0F, 1.0F);
        float alpha = glow * (1.0F - compression * 0.36F) * horizonMask;

        return new RibbonVertex(x, y, z, red, green, blue, alpha);
    }



    /**
     * Condensed accretion ring that sits right at the horizon silhouette instead of forming a second
     * large shell. The ring is rotated around the vertical axis by the given yaw.
     */
    private static void renderCondensedYDisk(Matrix4f matrix, float time, float fade, float pulse, boolean frontPass, float yaw) {
        // Same early return as the accretion volume, before any buffer is begun.
        if (fade <= 0.0005F || pulse <= 0.0005F) {
            return;
        }

        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR
        );

        boolean drew = false;

        // Thin tubes from just outside the core (0.754) to at most 1.015, with thickness and depth
        // growing outward.
        int rings = frontPass ? 30 : 14;
        for (int i = 0; i < rings; i++) {
            float p = i / (float) Math.max(1, rings - 1);
            // The disk sits immediately around the event horizon instead of starting far away as a
            // donut. It is masked by the silhouette in both passes.
            float inner = Mth.lerp(p, 0.754F, frontPass ? 0.798F : 0.785F);
            float outer = Mth.lerp(p, 0.798F, frontPass ? 1.015F : 0.925F);
            float tube = Mth.lerp(p, 0.007F, frontPass ? 0.026F : 0.016F);
            float depth = Mth.lerp(p, 0.016F, frontPass ? 0.070F : 0.034F);
            float alpha = fade * pulse * (frontPass ? 2.450F : 0.820F) * (1.0F - p * 0.64F);
            float flow = time * Mth.lerp(p, 6.20F, 1.80F) + i * 0.721F;
            float phase = i * 1.917F;
            drew |= addCondensedYDiskTube(buffer, matrix, inner, outer, tube, depth, alpha, flow, phase, frontPass, yaw);
        }

        // A second, hotter set between 0.748 and 0.870, brighter and with faster flow.
        int hotRings = frontPass ? 16 : 7;
        for (int i = 0; i < hotRings; i++) {
            float p = i / (float) Math.max(1, hotRings - 1);
            float inner = Mth.lerp(p, 0.748F, frontPass ? 0.772F : 0.764F);
            float outer = Mth.lerp(p, 0.772F, frontPass ? 0.870F : 0.820F);
            float tube = Mth.lerp(p, 0.005F, frontPass ? 0.017F : 0.010F);
            float depth = Mth.lerp(p, 0.012F, frontPass ? 0.050F : 0.024F);
            float alpha = fade * pulse * (frontPass ? 3.350F : 1.120F) * (1.0F - p * 0.54F);
            float flow = time * Mth.lerp(p, 9.80F, 4.20F) + i * 1.337F;
            float phase = i * 2.411F;
            drew |= addCondensedYDiskTube(buffer, matrix, inner, outer, tube, depth, alpha, flow, phase, frontPass, yaw);
        }

        if (drew) {
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }
    }

    private static boolean addCondensedYDiskTube(
            BufferBuilder buffer,
            Matrix4f matrix,
            float inner,
            float outer,
            float tube,
            float depth,
            float alpha,
            float flow,
            float phase,
            boolean frontPass,
            float yaw
    ) {
        // In the front pass each tube is 7 bands × 128 segments = 896 quads.
        if (alpha <= 0.0005F) {
            return false;
        }

        int segments = frontPass ? 128 : 72;
        int bands = frontPass ? 7 : 4;
        boolean drew = false;

        for (int band = 0; band < bands; band++) {
            float b0 = band / (float) bands;
            float b1 = (band + 1) / (float) bands;

            for (int i = 0; i < segments; i++) {
                float u0 = i / (float) segments;
                float u1 = (i + 1) / (float) segments;

                YDiskVertex v00 = yDiskVertex(inner, tube, depth, b0, u0, flow, phase, alpha, frontPass, yaw);
                // Outer-edge vertices get 22% of the alpha, so each tube fades outward.
                YDiskVertex v01 = yDiskVertex(outer, tube, depth, b0, u0, flow, phase, alpha * 0.22F, frontPass, yaw);
                YDiskVertex v11 = yDiskVertex(outer, tube, depth, b1, u1, flow, phase, alpha * 0.22F, frontPass, yaw);
                YDiskVertex v10 = yDiskVertex(inner, tube, depth, b1, u1, flow, phase, alpha, frontPass, yaw);

                buffer.addVertex(matrix, v00.x, v00.y, v00.z).setColor(v00.r, v00.g, v00.b, v00.a);
                buffer.addVertex(matrix, v01.x, v01.y, v01.z).setColor(v01.r, v01.g, v01.b, v01.a);
                buffer.addVertex(matrix, v11.x, v11.y, v11.z).setColor(v11.r, v11.g, v11.b, v11.a);
                buffer.addVertex(matrix, v10.x, v10.y, v10.z).setColor(v10.r, v10.g, v10.b, v10.a);
                drew = true;
            }
        }

        return drew;
    }

    private static YDiskVertex yDiskVertex(
            float radius,
            float tube,
            float depth,
            float band,
            float u,
            float flow,
            float phase,
            float alpha,
            boolean frontPass,
            float yaw
    ) {
        // flow turns the whole ring, while phase offsets each ring so their noise patterns do not
        // line up.
        float angle = u * (float) (Math.PI * 2.0D) + flow + phase;
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);

        // Maps band 0..1 onto -1..1 across the tube; the center band gets the highest core factor
        // below.
        float cross = (band - 0.5F) * 2.0F;
        float twist = (float) Math.sin(u * 24.0F + flow * 2.0F + phase) * 0.5F + 0.5F;
        float hotNoise = 0.70F + 0.30F * (float) Math.sin(u * 360.0F + flow * 7.20F + phase);
        float strandNoise = 0.60F + 0.40F * (float) Math.sin(u * 150.0F - flow * 4.40F);

        // Pushes vertices in and out by up to one tube width, between 58% and 100% of it depending
        // on twist.
        float radialPush = cross * tube * (0.58F + twist * 0.42F);
        float ringRadius = radius + radialPush;
        // The ring lies in its local XY plane with depth along local Z; the horizontal rotation
        // below then turns that plane to face the camera.
        float localX = c * ringRadius;
        float localY = s * ringRadius;
        float localZ = cross * depth * (frontPass ? 1.00F : 0.42F);

        float yawCos = (float) Math.cos(yaw);
        float yawSin = (float) Math.sin(yaw);
        float x = localX * yawCos - localZ * yawSin;
        float y = localY;
        float z = localX * yawSin + localZ * yawCos;

        // Masked in local coordinates, so the silhouette test does not depend on the yaw.
        float mask = yDiskHorizonMask(localX, localY, frontPass);

        // Front pass brightens negative local Z and back pass positive local Z; after the yaw
        // these are the far and near sides relative to the camera.
        float side = frontPass ? (0.78F + 0.22F * Math.max(0.0F, -localZ)) : (0.28F + 0.24F * Math.max(0.0F, localZ));
        float core = Mth.clamp(1.0F - Math.abs(cross), 0.0F, 1.0F);
        float edge = 0.38F + core * 0.62F;
        float close = Mth.clamp(1.0F - (radius - 0.748F) / 0.180F, 0.0F, 1.0F);
        // close gives up to 2.15 times the glow at radius 0.748, falling to none at 0.928.
        float glow = alpha * side * edge * hotNoise * strandNoise * mask * (1.0F + close * close * 1.15F);

        // Radius 0.745 gives green 1.0 and blue 0.70 (near white); by 0.985 it is down to green
        // 0.14 and blue 0.02 (deep red).
        float hot = Mth.clamp(1.0F - (radius - 0.745F) / 0.240F, 0.0F, 1.0F);
        float red = 1.0F;
        float green = Mth.clamp(0.14F + hot * 0.86F, 0.0F, 1.0F);
        float blue = Mth.clamp(0.02F + hot * 0.68F, 0.0F, 1.0F);

        return new YDiskVertex(x, y, z, red, green, blue, glow);
    }

    /** Fades the Y-disk out at the horizon boundary; back passes are damped more than front passes. */
    private static float yDiskHorizonMask(float localX, float localY, boolean frontPass) {
        // Smoothstep from the core radius 0.742 to the soft edge; front pass at silhouette 0.757
        // gives t = 0.5, smoothstep 0.5, then × 0.68 = 0.34.
        float silhouette = (float) Math.sqrt(localX * localX + localY * localY);
        float hardHole = 0.742F;
        float softEdge = frontPass ? 0.772F : 0.790F;
        float mask = Mth.clamp((silhouette - hardHole) / Math.max(0.0001F, softEdge - hardHole), 0.0F, 1.0F);
        mask = mask * mask * (3.0F - 2.0F * mask);

        // Hard cut just outside the core; a back-pass point at 0.757 ends near 0.029 after both
        // damping steps.
        if (silhouette < 0.743F) {
            return 0.0F;
        }
        if (silhouette < 0.770F) {
            mask *= frontPass ? 0.68F : 0.24F;
        }
        if (!frontPass && silhouette < 0.825F) {
            mask *= 0.52F;
        }
        return mask;
    }

    /**
     * Fades geometry that overlaps the hole's silhouette so the black core stays visible. Back layers
     * are suppressed more strongly than front layers; a thin equatorial band is kept visible.
     */
    private static float eventHorizonMask(float x, float y, float z, boolean frontPass) {
        // The silhouette uses only x and y, its distance from the Z axis; at 0.89 the smoothstep
        // gives 0.5, cut to 0.05 in front and 0.0075 in back.
        float silhouette = (float) Math.sqrt(x * x + y * y);
        float hardHole = 0.790F;
        float softEdge = 0.990F;
        float mask = Mth.clamp((silhouette - hardHole) / Math.max(0.0001F, softEdge - hardHole), 0.0F, 1.0F);
        mask = mask * mask * (3.0F - 2.0F * mask);

        if (frontPass && silhouette < 1.060F) {
            mask *= 0.10F;
        }
        if (!frontPass && silhouette < 1.180F) {
            // Back layers inside the lens are almost invisible so they cannot leak through the hole.
            mask *= 0.015F;
        }
        // A thin equatorial band is raised to at least 0.18 in front and 0.035 in back, so at 0.89
        // with |y| under 0.018 the front value becomes 0.18.
        if (Math.abs(y) < 0.018F && silhouette > 0.875F && silhouette < 1.055F) {
            mask = Math.max(mask, frontPass ? 0.18F : 0.035F);
        }
        return mask;
    }

    private static void renderPhotonHalo(Matrix4f matrix, float time, float fade, float pulse, boolean frontPass) {
        // Three rings at 0.735, 0.81 and 0.92, from white-yellow to red; the back pass uses 18% of
        // the brightness and thinner, flatter rings.
        float pass = frontPass ? 1.0F : 0.18F;

        renderHaloRing(matrix, 0.735F, frontPass ? 0.035F : 0.014F, 1.00F, 0.98F, 0.80F,
                1.120F * fade * pulse * pass, frontPass ? 84 : 44, time * 2.40F, frontPass ? 0.016F : 0.002F);
        renderHaloRing(matrix, 0.810F, frontPass ? 0.070F : 0.022F, 1.00F, 0.44F, 0.08F,
                0.500F * fade * pass, frontPass ? 76 : 38, -time * 2.00F, frontPass ? 0.040F : 0.006F);
        renderHaloRing(matrix, 0.920F, frontPass ? 0.105F : 0.030F, 1.00F, 0.18F, 0.025F,
                0.190F * fade * pass, frontPass ? 68 : 34, time * 1.30F, frontPass ? 0.070F : 0.010F);
    }

    private static void renderHaloRing(
            Matrix4f matrix,
            float radius,
            float width,
            float red,
            float green,
            float blue,
            float alpha,
            int segments,
            float flow,
            float lift
    ) {
        if (alpha <= 0.0005F) {
            return;
        }

        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR
        );

        // Each quad spans from radius to radius + width at y = 0, with the outer edge at 10%
        // alpha.
        for (int i = 0; i < segments; i++) {
            float u0 = i / (float) segments;
            float u1 = (i + 1) / (float) segments;
            float a0 = u0 * (float) (Math.PI * 2.0D) + flow;
            float a1 = u1 * (float) (Math.PI * 2.0D) + flow;

            HaloVertex v00 = haloVertex(radius, 0.0F, a0, u0, lift, red, green, blue, alpha);
            HaloVertex v01 = haloVertex(radius + width, 0.0F, a0, u0, lift, red, green, blue, alpha * 0.10F);
            HaloVertex v11 = haloVertex(radius + width, 0.0F, a1, u1, lift, red, green, blue, alpha * 0.10F);
            HaloVertex v10 = haloVertex(radius, 0.0F, a1, u1, lift, red, green, blue, alpha);

            buffer.addVertex(matrix, v00.x, v00.y, v00.z).setColor(v00.r, v00.g, v00.b, v00.a);
            buffer.addVertex(matrix, v01.x, v01.y, v01.z).setColor(v01.r, v01.g, v01.b, v01.a);
            buffer.addVertex(matrix, v11.x, v11.y, v11.z).setColor(v11.r, v11.g, v11.b, v11.a);
            buffer.addVertex(matrix, v10.x, v10.y, v10.z).setColor(v10.r, v10.g, v10.b, v10.a);
        }

        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    private static HaloVertex haloVertex(float radius, float h, float angle, float u, float lift, float red, float green,
                                         float blue, float alpha) {
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        float wave = 0.70F + 0.30F * (float) Math.sin(u * 140.0F + angle * 2.0F);
        // Raises the positive-Z half by up to lift (at sin 1) and leaves the negative half flat.
        float y = h + lift * Math.max(0.0F, s) * Math.max(0.0F, s);
        float x = c * radius;
        float z = s * radius;
        return new HaloVertex(x, y, z, red, green, blue, alpha * wave);
    }

    /**
     * Rings standing in the vertical Y-Z plane, from about 0.805 out to 2.02 in front and 1.2 in
     * back.
     */
    private static void renderLensedWall(Matrix4f matrix, float time, float fade, boolean front) {
        if (fade <= 0.0005F) {
            return;
        }

        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR
        );

        boolean drew = false;

        int bands = front ? 10 : 3;
        for (int i = 0; i < bands; i++) {
            float p = i / (float) Math.max(1, bands - 1);
            float inner = 0.805F + p * 0.040F;
            float outer = front ? (1.780F + p * 0.240F) : (1.120F + p * 0.080F);
            float width = front ? (0.012F + p * 0.008F) : (0.004F + p * 0.002F);
            float alpha = fade * (front ? 0.280F : 0.032F) * (1.0F - p * 0.58F);
            float flow = time * (front ? 1.35F : 0.92F) + i * 0.68F;
            drew |= addVerticalBand(buffer, matrix, inner, outer, width, alpha, flow, front);
        }

        if (drew) {
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }
    }

    private static boolean addVerticalBand(
            BufferBuilder buffer,
            Matrix4f matrix,
            float inner,
            float outer,
            float width,
            float alpha,
            float flow,
            boolean front
    ) {
        if (alpha <= 0.0005F) {
            return false;
        }

        // Always adds quads once alpha passes the threshold, so true is returned.
        int segments = front ? 58 : 30;
        for (int i = 0; i < segments; i++) {
            float u0 = i / (float) segments;
            float u1 = (i + 1) / (float) segments;
            float a0 = u0 * (float) (Math.PI * 2.0D) + flow;
            float a1 = u1 * (float) (Math.PI * 2.0D) + flow;

            BandVertex v00 = verticalBandVertex(inner, -width, a0, u0, alpha, front);
            BandVertex v01 = verticalBandVertex(outer, -width * 0.15F, a0, u0, alpha * 0.060F, front);
            BandVertex v11 = verticalBandVertex(outer, width * 0.15F, a1, u1, alpha * 0.060F, front);
            BandVertex v10 = verticalBandVertex(inner, width, a1, u1, alpha, front);

            buffer.addVertex(matrix, v00.x, v00.y, v00.z).setColor(v00.r, v00.g, v00.b, v00.a);
            buffer.addVertex(matrix, v01.x, v01.y, v01.z).setColor(v01.r, v01.g, v01.b, v01.a);
            buffer.addVertex(matrix, v11.x, v11.y, v11.z).setColor(v11.r, v11.g, v11.b, v11.a);
            buffer.addVertex(matrix, v10.x, v10.y, v10.z).setColor(v10.r, v10.g, v10.b, v10.a);
        }

        return true;
    }

    private static BandVertex verticalBandVertex(float radius, float offset, float angle, float u, float alpha, boolean front) {
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        // The front pass brightens the positive-Z half and the back pass the negative half.
        float side = front ? Math.max(0.0F, s) : Math.max(0.0F, -s);
        float thin = front ? 1.0F : 0.42F;
        // The ring lies in the Y-Z plane with x kept near zero, so the mask's silhouette here is
        // essentially |y|: points near the top and bottom show while those near y = 0 are masked
        // as inside the core.
        float y = c * radius * thin + offset;
        float z = s * radius * thin;
        float x = offset * (front ? 0.10F : 0.018F) + (float) Math.sin(u * 14.0F) * (front ? 0.003F : 0.0008F);
        float silhouetteMask = eventHorizonMask(x, y, z, front);
        // Color runs from pale yellow at radius 0.72 to red at 2.22.
        float hot = Mth.clamp(1.0F - (radius - 0.72F) / 1.50F, 0.0F, 1.0F);
        float a = alpha * (0.18F + side * 0.82F) * (0.50F + 0.50F * Math.abs(c)) * silhouetteMask;
        float r = 1.0F;
        float g = Mth.clamp(0.22F + hot * 0.72F, 0.0F, 1.0F);
        float b = Mth.clamp(0.035F + hot * 0.55F, 0.0F, 1.0F);
        return new BandVertex(x, y, z, r, g, b, a);
    }

    private static void renderInnerFilaments(Matrix4f matrix, float time, float fade, boolean frontPass) {
        if (fade <= 0.0005F) {
            return;
        }

        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR
        );

        // Per-index modular offsets give each filament a fixed, repeatable variation without
        // randomness.
        int count = frontPass ? 26 : 6;
        boolean drew = false;

        for (int i = 0; i < count; i++) {
            float seed = i * 11.137F;
            // Start radii fall in 0.84..0.944; in the front pass ends fall in 2.1..3.78 and curves
            // in 1.18..2.18 radians.
            float start = 0.840F + (i % 5) * 0.026F;
            float end = frontPass ? (2.100F + (i % 8) * 0.240F) : (1.200F + (i % 4) * 0.060F);
            float angle = seed + time * (0.340F + (i % 5) * 0.038F);
            float curve = frontPass ? (1.180F + (i % 6) * 0.200F) : (0.420F + (i % 4) * 0.080F);
            float width = frontPass ? (0.005F + (i % 3) * 0.002F) : 0.002F;
            float alpha = fade * (frontPass ? 0.160F : 0.018F) * (0.50F + (i % 5) * 0.100F);
            drew |= addCurvedFilament(buffer, matrix, start, end, angle, curve, width, alpha, frontPass);
        }

        if (drew) {
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }
    }

    private static boolean addCurvedFilament(
            BufferBuilder buffer,
            Matrix4f matrix,
            float start,
            float end,
            float angle,
            float curve,
            float width,
            float alpha,
            boolean frontPass
    ) {
        if (alpha <= 0.0005F) {
            return false;
        }

        // Each filament is a short strip from start to end radius whose angle advances by curve
        // radians, so it bends as it leaves the core.
        int segments = frontPass ? 8 : 5;
        for (int i = 0; i < segments; i++) {
            float t0 = i / (float) segments;
            float t1 = (i + 1) / (float) segments;
            float r0 = Mth.lerp(t0, start, end);
            float r1 = Mth.lerp(t1, start, end);
            float a0 = angle + t0 * curve;
            float a1 = angle + t1 * curve;
            // A small arch that is zero at both ends, with (1 - t) tilting its peak toward the
            // start.
            float y0 = (float) Math.sin(t0 * (float) Math.PI) * (frontPass ? 0.024F : 0.006F) * (1.0F - t0);
            float y1 = (float) Math.sin(t1 * (float) Math.PI) * (frontPass ? 0.024F : 0.006F) * (1.0F - t1);

            float x0 = (float) Math.cos(a0) * r0;
            float z0 = (float) Math.sin(a0) * r0;
            float x1 = (float) Math.cos(a1) * r1;
            float z1 = (float) Math.sin(a1) * r1;
            // The width offset follows the circular tangent, so the strip's breadth lies in the
            // disk plane.
            float nx0 = (float) -Math.sin(a0) * width;
            float nz0 = (float) Math.cos(a0) * width;
            float nx1 = (float) -Math.sin(a1) * width;
            float nz1 = (float) Math.cos(a1) * width;

            // Alpha fades linearly to zero at the tip and is masked against the core silhouette.
            float aStart = alpha * (1.0F - t0) * eventHorizonMask(x0, y0, z0, frontPass);
            float aEnd = alpha * (1.0F - t1) * eventHorizonMask(x1, y1, z1, frontPass);

            // One long edge is bright yellow and the other dim orange at 18% alpha, giving each
            // filament a hot side.
            buffer.addVertex(matrix, x0 - nx0, y0, z0 - nz0).setColor(1.00F, 0.95F, 0.62F, aStart);
            buffer.addVertex(matrix, x0 + nx0, y0, z0 + nz0).setColor(1.00F, 0.34F, 0.04F, aStart * 0.18F);
            buffer.addVertex(matrix, x1 + nx1, y1, z1 + nz1).setColor(1.00F, 0.34F, 0.04F, aEnd * 0.18F);
            buffer.addVertex(matrix, x1 - nx1, y1, z1 - nz1).setColor(1.00F, 0.95F, 0.62F, aEnd);
        }

        return true;
    }

    private static void renderEquatorialLightning(Matrix4f matrix, float time, float fade) {
        if (fade <= 0.0005F) {
            return;
        }

        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR
        );

        // 14 short tangential streaks at radii 0.86..1.715, each masked as front-pass geometry.
        int count = 14;
        for (int i = 0; i < count; i++) {
            float seed = i * 4.918F;
            float angle = seed + time * (0.480F + (i % 4) * 0.050F);
            float radius = 0.860F + (i % 10) * 0.095F;
            float length = 0.340F + (i % 5) * 0.060F;
            float width = 0.004F + (i % 3) * 0.0015F;
            float c = (float) Math.cos(angle);
            float s = (float) Math.sin(angle);
            float tx = -s * length;
            float tz = c * length;
            float px = -s * width;
            float pz = c * width;
            // Small vertical flicker of ±0.018 that keeps streaks near the equatorial band the
            // mask leaves visible.
            float y = (float) Math.sin(seed + time * 3.0F) * 0.018F;
            float alpha = fade * (0.080F + (i % 5) * 0.026F);

            float x = c * radius;
            float z = s * radius;
            float mask = eventHorizonMask(x, y, z, true);
            // The tip vertices have alpha 0, so each streak fades out at both ends along its
            // length.
            buffer.addVertex(matrix, x - tx - px, y, z - tz - pz).setColor(1.0F, 0.30F, 0.03F, 0.0F);
            buffer.addVertex(matrix, x - px, y, z - pz).setColor(1.0F, 0.98F, 0.72F, alpha * mask);
            buffer.addVertex(matrix, x + px, y, z + pz).setColor(1.0F, 0.98F, 0.72F, alpha * mask);
            buffer.addVertex(matrix, x + tx + px, y, z + tz + pz).setColor(1.0F, 0.30F, 0.03F, 0.0F);
        }

        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    private static void renderDistantWarpedDust(Matrix4f matrix, float time, float fade) {
        if (fade <= 0.0005F) {
            return;
        }

        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR
        );

        // 20 faint streaks at radii 4.2..10.68 that circle slowly, drawn before the core and not
        // masked.
        int count = 20;
        for (int i = 0; i < count; i++) {
            float seed = i * 6.193F;
            float angle = seed + time * 0.055F;
            float radius = 4.200F + (i % 10) * 0.720F;
            float y = (float) Math.sin(seed + time * 0.35F) * 0.070F;
            float length = 0.100F + (i % 5) * 0.028F;
            float width = 0.0040F;

            float c = (float) Math.cos(angle);
            float s = (float) Math.sin(angle);
            float x = c * radius;
            float z = s * radius;
            float tx = -s * length;
            float tz = c * length;
            float alpha = fade * (0.018F + (i % 4) * 0.004F);

            // The quad runs tip, center top, other tip, center bottom; the tips carry zero alpha,
            // so each streak tapers to points.
            buffer.addVertex(matrix, x - tx, y - width, z - tz).setColor(1.0F, 0.13F, 0.02F, 0.0F);
            buffer.addVertex(matrix, x, y + width, z).setColor(1.0F, 0.34F, 0.07F, alpha);
            buffer.addVertex(matrix, x + tx, y + width, z + tz).setColor(1.0F, 0.13F, 0.02F, 0.0F);
            buffer.addVertex(matrix, x, y - width, z).setColor(1.0F, 0.34F, 0.07F, alpha);
        }

        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    private static void renderPolarSpewer(Matrix4f matrix, float time, float fade) {
        // Pointed jets at both poles: a twisted sheath plus narrow bright spiral cores.
        renderPolarJetShell(matrix, 1.0F, 0.88F, 0.28F, 0.300F * fade, 1.0F, time);
        renderPolarJetShell(matrix, 1.0F, 0.38F, 0.08F, 0.170F * fade, -1.0F, -time);
        renderPolarJetCore(matrix, 1.0F, 0.98F, 0.68F, 0.380F * fade, 1.0F, time * 1.15F);
        renderPolarJetCore(matrix, 1.0F, 0.46F, 0.12F, 0.220F * fade, -1.0F, -time * 1.15F);
    }

    private static void renderPolarJetShell(
            Matrix4f matrix,
            float red,
            float green,
            float blue,
            float alpha,
            float sign,
            float time
    ) {
        if (alpha <= 0.0005F) {
            return;
        }

        // Triangle strip of 41 vertex pairs, each pair spanning the jet's width.
        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.TRIANGLE_STRIP,
                DefaultVertexFormat.POSITION_COLOR
        );

        int segments = 40;
        for (int i = 0; i <= segments; i++) {
            float t = i / (float) segments;
            // The jet starts 0.62 from the center and reaches 5.6; its width narrows from 0.392 to
            // 0.052 while twisting 11.5 radians along its length.
            float y = sign * Mth.lerp(t, 0.620F, 5.600F);
            float width = 0.340F * (1.0F - t) + 0.052F;
            float twist = time * 1.080F + t * 11.50F;
            float x = (float) Math.cos(twist) * width;
            float z = (float) Math.sin(twist) * width;
            float a = alpha * (1.0F - t) * (0.58F + 0.42F * (float) Math.sin(t * 28.0F + time * 4.0F));

            // One side of the strip is transparent, so the sheath fades across its width.
            buffer.addVertex(matrix, -x, y, -z).setColor(red, green, blue, 0.0F);
            buffer.addVertex(matrix, x, y, z).setColor(red, green, blue, a);
        }

        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    private static void renderPolarJetCore(
            Matrix4f matrix,
            float red,
            float green,
            float blue,
            float alpha,
            float sign,
            float time
    ) {
        if (alpha <= 0.0005F) {
            return;
        }

        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR
        );

        // 5 streams spaced 72 degrees apart, each spiraling 10.8 radians outward from radius 0.05
        // to 0.30 while its width shrinks from 0.028 to 0.006.
        int streams = 5;
        int segments = 18;
        for (int stream = 0; stream < streams; stream++) {
            float base = stream * (float) (Math.PI * 2.0D) / streams + time * 0.740F;
            for (int i = 0; i < segments; i++) {
                float t0 = i / (float) segments;
                float t1 = (i + 1) / (float) segments;
                float y0 = sign * Mth.lerp(t0, 0.580F, 5.850F);
                float y1 = sign * Mth.lerp(t1, 0.580F, 5.850F);
                float spiral0 = base + t0 * 10.80F;
                float spiral1 = base + t1 * 10.80F;
                float r0 = 0.050F + t0 * 0.250F;
                float r1 = 0.050F + t1 * 0.250F;
                float width0 = 0.022F * (1.0F - t0) + 0.006F;
                float width1 = 0.022F * (1.0F - t1) + 0.006F;

                float x0 = (float) Math.cos(spiral0) * r0;
                float z0 = (float) Math.sin(spiral0) * r0;
                float x1 = (float) Math.cos(spiral1) * r1;
                float z1 = (float) Math.sin(spiral1) * r1;
                float nx0 = (float) -Math.sin(spiral0) * width0;
                float nz0 = (float) Math.cos(spiral0) * width0;
                float nx1 = (float) -Math.sin(spiral1) * width1;
                float nz1 = (float) Math.cos(spiral1) * width1;

                // Alpha fades linearly to zero at the jet tip; the second edge of each quad
                // carries 20% of it.
                float a0 = alpha * (1.0F - t0);
                float a1 = alpha * (1.0F - t1);
                buffer.addVertex(matrix, x0 - nx0, y0, z0 - nz0).setColor(red, green, blue, a0);
                buffer.addVertex(matrix, x0 + nx0, y0, z0 + nz0).setColor(red, green, blue, a0 * 0.20F);
                buffer.addVertex(matrix, x1 + nx1, y1, z1 + nz1).setColor(red, green, blue, a1 * 0.20F);
                buffer.addVertex(matrix, x1 - nx1, y1, z1 - nz1).setColor(red, green, blue, a1);
            }
        }

        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    private static void renderOuterRedDust(Matrix4f matrix, float time, float fade) {
        if (fade <= 0.0005F) {
            return;
        }

        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR
        );

        // 22 red streaks at radii 4.0..9.22, drawn last and not masked.
        int count = 22;
        for (int i = 0; i < count; i++) {
            float seed = i * 3.810F;
            float angle = seed + time * 0.100F;
            float dist = 4.000F + (i % 10) * 0.580F;
            float y = (float) Math.sin(seed + time * 0.50F) * 0.040F;
            float len = 0.070F + (i % 4) * 0.018F;
            float width = 0.0040F;
            float x = (float) Math.cos(angle) * dist;
            float z = (float) Math.sin(angle) * dist;
            float tx = (float) -Math.sin(angle) * len;
            float tz = (float) Math.cos(angle) * len;
            float alpha = fade * (0.022F + (i % 4) * 0.006F);

            buffer.addVertex(matrix, x - tx, y - width, z - tz).setColor(0.95F, 0.10F, 0.03F, 0.0F);
            buffer.addVertex(matrix, x, y + width, z).setColor(1.0F, 0.24F, 0.06F, alpha);
            buffer.addVertex(matrix, x + tx, y + width, z + tz).setColor(0.95F, 0.10F, 0.03F, 0.0F);
            buffer.addVertex(matrix, x, y - width, z).setColor(1.0F, 0.24F, 0.06F, alpha);
        }

        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    private static void enablePostShader(int duration) {
        Minecraft minecraft = Minecraft.getInstance();
        // An effect that is already loaded, whether from an earlier hole or from elsewhere, is
        // left in place and only postTime is extended.
        if (minecraft.gameRenderer.currentEffect() == null) {
            try {
                minecraft.gameRenderer.loadEffect(POST_SHADER);
                postActive = true;
                // Holes that overlap keep the longest time: adding a 100-tick hole with 150 ticks
                // still left keeps 150.
                postTime = Math.max(postTime, duration);
            } catch (Exception ignored) {
                // If loading throws, no post effect is active; the holes themselves still render.
                postActive = false;
            }
        } else {
            postTime = Math.max(postTime, duration);
        }
    }

    private static void disablePostShader() {
        Minecraft minecraft = Minecraft.getInstance();
        try {
            // Any failure while shutting down is swallowed so the flags below are always reset.
            minecraft.gameRenderer.shutdownEffect();
        } catch (Exception ignored) {
        }
        postActive = false;
        shaderStrength = 0.0F;
    }

    private static void uploadPostUniforms() {
        // Runs every frame from updatePostShaderTarget; every failure in the reflective lookup is
        // swallowed.
        Object effect = Minecraft.getInstance().gameRenderer.currentEffect();
        if (effect == null) {
            return;
        }

        try {
            // The same three values are written to every pass that exposes these uniforms.
            for (Object pass : getPasses(effect)) {
                Object shader = getShader(pass);
                setUniform2(shader, "Center", shaderX, shaderY);
                setUniform1(shader, "Strength", shaderStrength);
                setUniform1(shader, "Time", shaderTime);
            }
        } catch (Exception ignored) {
        }
    }

    private static List<?> getPasses(Object effect) throws IllegalAccessException {
        // Takes the first non-empty List-typed field declared directly on the effect's class; with
        // none, an empty list is returned and nothing is written.
        for (Field field : effect.getClass().getDeclaredFields()) {
            if (List.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                Object value = field.get(effect);
                if (value instanceof List<?> list && !list.isEmpty()) {
                    return list;
                }
            }
        }
        return List.of();
    }

    private static Object getShader(Object pass) throws Exception {
        // Prefers a zero-argument method declared on the pass whose return type is named
        // EffectInstance, then a field of that type, then null, which the uniform setters ignore.
        for (Method method : pass.getClass().getDeclaredMethods()) {
            if (method.getParameterCount() == 0 && method.getReturnType().getSimpleName().equals("EffectInstance")) {
                method.setAccessible(true);
                return method.invoke(pass);
            }
        }

        for (Field field : pass.getClass().getDeclaredFields()) {
            if (field.getType().getSimpleName().equals("EffectInstance")) {
                field.setAccessible(true);
                return field.get(pass);
            }
        }

        return null;
    }

    private static void setUniform1(Object shader, String name, float value) throws Exception {
        if (shader == null) {
            return;
        }
        // safeGetUniform is looked up by name among public methods, and the value is only written
        // when the result is a Uniform.
        Method method = shader.getClass().getMethod("safeGetUniform", String.class);
        Object uniformObject = method.invoke(shader, name);
        if (uniformObject instanceof Uniform uniform) {
            uniform.set(value);
        }
    }

    private static void setUniform2(Object shader, String name, float x, float y) throws Exception {
        if (shader == null) {
            return;
        }
        Method method = shader.getClass().getMethod("safeGetUniform", String.class);
        Object uniformObject = method.invoke(shader, name);
        if (uniformObject instanceof Uniform uniform) {
            uniform.set(x, y);
        }
    }

    /**
     * Client-side state of one hole: its center in world coordinates, its radius as the geometry
     * scale, and its lifetime in ticks.
     */
    private static final class ClientBlackHole {
        private final UUID id;
        private final Vec3 center;
        private final float radius;
        private final int duration;
        /**
         * Ticks lived so far; incremented only by onClientTick and combined with partialTick for
         * smooth rendering.
         */
        private int age;

        private ClientBlackHole(UUID id, Vec3 center, float radius, int duration) {
            this.id = id;
            this.center = center;
            this.radius = radius;
            this.duration = duration;
        }
    }

    /**
     * Position and color for one vertex, computed before the vertex is added so all four corners
     * of a quad can be computed first.
     */
    private record RibbonVertex(float x, float y, float z, float r, float g, float b, float a) {
    }

    private record HaloVertex(float x, float y, float z, float r, float g, float b, float a) {
    }

    private record BandVertex(float x, float y, float z, float r, float g, float b, float a) {
    }

    private record YDiskVertex(float x, float y, float z, float r, float g, float b, float a) {
    }
}
