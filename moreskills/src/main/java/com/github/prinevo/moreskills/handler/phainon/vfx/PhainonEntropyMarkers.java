/*
 * Builds 64-bit effect seeds that carry a 16-bit tag in their top bits and entity-derived mixed
 * bits in the other 48. It then spawns SDF effects with those seeds. The play methods in this
 * package each call marker with one of the tag constants here, and seed & MASK recovers that tag.
 */
package com.github.prinevo.moreskills.handler.phainon.vfx;

import com.github.prinevo.cosmicentropy.core.EffectKind;
import com.github.prinevo.cosmicentropy.platform.neoforge.ServerEffects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class PhainonEntropyMarkers {
    /**
     * Covers the top 16 bits; every tag constant below has zero low 48 bits, so seed(tag, e) &
     * MASK returns the tag.
     */
    public static final long MASK = 0xFFFF000000000000L;
    public static final long ACQUISITION = 0x5041000000000000L;
    public static final long CORE_FLAME = 0x5042000000000000L;
    public static final long DELIVERER = 0x5043000000000000L;
    public static final long LIGHT = 0x5044000000000000L;
    public static final long SOULSCORCH = 0x5045000000000000L;
    public static final long STARDEATH = 0x5046000000000000L;
    public static final long ERA_NOVA = 0x5047000000000000L;
    public static final long SHATTER = 0x5048000000000000L;
    public static final long FALL = 0x5049000000000000L;
    public static final long STARDEATH_ENV = 0x504A000000000000L;

    private PhainonEntropyMarkers() {
    }

    public static long seed(long marker, LivingEntity entity) {
        return seed(marker, entity, 0L);
    }

    /**
     * The multiplication binds before the XOR. With salt 0 the product is 0, so mixing starts from
     * the UUID's low bits alone, and different salts give one entity and tag distinct seeds.
     */
    public static long seed(long marker, LivingEntity entity, long salt) {
        // Mix the entity's UUID bits into the low 48 bits; the marker keeps the top 16 bits
        long bits = entity.getUUID().getLeastSignificantBits() ^ salt * 0x9E3779B97F4A7C15L;
        // Shift-XOR and multiply rounds spread each input bit across the word before the top 16
        // bits are dropped.
        bits ^= bits >>> 30;
        bits *= 0xBF58476D1CE4E5B9L;
        bits ^= bits >>> 27;
        bits *= 0x94D049BB133111EBL;
        bits ^= bits >>> 31;
        // Clearing the mixed top bits means the OR cannot alter the tag, e.g. CORE_FLAME still
        // reads 0x5042 in the top 16 bits.
        return marker | (bits & 0x0000FFFFFFFFFFFFL);
    }

    /**
     * Same as marker, but with an explicit start tick instead of none.
     */
    public static void markerAt(
            ServerLevel level, LivingEntity entity, long marker, Vec3 position, Vec3 direction,
            long start, int duration, float strength) {
        ServerEffects.spawnAt(level, EffectKind.SDF,
                position, direction, start, duration, seed(marker, entity), strength, 0.01F, 0.01F, 0.01F);

    }

    public static void marker(
            ServerLevel level, LivingEntity entity, long marker, Vec3 position, Vec3 direction,
            int duration, float strength) {
        ServerEffects.spawn(level, EffectKind.SDF,
                position, direction, duration, seed(marker, entity), strength, 0.01F, 0.01F, 0.01F);

    }

    /**
     * The extra salt lets several sync effects from one entity and tag get distinct seeds.
     * Strength is fixed at 0.1, and intensity and variant pass through to the last two slots.
     */
    public static void syncAt(
            ServerLevel level, LivingEntity entity, long marker, Vec3 position, Vec3 direction,
            long start, int duration, long salt, float intensity, float variant) {
        ServerEffects.spawnAt(level, EffectKind.SDF,
                position, direction, start, duration, seed(marker, entity, salt), 0.1F, 0.0F, intensity, variant);
    }
}
