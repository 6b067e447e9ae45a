// Stand-in for Minecraft's BufferUploader (com.mojang.blaze3d.vertex): drawing does nothing.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void drawWithShader(MeshData mesh) {}
    public static void draw(MeshData mesh) {}
    public static void reset() {}
}
