// Stand-in for cosmicentropy's CosmicRender (com.github.prinevo.cosmicentropy.api.render): features register their graph builders here; the
// builders are kept (and run once to collect their graph) but nothing is rendered.
package com.github.prinevo.cosmicentropy.api.render;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CosmicRender {
    /** The render API version; the mod's effect clients read it by reflection and play only on 6 or newer. */
    public static final int API_VERSION = 6;

    @FunctionalInterface
    public interface Feature {
        void build(RenderGraph.Builder graph, Capabilities capabilities);
    }

    public record Entry(String id, RenderStage stage, Compatibility.Policy policy, Feature feature) {}
    public record Snapshot(long revision, List<Entry> entries) {}

    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();
    private static long revision;

    /** A registered feature; close() removes it. */
    public static final class Registration implements AutoCloseable {
        private final String id;
        private Registration(String id) { this.id = id; }
        public String id() { return id; }
        @Override public void close() { if (ENTRIES.remove(id) != null) revision++; }
    }

    private CosmicRender() {}

    public static Registration register(String id, Feature feature) { return register(id, RenderStage.FINAL, Compatibility.Policy.SAFE, feature); }
    public static Registration register(String id, RenderStage stage, Feature feature) { return register(id, stage, Compatibility.Policy.SAFE, feature); }
    public static Registration register(String id, RenderStage stage, Compatibility.Policy policy, Feature feature) {
        ENTRIES.put(id, new Entry(id, stage, policy, feature));
        revision++;
        return new Registration(id);
    }

    public static Snapshot snapshot(RenderStage stage, Compatibility.Snapshot state) {
        return new Snapshot(revision, ENTRIES.values().stream().filter(e -> e.stage() == stage).toList());
    }
}
