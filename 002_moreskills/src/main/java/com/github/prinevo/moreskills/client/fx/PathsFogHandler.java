/*
 * Overrides fog colour and fog distances while the client is in the paths dimension, with one
 * setting when LadyDeathClientState.ACTIVE is true and another when it is false. Both handlers
 * return without changes in any other dimension.
 */
package com.github.prinevo.moreskills.client.fx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tensuramoreskills", value = Dist.CLIENT)
public class PathsFogHandler {

    private static final ResourceKey<Level> PATHS =
            ResourceKey.m_135785_(Registry.f_122819_, new ResourceLocation("tensuramoreskills", "paths"));

    @SubscribeEvent
    public static void fogColor(ViewportEvent.ComputeFogColor event) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || !level.m_46472_().equals(PATHS)) return;

        if (LadyDeathClientState.ACTIVE) {
            // These values are near-black with red slightly strongest, while the calm values below
            // lean blue (0.08, 0.12, 0.22).
            event.setRed(0.03F);
            event.setGreen(0.01F);
            event.setBlue(0.02F);
        } else {
            event.setRed(0.08F);
            event.setGreen(0.12F);
            event.setBlue(0.22F);
        }
    }

    @SubscribeEvent
    public static void fogDensity(ViewportEvent.RenderFog event) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || !level.m_46472_().equals(PATHS)) return;

        // Active fog starts 1 block out and reaches its far plane at 70, against 8 and 340
        // otherwise, so visible range shrinks to about a fifth.
        if (LadyDeathClientState.ACTIVE) {
            // ominous heavy haze
            event.setNearPlaneDistance(1.0F);
            event.setFarPlaneDistance(70.0F);
        } else {
            // scenic fog
            event.setNearPlaneDistance(8.0F);
            event.setFarPlaneDistance(340.0F);
        }
        // Forge applies the near and far distances set on RenderFog only when the event is
        // cancelled.
        event.setCanceled(true);
    }
}
