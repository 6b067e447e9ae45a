/*
 * Entry point that the mod loader builds once, passing the mod's event bus; the constructor
 * connects the mod's parts. Configs, blocks, mob effects and entity types are set up first, then
 * skill and ability handlers, network payloads, particles, game rules, races, sounds and
 * visual-effect registries. Listeners go to one of two buses: modBus for loading-time hooks such
 * as ModEntityAttributes::onAttributes and PathsEffectNetwork::register, and NeoForge.EVENT_BUS
 * for in-game events such as command registration, level ticks and dimension changes. Client-only
 * configuration and setup start last, and only on the physical client.
 */
package com.github.prinevo.moreskills;

import com.github.prinevo.moreskills.ability.skill.ultimate.MahoragaAdaptationHandler;
import com.github.prinevo.moreskills.client.ClientModSetup;
import com.github.prinevo.moreskills.command.MoreSkillsGameRulesCommand;
import com.github.prinevo.moreskills.command.PathsEffectCommands;
import com.github.prinevo.moreskills.configs.ClientVfxConfigs;
import com.github.prinevo.moreskills.configs.EntityConfigs;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.effect.FrostShatterEvents;
import com.github.prinevo.moreskills.event.ModCaedrosHandler;
import com.github.prinevo.moreskills.event.ModEffectBlockEvents;
import com.github.prinevo.moreskills.handler.AlbisVinaHandler;
import com.github.prinevo.moreskills.handler.AuthorityOfGreedHandler;
import com.github.prinevo.moreskills.handler.ExploiterHandler;
import com.github.prinevo.moreskills.handler.FungusInfectionDeathHandler;
import com.github.prinevo.moreskills.handler.GeneEditorMobHandler;
import com.github.prinevo.moreskills.handler.GodlyScienceSmitheryHandler;
import com.github.prinevo.moreskills.handler.GreenThumbHandler;
import com.github.prinevo.moreskills.handler.IWantToBeJustLikeYouHandler;
import com.github.prinevo.moreskills.handler.Istaroth.IstarothActions;
import com.github.prinevo.moreskills.handler.Istaroth.IstarothCommon;
import com.github.prinevo.moreskills.handler.Istaroth.IstarothDeathHandler;
import com.github.prinevo.moreskills.handler.Istaroth.IstarothDoomTornado;
import com.github.prinevo.moreskills.handler.Istaroth.IstarothPassives;
import com.github.prinevo.moreskills.handler.Istaroth.IstarothTimeHandler;
import com.github.prinevo.moreskills.handler.Istaroth.IstarothUltimate;
import com.github.prinevo.moreskills.handler.MammonCasinoHandler;
import com.github.prinevo.moreskills.handler.MitamaAtomicEdictHandler;
import com.github.prinevo.moreskills.handler.MitamaDivineBeamsHandler;
import com.github.prinevo.moreskills.handler.MitamaFaithHandler;
import com.github.prinevo.moreskills.handler.MorphSyncHandler;
import com.github.prinevo.moreskills.handler.NaberiusManager;
import com.github.prinevo.moreskills.handler.NirvanaHandler;
import com.github.prinevo.moreskills.handler.ParasiteHandler;
import com.github.prinevo.moreskills.handler.PathsRitualHandler;
import com.github.prinevo.moreskills.handler.SatellaDevouringShadowsHandler;
import com.github.prinevo.moreskills.handler.TrueAuthorityOfGreedHandler;
import com.github.prinevo.moreskills.handler.UniqueOwnerSkillHandler;
import com.github.prinevo.moreskills.handler.VoidArchiveSkillHandler;
import com.github.prinevo.moreskills.handler.WitchOfEnvyDevouringShadowsHandler;
import com.github.prinevo.moreskills.handler.WitchOfEnvySatellaHandler;
import com.github.prinevo.moreskills.handler.asmoday.AsmodayChatTeleportHandler;
import com.github.prinevo.moreskills.handler.asmoday.AsmodayTimeHandler;
import com.github.prinevo.moreskills.handler.phainon.PhainonProgressHooks;
import com.github.prinevo.moreskills.handler.ronova.RonovaHandlers;
import com.github.prinevo.moreskills.net.ModPayloads;
import com.github.prinevo.moreskills.net.PathsEffectNetwork;
import com.github.prinevo.moreskills.registry.MoreSkillsGameRules;
import com.github.prinevo.moreskills.registry.TenaddexItems;
import com.github.prinevo.moreskills.registry.TenaddexSounds;
import com.github.prinevo.moreskills.registry.block.ModBlocks;
import com.github.prinevo.moreskills.registry.effect.ModEffects;
import com.github.prinevo.moreskills.registry.effect.ModMobEffects;
import com.github.prinevo.moreskills.registry.entity.ModEntityAttributes;
import com.github.prinevo.moreskills.registry.entity.ModEntityTypes;
import com.github.prinevo.moreskills.registry.menu.ModMenus;
import com.github.prinevo.moreskills.registry.particle.ModParticles;
import com.github.prinevo.moreskills.registry.race.MoreskillsRaces;
import com.github.prinevo.moreskills.registry.skill.AllSkills;
import com.github.prinevo.moreskills.registry.skill.ShadeSkills;
import com.github.prinevo.moreskills.vfx.FirstKingVfxEntities;
import com.github.prinevo.moreskills.world.PathsSingleEntitySpawner;
import com.github.prinevo.moreskills.world.PathsWorldEvents;
import com.mojang.logging.LogUtils;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;

/**
 * The annotation value must equal MODID; the loader uses it to find this class and call the
 * constructor with the mod bus.
 */
@Mod(TensuraMoreSkills.MODID)
public class TensuraMoreSkills {
    /**
     * Mod namespace, also used for resource paths such as skill icon textures.
     */
    public static final String MODID = "tensuramoreskills";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Runs once at load time; modBus only carries mod-lifecycle events, so anything that must
     * react during gameplay is attached to NeoForge.EVENT_BUS instead.
     */
    public TensuraMoreSkills(IEventBus modBus) {
        // WICHTIG: alles, was Objekte/Attributes/Data-Files nutzt, muss du initialisieren
        MoreSkillsConfigs.init();
        MoreskillsRaceConfig.init();
        EntityConfigs.init();
        ModBlocks.init(modBus);
        ModMobEffects.init();
        ModEntityTypes.init(modBus);
        // A method-reference listener; the bus works out which event it handles from the method's
        // parameter type.
        modBus.addListener(ModEntityAttributes::onAttributes);

        // Skills
        ShadeSkills.init();
        MitamaFaithHandler.init();
        SatellaDevouringShadowsHandler.init();
        WitchOfEnvySatellaHandler.init();
        TrueAuthorityOfGreedHandler.init();
        NirvanaHandler.init();
        MitamaDivineBeamsHandler.init();
        WitchOfEnvyDevouringShadowsHandler.init();
        GreenThumbHandler.init();
        TenaddexItems.init();
        ModMenus.init();
        NaberiusManager.init();
        AllSkills.init();
        FungusInfectionDeathHandler.init();
        IstarothTimeHandler.init();
        IstarothDeathHandler.init();
        IWantToBeJustLikeYouHandler.init();
        MitamaAtomicEdictHandler.init();
        UniqueOwnerSkillHandler.init();
        PhainonProgressHooks.init();
        GeneEditorMobHandler.init();
        IstarothCommon.init();
        IstarothPassives.init();
        IstarothActions.init();
        // One of the few init calls that receives modBus, like ModBlocks, ModEntityTypes and
        // ModParticles.
        RonovaHandlers.init(modBus);
        AuthorityOfGreedHandler.init();
        IstarothUltimate.init();

        modBus.addListener(PathsEffectNetwork::register);

        // The lambda declares RegisterCommandsEvent explicitly so the bus knows which event to
        // route here; only the Brigadier dispatcher is passed on.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> PathsEffectCommands.register(e.getDispatcher()));

        IstarothDoomTornado.init();
        // Particles
        ModParticles.register(modBus);

        ModPayloads.init();

        AsmodayChatTeleportHandler.init();

        NeoForge.EVENT_BUS.register(MorphSyncHandler.class);

        AlbisVinaHandler.init();

        MoreSkillsGameRules.init();
        NeoForge.EVENT_BUS.addListener(MoreSkillsGameRulesCommand::register);

        AsmodayTimeHandler.init();

        ModEffectBlockEvents.init();

        ModCaedrosHandler.init();

        ExploiterHandler.init();
        ParasiteHandler.init();
        GodlyScienceSmitheryHandler.init();
        MammonCasinoHandler.init();
        NeoForge.EVENT_BUS.register(PathsRitualHandler.class);
        MoreskillsRaces.init();
        // Level-tick listener on the game bus; it fires for every loaded level each tick.
        NeoForge.EVENT_BUS.addListener(PathsSingleEntitySpawner::onLevelTick);
        NeoForge.EVENT_BUS.addListener(PathsWorldEvents::onChangeDim);
        MahoragaAdaptationHandler.init();
        // Registries and listeners of the 002 classes built in this version.
        TenaddexSounds.SOUND_EVENTS.register(modBus);
        ModEffects.register(modBus);
        FirstKingVfxEntities.register(modBus);
        // Registering an instance subscribes its non-static annotated methods.
        NeoForge.EVENT_BUS.register(new FrostShatterEvents());
        VoidArchiveSkillHandler.init();

        // FMLEnvironment.dist reports the physical side, so a dedicated server skips this branch
        // and never touches the client setup classes.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientVfxConfigs.init();
            ClientModSetup.init(modBus);
        }

        // Logged after every registration call above has returned without throwing.
        LOGGER.info("TensuraMoreSkills loaded!");
    }
}
