/*
 * Adds a PrivacyHeadBoxLayer to the player renderers for both the wide and the slim skin models
 * when entity layers are built. This way, players drawn with either model get the layer.
 */
package com.github.prinevo.moreskills.client;

import com.github.prinevo.moreskills.client.layer.PrivacyHeadBoxLayer;

import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class ClientLayers {

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Each renderer gets its own layer instance, and a model whose renderer is missing is
        // skipped.
        PlayerRenderer def = event.getSkin(PlayerSkin.Model.WIDE);
        if (def != null) {
            def.addLayer(new PrivacyHeadBoxLayer((RenderLayerParent)def));
        }

        PlayerRenderer slim = event.getSkin(PlayerSkin.Model.SLIM);
        if (slim != null) {
            slim.addLayer(new PrivacyHeadBoxLayer((RenderLayerParent)slim));
        }
    }
}
