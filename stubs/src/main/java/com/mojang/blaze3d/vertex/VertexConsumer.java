// Stand-in for Minecraft's VertexConsumer (com.mojang.blaze3d.vertex): every vertex call is accepted and dropped; calls chain.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
    default VertexConsumer addVertex(float x, float y, float z) { return this; }
    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f v = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(v.x, v.y, v.z);
    }
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) { return addVertex(pose.pose(), x, y, z); }
    default VertexConsumer addVertex(PoseStack.Pose pose, Vector3f v) { return addVertex(pose, v.x, v.y, v.z); }
    default VertexConsumer setColor(int r, int g, int b, int a) { return this; }
    default VertexConsumer setColor(float r, float g, float b, float a) { return setColor((int) (r * 255F), (int) (g * 255F), (int) (b * 255F), (int) (a * 255F)); }
    default VertexConsumer setColor(int argb) { return setColor(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24); }
    default VertexConsumer setWhiteAlpha(int a) { return setColor(255, 255, 255, a); }
    default VertexConsumer setUv(float u, float v) { return this; }
    default VertexConsumer setUv1(int u, int v) { return this; }
    default VertexConsumer setOverlay(int overlay) { return setUv1(overlay & 65535, overlay >> 16 & 65535); }
    default VertexConsumer setUv2(int u, int v) { return this; }
    default VertexConsumer setLight(int light) { return setUv2(light & 65535, light >> 16 & 65535); }
    default VertexConsumer setNormal(float x, float y, float z) { return this; }
    /**
     * Ignores the pose in this stub, where Minecraft first transforms the normal by the pose's
     * normal matrix.
     */
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) { return setNormal(x, y, z); }
}
