// Stand-in for Minecraft's ParticleTypes (net.minecraft.core.particles): the vanilla particle kinds, registered by id.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Only this subset of vanilla particles is registered, in this order, so registry ids from getId
 * differ from Minecraft's. None of them carries a codec.
 */
public final class ParticleTypes {
    private ParticleTypes() {}
    public static final SimpleParticleType END_ROD = register("end_rod", new SimpleParticleType(false));
    public static final SimpleParticleType WHITE_ASH = register("white_ash", new SimpleParticleType(false));
    public static final SimpleParticleType FLASH = register("flash", new SimpleParticleType(false));
    public static final SimpleParticleType REVERSE_PORTAL = register("reverse_portal", new SimpleParticleType(false));
    public static final SimpleParticleType COMPOSTER = register("composter", new SimpleParticleType(false));
    public static final SimpleParticleType SOUL = register("soul", new SimpleParticleType(false));
    public static final SimpleParticleType PORTAL = register("portal", new SimpleParticleType(false));
    public static final SimpleParticleType SOUL_FIRE_FLAME = register("soul_fire_flame", new SimpleParticleType(false));
    public static final SimpleParticleType ENCHANT = register("enchant", new SimpleParticleType(false));
    public static final SimpleParticleType HAPPY_VILLAGER = register("happy_villager", new SimpleParticleType(false));
    public static final SimpleParticleType ELECTRIC_SPARK = register("electric_spark", new SimpleParticleType(false));
    public static final SimpleParticleType SCULK_SOUL = register("sculk_soul", new SimpleParticleType(false));
    /**
     * False here, while Minecraft registers explosion_emitter with overrideLimiter true, so
     * getOverrideLimiter answers differently.
     */
    public static final SimpleParticleType EXPLOSION_EMITTER = register("explosion_emitter", new SimpleParticleType(false));
    public static final SimpleParticleType EXPLOSION = register("explosion", new SimpleParticleType(false));
    public static final SimpleParticleType CLOUD = register("cloud", new SimpleParticleType(false));
    public static final SimpleParticleType SONIC_BOOM = register("sonic_boom", new SimpleParticleType(false));
    public static final SimpleParticleType SMOKE = register("smoke", new SimpleParticleType(false));
    public static final SimpleParticleType DRAGON_BREATH = register("dragon_breath", new SimpleParticleType(false));
    public static final SimpleParticleType CRIT = register("crit", new SimpleParticleType(false));
    public static final SimpleParticleType SWEEP_ATTACK = register("sweep_attack", new SimpleParticleType(false));
    public static final SimpleParticleType FLAME = register("flame", new SimpleParticleType(false));
    public static final SimpleParticleType POOF = register("poof", new SimpleParticleType(false));
    public static final SimpleParticleType DAMAGE_INDICATOR = register("damage_indicator", new SimpleParticleType(false));
    public static final SimpleParticleType MYCELIUM = register("mycelium", new SimpleParticleType(false));
    public static final SimpleParticleType CRIMSON_SPORE = register("crimson_spore", new SimpleParticleType(false));
    public static final SimpleParticleType ASH = register("ash", new SimpleParticleType(false));
    public static final SimpleParticleType SNOWFLAKE = register("snowflake", new SimpleParticleType(false));
    public static final SimpleParticleType WAX_ON = register("wax_on", new SimpleParticleType(false));
    public static final SimpleParticleType GLOW = register("glow", new SimpleParticleType(false));
    public static final SimpleParticleType HEART = register("heart", new SimpleParticleType(false));
    public static final SimpleParticleType LARGE_SMOKE = register("large_smoke", new SimpleParticleType(false));
    public static final SimpleParticleType SPLASH = register("splash", new SimpleParticleType(false));
    public static final SimpleParticleType TOTEM_OF_UNDYING = register("totem_of_undying", new SimpleParticleType(false));
    public static final SimpleParticleType FIREWORK = register("firework", new SimpleParticleType(false));
    public static final SimpleParticleType ITEM_SLIME = register("item_slime", new SimpleParticleType(false));
    public static final SimpleParticleType GUST = register("gust", new SimpleParticleType(false));
    public static final SimpleParticleType GUST_EMITTER_LARGE = register("gust_emitter_large", new SimpleParticleType(false));
    public static final SimpleParticleType RAID_OMEN = register("raid_omen", new SimpleParticleType(false));
    public static final SimpleParticleType WITCH = register("witch", new SimpleParticleType(false));
    public static final SimpleParticleType LAVA = register("lava", new SimpleParticleType(false));
    /**
     * An anonymous subclass with no codecs stands in for the parameterised type.
     */
    public static final ParticleType<BlockParticleOption> BLOCK = register("block", new ParticleType<BlockParticleOption>(false) {});
    public static final ParticleType<DustParticleOptions> DUST = register("dust", new ParticleType<DustParticleOptions>(false) {});
    public static final SimpleParticleType DRIPPING_OBSIDIAN_TEAR = register("dripping_obsidian_tear", new SimpleParticleType(false));

    private static <T extends ParticleType<?>> T register(String id, T type) { return Registry.register(BuiltInRegistries.PARTICLE_TYPE, id, type); }
}
