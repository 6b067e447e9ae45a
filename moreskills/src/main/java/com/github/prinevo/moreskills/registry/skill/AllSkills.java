/*
 * Registers skills in ManasCore's shared skill registry, each under tensuramoreskills:<id> and
 * built from its class's no-argument constructor. Each public field is the handle other code uses
 * to reach its skill through get(). The registrations run as the static fields initialize, top to
 * bottom, the first time the class is touched. init() has an empty body, and calling it forces
 * that from startup. ShadeSkills uses the same registry and namespace, so both classes draw their
 * ids from one key space.
 */
package com.github.prinevo.moreskills.registry.skill;

import com.github.prinevo.moreskills.ability.skill.extra.MorphSkill;
import com.github.prinevo.moreskills.ability.skill.extra.PurifierSkill;
import com.github.prinevo.moreskills.ability.skill.intrinsic.AntiSymbioteSkill;
import com.github.prinevo.moreskills.ability.skill.intrinsic.BlackCommunionSkill;
import com.github.prinevo.moreskills.ability.skill.intrinsic.BloodArtsSkill;
import com.github.prinevo.moreskills.ability.skill.intrinsic.SymbioteSkill;
import com.github.prinevo.moreskills.ability.skill.ultimate.AbhothLordOfPestilenceSkill;
import com.github.prinevo.moreskills.ability.skill.ultimate.AquilarLordOfSpacetimeSkill;
import com.github.prinevo.moreskills.ability.skill.ultimate.ArthurOnceAndFutureKingSkill;
import com.github.prinevo.moreskills.ability.skill.ultimate.AvalonGodOfEternalKingdomSkill;
import com.github.prinevo.moreskills.ability.skill.ultimate.AxiomLordOfReflectedJudgment;
import com.github.prinevo.moreskills.ability.skill.ultimate.CaedrosGodOfConquestSkill;
import com.github.prinevo.moreskills.ability.skill.ultimate.DivineGeneralMahoragaSkill;
import com.github.prinevo.moreskills.ability.skill.ultimate.EwigkeitSkill;
import com.github.prinevo.moreskills.ability.skill.ultimate.ElfariaTheHallowedIcemaidenSkill;
import com.github.prinevo.moreskills.ability.skill.ultimate.KronairosLordOfTheEndlessSkill;
import com.github.prinevo.moreskills.ability.skill.ultimate.MammonCasinoUltimateSkill;
import com.github.prinevo.moreskills.ability.skill.ultimate.MichaelAngelOfLocksSkill;
import com.github.prinevo.moreskills.ability.skill.ultimate.PainLordOfSixPathsSkill;
import com.github.prinevo.moreskills.ability.skill.ultimate.SchwiExMachinaSkill;
import com.github.prinevo.moreskills.ability.skill.ultimate.TrueAuthorityOfGreedSkill;
import com.github.prinevo.moreskills.ability.skill.ultimate.VanirLordOfHellfireSkill;
import com.github.prinevo.moreskills.ability.skill.ultimate.VanitasKingOfInjusticeSkill;
import com.github.prinevo.moreskills.ability.skill.ultimate.WitchOfEnvySatellaSkill;
import com.github.prinevo.moreskills.ability.skill.ultimate.WitchOfVainglorySkill;
import com.github.prinevo.moreskills.ability.skill.unique.AdaptabilitySkill;
import com.github.prinevo.moreskills.ability.skill.unique.AlbisVinaSkill;
import com.github.prinevo.moreskills.ability.skill.unique.AquilarSkill;
import com.github.prinevo.moreskills.ability.skill.unique.AuthorityOfGreedSkill;
import com.github.prinevo.moreskills.ability.skill.unique.BoogieWoogieSkill;
import com.github.prinevo.moreskills.ability.skill.unique.ChosenKingSkill;
import com.github.prinevo.moreskills.ability.skill.unique.DomainOfNegationSkill;
import com.github.prinevo.moreskills.ability.skill.unique.ExploiterSkill;
import com.github.prinevo.moreskills.ability.skill.unique.FungusInfectionSkill;
import com.github.prinevo.moreskills.ability.skill.unique.GeneEditorSkill;
import com.github.prinevo.moreskills.ability.skill.unique.GodlyScientistSkill;
import com.github.prinevo.moreskills.ability.skill.unique.GodlySmitherySkill;
import com.github.prinevo.moreskills.ability.skill.unique.GreenThumbSkill;
import com.github.prinevo.moreskills.ability.skill.unique.HellfireSkill;
import com.github.prinevo.moreskills.ability.skill.unique.IWantToBeJustLikeYouSkill;
import com.github.prinevo.moreskills.ability.skill.unique.MitamaFaithSkill;
import com.github.prinevo.moreskills.ability.skill.unique.NirvanaSkill;
import com.github.prinevo.moreskills.ability.skill.unique.ParasiteSkill;
import com.github.prinevo.moreskills.ability.skill.unique.PendragonSkill;
import com.github.prinevo.moreskills.ability.skill.unique.SatellaSkill;
import com.github.prinevo.moreskills.ability.skill.unique.VoidArchiveSkill;

import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public class AllSkills {

    /**
     * The id string, not the field or class name, becomes the registry key: boogie_woogie gives
     * tensuramoreskills:boogie_woogie. Renaming the field or class keeps the key, while changing
     * the string makes a new key. ResourceLocation accepts only lowercase letters, digits and _ -
     * . / in the path, so an id with other characters throws when the class initializes.
     */
    public static final RegistrySupplier<BoogieWoogieSkill> BOOGIE_WOOGIE = register("boogie_woogie", BoogieWoogieSkill::new);
    public static final RegistrySupplier<DomainOfNegationSkill> DOMAIN_OF_NEGATION = register("domain_of_negation", DomainOfNegationSkill::new);
    public static final RegistrySupplier<AdaptabilitySkill> ADAPTABILITY = register("adaptability", AdaptabilitySkill::new);
    public static final RegistrySupplier<FungusInfectionSkill> FUNGUS_INFECTION = register("fungus_infection",FungusInfectionSkill::new);
    /**
     * Most fields here keep the concrete skill class as their type, so get() returns that class
     * directly with no cast.
     */
    public static final RegistrySupplier<MichaelAngelOfLocksSkill> MICHAEL_ANGEL_OF_LOCKS = register("michael_angel_of_locks", MichaelAngelOfLocksSkill::new);
    public static final RegistrySupplier<GreenThumbSkill> GREEN_THUMB = register("green_thumb", GreenThumbSkill::new);
    public static final RegistrySupplier<WitchOfEnvySatellaSkill> WITCH_OF_ENVY_SATELLA = register("witch_of_envy_satella", WitchOfEnvySatellaSkill::new);
    public static final RegistrySupplier<GodlyScientistSkill> GODLY_SCIENTIST = register("godly_scientist", GodlyScientistSkill::new);
    public static final RegistrySupplier<GodlySmitherySkill> GODLY_SMITHERY = register("godly_smithery", GodlySmitherySkill::new);
    /**
     * SATELLA and WITCH_OF_ENVY_SATELLA are separate entries with their own ids and classes, and
     * nothing in this registration ties one to the other.
     */
    public static final RegistrySupplier<SatellaSkill> SATELLA = register("satella", SatellaSkill::new);
    public static final RegistrySupplier<CaedrosGodOfConquestSkill> CAEDROS_GOD_OF_CONQUEST = register("caedros_god_of_conquest", CaedrosGodOfConquestSkill::new);
    public static final RegistrySupplier<TrueAuthorityOfGreedSkill> TRUE_AUTHORITY_OF_GREED = register("true_authority_of_greed", TrueAuthorityOfGreedSkill::new);
    public static final RegistrySupplier<IWantToBeJustLikeYouSkill> I_WANT_TO_BE_JUST_LIKE_YOU = register("i_want_to_be_just_like_you", IWantToBeJustLikeYouSkill::new);
    public static final RegistrySupplier<PurifierSkill> PURIFIER = register("purifier", PurifierSkill::new);
    public static final RegistrySupplier<NirvanaSkill> NIRVANA = register("nirvana", NirvanaSkill::new);
    public static final RegistrySupplier<AbhothLordOfPestilenceSkill> ABHOTH_LORD_OF_PESTILENCE = register("abhoth_lord_of_pestilence", AbhothLordOfPestilenceSkill::new);
    public static final RegistrySupplier<GeneEditorSkill> GENE_EDITOR = register("gene_editor", GeneEditorSkill::new);
    public static final RegistrySupplier<ExploiterSkill> EXPLOITER = register("exploiter", ExploiterSkill::new);
    /**
     * The id parasite is also used by MoreskillsRaces.PARASITE, but that one goes into
     * RaceRegistry.RACES, so the two keys live in different registries and do not collide.
     */
    public static final RegistrySupplier<ParasiteSkill> PARASITE = register("parasite", ParasiteSkill::new);
    public static final RegistrySupplier<SymbioteSkill> SYMBIOTE = register("symbiote", SymbioteSkill::new);
    public static final RegistrySupplier<AntiSymbioteSkill> ANTI_SYMBIOTE = register("anti_symbiote", AntiSymbioteSkill::new);
    public static final RegistrySupplier<PainLordOfSixPathsSkill> PAIN_LORD_OF_SIX_PATHS = register("pain_lord_of_six_paths", PainLordOfSixPathsSkill::new);
    public static final RegistrySupplier<WitchOfVainglorySkill> WITCH_OF_VAINGLORY = register("witch_of_vainglory", WitchOfVainglorySkill::new);
    public static final RegistrySupplier<MitamaFaithSkill> MITAMA_FAITH = register("mitama_faith", MitamaFaithSkill::new);
    public static final RegistrySupplier<ElfariaTheHallowedIcemaidenSkill> ELFARIA_THE_HALLOWED_ICEMAIDEN = register("elfaria_the_hallowed_icemaiden", ElfariaTheHallowedIcemaidenSkill::new);
    public static final RegistrySupplier<SchwiExMachinaSkill> SCHWI_EX_MACHINA = register("schwi_ex_machina", SchwiExMachinaSkill::new);
    public static final RegistrySupplier<KronairosLordOfTheEndlessSkill> KRONAIROS_LORD_OF_THE_ENDLESS = register("kronairos_lord_of_the_endless", KronairosLordOfTheEndlessSkill::new);
    /**
     * Declared as RegistrySupplier<ManasSkill>, so E in register is inferred as ManasSkill and
     * VoidArchiveSkill::new is accepted as a Supplier<ManasSkill>. As a result, get() yields only
     * the ManasSkill type.
     */
    public static final RegistrySupplier<ManasSkill> VOID_ARCHIVE = register("void_archive", VoidArchiveSkill::new);
    public static final RegistrySupplier<ManasSkill> DIVINE_GENERAL_MAHORAGA = register("divine_general_mahoraga", DivineGeneralMahoragaSkill::new);
    public static final RegistrySupplier<AxiomLordOfReflectedJudgment> AXIOM_LORD_OF_REFLECTED_JUDGMENT = register("axiom_lord_of_reflected_judgment", AxiomLordOfReflectedJudgment::new);
    /**
     * AUTHORITY_OF_GREED is a distinct key from TRUE_AUTHORITY_OF_GREED above. The two ids differ
     * only by the true_ prefix, so mixing them up selects the other skill rather than failing.
     */
    public static final RegistrySupplier<AuthorityOfGreedSkill> AUTHORITY_OF_GREED = register("authority_of_greed", AuthorityOfGreedSkill::new);
    public static final RegistrySupplier<AlbisVinaSkill> ALBIS_VINA = register("albis_vina", AlbisVinaSkill::new);
    /**
     * The field and the id drop the Ultimate word found in the class name, and the key is
     * tensuramoreskills:mammon_casino.
     */
    public static final RegistrySupplier<MammonCasinoUltimateSkill> MAMMON_CASINO = register("mammon_casino", MammonCasinoUltimateSkill::new);
    /**
     * The package of the skill class (unique, ultimate, intrinsic, extra) plays no part in
     * registration: every entry goes to the same registry with the same namespace.
     */
    public static final RegistrySupplier<BloodArtsSkill> BLOOD_ARTS = register("blood_arts", BloodArtsSkill::new);
    public static final RegistrySupplier<MorphSkill> MORPH = register("morph", MorphSkill::new);
    public static final RegistrySupplier<BlackCommunionSkill> BLACK_COMMUNION = register("black_communion", BlackCommunionSkill::new);
    /**
     * Typed as ManasSkill like VOID_ARCHIVE: their callers cast get() to the class they need.
     */
    public static final RegistrySupplier<ManasSkill> AQUILAR = register("aquilar", AquilarSkill::new);
    /**
     * AQUILAR and AQUILAR_LORD_OF_SPACETIME are separate keys, and the same holds for HELLFIRE and
     * VANIR_LORD_OF_HELLFIRE below.
     */
    public static final RegistrySupplier<ManasSkill> AQUILAR_LORD_OF_SPACETIME = register("aquilar_lord_of_spacetime", AquilarLordOfSpacetimeSkill::new);
    public static final RegistrySupplier<ManasSkill> HELLFIRE = register("hellfire", HellfireSkill::new);
    public static final RegistrySupplier<ManasSkill> VANIR_LORD_OF_HELLFIRE = register("vanir_lord_of_hellfire", VanirLordOfHellfireSkill::new);
    public static final RegistrySupplier<ManasSkill> VANITAS_KING_OF_INJUSTICE = register("vanitas_king_of_injustice", VanitasKingOfInjusticeSkill::new);
    /**
     * PENDRAGON, CHOSEN_KING, ARTHUR_ONCE_AND_FUTURE_KING and AVALON_GOD_OF_ETERNAL_KINGDOM are
     * four separate entries. Their order here only sets the order in which register is called.
     */
    public static final RegistrySupplier<ManasSkill> PENDRAGON = register("pendragon", PendragonSkill::new);
    public static final RegistrySupplier<ManasSkill> CHOSEN_KING = register("chosen_king", ChosenKingSkill::new);
    public static final RegistrySupplier<ManasSkill> ARTHUR_ONCE_AND_FUTURE_KING = register("arthur_once_and_future_king", ArthurOnceAndFutureKingSkill::new);
    public static final RegistrySupplier<ManasSkill> AVALON_GOD_OF_ETERNAL_KINGDOM = register("avalon_god_of_eternal_kingdom", AvalonGodOfEternalKingdomSkill::new);
    /**
     * New fields can go anywhere in this list, as long as their id is not already used here or in
     * ShadeSkills, since both feed the same registry under the same namespace.
     */
    public static final RegistrySupplier<ManasSkill> EWIGKEIT = register("ewigkeit", EwigkeitSkill::new);


    /**
     * Builds the key from the fixed namespace and the id, hands the supplier to
     * SkillRegistry.SKILLS unchanged, and returns the RegistrySupplier typed to E, which the
     * field's declared type decides. A throw from building the key or from the registry surfaces
     * during static initialization of AllSkills. The class then fails to initialize, so every
     * later use of any of its fields fails, not just the bad one.
     */
    private static <E extends ManasSkill> RegistrySupplier<E> register(String id, Supplier<E> skill) {
        return SkillRegistry.SKILLS.register(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", id), skill);
    }

    /**
     * Calling this initializes the class, which runs every register call above once. Until that
     * call, or another first access to the class, none of these skills is registered.
     */
    public static void init() {
    }

}
