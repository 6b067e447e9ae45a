/*
 * Wires the client side of the mod into NeoForge at startup. A single call to init attaches two
 * kinds of handler: registration handlers go on the mod event bus, and per-tick, per-frame, fog,
 * camera and GUI handlers go on the global game bus. The registration handlers cover menu screens,
 * particle providers, entity renderers and layers, shaders, effects and key mappings, and they run
 * when NeoForge fires those setup events. The game-bus handlers run for the life of the client.
 * Many effects sit inside a lambda that asks ClientVfxGate about a string key on every event and
 * skips the effect when the key is not allowed; others are handed to ClientVfxBootstrap.start with
 * a key, and a few are attached directly with no gate.
 */
package com.github.prinevo.moreskills.client;

import com.github.prinevo.moreskills.casino.GreedCasinoMenu;
import com.github.prinevo.moreskills.client.fx.AlbisVinaVfxClient;
import com.github.prinevo.moreskills.client.fx.AsmodayBlackHoleClient;
import com.github.prinevo.moreskills.client.fx.AxisJudgmentClient;
import com.github.prinevo.moreskills.client.fx.BerettaAbyssalGearSweepVfxClient;
import com.github.prinevo.moreskills.client.fx.BerettaCameraShakeClient;
import com.github.prinevo.moreskills.client.fx.BerettaChaosCoreExposureVfxClient;
import com.github.prinevo.moreskills.client.fx.BerettaChaosRingsVfxClient;
import com.github.prinevo.moreskills.client.fx.BerettaDarknessCannonVfxClient;
import com.github.prinevo.moreskills.client.fx.BerettaInvertedFusionVfxClient;
import com.github.prinevo.moreskills.client.fx.BerettaLowVoidLaserVfxClient;
import com.github.prinevo.moreskills.client.fx.BerettaMachinaGridVfxClient;
import com.github.prinevo.moreskills.client.fx.BerettaMineralEruptionVfxClient;
import com.github.prinevo.moreskills.client.fx.BerettaOrbCascadeVfxClient;
import com.github.prinevo.moreskills.client.fx.BerettaReversedCrossVfxClient;
import com.github.prinevo.moreskills.client.fx.BlackBloodDomainFogHandler;
import com.github.prinevo.moreskills.client.fx.BlackCommunionVfxClient;
import com.github.prinevo.moreskills.client.fx.avalon.AvalonDimensionVfxClient;
import com.github.prinevo.moreskills.client.fx.avalon.AvalonDivineExcaliburVfxClient;
import com.github.prinevo.moreskills.client.fx.avalon.AvalonKingdomVfxClient;
import com.github.prinevo.moreskills.client.fx.avalon.AvalonLawClosedPrisonVfxClient;
import com.github.prinevo.moreskills.client.fx.avalon.AvalonLawCrushingHeavenVfxClient;
import com.github.prinevo.moreskills.client.fx.avalon.AvalonLawEndlessReservoirVfxClient;
import com.github.prinevo.moreskills.client.fx.avalon.AvalonLawReversedProvidenceVfxClient;
import com.github.prinevo.moreskills.client.fx.avalon.AvalonLawSacredPurityVfxClient;
import com.github.prinevo.moreskills.client.fx.avalon.AvalonLawSanctuaryVfxClient;
import com.github.prinevo.moreskills.client.fx.avalon.AvalonLawSeveredExistenceVfxClient;
import com.github.prinevo.moreskills.client.fx.avalon.AvalonLawSilentThroneVfxClient;
import com.github.prinevo.moreskills.client.fx.avalon.AvalonRoundTableVfxClient;
import com.github.prinevo.moreskills.client.fx.avalon.AvalonSovereignSanctuaryVfxClient;
import com.github.prinevo.moreskills.client.fx.ewigkeit.EwigkeitCutscene;
import com.github.prinevo.moreskills.client.fx.ChronoJudgementClockClient;
import com.github.prinevo.moreskills.client.fx.ClientVfxBootstrap;
import com.github.prinevo.moreskills.client.fx.ClientVfxGate;
import com.github.prinevo.moreskills.client.fx.ElfariaIcemaidenVfxClient;
import com.github.prinevo.moreskills.client.fx.FeldwayAvatarBeamClient;
import com.github.prinevo.moreskills.client.fx.FeldwayAwakeningBlockStorm;
import com.github.prinevo.moreskills.client.fx.FeldwayAwakeningCameraShake;
import com.github.prinevo.moreskills.client.fx.FeldwayAwakeningCoronationBeam;
import com.github.prinevo.moreskills.client.fx.FeldwayAwakeningShader;
import com.github.prinevo.moreskills.client.fx.FullCowlLightningClient;
import com.github.prinevo.moreskills.client.fx.GearshiftBlueTrailClient;
import com.github.prinevo.moreskills.client.fx.ExploiterClientXrayHook;
import com.github.prinevo.moreskills.client.fx.IWantLimboClient;
import com.github.prinevo.moreskills.client.fx.ImperialHaloShotClient;
import com.github.prinevo.moreskills.client.fx.IstarothClientCameraShake;
import com.github.prinevo.moreskills.client.fx.IstarothGrayShader;
import com.github.prinevo.moreskills.client.fx.IstarothScreenFx;
import com.github.prinevo.moreskills.client.fx.MichaelVfxClients;
import com.github.prinevo.moreskills.client.fx.MitamaAtomicEdictVfxClient;
import com.github.prinevo.moreskills.client.fx.PainPlanetaryDevastationClient;
import com.github.prinevo.moreskills.client.fx.PainSixPathsVfxClient;
import com.github.prinevo.moreskills.client.fx.PathsAmbientParticles;
import com.github.prinevo.moreskills.client.fx.PathsAuroraRenderer;
import com.github.prinevo.moreskills.client.fx.PathsClientEffectsRegister;
import com.github.prinevo.moreskills.client.fx.PathsClientEvents;
import com.github.prinevo.moreskills.client.fx.PathsClientFX;
import com.github.prinevo.moreskills.client.fx.PathsCloudKiller;
import com.github.prinevo.moreskills.client.fx.PathsFogHandler;
import com.github.prinevo.moreskills.client.fx.PathsPortalStrandRenderer;
import com.github.prinevo.moreskills.client.fx.RonovaFinalityVfxClient;
import com.github.prinevo.moreskills.client.fx.SatellaVfxClient;
import com.github.prinevo.moreskills.client.fx.SeraphicGuillotineClient;
import com.github.prinevo.moreskills.client.fx.WitchOfEnvySatellaVfxClient;
import com.github.prinevo.moreskills.client.particle.ModParticleFactories;
import com.github.prinevo.moreskills.client.renderer.MichaelAfkAnimationRenderer;
import com.github.prinevo.moreskills.client.renderer.ModEntityRenderers;
import com.github.prinevo.moreskills.client.renderer.MorphRenderHandler;
import com.github.prinevo.moreskills.client.screen.CaedrosAspectScreen;
import com.github.prinevo.moreskills.client.screen.CaedrosReconstructScreen;
import com.github.prinevo.moreskills.client.screen.FungusInfectionScreen;
import com.github.prinevo.moreskills.client.screen.GeneEditorScreen;
import com.github.prinevo.moreskills.client.screen.GodlyWorkScreen;
import com.github.prinevo.moreskills.client.screen.GreedCasinoScreen;
import com.github.prinevo.moreskills.client.screen.IWantLimboScreen;
import com.github.prinevo.moreskills.client.screen.MahoragaAdaptationScreen;
import com.github.prinevo.moreskills.client.screen.MitamaOfferingScreen;
import com.github.prinevo.moreskills.client.screen.NaberiusScreen;
import com.github.prinevo.moreskills.client.screen.NirvanaArchiveScreen;
import com.github.prinevo.moreskills.client.screen.VoidArchiveForgeScreen;
import com.github.prinevo.moreskills.client.screen.VoidArchiveLibraryScreen;
import com.github.prinevo.moreskills.client.screen.VoidArchiveLoadoutScreen;
import com.github.prinevo.moreskills.client.vfx.PhainonAcquirementVfxClient;
import com.github.prinevo.moreskills.client.vfx.PhainonVfxRenderTypes;
import com.github.prinevo.moreskills.fungus.FungusInfectionMenu;
import com.github.prinevo.moreskills.gene.GeneEditorMenu;
import com.github.prinevo.moreskills.limbo.IWantLimboMenu;
import com.github.prinevo.moreskills.menu.CaedrosAspectMenu;
import com.github.prinevo.moreskills.menu.CaedrosReconstructMenu;
import com.github.prinevo.moreskills.menu.GodlyWorkMenu;
import com.github.prinevo.moreskills.menu.MahoragaAdaptationMenu;
import com.github.prinevo.moreskills.menu.MitamaOfferingMenu;
import com.github.prinevo.moreskills.menu.NaberiusMenu;
import com.github.prinevo.moreskills.menu.VoidArchiveForgeMenu;
import com.github.prinevo.moreskills.menu.VoidArchiveLibraryMenu;
import com.github.prinevo.moreskills.menu.VoidArchiveLoadoutMenu;
import com.github.prinevo.moreskills.nirvana.NirvanaMenu;
import com.github.prinevo.moreskills.registry.menu.ModMenus;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Holds only static setup code; the private constructor keeps it from being instantiated.
 */
public final class ClientModSetup {
    private ClientModSetup() {
    }

    /**
     * Must run on the client while the mod bus is still taking listeners, before it fires its
     * registration events, or the screens, particles, renderers and shaders hooked here would be
     * missed. Each addListener call adds a new listener, so calling init twice would make every
     * handler run twice per event.
     */
    public static void init(IEventBus modBus) {
        ClientVfxBootstrap.init();
        // With a method reference, the bus works out the event type from the referenced method's
        // parameter; registerScreens takes RegisterMenuScreensEvent, so it runs when menu screens
        // are registered.
        modBus.addListener(ClientModSetup::registerScreens);
        modBus.addListener(ClientModSetup::registerParticleProviders);
        modBus.addListener(ModEntityRenderers::registerRenderers);
        modBus.addListener(ModEntityRenderers::registerLayerDefinitions);
        modBus.addListener(MichaelAfkAnimationRenderer::onAddLayers);

        // The init method is passed as a reference, not called, so when and whether it runs is up
        // to ClientVfxBootstrap, keyed by the string given with it.
        ClientVfxBootstrap.start("i_want_limbo", IWantLimboClient::init);

        // Shader and effect registration goes on the mod bus because those events fire during
        // client loading; the matching Paths tick, render and fog handlers are added to the game
        // bus further down.
        modBus.addListener(PathsClientFX::onRegisterShaders);
        modBus.addListener(PathsClientEffectsRegister::registerEffects);

        modBus.addListener(AsmodayBlackHoleClient::registerShaders);
        // The lambda's declared parameter type, ClientTickEvent.Post, tells the bus which event to
        // deliver, so this runs at the end of every client tick. The gate is asked on every tick,
        // not once at startup, so a change to the asmoday_black_hole key takes effect on the next
        // tick without re-registering anything.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            if (ClientVfxGate.allowed("asmoday_black_hole")) {
                AsmodayBlackHoleClient.onClientTick(event);
            }
        });
        // RenderLevelStageEvent fires several times per frame, once per render stage, so the
        // render method receives every stage and has to pick the one it draws in. The same key
        // gates this render and the tick above, keeping both halves of the effect switched
        // together; with different keys its state could advance without being drawn, or be drawn
        // without advancing.
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> {
            if (ClientVfxGate.allowed("asmoday_black_hole")) {
                AsmodayBlackHoleClient.render(event);
            }
        });
        // Each of the ten Beretta effects has its own key, so any one can be gated off without
        // touching the others.
        ClientVfxBootstrap.start("beretta_low_void_laser", BerettaLowVoidLaserVfxClient::init);
        ClientVfxBootstrap.start("beretta_orb_cascade", BerettaOrbCascadeVfxClient::init);
        ClientVfxBootstrap.start("beretta_darkness_cannon", BerettaDarknessCannonVfxClient::init);
        ClientVfxBootstrap.start("beretta_mineral_eruption", BerettaMineralEruptionVfxClient::init);
        ClientVfxBootstrap.start("beretta_reversed_cross", BerettaReversedCrossVfxClient::init);
        ClientVfxBootstrap.start("beretta_chaos_rings", BerettaChaosRingsVfxClient::init);
        ClientVfxBootstrap.start("beretta_machina_grid", BerettaMachinaGridVfxClient::init);
        ClientVfxBootstrap.start("beretta_inverted_fusion", BerettaInvertedFusionVfxClient::init);
        ClientVfxBootstrap.start("beretta_abyssal_gear_sweep", BerettaAbyssalGearSweepVfxClient::init);
        ClientVfxBootstrap.start("beretta_chaos_core_exposure", BerettaChaosCoreExposureVfxClient::init);
        // The Beretta camera shake's init is called straight away, not routed through
        // ClientVfxBootstrap or any gate key.
        BerettaCameraShakeClient.init();
        ClientVfxBootstrap.start("feldway_awakening_block_storm", FeldwayAwakeningBlockStorm::init);
        ClientVfxBootstrap.start("witch_of_envy_satella", WitchOfEnvySatellaVfxClient::init);
        ClientVfxBootstrap.start("satella", SatellaVfxClient::init);
        ClientVfxBootstrap.start("elfaria_icemaiden", ElfariaIcemaidenVfxClient::init);
        ClientVfxBootstrap.start("ronova_finality", RonovaFinalityVfxClient::init);
        ClientVfxBootstrap.start("pain_six_paths", PainSixPathsVfxClient::init);
        ClientVfxBootstrap.start("pain_planetary_devastation", PainPlanetaryDevastationClient::init);
        ClientVfxBootstrap.start("exploiter_xray_hook", ExploiterClientXrayHook::init);
        // Portal strand rendering is attached with no gate, so it receives every
        // RenderLevelStageEvent whatever state any key is in.
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> PathsPortalStrandRenderer.render(event));
        // The Phainon render types register their shaders on the mod bus, while the acquirement
        // effect itself starts through the bootstrap on the next line.
        modBus.addListener(PhainonVfxRenderTypes::registerShaders);
        ClientVfxBootstrap.start("phainon_acquirement", PhainonAcquirementVfxClient::init);
        ClientVfxBootstrap.start("mitama_atomic_edict", MitamaAtomicEdictVfxClient::init);
        ClientVfxBootstrap.start("feldway_awakening_coronation_beam", FeldwayAwakeningCoronationBeam::init);
        // The Feldway avatar beam and then axis judgment follow the same tick-plus-render shape as
        // the black hole, each pair sharing one key.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            if (ClientVfxGate.allowed("feldway_avatar_beam")) {
                FeldwayAvatarBeamClient.onClientTick(event);
            }
        });
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> {
            if (ClientVfxGate.allowed("feldway_avatar_beam")) {
                FeldwayAvatarBeamClient.render(event);
            }
        });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            if (ClientVfxGate.allowed("axis_judgment")) {
                AxisJudgmentClient.onClientTick(event);
            }
        });
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> {
            if (ClientVfxGate.allowed("axis_judgment")) {
                AxisJudgmentClient.render(event);
            }
        });
        ClientVfxBootstrap.start("imperial_halo_shot", ImperialHaloShotClient::init);
        // The awakening shader is gated on the client tick only; no render, fog or camera listener
        // is added for it here.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            if (ClientVfxGate.allowed("feldway_awakening_shader")) {
                FeldwayAwakeningShader.onClientTick(event);
            }
        });

        // The Paths handlers are ungated and run on every matching event, so any on/off logic they
        // need has to live inside them. Each method reference is bound to whichever event its
        // method's parameter names; for example, fogColor and fogDensity each receive the fog
        // event they accept.
        NeoForge.EVENT_BUS.addListener(PathsClientEvents::onClientTick);
        NeoForge.EVENT_BUS.addListener(PathsClientEvents::renderFlash);
        NeoForge.EVENT_BUS.addListener(PathsAmbientParticles::onClientTick);
        NeoForge.EVENT_BUS.addListener(PathsCloudKiller::onClientTick);
        NeoForge.EVENT_BUS.addListener(PathsAuroraRenderer::renderAurora);
        NeoForge.EVENT_BUS.addListener(PathsFogHandler::fogColor);
        NeoForge.EVENT_BUS.addListener(PathsFogHandler::fogDensity);

        // RenderGuiEvent.Post fires after the in-game GUI has been drawn each frame, so the
        // Istaroth overlay paints on top of it.
        NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Post event) -> {
            if (ClientVfxGate.allowed("istaroth_screen_fx")) {
                IstarothScreenFx.renderOverlay(event);
            }
        });
        // The Istaroth gray shader and camera shake use separate keys, so one can be turned off
        // while the other stays on.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            if (ClientVfxGate.allowed("istaroth_gray_shader")) {
                IstarothGrayShader.onClientTick(event);
            }
        });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            if (ClientVfxGate.allowed("istaroth_camera_shake")) {
                IstarothClientCameraShake.onClientTick(event);
            }
        });
        // ComputeCameraAngles fires each frame while the camera is being set up. It shares the
        // istaroth_camera_shake key with the tick handler above, so the shake's tick and its
        // camera-angle hook are always gated as a pair.
        NeoForge.EVENT_BUS.addListener((ViewportEvent.ComputeCameraAngles event) -> {
            if (ClientVfxGate.allowed("istaroth_camera_shake")) {
                IstarothClientCameraShake.onCameraAngles(event);
            }
        });

        // From here to the chrono clock, each effect registers a tick listener and a render
        // listener under one shared key, except the Feldway awakening camera shake, which pairs
        // its tick with ComputeCameraAngles like the Istaroth shake.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            if (ClientVfxGate.allowed("gearshift_blue_trail")) {
                GearshiftBlueTrailClient.onClientTick(event);
            }
        });
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> {
            if (ClientVfxGate.allowed("gearshift_blue_trail")) {
                GearshiftBlueTrailClient.render(event);
            }
        });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            if (ClientVfxGate.allowed("full_cowl_lightning")) {
                FullCowlLightningClient.onClientTick(event);
            }
        });
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> {
            if (ClientVfxGate.allowed("full_cowl_lightning")) {
                FullCowlLightningClient.render(event);
            }
        });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            if (ClientVfxGate.allowed("feldway_awakening_camera_shake")) {
                FeldwayAwakeningCameraShake.onClientTick(event);
            }
        });
        NeoForge.EVENT_BUS.addListener((ViewportEvent.ComputeCameraAngles event) -> {
            if (ClientVfxGate.allowed("feldway_awakening_camera_shake")) {
                FeldwayAwakeningCameraShake.onCameraAngles(event);
            }
        });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            if (ClientVfxGate.allowed("seraphic_guillotine")) {
                SeraphicGuillotineClient.onClientTick(event);
            }
        });
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> {
            if (ClientVfxGate.allowed("seraphic_guillotine")) {
                SeraphicGuillotineClient.render(event);
            }
        });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            if (ClientVfxGate.allowed("chrono_judgement_clock")) {
                ChronoJudgementClockClient.onClientTick(event);
            }
        });
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> {
            if (ClientVfxGate.allowed("chrono_judgement_clock")) {
                ChronoJudgementClockClient.render(event);
            }
        });
        // The Michael AFK animation and morph handlers are ungated and run on every matching
        // event; the AFK renderer also has its layer hook, onAddLayers, on the mod bus near the
        // top of init.
        NeoForge.EVENT_BUS.addListener(MichaelAfkAnimationRenderer::onClientTick);
        NeoForge.EVENT_BUS.addListener(MichaelAfkAnimationRenderer::onRenderPlayer);
        NeoForge.EVENT_BUS.addListener(MorphRenderHandler::onRenderPlayerPre);
        ClientVfxBootstrap.start("albis_vina", AlbisVinaVfxClient::init);
        ClientVfxBootstrap.start("istaroth_doom_tornado", IstarothClientDoomTornado::init);
        // ComputeFogColor and RenderFog both fire each frame; gating both on
        // black_blood_domain_fog keeps the colour and density changes on or off together, so the
        // domain's fog colour is never applied without its density change, or the reverse.
        NeoForge.EVENT_BUS.addListener((ViewportEvent.ComputeFogColor event) -> {
            if (ClientVfxGate.allowed("black_blood_domain_fog")) {
                BlackBloodDomainFogHandler.fogColor(event);
            }
        });
        NeoForge.EVENT_BUS.addListener((ViewportEvent.RenderFog event) -> {
            if (ClientVfxGate.allowed("black_blood_domain_fog")) {
                BlackBloodDomainFogHandler.fogDensity(event);
            }
        });
        ClientVfxBootstrap.start("black_communion", BlackCommunionVfxClient::init);
        ClientVfxBootstrap.start("michael_vfx", MichaelVfxClients::init);
        // The Avalon channels do not start themselves on their first spawn, and each checks its own
        // gate per cast and frame, so they are initialised directly like the camera shake above.
        AvalonDimensionVfxClient.init();
        AvalonDivineExcaliburVfxClient.init();
        AvalonKingdomVfxClient.init();
        AvalonLawClosedPrisonVfxClient.init();
        AvalonLawCrushingHeavenVfxClient.init();
        AvalonLawEndlessReservoirVfxClient.init();
        AvalonLawReversedProvidenceVfxClient.init();
        AvalonLawSacredPurityVfxClient.init();
        AvalonLawSanctuaryVfxClient.init();
        AvalonLawSeveredExistenceVfxClient.init();
        AvalonLawSilentThroneVfxClient.init();
        AvalonRoundTableVfxClient.init();
        AvalonSovereignSanctuaryVfxClient.init();
        // EwigkeitCutscene.registerKeys is a mod-bus listener, so, like the other mod-bus entries,
        // it only fires if it is added before its setup event runs.
        modBus.addListener(EwigkeitCutscene::registerKeys);
    }

    /**
     * Runs when NeoForge fires RegisterMenuScreensEvent on the mod bus. Each call binds one menu
     * type to a factory that builds its screen from the menu, the player inventory and the title.
     * The menu types are read with get() inside the event, when registry contents are in place,
     * not when init runs.
     */
    private static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(ModMenus.FUNGUS_INFECTION_MENU.get(),
                (menu, inventory, title) -> new FungusInfectionScreen(menu, inventory, title));
        event.register(ModMenus.CAEDROS_ASPECT_MENU.get(),
                (menu, inventory, title) -> new CaedrosAspectScreen(menu, inventory, title));
        event.register(ModMenus.CAEDROS_RECONSTRUCT_MENU.get(),
                (menu, inventory, title) -> new CaedrosReconstructScreen(menu, inventory, title));
        event.register(ModMenus.VOID_ARCHIVE_LIBRARY_MENU.get(),
                (menu, inventory, title) -> new VoidArchiveLibraryScreen(menu, inventory, title));
        event.register(ModMenus.VOID_ARCHIVE_FORGE_MENU.get(),
                (menu, inventory, title) -> new VoidArchiveForgeScreen(menu, inventory, title));
        event.register(ModMenus.VOID_ARCHIVE_LOADOUT_MENU.get(),
                (menu, inventory, title) -> new VoidArchiveLoadoutScreen(menu, inventory, title));
        event.register(ModMenus.MAHORAGA_ADAPTATION_MENU.get(),
                (menu, inventory, title) -> new MahoragaAdaptationScreen(menu, inventory, title));
        event.register(ModMenus.GREED_CASINO.get(),
                (menu, inventory, title) -> new GreedCasinoScreen(menu, inventory, title));
        event.register(ModMenus.NABERIUS_MENU.get(),
                (menu, inventory, title) -> new NaberiusScreen(menu, inventory, title));
        event.register(ModMenus.MITAMA_OFFERING_MENU.get(),
                (menu, inventory, title) -> new MitamaOfferingScreen(menu, inventory, title));
        event.register(ModMenus.GENE_EDITOR_MENU.get(),
                (menu, inventory, title) -> new GeneEditorScreen(menu, inventory, title));
        event.register(ModMenus.NIRVANA_ARCHIVE_MENU.get(),
                (menu, inventory, title) -> new NirvanaArchiveScreen(menu, inventory, title));
        event.register(ModMenus.I_WANT_LIMBO_MENU.get(),
                (menu, inventory, title) -> new IWantLimboScreen(menu, inventory, title));
        event.register(ModMenus.GODLY_WORK_MENU.get(),
                (menu, inventory, title) -> new GodlyWorkScreen(menu, inventory, title));
    }

    /**
     * Particle provider registration is passed on to ModParticleFactories.register, which receives
     * the same event.
     */
    private static void registerParticleProviders(RegisterParticleProvidersEvent event) {
        ModParticleFactories.register(event);
    }

}
