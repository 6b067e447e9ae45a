/*
 * Loads the aurora shader when shaders are registered and keeps the resulting instance in
 * AURORA_SHADER for PathsAuroraRenderer. The field stays null until the callback runs, and that
 * renderer checks for null before using it.
 */
package com.github.prinevo.moreskills.client.fx;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public class PathsClientFX {

    public static ShaderInstance AURORA_SHADER;

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) throws IOException {
        // This vertex format is the same constant that PathsAuroraRenderer builds its buffers
        // with, so changing one means changing the other.
        event.registerShader(
                new ShaderInstance(
                        event.getResourceManager(),
                        new ResourceLocation("tensuramoreskills", "aurora"),
                        DefaultVertexFormat.f_85817_
                ),
                shader -> AURORA_SHADER = shader
        );
    }
}
