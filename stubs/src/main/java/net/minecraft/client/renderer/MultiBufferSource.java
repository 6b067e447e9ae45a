// Stand-in for Minecraft's MultiBufferSource (net.minecraft.client.renderer): hands out vertex consumers that drop vertices;
// those of a BufferSource are drawn at its end, so each vertex added counts toward the frame being drawn (standin.render.Frame).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    static BufferSource immediate(ByteBufferBuilder buffer) { return new BufferSource(buffer); }

    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer COUNTED = new VertexConsumer() {
            @Override public VertexConsumer addVertex(float x, float y, float z) { standin.render.Frame.vertices(1); return this; }
        };
        protected final ByteBufferBuilder sharedBuffer;

        protected BufferSource(ByteBufferBuilder sharedBuffer) { this.sharedBuffer = sharedBuffer; }

        @Override public VertexConsumer getBuffer(RenderType renderType) { return COUNTED; }
        public void endBatch() {}
        public void endBatch(RenderType renderType) {}
        public void endLastBatch() {}
    }
}
