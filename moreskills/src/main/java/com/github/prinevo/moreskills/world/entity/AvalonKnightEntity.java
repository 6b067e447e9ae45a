/*
 * Runs a summoned knight mob that is tied to an owner's UUID, counts down a lifetime, and takes
 * one of twelve virtues that set its name, its weapons and the skills it is given. On each server
 * tick it spends one tick of lifetime and discards itself when the lifetime runs out or the owner
 * is missing or dead. Otherwise it re-injects its virtue skills through GeneEditorMobHandler when
 * they are missing, adopts the owner's combat target, follows the owner when it has no target, and
 * opens a staggered gene-editor cast gate. A SmartBrainLib brain does the fighting: idle tasks
 * pick a target and fight tasks run the nested melee behaviour. setTarget and resolveTarget keep
 * the vanilla target field and the brain's ATTACK_TARGET memory in agreement. Owner, virtue and
 * lifetime are synched entity data and are also saved to and loaded from NBT.
 */
package com.github.prinevo.moreskills.world.entity;

import com.github.prinevo.moreskills.handler.GeneEditorMobHandler;
import com.github.prinevo.moreskills.registry.entity.ModEntityTypes;
import com.github.prinevo.moreskills.support.RoyalSkillSupport;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.magic.SpiritualMagics;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.tslat.smartbrainlib.api.SmartBrainOwner;
import net.tslat.smartbrainlib.api.core.BrainActivityGroup;
import net.tslat.smartbrainlib.api.core.SmartBrainProvider;
import net.tslat.smartbrainlib.api.core.behaviour.ExtendedBehaviour;
import net.tslat.smartbrainlib.api.core.behaviour.FirstApplicableBehaviour;
import net.tslat.smartbrainlib.api.core.behaviour.custom.look.LookAtTarget;
import net.tslat.smartbrainlib.api.core.behaviour.custom.misc.Idle;
import net.tslat.smartbrainlib.api.core.behaviour.custom.move.MoveToWalkTarget;
import net.tslat.smartbrainlib.api.core.behaviour.custom.target.InvalidateAttackTarget;
import net.tslat.smartbrainlib.api.core.behaviour.custom.target.SetPlayerLookTarget;
import net.tslat.smartbrainlib.api.core.behaviour.custom.target.SetRandomLookTarget;
import net.tslat.smartbrainlib.api.core.behaviour.custom.target.TargetOrRetaliate;
import net.tslat.smartbrainlib.api.core.sensor.ExtendedSensor;
import net.tslat.smartbrainlib.api.core.sensor.vanilla.HurtBySensor;
import net.tslat.smartbrainlib.api.core.sensor.vanilla.NearbyLivingEntitySensor;
import net.tslat.smartbrainlib.util.BrainUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AvalonKnightEntity extends PathfinderMob implements OwnableEntity, SmartBrainOwner<AvalonKnightEntity> {
    /**
     * An empty value makes getOwner return null, and tick then discards the knight.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.defineId(
            AvalonKnightEntity.class,
            EntityDataSerializers.OPTIONAL_UUID
    );
    /**
     * Holds the virtue's ordinal; getVirtue wraps out-of-range values, so 13 reads back as WISDOM
     * (13 mod 12 = 1).
     */
    private static final EntityDataAccessor<Integer> VIRTUE = SynchedEntityData.defineId(
            AvalonKnightEntity.class,
            EntityDataSerializers.INT
    );
    /**
     * Remaining ticks of life; it defaults to 2400, which is two minutes at 20 ticks per second,
     * and tick lowers it by one on each server tick.
     */
    private static final EntityDataAccessor<Integer> LIFE = SynchedEntityData.defineId(
            AvalonKnightEntity.class,
            EntityDataSerializers.INT
    );
    /**
     * Class whose public static fields nightmareSkill reads by reflection, so this code has no
     * compile-time link to it.
     */
    private static final String NIGHTMARE_ULTIMATES = "com.github.hvnbael.trnightmare.registry.main.UltimateSkills";
    /**
     * Key of the persistent-data compound that holds action gates; the GENE_GATE entry inside it
     * stores the ready tick written by setGeneGate.
     */
    private static final String ACTION_GATES = "tensuramoreskills:gene_action_gates";
    private static final String GENE_GATE = "tensuramoreskills:gene_editor_autocast";
    /**
     * Set after installVirtueSkills runs and kept in NBT; tick also reinstalls the skills whenever
     * the handler reports none injected, so this flag alone does not block reinstalling.
     */
    private boolean skillsGranted;

    /**
     * Each ordinal drives equipment (ordinal % 3 and % 4), the cast offset (ordinal * 3 mod 40)
     * and the saved NBT value, so reordering constants changes existing knights.
     */
    public enum Virtue {
        JUSTICE("Justice"), WISDOM("Wisdom"), HOPE("Hope"),
        TEMPERANCE("Temperance"), FORTITUDE("Fortitude"), CHARITY("Charity"),
        FAITH("Faith"), PRUDENCE("Prudence"), MERCY("Mercy"),
        VALOR("Valor"), PURITY("Purity"), LOYALTY("Loyalty");

        /**
         * Text placed before " of the Round Table" in the knight's custom name.
         */
        private final String displayName;

        Virtue(String displayName) {
            this.displayName = displayName;
        }
    }

    /**
     * Used by the entity type when spawning or loading; persistence stops distance despawning, so
     * the lifetime and owner checks in tick are what remove the knight.
     */
    public AvalonKnightEntity(EntityType<? extends AvalonKnightEntity> entityType, Level level) {
        super(entityType, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
    }

    /**
     * The owner must be non-null, because its UUID and position are read at once; setVirtue also
     * names and equips the knight.
     */
    public AvalonKnightEntity(Level level, LivingEntity owner, Virtue virtue, int lifetimeTicks) {
        this(ModEntityTypes.AVALON_KNIGHT.get(), level);
        this.setOwnerUUID(owner.getUUID());
        this.setVirtue(virtue);
        this.setLifetime(lifetimeTicks);
        this.setPos(owner.position());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER, Optional.empty());
        builder.define(VIRTUE, 0);
        // A knight whose lifetime was never set lives for this default of 2400 ticks.
        builder.define(LIFE, 2400);
    }

    /**
     * MAX_MAGICULE and MAX_AURA are the levels refillExistence tops up to, and ATTACK_SPEED 2.0
     * gives the 10-tick swing cooldown in KnightCombatBehaviour.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 600.0D)
                .add(Attributes.ARMOR, 24.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 16.0D)
                .add(Attributes.ATTACK_DAMAGE, 32.0D)
                .add(Attributes.ATTACK_SPEED, 2.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.31D)
                .add(Attributes.FOLLOW_RANGE, 80.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.75D)
                .add(Attributes.STEP_HEIGHT, 1.25D)
                .add(TensuraAttributes.PHYSICAL_BARRIER, 0.35D)
                .add(TensuraAttributes.MAGIC_BARRIER, 0.25D)
                .add(TensuraAttributes.DODGE_NEGATE_CHANCE, 35.0D)
                .add(TensuraAttributes.RESISTANCE_DEGRADATION, 0.2D)
                .add(TensuraAttributes.LIGHT_BOOST, 1.5D)
                .add(TensuraAttributes.MAX_MAGICULE, 350_000.0D)
                .add(TensuraAttributes.MAX_AURA, 350_000.0D);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Combat decisions are handled by the SmartBrainLib brain.
    }

    @Override
    protected Brain.@NotNull Provider<?> brainProvider() {
        // The brain is built from the sensors and activity groups this class returns below.
        return new SmartBrainProvider<>(this, true);
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // The brain updates only when this call runs, so removing it leaves every task and sensor
        // idle.
        this.tickBrain(this);
    }

    @Override
    public List<ExtendedSensor<AvalonKnightEntity>> getSensors() {
        // NearbyLivingEntitySensor supplies candidate targets for TargetOrRetaliate, and
        // HurtBySensor records attackers so the knight can retaliate.
        return ObjectArrayList.of(new NearbyLivingEntitySensor<>(), new HurtBySensor<>());
    }

    @Override
    public BrainActivityGroup<AvalonKnightEntity> getCoreTasks() {
        return BrainActivityGroup.coreTasks(
                new LookAtTarget<>(),
                new MoveToWalkTarget<AvalonKnightEntity>().cooldownFor(knight -> 0)
        );
    }

    @Override
    public BrainActivityGroup<AvalonKnightEntity> getIdleTasks() {
        // Only the first applicable child runs: it takes a target that passes isValidEnemy and
        // keeps it, or else it looks at a player, looks around at random, or idles for 20 to 45
        // ticks (the upper bound of nextInt is exclusive).
        return BrainActivityGroup.idleTasks(
                new FirstApplicableBehaviour<AvalonKnightEntity>(
                        new TargetOrRetaliate<AvalonKnightEntity>()
                                .attackablePredicate(this::isValidEnemy)
                                .noTargetSwapping(),
                        new SetPlayerLookTarget<>(),
                        new SetRandomLookTarget<>(),
                        new Idle<AvalonKnightEntity>().runFor(knight -> knight.getRandom().nextInt(20, 46))
                )
        );
    }

    @Override
    public BrainActivityGroup<AvalonKnightEntity> getFightTasks() {
        // The target is dropped when it stops being valid or is more than 96 blocks away, compared
        // squared as 9216, before the melee behaviour runs.
        return BrainActivityGroup.fightTasks(
                new InvalidateAttackTarget<AvalonKnightEntity>()
                        .invalidateIf((knight, target) -> !knight.isValidEnemy(target) || knight.distanceToSqr(target) > 96.0D * 96.0D),
                new KnightCombatBehaviour()
        );
    }

    @Override
    public void tick() {
        super.tick();
        // All lifetime, owner, skill and target logic runs only on the server.
        if (this.level().isClientSide()) return;

        // From a lifetime of 1 the value becomes 0 and the knight is discarded on this same tick,
        // so a 2400-tick lifetime lasts exactly 2400 ticks.
        int lifetime = this.getLifetime() - 1;
        this.setLifetime(lifetime);
        if (lifetime <= 0) {
            this.discard();
            return;
        }

        LivingEntity owner = this.getOwner();
        // getOwner only searches this server level, so an owner that is unloaded, dead or in
        // another level ends the knight at once.
        if (owner == null || !owner.isAlive() || owner.level() != this.level()) {
            this.discard();
            return;
        }

        // Re-inject the virtue skills whenever they are missing from the Gene Editor data.
        if (!this.skillsGranted || !GeneEditorMobHandler.hasInjectedSkills(this)) {
            this.installVirtueSkills();
        }

        // The owner's target is applied first so resolveTarget can see it; the knight follows the
        // owner only when no valid target remains.
        this.synchronizeOwnerTarget(owner);
        LivingEntity target = this.resolveTarget();
        if (target == null) {
            this.followOwner(owner);
        }
        this.tickRealSkillRuntime();

        // Keep magicule and aura topped up to the declared maximums.
        if (this.tickCount % 40 == 0) this.refillExistence();
    }

    /**
     * Prefers the mob the owner last hurt and falls back to the mob that last hurt the owner. A
     * valid result replaces the knight's own target on every tick. When neither is valid and the
     * knight has no valid target of its own, stale vanilla and brain targets are cleared.
     */
    private void synchronizeOwnerTarget(LivingEntity owner) {
        LivingEntity ownerTarget = owner.getLastHurtMob();
        if (ownerTarget == null || !this.isValidEnemy(ownerTarget)) ownerTarget = owner.getLastHurtByMob();
        if (ownerTarget != null && this.isValidEnemy(ownerTarget)) {
            this.setTarget(ownerTarget);
            return;
        }

        LivingEntity current = this.resolveTarget();
        if (current == null && (super.getTarget() != null || BrainUtils.getTargetOfEntity(this) != null)) this.setTarget(null);
    }

    /**
     * Farther than 24 blocks, the knight teleports to the owner's height with a random offset of
     * up to 3 blocks on x and z; for example, nextDouble 0.9 gives (0.9 - 0.5) * 6 = 2.4. Between
     * 7 and 24 blocks it walks at speed 1.05 to within 2 blocks, and within 7 blocks it does
     * nothing.
     */
    private void followOwner(LivingEntity owner) {
        double ownerDistance = this.distanceToSqr(owner);
        if (ownerDistance > 24.0D * 24.0D) {
            Vec3 destination = owner.position().add(
                    (this.random.nextDouble() - 0.5D) * 6.0D,
                    0.0D,
                    (this.random.nextDouble() - 0.5D) * 6.0D
            );
            this.teleportTo(destination.x, destination.y, destination.z);
            // Clearing the old walk target stops the knight from pathing back toward where it
            // stood before the teleport.
            BrainUtils.clearMemory(this, MemoryModuleType.WALK_TARGET);
            return;
        }
        if (ownerDistance > 7.0D * 7.0D) {
            BrainUtils.setMemory(this, MemoryModuleType.WALK_TARGET, new WalkTarget(owner.position(), 1.05F, 2));
        }
    }

    private void installVirtueSkills() {
        // The LinkedHashSet keeps the order light skill, unique skill, nightmare skill and drops
        // duplicates; for JUSTICE that is SOLAR_BEAM, MURDERER and then MICHAEL if it resolves.
        LinkedHashSet<ResourceLocation> skills = new LinkedHashSet<>();
        Virtue virtue = this.getVirtue();
        addSkill(skills, lightSkill(virtue));
        // The cases cover all twelve virtues, so every knight gets exactly one unique skill.
        switch (virtue) {
            case JUSTICE, FAITH, VALOR -> addSkill(skills, UniqueSkills.MURDERER.get());
            case WISDOM, HOPE, CHARITY, MERCY -> addSkill(skills, UniqueSkills.GREAT_SAGE.get());
            case TEMPERANCE, FORTITUDE, PURITY, LOYALTY -> addSkill(skills, UniqueSkills.UNYIELDING.get());
            case PRUDENCE -> addSkill(skills, UniqueSkills.INFINITY_PRISON.get());
        }
        addSkill(skills, nightmareSkill(virtue));
        GeneEditorMobHandler.addInjectedSkills(this, new ArrayList<>(skills));
        // Keep the autocast gate closed until after the next cast interval.
        this.setGeneGate(this.tickCount + 41);
        this.refillExistence();
        this.skillsGranted = true;
    }

    private static void addSkill(Set<ResourceLocation> skills, ManasSkill skill) {
        // Null skills, including those from an unresolved nightmare lookup, and skills without a
        // registry name are skipped.
        if (skill == null || skill.getRegistryName() == null) return;
        skills.add(skill.getRegistryName());
    }

    private ManasSkill lightSkill(Virtue virtue) {
        return switch (virtue) {
            case JUSTICE, PRUDENCE, PURITY -> SpiritualMagics.SOLAR_BEAM.get();
            case HOPE, MERCY -> SpiritualMagics.SOLAR_WAVE.get();
            case TEMPERANCE, FORTITUDE, VALOR -> SpiritualMagics.SOLAR_FLARE.get();
            case CHARITY -> SpiritualMagics.SOLAR_RAIN.get();
            // WISDOM, FAITH and LOYALTY fall through to plain LIGHT.
            default -> SpiritualMagics.LIGHT.get();
        };
    }

    private ManasSkill nightmareSkill(Virtue virtue) {
        // Seven virtues map to a field name; FORTITUDE, FAITH, PRUDENCE, VALOR and MERCY return
        // null before any reflection runs.
        String field = switch (virtue) {
            case JUSTICE -> "MICHAEL";
            case WISDOM -> "RAPHAEL_KNOWLEDGE";
            case HOPE -> "SARIEL";
            case TEMPERANCE -> "GABRIEL";
            case CHARITY -> "RAGUEL";
            case PURITY -> "METATRON";
            case LOYALTY -> "URIEL_LORD_OF_VOW";
            default -> null;
        };
        if (field == null) return null;
        try {
            // The class is loaded without being initialized here; reading the static field below
            // initializes it.
            Class<?> holder = Class.forName(NIGHTMARE_ULTIMATES, false, getClass().getClassLoader());
            Object value = unwrap(holder.getField(field).get(null));
            return value instanceof ManasSkill skill ? skill : null;
        } catch (Throwable ignored) {
            // The addon is optional; when it is absent no skill is added.
            return null;
        }
    }

    /**
     * The field may hold the skill itself or a holder with a public no-argument get(), which is
     * invoked. A holder with no such method throws, and nightmareSkill catches that and returns
     * null.
     */
    private static Object unwrap(Object field) throws ReflectiveOperationException {
        if (field == null || field instanceof ManasSkill) return field;
        Method get = field.getClass().getMethod("get");
        return get.invoke(field);
    }

    private void tickRealSkillRuntime() {
        // Spreads the knights over each 40-tick cycle: MERCY (ordinal 8) fires at tick offset 24
        // and LOYALTY (11) at 33, so knights with different virtues cast on different ticks.
        int offset = Math.floorMod(this.getVirtue().ordinal() * 3, 40);
        if (Math.floorMod(this.tickCount, 40) == offset) {
            // The stored gate equals the current tick only while tickMob runs; it is then pushed
            // 41 ticks ahead.
            this.setGeneGate(this.tickCount);
            // Open the gate only for this knight's staggered cast tick.
            GeneEditorMobHandler.tickMob(this);
            this.setGeneGate(this.tickCount + 41);
        } else if (this.getPersistentData().getCompound(ACTION_GATES).getInt(GENE_GATE) <= this.tickCount) {
            this.setGeneGate(this.tickCount + 2);
        }
    }

    private void setGeneGate(int readyTick) {
        CompoundTag data = this.getPersistentData();
        CompoundTag gates = data.getCompound(ACTION_GATES);
        gates.putInt(GENE_GATE, readyTick);
        // The compound is put back in case getCompound returned a new one that is not yet stored.
        data.put(ACTION_GATES, gates);
    }

    /**
     * Raises magicule and aura to the attribute maximums and never lowers a higher value; for
     * example, 120000 magicule becomes 350000. markDirty flags the storage as changed, and any
     * failure skips the refill.
     */
    private void refillExistence() {
        try {
            IExistence existence = TensuraStorages.getExistenceFrom(this);
            double magicule = this.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
            double aura = this.getAttributeValue(TensuraAttributes.MAX_AURA);
            existence.setMagicule(Math.max(existence.getMagicule(), magicule));
            existence.setAura(Math.max(existence.getAura(), aura));
            existence.markDirty();
        } catch (Throwable ignored) {
            // Failures to access the existence storage are ignored.
        }
    }

    /**
     * The brain memory wins and is copied to the vanilla field through super, which avoids the
     * overridden setTarget. Otherwise a valid vanilla target is copied into memory. Neither is
     * cleared when both are invalid.
     */
    public LivingEntity resolveTarget() {
        LivingEntity target = BrainUtils.getTargetOfEntity(this);
        if (target != null && this.isValidEnemy(target)) {
            // Keep the vanilla target and the brain memory in agreement.
            super.setTarget(target);
            return target;
        }
        target = super.getTarget();
        if (target != null && this.isValidEnemy(target)) {
            BrainUtils.setMemory(this, MemoryModuleType.ATTACK_TARGET, target);
            return target;
        }
        return null;
    }

    public boolean isValidEnemy(Entity entity) {
        // Rejects non-living, dead or self entities and creative or spectator players.
        if (!(entity instanceof LivingEntity living) || !living.isAlive() || living == this) return false;
        if (entity instanceof Player player && (player.isCreative() || player.isSpectator())) return false;
        LivingEntity owner = this.getOwner();
        // Owner-specific enemy rules apply only while the owner is loaded.
        if (owner != null && !RoyalSkillSupport.validEnemy(owner, living)) return false;

        // Alliance is checked both ways, so a mob that counts the knight as an ally is also never
        // attacked.
        return !this.isAlliedTo(entity) && !entity.isAlliedTo(this);
    }

    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // Null or invalid targets clear both the vanilla field and the brain memory; the memory is
        // touched only on the server.
        if (target == null || !this.isValidEnemy(target)) {
            super.setTarget(null);
            if (!this.level().isClientSide()) {
                BrainUtils.clearMemory(this, MemoryModuleType.ATTACK_TARGET);
            }
            return;
        }
        super.setTarget(target);
        if (!this.level().isClientSide()) {
            BrainUtils.setMemory(this, MemoryModuleType.ATTACK_TARGET, target);
        }
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        LivingEntity owner = this.getOwner();
        // A knight without a loaded owner never lands a hit.
        if (owner == null || !this.isValidEnemy(target)) return false;
        boolean hurt = super.doHurtTarget(target);
        // Only a successful hit on a living target is reported to RoyalSkillSupport against the
        // owner.
        if (hurt && target instanceof LivingEntity living) RoyalSkillSupport.markCombat(owner, living);
        return hurt;
    }

    public void setVirtue(Virtue virtue) {
        this.entityData.set(VIRTUE, virtue.ordinal());
        this.setCustomName(Component.literal(virtue.displayName + " of the Round Table").withStyle(ChatFormatting.GOLD));
        this.setCustomNameVisible(true);
        // Ordinals 0, 3, 6 and 9 (JUSTICE, TEMPERANCE, FAITH, VALOR) get a netherite sword and the
        // rest a golden one. Ordinals 0, 4 and 8 (JUSTICE, FORTITUDE, MERCY) get a shield, and the
        // rest have their offhand cleared.
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(virtue.ordinal() % 3 == 0 ? Items.NETHERITE_SWORD : Items.GOLDEN_SWORD));
        if (virtue.ordinal() % 4 == 0) {
            this.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        } else {
            this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        }
    }

    public Virtue getVirtue() {
        // floorMod also maps negative stored values into range, so -1 reads as LOYALTY.
        return Virtue.values()[Math.floorMod(this.entityData.get(VIRTUE), Virtue.values().length)];
    }

    public int getLifetime() {
        return this.entityData.get(LIFE);
    }

    public void setLifetime(int lifetimeTicks) {
        this.entityData.set(LIFE, lifetimeTicks);
    }

    public void setOwnerUUID(UUID uuid) {
        this.entityData.set(OWNER, Optional.ofNullable(uuid));
    }

    @Override
    public @Nullable UUID getOwnerUUID() {
        return this.entityData.get(OWNER).orElse(null);
    }

    @Override
    public @Nullable LivingEntity getOwner() {
        UUID uuid = this.getOwnerUUID();
        // On the client this always returns null, so owner-based checks only work on the server.
        if (uuid == null || !(this.level() instanceof ServerLevel serverLevel)) return null;
        Entity entity = serverLevel.getEntity(uuid);
        return entity instanceof LivingEntity living ? living : null;
    }

    @Override
    public boolean isAlliedTo(Entity entity) {
        LivingEntity owner = this.getOwner();
        // The owner, the owner's allies according to RoyalSkillSupport, and vanilla team mates all
        // count as allies.
        return entity == owner
                || (owner != null && entity instanceof LivingEntity living && RoyalSkillSupport.isAlly(owner, living))
                || super.isAlliedTo(entity);
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData spawnData) {
        // Reapply the name and equipment of the current virtue.
        this.setVirtue(this.getVirtue());
        return super.finalizeSpawn(level, difficulty, reason, spawnData);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        UUID owner = this.getOwnerUUID();
        // Owner is written only when present; on load a knight without one stays ownerless and is
        // discarded on its next server tick.
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putInt("Virtue", this.getVirtue().ordinal());
        tag.putInt("Lifetime", this.getLifetime());
        tag.putBoolean("SkillsGranted", this.skillsGranted);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("Owner")) this.setOwnerUUID(tag.getUUID("Owner"));
        this.setVirtue(Virtue.values()[Math.floorMod(tag.getInt("Virtue"), Virtue.values().length)]);
        // A missing Lifetime key reads as 0, which falls to -1 on the next server tick and
        // discards the knight.
        this.setLifetime(tag.getInt("Lifetime"));
        this.skillsGranted = tag.getBoolean("SkillsGranted");
    }

    /**
     * Melee behaviour that starts and keeps running only while the brain's attack target passes
     * isValidEnemy; noTimeout means no duration limit ends it.
     */
    private static final class KnightCombatBehaviour extends ExtendedBehaviour<AvalonKnightEntity> {
        /**
         * Needs an attack target, and needs the walk and look memories registered, since tick
         * writes both of them.
         */
        private static final List<Pair<MemoryModuleType<?>, MemoryStatus>> MEMORY_REQUIREMENTS = List.of(
                Pair.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_PRESENT),
                Pair.of(MemoryModuleType.WALK_TARGET, MemoryStatus.REGISTERED),
                Pair.of(MemoryModuleType.LOOK_TARGET, MemoryStatus.REGISTERED)
        );
        private int attackCooldown;

        private KnightCombatBehaviour() {
            this.noTimeout();
        }

        @Override
        protected List<Pair<MemoryModuleType<?>, MemoryStatus>> getMemoryRequirements() {
            return MEMORY_REQUIREMENTS;
        }

        @Override
        protected boolean checkExtraStartConditions(ServerLevel level, AvalonKnightEntity knight) {
            LivingEntity target = BrainUtils.getTargetOfEntity(knight);
            return target != null && knight.isValidEnemy(target);
        }

        @Override
        protected boolean shouldKeepRunning(AvalonKnightEntity knight) {
            LivingEntity target = BrainUtils.getTargetOfEntity(knight);
            return target != null && knight.isValidEnemy(target);
        }

        @Override
        protected void start(AvalonKnightEntity knight) {
            this.attackCooldown = 0;
            knight.setAggressive(true);
        }

        @Override
        protected void tick(AvalonKnightEntity knight) {
            LivingEntity target = BrainUtils.getTargetOfEntity(knight);
            if (target == null || !knight.isValidEnemy(target)) return;

            knight.getLookControl().setLookAt(target, 80.0F, 80.0F);
            BrainUtils.setMemory(knight, MemoryModuleType.LOOK_TARGET, new EntityTracker(target, true));
            // Reach grows with both body widths; with both widths at 0.6 it is 1.2 + 0.6 + 1.5 =
            // 3.3 blocks, compared squared as 10.89.
            double reach = knight.getBbWidth() * 2.0D + target.getBbWidth() + 1.5D;
            if (knight.distanceToSqr(target) > reach * reach) {
                BrainUtils.setMemory(knight, MemoryModuleType.WALK_TARGET, new WalkTarget(target.position(), 1.12F, 1));
                // The cooldown keeps counting down during a chase, so the knight can strike as
                // soon as it arrives.
                if (this.attackCooldown > 0) this.attackCooldown--;
                return;
            }

            BrainUtils.clearMemory(knight, MemoryModuleType.WALK_TARGET);
            // Navigation is stopped so the knight holds its ground while swinging in range.
            knight.getNavigation().stop();
            if (this.attackCooldown > 0) {
                this.attackCooldown--;
                return;
            }
            knight.swing(InteractionHand.MAIN_HAND);
            knight.doHurtTarget(target);
            // The cooldown is ceil(20 / speed) ticks with a floor of 10; speed 2.0 gives 10, speed
            // 1.0 gives 20, and speed 4.0 gives 5, raised to 10. The 0.1 lower bound on speed caps
            // the cooldown at 200 ticks and avoids dividing by zero.
            this.attackCooldown = Math.max(
                    10,
                    Mth.ceil(20.0D / Math.max(0.1D, knight.getAttributeValue(Attributes.ATTACK_SPEED)))
            );
        }

        @Override
        protected void stop(AvalonKnightEntity knight) {
            // Leaves no leftover chase path, aggressive pose or pending cooldown when the target
            // is lost.
            BrainUtils.clearMemory(knight, MemoryModuleType.WALK_TARGET);
            knight.getNavigation().stop();
            knight.setAggressive(false);
            this.attackCooldown = 0;
        }
    }
}
