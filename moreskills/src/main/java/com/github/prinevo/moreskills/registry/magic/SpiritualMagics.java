/*
 * Registers seven spiritual magic skills in the skill registry whose key SkillAPI supplies, under
 * the mod's namespace. Each constant is a RegistryObject, and its skill is built by the
 * constructor reference only when the register runs on the mod event bus. Reading one before that
 * point finds no value. register must therefore be called during mod setup before any of these
 * entries is used.
 */
package com.github.prinevo.moreskills.registry.magic;

import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.prinevo.moreskills.ability.skill.magic.spiritual.BlackHoleMagic;
import com.github.prinevo.moreskills.ability.skill.magic.spiritual.HighPressureShieldMagic;
import com.github.prinevo.moreskills.ability.skill.magic.spiritual.IncendiaryTrapMagic;
import com.github.prinevo.moreskills.ability.skill.magic.spiritual.QuakeStepMagic;
import com.github.prinevo.moreskills.ability.skill.magic.spiritual.RagingRadiationMagic;
import com.github.prinevo.moreskills.ability.skill.magic.spiritual.SheerColdMagic;
import com.github.prinevo.moreskills.ability.skill.magic.spiritual.SpatialSlasherMagic;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public class SpiritualMagics {
    /**
     * The strings passed below are paths under this namespace, so sheer_cold becomes the id
     * tensuramoreskills:sheer_cold.
     */
    public static final DeferredRegister<ManasSkill> magicRegistry =
            DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "tensuramoreskills");

    public static final RegistryObject<HighPressureShieldMagic> HIGH_PRESSURE_SHIELD =
            magicRegistry.register("high_pressure_shield", HighPressureShieldMagic::new);

    public static final RegistryObject<SheerColdMagic> SHEER_COLD =
            magicRegistry.register("sheer_cold", SheerColdMagic::new);

    public static final RegistryObject<SpatialSlasherMagic> SPATIAL_SLASHER =
            magicRegistry.register("spatial_slasher", SpatialSlasherMagic::new);

    public static final RegistryObject<RagingRadiationMagic> RAGING_RADIATION =
            magicRegistry.register("raging_radiation", RagingRadiationMagic::new);

    public static final RegistryObject<QuakeStepMagic> QUAKE_STEP =
            magicRegistry.register("quake_step", QuakeStepMagic::new);

    /**
     * The registry string, not the field name, is the id that is stored and looked up, so renaming
     * the string changes which skill existing data refers to.
     */
    public static final RegistryObject<BlackHoleMagic> BLACK_HOLE_MAGIC =
            magicRegistry.register("black_hole_magic", BlackHoleMagic::new);

    public static final RegistryObject<IncendiaryTrapMagic> INCENDIARY_TRAP =
            magicRegistry.register("incendiary_trap", IncendiaryTrapMagic::new);

    /**
     * Hooks the deferred register to the bus; without this call none of the seven skills is
     * created.
     */
    public static void register(IEventBus modEventBus) {
        magicRegistry.register(modEventBus);
    }

    /**
     * The private constructor leaves the class as a holder of static entries only.
     */
    private SpiritualMagics() {}
}
