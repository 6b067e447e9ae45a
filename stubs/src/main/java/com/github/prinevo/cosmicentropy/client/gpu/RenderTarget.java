// Stand-in for cosmicentropy's RenderTarget (com.github.prinevo.cosmicentropy.client.gpu): an off-screen target; keeps its size and formats, no GL.
package com.github.prinevo.cosmicentropy.client.gpu;

public class RenderTarget implements AutoCloseable {
    public final int width, height;
    public final int[] color;
    public final int depthFormat;
    public final int depth;
    public final int framebuffer;

    public RenderTarget(int width, int height, int[] colorFormats, int depthFormat) {
        this.width = width;
        this.height = height;
        this.color = new int[colorFormats.length];
        this.depthFormat = depthFormat;
        this.depth = 0;
        this.framebuffer = 0;
    }

    public void bind() {}
    public void clear() {}
    @Override public void close() {}
}
