// Stand-in for Minecraft's MultiBufferSource (net.minecraft.client.renderer): hands out vertex consumers that drop vertices.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    static BufferSource immediate(ByteBufferBuilder buffer) { return new BufferSource(buffer); }

    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer NO_OP = new VertexConsumer() {};
        protected final ByteBufferBuilder sharedBuffer;

        protected BufferSource(ByteBufferBuilder sharedBuffer) { this.sharedBuffer = sharedBuffer; }

        @Override public VertexConsumer getBuffer(RenderType renderType) { return NO_OP; }
        public void endBatch() {}
        public void endBatch(RenderType renderType) {}
        public void endLastBatch() {}
    }
}
