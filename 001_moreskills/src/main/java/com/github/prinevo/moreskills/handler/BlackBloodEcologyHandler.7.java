package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.registry.block.ModBlocks;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "tensuramoreskills")
public final class BlackBloodEcologyHandler {
    private static final ResourceLocation HEALTH = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "black_blood_minion_health");
    private static final ResourceLocation ATTACK = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "black_blood_minion_attack");
    private static final ResourceLocation ARMOR = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "black_blood_minion_armor");
    private static final ResourceLocation SPEED = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "black_blood_minion_speed");
    private static final ResourceLocation SCALE = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "black_blood_minion_scale");
    private static final DustParticleOptions BLACK = new DustParticleOptions(new Vector3f(0.015F, 0.0F, 0.01F), 1.35F);
    private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(0.55F, 0.0F, 0.015F), 1.2F);
    private static final DustParticleOptions BRIGHT_RED = new DustParticleOptions(new Vector3f(0.95F, 0.02F, 0.02F), 1.05F);

    private enum StructureType {
        VEIN_SPIRE, CONVERSION_NEST, BLOOD_RESERVOIR, FUSION_PIT, SUMMONER_BLOOM, ROOT_RELAY, BLOOD_SANCTUARY, HUNTING_BEACON,
        HEMATIC_EXTRACTOR, CARRION_ORCHARD, MARROW_PUMP, SANGUINE_COMPOSTER, BLOOD_TURBINE, SCARLET_LATTICE,
        PREDATOR_GARDEN, CONQUEST_MONOLITH;

        private static StructureType byId(int id) {
            StructureType[] types = values();
            // floorMod wraps out-of-range and negative ids instead of throwing. Example: with 16
            // types, id 17 maps to VEIN_SPIRE's neighbour at index 1, and id -1 maps to the last
            // type.
            return types[Math.floorMod(id, types.length)];
        }
    }

    private record StructureData(
            BlockPos altarPos,
            StructureType type,
            int storedBlood,
            long age,
            long lastGameTime,
            int evolution
    ) {
        /**
         * Every instance is normalised here: the position is made immutable, counts and times are
         * kept non-negative, and evolution is kept within 0 to 2.
         */
        private StructureData {
            altarPos = altarPos.immutable();
            storedBlood = Math.max(0, storedBlood);
            age = Math.max(0L, age);
            lastGameTime = Math.max(0L, lastGameTime);
            evolution = Mth.clamp(evolution, 0, 2);
        }

        private StructureData withStoredBlood(int storedBlood) {
            return new StructureData(altarPos, type, storedBlood, age, lastGameTime, evolution);
        }

        private StructureData withEvolution(int evolution) {
            return new StructureData(altarPos, type, storedBlood, age, lastGameTime, evolution);
        }
    }

    private static void evolveNetworkStructure(ServerLevel level, BlockPos center, int stage) {
        // The radius grows by 2 per stage; stage 1 gives 7. Every fourth root step is raised by
        // the stage height.
        int radius = 5 + stage * 2;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            for (int i = 1; i <= radius; i++) {
                placeIfReplaceable(level, center.relative(direction, i).above(i % 4 == 0 ? stage : 0), ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState());
            }
            BlockPos pylon = center.relative(direction, radius);
            // Pylons get taller with each stage, and a petal always caps the top block.
            for (int y = 1; y <= 3 + stage; y++) {
                placeIfReplaceable(level, pylon.above(y), y == 3 + stage
                        ? ModBlocks.BLOOD_FLOWER_PETAL.get().defaultBlockState()
                        : ModBlocks.BLOOD_FLOWER_ROOT.get().defaultBlockState());
            }
        }
    }

    private static int organicBloodValue(ItemStack stack) {
        if (stack.is(Items.ROTTEN_FLESH)) return 4;
        if (stack.is(Items.BEEF) || stack.is(Items.PORKCHOP) || stack.is(Items.CHICKEN) || stack.is(Items.MUTTON) || stack.is(Items.RABBIT)) return 7;
        if (stack.is(Items.COD) || stack.is(Items.SALMON) || stack.is(Items.TROPICAL_FISH) || stack.is(Items.PUFFERFISH)) return 5;
        if (stack.is(Items.SPIDER_EYE) || stack.is(Items.FERMENTED_SPIDER_EYE)) return 6;
        if (stack.is(TensuraMobDropItems.MONSTER_LEATHER_D) || stack.is(TensuraMobDropItems.MONSTER_LEATHER_C)) return 6;
        if (stack.is(TensuraMobDropItems.MONSTER_LEATHER_B) || stack.is(TensuraMobDropItems.MONSTER_LEATHER_A)) return 10;
        if (stack.is(Items.BONE) || stack.is(Items.BONE_MEAL) || stack.is(Items.LEATHER)) return 3;
        return 0;
    }

    private static void feedCarrionOrchard(ServerLevel level, LivingEntity killed, MoreskillsRaceConfig.BlackCommunion cfg) {
        EcologyData ecology = EcologyData.get(level);
        BlockPos orchard = ecology.findNearestStructureOfType(killed.blockPosition(), 96, StructureType.CARRION_ORCHARD);
        if (orchard == null) return;
        // Blood yield is about one sixth of the victim's max health, kept between 2 and 80.
        // Example: a 20-health mob gives ceil(3.33) = 4.
        int generated = Mth.clamp(Mth.ceil(killed.getMaxHealth() / 6.0F), 2, 80);
        // The capacity passed here is never below 100, whatever the config says.
        ecology.addStructureBlood(orchard, generated, Math.max(100, cfg.ecologyStructureBloodCapacity.get()));
        level.sendParticles(BLACK, killed.getX(), killed.getY() + killed.getBbHeight() * 0.45D, killed.getZ(), Math.min(12, 3 + generated / 8), killed.getBbWidth() * 0.4D, killed.getBbHeight() * 0.25D, killed.getBbWidth() * 0.4D, 0.012D);
    }

    public static void onWorldRootCompleted(ServerLevel level, BlockPos arrival, boolean baseTarget) {
        MoreskillsRaceConfig.BlackCommunion cfg = cfg();
        if (!enabled(cfg) || BlackBloodConquestData.get(level).worldHeartPos() == null) return;
        // A base target pays 600 blood to the nearest marrow pump; any other arrival pays 260.
        // Nothing is paid unless a world heart exists.
        rewardMarrowPump(level, EcologyData.get(level), arrival, baseTarget ? 600 : 260);
    }

    private static void rewardMarrowPump(ServerLevel level, EcologyData ecology, BlockPos origin, int amount) {
        // The search radius is very wide, so a pump anywhere in the network can be credited.
        BlockPos pump = ecology.findNearestStructureOfType(origin, 8192, StructureType.MARROW_PUMP);
        if (pump == null || amount <= 0) return;
        MoreskillsRaceConfig.BlackCommunion cfg = cfg();
        ecology.addStructureBlood(pump, amount, Math.max(100, cfg.ecologyStructureBloodCapacity.get()));
        // Blood is stored even when the pump is unloaded; only the particles need a loaded chunk.
        if (level.isLoaded(pump)) {
            level.sendParticles(BRIGHT_RED, pump.getX() + 0.5D, pump.getY() + 4.5D, pump.getZ() + 0.5D,
                    12, 0.55D, 1.5D, 0.55D, 0.018D);
        }
    }

    private static void storeGeneratedStructureBlood(EcologyData ecology, BlockPos pos, int amount, MoreskillsRaceConfig.BlackCommunion cfg) {
        ecology.addStructureBlood(pos, amount, Math.max(100, cfg.ecologyStructureBloodCapacity.get()));
    }

    private static int flushStructureBloodToAltar(
            BlackBloodDomainData domain,
            EcologyData ecology,
            BlockPos structurePos,
            BlockPos altarPos,
            int maxTransfer,
            MoreskillsRaceConfig.BlackCommunion cfg
    ) {
        StructureData structure = ecology.getStructure(structurePos);
        if (structure == null || structure.storedBlood() <= 0 || maxTransfer <= 0) return 0;
        int offered = Math.min(maxTransfer, structure.storedBlood());
        int accepted = addAltarFuel(domain, altarPos, offered, cfg);
        if (accepted > 0) {
            // Only the amount the altar actually accepted is removed. Whatever the altar refused
            // stays stored in the structure.
            ecology.setStructure(structurePos, structure.withStoredBlood(structure.storedBlood() - accepted));
        }
        return accepted;
    }

    private static void fuse(ServerLevel level, Mob first, Mob second, Mob third, int newTier, MoreskillsRaceConfig.BlackCommunion cfg) {
        Mob survivor = first;
        if (second.getMaxHealth() > survivor.getMaxHealth()) survivor = second;
        if (third.getMaxHealth() > survivor.getMaxHealth()) survivor = third;
        for (Mob mob : List.of(first, second, third)) {
            if (mob == survivor) continue;
            // A fused-away mob leaves the minion team before it is discarded.
            removeFromMinionTeam(level, mob);
            mob.discard();
        }
        CompoundTag tag = ecologyTag(survivor);
        // The new tier is capped at the configured max fusion tier, which is never below 2.
        tag.putInt("FusionTier", Math.min(Math.max(2, cfg.ecologyMaxFusionTier.get()), newTier));
        applyFusionAttributes(survivor);
        // Health is refilled after the attributes are applied, so it matches the new, larger max
        // health.
        survivor.setHealth(survivor.getMaxHealth());
        level.sendParticles(BRIGHT_RED, survivor.getX(), survivor.getY() + survivor.getBbHeight() * 0.55D, survivor.getZ(), 34, survivor.getBbWidth() * 0.8D, survivor.getBbHeight() * 0.45D, survivor.getBbWidth() * 0.8D, 0.035D);
        level.sendParticles(BLACK, survivor.getX(), survivor.getY() + survivor.getBbHeight() * 0.55D, survivor.getZ(), 24, survivor.getBbWidth() * 0.7D, survivor.getBbHeight() * 0.4D, survivor.getBbWidth() * 0.7D, 0.025D);
        level.playSound(null, survivor.blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 0.75F, 0.68F + newTier * 0.06F);
    }

    private static void tickConvertedMob(ServerLevel level, Mob mob, MoreskillsRaceConfig.BlackCommunion cfg) {
        // Minions are staggered by entity id so they don't all run this work on the same tick.
        // Because the test is "< 10", the block runs on 10 consecutive ticks in every 200-tick
        // period, not once. Example: for id 5, ticks 5 to 14, then 205 to 214.
        if (Math.floorMod(mob.tickCount - mob.getId(), 200) < 10) {
            ensureMinionTeam(level, mob);
            applyFusionAttributes(mob);
        }
        if (Math.floorMod(mob.tickCount - mob.getId(), 40) < 10) {
            int tier = getFusionTier(mob);
            level.sendParticles(tier >= 3 ? BRIGHT_RED : RED, mob.getX(), mob.getY() + mob.getBbHeight() * 0.5D, mob.getZ(), Math.min(7, 2 + tier), mob.getBbWidth() * 0.35D, mob.getBbHeight() * 0.3D, mob.getBbWidth() * 0.35D, 0.006D);
        }
        int interval = Math.max(20, cfg.ecologyMinionThinkInterval.get());
        // Same staggering for the think step. The interval is at least 20, so the 10-tick window
        // always fits inside one period.
        int slot = Math.floorMod(mob.tickCount - mob.getId(), interval);
        if (slot >= 10) return;
        LivingEntity target = mob.getTarget();
        if (!isValidMinionTarget(target)) {
            target = findMinionTarget(level, mob, Math.max(8, cfg.ecologyMinionTargetRadius.get()));
            mob.setTarget(target);
        }
        if (target == null) {
            returnHome(mob);
            return;
        }
        double distance = mob.distanceToSqr(target);
        // This compares squared distance. 5.5 is roughly 2.35 blocks.
        if (distance > 5.5D) {
            mob.getNavigation().moveTo(target, Math.max(0.75D, cfg.ecologyMinionMoveSpeed.get()));
            return;
        }
        CompoundTag tag = ecologyTag(mob);
        long now = level.getGameTime();
        int attackInterval = Math.max(20, cfg.ecologyMinionAttackInterval.get());
        // The think window lasts up to 10 ticks and the attack interval is at least 20. This
        // LastAttack gate is what limits a minion to one hit per interval rather than one per tick
        // of the window.
        if (now - tag.getLong("LastAttack") < attackInterval) return;
        tag.putLong("LastAttack", now);
        int tier = getFusionTier(mob);
        double power = getInfectionPower(level, cfg);
        // Infection power only boosts minions of tier 2 and up; tier 1 always gets 1.0. The bonus
        // is capped at +9, so the scale is at most 10. Example: power 400 at tier 3 gives
        // sqrt(400) = 20, times 0.035 times 2 = 1.4, so the scale is 2.4.
        double powerScale = 1.0D + Math.min(9.0D, Math.sqrt(Math.max(0.0D, power)) * 0.035D * Math.max(0, tier - 1));
        // Base damage is at least 0.5 and grows by 25% per tier above 1. Example: base 4 at tier 3
        // with scale 2.4 gives 4 × 1.5 × 2.4 = 14.4.
        float damage = (float) (Math.max(0.5F, cfg.ecologyMinionDamage.get().floatValue()) * (1.0F + (tier - 1) * 0.25F) * powerScale);
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.MAGIC_GENERIC, mob);
        boolean hurt = target.hurt(source, damage);
        if (hurt && target instanceof Mob targetMob && target.isAlive()) {
            addCorruption(targetMob, 1, now);
            tryConvertMarkedMob(level, targetMob, cfg);
        }
    }

    private static LivingEntity findMinionTarget(ServerLevel level, Mob mob, int radius) {
        List<Mob> candidates = level.getEntitiesOfClass(Mob.class, mob.getBoundingBox().inflate(radius), BlackBloodEcologyHandler::isValidMinionTarget);
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        int checked = 0;
        for (Mob candidate : candidates) {
            // Only the first 20 candidates are examined, so the result is the nearest among those
            // 20, not across the whole box.
            if (checked++ >= 20) break;
            double distance = mob.distanceToSqr(candidate);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    private static boolean isValidMinionTarget(LivingEntity target) {
        return target instanceof Mob && target.isAlive() && !isBloodFaction(target);
    }

    private static void returnHome(Mob mob) {
        CompoundTag tag = ecologyTagOptional(mob);
        // Mobs without a stored home simply stay where they are.
        if (tag == null || !tag.contains("HomeX", CompoundTag.TAG_INT)) return;
        BlockPos home = new BlockPos(tag.getInt("HomeX"), tag.getInt("HomeY"), tag.getInt("HomeZ"));
        // 1024 is 32 blocks squared. Minions idle freely inside that range and only path home when
        // they are farther out.
        if (mob.blockPosition().distSqr(home) > 1024.0D) {
            mob.getNavigation().moveTo(home.getX() + 0.5D, home.getY() + 0.5D, home.getZ() + 0.5D, 0.9D);
        }
    }

    private static void tryConvertMarkedMob(ServerLevel level, Mob target, MoreskillsRaceConfig.BlackCommunion cfg) {
        if (!target.isAlive() || isConverted(target) || BloodfiendHandler.isBloodfiend(target)) return;
        CompoundTag tag = ecologyTagOptional(target);
        if (tag == null || tag.getInt("Corruption") < Math.max(1, cfg.ecologyConversionMarks.get())) return;
        // The max(1, ...) guards against a zero max health when computing the ratio.
        double ratio = target.getHealth() / Math.max(1.0F, target.getMaxHealth());
        // Conversion requires the target to be at or below the configured health ratio, which is
        // kept within 0.01 to 1.
        if (ratio > Mth.clamp(cfg.ecologyConversionHealthRatio.get(), 0.01D, 1.0D)) return;
        EcologyData ecology = EcologyData.get(level);
        BlockPos nest = ecology.findNearestStructureOfType(target.blockPosition(), Math.max(12, cfg.ecologyNestRadius.get() * 2), StructureType.CONVERSION_NEST);
        if (nest == null) return;
        int cap = Math.max(1, cfg.ecologyMinionCapPerNest.get());
        // The cap counts every converted mob in range of the nest, not only those homed to it.
        int active = level.getEntitiesOfClass(Mob.class, new AABB(nest).inflate(Math.max(16, cfg.ecologyNestRadius.get() * 2)), BlackBloodEcologyHandler::isConverted).size();
        if (active >= cap) return;
        StructureData structure = ecology.getStructure(nest);
        if (structure == null) return;
        int cost = Math.max(1, cfg.ecologyConversionBloodCost.get());
        // Blood is paid before the mob is converted. If the nest and altar together cannot cover
        // the cost, nothing happens.
        if (!consumeStructureOrAltarBlood(ecology, nest, BlackBloodDomainData.get(level), structure.altarPos(), cost)) return;
        convertMob(level, target, nest, structure.altarPos());
    }

    private static void convertMob(ServerLevel level, Mob mob, BlockPos home, BlockPos altarPos) {
        CompoundTag tag = ecologyTag(mob);
        tag.putBoolean("Converted", true);
        tag.putInt("FusionTier", 1);
        // Corruption marks are cleared because the mob is now a minion and no longer a target.
        tag.remove("Corruption");
        tag.remove("CorruptionTime");
        tag.putInt("HomeX", home.getX());
        tag.putInt("HomeY", home.getY());
        tag.putInt("HomeZ", home.getZ());
        tag.putInt("AltarX", altarPos.getX());
        tag.putInt("AltarY", altarPos.getY());
        tag.putInt("AltarZ", altarPos.getZ());
        mob.setTarget(null);
        applyFusionAttributes(mob);
        ensureMinionTeam(level, mob);
        // A converted mob is left with at least 40% of its new max health.
        mob.setHealth(Math.max(mob.getHealth(), mob.getMaxHealth() * 0.4F));
        level.sendParticles(BRIGHT_RED, mob.getX(), mob.getY() + mob.getBbHeight() * 0.5D, mob.getZ(), 24, mob.getBbWidth() * 0.65D, mob.getBbHeight() * 0.45D, mob.getBbWidth() * 0.65D, 0.03D);
        level.sendParticles(BLACK, mob.getX(), mob.getY() + mob.getBbHeight() * 0.5D, mob.getZ(), 16, mob.getBbWidth() * 0.55D, mob.getBbHeight() * 0.4D, mob.getBbWidth() * 0.55D, 0.02D);
        level.playSound(null, mob.blockPosition(), SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.HOSTILE, 0.8F, 0.62F);
    }

    private static void addCorruption(Mob target, int amount, long time) {
        CompoundTag tag = ecologyTag(target);
        // Corruption is always at least +1 per call and is capped at 100.
        tag.putInt("Corruption", Mth.clamp(tag.getInt("Corruption") + Math.max(1, amount), 0, 100));
        tag.putLong("CorruptionTime", time);
    }

    public static boolean isConvertedBloodMinion(Entity entity) {
        CompoundTag tag = ecologyTagOptional(entity);
        return tag != null && tag.getBoolean("Converted");
    }

    /**
     * Blood faction: converted minions and bloodfiends.
     */
    public static boolean isBloodFaction(Entity entity) {
        return isConvertedBloodMinion(entity)
                || (entity instanceof LivingEntity le && BloodfiendHandler.isBloodfiend(le));
    }

    private static boolean isConverted(Entity entity) {
        return isConvertedBloodMinion(entity);
    }

    private static int getFusionTier(Entity entity) {
        CompoundTag tag = ecologyTagOptional(entity);
        // A missing tag, or a tag without FusionTier (which reads as 0), counts as tier 1. Values
        // are capped at 16.
        return tag == null ? 1 : Mth.clamp(tag.getInt("FusionTier"), 1, 16);
    }

    private static void applyFusionAttributes(Mob mob) {
        int tier = getFusionTier(mob);
        MoreskillsRaceConfig.BlackCommunion cfg = cfg();
        int maxTier = Math.max(2, cfg.ecologyMaxFusionTier.get());
        // Tier 1 gets a factor of 0, so it receives no infection-based bonus at all. Example: with
        // max tier 5, tier 3 gives (3 - 1) / 4 = 0.5. The max(1, ...) keeps the divisor positive.
        double tierFactor = Mth.clamp((tier - 1.0D) / Math.max(1.0D, maxTier - 1.0D), 0.0D, 1.0D);
        double power = mob.level() instanceof ServerLevel level ? getInfectionPower(level, cfg) : 0.0D;
        double infectionHealth = Math.min(cfg.ecologyFusionMaxHealthMultiplier.get(), power * cfg.ecologyFusionHealthPerPower.get() * tierFactor);
        double infectionAttack = Math.min(cfg.ecologyFusionMaxAttackMultiplier.get(), power * cfg.ecologyFusionAttackPerPower.get() * tierFactor);
        // Flat per-tier bonuses. Tiers 3 and above grow linearly, so tier 5 gives 0.75 + 2 × 0.15
        // = 1.05 before the infection part is added.
        double health = switch (tier) {
            case 1 -> 0.10D;
            case 2 -> 0.35D;
            default -> 0.75D + (tier - 3) * 0.15D;
        } + infectionHealth;
        double attack = switch (tier) {
            case 1 -> 0.05D;
            case 2 -> 0.20D;
            default -> 0.45D + (tier - 3) * 0.10D;
        } + infectionAttack;
        double armor = (switch (tier) {
            case 1 -> 0.0D;
            case 2 -> 2.0D;
            default -> 5.0D + (tier - 3) * 1.5D;
        }) + Math.min(cfg.ecologyFusionMaxArmor.get(), power * 0.02D * tierFactor);
        double speed = (switch (tier) {
            case 1 -> 0.0D;
            case 2 -> 0.03D;
            default -> 0.06D + (tier - 3) * 0.01D;
        }) + Math.min(0.20D, power * 0.00003D * tierFactor);
        double scale = (switch (tier) {
            case 1 -> 0.02D;
            case 2 -> 0.10D;
            default -> 0.22D + (tier - 3) * 0.05D;
        }) + Math.min(0.55D, power * 0.00008D * tierFactor);
        setModifier(mob, Attributes.MAX_HEALTH, HEALTH, health, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        setModifier(mob, Attributes.ATTACK_DAMAGE, ATTACK, attack, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        setModifier(mob, Attributes.ARMOR, ARMOR, armor, AttributeModifier.Operation.ADD_VALUE);
        setModifier(mob, Attributes.MOVEMENT_SPEED, SPEED, speed, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        setModifier(mob, Attributes.SCALE, SCALE, scale, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }
}
