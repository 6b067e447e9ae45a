// Stand-in for Tensura's SpiritualMagics (io.github.manasmods.tensura.registry.magic): the spiritual magics the mod names, registered under tensura:.
package io.github.manasmods.tensura.registry.magic;

import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/**
 * Each spiritual magic pairs one Element with a SpiritLevel of either MEDIUM or GREATER, fixed at
 * construction. Each goes through the same private helper into SkillRegistry.SKILLS. Changing an
 * element or level changes only the constructor arguments here, since nothing else in this class
 * reads them.
 */
public class SpiritualMagics {
    public static final RegistrySupplier<SpiritualMagic> ACID_RAIN = register("acid_rain", () -> new SpiritualMagic(Element.WATER, SpiritualMagic.SpiritLevel.MEDIUM));
    public static final RegistrySupplier<SpiritualMagic> BLIZZARD = register("blizzard", () -> new SpiritualMagic(Element.WATER, SpiritualMagic.SpiritLevel.GREATER));
    public static final RegistrySupplier<SpiritualMagic> CURSE = register("curse", () -> new SpiritualMagic(Element.DARKNESS, SpiritualMagic.SpiritLevel.MEDIUM));
    public static final RegistrySupplier<SpiritualMagic> CURSE_BIND = register("curse_bind", () -> new SpiritualMagic(Element.DARKNESS, SpiritualMagic.SpiritLevel.MEDIUM));
    public static final RegistrySupplier<SpiritualMagic> DARKNESS = register("darkness", () -> new SpiritualMagic(Element.DARKNESS, SpiritualMagic.SpiritLevel.MEDIUM));
    public static final RegistrySupplier<SpiritualMagic> DARKNESS_CANNON = register("darkness_cannon", () -> new SpiritualMagic(Element.DARKNESS, SpiritualMagic.SpiritLevel.MEDIUM));
    public static final RegistrySupplier<SpiritualMagic> DARK_CUBE = register("dark_cube", () -> new SpiritualMagic(Element.DARKNESS, SpiritualMagic.SpiritLevel.GREATER));
    public static final RegistrySupplier<SpiritualMagic> EARTH = register("earth", () -> new SpiritualMagic(Element.EARTH, SpiritualMagic.SpiritLevel.MEDIUM));
    public static final RegistrySupplier<SpiritualMagic> EARTH_SPIKES = register("earth_spikes", () -> new SpiritualMagic(Element.EARTH, SpiritualMagic.SpiritLevel.MEDIUM));
    public static final RegistrySupplier<SpiritualMagic> EARTH_STORM = register("earth_storm", () -> new SpiritualMagic(Element.EARTH, SpiritualMagic.SpiritLevel.GREATER));
    public static final RegistrySupplier<SpiritualMagic> ELECTRO_BLAST = register("electro_blast", () -> new SpiritualMagic(Element.WIND, SpiritualMagic.SpiritLevel.MEDIUM));
    public static final RegistrySupplier<SpiritualMagic> FIRE_BOLT = register("fire_bolt", () -> new SpiritualMagic(Element.FIRE, SpiritualMagic.SpiritLevel.MEDIUM));
    public static final RegistrySupplier<SpiritualMagic> HELLFIRE = register("hellfire", () -> new SpiritualMagic(Element.FIRE, SpiritualMagic.SpiritLevel.GREATER));
    public static final RegistrySupplier<SpiritualMagic> LIGHT = register("light", () -> new SpiritualMagic(Element.LIGHT, SpiritualMagic.SpiritLevel.MEDIUM));
    public static final RegistrySupplier<SpiritualMagic> LIGHTNING_LANCE = register("lightning_lance", () -> new SpiritualMagic(Element.LIGHT, SpiritualMagic.SpiritLevel.MEDIUM));
    public static final RegistrySupplier<SpiritualMagic> MEGIDDO = register("megiddo", () -> new SpiritualMagic(Element.LIGHT, SpiritualMagic.SpiritLevel.GREATER));
    public static final RegistrySupplier<SpiritualMagic> SHADOW_BIND = register("shadow_bind", () -> new SpiritualMagic(Element.DARKNESS, SpiritualMagic.SpiritLevel.MEDIUM));
    public static final RegistrySupplier<SpiritualMagic> SHRINK = register("shrink", () -> new SpiritualMagic(Element.SPACE, SpiritualMagic.SpiritLevel.MEDIUM));
    public static final RegistrySupplier<SpiritualMagic> SOLAR_BEAM = register("solar_beam", () -> new SpiritualMagic(Element.LIGHT, SpiritualMagic.SpiritLevel.MEDIUM));
    public static final RegistrySupplier<SpiritualMagic> SOLAR_FLARE = register("solar_flare", () -> new SpiritualMagic(Element.LIGHT, SpiritualMagic.SpiritLevel.GREATER));
    public static final RegistrySupplier<SpiritualMagic> SOLAR_RAIN = register("solar_rain", () -> new SpiritualMagic(Element.LIGHT, SpiritualMagic.SpiritLevel.MEDIUM));
    public static final RegistrySupplier<SpiritualMagic> SOLAR_WAVE = register("solar_wave", () -> new SpiritualMagic(Element.LIGHT, SpiritualMagic.SpiritLevel.MEDIUM));
    public static final RegistrySupplier<SpiritualMagic> SPACE = register("space", () -> new SpiritualMagic(Element.SPACE, SpiritualMagic.SpiritLevel.GREATER));
    public static final RegistrySupplier<SpiritualMagic> SWIPE = register("swipe", () -> new SpiritualMagic(Element.SPACE, SpiritualMagic.SpiritLevel.MEDIUM));
    public static final RegistrySupplier<SpiritualMagic> TRUE_DARKNESS = register("true_darkness", () -> new SpiritualMagic(Element.DARKNESS, SpiritualMagic.SpiritLevel.GREATER));

    private static <T extends ManasSkill> RegistrySupplier<T> register(String name, Supplier<T> skill) {
        return SkillRegistry.SKILLS.register(ResourceLocation.fromNamespaceAndPath("tensura", name), skill);
    }
}
