/*
 * Draws the main-hand item of each blade's entity, stretched along that blade, during the
 * after-entities stage. render gets the blades from PhainonVisuals and looks up or computes a Fit
 * for the held item. It then builds a pose that rotates the fitted long axis onto the blade
 * direction, scales it to the blade length and moves the fitted pommel onto the blade origin.
 * measure derives the Fit from the item model's quads in the third-person right-hand pose, using
 * farthest to pick the two ends.
 */
package com.github.prinevo.moreskills.client.fx.phainon;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders the holder's main-hand item model along each visible blade. The
 * measured axis of the held model is rotated onto the blade direction and
 * scaled to the blade length.
 */
public final class PhainonWeaponRender {

    private static boolean hooked;
    /**
     * Fits keyed by key(stack); each entry is reused for later stacks with the same key while the
     * model it was measured from stays the same.
     */
    private static final Map<String, Fit> FITS = new HashMap<>();
    /**
     * The model each entry of FITS was measured from, under the same key.
     */
    private static final Map<String, BakedModel> MODELS = new HashMap<>();
    /**
     * Reference point in measured model space; of the two extreme points, the one nearer this
     * point becomes the pommel.
     */
    private static final Vector3f HAND = new Vector3f(-0.0625F, -0.125F, 0.625F);

    /**
     * pommel is the end placed on the blade origin, axis the unit pommel-to-tip direction, flat a
     * unit vector perpendicular to axis taken from the model's cross-section, and length the
     * pommel-to-tip distance, at least 0.1.
     */
    record Fit(Vector3f pommel, Vector3f axis, Vector3f flat, float length) {}

    /**
     * Registers the listener at most once; repeated calls return immediately.
     */
    static void init() {
        if (hooked) {
            return;
        }
        hooked = true;
        NeoForge.EVENT_BUS.addListener(PhainonWeaponRender::render);
    }

    private static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES ||
                !PhainonRender.current()) {
            return;
        }
        var minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        float partialTick = event.getPartialTick()
                .getGameTimeDeltaPartialTick(false);
        var blades = PhainonVisuals.blades(partialTick);
        if (blades.isEmpty()) {
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        var source = minecraft.renderBuffers().bufferSource();
        var pose = event.getPoseStack();
        for (var blade : blades) {
            // Faint blades with alpha below 0.35 are skipped.
            if (blade.alpha() < 0.35F) {
                continue;
            }
            if (!(minecraft.level.getEntity(blade.entity())
                    instanceof LivingEntity living)) {
                continue;
            }
            var weapon = living.getMainHandItem();
            if (weapon.isEmpty()) {
                continue;
            }
            BakedModel model = minecraft.getItemRenderer()
                    .getModel(weapon, minecraft.level, living,
                            living.getId());
            String fitKey = key(weapon);
            Fit fit = FITS.get(fitKey);
            if (fit == null || MODELS.get(fitKey) != model) {
                fit = measure(model);
                FITS.put(fitKey, fit);
                MODELS.put(fitKey, model);
            }
            Vector3f destination = new Vector3f((float) blade.bx(),
                    (float) blade.by(), (float) blade.bz()).normalize();
            Vector3f width = new Vector3f((float) blade.rx(),
                    (float) blade.ry(), (float) blade.rz()).normalize();
            // Removes from flat its component along the fitted axis, so baseline's columns form an
            // orthonormal frame and its transpose is its inverse.
            Vector3f sourceAxis = new Vector3f(fit.axis);
            Vector3f sourceWidth = new Vector3f(fit.flat).sub(
                    new Vector3f(sourceAxis).mul(sourceAxis.dot(fit.flat)))
                    .normalize();
            Vector3f sourceDepth = new Vector3f(sourceAxis).cross(sourceWidth);
            Matrix3f baseline = new Matrix3f(sourceAxis, sourceWidth, sourceDepth);
            Matrix3f target = new Matrix3f(destination, width,
                    new Vector3f(destination).cross(width));
            // target times the inverse of baseline sends the fitted axis to the blade direction
            // and the fitted flat to the blade's r vector; target is changed in place and serves
            // as the result.
            Matrix3f rotation = target.mul(baseline.transpose());
            // Example: a blade of length 2.0 and a fit length of 0.8 give a scale of 2.5; the 0.05
            // floor keeps the divisor positive.
            float scale = (float) blade.length() / Math.max(0.05F, fit.length);

            // Applied to vertices in reverse order: move the pommel to the origin, scale, rotate,
            // then place at the blade start relative to the camera.
            pose.pushPose();
            pose.translate(blade.x() - camera.x, blade.y() - camera.y,
                    blade.z() - camera.z);
            pose.last().pose().mul(new Matrix4f(rotation));
            // The normal matrix receives only the rotation, which is enough because the scale is
            // uniform.
            pose.last().normal().mul(rotation);
            pose.scale(scale, scale, scale);
            pose.translate(-fit.pommel.x, -fit.pommel.y, -fit.pommel.z);
            minecraft.getItemRenderer().render(weapon,
                    ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, false,
                    pose, source, LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, model);
            pose.popPose();
        }
        // A single flush after the loop submits the geometry of all blades together.
        source.endBatch();
    }

    /**
     * Items with the same item string and the same components-patch hash share one Fit.
     */
    static String key(ItemStack stack) {
        return stack.getItem().toString() + "#" +
                stack.getComponentsPatch().hashCode();
    }

    /**
     * Gathers the model's vertex positions in the held pose and fits a pommel, axis, width
     * direction and length to them.
     */
    static Fit measure(BakedModel model) {
        PoseStack pose = new PoseStack();
        BakedModel held = model.applyTransform(
                ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, pose, false);
        // Shifts the 0-to-1 model space so its center sits at the origin before the hand transform
        // applies.
        pose.translate(-0.5F, -0.5F, -0.5F);
        Matrix4f matrix = pose.last().pose();
        List<Vector3f> points = new ArrayList<>();
        // A fixed seed keeps the sampled quads, and so the fit, the same on every call.
        RandomSource random = RandomSource.create(42L);
        if (!held.isCustomRenderer()) {
            for (BakedModel pass : held.getRenderPasses(ItemStack.EMPTY, true)) {
                for (Direction side : new Direction[] {
                        null, Direction.UP, Direction.DOWN, Direction.NORTH,
                        Direction.SOUTH, Direction.EAST, Direction.WEST
                }) {
                    for (BakedQuad quad : pass.getQuads(null, side, random)) {
                        // Each vertex takes data.length / 4 ints, with x, y and z stored as float
                        // bits in its first three.
                        int[] data = quad.getVertices();
                        int stride = data.length / 4;
                        for (int vertex = 0; vertex < 4; vertex++) {
                            points.add(matrix.transformPosition(new Vector3f(
                                    Float.intBitsToFloat(data[vertex * stride]),
                                    Float.intBitsToFloat(data[vertex * stride + 1]),
                                    Float.intBitsToFloat(data[vertex * stride + 2]))));
                        }
                    }
                }
            }
        }
        // Fall back to a diagonal sword-like shape when no quads were found.
        if (points.size() < 4) {
            for (float s = 0.0F; s <= 1.001F; s += 0.25F) {
                points.add(matrix.transformPosition(new Vector3f(s, s, 0.47F)));
                points.add(matrix.transformPosition(new Vector3f(s, s, 0.53F)));
            }
        }
        Vector3f center = new Vector3f();
        for (Vector3f point : points) {
            center.add(point);
        }
        center.div(points.size());
        // p1 is the point farthest from the centroid and p2 the point farthest from p1,
        // approximating the two ends of the longest extent.
        Vector3f p1 = farthest(points, center);
        Vector3f p2 = farthest(points, p1);
        Vector3f pommel = p1.distanceSquared(HAND) < p2.distanceSquared(HAND)
                ? p1 : p2;
        Vector3f tip = pommel == p1 ? p2 : p1;
        Vector3f axis = new Vector3f(tip).sub(pommel);
        float length = axis.length();
        axis.normalize();
        // a and b span the plane across the axis; the helper switches to x when the axis is within
        // about 26 degrees of y, where a cross product with y would be near zero.
        Vector3f a = new Vector3f(axis).cross(Math.abs(axis.y) < 0.9F
                ? new Vector3f(0.0F, 1.0F, 0.0F)
                : new Vector3f(1.0F, 0.0F, 0.0F)).normalize();
        Vector3f b = new Vector3f(axis).cross(a).normalize();
        // Principal direction of the points' spread around the axis.
        double saa = 0.0;
        double sbb = 0.0;
        double sab = 0.0;
        for (Vector3f point : points) {
            Vector3f delta = new Vector3f(point).sub(center);
            double da = delta.dot(a);
            double db = delta.dot(b);
            saa += da * da;
            sbb += db * db;
            sab += da * db;
        }
        // Half the atan2 of the 2D covariance gives the angle of greatest spread in that plane;
        // flat is then perpendicular to both that direction and the axis.
        double theta = 0.5 * Math.atan2(2 * sab, saa - sbb);
        Vector3f major = new Vector3f(a).mul((float) Math.cos(theta))
                .add(new Vector3f(b).mul((float) Math.sin(theta)));
        Vector3f flat = new Vector3f(axis).cross(major).normalize();
        return new Fit(pommel, axis, flat, Math.max(0.1F, length));
    }

    /**
     * Returns a copy of the point with the largest squared distance, keeping the first one on
     * ties, so callers can change the result without touching the list; measure always passes a
     * non-empty list.
     */
    static Vector3f farthest(List<Vector3f> points, Vector3f from) {
        Vector3f best = points.get(0);
        float bestDistance = -1.0F;
        for (Vector3f point : points) {
            float distance = point.distanceSquared(from);
            if (distance > bestDistance) {
                bestDistance = distance;
                best = point;
            }
        }
        return new Vector3f(best);
    }

    private PhainonWeaponRender() {}
}
