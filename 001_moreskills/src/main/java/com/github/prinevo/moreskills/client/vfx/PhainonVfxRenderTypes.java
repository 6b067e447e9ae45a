/*
 * Defines two custom render types for visual effects and loads the shaders they draw with. The
 * shader state shards read the static shader fields through suppliers, so the render types can be
 * built when the class loads even though the shaders do not exist yet. registerShaders must run
 * before either type is drawn, because its callbacks are what fill those fields. The gold aura
 * type is built per texture by a function, while the black hole type is a single shared instance
 * with untextured position-color vertices.
 */
package com.github.prinevo.moreskills.client.vfx;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.function.Function;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/**
 * Extends RenderType only to reach its protected create method and its state shard constants, such
 * as ADDITIVE_TRANSPARENCY and NO_CULL.
 */
public final class PhainonVfxRenderTypes extends RenderType {
    /**
     * Set by the callback in registerShaders and null before that, so the supplier below returns
     * null if the type is drawn too early.
     */
    private static ShaderInstance phainonGoldAuraShader;
    private static ShaderInstance asmodayBlackHoleShader;

    /**
     * The supplier reads the field each time the shader state is applied, not when the shard is
     * built, so shader reloads take effect without rebuilding the render types.
     */
    private static final RenderStateShard.ShaderStateShard PHAINON_GOLD_AURA_SHADER = new RenderStateShard.ShaderStateShard(() -> phainonGoldAuraShader);
    private static final RenderStateShard.ShaderStateShard ASMODAY_BLACK_HOLE_SHADER = new RenderStateShard.ShaderStateShard(() -> asmodayBlackHoleShader);

    /**
     * Each apply builds a new RenderType for the given texture. It blends additively with culling
     * off, tests depth with LEQUAL, and writes color only, so the aura never hides geometry drawn
     * after it.
     */
    private static final Function<ResourceLocation, RenderType> PHAINON_GOLD_AURA =
            texture -> create(
                    "tensuramoreskills:phainon_gold_aura",
                    DefaultVertexFormat.NEW_ENTITY,
                    VertexFormat.Mode.QUADS,
                    512,
                    false,
                    true,
                    CompositeState.builder()
                            .setShaderState(PHAINON_GOLD_AURA_SHADER)
                            .setTextureState(new TextureStateShard(texture, false, false))
                            .setTransparencyState(ADDITIVE_TRANSPARENCY)
                            .setCullState(NO_CULL)
                            .setLightmapState(LIGHTMAP)
                            .setOverlayState(OVERLAY)
                            .setDepthTestState(LEQUAL_DEPTH_TEST)
                            .setWriteMaskState(COLOR_WRITE)
                            .createCompositeState(false)
            );

    /**
     * Uses POSITION_COLOR vertices with no texture, lightmap or overlay state. The buffer size is
     * 1536, larger than the aura's 512.
     */
    private static final RenderType PHAINON_ASMODAY_BLACK_HOLE =
            create(
                    "tensuramoreskills:phainon_asmoday_black_hole",
                    DefaultVertexFormat.POSITION_COLOR,
                    VertexFormat.Mode.QUADS,
                    1536,
                    false,
                    true,
                    CompositeState.builder()
                            .setShaderState(ASMODAY_BLACK_HOLE_SHADER)
                            .setTransparencyState(ADDITIVE_TRANSPARENCY)
                            .setCullState(NO_CULL)
                            .setDepthTestState(LEQUAL_DEPTH_TEST)
                            .setWriteMaskState(COLOR_WRITE)
                            .createCompositeState(false)
            );

    private PhainonVfxRenderTypes(
            String name,
            VertexFormat format,
            VertexFormat.Mode mode,
            int bufferSize,
            boolean affectsCrumbling,
            boolean sortOnUpload,
            Runnable setupState,
            Runnable clearState
    ) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }

    /**
     * Nothing is cached here, so each call returns a fresh RenderType, even for the same texture.
     */
    public static RenderType phainonGoldAura(ResourceLocation texture) {
        return PHAINON_GOLD_AURA.apply(texture);
    }

    public static RenderType phainonAsmodayBlackHole() {
        return PHAINON_ASMODAY_BLACK_HOLE;
    }

    /**
     * Each ShaderInstance gets the same vertex format as the render type that uses it: NEW_ENTITY
     * for the aura and POSITION_COLOR for the black hole. Any IOException from reading either
     * shader is rethrown unchecked, so a missing shader fails registration instead of leaving the
     * field null.
     */
    public static void registerShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(
                    new ShaderInstance(
                            event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "phainon_gold_aura"),
                            DefaultVertexFormat.NEW_ENTITY
                    ),
                    shader -> phainonGoldAuraShader = shader
            );

                        event.registerShader(
                    new ShaderInstance(
                            event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "asmoday_black_hole"),
                            DefaultVertexFormat.POSITION_COLOR
                    ),
                    shader -> asmodayBlackHoleShader = shader
            );
        } catch (IOException exception) {
            throw new RuntimeException("Failed to load Phainon VFX shaders", exception);
        }
    }
}
