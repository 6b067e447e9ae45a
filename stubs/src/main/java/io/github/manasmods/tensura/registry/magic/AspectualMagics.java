// Stand-in for Tensura's AspectualMagics (io.github.manasmods.tensura.registry.magic): the aspectual magics the mod names, registered under tensura:.
package io.github.manasmods.tensura.registry.magic;

import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.tensura.ability.magic.Magic;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/**
 * Every magic here is built as Magic(20), so all sixteen share that one constructor value. Each
 * goes through the private helper into SkillRegistry.SKILLS under its own name.
 */
public class AspectualMagics {
    public static final RegistrySupplier<Magic> ACID_SHELL = register("acid_shell", () -> new Magic(20));
    public static final RegistrySupplier<Magic> FIRE_BALL = register("fire_ball", () -> new Magic(20));
    public static final RegistrySupplier<Magic> FIRE_STORM = register("fire_storm", () -> new Magic(20));
    public static final RegistrySupplier<Magic> HYPNOS = register("hypnos", () -> new Magic(20));
    public static final RegistrySupplier<Magic> ICE_BLIZZARD = register("ice_blizzard", () -> new Magic(20));
    public static final RegistrySupplier<Magic> ICE_BREAKER = register("ice_breaker", () -> new Magic(20));
    public static final RegistrySupplier<Magic> MENTAL_CRUSH = register("mental_crush", () -> new Magic(20));
    public static final RegistrySupplier<Magic> MUD_HAND = register("mud_hand", () -> new Magic(20));
    public static final RegistrySupplier<Magic> MUD_SPEARS = register("mud_spears", () -> new Magic(20));
    public static final RegistrySupplier<Magic> REINFORCED_BARRIER = register("reinforced_barrier", () -> new Magic(20));
    public static final RegistrySupplier<Magic> STONE_SHOT = register("stone_shot", () -> new Magic(20));
    public static final RegistrySupplier<Magic> THUNDER_LANCE = register("thunder_lance", () -> new Magic(20));
    public static final RegistrySupplier<Magic> THUNDER_ORB = register("thunder_orb", () -> new Magic(20));
    public static final RegistrySupplier<Magic> THUNDER_RAIN = register("thunder_rain", () -> new Magic(20));
    public static final RegistrySupplier<Magic> TORNADO_BLADE = register("tornado_blade", () -> new Magic(20));
    public static final RegistrySupplier<Magic> WATER_JAIL = register("water_jail", () -> new Magic(20));

    private static <T extends ManasSkill> RegistrySupplier<T> register(String name, Supplier<T> skill) {
        return SkillRegistry.SKILLS.register(ResourceLocation.fromNamespaceAndPath("tensura", name), skill);
    }
}
