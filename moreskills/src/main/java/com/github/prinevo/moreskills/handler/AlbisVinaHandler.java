/*
 * Server-side state and event handling for the Albis Vina and Elfaria skills. It tracks each
 * owner's clone entities, makes idle clones copy a player's magic cast, runs delayed ice spear
 * strikes, and grants a configured package of skills. init registers three listeners. Skill
 * activation feeds startCloneMagicCasts, each player post-tick drives tickPlayer (spear countdown,
 * package grant, clone pruning), and dimension travel shatters and forgets the player's clones.
 * Every player shares the static collections, and none of them is synchronized.
 */
package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.ability.skill.unique.AlbisVinaSkill;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.net.msg.AlbisVinaVfxPayload;
import com.github.prinevo.moreskills.registry.skill.AllSkills;
import com.github.prinevo.moreskills.world.entity.ArsWeissCloneEntity;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.TickEvent;

import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AlbisVinaHandler {
    /**
     * Clones per owner UUID, in the order they were added. Dead or removed entries are pruned
     * lazily by getClones, forgetClone, cloneIndex and the per-tick updateCloneList. forgetClone
     * and updateCloneList also drop the key once its list is empty.
     */
    private static final Map<UUID, List<ArsWeissCloneEntity>> CLONES = new HashMap<>();
    /**
     * UUIDs that have already been given the package. Nothing in this class removes entries, so a
     * player gets the package once unless retryPackageGrantOnToggle is set.
     */
    private static final Set<UUID> PACKAGE_GRANTED = new HashSet<>();
    /**
     * One queue for all owners. tickSpears only advances entries whose owner matches the ticking
     * player, so a spear's countdown runs only while its owner is ticking.
     */
    private static final List<QueuedSpear> SPEARS = new ArrayList<>();
    /**
     * Key built by hand from its namespace and path, and checked next to
     * TensuraDamageTypes.ICE_ELEMENTAL in isWaterOrIce.
     */
    private static final ResourceKey<DamageType> WATER_ELEMENTAL = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", "water_elemental"));

    private AlbisVinaHandler() {
    }

    private static MoreSkillsConfigs.AlbisVinaConfig cfg() {
        return MoreSkillsConfigs.GRAND.albisVina;
    }

    public static void init() {
        // Only server players are handled. The listener always returns pass, so the owner's own
        // activation goes ahead and clone casts are only added on top of it.
        SkillEvents.ACTIVATE_SKILL.register((skillInstance, owner, keyNumber, mode) -> {
            if (!(owner instanceof net.minecraft.server.level.ServerPlayer player)) return EventResult.pass();


            io.github.manasmods.manascore.skill.api.ManasSkillInstance instance = skillInstance.get();
            io.github.manasmods.manascore.skill.api.ManasSkill skill = instance.getSkill();
            if (skill instanceof io.github.manasmods.tensura.ability.magic.Magic magic) {
                startCloneMagicCasts(player, instance, magic, keyNumber, mode);
            }

            return EventResult.pass();
        });

        TickEvent.PLAYER_POST.register(player -> {
            if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) tickPlayer(serverPlayer);
        });
        TensuraEntityEvents.DIMENSION_TRAVEL_EVENT.register((entity, dest, pos) -> {
            if (entity instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                removeAllClones(serverPlayer);
                clearPlayer(serverPlayer.getUUID());
            }
            return EventResult.pass();
        });
    }

    /**
     * There is no duplicate check, so adding the same clone twice puts it in the list twice.
     */
    public static void addClone(UUID owner, ArsWeissCloneEntity clone) {
        CLONES.computeIfAbsent(owner, ignored -> new ArrayList<>()).add(clone);
    }

    public static void forgetClone(ArsWeissCloneEntity clone) {
        UUID owner = clone.getOwnerUUIDValue();
        if (owner == null) return;
        List<ArsWeissCloneEntity> list = CLONES.get(owner);
        if (list == null) return;
        // The same pass also sweeps out any other dead or removed clones in the owner's list.
        list.removeIf(c -> c == clone || !c.isAlive() || c.isRemoved());
        if (list.isEmpty()) CLONES.remove(owner);
    }

    public static List<ArsWeissCloneEntity> getClones(UUID owner) {
        List<ArsWeissCloneEntity> list = CLONES.get(owner);
        if (list == null) return List.of();
        // Nulls must be pruned here before List.copyOf, which rejects null elements. The caller
        // gets an immutable snapshot, while the stored list is compacted in place.
        list.removeIf(clone -> clone == null || !clone.isAlive() || clone.isRemoved());
        return List.copyOf(list);
    }

    public static void removeAllClones(Player player) {
        removeAllClones(player.getUUID());
    }

    public static void removeAllClones(net.minecraft.server.level.ServerPlayer player) {
        removeAllClones(player.getUUID());
    }

    public static void removeAllClones(UUID owner) {
        // The entry is removed before shattering, so any forgetClone call made during shatter
        // finds no list and returns early, and the list being looped over is not changed
        // underneath the loop.
        List<ArsWeissCloneEntity> list = CLONES.remove(owner);
        if (list == null) return;
        for (ArsWeissCloneEntity clone : list) if (clone != null && clone.isAlive()) clone.shatter(false);
    }

    /**
     * Drops the list without shattering anything. init and tickPlayer call removeAllClones first
     * when the clones must also be destroyed.
     */
    public static void clearPlayer(UUID uuid) {
        CLONES.remove(uuid);
    }

    public static boolean isFormulaBlacklisted(ResourceLocation id) {
        return cfg().formulaSuccessionBlacklist.get().contains(id.toString());
    }

    /**
     * Matches the two keyed types first, then falls back to a substring test on the damage type's
     * registry path. For example, a path such as "frost_bite" matches through "frost". A type with
     * no registry key yields false.
     */
    public static boolean isWaterOrIce(DamageSource source) {
        if (source == null) return false;
        if (source.is(TensuraDamageTypes.ICE_ELEMENTAL)) return true;
        if (source.is(WATER_ELEMENTAL)) return true;
        return source.typeHolder().unwrapKey().map(key -> {
            String path = key.location().getPath();
            return path.contains("ice") || path.contains("water") || path.contains("frost") || path.contains("cold") || path.contains("blizzard");
        }).orElse(false);
    }

    /**
     * A clone counts only when its stored owner UUID equals the owner's UUID. A clone whose owner
     * UUID is null gives false, because equals(null) is false.
     */
    public static boolean isOwnerOrClone(LivingEntity owner, Entity attacker) {
        if (attacker == owner) return true;
        if (attacker instanceof ArsWeissCloneEntity clone)
            return owner.getUUID().equals(clone.getOwnerUUIDValue());
        return false;
    }

    /**
     * The delay is counted in the owner's ticks. A delay of 1 or less strikes on the owner's next
     * tick, because tickSpears decrements before it tests.
     */
    public static void queueSpear(UUID owner, Vec3 impact, int delay, float damage, boolean main) {
        SPEARS.add(new QueuedSpear(owner, impact, delay, damage, main));
    }

    public static void grantAlbisPackage(LivingEntity entity) {
        if (!(entity instanceof net.minecraft.server.level.ServerPlayer player)) return;
        if (!cfg().grantPackageOnAcquire.get()) return;
        // Set.add returns false when the UUID is already present, and the grant then goes on only
        // if the retry option is on. Because tickPlayer calls this every tick while the player
        // holds Albis, retry means the list is checked again each tick, and skills the player
        // already has are skipped through hasSkill.
        if (!PACKAGE_GRANTED.add(player.getUUID()) && !cfg().retryPackageGrantOnToggle.get()) return;
        for (String id : cfg().grantedSkillIds.get()) {
            // Ids that resolve to no registered skill give null and are skipped.
            io.github.manasmods.manascore.skill.api.ManasSkill skill = io.github.manasmods.manascore.skill.api.SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id));
            if (skill != null && !SkillUtils.hasSkill(player, skill)) SkillHelper.learnSkill(player, skill);
        }
    }

    /**
     * The checks run in order: at least one of the two skills is toggled, the instance is tagged
     * as magic, the formula filter passes, staff casting is allowed or not in use, the skill is
     * not blacklisted, mastery is non-negative, and live clones exist. Only then do any clones
     * start casting.
     */
    private static void startCloneMagicCasts(net.minecraft.server.level.ServerPlayer player, io.github.manasmods.manascore.skill.api.ManasSkillInstance instance, io.github.manasmods.tensura.ability.magic.Magic magic, int keyNumber, int mode) {
        io.github.manasmods.manascore.skill.api.ManasSkillInstance albis = SkillUtils.getSkillOrNull(player, AllSkills.ALBIS_VINA.get());
        io.github.manasmods.manascore.skill.api.ManasSkillInstance elfaria = SkillUtils.getSkillOrNull(player, AllSkills.ELFARIA_THE_HALLOWED_ICEMAIDEN.get());
        boolean albisConnect = albis != null && albis.isToggled();
        boolean elfariaConnect = elfaria != null && elfaria.isToggled();
        if (!albisConnect && !elfariaConnect) return;
        if (!instance.is(TensuraSkillTags.MAGIC)) return;
        if (!isSupportedFormulaMagic(instance, elfariaConnect)) return;
        if (!cfg().formulaAllowStaffCasting.get() && Magic.isStaffCasting(instance, player)) return;
        if (isFormulaBlacklisted(instance.getSkillId())) return;
        if (instance.getMastery() < 0) return;
        // The clamp gives clones at least a one-tick cast even when the reported casting time is
        // zero or negative.
        int castTime = Math.max(1, magic.getCastingTime(instance, player));
        List<ArsWeissCloneEntity> clones = getClones(player.getUUID());
        if (clones.isEmpty()) return;
        // The look vector and rotations are captured once, so every clone aims the same way the
        // owner faced at activation.
        Vec3 look = player.getLookAngle();

        boolean masteredAlbis = albisConnect && albis != null && albis.isMastered(player);
        boolean masteredElfaria = elfariaConnect && elfaria != null && elfaria.isMastered(player);

        // Idle clones mirror the owner's cast; mastery raises how many may join.
        int albisLimit = masteredAlbis ? 3 : 2;
        int albisStarted = 0;
        // Albis pass: only formula clones, taken in list order, up to the limit. Busy or dead
        // clones are skipped and not counted. For example, with Albis mastered and four idle
        // formula clones, the first three start and the fourth stays idle.
        for (ArsWeissCloneEntity clone : clones) {
            if (!albisConnect) break;
            if (albisStarted >= albisLimit) break;
            if (!clone.isAlbisFormulaClone()) continue;
            if (!clone.isAlive() || clone.isRemoved() || clone.isContinuingCast()) continue;
            clone.startMirroredMagicCast(instance.getSkillId(), mode, keyNumber, castTime, look, player.getXRot(), player.getYRot(), instance.toNBT());
            albisStarted++;
        }

        if (!elfariaConnect) return;
        // The Elfaria pass runs separately from the Albis pass. When Elfaria is mastered the limit
        // is every clone; otherwise it is at most four. For example, six clones without mastery
        // give a limit of 4, and only worker clones count toward it.
        int elfariaLimit = masteredElfaria ? clones.size() : Math.min(clones.size(), 4);
        int elfariaStarted = 0;
        for (ArsWeissCloneEntity clone : clones) {
            if (elfariaStarted >= elfariaLimit) break;
            if (!clone.isElfariaWorkerClone()) continue;
            if (!clone.isAlive() || clone.isRemoved() || clone.isContinuingCast()) continue;
            clone.startMirroredMagicCast(instance.getSkillId(), mode, keyNumber, castTime, look, player.getXRot(), player.getYRot(), instance.toNBT());
            elfariaStarted++;
        }
    }

    /**
     * With Elfaria connected, any magic-tagged skill qualifies; otherwise the allow-all option
     * decides next. Aspectual and spiritual magic always pass, while summoning and necromancy
     * follow their own options. Order matters: a skill tagged both aspectual and summoning passes
     * no matter what the summoning option says.
     */
    private static boolean isSupportedFormulaMagic(io.github.manasmods.manascore.skill.api.ManasSkillInstance instance, boolean ultimateConnect) {
        if (ultimateConnect) return instance.is(TensuraSkillTags.MAGIC);
        if (cfg().formulaAllowAllMagic.get()) return instance.is(TensuraSkillTags.MAGIC);
        if (instance.is(TensuraSkillTags.ASPECTUAL_MAGIC)) return true;
        if (instance.is(TensuraSkillTags.SPIRITUAL_MAGIC)) return true;
        if (instance.is(TensuraSkillTags.SUMMONING_MAGIC)) return cfg().formulaAllowSummoningMagic.get();
        if (instance.is(TensuraSkillTags.NECROMANCY_MAGIC)) return cfg().formulaAllowNecromancyMagic.get();
        return false;
    }

    private static void tickPlayer(net.minecraft.server.level.ServerPlayer player) {
        // Spears advance before the skill check, so queued spears keep counting down even on a
        // tick where the clones are cleared.
        tickSpears(player);
        io.github.manasmods.manascore.skill.api.ManasSkillInstance albis = SkillUtils.getSkillOrNull(player, AllSkills.ALBIS_VINA.get());
        io.github.manasmods.manascore.skill.api.ManasSkillInstance elfaria = SkillUtils.getSkillOrNull(player, AllSkills.ELFARIA_THE_HALLOWED_ICEMAIDEN.get());
        // Losing both skills shatters the clones and clears the entry, and this repeats harmlessly
        // on each later tick.
        if (albis == null && elfaria == null) {
            removeAllClones(player);
            clearPlayer(player.getUUID());
            return;
        }
        if (albis != null) grantAlbisPackage(player);
        updateCloneList(player);
    }

    private static void updateCloneList(net.minecraft.server.level.ServerPlayer player) {
        List<ArsWeissCloneEntity> list = CLONES.get(player.getUUID());
        if (list == null) return;
        // Clones in a different dimension from the owner are also dropped from tracking, but not
        // shattered.
        list.removeIf(clone -> clone == null || clone.isRemoved() || !clone.isAlive() || clone.level().dimension() != player.level().dimension());
        if (list.isEmpty()) CLONES.remove(player.getUUID());
    }

    private static void tickSpears(net.minecraft.server.level.ServerPlayer player) {
        if (SPEARS.isEmpty()) return;
        Iterator<QueuedSpear> iterator = SPEARS.iterator();
        while (iterator.hasNext()) {
            QueuedSpear spear = iterator.next();
            if (!spear.owner.equals(player.getUUID())) continue;
            spear.delay--;
            // Example: a spear queued with delay 3 drops to 2 and then 1, showing a falling
            // snowflake 5 blocks above the impact each time. The particle count is 0, so the
            // offsets act as a velocity of -0.08 on y. On the third tick it reaches 0, strikes and
            // is removed.
            if (spear.delay > 0) {
                Vec3 top = spear.impact.add(0, 5.0, 0);
                player.serverLevel().sendParticles(TensuraParticleTypes.SNOWFLAKE.get(), top.x, top.y, top.z, 0, 0, -0.08, 0, 1.0);
                continue;
            }
            strikeSpear(player, spear);
            iterator.remove();
        }
    }

    private static void strikeSpear(net.minecraft.server.level.ServerPlayer owner, QueuedSpear spear) {
        Vec3 impact = spear.impact;
        // The visual effects fire before the skill lookup, so a spear whose owner has lost Albis
        // still shows its impact but deals no damage.
        if (owner.level() instanceof ServerLevel level) {
            AlbisVinaVfxPayload.sendFieldImpact(level, impact, spear.main ? 5.2F : 3.8F, spear.main);
        }
        TensuraParticleHelper.spawnServerParticles(owner.level(), TensuraParticleTypes.SNOWFLAKE_EFFECT.get(), impact.x, impact.y + 0.8, impact.z, spear.main ? 42 : 22, 0.55, 1.0, 0.55, 0.13, true);
        // The hit box is 2.6 blocks wide on x and z and runs from 0.8 below to 2.8 above the
        // impact point.
        AABB box = new AABB(impact.x - 1.3, impact.y - 0.8, impact.z - 1.3, impact.x + 1.3, impact.y + 2.8, impact.z + 1.3);
        io.github.manasmods.manascore.skill.api.ManasSkillInstance instance = SkillUtils.getSkillOrNull(owner, AllSkills.ALBIS_VINA.get());
        if (instance == null) return;
        DamageSource source = AllSkills.ALBIS_VINA.get().createSource(instance, owner, TensuraDamageTypes.ICE_ELEMENTAL, 2);
        // The owner and entities allied to the owner are excluded. Each other living target takes
        // the spear's damage and receives diamond dust, with the owner's Albis mastery flag passed
        // along.
        for (LivingEntity target : owner.level().getEntitiesOfClass(LivingEntity.class, box, entity -> entity.isAlive() && entity != owner && !entity.isAlliedTo(owner))) {
            target.hurt(source, spear.damage);
            AlbisVinaSkill.applyDiamondDust(owner, target, instance.isMastered(owner));
        }
    }

    /**
     * delay is the only mutable field, decremented in place by tickSpears. main picks the larger
     * impact effect: radius 5.2 instead of 3.8, and 42 particles instead of 22.
     */
    private static final class QueuedSpear {
        private final UUID owner;
        private final Vec3 impact;
        private int delay;
        private final float damage;
        private final boolean main;

        private QueuedSpear(UUID owner, Vec3 impact, int delay, float damage, boolean main) {
            this.owner = owner;
            this.impact = impact;
            this.delay = delay;
            this.damage = damage;
            this.main = main;
        }
    }

    /**
     * Returns the target's position among live clones after pruning, matching by identity or by
     * UUID. It returns -1 when there is no list, the target is null, or no match is found. Pruning
     * compacts the list, so an index shifts down whenever an earlier clone dies.
     */
    public static int cloneIndex(UUID owner, ArsWeissCloneEntity target) {
        List<ArsWeissCloneEntity> list = CLONES.get(owner);
        if (list == null || target == null) return -1;
        list.removeIf(clone -> clone == null || !clone.isAlive() || clone.isRemoved());
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == target || list.get(i).getUUID().equals(target.getUUID())) return i;
        }
        return -1;
    }

}
