// Stand-in for Mojang's Transformation (com.mojang.math): translation, rotations and scale over JOML.
package com.mojang.math;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class Transformation {
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = translation != null ? new Vector3f(translation) : new Vector3f();
        this.leftRotation = leftRotation != null ? new Quaternionf(leftRotation) : new Quaternionf();
        this.scale = scale != null ? new Vector3f(scale) : new Vector3f(1, 1, 1);
        this.rightRotation = rightRotation != null ? new Quaternionf(rightRotation) : new Quaternionf();
    }

    /**
     * Makes a new object on each call, and with no equals here transformations compare by
     * identity; Minecraft returns one shared identity and compares transformations by their
     * matrix.
     */
    public static Transformation identity() { return new Transformation(null, null, null, null); }
    public Vector3f getTranslation() { return new Vector3f(translation); }
    public Quaternionf getLeftRotation() { return new Quaternionf(leftRotation); }
    public Vector3f getScale() { return new Vector3f(scale); }
    public Quaternionf getRightRotation() { return new Quaternionf(rightRotation); }
    public Matrix4f getMatrix() { return new Matrix4f().translation(translation).rotate(leftRotation).scale(scale).rotate(rightRotation); }
}
