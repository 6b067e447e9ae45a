/*
 * Registers the tensuramoreskills aurora shader with a position and texture vertex format when
 * shaders are registered, and stores the loaded instance in AURORA_SHADER through the callback.
 */
package com.github.prinevo.moreskills.client.fx;

import com.github.prinevo.moreskills.TensuraMoreSkills;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

public class PathsClientFX {

    /**
     * Null until the registration callback runs and after a failed load, so readers must check it
     * before use.
     */
    public static ShaderInstance AURORA_SHADER;

    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(
                    new ShaderInstance(
                            event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "aurora"),
                            DefaultVertexFormat.POSITION_TEX
                    ),
                    shader -> AURORA_SHADER = shader
            );
        } catch (IOException e) {
            TensuraMoreSkills.LOGGER.error("Failed to register aurora shader", e);
            AURORA_SHADER = null;
        }
    }
}
