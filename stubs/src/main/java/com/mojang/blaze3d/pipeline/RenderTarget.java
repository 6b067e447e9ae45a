// Stand-in for Minecraft's RenderTarget (com.mojang.blaze3d.pipeline): a framebuffer's size and ids; binding does nothing.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public int frameBufferId;
    public final boolean useDepth;

    public RenderTarget(boolean useDepth) { this.useDepth = useDepth; }

    public void resize(int width, int height, boolean clearError) { this.width = this.viewWidth = width; this.height = this.viewHeight = height; }
    public void bindWrite(boolean setViewport) {}
    public void unbindWrite() {}
    public void bindRead() {}
    public void unbindRead() {}
    public void clear(boolean clearError) {}
    public void setClearColor(float r, float g, float b, float a) {}
    /**
     * Returns 0 in this stub, where Minecraft's RenderTarget returns the GL texture allocated for
     * the colour attachment.
     */
    public int getColorTextureId() { return 0; }
    public int getDepthTextureId() { return 0; }
    public void destroyBuffers() {}
}
