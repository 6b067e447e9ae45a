// Stand-in for Minecraft's ModelPart (net.minecraft.client.model.geom): a named tree of parts keeping offset, rotation, scale and
// visibility and its boxes; store/load/copy poses are real; render puts each visible box's six faces (4 vertices each) through
// the part's pose into the vertex consumer, then its children. Unknown children are made empty on lookup.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) { this.cubes = List.copyOf(cubes); this.children = new HashMap<>(children); }

    public ModelPart(Map<String, ModelPart> children) { this(List.of(), children); }

    public ModelPart() { this(Map.of()); }

    public PartPose storePose() { return PartPose.offsetAndRotation(x, y, z, xRot, yRot, zRot); }
    public PartPose getInitialPose() { return initialPose; }
    public void setInitialPose(PartPose pose) { this.initialPose = pose; }
    public void resetPose() { loadPose(initialPose); }

    public void loadPose(PartPose pose) {
        x = pose.x; y = pose.y; z = pose.z;
        xRot = pose.xRot; yRot = pose.yRot; zRot = pose.zRot;
        xScale = 1.0F; yScale = 1.0F; zScale = 1.0F;
    }

    public void copyFrom(ModelPart other) {
        xScale = other.xScale; yScale = other.yScale; zScale = other.zScale;
        xRot = other.xRot; yRot = other.yRot; zRot = other.zRot;
        x = other.x; y = other.y; z = other.z;
    }

    public boolean hasChild(String name) { return children.containsKey(name); }
    /**
     * An unknown name adds and returns an empty part here, unlike the game's ModelPart, which
     * throws NoSuchElementException.
     */
    public ModelPart getChild(String name) { return children.computeIfAbsent(name, n -> new ModelPart()); }

    public void setPos(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
    public void setRotation(float xRot, float yRot, float zRot) { this.xRot = xRot; this.yRot = yRot; this.zRot = zRot; }

    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) poseStack.scale(xScale, yScale, zScale);
    }

    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay) { render(poseStack, buffer, packedLight, packedOverlay, -1); }

    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        if (!visible || (cubes.isEmpty() && children.isEmpty())) return;
        poseStack.pushPose();
        translateAndRotate(poseStack);
        if (!skipDraw) for (Cube cube : cubes) cube.draw(poseStack.last().pose(), buffer, packedLight, packedOverlay, color);
        for (ModelPart child : children.values()) child.render(poseStack, buffer, packedLight, packedOverlay, color);
        poseStack.popPose();
    }

    /** A box between two corners, in model pixels (1/16 block). */
    public record Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        private static final int[][] FACES = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};

        void draw(Matrix4f pose, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
            for (int[] face : FACES) for (int corner : face) {
                float x = ((corner & 4) == 0 ? minX : maxX) / 16.0F, y = ((corner & 2) == 0 ? minY : maxY) / 16.0F, z = ((corner & 1) == 0 ? minZ : maxZ) / 16.0F;
                // Every vertex gets UV 0,0 and no normal here, unlike the game's cubes, which
                // carry texture coordinates and face normals.
                buffer.addVertex(pose, x, y, z).setColor(color).setUv(0.0F, 0.0F).setOverlay(packedOverlay).setLight(packedLight);
            }
        }
    }
}
