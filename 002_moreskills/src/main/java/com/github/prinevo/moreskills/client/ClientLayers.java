package com.github.prinevo.moreskills.client;

import com.github.prinevo.moreskills.client.layer.PrivacyHeadBoxLayer;

import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public class ClientLayers {

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Either skin renderer may be missing, so each is checked before the head layer is added
        // to both default and slim models.
        PlayerRenderer def = event.getSkin("default");
        if (def != null) {
            def.m_115326_(new PrivacyHeadBoxLayer((RenderLayerParent)def));
        }

        PlayerRenderer slim = event.getSkin("slim");
        if (slim != null) {
            slim.m_115326_(new PrivacyHeadBoxLayer((RenderLayerParent)slim));
        }
    }
}
