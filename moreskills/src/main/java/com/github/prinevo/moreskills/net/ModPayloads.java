package com.github.prinevo.moreskills.net;

import com.github.prinevo.moreskills.client.fx.ClientVfxPacketGate;
import com.github.prinevo.moreskills.handler.aquilar.AquilarLine;
import com.github.prinevo.moreskills.handler.ewigkeit.Ewigkeit;
import com.github.prinevo.moreskills.handler.hellfire.HellfireLine;
import com.github.prinevo.moreskills.net.msg.AlbisVinaVfxPayload;
import com.github.prinevo.moreskills.net.msg.AquilarVfxPayload;
import com.github.prinevo.moreskills.net.msg.ArthurAfkRequestPayload;
import com.github.prinevo.moreskills.net.msg.ArthurAfkVfxPayload;
import com.github.prinevo.moreskills.net.msg.ArthurHolyAuraVfxPayload;
import com.github.prinevo.moreskills.net.msg.ArthurHolyDisintegrationVfxPayload;
import com.github.prinevo.moreskills.net.msg.ArthurHolyOrderVfxPayload;
import com.github.prinevo.moreskills.net.msg.ArthurKingsBattleVfxPayload;
import com.github.prinevo.moreskills.net.msg.ArthurLightDominationVfxPayload;
import com.github.prinevo.moreskills.net.msg.ArthurPromisedVictoryVfxPayload;
import com.github.prinevo.moreskills.net.msg.ArthurTrueExcaliburVfxPayload;
import com.github.prinevo.moreskills.net.msg.AsmodayBlackHolePayload;
import com.github.prinevo.moreskills.net.msg.AsmodayFallingCubePayload;
import com.github.prinevo.moreskills.net.msg.AsmodayPrisonRealmPayload;
import com.github.prinevo.moreskills.net.msg.AsmodaySpatialAbsorptionPayload;
import com.github.prinevo.moreskills.net.msg.AsmodaySpatialCubePayload;
import com.github.prinevo.moreskills.net.msg.AvalonDivineDisintegrationVfxPayload;
import com.github.prinevo.moreskills.net.msg.AvalonDivineExcaliburVfxPayload;
import com.github.prinevo.moreskills.net.msg.AvalonEternalVictoryVfxPayload;
import com.github.prinevo.moreskills.net.msg.AvalonHolyAuraVfxPayload;
import com.github.prinevo.moreskills.net.msg.AvalonKingdomVfxPayload;
import com.github.prinevo.moreskills.net.msg.AvalonLawClosedPrisonVfxPayload;
import com.github.prinevo.moreskills.net.msg.AvalonLawCrushingHeavenVfxPayload;
import com.github.prinevo.moreskills.net.msg.AvalonLawEndlessReservoirVfxPayload;
import com.github.prinevo.moreskills.net.msg.AvalonLawReversedProvidenceVfxPayload;
import com.github.prinevo.moreskills.net.msg.AvalonLawSacredPurityVfxPayload;
import com.github.prinevo.moreskills.net.msg.AvalonLawSanctuaryVfxPayload;
import com.github.prinevo.moreskills.net.msg.AvalonLawSeveredExistenceVfxPayload;
import com.github.prinevo.moreskills.net.msg.AvalonLawSilentThroneVfxPayload;
import com.github.prinevo.moreskills.net.msg.AvalonNovariPhaseVfxPayload;
import com.github.prinevo.moreskills.net.msg.AvalonRoundTableVfxPayload;
import com.github.prinevo.moreskills.net.msg.AvalonSovereignHeavensFallVfxPayload;
import com.github.prinevo.moreskills.net.msg.AvalonSovereignJudgementVfxPayload;
import com.github.prinevo.moreskills.net.msg.AvalonSovereignSanctuaryVfxPayload;
import com.github.prinevo.moreskills.net.msg.AxisJudgmentPayload;
import com.github.prinevo.moreskills.net.msg.BerettaAbyssalGearSweepPayload;
import com.github.prinevo.moreskills.net.msg.BerettaChaosCoreExposurePayload;
import com.github.prinevo.moreskills.net.msg.BerettaChaosRingsPayload;
import com.github.prinevo.moreskills.net.msg.BerettaDarknessCannonPayload;
import com.github.prinevo.moreskills.net.msg.BerettaInvertedFusionPayload;
import com.github.prinevo.moreskills.net.msg.BerettaLowVoidLaserPayload;
import com.github.prinevo.moreskills.net.msg.BerettaMachinaGridPayload;
import com.github.prinevo.moreskills.net.msg.BerettaMineralEruptionPayload;
import com.github.prinevo.moreskills.net.msg.BerettaOrbCascadePayload;
import com.github.prinevo.moreskills.net.msg.BerettaReversedCrossPayload;
import com.github.prinevo.moreskills.net.msg.BlackCommunionVfxPayload;
import com.github.prinevo.moreskills.net.msg.BloodfiendDataSyncPayload;
import com.github.prinevo.moreskills.net.msg.CaedrosVfxPayload;
import com.github.prinevo.moreskills.net.msg.ChronoJudgementClockPayload;
import com.github.prinevo.moreskills.net.msg.ClaimFeldwayRewardPayload;
import com.github.prinevo.moreskills.net.msg.DimensionVisionS2CPacket;
import com.github.prinevo.moreskills.net.msg.ElfariaIcemaidenVfxPayload;
import com.github.prinevo.moreskills.net.msg.EwigkeitVfxPayload;
import com.github.prinevo.moreskills.net.msg.FeldwayAvatarBeamPayload;
import com.github.prinevo.moreskills.net.msg.FullCowlLightningPayload;
import com.github.prinevo.moreskills.net.msg.GearshiftTrailPayload;
import com.github.prinevo.moreskills.net.msg.GreedCasinoGamblePayload;
import com.github.prinevo.moreskills.net.msg.GreedCasinoResultPayload;
import com.github.prinevo.moreskills.net.msg.HellfireVfxPayload;
import com.github.prinevo.moreskills.net.msg.IWantLimboOpenPayload;
import com.github.prinevo.moreskills.net.msg.IWantLimboRerollPayload;
import com.github.prinevo.moreskills.net.msg.IWantLimboRevealPayload;
import com.github.prinevo.moreskills.net.msg.IWantLimboRoomPayload;
import com.github.prinevo.moreskills.net.msg.IWantLimboSelectPayload;
import com.github.prinevo.moreskills.net.msg.ImperialHaloShotPayload;
import com.github.prinevo.moreskills.net.msg.IstarothDoomTornadoPayload;
import com.github.prinevo.moreskills.net.msg.LadyDeathEventS2C;
import com.github.prinevo.moreskills.net.msg.MichaelAuraVfxPayload;
import com.github.prinevo.moreskills.net.msg.MichaelHalberdShotVfxPayload;
import com.github.prinevo.moreskills.net.msg.MichaelJerezVfxPayload;
import com.github.prinevo.moreskills.net.msg.MichaelKeterVfxPayload;
import com.github.prinevo.moreskills.net.msg.MichaelLataibBarrageVfxPayload;
import com.github.prinevo.moreskills.net.msg.MichaelSegvaVfxPayload;
import com.github.prinevo.moreskills.net.msg.MichaelShifuruMeteorVfxPayload;
import com.github.prinevo.moreskills.net.msg.MitamaAtomicEdictPayload;
import com.github.prinevo.moreskills.net.msg.MitamaDivineBeamsPayload;
import com.github.prinevo.moreskills.net.msg.MitamaOfferingActionPayload;
import com.github.prinevo.moreskills.net.msg.MorphSyncPayload;
import com.github.prinevo.moreskills.net.msg.NaberiusActionPayload;
import com.github.prinevo.moreskills.net.msg.NirvanaActionPayload;
import com.github.prinevo.moreskills.net.msg.NirvanaToastPayload;
import com.github.prinevo.moreskills.net.msg.NovariBlackWhiteVfxPayload;
import com.github.prinevo.moreskills.net.msg.OpenFeldwayRewardScreenPayload;
import com.github.prinevo.moreskills.net.msg.PainSixPathsVfxPayload;
import com.github.prinevo.moreskills.net.msg.PhainonAcquirementVfxPayload;
import com.github.prinevo.moreskills.net.msg.PhainonVfxPayload;
import com.github.prinevo.moreskills.net.msg.RonovaFinalityVfxPayload;
import com.github.prinevo.moreskills.net.msg.SatellaVfxPayload;
import com.github.prinevo.moreskills.net.msg.SeraphicGuillotinePayload;
import com.github.prinevo.moreskills.net.msg.WitchOfEnvySatellaVfxPayload;

import io.github.manasmods.manascore.network.api.util.NetworkUtils;

/**
 * Registers all network payloads with the ManasCore {@link NetworkUtils}
 * facade. Visual-effect payloads are routed through {@link ClientVfxPacketGate}.
 */
public final class ModPayloads {
    /**
     * The private constructor keeps this class from being instantiated, since it only holds the
     * static init method.
     */
    private ModPayloads() {
    }

    public static void init() {
        // --- Client → Server: Caedros menu actions ----------------
        NetworkUtils.registerC2SPayload(CaedrosMenuActionPayload.TYPE,
                CaedrosMenuActionPayload.STREAM_CODEC,
                (msg, ctx) -> msg.handle(ctx));

        // --- Client → Server: Mahoraga adaptation actions -----------
        NetworkUtils.registerC2SPayload(MahoragaAdaptationActionPayload.TYPE,
                MahoragaAdaptationActionPayload.STREAM_CODEC,
                (msg, ctx) -> MahoragaAdaptationActionPayload.handle(msg, ctx));

        // --- Client → Server: Greed casino gamble --------------------
        NetworkUtils.registerC2SPayload(GreedCasinoGamblePayload.TYPE,
                GreedCasinoGamblePayload.STREAM_CODEC,
                (msg, ctx) -> msg.handle(ctx));

        // --- Client → Server: Mitama offering actions ----------------
        NetworkUtils.registerC2SPayload(MitamaOfferingActionPayload.TYPE,
                MitamaOfferingActionPayload.STREAM_CODEC,
                (msg, ctx) -> MitamaOfferingActionPayload.handle(msg, ctx));

        // --- Server → Client: Greed casino result ----------------------
        NetworkUtils.registerS2CPayload(GreedCasinoResultPayload.TYPE,
                GreedCasinoResultPayload.STREAM_CODEC,
                (msg, ctx) -> GreedCasinoResultPayload.handle(msg, ctx));

        // --- Server → Client: Lady Death event music and effects state ---
        NetworkUtils.registerS2CPayload(LadyDeathEventS2C.TYPE,
                LadyDeathEventS2C.STREAM_CODEC,
                (msg, ctx) -> LadyDeathEventS2C.handle(msg, ctx));

        // --- Server → Client: Istaroth Doom Tornado VFX payload ------
        NetworkUtils.registerS2CPayload(IstarothDoomTornadoPayload.TYPE,
                IstarothDoomTornadoPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("istaroth_doom_tornado", msg, ctx,
                        IstarothDoomTornadoPayload::handle));

        // --- Client -> Server: Naberius actions ------------
        NetworkUtils.registerC2SPayload(NaberiusActionPayload.TYPE,
                NaberiusActionPayload.STREAM_CODEC,
                (msg, ctx) -> msg.handle(ctx));

        // --- Server → Client: Asmoday Black Hole VFX payload ----------
        NetworkUtils.registerS2CPayload(AsmodayBlackHolePayload.TYPE,
                AsmodayBlackHolePayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("asmoday_black_hole", msg, ctx,
                        AsmodayBlackHolePayload::handle));

        // --- Server → Client: Gearshift blue trail VFX payload ----------
        NetworkUtils.registerS2CPayload(GearshiftTrailPayload.TYPE,
                GearshiftTrailPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("gearshift_blue_trail", msg, ctx,
                        GearshiftTrailPayload::handle));

        // --- Server → Client: Full Cowl lightning payload -------------
        NetworkUtils.registerS2CPayload(FullCowlLightningPayload.TYPE,
                FullCowlLightningPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("full_cowl_lightning", msg, ctx,
                        FullCowlLightningPayload::handle));

        // --- Server → Client: Axis Judgment VFX payload -----------------
        NetworkUtils.registerS2CPayload(AxisJudgmentPayload.TYPE,
                AxisJudgmentPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("axis_judgment", msg, ctx,
                        AxisJudgmentPayload::handle));

        // --- Server → Client: Feldway Avatar Beam VFX payload -------------
        NetworkUtils.registerS2CPayload(FeldwayAvatarBeamPayload.TYPE,
                FeldwayAvatarBeamPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("feldway_avatar_beam", msg, ctx,
                        FeldwayAvatarBeamPayload::handle));

        // --- Server → Client: Asmoday Spatial Cube VFX payload ----------
        NetworkUtils.registerS2CPayload(AsmodaySpatialCubePayload.TYPE,
                AsmodaySpatialCubePayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("asmoday_spatial_cube", msg, ctx,
                        AsmodaySpatialCubePayload::handle));

        // --- Server → Client: Asmoday Falling Cube VFX payload ----
        NetworkUtils.registerS2CPayload(AsmodayFallingCubePayload.TYPE,
                AsmodayFallingCubePayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("asmoday_falling_cube", msg, ctx,
                        AsmodayFallingCubePayload::handle));

        // --- Server → Client: Seraphic Guillotine VFX payload -------
        NetworkUtils.registerS2CPayload(SeraphicGuillotinePayload.TYPE,
                SeraphicGuillotinePayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("seraphic_guillotine", msg, ctx,
                        SeraphicGuillotinePayload::handle));

        // --- Server → Client: Chrono Judgement clock VFX payload --------
        NetworkUtils.registerS2CPayload(ChronoJudgementClockPayload.TYPE,
                ChronoJudgementClockPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("chrono_judgement_clock", msg, ctx,
                        ChronoJudgementClockPayload::handle));

        // --- Server → Client: Imperial Halo shot VFX payload --------------
        NetworkUtils.registerS2CPayload(ImperialHaloShotPayload.TYPE,
                ImperialHaloShotPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("imperial_halo_shot", msg, ctx,
                        ImperialHaloShotPayload::handle));

        // --- Server → Client: Feldway reward-screen open request --------------
        NetworkUtils.registerS2CPayload(OpenFeldwayRewardScreenPayload.TYPE,
                OpenFeldwayRewardScreenPayload.STREAM_CODEC,
                (msg, ctx) -> msg.handle(ctx));

        // --- Server → Client: Asmoday spatial absorption VFX payload ---
        NetworkUtils.registerS2CPayload(AsmodaySpatialAbsorptionPayload.TYPE,
                AsmodaySpatialAbsorptionPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("asmoday_spatial_absorption", msg, ctx,
                        AsmodaySpatialAbsorptionPayload::handle));

        // --- Server → Client: Satella VFX payload --------------------
        NetworkUtils.registerS2CPayload(SatellaVfxPayload.TYPE,
                SatellaVfxPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("satella", msg, ctx,
                        SatellaVfxPayload::handle));

        // --- Server → Client: Asmoday Prison Realm VFX payload ------
        NetworkUtils.registerS2CPayload(AsmodayPrisonRealmPayload.TYPE,
                AsmodayPrisonRealmPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("asmoday_prison_realm", msg, ctx,
                        AsmodayPrisonRealmPayload::handle));

        // --- Client → Server: Feldway reward claim -----------------
        NetworkUtils.registerC2SPayload(ClaimFeldwayRewardPayload.TYPE,
                ClaimFeldwayRewardPayload.STREAM_CODEC,
                (msg, ctx) -> msg.handle(ctx));

        // --- Server → Client: Bloodfiend data sync ---
        NetworkUtils.registerS2CPayload(BloodfiendDataSyncPayload.TYPE,
                BloodfiendDataSyncPayload.STREAM_CODEC,
                (msg, ctx) -> msg.handle(ctx));

        // --- Server → Client: Phainon acquirement VFX payload --------------
        NetworkUtils.registerS2CPayload(PhainonAcquirementVfxPayload.TYPE,
                PhainonAcquirementVfxPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("phainon_acquirement", msg, ctx,
                        PhainonAcquirementVfxPayload::handle));

        // --- Server → Client: Ronova Finality VFX payload --------------
        NetworkUtils.registerS2CPayload(RonovaFinalityVfxPayload.TYPE,
                RonovaFinalityVfxPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("ronova_finality", msg, ctx,
                        RonovaFinalityVfxPayload::handle));

        // --- Server → Client: Morph state sync ------------------------
        NetworkUtils.registerS2CPayload(MorphSyncPayload.TYPE,
                MorphSyncPayload.STREAM_CODEC,
                (msg, ctx) -> msg.handle(ctx));

        // --- Server → Client: Albis Vina VFX payload --------------------
        NetworkUtils.registerS2CPayload(AlbisVinaVfxPayload.TYPE,
                AlbisVinaVfxPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("albis_vina", msg, ctx,
                        AlbisVinaVfxPayload::handle));

        // --- Server → Client: Black Communion VFX payload ------------
        NetworkUtils.registerS2CPayload(BlackCommunionVfxPayload.TYPE,
                BlackCommunionVfxPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("black_communion", msg, ctx,
                        BlackCommunionVfxPayload::handle));

        // --- Server → Client: Elfaria Icemaiden VFX payload ---------------
        NetworkUtils.registerS2CPayload(ElfariaIcemaidenVfxPayload.TYPE,
                ElfariaIcemaidenVfxPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("elfaria_icemaiden", msg, ctx,
                        ElfariaIcemaidenVfxPayload::handle));

        // --- Server → Client: Mitama Divine Beams VFX payload ------------
        NetworkUtils.registerS2CPayload(MitamaDivineBeamsPayload.TYPE,
                MitamaDivineBeamsPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("mitama_divine_beams", msg, ctx,
                        MitamaDivineBeamsPayload::handle));

        // --- Server → Client: Mitama Atomic Edict VFX payload --------------
        NetworkUtils.registerS2CPayload(MitamaAtomicEdictPayload.TYPE,
                MitamaAtomicEdictPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("mitama_atomic_edict", msg, ctx,
                        MitamaAtomicEdictPayload::handle));

        // --- Server → Client: Nirvana toast --------------
        NetworkUtils.registerS2CPayload(NirvanaToastPayload.TYPE,
                NirvanaToastPayload.STREAM_CODEC,
                (msg, ctx) -> NirvanaToastPayload.handle(msg, ctx));

        // --- Server → Client: /pathsvision white/black screen (the older chara_net message) ---
        NetworkUtils.registerS2CPayload(DimensionVisionS2CPacket.TYPE,
                DimensionVisionS2CPacket.STREAM_CODEC,
                (msg, ctx) -> DimensionVisionS2CPacket.handle(msg, ctx));

        // --- Server → Client: Witch of Envy Satella VFX payload ----------
        NetworkUtils.registerS2CPayload(WitchOfEnvySatellaVfxPayload.TYPE,
                WitchOfEnvySatellaVfxPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("witch_of_envy_satella", msg, ctx,
                        WitchOfEnvySatellaVfxPayload::handle));

        // --- Server → Client: Pain Six Paths VFX payload ------------------
        NetworkUtils.registerS2CPayload(PainSixPathsVfxPayload.TYPE,
                PainSixPathsVfxPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("pain_six_paths", msg, ctx,
                        PainSixPathsVfxPayload::handle));

        // --- Server → Client: Avalon Novari phase VFX payload ------------------
        NetworkUtils.registerS2CPayload(AvalonNovariPhaseVfxPayload.TYPE,
                AvalonNovariPhaseVfxPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("avalon_novari_phase", msg, ctx,
                        AvalonNovariPhaseVfxPayload::handle));

        // --- Server → Client: Novari black/white VFX payload ------------------
        NetworkUtils.registerS2CPayload(NovariBlackWhiteVfxPayload.TYPE,
                NovariBlackWhiteVfxPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("novari_black_white", msg, ctx,
                        NovariBlackWhiteVfxPayload::handle));

        // --- Client → Server: Nirvana actions -------------------------
        NetworkUtils.registerC2SPayload(NirvanaActionPayload.TYPE,
                NirvanaActionPayload.STREAM_CODEC,
                (msg, ctx) -> NirvanaActionPayload.handle(msg, ctx));

        // --- Client -> Server: I Want Limbo open/select --------------------
        NetworkUtils.registerC2SPayload(IWantLimboOpenPayload.TYPE,
                IWantLimboOpenPayload.STREAM_CODEC,
                (msg, ctx) -> IWantLimboOpenPayload.handle(msg, ctx));
        // This registration sits under the open/select header together with the open payload. It
        // is client-to-server, so its handler runs on the server with values chosen by the client.
        // Both Limbo client-to-server handlers use the static two-argument form, so a change to
        // either class's handle signature must be mirrored in the lambda here.
        NetworkUtils.registerC2SPayload(IWantLimboSelectPayload.TYPE,
                IWantLimboSelectPayload.STREAM_CODEC,
                (msg, ctx) -> IWantLimboSelectPayload.handle(msg, ctx));

        // --- Server -> Client: I Want Limbo room/reveal ---------------------------
        NetworkUtils.registerS2CPayload(IWantLimboRoomPayload.TYPE,
                IWantLimboRoomPayload.STREAM_CODEC,
                (msg, ctx) -> IWantLimboRoomPayload.handle(msg, ctx));
        // The reveal payload travels the opposite way to select, from server to client, and shares
        // the room/reveal header. Like the room payload it is invoked directly rather than through
        // ClientVfxPacketGate, so its handler runs whenever the message arrives, with no effect
        // key attached. The reroll request is registered separately below as client-to-server, so
        // the Limbo flow spans both directions and all five of its types must be registered for it
        // to work end to end.
        NetworkUtils.registerS2CPayload(IWantLimboRevealPayload.TYPE,
                IWantLimboRevealPayload.STREAM_CODEC,
                (msg, ctx) -> IWantLimboRevealPayload.handle(msg, ctx));

        // --- Client -> Server: I Want Limbo reroll --------------------------------
        NetworkUtils.registerC2SPayload(IWantLimboRerollPayload.TYPE,
                IWantLimboRerollPayload.STREAM_CODEC,
                (msg, ctx) -> IWantLimboRerollPayload.handle(msg, ctx));

        // --- Server → Client: Michael aura VFX payload ---------------
        NetworkUtils.registerS2CPayload(MichaelAuraVfxPayload.TYPE,
                MichaelAuraVfxPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("michael_aura", msg, ctx,
                        MichaelAuraVfxPayload::handle));

        // --- Server → Client: Michael Segva VFX payload ---------------
        NetworkUtils.registerS2CPayload(MichaelSegvaVfxPayload.TYPE,
                MichaelSegvaVfxPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("michael_segva", msg, ctx,
                        MichaelSegvaVfxPayload::handle));

        // --- Server → Client: Michael Lataib Barrage VFX payload ---------------
        NetworkUtils.registerS2CPayload(MichaelLataibBarrageVfxPayload.TYPE,
                MichaelLataibBarrageVfxPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("michael_lataib_barrage", msg, ctx,
                        MichaelLataibBarrageVfxPayload::handle));

        // --- Server → Client: Michael Halberd shot VFX payload ----------
        NetworkUtils.registerS2CPayload(MichaelHalberdShotVfxPayload.TYPE,
                MichaelHalberdShotVfxPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("michael_halberd_shot", msg, ctx,
                        MichaelHalberdShotVfxPayload::handle));

        // --- Server → Client: Michael Shifuru Meteor VFX payload --------
        NetworkUtils.registerS2CPayload(MichaelShifuruMeteorVfxPayload.TYPE,
                MichaelShifuruMeteorVfxPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("michael_shifuru_meteor", msg, ctx,
                        MichaelShifuruMeteorVfxPayload::handle));

        // --- Server → Client: Michael Jerez VFX payload --------------------------
        NetworkUtils.registerS2CPayload(MichaelJerezVfxPayload.TYPE,
                MichaelJerezVfxPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("michael_jerez", msg, ctx,
                        MichaelJerezVfxPayload::handle));

        // --- Server → Client: Michael Keter VFX payload --------------------------
        NetworkUtils.registerS2CPayload(MichaelKeterVfxPayload.TYPE,
                MichaelKeterVfxPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("michael_keter", msg, ctx,
                        MichaelKeterVfxPayload::handle));

        // --- Server → Client: Beretta Low Void Laser VFX payload ----------
        NetworkUtils.registerS2CPayload(BerettaLowVoidLaserPayload.TYPE,
                BerettaLowVoidLaserPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("beretta_low_void_laser", msg, ctx,
                        BerettaLowVoidLaserPayload::handle));

        // --- Server → Client: Beretta Orb Cascade VFX payload ----------
        NetworkUtils.registerS2CPayload(BerettaOrbCascadePayload.TYPE,
                BerettaOrbCascadePayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("beretta_orb_cascade", msg, ctx,
                        BerettaOrbCascadePayload::handle));

        // --- Server → Client: Beretta Darkness Cannon VFX payload ----------
        NetworkUtils.registerS2CPayload(BerettaDarknessCannonPayload.TYPE,
                BerettaDarknessCannonPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("beretta_darkness_cannon", msg, ctx,
                        BerettaDarknessCannonPayload::handle));

        // --- Server → Client: Beretta Mineral Eruption VFX payload ----------
        NetworkUtils.registerS2CPayload(BerettaMineralEruptionPayload.TYPE,
                BerettaMineralEruptionPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("beretta_mineral_eruption", msg, ctx,
                        BerettaMineralEruptionPayload::handle));

        // --- Server → Client: Beretta Reversed Cross VFX payload ----------
        NetworkUtils.registerS2CPayload(BerettaReversedCrossPayload.TYPE,
                BerettaReversedCrossPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("beretta_reversed_cross", msg, ctx,
                        BerettaReversedCrossPayload::handle));

        // --- Server → Client: Beretta Chaos Rings VFX payload ----------
        NetworkUtils.registerS2CPayload(BerettaChaosRingsPayload.TYPE,
                BerettaChaosRingsPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("beretta_chaos_rings", msg, ctx,
                        BerettaChaosRingsPayload::handle));

        // --- Server → Client: Beretta Machina Grid VFX payload ----------
        NetworkUtils.registerS2CPayload(BerettaMachinaGridPayload.TYPE,
                BerettaMachinaGridPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("beretta_machina_grid", msg, ctx,
                        BerettaMachinaGridPayload::handle));

        // --- Server → Client: Beretta Inverted Fusion VFX payload ----------
        NetworkUtils.registerS2CPayload(BerettaInvertedFusionPayload.TYPE,
                BerettaInvertedFusionPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("beretta_inverted_fusion", msg, ctx,
                        BerettaInvertedFusionPayload::handle));

        // --- Server → Client: Beretta Abyssal Gear Sweep VFX payload ----------
        NetworkUtils.registerS2CPayload(BerettaAbyssalGearSweepPayload.TYPE,
                BerettaAbyssalGearSweepPayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("beretta_abyssal_gear_sweep", msg, ctx,
                        BerettaAbyssalGearSweepPayload::handle));

        // --- Server → Client: Beretta Chaos Core Exposure VFX payload ----------
        NetworkUtils.registerS2CPayload(BerettaChaosCoreExposurePayload.TYPE,
                BerettaChaosCoreExposurePayload.STREAM_CODEC,
                (msg, ctx) -> ClientVfxPacketGate.run("beretta_chaos_core_exposure", msg, ctx,
                        BerettaChaosCoreExposurePayload::handle));

        // --- Moved in from the second part's copy: its feature inits and the payloads only it registers ---
        // Ewigkeit.
        Ewigkeit.init();
        // Ewigkeit.init() on the line above always finishes before this handler is registered, so
        // its setup is in place before an Ewigkeit effect packet can be dispatched. Gate keys
        // follow the class name in snake case without the VfxPayload or Payload suffix ("ewigkeit"
        // here). The one exception further down is the gearshift trail. Every key in this method
        // is distinct.
        NetworkUtils.registerS2CPayload(EwigkeitVfxPayload.TYPE, EwigkeitVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("ewigkeit", packet, ctx, EwigkeitVfxPayload::handle));

        // Aquilar.
        AquilarLine.init();
        // Same pattern as Ewigkeit: AquilarLine.init() runs first, then the effect payload is
        // registered under the "aquilar" key. Its handler is passed to the gate as a method
        // reference rather than called.
        NetworkUtils.registerS2CPayload(AquilarVfxPayload.TYPE, AquilarVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("aquilar", packet, ctx, AquilarVfxPayload::handle));

        // Hellfire.
        HellfireLine.init();
        // HellfireLine.init() precedes this registration in the same way. It is the last of the
        // three lines that need a setup call; no later payload in this method has one.
        NetworkUtils.registerS2CPayload(HellfireVfxPayload.TYPE, HellfireVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("hellfire", packet, ctx, HellfireVfxPayload::handle));

        // Caedros VFX.
        NetworkUtils.registerS2CPayload(CaedrosVfxPayload.TYPE, CaedrosVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("caedros", packet, ctx, CaedrosVfxPayload::handle));

        // Client-to-server request for the Arthur AFK feature, dispatched straight to its static
        // handle with no gate in between, as every client-to-server payload here is.
        NetworkUtils.registerC2SPayload(ArthurAfkRequestPayload.TYPE, ArthurAfkRequestPayload.STREAM_CODEC,
                (packet, ctx) -> ArthurAfkRequestPayload.handle(packet, ctx));

        // Unlike the other Arthur effect payloads that follow, this server-to-client one calls its
        // static handle directly instead of passing through ClientVfxPacketGate. Whatever the gate
        // does for its keys does not apply to this packet.
        NetworkUtils.registerS2CPayload(ArthurAfkVfxPayload.TYPE, ArthurAfkVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ArthurAfkVfxPayload.handle(packet, ctx));

        // First of the gated Arthur effects. Every Arthur key is prefixed "arthur_", and handle is
        // supplied as ArthurTrueExcaliburVfxPayload::handle for the gate to invoke.
        NetworkUtils.registerS2CPayload(ArthurTrueExcaliburVfxPayload.TYPE,
                ArthurTrueExcaliburVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("arthur_true_excalibur", packet, ctx,
                        ArthurTrueExcaliburVfxPayload::handle));

        // Gated under "arthur_holy_order". The lambda only forwards packet and ctx unchanged, so
        // all decoding happens earlier in STREAM_CODEC.
        NetworkUtils.registerS2CPayload(ArthurHolyOrderVfxPayload.TYPE, ArthurHolyOrderVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("arthur_holy_order", packet, ctx,
                        ArthurHolyOrderVfxPayload::handle));

        // Gated under "arthur_light_domination". The registration shape is identical to the
        // neighbouring Arthur entries; only type, codec, key and handler reference change.
        NetworkUtils.registerS2CPayload(ArthurLightDominationVfxPayload.TYPE,
                ArthurLightDominationVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("arthur_light_domination", packet, ctx,
                        ArthurLightDominationVfxPayload::handle));

        // Gated under "arthur_holy_disintegration". A separate Avalon disintegration effect is
        // registered later with its own key, so the two are dispatched independently.
        NetworkUtils.registerS2CPayload(ArthurHolyDisintegrationVfxPayload.TYPE,
                ArthurHolyDisintegrationVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("arthur_holy_disintegration", packet, ctx,
                        ArthurHolyDisintegrationVfxPayload::handle));

        // Gated under "arthur_holy_aura". It is distinct from "avalon_holy_aura" further down,
        // which has its own payload type.
        NetworkUtils.registerS2CPayload(ArthurHolyAuraVfxPayload.TYPE, ArthurHolyAuraVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("arthur_holy_aura", packet, ctx,
                        ArthurHolyAuraVfxPayload::handle));

        // Gated under "arthur_kings_battle". The key differs from the class name only by case and
        // the dropped VfxPayload suffix.
        NetworkUtils.registerS2CPayload(ArthurKingsBattleVfxPayload.TYPE, ArthurKingsBattleVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("arthur_kings_battle", packet, ctx,
                        ArthurKingsBattleVfxPayload::handle));

        // Last Arthur effect, "arthur_promised_victory". The Avalon group that follows keeps the
        // same gated shape with an "avalon_" key prefix.
        NetworkUtils.registerS2CPayload(ArthurPromisedVictoryVfxPayload.TYPE,
                ArthurPromisedVictoryVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("arthur_promised_victory", packet, ctx,
                        ArthurPromisedVictoryVfxPayload::handle));

        // First Avalon effect, gated as "avalon_divine_excalibur". The Avalon registrations run
        // through the "avalon_round_table" entry, with one more Avalon phase payload registered
        // much later.
        NetworkUtils.registerS2CPayload(AvalonDivineExcaliburVfxPayload.TYPE,
                AvalonDivineExcaliburVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("avalon_divine_excalibur", packet, ctx,
                        AvalonDivineExcaliburVfxPayload::handle));

        // Gated under "avalon_kingdom". Like all gated entries it passes the handler reference, so
        // the gate alone decides whether handle runs.
        NetworkUtils.registerS2CPayload(AvalonKingdomVfxPayload.TYPE, AvalonKingdomVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("avalon_kingdom", packet, ctx,
                        AvalonKingdomVfxPayload::handle));

        // Start of the eight "avalon_law_" effects. Each has its own payload type and codec, so
        // the server can send one law's effect without the others.
        NetworkUtils.registerS2CPayload(AvalonLawSanctuaryVfxPayload.TYPE, AvalonLawSanctuaryVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("avalon_law_sanctuary", packet, ctx,
                        AvalonLawSanctuaryVfxPayload::handle));

        // "avalon_law_sacred_purity" follows the same gated form. The key string must stay unique,
        // because it is the only name this method hands the gate.
        NetworkUtils.registerS2CPayload(AvalonLawSacredPurityVfxPayload.TYPE,
                AvalonLawSacredPurityVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("avalon_law_sacred_purity", packet, ctx,
                        AvalonLawSacredPurityVfxPayload::handle));

        // "avalon_law_endless_reservoir" is gated like the other laws. Renaming the class does not
        // change this key, since the key is a literal string.
        NetworkUtils.registerS2CPayload(AvalonLawEndlessReservoirVfxPayload.TYPE,
                AvalonLawEndlessReservoirVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("avalon_law_endless_reservoir", packet, ctx,
                        AvalonLawEndlessReservoirVfxPayload::handle));

        // "avalon_law_silent_throne" is gated. Packet and ctx pass through untouched from the
        // registration lambda to the gate.
        NetworkUtils.registerS2CPayload(AvalonLawSilentThroneVfxPayload.TYPE,
                AvalonLawSilentThroneVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("avalon_law_silent_throne", packet, ctx,
                        AvalonLawSilentThroneVfxPayload::handle));

        // "avalon_law_crushing_heaven" is gated. Registration order within the Avalon laws has no
        // effect on dispatch, because each is keyed by its own TYPE.
        NetworkUtils.registerS2CPayload(AvalonLawCrushingHeavenVfxPayload.TYPE,
                AvalonLawCrushingHeavenVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("avalon_law_crushing_heaven", packet, ctx,
                        AvalonLawCrushingHeavenVfxPayload::handle));

        // "avalon_law_closed_prison" is gated. The call wraps differently here but has the same
        // four arguments in the same order as the others.
        NetworkUtils.registerS2CPayload(AvalonLawClosedPrisonVfxPayload.TYPE,
                AvalonLawClosedPrisonVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("avalon_law_closed_prison", packet,
                        ctx, AvalonLawClosedPrisonVfxPayload::handle));

        // "avalon_law_reversed_providence" is gated with the same four-argument run call.
        NetworkUtils.registerS2CPayload(AvalonLawReversedProvidenceVfxPayload.TYPE,
                AvalonLawReversedProvidenceVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("avalon_law_reversed_providence", packet,
                        ctx, AvalonLawReversedProvidenceVfxPayload::handle));

        // "avalon_law_severed_existence" is the last of the eight law effects.
        NetworkUtils.registerS2CPayload(AvalonLawSeveredExistenceVfxPayload.TYPE,
                AvalonLawSeveredExistenceVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("avalon_law_severed_existence", packet,
                        ctx, AvalonLawSeveredExistenceVfxPayload::handle));

        // First of three "avalon_sovereign_" effects, gated under "avalon_sovereign_judgement".
        NetworkUtils.registerS2CPayload(AvalonSovereignJudgementVfxPayload.TYPE,
                AvalonSovereignJudgementVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("avalon_sovereign_judgement", packet,
                        ctx, AvalonSovereignJudgementVfxPayload::handle));

        // "avalon_sovereign_heavens_fall" is gated. The key uses underscores where the class name
        // drops the apostrophe and capitals.
        NetworkUtils.registerS2CPayload(AvalonSovereignHeavensFallVfxPayload.TYPE,
                AvalonSovereignHeavensFallVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("avalon_sovereign_heavens_fall", packet,
                        ctx, AvalonSovereignHeavensFallVfxPayload::handle));

        // "avalon_sovereign_sanctuary" is distinct from "avalon_law_sanctuary" above. Both are
        // registered, each with its own payload type.
        NetworkUtils.registerS2CPayload(AvalonSovereignSanctuaryVfxPayload.TYPE,
                AvalonSovereignSanctuaryVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("avalon_sovereign_sanctuary", packet,
                        ctx, AvalonSovereignSanctuaryVfxPayload::handle));

        // "avalon_divine_disintegration" is gated separately from the Arthur disintegration effect
        // registered earlier.
        NetworkUtils.registerS2CPayload(AvalonDivineDisintegrationVfxPayload.TYPE,
                AvalonDivineDisintegrationVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("avalon_divine_disintegration", packet,
                        ctx, AvalonDivineDisintegrationVfxPayload::handle));

        // "avalon_eternal_victory" is gated. It parallels the Arthur promised-victory entry but is
        // a different payload type and key.
        NetworkUtils.registerS2CPayload(AvalonEternalVictoryVfxPayload.TYPE,
                AvalonEternalVictoryVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("avalon_eternal_victory", packet, ctx,
                        AvalonEternalVictoryVfxPayload::handle));

        // "avalon_holy_aura" is a separate registration from "arthur_holy_aura", so each aura
        // packet reaches only its own handle.
        NetworkUtils.registerS2CPayload(AvalonHolyAuraVfxPayload.TYPE, AvalonHolyAuraVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("avalon_holy_aura", packet, ctx,
                        AvalonHolyAuraVfxPayload::handle));

        // "avalon_round_table" closes this Avalon block. The remaining Avalon payload,
        // "avalon_novari_phase", is registered later in the method.
        NetworkUtils.registerS2CPayload(AvalonRoundTableVfxPayload.TYPE, AvalonRoundTableVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("avalon_round_table", packet, ctx,
                        AvalonRoundTableVfxPayload::handle));

        // Phainon VFX.
        NetworkUtils.registerS2CPayload(PhainonVfxPayload.TYPE, PhainonVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("phainon", packet, ctx, PhainonVfxPayload::handle));
    }
}
