// Stand-in for cosmicentropy's PipelineEngine (com.github.prinevo.cosmicentropy.client.pipeline): runs registered features for one stage; here
// render() answers null (nothing drawn) and no faults are recorded.
package com.github.prinevo.cosmicentropy.client.pipeline;

import com.github.prinevo.cosmicentropy.api.render.Compatibility;
import com.github.prinevo.cosmicentropy.api.render.RenderGraph;
import com.github.prinevo.cosmicentropy.api.render.RenderStage;
import com.github.prinevo.cosmicentropy.client.EntropyRenderer;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

public class PipelineEngine implements AutoCloseable {
    @FunctionalInterface
    public interface Loader {
        byte[] load(String id) throws IOException;
    }

    public record ExternalTextureView(int texture, int target, int width, int height, RenderGraph.Format format, boolean depth) {}
    public record ExternalBufferView(int buffer, long size) {}

    public interface ExternalResources {
        ExternalResources NONE = new ExternalResources() {};
        @Nullable default ExternalTextureView resolve(String id) { return null; }
        @Nullable default ExternalBufferView resolveBuffer(String id) { return null; }
        default Set<String> available() { return Set.of(); }
    }

    public record Output(int texture, int width, int height) {}
    public record RenderResult(PipelineEngine engine, Output output) {}
    public record Statistics(int passes, long bytes, String error) {}

    private final RenderStage stage;
    private Compatibility.Snapshot snapshot;
    private ExternalResources resources;

    public PipelineEngine(Loader loader, long targetBudget, RenderStage stage, Compatibility.Snapshot snapshot, ExternalResources resources) {
        this.stage = stage;
        this.snapshot = snapshot;
        this.resources = resources;
    }

    public void bridge(Compatibility.Snapshot snapshot, ExternalResources resources) { this.snapshot = snapshot; this.resources = resources; }
    @Nullable public Output render(EntropyRenderer.Frame frame) { return null; }
    public void present(Output output, EntropyRenderer.Frame frame) {}
    public Map<String, String> featureFaults() { return Map.of(); }
    public Statistics statistics() { return new Statistics(0, 0, ""); }
    @Override public void close() {}
}
