/*
 * Registers five more skills into the same ManasCore skill registry and tensuramoreskills
 * namespace as AllSkills. Each field keeps its concrete class, so get() needs no cast.
 * Registration runs when the class initializes, which calling the empty init() triggers.
 */
package com.github.prinevo.moreskills.registry.skill;

import com.github.prinevo.moreskills.ability.skill.shades.AsmodaySkill;
import com.github.prinevo.moreskills.ability.skill.shades.IstarothSkill;
import com.github.prinevo.moreskills.ability.skill.shades.NaberiusSkill;
import com.github.prinevo.moreskills.ability.skill.shades.PhainonSkill;
import com.github.prinevo.moreskills.ability.skill.shades.RonovaSkill;

import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public class ShadeSkills {

    public static final RegistrySupplier<RonovaSkill> RONOVA = register("ronova", RonovaSkill::new);
    public static final RegistrySupplier<NaberiusSkill> NABERIUS = register("naberius", NaberiusSkill::new);
    public static final RegistrySupplier<IstarothSkill> ISTAROTH = register("istaroth", IstarothSkill::new);
    public static final RegistrySupplier<AsmodaySkill> ASMODAY = register("asmoday", AsmodaySkill::new);
    public static final RegistrySupplier<PhainonSkill> PHAINON = register("phainon", PhainonSkill::new);

    /**
     * Same body as AllSkills.register. The two copies must keep the same namespace string, or
     * these skills would land under a different key prefix.
     */
    private static <E extends ManasSkill> RegistrySupplier<E> register(String id, Supplier<E> skill) {
        return SkillRegistry.SKILLS.register(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", id), skill);
    }

    public static void init() {
    }

}
