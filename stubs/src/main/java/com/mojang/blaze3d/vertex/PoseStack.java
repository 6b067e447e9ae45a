// Stand-in for Minecraft's PoseStack (com.mojang.blaze3d.vertex): a real stack of JOML pose/normal matrices.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() { poses.add(new Pose(new Matrix4f(), new Matrix3f())); }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }
    public void translate(float x, float y, float z) { poses.getLast().pose.translate(x, y, z); }
    public void scale(float x, float y, float z) {
        Pose p = poses.getLast();
        p.pose.scale(x, y, z);
        // Scales the normal matrix by the plain inverses, where Minecraft leaves it alone for a
        // uniform positive scale and otherwise renormalises it; in this stub a zero factor leaves
        // it unchanged.
        if (x != 0 && y != 0 && z != 0) p.normal.scale(1F / x, 1F / y, 1F / z);
    }
    public void mulPose(Quaternionf q) { Pose p = poses.getLast(); p.pose.rotate(q); p.normal.rotate(q); }
    public void mulPose(Matrix4f m) { poses.getLast().pose.mul(m); }
    public void rotateAround(Quaternionf q, float x, float y, float z) { Pose p = poses.getLast(); p.pose.rotateAround(q, x, y, z); p.normal.rotate(q); }
    public void pushPose() { poses.addLast(poses.getLast().copy()); }
    public void popPose() { poses.removeLast(); }
    public Pose last() { return poses.getLast(); }
    public boolean clear() { return poses.size() == 1; }
    public void setIdentity() { Pose p = poses.getLast(); p.pose.identity(); p.normal.identity(); }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) { this.pose = pose; this.normal = normal; }

        public Matrix4f pose() { return pose; }
        public Matrix3f normal() { return normal; }
        public Pose copy() { return new Pose(new Matrix4f(pose), new Matrix3f(normal)); }
    }
}
