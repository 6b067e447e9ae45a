/*
 * Resolves client visual-effect identifiers from either short snake_case ids or Java class names.
 * ALL holds the known ids in declaration order, ALL_SET backs membership checks, and CLASS_TO_ID
 * maps simple class names to ids. normalize tries the class-name table first, then falls back to
 * lowercasing and punctuation folding checked against ALL_SET. idForClassName uses only the table,
 * and exists accepts only an exact id. All state is built once during class initialization and
 * never changes afterwards, so the static methods need no setup call.
 */
package com.github.prinevo.moreskills.client.fx;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ClientVfxIds {
    /**
     * Canonical id list, lowercase with underscores; List.of makes it unmodifiable and rejects
     * null entries, and callers iterating ALL see this declaration order.
     */
    public static final List<String> ALL = List.of(
            "albis_vina",
            "asmoday_black_hole",
            "asmoday_falling_cube",
            "asmoday_prison_realm",
            "asmoday_space",
            "asmoday_spatial_absorption",
            "asmoday_spatial_cube",
            "avalon_novari_phase",
            "axis_judgment",
            "arthur_true_excalibur",
            "arthur_holy_order",
            "arthur_light_domination",
            "arthur_holy_disintegration",
            "arthur_holy_aura",
            "arthur_kings_battle",
            "arthur_promised_victory",
            "avalon_divine_excalibur",
            "avalon_kingdom",
            "avalon_law_sanctuary",
            "avalon_law_sacred_purity",
            "avalon_law_endless_reservoir",
            "avalon_law_silent_throne",
            "avalon_law_crushing_heaven",
            "avalon_law_closed_prison",
            "avalon_law_reversed_providence",
            "avalon_law_severed_existence",
            "avalon_sovereign_judgement",
            "avalon_sovereign_heavens_fall",
            "avalon_sovereign_sanctuary",
            "avalon_divine_disintegration",
            "avalon_eternal_victory",
            "avalon_holy_aura",
            "avalon_round_table",
            "avalon_dimension",
            "beretta_abyssal_gear_sweep",
            "beretta_chaos_core_exposure",
            "beretta_chaos_rings",
            "beretta_darkness_cannon",
            "beretta_inverted_fusion",
            "beretta_low_void_laser",
            "beretta_machina_grid",
            "beretta_mineral_eruption",
            "beretta_orb_cascade",
            "beretta_reversed_cross",
            "black_blood_domain_fog",
            "black_communion",
            "chrono_judgement_clock",
            "elfaria_albis_ice_sheet",
            "elfaria_ares_weiss_bloom",
            "elfaria_fruzel_cardeneia",
            "elfaria_glacial_last_albis",
            "elfaria_icemaiden",
            "elfaria_myrdas_fridolet",
            "elfaria_oplce_shine",
            "elfaria_passive_ice_steps",
            "elfaria_stellas_natea",
            "elfaria_vfx_helper",
            "elfaria_vfx_vertex_helper",
            "exploiter_xray_hook",
            "feldway_avatar_beam",
            "feldway_awakening_block_storm",
            "feldway_awakening_camera_shake",
            "feldway_awakening_coronation_beam",
            "feldway_awakening_shader",
            "feldway_reward_client_fx",
            "full_cowl_lightning",
            "gearshift_blue_trail",
            "imperial_halo_shot",
            "istaroth_camera_shake",
            "istaroth_doom_tornado",
            "istaroth_gray_shader",
            "istaroth_screen_fx",
            "i_want_limbo",
            "michael_aura",
            "michael_halberd_shot",
            "michael_jerez",
            "michael_keter",
            "michael_lataib_barrage",
            "michael_segva",
            "michael_shifuru_meteor",
            "michael_vfx",
            "mitama_atomic_edict",
            "mitama_divine_beams",
            "novari_black_white",
            "pain_planetary_devastation",
            "pain_six_paths",
            "phainon_acquirement",
            "ronova_finality",
            "satella",
            "seraphic_guillotine",
            "witch_of_envy_satella");

    /**
     * Hash-set view of ALL for constant-time lookups in normalize and exists; it must be declared
     * after ALL because static initializers run top to bottom and ALL would still be null here
     * otherwise.
     */
    private static final Set<String> ALL_SET = Set.copyOf(ALL);
    /**
     * Keys are case-sensitive simple class names with no package or nested-class suffix, matching
     * what simpleName produces; built by createClassMap during class initialization.
     */
    private static final Map<String, String> CLASS_TO_ID = createClassMap();

    private ClientVfxIds() {
    }

    /**
     * Returns the canonical id for loose input, or null when nothing matches; null, empty and
     * all-whitespace input return null before any lookup.
     */
    public static String normalize(String value) {
        if (value == null) {
            return null;
        }
        // Surrounding whitespace is dropped first, so " satella " is treated as "satella".
        String id = value.trim();
        if (id.isEmpty()) {
            return null;
        }
        // Class-name lookup comes first, and its result is returned without consulting ALL_SET.
        // For example "com.github.x.MichaelAuraVfxClient$1" reduces to "MichaelAuraVfxClient" and
        // yields "michael_aura".
        String mapped = CLASS_TO_ID.get(simpleName(id));
        if (mapped != null) {
            return mapped;
        }
        // Locale.ROOT keeps the lowercasing independent of the default locale's case rules, and
        // '-' and '.' fold into '_'. For "Michael.Aura" the class lookup sees only "Aura" and
        // misses, but this step gives "michael_aura", which is in ALL_SET and is returned;
        // anything outside the set yields null.
        String normalized = id.toLowerCase(Locale.ROOT).replace('-', '_').replace('.', '_');
        return ALL_SET.contains(normalized) ? normalized : null;
    }

    /**
     * Goes through simpleName and CLASS_TO_ID only, with no trimming, case folding or fallback to
     * id spelling; an unknown name or null returns null.
     */
    public static String idForClassName(String className) {
        if (className == null) {
            return null;
        }
        return CLASS_TO_ID.get(simpleName(className));
    }

    /**
     * Exact membership test with no trimming, case folding or class-name resolution, so "Satella"
     * returns false while "satella" returns true; null returns false.
     */
    public static boolean exists(String id) {
        return id != null && ALL_SET.contains(id);
    }

    /**
     * Reduces a nested, slash-separated or dotted class name to its outer simple name. The '$' cut
     * uses the first '$' and runs before the separator cuts, so
     * "com/github/x/AxisJudgmentClient$Inner$1" becomes "com/github/x/AxisJudgmentClient" and then
     * "AxisJudgmentClient".
     */
    private static String simpleName(String className) {
        int dollar = className.indexOf('$');
        if (dollar >= 0) {
            className = className.substring(0, dollar);
        }
        // The slash form covers internal names such as "a/b/C"; taking the last separator keeps
        // only the final segment.
        int slash = className.lastIndexOf('/');
        if (slash >= 0) {
            className = className.substring(slash + 1);
        }
        // The dot form covers ordinary qualified names; a name with no separators, such as a plain
        // id, passes through unchanged.
        int dot = className.lastIndexOf('.');
        if (dot >= 0) {
            className = className.substring(dot + 1);
        }
        return className;
    }

    /**
     * A repeated class name would overwrite its earlier entry in the LinkedHashMap, so each key
     * ends with the last id given for it.
     */
    private static Map<String, String> createClassMap() {
        Map<String, String> map = new LinkedHashMap<>();
        put(map, "AlbisVinaVfxClient", "albis_vina");
        put(map, "AsmodayBlackHoleClient", "asmoday_black_hole");
        put(map, "AsmodayFallingCubeClient", "asmoday_falling_cube");
        put(map, "AsmodayPrisonRealmClient", "asmoday_prison_realm");
        put(map, "AsmodaySpaceClient", "asmoday_space");
        put(map, "AsmodaySpatialAbsorptionClient", "asmoday_spatial_absorption");
        put(map, "AsmodaySpatialCubeClient", "asmoday_spatial_cube");
        put(map, "AvalonNovariPhaseVfxClient", "avalon_novari_phase");
        put(map, "AxisJudgmentClient", "axis_judgment");
        put(map, "BerettaAbyssalGearSweepVfxClient", "beretta_abyssal_gear_sweep");
        put(map, "BerettaChaosCoreExposureVfxClient", "beretta_chaos_core_exposure");
        put(map, "BerettaChaosRingsVfxClient", "beretta_chaos_rings");
        put(map, "BerettaDarknessCannonVfxClient", "beretta_darkness_cannon");
        put(map, "BerettaInvertedFusionVfxClient", "beretta_inverted_fusion");
        put(map, "BerettaLowVoidLaserVfxClient", "beretta_low_void_laser");
        put(map, "BerettaMachinaGridVfxClient", "beretta_machina_grid");
        put(map, "BerettaMineralEruptionVfxClient", "beretta_mineral_eruption");
        put(map, "BerettaOrbCascadeVfxClient", "beretta_orb_cascade");
        put(map, "BerettaReversedCrossVfxClient", "beretta_reversed_cross");
        put(map, "BlackBloodDomainFogHandler", "black_blood_domain_fog");
        put(map, "BlackCommunionVfxClient", "black_communion");
        put(map, "ChronoJudgementClockClient", "chrono_judgement_clock");
        put(map, "ElfariaAlbisIceSheetRenderer", "elfaria_albis_ice_sheet");
        put(map, "ElfariaAresWeissBloomVfxClient", "elfaria_ares_weiss_bloom");
        put(map, "ElfariaFruzelCardeneiaVfxClient", "elfaria_fruzel_cardeneia");
        put(map, "ElfariaGlacialLastAlbisVfxClient", "elfaria_glacial_last_albis");
        put(map, "ElfariaIcemaidenVfxClient", "elfaria_icemaiden");
        put(map, "ElfariaMyrdasFridoletVfxClient", "elfaria_myrdas_fridolet");
        put(map, "ElfariaOplceShineVfxClient", "elfaria_oplce_shine");
        put(map, "ElfariaPassiveIceStepsVfxClient", "elfaria_passive_ice_steps");
        put(map, "ElfariaStellasNateaVfxClient", "elfaria_stellas_natea");
        put(map, "ElfariaVfxHelper", "elfaria_vfx_helper");
        put(map, "ElfariaVfxVertexHelper", "elfaria_vfx_vertex_helper");
        put(map, "ExploiterClientXrayHook", "exploiter_xray_hook");
        put(map, "FeldwayAvatarBeamClient", "feldway_avatar_beam");
        put(map, "FeldwayAwakeningBlockStorm", "feldway_awakening_block_storm");
        put(map, "FeldwayAwakeningCameraShake", "feldway_awakening_camera_shake");
        put(map, "FeldwayAwakeningCoronationBeam", "feldway_awakening_coronation_beam");
        put(map, "FeldwayAwakeningShader", "feldway_awakening_shader");
        put(map, "FeldwayRewardClientFx", "feldway_reward_client_fx");
        put(map, "FullCowlLightningClient", "full_cowl_lightning");
        put(map, "GearshiftBlueTrailClient", "gearshift_blue_trail");
        put(map, "ImperialHaloShotClient", "imperial_halo_shot");
        put(map, "IstarothClientCameraShake", "istaroth_camera_shake");
        put(map, "IstarothClientDoomTornado", "istaroth_doom_tornado");
        put(map, "IstarothGrayShader", "istaroth_gray_shader");
        put(map, "IstarothScreenFx", "istaroth_screen_fx");
        put(map, "IWantLimboClient", "i_want_limbo");
        put(map, "MichaelAuraVfxClient", "michael_aura");
        put(map, "MichaelHalberdShotVfxClient", "michael_halberd_shot");
        put(map, "MichaelJerezVfxClient", "michael_jerez");
        put(map, "MichaelKeterVfxClient", "michael_keter");
        put(map, "MichaelLataibBarrageVfxClient", "michael_lataib_barrage");
        put(map, "MichaelSegvaVfxClient", "michael_segva");
        put(map, "MichaelShifuruMeteorVfxClient", "michael_shifuru_meteor");
        put(map, "MichaelVfxClients", "michael_vfx");
        put(map, "MitamaAtomicEdictVfxClient", "mitama_atomic_edict");
        put(map, "MitamaDivineBeamsClient", "mitama_divine_beams");
        put(map, "NovariBlackWhiteVfxClient", "novari_black_white");
        put(map, "PainPlanetaryDevastationClient", "pain_planetary_devastation");
        put(map, "PainSixPathsVfxClient", "pain_six_paths");
        put(map, "PhainonAcquirementVfxClient", "phainon_acquirement");
        put(map, "RonovaFinalityVfxClient", "ronova_finality");
        put(map, "SatellaVfxClient", "satella");
        put(map, "SeraphicGuillotineClient", "seraphic_guillotine");
        put(map, "WitchOfEnvySatellaVfxClient", "witch_of_envy_satella");
        put(map, "ArthurTrueExcaliburVfxClient", "arthur_true_excalibur");
        put(map, "ArthurHolyOrderVfxClient", "arthur_holy_order");
        put(map, "ArthurLightDominationVfxClient", "arthur_light_domination");
        put(map, "ArthurHolyDisintegrationVfxClient", "arthur_holy_disintegration");
        put(map, "ArthurHolyAuraVfxClient", "arthur_holy_aura");
        put(map, "ArthurKingsBattleVfxClient", "arthur_kings_battle");
        put(map, "ArthurPromisedVictoryVfxClient", "arthur_promised_victory");
        put(map, "AvalonDivineExcaliburVfxClient", "avalon_divine_excalibur");
        put(map, "AvalonKingdomVfxClient", "avalon_kingdom");
        put(map, "AvalonLawSanctuaryVfxClient", "avalon_law_sanctuary");
        put(map, "AvalonLawSacredPurityVfxClient", "avalon_law_sacred_purity");
        put(map, "AvalonLawEndlessReservoirVfxClient", "avalon_law_endless_reservoir");
        put(map, "AvalonLawSilentThroneVfxClient", "avalon_law_silent_throne");
        put(map, "AvalonLawCrushingHeavenVfxClient", "avalon_law_crushing_heaven");
        put(map, "AvalonLawClosedPrisonVfxClient", "avalon_law_closed_prison");
        put(map, "AvalonLawReversedProvidenceVfxClient", "avalon_law_reversed_providence");
        put(map, "AvalonLawSeveredExistenceVfxClient", "avalon_law_severed_existence");
        put(map, "AvalonSovereignJudgementVfxClient", "avalon_sovereign_judgement");
        put(map, "AvalonSovereignHeavensFallVfxClient", "avalon_sovereign_heavens_fall");
        put(map, "AvalonSovereignSanctuaryVfxClient", "avalon_sovereign_sanctuary");
        put(map, "AvalonDivineDisintegrationVfxClient", "avalon_divine_disintegration");
        put(map, "AvalonEternalVictoryVfxClient", "avalon_eternal_victory");
        put(map, "AvalonHolyAuraVfxClient", "avalon_holy_aura");
        put(map, "AvalonRoundTableVfxClient", "avalon_round_table");
        put(map, "AvalonDimensionVfxClient", "avalon_dimension");
        // Map.copyOf yields an unmodifiable map that rejects null keys and values; only get is
        // used on it, so its unspecified iteration order has no effect here.
        return Map.copyOf(map);
    }

    /**
     * Plain Map.put with no validation; the id is not checked against ALL here.
     */
    private static void put(Map<String, String> map, String className, String id) {
        map.put(className, id);
    }
}
