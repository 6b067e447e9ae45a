/*
 * Loads the caedros_vertex_distortion shader with the entity vertex format when the mod bus fires
 * shader registration, and the callback stores the loaded instance in VERTEX_DISTORTION. The field
 * stays null until that callback runs, and the dome render type reads it through a supplier at
 * draw time. An IOException while loading the shader propagates out of the handler.
 */
package com.github.prinevo.moreskills.client.vfx;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

@EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CaedrosShaders {
  private CaedrosShaders() {}

  public static ShaderInstance VERTEX_DISTORTION;

  @SubscribeEvent
  public static void onRegisterShaders(RegisterShadersEvent event) throws IOException {
    event.registerShader(
        new ShaderInstance(
            event.getResourceProvider(),
            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "caedros_vertex_distortion"),
            DefaultVertexFormat.NEW_ENTITY
        ),
        shader -> VERTEX_DISTORTION = shader
    );
  }
}
