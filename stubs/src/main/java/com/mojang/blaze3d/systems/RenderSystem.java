// Stand-in for Minecraft's RenderSystem (com.mojang.blaze3d.systems): GL state calls do nothing; keeps shader colour, projection and model-view matrices.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.VertexSorting;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

import java.util.function.Supplier;

public class RenderSystem {
    private static final float[] SHADER_COLOR = {1F, 1F, 1F, 1F};
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static Matrix4f projection = new Matrix4f();
    private static VertexSorting sorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static ShaderInstance shader;

    public static void depthMask(boolean flag) {}
    public static void depthFunc(int func) {}
    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void enableCull() {}
    public static void disableCull() {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static void defaultBlendFunc() {}
    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {}
    public static void blendFunc(int src, int dst) {}
    public static void blendFuncSeparate(GlStateManager.SourceFactor a, GlStateManager.DestFactor b, GlStateManager.SourceFactor c, GlStateManager.DestFactor d) {}
    public static void blendFuncSeparate(int a, int b, int c, int d) {}
    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier == null ? null : supplier.get(); }
    public static ShaderInstance getShader() { return shader; }
    public static void setShaderTexture(int unit, ResourceLocation texture) {}
    public static void setShaderTexture(int unit, int textureId) {}
    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r; SHADER_COLOR[1] = g; SHADER_COLOR[2] = b; SHADER_COLOR[3] = a;
    }
    public static float[] getShaderColor() { return SHADER_COLOR; }
    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting vertexSorting) { projection = new Matrix4f(matrix); sorting = vertexSorting; }
    public static Matrix4f getProjectionMatrix() { return projection; }
    public static VertexSorting getVertexSorting() { return sorting; }
    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW; }
    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW; }
    public static void applyModelViewMatrix() {}
    /**
     * Always true in this stub, where Minecraft checks which thread is calling.
     */
    public static boolean isOnRenderThread() { return true; }
    /**
     * Runs the call at once, where Minecraft queues it for the render thread to run later.
     */
    public static void recordRenderCall(RenderCall call) { call.execute(); }
}
