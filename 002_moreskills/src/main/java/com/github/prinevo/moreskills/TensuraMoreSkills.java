/*
 * Wires the mod into Forge at load time. The constructor attaches every content registry and a
 * common-setup listener to the mod event bus, then puts this instance and three ticker or event
 * objects on the global Forge bus. Common setup later registers the network packets and copies two
 * registered menu types into static fields on the menu classes. That copy waits for setup because
 * registry objects can only be resolved once the registries are populated. Until then, code
 * reading GreedCasinoMenu.TYPE or FungusInfectionMenu.TYPE sees whatever value those fields start
 * with.
 */
package com.github.prinevo.moreskills;

import com.github.prinevo.moreskills.ability.skill.magic.spiritual.IncendiaryTrapTicker;
import com.github.prinevo.moreskills.ability.skill.magic.spiritual.SheerColdTicker;
import com.github.prinevo.moreskills.ability.skill.ultimate.ainz.AinzEntities;
import com.github.prinevo.moreskills.casino.GreedCasinoMenu;
import com.github.prinevo.moreskills.effect.FrostShatterEvents;
import com.github.prinevo.moreskills.fungus.FungusInfectionMenu;
import com.github.prinevo.moreskills.net.CharaPackets;
import com.github.prinevo.moreskills.registry.TenaddexItems;
import com.github.prinevo.moreskills.registry.TenaddexSounds;
import com.github.prinevo.moreskills.registry.block.ModBlocks;
import com.github.prinevo.moreskills.registry.effect.ModEffects;
import com.github.prinevo.moreskills.registry.entity.ModEntityTypes;
import com.github.prinevo.moreskills.registry.magic.SpiritualMagics;
import com.github.prinevo.moreskills.registry.menu.ModMenus;
import com.github.prinevo.moreskills.registry.particle.ModParticles;
import com.github.prinevo.moreskills.registry.skill.AllSkills;
import com.github.prinevo.moreskills.vfx.FirstKingVfxEntities;
import com.mojang.logging.LogUtils;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(TensuraMoreSkills.MODID)
public class TensuraMoreSkills {
    public static final String MODID = "tensuramoreskills";
    public static final Logger LOGGER = LogUtils.getLogger();

    public TensuraMoreSkills() {
        // Deferred registers and setup listeners have to be attached to this mod-specific bus
        // during construction, before Forge fires the registry events; attaching them later would
        // leave their entries unregistered.
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();

        bus.addListener(this::commonSetup);

        // Each register(bus) call only queues entries; the values behind the registry objects
        // become available after the registry events run, which is why resolving them is left to
        // commonSetup.
        TenaddexSounds.SOUND_EVENTS.register(bus);
        TenaddexItems.ITEMS.register(bus);
        ModBlocks.BLOCKS.register(bus);
        ModBlocks.ITEMS.register(bus);
        ModEffects.register(bus);
        ModParticles.register(bus);
        ModMenus.MENUS.register(bus);
        AllSkills.register(bus);
        SpiritualMagics.register(bus);
        AinzEntities.register(bus);
        FirstKingVfxEntities.register(bus);
        ModEntityTypes.ENTITIES.register(bus);

        // Registering the instance makes its @SubscribeEvent instance methods, such as
        // onServerStarting, receive game events; the three objects after it are registered the
        // same way so their own handlers run every tick or event.
        MinecraftForge.EVENT_BUS.register(this);
        MinecraftForge.EVENT_BUS.register(new SheerColdTicker());
        MinecraftForge.EVENT_BUS.register(new FrostShatterEvents());
        MinecraftForge.EVENT_BUS.register(new IncendiaryTrapTicker());

        LOGGER.info("TensuraMoreSkills loaded!");
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        // enqueueWork defers the body to the main thread after the parallel setup stage, so packet
        // registration and the static TYPE assignments do not race other mods' setup code.
        event.enqueueWork(() -> {
            CharaPackets.register();
            LOGGER.info("[Tenaddex] Registered CharaPackets!");

            // Register MenuType instances
            GreedCasinoMenu.TYPE = ModMenus.GREED_CASINO_MENU.get();
            FungusInfectionMenu.TYPE = ModMenus.FUNGUS_INFECTION_MENU.get();
        });
    }

    /**
     * Subscribed on the Forge bus through the registration of this instance; the body is empty, so
     * server start triggers nothing here.
     */
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) { }
}
