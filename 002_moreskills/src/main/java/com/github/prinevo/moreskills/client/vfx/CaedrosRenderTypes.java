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
      new ResourceLocation("tensuramoreskills", "textures/environment/folly.png");

  public static final ResourceLocation DARKNESS_TEX =
      new ResourceLocation("tensuramoreskills", "textures/environment/darkness.png");

  public static final ResourceLocation RING_TEX =
      new ResourceLocation("tensuramoreskills", "textures/environment/ring.png");

  /**
   * Shader source for the additive type; it matches the POSITION_COLOR_TEX_LIGHTMAP-style format
   * in additiveTexture.
   */
  private static final Supplier<ShaderInstance> POS_COLOR_TEX_LIGHT = GameRenderer::m_172835_;

  private static final RenderStateShard.CullStateShard NO_CULL =
      new RenderStateShard.CullStateShard(false);

  private static final RenderStateShard.LightmapStateShard LIGHTMAP =
      new RenderStateShard.LightmapStateShard(true);

  /**
   * Writes color but not depth, so the translucent shells never hide each other or the world
   * behind them.
   */
  private static final RenderStateShard.WriteMaskStateShard COLOR_WRITE =
      new RenderStateShard.WriteMaskStateShard(true, false);

  private static final RenderStateShard.TransparencyStateShard NORMAL =
      new RenderStateShard.TransparencyStateShard(
          "tenaddex_normal",
          () -> {
            // Standard alpha blending with depth writes off; the teardown restores blend off,
            // default func, and depth writes on.
            RenderSystem.m_69478_();
            RenderSystem.m_69453_();
            RenderSystem.m_69458_(false);
          },
          () -> {
            RenderSystem.m_69461_();
            RenderSystem.m_69453_();
            RenderSystem.m_69458_(true);
          }
      );

  private static final RenderStateShard.TransparencyStateShard ADDITIVE =
      new RenderStateShard.TransparencyStateShard(
          "tenaddex_additive",
          () -> {
            RenderSystem.m_69478_();
            // Source alpha times color added onto the destination, so overlaps only brighten.
            RenderSystem.m_69408_(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE
            );
            RenderSystem.m_69458_(false);
          },
          () -> {
            // Teardown resets to the default blend so later render types are unaffected.
            RenderSystem.m_69461_();
            RenderSystem.m_69453_();
            RenderSystem.m_69458_(true);
          }
      );

  public static RenderType additiveTexture(ResourceLocation tex) {
    return RenderType.m_173215_(
        "tenaddex_additive_" + tex.m_135815_(),
        DefaultVertexFormat.f_85820_,
        VertexFormat.Mode.TRIANGLES,
        256,
        false,
        true,
        RenderType.CompositeState.m_110628_()
            .m_173292_(new RenderStateShard.ShaderStateShard(POS_COLOR_TEX_LIGHT))
            .m_173290_(new RenderStateShard.TextureStateShard(tex, false, false))
            .m_110685_(ADDITIVE)
            .m_110661_(NO_CULL)
            .m_110671_(LIGHTMAP)
            .m_110687_(COLOR_WRITE)
            .m_110691_(true)
    );
  }

  public static RenderType vertexDistortionDome(ResourceLocation tex) {
    return RenderType.m_173215_(
        "tenaddex_vertex_distort_" + tex.m_135815_(),
        DefaultVertexFormat.f_85812_,
        VertexFormat.Mode.TRIANGLES,
        256,
        false,
        true,
        RenderType.CompositeState.m_110628_()
            .m_173292_(new RenderStateShard.ShaderStateShard(() -> CaedrosShaders.VERTEX_DISTORTION))
            .m_173290_(new RenderStateShard.TextureStateShard(tex, false, false))
            .m_110685_(NORMAL)
            .m_110661_(NO_CULL)
            .m_110671_(LIGHTMAP)
            .m_110687_(COLOR_WRITE)
            .m_110691_(true)
    );
  }
}
