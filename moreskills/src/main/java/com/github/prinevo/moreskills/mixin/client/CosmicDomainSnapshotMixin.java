/*
 * Filters the render snapshot that CosmicRender returns. While ShaderPackBridge reports a domain
 * pass, only the entry whose id is the Ewigkeit domain world is kept. The revision is copied from
 * the original snapshot, so consumers see the same revision with fewer entries.
 */
package com.github.prinevo.moreskills.mixin.client;

import com.github.prinevo.cosmicentropy.api.render.Compatibility;
import com.github.prinevo.cosmicentropy.api.render.CosmicRender;
import com.github.prinevo.cosmicentropy.api.render.RenderStage;
import com.github.prinevo.moreskills.client.fx.ShaderPackBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = CosmicRender.class, remap = false)
public abstract class CosmicDomainSnapshotMixin {
    @Inject(
            method = "snapshot(Lcom/github/prinevo/cosmicentropy/api/render/RenderStage;Lcom/github/prinevo/cosmicentropy/api/render/Compatibility$Snapshot;)Lcom/github/prinevo/cosmicentropy/api/render/CosmicRender$Snapshot;",
            at = @At("RETURN"),
            cancellable = true
    )
    private static void moreskills$isolatedDomain(
            RenderStage stage,
            Compatibility.Snapshot state,
            CallbackInfoReturnable<CosmicRender.Snapshot> result
    ) {
        // Outside a domain pass, the snapshot is returned exactly as it was built.
        if (!ShaderPackBridge.domainPass()) return;
        var value = result.getReturnValue();
        // A snapshot with no matching entry becomes an empty list rather than null.
        result.setReturnValue(new CosmicRender.Snapshot(value.revision(), value.entries().stream()
                .filter(entry -> entry.id().equals("tensuramoreskills:ewigkeit/domain_world"))
                .toList()
        ));
    }
}
