/*
 * Defines two position-color triangle render types for Phainon awakening effects, each backed by a
 * custom shader that is registered when the client loads shaders. The shader fields start out null
 * and are filled by the callbacks passed in registerShaders. The shader shards read those fields
 * through suppliers each time a type is drawn, so both render types can be built during class
 * initialisation, before any shader exists. Drawing with either type before shader registration
 * has run leaves its shader supplier returning null.
 */
package com.github.prinevo.moreskills.client.vfx;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/**
 * RenderType holder for Phainon skill effect shaders.
 *
 * <p>Both render types are drawn without backface culling.
 */
@EventBusSubscriber(modid = "tensuramoreskills", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PhainonVfxRenderTypes extends RenderType {
    /**
     * Set only by the registration callback in registerShaders; it may be replaced whenever
     * shaders are registered again.
     */
    private static ShaderInstance awakeningGoldShader;
    private static ShaderInstance awakeningVoidShader;

    /**
     * Extending RenderType gives access to its protected state shards used below, such as NO_CULL,
     * LEQUAL_DEPTH_TEST and COLOR_WRITE; nothing in this class creates an instance.
     */
    private PhainonVfxRenderTypes(
            String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState
    ) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }

    /**
     * The supplier is read at draw time rather than here, so it picks up whichever gold shader
     * instance the latest registration stored.
     */
    private static final RenderStateShard.ShaderStateShard AWAKENING_GOLD_SHADER =
            new RenderStateShard.ShaderStateShard(() -> awakeningGoldShader);

    /**
     * Same lazy lookup as the gold shard; both types write color only, so neither pass hides the
     * other through depth, while LEQUAL testing still hides them behind solid geometry.
     */
    private static final RenderStateShard.ShaderStateShard AWAKENING_VOID_SHADER =
            new RenderStateShard.ShaderStateShard(() -> awakeningVoidShader);

    // Gold pass: additive blend, so overlapping layers brighten.
    private static final RenderType AWAKENING_GOLD = RenderType.create(
            "tensuramoreskills:phainon_awakening_gold",
            DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.TRIANGLES,
            4096,
            false,
            true,
            CompositeState.builder()
                    .setShaderState(AWAKENING_GOLD_SHADER)
                    .setTransparencyState(ADDITIVE_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false)
    );

    // Void pass: regular translucent blend.
    private static final RenderType AWAKENING_VOID = RenderType.create(
            "tensuramoreskills:phainon_awakening_void",
            DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.TRIANGLES,
            4096,
            false,
            true,
            CompositeState.builder()
                    .setShaderState(AWAKENING_VOID_SHADER)
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false)
    );

    /** Gold pass using the additive awakening gold shader. */
    public static RenderType awakeningGold() { return AWAKENING_GOLD; }

    /** Void pass using the translucent awakening void shader. */
    public static RenderType awakeningVoid() { return AWAKENING_VOID; }

    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) {
        try {
            // The vertex format given here matches the POSITION_COLOR format of the render types,
            // so buffers built for them feed this shader directly.
            event.registerShader(
                    new ShaderInstance(
                            event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "phainon_awakening_gold"),
                            DefaultVertexFormat.POSITION_COLOR
                    ),
                    shader -> awakeningGoldShader = shader
            );
            event.registerShader(
                    new ShaderInstance(
                            event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "phainon_awakening_void"),
                            DefaultVertexFormat.POSITION_COLOR
                    ),
                    shader -> awakeningVoidShader = shader
            );
        } catch (IOException exception) {
            // A missing or broken shader resource raises IOException, which is rethrown unchecked
            // so loading fails instead of leaving a shader field null.
            throw new RuntimeException("Failed to load Phainon awakening shaders", exception);
        }
    }
}
