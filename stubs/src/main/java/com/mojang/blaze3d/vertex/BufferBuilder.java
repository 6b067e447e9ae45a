// Stand-in for Minecraft's BufferBuilder (com.mojang.blaze3d.vertex): counts vertices and builds an empty MeshData; stores no data.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) { this.mode = mode; this.format = format; }

    @Override public VertexConsumer addVertex(float x, float y, float z) { vertices++; return this; }

    public MeshData build() { return vertices == 0 ? null : new MeshData(mode, format, vertices); }
    public MeshData buildOrThrow() {
        return new MeshData(mode, format, vertices);
    }
}
