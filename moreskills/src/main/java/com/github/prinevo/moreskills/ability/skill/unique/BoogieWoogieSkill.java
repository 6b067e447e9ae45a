/*
 * Implements a toggled unique skill that, while on, keeps strength and resistance on its user
 * (plus speed once mastered) and, on key presses, swaps the positions of two entities. Targets are
 * remembered as UUIDs in an NBT list on the skill instance. The list is filled by mode-1 presses
 * and by damage the toggled player deals. Mode-0 presses read it back, keeping only loaded
 * entities in range sorted nearest first, and fall back to the aimed-at entity or nearby living
 * entities. The buff timer is a game-time stamp in the same tag, refreshed by onTick once per
 * configured interval.
 */
package com.github.prinevo.moreskills.ability.skill.unique;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BoogieWoogieSkill                                                 extends Skill {
    /**
     * NBT key of the list of remembered target UUIDs, oldest first and capped at
     * maxSelectedTargets.
     */
    private static final String TAG_SELECTED = "selected_targets";
    /**
     * NBT key of the game time at which buffs were last applied by the tick timer.
     */
    private static final String TAG_LAST_APPLY = "boogie_last_apply";
    private static final ResourceLocation BOOGIE_WOOGIE_ID = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "boogie_woogie");

    /**
     * Config is read on every call rather than cached in a field.
     */
    private static MoreSkillsConfigs.BoogieWoogieConfig cfg() {
        return MoreSkillsConfigs.GRAND.boogieWoogie;
    }

    public BoogieWoogieSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/unique/boogie_woogie.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) { return 2; }

    /**
     * With two modes both directions just flip between 0 and 1; an out-of-range value such as 5
     * becomes 1 going forward and 0 in reverse.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        if (reverse) return currentMode == 0 ? 1 : 0;
        return currentMode == 1 ? 0 : 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "boogie_woogie.self_exchange";
            case 1 -> "boogie_woogie.target_mark";
            default -> super.getModeId(instance, mode);
        };
    }

    /**
     * Toggling is allowed whenever mastery is non-negative.
     */
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return instance.getMastery() >= 0.0D; }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return instance.isToggled(); }

    /**
     * No mode of this skill costs magicules.
     */
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0.0D; }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Registers with the thought acceleration handler under this skill's id; onToggleOff
        // unregisters with the same id and false.
        io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill.onToggle(instance, entity, BOOGIE_WOOGIE_ID, true);

        if (entity.level() instanceof ServerLevel serverLevel) {
            CompoundTag tag = instance.getOrCreateTag();
            long now = serverLevel.getGameTime();
            // Back-dates the stamp by one interval. With an interval of 100 at game time 1000 it
            // stores 900, so the tick at 1001 sees 101 ≥ 100, reapplies the buffs and grants a
            // mastery point right away.
            tag.putLong(TAG_LAST_APPLY, now - cfg().applyEveryTicks.get());
            instance.markDirty();

            applyBuffs(instance, entity);
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, cfg().toggleOnVolume.get().floatValue(), cfg().toggleOnPitch.get().floatValue());
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill.onToggle(instance, entity, BOOGIE_WOOGIE_ID, false);
        // Effects are removed by type, so any strength, resistance or speed effect the entity has
        // is cleared, whatever gave it.
        clearBuffs(entity);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, cfg().toggleOffVolume.get().floatValue(), cfg().toggleOffPitch.get().floatValue());
    }

    @Override
    public void onTick(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity) {
        if (!instance.isToggled()) return;
        if (!(entity.level() instanceof ServerLevel serverLevel)) return;

        CompoundTag tag = instance.getOrCreateTag();
        long now = serverLevel.getGameTime();
        // getLong returns 0 when the key is absent, so without a stored stamp the check passes as
        // soon as game time reaches one interval.
        long last = tag.getLong(TAG_LAST_APPLY);
        // Throttle: with last = 900 and an interval of 100, ticks are ignored until game time
        // 1000.
        if (now - last < cfg().applyEveryTicks.get()) return;

        tag.putLong(TAG_LAST_APPLY, now);
        instance.markDirty();

        applyBuffs(instance, entity);
        // Mastery grows by one point per applied interval while the skill stays toggled.
        instance.addMasteryPoint(entity);
    }

    /**
     * Mode 0 swaps: with shift held it swaps two other entities, otherwise the user and a target.
     * Any other mode index marks targets: shift clears the list, otherwise it picks a projectile
     * or the aimed-at entity.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int key, int modeIndex) {
        if (!(entity.level() instanceof ServerLevel serverLevel)) return;

        if (modeIndex == 0) {
            if (entity.isShiftKeyDown()) exchangeOther(serverLevel, entity, instance);
            else exchangeSelf(serverLevel, entity, instance);
            return;
        }

        if (entity.isShiftKeyDown()) {
            clearSelected(instance);
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensuramoreskills.skill.boogie_woogie.targets_cleared").withStyle(ChatFormatting.GRAY), true);
            }
            return;
        }

        // A projectile takes priority over the aimed-at entity, but only when the main hand holds
        // a bow, crossbow or trident.
        Entity projectile = getProjectileCandidate(serverLevel, entity);
        if (projectile != null) {
            rememberTarget(instance, projectile.getUUID());
            notifySelected(entity, projectile);
            return;
        }

        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, cfg().range.get(), false);
        if (target != null && target != entity) {
            rememberTarget(instance, target.getUUID());
            notifySelected(entity, target);
        }
    }

    /**
     * Returns true in every branch, so the damage is never changed. The only effect is remembering
     * the victim when a player with the skill toggled on hits someone other than themself.
     */
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> damage) {
        if (!instance.isToggled()) return true;
        if (!(entity instanceof Player)) return true;
        if (target == entity) return true;

        rememberTarget(instance, target.getUUID());
        notifySelected(entity, target);
        return true;
    }

    private static void applyBuffs(ManasSkillInstance instance, LivingEntity entity) {
        // Effects are created as non-ambient, with no particles and no icon, and last
        // buffDurationTicks; reapplying each interval keeps them running.
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, cfg().buffDurationTicks.get(), cfg().strengthAmplifier.get(), false, false, false));
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, cfg().buffDurationTicks.get(), cfg().resistanceAmplifier.get(), false, false, false));

        // Speed follows mastery. If mastery is lost, the next application removes speed, including
        // speed from any other source.
        if (instance.isMastered(entity)) {
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, cfg().buffDurationTicks.get(), cfg().masteredSpeedAmplifier.get(), false, false, false));
        } else {
            entity.removeEffect(MobEffects.MOVEMENT_SPEED);
        }
    }

    private static void clearBuffs(LivingEntity entity) {
        entity.removeEffect(MobEffects.DAMAGE_BOOST);
        entity.removeEffect(MobEffects.DAMAGE_RESISTANCE);
        entity.removeEffect(MobEffects.MOVEMENT_SPEED);
    }

    /**
     * Uses the nearest remembered entity within range first, and only falls back to the entity the
     * user is looking at when none is loaded nearby.
     */
    private void exchangeSelf(ServerLevel serverLevel, LivingEntity entity, ManasSkillInstance instance) {
        Entity target = firstSelectedInRange(serverLevel, entity, instance);
        if (target == null) {
            target = ObjectSelectionHelper.getTargetingEntity(entity, cfg().range.get(), false);
        }
        // Also rejects the user, so a self-swap never happens.
        if (target == null || target == entity) return;

        swap(serverLevel, entity, target);
        instance.addMasteryPoint(entity);
    }

    /**
     * Collects up to two distinct remembered entities, nearest first and excluding the user. It
     * then tops up with the nearest living entities in the inflated bounding box (a cube, not the
     * sphere used for remembered targets). Example: one remembered zombie at 3 blocks, a cow at 2
     * and a pig at 5 gives [zombie, cow], so those two swap. With fewer than two candidates
     * nothing happens and no mastery is given.
     */
    private void exchangeOther(ServerLevel serverLevel, LivingEntity entity, ManasSkillInstance instance) {
        List<Entity> hasSelectedOrdered = new ArrayList<>();
        for (Entity e : selectedInRange(serverLevel, entity, instance)) {
            if (e == entity) continue;
            if (!hasSelectedOrdered.contains(e)) hasSelectedOrdered.add(e);
            if (hasSelectedOrdered.size() >= 2) break;
        }

        if (hasSelectedOrdered.size() < 2) {
            List<LivingEntity> nearby = serverLevel.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(cfg().range.get()), e -> e.isAlive() && e != entity && !hasSelectedOrdered.contains(e));
            nearby.sort(Comparator.comparingDouble(e -> e.distanceToSqr(entity)));
            for (LivingEntity e : nearby) {
                hasSelectedOrdered.add(e);
                if (hasSelectedOrdered.size() >= 2) break;
            }
        }

        if (hasSelectedOrdered.size() < 2) return;
        swap(serverLevel, hasSelectedOrdered.get(0), hasSelectedOrdered.get(1));
        instance.addMasteryPoint(entity);
    }

    /**
     * All coordinates and rotations are read before either teleport. Moving the first entity
     * before reading the second would make both end up in the same place. Rotations are exchanged
     * too, so each entity faces the way the other did.
     */
    private static void swap(ServerLevel level, Entity firstEntity, Entity secondEntity) {
        double firstX = firstEntity.getX();
        double firstY = firstEntity.getY();
        double firstZ = firstEntity.getZ();
        float firstYaw = firstEntity.getYRot();
        float firstPitch = firstEntity.getXRot();
        
        double secondX = secondEntity.getX();
        double secondY = secondEntity.getY();
        double secondZ = secondEntity.getZ();
        float secondYaw = secondEntity.getYRot();
        float secondPitch = secondEntity.getXRot();

        firstEntity.teleportTo(secondX, secondY, secondZ);
        secondEntity.teleportTo(firstX, firstY, firstZ);

        firstEntity.setYRot(secondYaw);
        firstEntity.setXRot(secondPitch);
        secondEntity.setYRot(firstYaw);
        secondEntity.setXRot(firstPitch);

        // Particles and sounds are emitted after the teleports, so they appear at each entity's
        // new position.
        spawnSwapParticles(level, firstEntity);
        spawnSwapParticles(level, secondEntity);
        level.playSound(null, firstEntity.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, cfg().swapSoundVolume.get().floatValue(), cfg().swapSoundPitch.get().floatValue());
        level.playSound(null, secondEntity.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, cfg().swapSoundVolume.get().floatValue(), cfg().swapSoundPitch.get().floatValue());
    }

    private static void spawnSwapParticles(ServerLevel level, Entity entity) {
        // Particles are centred at half the bounding-box height. The same horizontal spread is
        // passed for both x and z.
        double y = entity.getY() + entity.getBbHeight() * 0.5D;
        level.sendParticles(ParticleTypes.PORTAL, entity.getX(), y, entity.getZ(), cfg().swapPortalParticles.get(), cfg().portalParticleHorizontalSpread.get(), cfg().portalParticleVerticalSpread.get(), cfg().portalParticleHorizontalSpread.get(), cfg().portalParticleSpeed.get());
        level.sendParticles(ParticleTypes.END_ROD, entity.getX(), y, entity.getZ(), cfg().swapEndRodParticles.get(), cfg().endRodParticleHorizontalSpread.get(), cfg().endRodParticleVerticalSpread.get(), cfg().endRodParticleHorizontalSpread.get(), cfg().endRodParticleSpeed.get());
    }

    /**
     * Rebuilds the list, dropping any earlier copy of this UUID and any entries that are not int
     * arrays, then appends the UUID as newest. Re-marking a target moves it to the end instead of
     * duplicating it.
     */
    private void rememberTarget(ManasSkillInstance instance, UUID target) {
        CompoundTag tag = instance.getOrCreateTag();
        // 11 is the NBT type id for int arrays, so getList returns only int-array entries.
        ListTag list = tag.getList(TAG_SELECTED, 11);

        ListTag updated = new ListTag();

        for (Tag t : list) {
            if (!(t instanceof IntArrayTag intArray)) continue;
            UUID u = uuidFromIntArray(intArray);
            if (u.equals(target)) continue;
            updated.add(intArray.copy());
        }

        updated.add(NbtUtils.createUUID(target));

        // Trims from the front, evicting the oldest. With a cap of 3 and [A,B,C], remembering B
        // gives [A,C,B], and then D gives [A,C,B,D] → [C,B,D]. A cap of 0 or less empties the
        // list, including the new entry.
        while (updated.size() > cfg().maxSelectedTargets.get()) {
            updated.remove(0);
        }

        tag.put(TAG_SELECTED, updated);
        instance.markDirty();
    }

    private void clearSelected(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(TAG_SELECTED);
        instance.markDirty();
    }

    @Nullable
    private Entity firstSelectedInRange(ServerLevel level, LivingEntity entity, ManasSkillInstance instance) {
        List<Entity> list = selectedInRange(level, entity, instance);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Resolves each stored UUID among the level's loaded entities. Missing or unloaded ones are
     * skipped but stay stored, and distance is compared squared against range². The sort is
     * stable, so entities at equal distance keep their stored order.
     */
    private List<Entity> selectedInRange(ServerLevel level, LivingEntity entity, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        ListTag list = tag.getList(TAG_SELECTED, 11);

        List<Entity> result = new ArrayList<>();
        double range = cfg().range.get();
        for (Tag t : list) {
            if (!(t instanceof IntArrayTag intArray)) continue;
            UUID id = uuidFromIntArray(intArray);
            Entity e = level.getEntity(id);
            if (e == null) continue;
            if (e.distanceToSqr(entity) > range * range) continue;
            result.add(e);
        }

        result.sort(Comparator.comparingDouble(e -> e.distanceToSqr(entity)));
        return result;
    }

    /**
     * Rebuilds a UUID from the four-int NBT form, high word first. Any other array length yields
     * new UUID(0, 0) instead of throwing.
     */
    private static UUID uuidFromIntArray(IntArrayTag tag) {
        int[] a = tag.getAsIntArray();
        if (a.length != 4) return new UUID(0L, 0L);
        // The low word is masked to avoid sign extension. For a[0] = 1 and a[1] = -1 this gives
        // 0x00000001FFFFFFFF, whereas an unmasked -1 would set all 64 bits.
        long most = ((long) a[0] << 32) | ((long) a[1] & 0xFFFFFFFFL);
        long least = ((long) a[2] << 32) | ((long) a[3] & 0xFFFFFFFFL);
        return new UUID(most, least);
    }

    @Nullable
    private Entity getProjectileCandidate(ServerLevel level, LivingEntity entity) {
        ItemStack main = entity.getMainHandItem();
        if (!(main.getItem() instanceof BowItem)
                && !(main.getItem() instanceof CrossbowItem)
                && !(main.getItem() instanceof TridentItem)) return null;

        double range = cfg().range.get();
        AABB box = entity.getBoundingBox().inflate(range);
        // The box query narrows the search; the predicate then keeps only live projectiles within
        // the spherical range.
        List<Projectile> projectiles = level.getEntitiesOfClass(Projectile.class, box, p -> p.isAlive() && p.distanceToSqr(entity) <= range * range);
        if (projectiles.isEmpty()) return null;

        // Picks the nearest of the matching projectiles.
        return projectiles.stream().min(Comparator.comparingDouble(p -> p.distanceToSqr(entity))).orElse(null);
    }

    private void notifySelected(LivingEntity entity, Entity target) {
        // Only server players receive the selection message; other entities select silently.
        if (!(entity instanceof ServerPlayer player)) return;
        player.displayClientMessage(Component.translatable("tensuramoreskills.skill.boogie_woogie.target_selected", target.getName()).withStyle(ChatFormatting.GOLD), true);
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("tensuramoreskills.skill.boogie_woogie").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD);
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.translatable("tensuramoreskills.skill.boogie_woogie.description");
    }
}
