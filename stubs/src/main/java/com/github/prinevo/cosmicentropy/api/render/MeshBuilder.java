// Stand-in for cosmicentropy's MeshBuilder (com.github.prinevo.cosmicentropy.api.render): gathers vertices and indices into a RenderGraph.Mesh.
package com.github.prinevo.cosmicentropy.api.render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class MeshBuilder {
    private final int stride;
    private final List<RenderGraph.Attribute> attributes;
    private final RenderGraph.Topology topology;
    private final List<float[]> vertices = new ArrayList<>();
    private final List<Integer> indices = new ArrayList<>();

    public MeshBuilder(int stride, List<RenderGraph.Attribute> attributes, RenderGraph.Topology topology) {
        this.stride = stride;
        this.attributes = attributes;
        this.topology = topology;
    }

    public int vertex(float[] data) { vertices.add(data.clone()); return vertices.size() - 1; }
    public int vertexCount() { return vertices.size(); }
    public MeshBuilder triangle(int a, int b, int c) { indices.add(a); indices.add(b); indices.add(c); return this; }
    public MeshBuilder quad(int a, int b, int c, int d) { triangle(a, b, c); return triangle(a, c, d); }

    public RenderGraph.Mesh build() {
        ByteBuffer data = ByteBuffer.allocate(vertices.size() * stride).order(ByteOrder.nativeOrder());
        for (float[] v : vertices) for (int i = 0; i < Math.min(v.length, stride / 4); i++) data.putFloat(v[i]);
        return new RenderGraph.Mesh(data.array(), stride, indices.stream().mapToInt(Integer::intValue).toArray(), attributes, topology);
    }
}
