// Stand-in for cosmicentropy's ClientHooks (com.github.prinevo.cosmicentropy.platform.neoforge): the renderer's per-stage entry; runs nothing.
package com.github.prinevo.cosmicentropy.platform.neoforge;

import com.github.prinevo.cosmicentropy.api.render.RenderStage;
import com.github.prinevo.cosmicentropy.client.EntropyRenderer;
import com.github.prinevo.cosmicentropy.client.pipeline.PipelineEngine;
import org.jetbrains.annotations.Nullable;

public final class ClientHooks {
    private static final EntropyRenderer.Frame FRAME = new EntropyRenderer.Frame();

    private ClientHooks() {}

    @Nullable static PipelineEngine.RenderResult runStage(RenderStage stage) { return null; }
    private static void resolveActiveTarget() {}
    static PipelineEngine.ExternalResources sceneResources() { return PipelineEngine.ExternalResources.NONE; }
    public static void render(RenderStage stage) { runStage(stage); }
}
