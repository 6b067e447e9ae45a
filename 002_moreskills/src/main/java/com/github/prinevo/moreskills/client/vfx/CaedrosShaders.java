package com.github.prinevo.moreskills.client.vfx;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the mod bus because shader registration is a mod lifecycle event.
 */
@Mod.EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CaedrosShaders {
  private CaedrosShaders() {}

  /**
   * Null until onRegisterShaders runs; the dome render type reads it lazily.
   */
  public static ShaderInstance VERTEX_DISTORTION;

  @SubscribeEvent
  public static void onRegisterShaders(RegisterShadersEvent event) throws IOException {
    // The vertex format must match the one used by vertexDistortionDome or the attributes will not
    // line up.
    event.registerShader(
        new ShaderInstance(
            event.getResourceManager(),
            new ResourceLocation("tensuramoreskills", "caedros_vertex_distortion"),
            DefaultVertexFormat.f_85812_
        ),
        shader -> VERTEX_DISTORTION = shader
    );
  }
}
