// Stand-in for Minecraft's shader Uniform (com.mojang.blaze3d.shaders): keeps the last floats set; uploads nothing.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

public class Uniform {
    private final String name;
    private float[] values = new float[0];

    public Uniform(String name) { this.name = name; }

    public String getName() { return name; }
    public float[] getValues() { return values; }
    public void set(float x) { values = new float[]{x}; }
    public void set(float x, float y) { values = new float[]{x, y}; }
    public void set(float x, float y, float z) { values = new float[]{x, y, z}; }
    public void set(float x, float y, float z, float w) { values = new float[]{x, y, z, w}; }
    /**
     * Stores the int as a float, where Minecraft keeps integer uniform values in a separate
     * buffer.
     */
    public void set(int x) { values = new float[]{x}; }
    public void set(Matrix4f matrix) { values = matrix.get(new float[16]); }
}
