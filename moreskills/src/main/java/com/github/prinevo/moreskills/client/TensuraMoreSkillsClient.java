/*
 * Registers the mod's client-only parts on the mod event bus. These are renderers for the Ainz
 * meteor impact and the two First King magic-circle entities, a provider for the cleave particle,
 * and log lines at client setup. The entity and particle types are read with .get(), so their
 * registry entries must already exist when these events fire.
 */
package com.github.prinevo.moreskills.client;

import com.github.prinevo.moreskills.TensuraMoreSkills;
import com.github.prinevo.moreskills.ability.skill.ultimate.ainz.AinzEntities;
import com.github.prinevo.moreskills.ability.skill.ultimate.ainz.client.MeteorImpactRenderer;
import com.github.prinevo.moreskills.client.particle.CleaveParticle;
import com.github.prinevo.moreskills.client.vfx.EnumaMagicCircleRenderer;
import com.github.prinevo.moreskills.client.vfx.GobMagicCircleRenderer;
import com.github.prinevo.moreskills.registry.particle.ModParticles;
import com.github.prinevo.moreskills.vfx.FirstKingVfxEntities;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "tensuramoreskills", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class TensuraMoreSkillsClient {
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // --- Ainz ---
        event.registerEntityRenderer(AinzEntities.METEOR_IMPACT.get(), MeteorImpactRenderer::new);

        // --- First King ---
        event.registerEntityRenderer(FirstKingVfxEntities.GOB_MAGIC_CIRCLE.get(), GobMagicCircleRenderer::new);
        event.registerEntityRenderer(FirstKingVfxEntities.ENUMA_MAGIC_CIRCLE.get(), EnumaMagicCircleRenderer::new);
        // This is logged only after all three renderer registrations, so seeing it shows the
        // method ran to the end.
        TensuraMoreSkills.LOGGER.info("[Tenaddex] Registered renderers!");
    }

    @SubscribeEvent
    public static void registerParticleProviders(RegisterParticleProvidersEvent event) {
        // Links the CLEAVE particle type to its provider so the client can create that particle.
        event.register(ModParticles.CLEAVE.get(), CleaveParticle.Provider::new);
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        TensuraMoreSkills.LOGGER.info("HELLO FROM CLIENT SETUP");
        // Client setup only writes log lines here and registers nothing.
        TensuraMoreSkills.LOGGER.info("MINECRAFT NAME >> {}", Minecraft.m_91087_().m_91094_().m_92546_());
    }
}
