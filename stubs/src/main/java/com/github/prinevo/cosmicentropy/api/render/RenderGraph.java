// Stand-in for cosmicentropy's RenderGraph (com.github.prinevo.cosmicentropy.api.render): the description of a feature's resources, programs and
// passes. Builder only collects them; nothing is drawn here.
package com.github.prinevo.cosmicentropy.api.render;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RenderGraph {
    public enum Access { READ, WRITE, READ_WRITE }
    public enum Stage { VERTEX, FRAGMENT, GEOMETRY, COMPUTE }
    public enum Format { RGBA8, RGBA16F, RGBA32F, R8, R16F, R32F, DEPTH32F }
    public enum AttributeType { FLOAT, INT, UNSIGNED_BYTE, SHORT }
    public enum Topology { TRIANGLES, LINES, POINTS, TRIANGLE_STRIP }
    public enum Filter { NEAREST, LINEAR }
    public enum Wrap { CLAMP, REPEAT }
    public enum Sampling { NEAREST_CLAMP, LINEAR_CLAMP, NEAREST_REPEAT, LINEAR_REPEAT }

    /** Anything a graph can hold under an id. */
    public sealed interface Resource permits Target, Texture, Model, Mesh, StreamMesh, Buffer, ExternalTexture {}

    public record Target(int scale, List<Format> formats, boolean depth, boolean persistent, boolean mipmaps) implements Resource {
        public Target(int scale, List<Format> formats, boolean depth, boolean persistent) { this(scale, formats, depth, persistent, false); }
        public static Target hdr(int scale, boolean depth) { return new Target(scale, List.of(Format.RGBA16F), depth, false); }
    }

    public record Texture(String location, boolean mipmaps, boolean srgb, Filter filter, Wrap wrap) implements Resource {
        public Texture(String location, boolean mipmaps, boolean srgb) { this(location, mipmaps, srgb, Filter.LINEAR, Wrap.CLAMP); }
    }

    public record Model(String location) implements Resource {}

    public record Attribute(int location, int size, AttributeType type, boolean normalized, boolean integer, int offset) {}

    public record Mesh(byte[] vertices, int stride, int[] indices, List<Attribute> attributes, Topology topology) implements Resource {}

    /** A mesh whose data is uploaded every frame, with fixed capacities. */
    public record StreamMesh(int vertexBytes, int indexCount, int stride, List<Attribute> attributes, Topology topology) implements Resource {}

    public record Buffer(int size, byte[] data) implements Resource {}

    public record ExternalTexture(Format format, boolean depth) implements Resource {}

    public record Program(Map<Stage, String> stages, Map<String, String> defines, Map<String, Integer> attributes,
                          Map<String, Integer> outputs) {
        public static Program raster(String vertex, String fragment) {
            return new Program(Map.of(Stage.VERTEX, vertex, Stage.FRAGMENT, fragment), Map.of(), Map.of("Position", 0), Map.of("fragColor", 0));
        }
    }

    @FunctionalInterface
    public interface Draw {
        void render(RenderContext context);
    }

    public record Pass(String id, Map<String, Access> access, Set<String> after, Draw draw) {
        public Pass(String id, Map<String, Access> access, Draw draw) { this(id, access, Set.of(), draw); }
    }

    /** Collects what a feature declares. */
    public static final class Builder {
        private final Map<String, Resource> resources = new LinkedHashMap<>();
        private final Map<String, Program> programs = new LinkedHashMap<>();
        private final Map<String, Pass> passes = new LinkedHashMap<>();

        public Builder resource(String id, Resource resource) { resources.put(id, resource); return this; }
        public Builder program(String id, Program program) { programs.put(id, program); return this; }
        public Builder pass(String id, Map<String, Access> access, Draw draw) { return pass(new Pass(id, access, draw)); }
        public Builder pass(Pass pass) { passes.put(pass.id(), pass); return this; }

        public Map<String, Resource> resources() { return resources; }
        public Map<String, Program> programs() { return programs; }
        public Map<String, Pass> passes() { return passes; }
    }

    private RenderGraph() {}
}
