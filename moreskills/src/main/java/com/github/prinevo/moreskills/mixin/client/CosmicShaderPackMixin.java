/*
 * Changes how ClientHooks.render runs its stage when a shader pack is active and Ewigkeit needs
 * domain depth. In that case the stage is not run immediately: the work is deferred through
 * ShaderPackBridge and render receives null. The deferred task rebinds the main framebuffer,
 * resolves the active target, draws the domain into FRAME, and then runs and presents the stage.
 * On every return, sceneResources is also wrapped by ShaderPackBridge.
 */
package com.github.prinevo.moreskills.mixin.client;

import com.github.prinevo.cosmicentropy.api.render.Compatibility;
import com.github.prinevo.cosmicentropy.api.render.RenderStage;
import com.github.prinevo.cosmicentropy.client.EntropyRenderer;
import com.github.prinevo.cosmicentropy.client.pipeline.PipelineEngine;
import com.github.prinevo.cosmicentropy.platform.neoforge.ClientHooks;
import com.github.prinevo.moreskills.client.fx.ShaderPackBridge;
import com.github.prinevo.moreskills.client.fx.ewigkeit.EwigkeitVisuals;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL30C;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ClientHooks.class, remap = false)
public abstract class CosmicShaderPackMixin {
    @Shadow @Final private static EntropyRenderer.Frame FRAME;

    @Shadow
    private static PipelineEngine.RenderResult runStage(RenderStage stage) {
        // Shadow bodies are replaced by ClientHooks' own methods at runtime, so this throw never
        // runs.
        throw new AssertionError();
    }
    @Shadow
    private static void resolveActiveTarget() {
        throw new AssertionError();
    }

    @Redirect(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/github/prinevo/cosmicentropy/platform/neoforge/ClientHooks;runStage(Lcom/github/prinevo/cosmicentropy/api/render/RenderStage;)Lcom/github/prinevo/cosmicentropy/client/pipeline/PipelineEngine$RenderResult;"
            )
    )
    private static PipelineEngine.RenderResult moreskills$afterShaderPack(RenderStage stage) {
        if (Compatibility.snapshot().shaderPackActive()
                && EwigkeitVisuals.needsDomainDepth()) {
            ShaderPackBridge.defer(() -> {
                // The main render target is bound explicitly, so the domain and the presented
                // stage go to the game's main framebuffer rather than to whichever framebuffer is
                // bound when the deferred task runs.
                GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, Minecraft.getInstance().getMainRenderTarget().frameBufferId);
                resolveActiveTarget();
                ShaderPackBridge.renderDomain(FRAME);
                var result = runStage(stage);
                // A null result means the stage produced nothing to show, so nothing is presented.
                if (result != null) result.engine().present(result.output(), FRAME);
            });
            return null;
        }
        return runStage(stage);
    }

    @Inject(method = "sceneResources", at = @At("RETURN"), cancellable = true)
    private static void moreskills$terrainDepth(CallbackInfoReturnable<PipelineEngine.ExternalResources> result) {
        result.setReturnValue(ShaderPackBridge.resources(result.getReturnValue()));
    }
}
