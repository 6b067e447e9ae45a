/*
 * Registers the client-side renderer for the meteor impact entity, handing the engine
 * MeteorImpactRenderer::new as the factory, so it runs once when the mod event bus fires renderer
 * registration.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate.ainz.client;

import com.github.prinevo.moreskills.ability.skill.ultimate.ainz.AinzEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Dist.CLIENT keeps this subscriber off dedicated servers, so the client-only renderer classes it
 * refers to are never loaded there.
 */
@Mod.EventBusSubscriber(modid = "tensuramoreskills", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AinzClientEntities {
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event){
        event.registerEntityRenderer((EntityType) AinzEntities.METEOR_IMPACT.get(), MeteorImpactRenderer::new);
    }
}
