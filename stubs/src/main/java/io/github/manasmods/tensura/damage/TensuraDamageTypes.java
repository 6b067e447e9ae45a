// Stand-in for Tensura's TensuraDamageTypes (io.github.manasmods.tensura.damage): keys of Tensura's damage types
// (tensura:<name>) and damage sources of them (the level's registry holder when it has one, else a direct holder).
package io.github.manasmods.tensura.damage;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class TensuraDamageTypes {
    public static final ResourceKey<DamageType> AURA_SLASH = key("aura_slash");
    public static final ResourceKey<DamageType> BLACK_FLAME = key("black_flame");
    public static final ResourceKey<DamageType> BULLET_MAGIC = key("bullet_magic");
    public static final ResourceKey<DamageType> BURN = key("burn");
    public static final ResourceKey<DamageType> CURSE = key("curse");
    public static final ResourceKey<DamageType> DARKNESS_ELEMENTAL = key("darkness_elemental");
    public static final ResourceKey<DamageType> DEATH_WISH = key("death_wish");
    public static final ResourceKey<DamageType> DIMENSION_RAY = key("dimension_ray");
    public static final ResourceKey<DamageType> DISINTEGRATION = key("disintegration");
    public static final ResourceKey<DamageType> EARTH_ELEMENTAL = key("earth_elemental");
    public static final ResourceKey<DamageType> ENERGY_DRAIN = key("energy_drain");
    public static final ResourceKey<DamageType> FIRE_ELEMENTAL = key("fire_elemental");
    public static final ResourceKey<DamageType> FLAME_BREATH = key("flame_breath");
    public static final ResourceKey<DamageType> GRAVITY_ELEMENTAL = key("gravity_elemental");
    public static final ResourceKey<DamageType> GRAVITY_EXPLODE = key("gravity_explode");
    public static final ResourceKey<DamageType> GRAVITY_PRESS = key("gravity_press");
    public static final ResourceKey<DamageType> HEAT_WAVE = key("heat_wave");
    public static final ResourceKey<DamageType> HOLY_DAMAGE = key("holy_damage");
    public static final ResourceKey<DamageType> ICE_ELEMENTAL = key("ice_elemental");
    public static final ResourceKey<DamageType> INFECTION = key("infection");
    public static final ResourceKey<DamageType> INSANITY = key("insanity");
    public static final ResourceKey<DamageType> LIGHTNING = key("lightning");
    public static final ResourceKey<DamageType> LIGHTNING_ELEMENTAL = key("lightning_elemental");
    public static final ResourceKey<DamageType> LIGHT_ELEMENTAL = key("light_elemental");
    public static final ResourceKey<DamageType> MAGIC_GENERIC = key("magic_generic");
    public static final ResourceKey<DamageType> MIND_CRUSH = key("mind_crush");
    public static final ResourceKey<DamageType> REFLECTED = key("reflected");
    public static final ResourceKey<DamageType> SEVERANCE = key("severance");
    public static final ResourceKey<DamageType> DROWSY_DEATH = key("drowsy_death");
    public static final ResourceKey<DamageType> MAGICULE_POISON = key("magicule_poison");
    public static final ResourceKey<DamageType> SOUL_SCATTER = key("soul_scatter");
    public static final ResourceKey<DamageType> SOUND_BLAST = key("sound_blast");
    public static final ResourceKey<DamageType> SPACE_ELEMENTAL = key("space_elemental");
    public static final ResourceKey<DamageType> WATER_BLADE = key("water_blade");
    public static final ResourceKey<DamageType> WICKED_LIGHT_RAY = key("wicked_light_ray");
    public static final ResourceKey<DamageType> WIND_BREATH = key("wind_breath");

    private static ResourceKey<DamageType> key(String name) { return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", name)); }

    private static Holder<DamageType> holder(Level level, ResourceKey<DamageType> key) {
        return level.registryAccess().registry(Registries.DAMAGE_TYPE).flatMap(r -> r.getHolder(key)).map(h -> (Holder<DamageType>) h)
                .orElseGet(() -> new Holder.Reference<>(key, new DamageType(key.location().getPath(), 0.1F)));
    }

    public static DamageSource getDamageSource(Level level, ResourceKey<DamageType> key) { return new DamageSource(holder(level, key)); }
    public static DamageSource getEntityDamageSource(Level level, ResourceKey<DamageType> key, @Nullable Entity entity) { return new DamageSource(holder(level, key), entity); }
    public static DamageSource getEntityDamageSource(Level level, ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) { return new DamageSource(holder(level, key), direct, causing); }
}
