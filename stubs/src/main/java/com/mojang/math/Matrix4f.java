// Stand-in for the old Mojang Matrix4f (com.mojang.math, pre-1.19.3, named by Forge-era files): no math here.
package com.mojang.math;

public class Matrix4f {
    public Matrix4f() {}
}
