/*
 * Registers every custom network payload the mod sends, server-to-client and client-to-server,
 * through ManasCore's NetworkUtils in one static init() pass. Each registration pairs a payload's
 * TYPE and STREAM_CODEC with a handler lambda taking (packet, ctx). Most server-to-client
 * visual-effect payloads do not call their own handler here: the lambda hands ClientVfxPacketGate
 * a string key, the packet, the context and a handle method reference, and the gate decides
 * whether and when that reference runs. Menu actions, data syncs, screens and a few effect
 * payloads call their handler directly, either as packet.handle(ctx) or as a static
 * Payload.handle(packet, ctx). Three feature lines also run their own init() just before their
 * payload is registered.
 */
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
import com.github.prinevo.moreskills.net.msg.PhainonVfxPayload;
import com.github.prinevo.moreskills.net.msg.RonovaFinalityVfxPayload;
import com.github.prinevo.moreskills.net.msg.SatellaVfxPayload;
import com.github.prinevo.moreskills.net.msg.SeraphicGuillotinePayload;
import com.github.prinevo.moreskills.net.msg.WitchOfEnvySatellaVfxPayload;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.network.api.util.NetworkUtils;

/**
 * Registers every client-bound and server-bound payload of the mod.
 * Client VFX payloads are routed through {@link ClientVfxPacketGate}.
 */
public final class ModPayloads {

    /**
     * Private and empty, so the class is only a holder for the static init() and is never
     * instantiated.
     */
    private ModPayloads() {
    }

    /**
     * Must run before any of these payloads is sent or received, since a payload type without a
     * registration has no codec or handler to use. Each TYPE appears exactly once below. Nothing
     * guards against a second call, which would repeat every registration and the three feature
     * init() calls. The method never checks the physical side: the same call registers both
     * directions. Order among registrations has no data dependency here; only the three init()
     * calls are placed just before their own payload.
     */
    public static void init() {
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

        // Caedros menu commands.
        NetworkUtils.registerC2SPayload(CaedrosMenuActionPayload.TYPE, CaedrosMenuActionPayload.STREAM_CODEC,
                (packet, ctx) -> packet.handle(ctx));

        // Mahoraga adaptation action.
        NetworkUtils.registerC2SPayload(MahoragaAdaptationActionPayload.TYPE,
                MahoragaAdaptationActionPayload.STREAM_CODEC,
                (packet, ctx) -> MahoragaAdaptationActionPayload.handle(packet, ctx));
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

        // Greed casino and Mitama offering menus.
        NetworkUtils.registerC2SPayload(GreedCasinoGamblePayload.TYPE, GreedCasinoGamblePayload.STREAM_CODEC,
                (packet, ctx) -> packet.handle(ctx));
        // Client-to-server Mitama offering action, dispatched to the static handle(packet, ctx).
        // The gamble request just above calls the instance method packet.handle(ctx) instead; both
        // forms receive the same context.
        NetworkUtils.registerC2SPayload(MitamaOfferingActionPayload.TYPE, MitamaOfferingActionPayload.STREAM_CODEC,
                (packet, ctx) -> MitamaOfferingActionPayload.handle(packet, ctx));
        // Server-to-client casino result, called directly rather than through the gate, as the
        // menu and screen payloads in this method are.
        NetworkUtils.registerS2CPayload(GreedCasinoResultPayload.TYPE, GreedCasinoResultPayload.STREAM_CODEC,
                (packet, ctx) -> GreedCasinoResultPayload.handle(packet, ctx));

        // Gated effect under "istaroth_doom_tornado". Its class name has no Vfx in it, so the key
        // drops only the Payload suffix.
        NetworkUtils.registerS2CPayload(IstarothDoomTornadoPayload.TYPE, IstarothDoomTornadoPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("istaroth_doom_tornado", packet, ctx,
                        IstarothDoomTornadoPayload::handle));
        // Naberius player controls.
        NetworkUtils.registerC2SPayload(NaberiusActionPayload.TYPE, NaberiusActionPayload.STREAM_CODEC,
                (packet, ctx) -> packet.handle(ctx));

        // First of the "asmoday_" effects. The others, spatial cube, falling cube, spatial
        // absorption and prison realm, are spread through the rest of the method, each with its
        // own key.
        NetworkUtils.registerS2CPayload(AsmodayBlackHolePayload.TYPE, AsmodayBlackHolePayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("asmoday_black_hole", packet, ctx,
                        AsmodayBlackHolePayload::handle));

        // Gearshift trail.
        NetworkUtils.registerS2CPayload(GearshiftTrailPayload.TYPE, GearshiftTrailPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("gearshift_blue_trail", packet, ctx,
                        GearshiftTrailPayload::handle));

        // Gated under "full_cowl_lightning", using the same run(key, packet, ctx, handler) form as
        // every gated entry.
        NetworkUtils.registerS2CPayload(FullCowlLightningPayload.TYPE, FullCowlLightningPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("full_cowl_lightning", packet, ctx,
                        FullCowlLightningPayload::handle));

        // Gated under "axis_judgment". Note the spelling "judgment" here versus "judgement" in the
        // chrono clock and Avalon keys; each key is used exactly as written.
        NetworkUtils.registerS2CPayload(AxisJudgmentPayload.TYPE, AxisJudgmentPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("axis_judgment", packet, ctx,
                        AxisJudgmentPayload::handle));

        // Feldway avatar beam.
        NetworkUtils.registerS2CPayload(FeldwayAvatarBeamPayload.TYPE, FeldwayAvatarBeamPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("feldway_avatar_beam", packet, ctx,
                        FeldwayAvatarBeamPayload::handle));

        // "asmoday_spatial_cube" is gated. It is registered separately from the falling-cube
        // payload that follows, so each can be sent on its own.
        NetworkUtils.registerS2CPayload(AsmodaySpatialCubePayload.TYPE, AsmodaySpatialCubePayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("asmoday_spatial_cube", packet, ctx,
                        AsmodaySpatialCubePayload::handle));

        // "asmoday_falling_cube" is gated independently of the spatial-cube payload above.
        NetworkUtils.registerS2CPayload(AsmodayFallingCubePayload.TYPE, AsmodayFallingCubePayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("asmoday_falling_cube", packet, ctx,
                        AsmodayFallingCubePayload::handle));

        // Gated under "seraphic_guillotine". The key is derived from the class name without a Vfx
        // part.
        NetworkUtils.registerS2CPayload(SeraphicGuillotinePayload.TYPE, SeraphicGuillotinePayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("seraphic_guillotine", packet, ctx,
                        SeraphicGuillotinePayload::handle));

        // Chrono Judgement Clock.
        NetworkUtils.registerS2CPayload(ChronoJudgementClockPayload.TYPE, ChronoJudgementClockPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("chrono_judgement_clock", packet, ctx,
                        ChronoJudgementClockPayload::handle));

        // Imperial Halo Shot.
        NetworkUtils.registerS2CPayload(ImperialHaloShotPayload.TYPE, ImperialHaloShotPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("imperial_halo_shot", packet, ctx,
                        ImperialHaloShotPayload::handle));

        // Feldway reward screen — S2C open; the C2S claim is registered further below.
        NetworkUtils.registerS2CPayload(OpenFeldwayRewardScreenPayload.TYPE, OpenFeldwayRewardScreenPayload.STREAM_CODEC,
                (packet, ctx) -> packet.handle(ctx));

        // "asmoday_spatial_absorption" is gated. It is registered after the reward screen, but
        // position in this method does not affect dispatch.
        NetworkUtils.registerS2CPayload(AsmodaySpatialAbsorptionPayload.TYPE,
                AsmodaySpatialAbsorptionPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("asmoday_spatial_absorption", packet, ctx,
                        AsmodaySpatialAbsorptionPayload::handle));

        // "satella" is gated. It is a different type and key from "witch_of_envy_satella"
        // registered later, so the two handlers never share packets.
        NetworkUtils.registerS2CPayload(SatellaVfxPayload.TYPE, SatellaVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("satella", packet, ctx,
                        SatellaVfxPayload::handle));

        // "asmoday_prison_realm" is the last Asmoday effect. The Feldway claim payload after it
        // completes the request-and-reply pair opened by the reward-screen payload.
        NetworkUtils.registerS2CPayload(AsmodayPrisonRealmPayload.TYPE, AsmodayPrisonRealmPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("asmoday_prison_realm", packet, ctx,
                        AsmodayPrisonRealmPayload::handle));

        // Feldway reward claim.
        NetworkUtils.registerC2SPayload(ClaimFeldwayRewardPayload.TYPE, ClaimFeldwayRewardPayload.STREAM_CODEC,
                (packet, ctx) -> packet.handle(ctx));

        // Server-to-client sync of bloodfiend data, handled directly by the packet instance. It is
        // not gated, so it reaches handle whenever it is received, just like the morph sync
        // registered below.
        NetworkUtils.registerS2CPayload(BloodfiendDataSyncPayload.TYPE, BloodfiendDataSyncPayload.STREAM_CODEC,
                (packet, ctx) -> packet.handle(ctx));

        // Phainon VFX.
        NetworkUtils.registerS2CPayload(PhainonVfxPayload.TYPE, PhainonVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("phainon", packet, ctx, PhainonVfxPayload::handle));

        // Ronova Finality.
        NetworkUtils.registerS2CPayload(RonovaFinalityVfxPayload.TYPE, RonovaFinalityVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("ronova_finality", packet, ctx,
                        RonovaFinalityVfxPayload::handle));

        // Morph sync.
        NetworkUtils.registerS2CPayload(MorphSyncPayload.TYPE, MorphSyncPayload.STREAM_CODEC,
                (packet, ctx) -> packet.handle(ctx));

        // Albis Vina VFX.
        NetworkUtils.registerS2CPayload(AlbisVinaVfxPayload.TYPE, AlbisVinaVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("albis_vina", packet, ctx, AlbisVinaVfxPayload::handle));

        // Black Communion VFX.
        NetworkUtils.registerS2CPayload(BlackCommunionVfxPayload.TYPE, BlackCommunionVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("black_communion", packet, ctx,
                        BlackCommunionVfxPayload::handle));

        // Elfaria Icemaiden VFX.
        NetworkUtils.registerS2CPayload(ElfariaIcemaidenVfxPayload.TYPE, ElfariaIcemaidenVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("elfaria_icemaiden", packet, ctx,
                        ElfariaIcemaidenVfxPayload::handle));

        // Mitama Divine Beams.
        NetworkUtils.registerS2CPayload(MitamaDivineBeamsPayload.TYPE, MitamaDivineBeamsPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("mitama_divine_beams", packet, ctx,
                        MitamaDivineBeamsPayload::handle));

        // Mitama Atomic Edict.
        NetworkUtils.registerS2CPayload(MitamaAtomicEdictPayload.TYPE, MitamaAtomicEdictPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("mitama_atomic_edict", packet, ctx,
                        MitamaAtomicEdictPayload::handle));

        // Nirvana toast.
        NetworkUtils.registerS2CPayload(NirvanaToastPayload.TYPE, NirvanaToastPayload.STREAM_CODEC,
                (packet, ctx) -> NirvanaToastPayload.handle(packet, ctx));

        // Witch of Envy Satella VFX.
        NetworkUtils.registerS2CPayload(WitchOfEnvySatellaVfxPayload.TYPE, WitchOfEnvySatellaVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("witch_of_envy_satella", packet, ctx,
                        WitchOfEnvySatellaVfxPayload::handle));

        // Pain Six Paths VFX.
        NetworkUtils.registerS2CPayload(PainSixPathsVfxPayload.TYPE, PainSixPathsVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("pain_six_paths", packet, ctx,
                        PainSixPathsVfxPayload::handle));

        // Avalon Novari phase VFX.
        NetworkUtils.registerS2CPayload(AvalonNovariPhaseVfxPayload.TYPE, AvalonNovariPhaseVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("avalon_novari_phase", packet, ctx,
                        AvalonNovariPhaseVfxPayload::handle));

        // Novari black/white VFX.
        NetworkUtils.registerS2CPayload(NovariBlackWhiteVfxPayload.TYPE, NovariBlackWhiteVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("novari_black_white", packet, ctx,
                        NovariBlackWhiteVfxPayload::handle));

        // Nirvana action commands.
        NetworkUtils.registerC2SPayload(NirvanaActionPayload.TYPE, NirvanaActionPayload.STREAM_CODEC,
                (packet, ctx) -> NirvanaActionPayload.handle(packet, ctx));

        // Opens the I Want Limbo flow. Three client-to-server payloads (open, select, reroll) and
        // two server-to-client payloads (room, reveal) all dispatch to static handle methods
        // without the gate.
        NetworkUtils.registerC2SPayload(IWantLimboOpenPayload.TYPE, IWantLimboOpenPayload.STREAM_CODEC,
                (packet, ctx) -> IWantLimboOpenPayload.handle(packet, ctx));
        // Client-to-server selection within the same Limbo flow. It is routed exactly like the
        // open request: straight to the static handler with the received context.
        NetworkUtils.registerC2SPayload(IWantLimboSelectPayload.TYPE, IWantLimboSelectPayload.STREAM_CODEC,
                (packet, ctx) -> IWantLimboSelectPayload.handle(packet, ctx));
        // Server-to-client room data for Limbo, called directly. It is not an effect payload, so
        // no gate key is involved.
        NetworkUtils.registerS2CPayload(IWantLimboRoomPayload.TYPE, IWantLimboRoomPayload.STREAM_CODEC,
                (packet, ctx) -> IWantLimboRoomPayload.handle(packet, ctx));
        // Server-to-client reveal for Limbo, dispatched directly to handle(packet, ctx).
        NetworkUtils.registerS2CPayload(IWantLimboRevealPayload.TYPE, IWantLimboRevealPayload.STREAM_CODEC,
                (packet, ctx) -> IWantLimboRevealPayload.handle(packet, ctx));
        // Client-to-server reroll, the third Limbo request direction. It is registered last in the
        // group, though order does not change how packets are matched to it.
        NetworkUtils.registerC2SPayload(IWantLimboRerollPayload.TYPE, IWantLimboRerollPayload.STREAM_CODEC,
                (packet, ctx) -> IWantLimboRerollPayload.handle(packet, ctx));

        // Michael VFX payloads.
        NetworkUtils.registerS2CPayload(MichaelAuraVfxPayload.TYPE, MichaelAuraVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("michael_aura", packet, ctx, MichaelAuraVfxPayload::handle));
        // Michael effects all use "michael_" keys. "michael_segva" is passed to the gate along
        // with MichaelSegvaVfxPayload::handle.
        NetworkUtils.registerS2CPayload(MichaelSegvaVfxPayload.TYPE, MichaelSegvaVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("michael_segva", packet, ctx, MichaelSegvaVfxPayload::handle));
        // "michael_lataib_barrage" is gated. Its key keeps the class wording split on each capital
        // letter.
        NetworkUtils.registerS2CPayload(MichaelLataibBarrageVfxPayload.TYPE, MichaelLataibBarrageVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("michael_lataib_barrage", packet, ctx, MichaelLataibBarrageVfxPayload::handle));
        // "michael_halberd_shot" is gated in the same single-call form as the other Michael
        // entries.
        NetworkUtils.registerS2CPayload(MichaelHalberdShotVfxPayload.TYPE, MichaelHalberdShotVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("michael_halberd_shot", packet, ctx, MichaelHalberdShotVfxPayload::handle));
        // "michael_shifuru_meteor" is gated. It is a distinct type, so its codec decodes only this
        // payload.
        NetworkUtils.registerS2CPayload(MichaelShifuruMeteorVfxPayload.TYPE, MichaelShifuruMeteorVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("michael_shifuru_meteor", packet, ctx, MichaelShifuruMeteorVfxPayload::handle));
        // "michael_jerez" is gated with its own handler reference.
        NetworkUtils.registerS2CPayload(MichaelJerezVfxPayload.TYPE, MichaelJerezVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("michael_jerez", packet, ctx, MichaelJerezVfxPayload::handle));
        // "michael_keter" is the last Michael effect. The Beretta block below follows the same
        // gated shape.
        NetworkUtils.registerS2CPayload(MichaelKeterVfxPayload.TYPE, MichaelKeterVfxPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("michael_keter", packet, ctx, MichaelKeterVfxPayload::handle));

        // Beretta weapon skill VFX payloads.
        NetworkUtils.registerS2CPayload(BerettaLowVoidLaserPayload.TYPE, BerettaLowVoidLaserPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("beretta_low_void_laser", packet, ctx, BerettaLowVoidLaserPayload::handle));
        // Beretta weapon effects use "beretta_" keys and class names without Vfx.
        // "beretta_orb_cascade" is gated here.
        NetworkUtils.registerS2CPayload(BerettaOrbCascadePayload.TYPE, BerettaOrbCascadePayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("beretta_orb_cascade", packet, ctx, BerettaOrbCascadePayload::handle));
        // "beretta_darkness_cannon" is gated. Each Beretta payload has its own codec, so their
        // fields are decoded independently.
        NetworkUtils.registerS2CPayload(BerettaDarknessCannonPayload.TYPE, BerettaDarknessCannonPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("beretta_darkness_cannon", packet, ctx, BerettaDarknessCannonPayload::handle));
        // "beretta_mineral_eruption" is gated under its snake-case key.
        NetworkUtils.registerS2CPayload(BerettaMineralEruptionPayload.TYPE, BerettaMineralEruptionPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("beretta_mineral_eruption", packet, ctx, BerettaMineralEruptionPayload::handle));
        // "beretta_reversed_cross" is gated, with handle passed by reference for the gate to call.
        NetworkUtils.registerS2CPayload(BerettaReversedCrossPayload.TYPE, BerettaReversedCrossPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("beretta_reversed_cross", packet, ctx, BerettaReversedCrossPayload::handle));
        // "beretta_chaos_rings" is gated. It is distinct from "beretta_chaos_core_exposure" at the
        // end of the block.
        NetworkUtils.registerS2CPayload(BerettaChaosRingsPayload.TYPE, BerettaChaosRingsPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("beretta_chaos_rings", packet, ctx, BerettaChaosRingsPayload::handle));
        // "beretta_machina_grid" is gated in the same form.
        NetworkUtils.registerS2CPayload(BerettaMachinaGridPayload.TYPE, BerettaMachinaGridPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("beretta_machina_grid", packet, ctx, BerettaMachinaGridPayload::handle));
        // "beretta_inverted_fusion" is gated.
        NetworkUtils.registerS2CPayload(BerettaInvertedFusionPayload.TYPE, BerettaInvertedFusionPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("beretta_inverted_fusion", packet, ctx, BerettaInvertedFusionPayload::handle));
        // "beretta_abyssal_gear_sweep" is gated. It shares no key with the unrelated
        // "gearshift_blue_trail" entry.
        NetworkUtils.registerS2CPayload(BerettaAbyssalGearSweepPayload.TYPE, BerettaAbyssalGearSweepPayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("beretta_abyssal_gear_sweep", packet, ctx, BerettaAbyssalGearSweepPayload::handle));
        // Final registration. Any new payload must be added to this method, with a unique literal
        // key if it goes through the gate, or it will have no handler at runtime.
        NetworkUtils.registerS2CPayload(BerettaChaosCoreExposurePayload.TYPE, BerettaChaosCoreExposurePayload.STREAM_CODEC,
                (packet, ctx) -> ClientVfxPacketGate.run("beretta_chaos_core_exposure", packet, ctx, BerettaChaosCoreExposurePayload::handle));
    }
}
