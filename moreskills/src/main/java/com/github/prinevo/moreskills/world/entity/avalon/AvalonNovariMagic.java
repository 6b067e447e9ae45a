/*
 * Runs a boss entity's spellcasting on the server. tick is called with a per-attack tick counter:
 * on tick 1 it plays a cast cue, on tick 18 it sends the boss's attack id to one spell method, and
 * from tick 34 on it ends the attack and sets a cooldown. Projectile-style spells spawn Tensura
 * entities bound to a skill instance that magic obtains, with damage scaled from the boss's attack
 * damage attribute. Direct spells use fixed amounts and hit valid enemies through areaDamage,
 * damageLine or hurt. hurt resets invulnerability frames so several hits in one cast all apply.
 */
package com.github.prinevo.moreskills.world.entity.avalon;

import com.github.prinevo.moreskills.world.entity.AvalonNovariEntity;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.barrier.WaterJailEntity;
import io.github.manasmods.tensura.entity.magic.spike.MudSpikeEntity;
import io.github.manasmods.tensura.entity.projectile.magic.AcidBallProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.FireBallProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.IceLanceProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.StoneShotProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.ThunderSphereProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.WindTornadoProjectile;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.magic.AspectualMagics;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds static helpers only; all attack state (attack id, phase, cooldown, target) is read from
 * and written to the boss entity that is passed in.
 */
public final class AvalonNovariMagic {
    private AvalonNovariMagic() {}

    /**
     * The same counter t drives the whole sequence: the cue at 1, the effect at 18 and cleanup at
     * 34 or later. The attack id is re-read from the boss on every call.
     */
    public static void tick(AvalonNovariEntity boss, int t) {
        // Spells only run on a ServerLevel; on any other level the attack is cleared at once, so
        // it never advances there.
        if (!(boss.level() instanceof ServerLevel level)) {
            boss.clearAttack();
            return;
        }

        LivingEntity target = boss.resolveTarget();
        // Without a target the attack is dropped and a global cooldown of 10 is set, so a new
        // attack is not picked straight away.
        if (target == null) {
            boss.clearAttack();
            boss.setGlobalCooldown(10);
            return;
        }

        // Keeps the boss turned toward the target on every tick of the windup, with 90 degree
        // limits for both yaw and pitch.
        boss.getLookControl().setLookAt(target, 90.0F, 90.0F);
        int id = boss.getAttackId();

        // Windup cue: a cast sound plus a colorless wave whose size is four times the boss's
        // width, centered at the boss's mid-height.
        if (t == 1) {
            level.playSound(null, boss.blockPosition(), TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.HOSTILE, 3.0F, 0.75F);
            TensuraParticleHelper.spawnServerParticles(level, TensuraParticleUtils.getColorlessWave(1.0F, boss.getBbWidth() * 4.0F, -0.4F, true), boss.getX(), boss.getY() + boss.getBbHeight() * 0.5D, boss.getZ());
        }

        // Only the call where t equals 18 casts, so each attack fires its spell once. Ids 1 and 10
        // both use oblivionOrb, with 10 passing unstable=true, and any id outside 1 to 18 falls
        // back to the stable orb.
        if (t == 18) {
            switch (id) {
                case 1 -> oblivionOrb(level, boss, target, false);
                case 2 -> spatialCompression(level, boss);
                case 3 -> erasureRune(level, boss, target);
                case 4 -> fireStorm(level, boss, target);
                case 5 -> blizzard(level, boss, target);
                case 6 -> mentalCrush(level, boss, target);
                case 7 -> mudhand(level, boss, target);
                case 8 -> thunderRain(level, boss, target);
                case 9 -> waterJail(level, boss, target);
                case 10 -> oblivionOrb(level, boss, target, true);
                case 11 -> fireBall(level, boss, target);
                case 12 -> acidShell(level, boss, target);
                case 13 -> iceBreaker(level, boss, target);
                case 14 -> tornadoBlade(level, boss, target);
                case 15 -> mudSpears(level, boss, target);
                case 16 -> stoneShot(level, boss, target);
                case 17 -> thunderOrb(level, boss, target);
                case 18 -> reinforcedBarrier(level, boss);
                default -> oblivionOrb(level, boss, target, false);
            }
        }

        // Using >= rather than == means the attack still ends if tick 34 itself is skipped. In
        // phase 2 the cooldown is 6 + nextInt(12), so 6 to 17; in any other phase it is a fixed 8.
        if (t >= 34) {
            boss.clearAttack();
            boss.setGlobalCooldown(boss.getPhase() == 2 ? 6 + boss.getRandom().nextInt(12) : 8);
        }
    }

    /**
     * Fires one large fireball from castPos toward the target, with a hit radius and explosion
     * radius of 8 and 200 burn ticks.
     */
    private static void fireBall(ServerLevel level, AvalonNovariEntity boss, LivingEntity target) {
        ManasSkillInstance instance = magic(boss, AspectualMagics.FIRE_BALL.get());
        FireBallProjectile ball = new FireBallProjectile(level, boss);
        ball.setSkill(instance);
        ball.setSize(3.0F);
        ball.setNoGravity(true);
        // With an attack damage of 50, the direct damage is 400 and the secondary damage is 900.
        ball.setDamage((float)boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * 8.0F);
        ball.setSecondaryDamage((float)boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * 18.0F);
        ball.setExplosionRadius(8.0F);
        ball.setHitRadius(8.0F);
        ball.setBurnTicks(200);
        ball.setImpactParticleCount(8);
        Vec3 pos = castPos(boss);
        ball.moveTo(pos.x, pos.y, pos.z, boss.getYRot(), boss.getXRot());
        ball.shootToward(target, 2.0F, 0.0F);
        level.addFreshEntity(ball);
        level.playSound(null, boss.blockPosition(), TensuraSoundEvents.CAST_FIRE.get(), SoundSource.HOSTILE, 4.0F, 0.7F);
    }

    /**
     * Fires 11 acid balls from a ring around the cast point, all aimed at the target, each
     * carrying corrosion and armor damage.
     */
    private static void acidShell(ServerLevel level, AvalonNovariEntity boss, LivingEntity target) {
        ManasSkillInstance instance = magic(boss, AspectualMagics.ACID_SHELL.get());
        Vec3 base = castPos(boss);
        for (int i = 0; i < 11; ++i) {
            AcidBallProjectile ball = new AcidBallProjectile(level, boss);
            ball.setSkill(instance);
            ball.setSize(1.2F);
            ball.setNoGravity(true);
            ball.setArmorHurt(900);
            ball.setDamage((float)boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * 5.0F);
            ball.setSecondaryDamage((float)boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * 9.0F);
            ball.setHitRadius(4.0F);
            // Corrosion lasts 400 ticks at amplifier 2; the flags are ambient true, particles
            // hidden and icon shown.
            ball.setMobEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CORROSION), 400, 2, true, false, true));
            ball.setBurnTicks(-1);
            // Spaces the balls evenly over a full turn. The vertical term uses twice the angle, so
            // the ring rises and falls twice around its circle. For i = 0 the offset is (1.8, 0,
            // 0).
            double angle = Math.PI * 2.0D * i / 11.0D;
            Vec3 offset = new Vec3(Math.cos(angle) * 1.8D, Math.sin(angle * 2.0D) * 0.7D, Math.sin(angle) * 1.8D);
            ball.setPos(base.add(offset));
            ball.shootToward(target, 2.05F, 0.0F);
            level.addFreshEntity(ball);
        }
        level.playSound(null, boss.blockPosition(), TensuraSoundEvents.CAST_WATER.get(), SoundSource.HOSTILE, 4.0F, 0.65F);
    }

    /**
     * Launches one size-5 ice lance with ice-breaker mode on, plus frost and chill bonus damage of
     * 12x and 8x attack damage on top of its 8x and 16x base.
     */
    private static void iceBreaker(ServerLevel level, AvalonNovariEntity boss, LivingEntity target) {
        ManasSkillInstance instance = magic(boss, AspectualMagics.ICE_BREAKER.get());
        IceLanceProjectile lance = new IceLanceProjectile(level, boss);
        lance.setSkill(instance);
        lance.setSize(5.0F);
        lance.setNoGravity(true);
        lance.setHitRadius(5.0F);
        lance.setDamage((float)boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * 8.0F);
        lance.setSecondaryDamage((float)boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * 16.0F);
        lance.setIceBreaker(true);
        lance.setFrostBonusDamage((float)boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * 12.0F);
        lance.setChillBonusDamage((float)boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * 8.0F);
        Vec3 pos = castPos(boss);
        lance.moveTo(pos.x, pos.y, pos.z, boss.getYRot(), boss.getXRot());
        lance.shootToward(target, 2.2F, 0.0F);
        level.addFreshEntity(lance);
        level.playSound(null, boss.blockPosition(), TensuraSoundEvents.CAST_ICE.get(), SoundSource.HOSTILE, 4.0F, 0.65F);
    }

    /**
     * Sends a slow wind tornado toward the target with a burst delay of 28, a pull force of 0.18
     * and 18 blades on explosion, each blade dealing 6x attack damage.
     */
    private static void tornadoBlade(ServerLevel level, AvalonNovariEntity boss, LivingEntity target) {
        ManasSkillInstance instance = magic(boss, AspectualMagics.TORNADO_BLADE.get());
        WindTornadoProjectile projectile = new WindTornadoProjectile(level, boss);
        projectile.setSkill(instance);
        projectile.setSize(2.0F);
        projectile.setNoGravity(true);
        projectile.setBurstDelay(28);
        projectile.setDamage((float)boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * 6.0F);
        projectile.setSecondaryDamage((float)boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * 12.0F);
        projectile.setHitRadius(8.0F);
        projectile.setPullForce(0.18F);
        projectile.setOnExplodeBlades(18);
        projectile.setBladeDamage((float)boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * 6.0F);
        Vec3 pos = castPos(boss);
        projectile.moveTo(pos.x, pos.y, pos.z, boss.getYRot(), boss.getXRot());
        projectile.shootToward(target, Vec3.ZERO, 1.45F, 0.0F);
        level.addFreshEntity(projectile);
        level.playSound(null, boss.blockPosition(), TensuraSoundEvents.CAST_WIND.get(), SoundSource.HOSTILE, 4.0F, 0.65F);
    }

    /**
     * Drops a water jail on the target. It lasts 240 ticks, has half the boss's max health as its
     * own health, and applies a hit every 25 ticks.
     */
    private static void waterJail(ServerLevel level, AvalonNovariEntity boss, LivingEntity target) {
        ManasSkillInstance instance = magic(boss, AspectualMagics.WATER_JAIL.get());
        WaterJailEntity jail = new WaterJailEntity(level, boss);
        jail.setSkill(instance);
        jail.setLife(240);
        jail.setHealth(boss.getMaxHealth() / 2.0F);
        jail.setDamage((float)boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * 5.0F);
        jail.setSecondaryDamage((float)boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * 10.0F);
        jail.setTickEachHit(25);
        jail.setSize(4.0F);
        // The jail is placed 1.5 blocks below the target's feet, not at the boss.
        jail.setPos(target.getX(), target.getY() - 1.5D, target.getZ());
        level.addFreshEntity(jail);
        // The start animation is triggered only after the entity has been added to the level.
        jail.triggerAnim("controller", "start");
        level.playSound(null, boss.blockPosition(), TensuraSoundEvents.CAST_WATER.get(), SoundSource.HOSTILE, 4.0F, 0.7F);
    }

    /**
     * Raises 14 mud spikes evenly spaced on a circle of radius 4.5 around the target, at the
     * target's height, each lasting 300 ticks.
     */
    private static void mudSpears(ServerLevel level, AvalonNovariEntity boss, LivingEntity target) {
        ManasSkillInstance instance = magic(boss, AspectualMagics.MUD_SPEARS.get());
        Vec3 center = target.position();
        int amount = 14;
        for (int i = 0; i < amount; ++i) {
            double angle = Math.PI * 2.0D * i / amount;
            MudSpikeEntity spike = new MudSpikeEntity(level, boss);
            spike.setSkill(instance);
            spike.setPos(center.x + Math.cos(angle) * 4.5D, center.y, center.z + Math.sin(angle) * 4.5D);
            spike.setDamage((float)boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * 5.0F);
            spike.setSecondaryDamage((float)boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * 7.0F);
            spike.setContactDamage((float)boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * 5.0F);
            spike.setLife(300);
            spike.setYaw(-30.0F);
            // The value passed as pitch is the horizontal heading in degrees from the spike toward
            // the center. For i = 0 the spike sits 4.5 blocks along +x, so atan2(0, -4.5) gives
            // 180 degrees.
            spike.setPitch((float)Math.toDegrees(Math.atan2(center.z - spike.getZ(), center.x - spike.getX())));
            spike.setSize(1.4F);
            level.addFreshEntity(spike);
            spike.triggerAnim("controller", "start");
        }
        level.playSound(null, target.blockPosition(), TensuraSoundEvents.CAST_EARTH.get(), SoundSource.HOSTILE, 4.0F, 0.6F);
    }

    /**
     * Fires 18 piercing stone shots outward in every horizontal direction from the boss's
     * mid-height; the shots are not aimed at the target.
     */
    private static void stoneShot(ServerLevel level, AvalonNovariEntity boss, LivingEntity target) {
        ManasSkillInstance instance = magic(boss, AspectualMagics.STONE_SHOT.get());
        Vec3 center = boss.position().add(0.0D, boss.getBbHeight() * 0.5D, 0.0D);
        for (int i = 0; i < 18; ++i) {
            double angle = Math.PI * 2.0D * i / 18.0D;
            // The 0.12 upward component is added before normalizing. For angle 0, (1, 0.12, 0)
            // becomes about (0.993, 0.119, 0), a slight upward tilt.
            Vec3 dir = new Vec3(Math.cos(angle), 0.12D, Math.sin(angle)).normalize();
            StoneShotProjectile projectile = new StoneShotProjectile(level, boss);
            projectile.setSkill(instance);
            projectile.setNoGravity(true);
            projectile.setPiercingEntity(true);
            projectile.setDamage((float)boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * 4.0F);
            projectile.setSecondaryDamage((float)boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * 8.0F);
            // Each shot starts 3 blocks out along its own direction, so the ring begins outside
            // the boss's body.
            projectile.setPos(center.add(dir.scale(3.0D)));
            projectile.shoot(dir.x, dir.y, dir.z, 1.8F, 0.0F);
            level.addFreshEntity(projectile);
        }
        level.playSound(null, boss.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 4.0F, 0.85F);
    }

    /**
     * Summons a thunder sphere above the boss's head (0.8 of its height over the eye position)
     * with the same owner offset, a strike radius of 14, a look distance of 42 and a 20 tick
     * delay. Its MP cost is set to zero.
     */
    private static void thunderOrb(ServerLevel level, AvalonNovariEntity boss, LivingEntity target) {
        ManasSkillInstance instance = magic(boss, AspectualMagics.THUNDER_ORB.get());
        ThunderSphereProjectile orb = new ThunderSphereProjectile(level, boss);
        orb.setSkill(instance);
        orb.setDamage((float)boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * 8.0F);
        orb.setSecondaryDamage((float)boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * 14.0F);
        orb.setStrikeRadius(14.0F);
        orb.setMpCost(0.0D);
        orb.setExplosionRadius(6.0F);
        orb.setPos(boss.getEyePosition().add(0.0D, boss.getBbHeight() * 0.8D, 0.0D));
        orb.setOwnerOffset(new Vec3(0.0D, boss.getBbHeight() * 0.8D, 0.0D));
        orb.setLookDistance(42.0F);
        orb.setDelayTick(20);
        orb.setDelaySizeChange(0.08F);
        orb.setNoGravity(true);
        level.addFreshEntity(orb);
        level.playSound(null, boss.blockPosition(), TensuraSoundEvents.CAST_LIGHTNING.get(), SoundSource.HOSTILE, 4.0F, 0.7F);
    }

    /**
     * Self-buff: heals 12% of max health (1200 at a max of 10000) and applies magic and physical
     * barriers at amplifier 6 for 260 ticks.
     */
    private static void reinforcedBarrier(ServerLevel level, AvalonNovariEntity boss) {
        boss.heal(boss.getMaxHealth() * 0.12F);
        boss.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_BARRIER), 260, 6, true, false, true), boss);
        boss.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PHYSICAL_BARRIER), 260, 6, true, false, true), boss);
        level.playSound(null, boss.blockPosition(), TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.HOSTILE, 4.0F, 0.75F);
    }

    /**
     * Sweeps a beam from the boss's eyes to the target's mid-body and hits every valid enemy near
     * that segment twice, with space and then darkness damage.
     */
    private static void oblivionOrb(ServerLevel level, AvalonNovariEntity boss, LivingEntity target, boolean unstable) {
        Vec3 start = boss.getEyePosition();
        Vec3 end = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
        // Stable: radius 4.5 and 950 damage, so the darkness pass uses radius 2.79 and 399 damage.
        // Unstable: 7.5 and 2400, so the darkness pass uses 4.65 and 1008.
        double radius = unstable ? 7.5D : 4.5D;
        float damage = unstable ? 2400.0F : 950.0F;

        damageLine(level, boss, source(level, boss, TensuraDamageTypes.SPACE_ELEMENTAL), start, end, radius, damage);
        damageLine(level, boss, source(level, boss, TensuraDamageTypes.DARKNESS_ELEMENTAL), start, end, radius * 0.62D, damage * 0.42F);

        // The radius is reused as the particle spread on every axis, so the unstable orb's cloud
        // is larger as well as denser.
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, end.x, end.y, end.z, unstable ? 180 : 90, radius, radius, radius, unstable ? 0.8D : 0.35D);
        level.sendParticles(ParticleTypes.WHITE_ASH, end.x, end.y, end.z, unstable ? 220 : 100, radius, radius, radius, unstable ? 0.35D : 0.18D);
        level.playSound(null, end.x, end.y, end.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, unstable ? 5.0F : 3.5F, unstable ? 0.42F : 0.72F);
    }

    /**
     * Pulls in or throws back every valid enemy within 34 blocks of the boss's bounding box, and
     * deals 850 space damage to each one.
     */
    private static void spatialCompression(ServerLevel level, AvalonNovariEntity boss) {
        Vec3 center = boss.position().add(0.0D, boss.getBbHeight() * 0.5D, 0.0D);
        // Above half health enemies are pulled in, otherwise they are pushed away
        boolean pull = boss.getHealth() > boss.getMaxHealth() * 0.5F;
        AABB box = boss.getBoundingBox().inflate(34.0D);
        DamageSource source = source(level, boss, TensuraDamageTypes.SPACE_ELEMENTAL);
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, box, boss::isValidEnemy)) {
            // The direction points toward the boss's mid-height when pulling and away from it when
            // pushing.
            Vec3 dir = pull ? center.subtract(living.position()) : living.position().subtract(center);
            // An entity sitting exactly at the center would have no direction to normalize, so it
            // is sent straight up instead.
            if (dir.lengthSqr() < 0.001D) dir = new Vec3(0.0D, 1.0D, 0.0D);
            // A pull adds 2.4 along the direction plus 0.22 upward; a push adds 3.2 plus 0.55.
            // Both are added to the existing velocity rather than replacing it.
            living.setDeltaMovement(living.getDeltaMovement().add(dir.normalize().scale(pull ? 2.4D : 3.2D)).add(0.0D, pull ? 0.22D : 0.55D, 0.0D));
            // Setting hurtMarked makes the changed velocity get sent to the client.
            living.hurtMarked = true;
            hurt(living, source, 850.0F);
        }
        TensuraParticleHelper.spawnServerParticles(level, TensuraParticleUtils.getPurpleWave(1.0F, 12.0F, -0.5F, true), center.x, center.y, center.z);
        level.playSound(null, boss.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 5.0F, 0.45F);
    }

    /**
     * Hits valid enemies in a box extending 8 blocks horizontally and 4 vertically around the
     * target's feet, with soul-scatter damage and spiritual damage.
     */
    private static void erasureRune(ServerLevel level, AvalonNovariEntity boss, LivingEntity target) {
        Vec3 center = target.position();
        DamageSource source = source(level, boss, TensuraDamageTypes.SOUL_SCATTER);
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(8.0D, 4.0D, 8.0D), boss::isValidEnemy)) {
            // Enemies weaker than the boss are erased outright
            if (getEp(living) > 0.0D && getEp(living) < getEp(boss)) {
                // The damage is twenty times the victim's own max health, and the spiritual hit of
                // 999999 is meant to empty its spiritual health in hurtSpiritual.
                hurt(living, source, living.getMaxHealth() * 20.0F);
                hurtSpiritual(living, 999999.0F, source);
            } else {
                // Enemies with EP equal to or above the boss's take a fixed 1600 health damage and
                // 2200 spiritual damage.
                hurt(living, source, 1600.0F);
                hurtSpiritual(living, 2200.0F, source);
            }
        }
        // Particles are centered on the block under the target's position, just above its floor,
        // and spread 7 blocks sideways.
        BlockPos pos = BlockPos.containing(center);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.CRYING_OBSIDIAN.defaultBlockState()), pos.getX() + 0.5D, pos.getY() + 0.25D, pos.getZ() + 0.5D, 160, 7.0D, 0.15D, 7.0D, 0.25D);
        level.playSound(null, pos, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.HOSTILE, 4.0F, 0.28F);
    }

    /**
     * Fire area around the target's position: radius 13, base damage 1200, upward lift 0.8.
     */
    private static void fireStorm(ServerLevel level, AvalonNovariEntity boss, LivingEntity target) {
        areaDamage(level, boss, target.position(), 13.0D, TensuraDamageTypes.FIRE_ELEMENTAL, 1200.0F, 0.8D);
        level.sendParticles(ParticleTypes.FLAME, target.getX(), target.getY() + 1.0D, target.getZ(), 260, 11.0D, 5.0D, 11.0D, 0.45D);
        level.playSound(null, target.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 4.0F, 0.62F);
    }

    /**
     * Ice area around the target's position: a wider radius of 15, base damage 1000 and a weaker
     * lift of 0.35.
     */
    private static void blizzard(ServerLevel level, AvalonNovariEntity boss, LivingEntity target) {
        areaDamage(level, boss, target.position(), 15.0D, TensuraDamageTypes.ICE_ELEMENTAL, 1000.0F, 0.35D);
        level.sendParticles(ParticleTypes.SNOWFLAKE, target.getX(), target.getY() + 1.0D, target.getZ(), 300, 12.0D, 5.5D, 12.0D, 0.3D);
        level.playSound(null, target.blockPosition(), SoundEvents.PLAYER_HURT_FREEZE, SoundSource.HOSTILE, 4.0F, 0.55F);
    }

    /**
     * Single-target attack: 1350 insanity damage, 3200 spiritual damage, and magic interference at
     * amplifier 2 for 120 ticks.
     */
    private static void mentalCrush(ServerLevel level, AvalonNovariEntity boss, LivingEntity target) {
        DamageSource source = source(level, boss, TensuraDamageTypes.INSANITY);
        hurt(target, source, 1350.0F);
        hurtSpiritual(target, 3200.0F, source);
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE), 120, 2, true, false, true));
        level.sendParticles(ParticleTypes.WITCH, target.getX(), target.getY() + target.getBbHeight() * 0.5D, target.getZ(), 110, 1.0D, 1.2D, 1.0D, 0.2D);
        level.playSound(null, target.blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 4.0F, 0.32F);
    }

    /**
     * Single-target attack: 900 earth damage plus movement interference at amplifier 3 for 120
     * ticks.
     */
    private static void mudhand(ServerLevel level, AvalonNovariEntity boss, LivingEntity target) {
        DamageSource source = source(level, boss, TensuraDamageTypes.EARTH_ELEMENTAL);
        hurt(target, source, 900.0F);
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), 120, 3, true, false, true));
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.MUD.defaultBlockState()), target.getX(), target.getY() + 0.1D, target.getZ(), 180, 3.0D, 0.35D, 3.0D, 0.22D);
        level.playSound(null, target.blockPosition(), SoundEvents.MUD_BREAK, SoundSource.HOSTILE, 4.0F, 0.6F);
    }

    /**
     * Seven strikes land at random points up to 8 blocks from the target in x and z, each a
     * separate radius 4 area. An enemy inside overlapping strikes takes each one, since hurt
     * clears invulnerability between hits.
     */
    private static void thunderRain(ServerLevel level, AvalonNovariEntity boss, LivingEntity target) {
        for (int i = 0; i < 7; ++i) {
            Vec3 pos = target.position().add((level.random.nextDouble() - 0.5D) * 16.0D, 0.0D, (level.random.nextDouble() - 0.5D) * 16.0D);
            areaDamage(level, boss, pos, 4.0D, TensuraDamageTypes.LIGHTNING_ELEMENTAL, 750.0F, 0.65D);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, pos.x, pos.y + 2.0D, pos.z, 70, 2.0D, 4.0D, 2.0D, 0.45D);
        }
        level.playSound(null, target.blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, 4.5F, 0.75F);
    }

    /**
     * The box is a cube with half-side equal to the radius. A distance check then drops entities
     * farther than the radius plus their width, so the corners of the cube are excluded.
     */
    private static void areaDamage(ServerLevel level, AvalonNovariEntity boss, Vec3 center, double radius, ResourceKey<DamageType> type, float damage, double lift) {
        DamageSource source = source(level, boss, type);
        List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(radius), boss::isValidEnemy);
        for (LivingEntity living : list) {
            double dist = living.position().distanceTo(center);
            if (dist > radius + living.getBbWidth()) continue;
            // close runs from 1 at the center to 0 at the radius or beyond, and damage is scaled
            // by 0.45 + close. For a fire storm, an enemy 6.5 blocks from the center has close 0.5
            // and takes 1200 * 0.95 = 1140; one at the edge takes 540.
            double close = 1.0D - Math.min(1.0D, dist / radius);
            hurt(living, source, damage * (0.45F + (float)close));
            Vec3 push = living.position().subtract(center);
            if (push.lengthSqr() < 0.001D) push = new Vec3(0.0D, 1.0D, 0.0D);
            // Knockback points away from the center with strength 0.35 + close * 0.5, plus the
            // caller's fixed lift.
            living.setDeltaMovement(living.getDeltaMovement().add(push.normalize().scale(0.35D + close * 0.5D)).add(0.0D, lift, 0.0D));
            living.hurtMarked = true;
        }
    }

    /**
     * The search box spans the segment and is padded by the radius plus 2. The exact test then
     * uses the distance from each entity's mid-height to the segment, with half its width as a
     * margin.
     */
    private static void damageLine(ServerLevel level, AvalonNovariEntity boss, DamageSource source, Vec3 start, Vec3 end, double radius, float damage) {
        List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, new AABB(start, end).inflate(radius + 2.0D), boss::isValidEnemy);
        for (LivingEntity living : list) {
            Vec3 center = living.position().add(0.0D, living.getBbHeight() * 0.5D, 0.0D);
            double distance = distanceToSegment(center, start, end);
            if (distance > radius + living.getBbWidth() * 0.5D) continue;
            double close = 1.0D - Math.min(1.0D, distance / radius);
            // The damage factor is 0.6 + close * 0.8: 1.4 on the beam's axis and 0.6 at its edge.
            // A stable orb's space pass therefore deals 1330 on the axis and 570 at the edge.
            hurt(living, source, damage * (0.6F + (float)close * 0.8F));
        }
    }

    private static DamageSource source(ServerLevel level, AvalonNovariEntity boss, ResourceKey<DamageType> type) {
        return TensuraDamageTypes.getEntityDamageSource(level, type, boss);
    }

    // Clears invulnerability frames so repeated hits in the same tick all land
    private static void hurt(LivingEntity target, DamageSource source, float amount) {
        target.invulnerableTime = 0;
        target.hurt(source, amount);
        // Resetting the frames again after the call also leaves none behind for the next hit of
        // the same cast.
        target.invulnerableTime = 0;
    }

    /**
     * Teaches the skill to the boss, ignoring any error, then looks the instance up. Callers hand
     * the result to setSkill without checking it.
     */
    private static ManasSkillInstance magic(AvalonNovariEntity boss, ManasSkill skill) {
        try {
            SkillHelper.learnSkill(boss, skill);
        } catch (Throwable ignored) {
        }
        return SkillUtils.getSkillOrNull(boss, skill);
    }

    // Faces the target and returns a point one block in front of the boss at eye height
    private static Vec3 castPos(AvalonNovariEntity boss) {
        boss.lookAt(EntityAnchorArgument.Anchor.EYES, boss.resolveTarget() == null ? boss.getEyePosition().add(boss.getLookAngle()) : boss.resolveTarget().getEyePosition());
        // 0.017453292 converts degrees to radians. lookAt runs first, so the yaw read here already
        // faces the target.
        float angle = 0.017453292F * boss.getYRot();
        // sin(PI + a) equals -sin(a), which gives the forward vector (-sin yaw, cos yaw). At yaw 0
        // the point is one block along +z; at yaw 90 it is one block along -x.
        double xOffset = Math.sin(Math.PI + angle);
        double zOffset = Math.cos(angle);
        return new Vec3(boss.getX() + xOffset, boss.getEyeY(), boss.getZ() + zOffset);
    }

    /**
     * Projects the point onto the segment and clamps the projection to the ends. For start
     * (0,0,0), end (10,0,0) and point (15,3,0), t = 1.5 is clamped to 1, so the distance is to
     * (10,0,0), which is sqrt(34), about 5.83.
     */
    private static double distanceToSegment(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 line = end.subtract(start);
        double len = line.lengthSqr();
        // A segment of near-zero length is treated as a single point so the projection never
        // divides by zero.
        if (len <= 0.0001D) return point.distanceTo(start);
        double t = point.subtract(start).dot(line) / len;
        t = Math.max(0.0D, Math.min(1.0D, t));
        return point.distanceTo(start.add(line.scale(t)));
    }

    /**
     * EP here is the sum of max aura and max magicule (each only if the entity has that
     * attribute), plus max health and max spiritual health. erasureRune uses it to compare
     * strength.
     */
    private static double getEp(LivingEntity entity) {
        double value = 0.0D;
        AttributeInstance aura = entity.getAttribute(TensuraAttributes.MAX_AURA);
        AttributeInstance magicule = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (aura != null) value += aura.getValue();
        if (magicule != null) value += magicule.getValue();
        value += entity.getAttributeValue(Attributes.MAX_HEALTH);
        value += entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        return value;
    }

    /**
     * Lowers the target's spiritual health, clamped at zero, and marks the storage dirty. If it
     * reaches zero while the target is alive, the target is killed through the given source. Any
     * exception is swallowed, so a failure here leaves the spell's other effects in place.
     */
    private static void hurtSpiritual(LivingEntity target, float amount, DamageSource source) {
        try {
            IExistence ex = TensuraStorages.getExistenceFrom(target);
            ex.setSpiritualHealth(Math.max(0.0D, ex.getSpiritualHealth() - amount));
            ex.markDirty();
            if (ex.getSpiritualHealth() <= 0.0D && target.isAlive()) {
                // Health is set to zero before die is called with the spell's damage source.
                target.setHealth(0.0F);
                target.die(source);
            }
        } catch (Throwable ignored) {
        }
    }
}
