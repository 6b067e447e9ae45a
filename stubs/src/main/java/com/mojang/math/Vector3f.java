// Stand-in for the old Mojang Vector3f (com.mojang.math, pre-1.19.3, named by Forge-era files): three floats.
package com.mojang.math;

public class Vector3f {
    private float x, y, z;
    public Vector3f() {}
    public Vector3f(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
    public float x() { return x; }
    public float y() { return y; }
    public float z() { return z; }
}
