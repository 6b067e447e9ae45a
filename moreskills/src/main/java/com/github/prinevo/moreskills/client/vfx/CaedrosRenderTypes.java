/*
 * Holds the texture locations and builds the render types for the eclipse sphere layers. One type
 * is textured and additive and uses the built-in position-colour-texture-lightmap shader. The
 * other uses normal alpha blending with the custom distortion shader and the entity vertex format.
 * Both draw triangles with culling off, so faces show from inside the sphere. Both write colour
 * but not depth, so the layers don't hide one another.
 */
package com.github.prinevo.moreskills.client.vfx;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Supplier;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class CaedrosRenderTypes {
  private CaedrosRenderTypes() {}

  public static final ResourceLocation FOLLY_TEX =
      ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/environment/folly.png");

  public static final ResourceLocation DARKNESS_TEX =
      ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/environment/darkness.png");

  public static final ResourceLocation RING_TEX =
      ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/environment/ring.png");

  /**
   * A method reference, so the shader is looked up each time the shard is applied, not when the
   * class loads.
   */
  private static final Supplier<ShaderInstance> POS_COLOR_TEX_LIGHT = GameRenderer::getPositionColorTexLightmapShader;

  private static final RenderStateShard.CullStateShard NO_CULL =
      new RenderStateShard.CullStateShard(false);

  private static final RenderStateShard.LightmapStateShard LIGHTMAP =
      new RenderStateShard.LightmapStateShard(true);

  /**
   * Colour writes are on and depth writes are off.
   */
  private static final RenderStateShard.WriteMaskStateShard COLOR_WRITE =
      new RenderStateShard.WriteMaskStateShard(true, false);

  /**
   * Uses standard source-alpha blending. The teardown restores the default blend function and
   * depth mask so later render types start from the usual state.
   */
  private static final RenderStateShard.TransparencyStateShard NORMAL =
      new RenderStateShard.TransparencyStateShard(
          "tenaddex_normal",
          () -> {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(false);
          },
          () -> {
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
          }
      );

  /**
   * Adds source colour times alpha to the framebuffer, so this layer can only brighten and black
   * texels contribute nothing.
   */
  private static final RenderStateShard.TransparencyStateShard ADDITIVE =
      new RenderStateShard.TransparencyStateShard(
          "tenaddex_additive",
          () -> {
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE
            );
            RenderSystem.depthMask(false);
          },
          () -> {
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
          }
      );

  /**
   * Builds a fresh RenderType on each call, named after the texture path. The two booleans after
   * the buffer size leave crumbling off and turn sorting on upload on.
   */
  public static RenderType additiveTexture(ResourceLocation tex) {
    return RenderType.create(
        "tenaddex_additive_" + tex.getPath(),
        DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP,
        VertexFormat.Mode.TRIANGLES,
        256,
        false,
        true,
        RenderType.CompositeState.builder()
            .setShaderState(new RenderStateShard.ShaderStateShard(POS_COLOR_TEX_LIGHT))
            .setTextureState(new RenderStateShard.TextureStateShard(tex, false, false))
            .setTransparencyState(ADDITIVE)
            .setCullState(NO_CULL)
            .setLightmapState(LIGHTMAP)
            .setWriteMaskState(COLOR_WRITE)
            .createCompositeState(true)
    );
  }

  /**
   * Uses the NEW_ENTITY format so the vertices match the shader registered in CaedrosShaders. The
   * supplier reads VERTEX_DISTORTION lazily, so the field is only needed once drawing starts.
   */
  public static RenderType vertexDistortionDome(ResourceLocation tex) {
    return RenderType.create(
        "tenaddex_vertex_distort_" + tex.getPath(),
        DefaultVertexFormat.NEW_ENTITY,
        VertexFormat.Mode.TRIANGLES,
        256,
        false,
        true,
        RenderType.CompositeState.builder()
            .setShaderState(new RenderStateShard.ShaderStateShard(() -> CaedrosShaders.VERTEX_DISTORTION))
            .setTextureState(new RenderStateShard.TextureStateShard(tex, false, false))
            .setTransparencyState(NORMAL)
            .setCullState(NO_CULL)
            .setLightmapState(LIGHTMAP)
            .setWriteMaskState(COLOR_WRITE)
            .createCompositeState(true)
    );
  }
}
