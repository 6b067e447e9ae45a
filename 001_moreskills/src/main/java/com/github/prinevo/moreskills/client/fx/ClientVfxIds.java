/*
 * Maps loose effect identifiers onto a fixed catalogue of client visual-effect ids and answers
 * membership questions about it. ALL is the canonical list, ALL_SET mirrors it for constant-time
 * lookups, and CLASS_TO_ID links the simple names of effect classes to those ids. normalize tries
 * the class-name table first and only then a textual rewrite checked against ALL_SET, so both
 * "MichaelAuraVfxClient" and "Michael-Aura" resolve to "michael_aura". Everything is built in
 * static initializers and is immutable afterwards, so the lookups need no setup call.
 */
package com.github.prinevo.moreskills.client.fx;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ClientVfxIds {
    /**
     * Canonical snake_case ids: normalize and exists only accept or return strings found here, and
     * the local override loader drops saved keys that are not in it.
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
            "witch_of_envy_satella"
    );

    /**
     * Must stay below ALL because static fields initialize in textual order; read before ALL is
     * assigned, it would pass null to Set.copyOf and fail with a NullPointerException.
     */
    private static final Set<String> ALL_SET = Set.copyOf(ALL);
    /**
     * Keyed by bare simple class name, so every lookup first goes through simpleName; package and
     * nested-class parts would never match directly.
     */
    private static final Map<String, String> CLASS_TO_ID = createClassMap();

    private ClientVfxIds() {
    }

    /**
     * Returns a canonical id or null, and null, blank and unrecognised input all give null.
     * Example: " com.github.prinevo.moreskills.client.fx.SatellaVfxClient$1 " is trimmed, reduced
     * to "SatellaVfxClient" and mapped to "satella"; "Pain-Six.Paths" misses the class table,
     * becomes "pain_six_paths" and is found in ALL_SET.
     */
    public static String normalize(String value) {
        if (value == null) {
            return null;
        }

        String id = value.trim();
        if (id.isEmpty()) {
            return null;
        }

        // The class table is tried first, but simpleName keeps only the text after the last dot,
        // so a dotted id like "michael.aura" reduces to "aura", misses here, and is still caught
        // by the rewrite below.
        String mapped = CLASS_TO_ID.get(simpleName(id));
        if (mapped != null) {
            return mapped;
        }

        // Locale.ROOT keeps the lower-casing independent of the default locale; only hyphens and
        // dots become underscores, so other characters stay as they are and "michael aura" remains
        // unmatched.
        String normalized = id.toLowerCase(Locale.ROOT).replace('-', '_').replace('.', '_');
        if (ALL_SET.contains(normalized)) {
            return normalized;
        }

        return null;
    }

    /**
     * Resolves through the class table only, with no textual fallback, so a plain id such as
     * "satella" returns null here even though normalize accepts it.
     */
    public static String idForClassName(String className) {
        if (className == null) {
            return null;
        }

        return CLASS_TO_ID.get(simpleName(className));
    }

    /**
     * Exact, case-sensitive membership with no normalisation: "satella" is true but "Satella" or
     * "satella " are false, so input must already be in canonical form.
     */
    public static boolean exists(String id) {
        return id != null && ALL_SET.contains(id);
    }

    // Strips inner-class suffix and any package prefix, in either binary or dotted form.
    private static String simpleName(String className) {
        // Cuts at the first '$' before looking for separators, so "com/github/x/Foo$Bar" becomes
        // "com/github/x/Foo" and then "Foo"; a name with no '$', '/' or '.' comes back unchanged.
        int dollar = className.indexOf('$');
        if (dollar >= 0) {
            className = className.substring(0, dollar);
        }

        // The slash step handles JVM internal names; the dot step still runs after it, so a mixed
        // "a/b.C" ends as "C".
        int slash = className.lastIndexOf('/');
        if (slash >= 0) {
            className = className.substring(slash + 1);
        }

        int dot = className.lastIndexOf('.');
        if (dot >= 0) {
            className = className.substring(dot + 1);
        }

        return className;
    }

    /**
     * A repeated class name would overwrite its earlier id, because put is a plain Map.put.
     * Map.copyOf freezes the table but does not keep the LinkedHashMap insertion order.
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
        return Map.copyOf(map);
    }

    private static void put(Map<String, String> map, String className, String id) {
        map.put(className, id);
    }
}
