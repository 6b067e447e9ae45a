// Stand-in for Minecraft's RenderBuffers (net.minecraft.client.renderer): hands out the shared no-op buffer source.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate(new ByteBufferBuilder(256));

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
    public MultiBufferSource.BufferSource crumblingBufferSource() { return bufferSource; }
}
