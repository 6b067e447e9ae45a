// Stand-in for Minecraft's BufferUploader (com.mojang.blaze3d.vertex): drawing shows nothing; the mesh's vertices count
// toward the frame being drawn (standin.render.Frame).
package com.mojang.blaze3d.vertex;

import standin.render.Frame;

public class BufferUploader {
    public static void drawWithShader(MeshData mesh) { draw(mesh); }
    public static void draw(MeshData mesh) { if (mesh != null) Frame.vertices(mesh.vertexCount()); }
    public static void reset() {}
}
