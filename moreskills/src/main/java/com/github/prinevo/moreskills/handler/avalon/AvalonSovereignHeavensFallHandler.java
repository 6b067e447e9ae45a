/*
 * Runs a server-side volley that fires homing beams from the caster at up to 96 nearby enemies.
 * `activate` gathers valid enemies nearest-first, sends one visual payload per target plus one
 * area payload, stores a `VolleyState` under the caster's UUID and starts a cooldown. Each later
 * `tick` advances that state. Beams launch from a ring around the caster, steer toward their
 * targets, and deal split holy and light damage on contact or when their lifetime runs out. The
 * entry is dropped once every beam has finished, when the caster dies or is removed, or when
 * `cleanup` is called.
 */
package com.github.prinevo.moreskills.handler.avalon;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.AvalonSovereignHeavensFallVfxPayload;
import com.github.prinevo.moreskills.support.RoyalSkillSupport;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

final class AvalonSovereignHeavensFallHandler implements AvalonSovereignModeHandler {
    /**
     * Shared by every caster and keyed by caster UUID, so each caster holds at most one volley; a
     * later activation replaces the earlier entry.
     */
    private static final Map<UUID, VolleyState> ACTIVE = new HashMap<>();
    /**
     * Volley age at which beams launch; with `age` incremented before use, they launch on the
     * third tick and first move on the fourth.
     */
    private static final int FIRE_START = 3;
    /**
     * Flight ticks after which a beam hits its target regardless of distance.
     */
    private static final int SERVER_BEAM_LIFE = 86;
    private static final int CLIENT_DURATION = 104;
    /**
     * Only the nearest this many enemies are kept.
     */
    private static final int MAX_TARGETS = 96;
    /**
     * Base contact distance, widened per target: a target 0.6 wide gives 1.10 + 0.33 = 1.43.
     */
    private static final double HIT_RADIUS = 1.10D;

    @Override
    public String name() {
        return "Heaven's Fall";
    }

    @Override
    public double magiculeCost(LivingEntity caster, ManasSkillInstance skill) {
        return MoreSkillsConfigs.GRAND.avalon.heavensFallCost.get();
    }

    @Override
    public void activate(ManasSkillInstance skill, LivingEntity caster, int modeLevel) {
        if (!(caster.level() instanceof ServerLevel level)) {
            return;
        }
        // Returns before anything is charged or cooled down if the mode is on cooldown or the
        // caster lacks energy.
        if (skill.getCoolDown(modeLevel) > 0 || EnergyHelper.isOutOfEnergy(caster, skill, modeLevel)) {
            return;
        }
        double radius = MoreSkillsConfigs.GRAND.avalon.heavensFallRadius.get();
        // Copied into a new list so it can be filtered and sorted in place.
        List<LivingEntity> targets = new ArrayList<>(RoyalSkillSupport.enemiesInRange(caster, radius));
        targets.removeIf(target -> !RoyalSkillSupport.validEnemy(caster, target));
        // Ascending squared distance, so the truncation below keeps the closest enemies.
        targets.sort(Comparator.comparingDouble(caster::distanceToSqr));
        if (targets.size() > MAX_TARGETS) {
            targets = new ArrayList<>(targets.subList(0, MAX_TARGETS));
        }
        // With no valid enemies, nothing is stored and no cooldown or mastery is applied.
        if (targets.isEmpty()) {
            return;
        }

        float damage = MoreSkillsConfigs.GRAND.avalon.heavensFallDamage.get().floatValue();
        // Chest-height origin at 0.64 of the caster's height; targets use 0.55, and `tick`
        // recomputes both with the same factors.
        Vec3 casterCenter = caster.position().add(0.0D, caster.getBbHeight() * 0.64D, 0.0D);
        VolleyState state = new VolleyState(modeLevel, damage);
        int index = 0;
        for (LivingEntity target : targets) {
            Vec3 targetCenter = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
            // The index fixes each beam's slot on the launch ring and its outward kick.
            state.beams.add(new TargetBeam(target.getUUID(), target.getId(), index));
            AvalonSovereignHeavensFallVfxPayload.send(level, caster, target, casterCenter, targetCenter,
                    3.6F, CLIENT_DURATION, index);
            index++;
        }
        ACTIVE.put(caster.getUUID(), state);
        // Area-wide effect with no target, sized by the search radius, flagged by index -1.
        AvalonSovereignHeavensFallVfxPayload.send(level, caster, null, casterCenter, casterCenter,
                (float) radius, 58, -1);

        level.playSound(null, caster.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS,
                4.4F, 1.72F);
        level.playSound(null, caster.blockPosition(), SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS,
                3.2F, 1.78F);
        caster.swing(InteractionHand.MAIN_HAND, true);
        // The cooldown is set only after a volley has actually been stored.
        skill.setCoolDown(320, modeLevel);
        skill.addMasteryPoint(caster);
        skill.markDirty();
    }

    @Override
    public void tick(ManasSkillInstance skill, LivingEntity caster) {
        if (!(caster.level() instanceof ServerLevel level)) {
            return;
        }
        VolleyState state = ACTIVE.get(caster.getUUID());
        if (state == null) {
            return;
        }
        // A dead or removed caster drops its volley without dealing any further damage.
        if (!caster.isAlive() || caster.isRemoved()) {
            ACTIVE.remove(caster.getUUID());
            return;
        }
        state.tick(level, caster, skill);
        if (state.done()) {
            ACTIVE.remove(caster.getUUID());
        }
    }

    @Override
    public void cleanup(LivingEntity caster) {
        ACTIVE.remove(caster.getUUID());
    }

    private static final class VolleyState {
        private final int mode;
        private final float damage;
        private final List<TargetBeam> beams = new ArrayList<>();
        private int age;

        private VolleyState(int mode, float damage) {
            this.mode = mode;
            this.damage = damage;
        }

        private void tick(ServerLevel level, LivingEntity caster, ManasSkillInstance skill) {
            age++;
            Vec3 casterPos = caster.position().add(0.0D, caster.getBbHeight() * 0.64D, 0.0D);
            for (TargetBeam beam : beams) {
                if (beam.finished) {
                    continue;
                }
                LivingEntity target = resolve(level, beam.targetUuid, beam.targetId);
                // A vanished or no-longer-valid target ends its beam silently, with no damage.
                if (target == null || !RoyalSkillSupport.validEnemy(caster, target)) {
                    beam.finished = true;
                    continue;
                }
                Vec3 targetPos = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
                Basis basis = basis(casterPos, targetPos);
                if (age < FIRE_START) {
                    continue;
                }
                // Deterministic per caster–target pair, so the ring offset stays stable from tick
                // to tick.
                long trajectorySeed = trajectorySeed(caster.getId(), beam.targetId);
                Vec3 socket = socket(casterPos, basis, age, beam.index, trajectorySeed);
                // Launch tick: the beam is placed on the ring and kicked outward without moving.
                // Index 0 gets speed 2.35 outward plus 0.38 forward.
                if (!beam.active) {
                    beam.active = true;
                    beam.age = 0;
                    beam.pos = socket;
                    Vec3 outward = radialOut(basis, beam.index, age, trajectorySeed).scale(2.35D + (beam.index % 5) * 0.045D);
                    beam.vel = outward.add(basis.forward.scale(0.38D));
                    continue;
                }
                beam.age++;
                double hitRadius = HIT_RADIUS + target.getBbWidth() * 0.55D;
                Vec3 desired = targetPos.subtract(beam.pos);
                double dist = desired.length();
                // Checked before moving, so a beam that launched or drifted inside reach hits at
                // once.
                if (dist <= hitRadius) {
                    hit(level, caster, skill, target, targetPos);
                    beam.finished = true;
                    continue;
                }
                // Guarantees damage: after 86 flight ticks the target is hit wherever the beam is.
                if (beam.age > SERVER_BEAM_LIFE) {
                    hit(level, caster, skill, target, targetPos);
                    beam.finished = true;
                    continue;
                }

                // Homing: steering strength ramps up with beam age
                double curve = Mth.clamp((beam.age - 4.0D) / 24.0D, 0.0D, 1.0D);
                // `curve` ramps from 0 to 1 over beam ages 4–28 and `hardTrack` over ages 22–44.
                // At age 16 the turn blend is 0.18 and the thrust is 0.1375; from age 44 on they
                // are 0.60 and 0.285.
                double hardTrack = Mth.clamp((beam.age - 22.0D) / 22.0D, 0.0D, 1.0D);
                Vec3 desiredDir = desired.normalize();
                // Falls back to the desired direction when velocity is near zero, to avoid
                // normalizing a zero vector.
                Vec3 currentDir = beam.vel.lengthSqr() > 0.0001D ? beam.vel.normalize() : desiredDir;
                Vec3 steerDir = currentDir.lerp(desiredDir, 0.18D + hardTrack * 0.42D).normalize();
                Vec3 accel = steerDir.scale(0.07D + curve * 0.135D + hardTrack * 0.08D);
                // The 0.905 damping bleeds off the launch kick so steering gradually dominates.
                beam.vel = beam.vel.scale(0.905D).add(accel);
                double speed = beam.vel.length();
                // Speed cap grows from 1.52 by 0.014 per tick until it tops out at 2.47 around age
                // 68.
                double maxSpeed = 1.52D + Math.min(0.95D, beam.age * 0.014D);
                if (speed > maxSpeed) {
                    beam.vel = beam.vel.normalize().scale(maxSpeed);
                }
                Vec3 previous = beam.pos;
                Vec3 next = previous.add(beam.vel);
                beam.pos = next;
                // A step can be longer than the hit radius, so the whole segment moved this tick
                // is tested rather than just its end point.
                if (RoyalSkillSupport.distanceToSegment(targetPos, previous, next) <= hitRadius) {
                    hit(level, caster, skill, target, targetPos);
                    beam.finished = true;
                }
            }
        }

        /**
         * Splits damage 60% holy and 40% light; with 100 damage that is 60 then 40. Each part
         * falls back to `unavoidableDamage` when `hurt` reports no effect and the target still
         * lives.
         */
        private void hit(ServerLevel level, LivingEntity caster, ManasSkillInstance skill,
                         LivingEntity target, Vec3 position) {
            DamageSource holy = TensuraDamageTypes.getEntityDamageSource(
                    level, TensuraDamageTypes.HOLY_DAMAGE, caster);
            DamageSource light = TensuraDamageTypes.getEntityDamageSource(
                    level, TensuraDamageTypes.LIGHT_ELEMENTAL, caster);
            // Cleared before each part so both parts, and other beams landing this tick, are not
            // swallowed by hurt immunity.
            target.invulnerableTime = 0;
            boolean holyHit = target.hurt(holy, damage * 0.60F);
            if (!holyHit && target.isAlive()) {
                RoyalSkillSupport.unavoidableDamage(target, holy, damage * 0.60F);
            }
            // The light part is skipped if the holy part already killed the target.
            if (target.isAlive()) {
                target.invulnerableTime = 0;
                boolean lightHit = target.hurt(light, damage * 0.40F);
                if (!lightHit && target.isAlive()) {
                    RoyalSkillSupport.unavoidableDamage(target, light, damage * 0.40F);
                }
            }
            RoyalSkillSupport.markCombat(caster, target);
            // Plays only for targets whose entity id is a multiple of 4, thinning the sound on
            // large volleys.
            if ((target.getId() & 3) == 0) {
                level.playSound(null, position.x, position.y, position.z, SoundEvents.AMETHYST_CLUSTER_BREAK,
                        SoundSource.PLAYERS, 1.1F, 1.85F);
            }
        }

        private boolean done() {
            // The volley is held for at least 7 ticks even if every beam ended early.
            if (age < 7) {
                return false;
            }
            for (TargetBeam beam : beams) {
                if (!beam.finished) {
                    return false;
                }
            }
            return true;
        }
    }

    private static LivingEntity resolve(ServerLevel level, UUID uuid, int id) {
        // Looks up by UUID first and falls back to the numeric entity id, returning null if
        // neither is a living entity.
        if (uuid != null && level.getEntity(uuid) instanceof LivingEntity living) {
            return living;
        }
        return level.getEntity(id) instanceof LivingEntity living ? living : null;
    }

    // Launch point on a golden-angle ring around the caster, facing the target
    private static Vec3 socket(Vec3 caster, Basis basis, double t, int index, long seed) {
        // Successive indices step by the golden angle so slots spread evenly. Ring radius is 1.95
        // + 0.30·(index mod 7) + 0.42·hash, so between 1.95 and 4.17. A vertical bob of ±0.30 is
        // added, and the point is pulled 0.26 back from the target direction.
        double angle = index * 2.399963229728653D + seed * 0.00031D + t * 0.03D;
        double ring = 1.95D + (index % 7) * 0.30D + hash(seed, index + 4) * 0.42D;
        double wave = Math.sin(t * 0.12D + index) * 0.30D;
        return caster
                .add(basis.right.scale(Math.cos(angle) * ring))
                .add(basis.up.scale(Math.sin(angle) * ring + wave))
                .subtract(basis.forward.scale(0.26D));
    }

    private static Vec3 radialOut(Basis basis, int index, double t, long seed) {
        // Same slot angle as `socket` but with a slower time drift; returns a unit vector
        // perpendicular to `forward`.
        double angle = index * 2.399963229728653D + seed * 0.00031D + t * 0.014D;
        return basis.right.scale(Math.cos(angle)).add(basis.up.scale(Math.sin(angle))).normalize();
    }

    private static Basis basis(Vec3 caster, Vec3 target) {
        // Builds an orthonormal frame facing the target. `forward` falls back to +Z when the two
        // points coincide, `right` falls back to +X when `forward` is vertical, and `up` is
        // `right` × `forward`.
        Vec3 forward = target.subtract(caster);
        if (forward.lengthSqr() < 0.0001D) {
            forward = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            forward = forward.normalize();
        }
        Vec3 right = forward.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.lengthSqr() < 0.0001D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            right = right.normalize();
        }
        Vec3 up = right.cross(forward).normalize();
        return new Basis(forward, right, up);
    }

    private static long trajectorySeed(int sourceId, int targetId) {
        // Caster id fills the high 32 bits and target id the masked low 32 bits, xored with a
        // fixed constant.
        return (((long) sourceId) << 32) ^ (targetId & 0xFFFFFFFFL) ^ 0x6A09E667F3BCC909L;
    }

    // Bit-mixing hash mapped to [0, 1]
    private static float hash(long seed, int value) {
        long x = seed ^ (value * -7046029254386353131L);
        x ^= x >>> 30;
        x *= -4658895280553007687L;
        x ^= x >>> 27;
        x *= -7723592293110705685L;
        x ^= x >>> 31;
        // Keeps the low 24 bits and divides by their maximum, so the result spans 0 to 1
        // inclusive.
        return (x & 0xFFFFFFL) / 16777215.0F;
    }

    private record Basis(Vec3 forward, Vec3 right, Vec3 up) {
    }

    /**
     * Per-target flight state: `active` turns on at launch, `finished` is terminal, and `age`
     * counts ticks since launch. `pos` and `vel` stay zero until launch sets them.
     */
    private static final class TargetBeam {
        private final UUID targetUuid;
        private final int targetId;
        private final int index;
        private boolean active;
        private boolean finished;
        private int age;
        private Vec3 pos = Vec3.ZERO;
        private Vec3 vel = Vec3.ZERO;

        private TargetBeam(UUID targetUuid, int targetId, int index) {
            this.targetUuid = targetUuid;
            this.targetId = targetId;
            this.index = index;
        }
    }
}
