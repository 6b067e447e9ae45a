/*
 * A toggleable unique skill with two modes that swaps the positions of entities and keeps status
 * effects on its user while it is active. A press is routed by mode. Mode 1 swaps the user with a
 * target, or swaps two other entities. Mode 2 edits a remembered target list, and hits dealt in
 * mode 2 also add to that list. The list lives in the instance tag as at most three encoded UUIDs,
 * oldest first, and selectedInRange reads it back as entities sorted nearest first. onToggleOn and
 * onTick share a stamp in the same tag that limits how often buffs are reapplied and mastery is
 * granted.
 */
package com.github.prinevo.moreskills.ability.skill.unique;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BoogieWoogieSkill extends Skill {
    private static final String TAG_SELECTED = "selected_targets";
    private static final String TAG_LAST_APPLY = "boogie_last_apply";
    /**
     * Reach for targeting, the projectile search and selection; distance checks compare squared
     * distances against RANGE * RANGE, which is 6400.
     */
    private static final double RANGE = 80.0;
    /**
     * Minimum gap between buff reapplications in onTick, measured against the TAG_LAST_APPLY
     * stamp; it is far shorter than BUFF_DURATION_TICKS, so the effects are reapplied long before
     * that duration would end.
     */
    private static final int APPLY_EVERY_TICKS = 40;
    private static final int BUFF_DURATION_TICKS = 1200;
    /**
     * Id passed to ThoughtAccelerationSkill.onToggle, with true on toggle-on and false on both
     * paths that end the skill.
     */
    protected static final UUID ACCELERATION = UUID.fromString("872fee6e-e8c7-4fda-b060-aad307ae4a4c");

    public BoogieWoogieSkill() {
        super(Skill.SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("tensuramoreskills", "textures/skill/unique/boogie_woogie.png");
    }

    public int modes() {
        return 2;
    }

    /**
     * Cycles between modes 1 and 2: forward from 2 wraps to 1, and reverse from 1 wraps to 2.
     * Out-of-range values also land in range; for example, 0 goes to 1 forward and to 2 in
     * reverse.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        int mode = instance.getMode();
        if (reverse) return mode <= 1 ? 2 : mode - 1;
        else return mode >= 2 ? 1 : mode + 1;
    }

    public Component getModeName(int mode) {
        return Component.m_237115_("tensuramoreskills.skill.mode.boogie_woogie." + mode);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity) {
        // Client-side ticks and untoggled instances return here, so they never apply effects or
        // change the tag.
        if (!instance.isToggled()) return;
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;

        // Running out of magicule ends the skill from inside the tick. Only a player owner gets
        // the red message, and the same undo steps as onToggleOff follow, without its sound.
        if (SkillHelper.outOfMagicule(entity, instance)) {
            if (entity instanceof Player player) {
                player.m_5661_(
                    Component.m_237110_("tensura.skill.lack_magicule.toggled_off", instance.getSkill().getName())
                        .m_6270_(Style.f_131099_.m_131140_(ChatFormatting.RED)), false);
            }
            instance.setToggled(false);
            clearBuffs(entity);
            ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, false);
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        long now = level.m_46467_();
        long last = tag.m_128454_(TAG_LAST_APPLY);
        // Throttle example: with a stored stamp of 100, values of now from 101 to 139 return here,
        // and 140 passes, stores 140 and reapplies.
        if (now - last < APPLY_EVERY_TICKS) return;
        tag.m_128356_(TAG_LAST_APPLY, now);
        instance.markDirty();

        applyBuffs(instance, entity);
        // Mastery is granted at the same 40-tick pace as the buffs, not on every tick.
        addMasteryPoint(instance, entity);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, true);

        if (entity.m_9236_() instanceof ServerLevel level) {
            // Backdating the stamp by APPLY_EVERY_TICKS makes now - last equal 40 at once. The
            // next onTick therefore passes the throttle immediately instead of waiting a full
            // interval after the direct applyBuffs call below.
            instance.getOrCreateTag().m_128356_(TAG_LAST_APPLY, level.m_46467_() - APPLY_EVERY_TICKS);
            instance.markDirty();
            applyBuffs(instance, entity);
        }
        // A pitch of 1.6 here against 0.8 in onToggleOff makes on and off sound different.
        entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
            SoundEvents.f_144243_, SoundSource.PLAYERS, 0.8F, 1.6F);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, false);
        clearBuffs(entity);
        entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
            SoundEvents.f_144243_, SoundSource.PLAYERS, 0.8F, 0.8F);
    }

    /**
     * Two effects are always given at amplifier 4. A third, at amplifier 1, is given only once
     * mastery reaches the skill's maximum; below that, the third is removed on each call.
     */
    private static void applyBuffs(ManasSkillInstance instance, LivingEntity entity) {
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, BUFF_DURATION_TICKS, 4, false, false, false));
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, BUFF_DURATION_TICKS, 4, false, false, false));

        if (instance.getMastery() >= instance.getSkill().getMaxMastery()) {
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19596_, BUFF_DURATION_TICKS, 1, false, false, false));
        } else {
            entity.m_21195_(MobEffects.f_19596_);
        }
    }

    /**
     * Removes every effect type that applyBuffs can add, including the third even if it was never
     * applied.
     */
    private static void clearBuffs(LivingEntity entity) {
        entity.m_21195_(MobEffects.f_19600_);
        entity.m_21195_(MobEffects.f_19606_);
        entity.m_21195_(MobEffects.f_19596_);
    }

    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return 0;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, @NotNull LivingEntity entity) {
        // Mode 1 performs a swap, and m_6047_ picks between swapping two others and swapping the
        // user; any other mode edits the target list.
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;

        if (instance.getMode() == 1) {
            if (entity.m_6047_()) exchangeOther(level, entity, instance);
            else exchangeSelf(level, entity, instance);
            return;
        }

        // Outside mode 1, a true m_6047_ empties the list and sends a gray notice to a player
        // owner.
        if (entity.m_6047_()) {
            clearSelected(instance);
            if (entity instanceof Player p) {
                p.m_5661_(Component.m_237115_("tensuramoreskills.skill.boogie_woogie.targets_cleared")
                    .m_130940_(ChatFormatting.GRAY), true);
            }
            return;
        }

        // Projectiles take priority over living targets, but only while getProjectileCandidate
        // finds a bow, crossbow or trident in the checked hand.
        Entity candidate = getProjectileCandidate(level, entity);
        if (candidate != null) {
            rememberTarget(instance, candidate.m_20148_());
            notifySelected(entity, candidate);
            return;
        }

        LivingEntity looked = SkillHelper.getTargetingEntity(LivingEntity.class, entity, RANGE, 0.3D, false, true);
        // The user itself is never stored as a target.
        if (looked != null && looked != entity) {
            rememberTarget(instance, looked.m_20148_());
            notifySelected(entity, looked);
        }
    }

    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingHurtEvent e) {
        // Hits add targets only in mode 2 while toggled, only for player attackers and only when
        // f_46443_ is false. The victim moves to the newest slot of the list.
        if (instance.getMode() != 2) return;
        if (!instance.isToggled()) return;
        if (attacker == null || attacker.f_19853_.f_46443_) return;
        if (!(attacker instanceof Player)) return;
        LivingEntity target = e.getEntity();
        if (target == attacker) return;
        rememberTarget(instance, target.m_20148_());
        notifySelected(attacker, target);
    }

    private void exchangeSelf(ServerLevel level, LivingEntity self, ManasSkillInstance instance) {
        // Prefers the nearest remembered target within RANGE; only when none resolves is the
        // looked-at living entity used.
        Entity target = firstSelectedInRange(level, self, instance);
        if (target == null) target = SkillHelper.getTargetingEntity(LivingEntity.class, self, RANGE, 0.3D, false, true);
        // A null or self target ends the press with no swap and no mastery point.
        if (target == null || target == self) return;
        swap(level, self, target);
        addMasteryPoint(instance, self);
    }

    private void exchangeOther(ServerLevel level, LivingEntity self, ManasSkillInstance instance) {
        // Picks two entities: remembered ones nearest first, then the nearest living entities
        // around the user. For example, with one remembered target in range, the nearest other
        // living entity becomes the second; the user is never picked.
        List<Entity> chosen = new ArrayList<>();
        for (Entity e : selectedInRange(level, self, instance)) {
            if (e != self && !chosen.contains(e)) chosen.add(e);
            if (chosen.size() >= 2) break;
        }

        if (chosen.size() < 2) {
            // The box is the user's bounding box grown by RANGE on every axis, so its corners
            // reach past RANGE; unlike selectedInRange, there is no spherical cut here. The filter
            // skips the user and anything already chosen.
            List<LivingEntity> nearby = level.m_6443_(LivingEntity.class,
                self.m_20191_().m_82400_(RANGE),
                e -> e.m_6084_() && e != self && !chosen.contains(e));
            nearby.sort(Comparator.comparingDouble(e -> e.m_20280_(self)));
            for (LivingEntity e : nearby) {
                chosen.add(e);
                if (chosen.size() >= 2) break;
            }
        }

        // Fewer than two candidates means no swap and no mastery point.
        if (chosen.size() < 2) return;
        swap(level, chosen.get(0), chosen.get(1));
        addMasteryPoint(instance, self);
    }

    /**
     * a's three coordinates and two angles are saved before a moves, because afterwards a's
     * getters return b's values and b would be sent back to its own spot.
     */
    private static void swap(ServerLevel level, Entity a, Entity b) {
        double ax = a.m_20185_();
        double ay = a.m_20186_();
        double az = a.m_20189_();
        float ayaw = a.m_146908_();
        float apitch = a.m_146909_();

        a.m_6021_(b.m_20185_(), b.m_20186_(), b.m_20189_());
        b.m_6021_(ax, ay, az);
        a.m_146922_(b.m_146908_());
        a.m_146926_(b.m_146909_());
        b.m_146922_(ayaw);
        b.m_146926_(apitch);

        // Particles and sounds come out at the new positions, raised by half of each entity's
        // m_20206_.
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123760_, a.m_20185_(), a.m_20186_() + a.m_20206_() * 0.5, a.m_20189_(), 18, 0.3, 0.4, 0.3, 0.02);
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123760_, b.m_20185_(), b.m_20186_() + b.m_20206_() * 0.5, b.m_20189_(), 18, 0.3, 0.4, 0.3, 0.02);
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123810_, a.m_20185_(), a.m_20186_() + a.m_20206_() * 0.5, a.m_20189_(), 6, 0.2, 0.25, 0.2, 0.02);
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123810_, b.m_20185_(), b.m_20186_() + b.m_20206_() * 0.5, b.m_20189_(), 6, 0.2, 0.25, 0.2, 0.02);
        level.m_5594_(null, a.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0F, 1.6F);
        level.m_5594_(null, b.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0F, 1.6F);
    }

    /**
     * Keeps a most-recent-last list of at most three ids: any existing copy of id is dropped, id
     * is appended, and entries are cut from the front. Example: [A, B, C] with B becomes [A, C,
     * B]; adding D then gives [A, C, B, D], which trims to [C, B, D].
     */
    private void rememberTarget(ManasSkillInstance instance, UUID id) {
        CompoundTag tag = instance.getOrCreateTag();
        // 11 = int array tag type
        ListTag list = tag.m_128437_(TAG_SELECTED, 11);
        ListTag out = new ListTag();
        for (Tag t : list) {
            if (t instanceof IntArrayTag arr) {
                UUID u = uuidFromIntArray(arr);
                if (!u.equals(id)) out.add(arr.m_6426_());
            }
        }
        out.add(NbtUtils.m_129226_(id));

        while (out.size() > 3) out.remove(0);

        tag.m_128365_(TAG_SELECTED, out);
        instance.markDirty();
    }

    private void clearSelected(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.m_128473_(TAG_SELECTED);
        instance.markDirty();
    }

    @Nullable
    private Entity firstSelectedInRange(ServerLevel level, LivingEntity self, ManasSkillInstance instance) {
        List<Entity> list = selectedInRange(level, self, instance);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Resolves each stored id through m_8791_. Ids that give null, and entities farther than
     * RANGE, are skipped but stay in the tag. Sorting makes index 0 the closest entity, not the
     * most recently remembered one.
     */
    private List<Entity> selectedInRange(ServerLevel level, LivingEntity self, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        ListTag list = tag.m_128437_(TAG_SELECTED, 11);
        List<Entity> out = new ArrayList<>();
        for (Tag t : list) {
            if (t instanceof IntArrayTag arr) {
                UUID id = uuidFromIntArray(arr);
                Entity e = level.m_8791_(id);
                if (e == null) continue;
                if (e.m_20280_(self) <= RANGE * RANGE) out.add(e);
            }
        }
        out.sort(Comparator.comparingDouble(e -> e.m_20280_(self)));
        return out;
    }

    /**
     * Joins four ints into two 64-bit halves, with the first int highest. The 0xFFFFFFFFL mask
     * stops sign extension: for a[1] = -1, the cast alone would give 0xFFFFFFFFFFFFFFFF and
     * overwrite a[0]'s bits, while the mask gives 0x00000000FFFFFFFF.
     */
    private static UUID uuidFromIntArray(IntArrayTag arr) {
        int[] a = arr.m_128648_();
        if (a.length != 4) return new UUID(0, 0);
        long msb = (((long) a[0]) << 32) | (a[1] & 0xFFFFFFFFL);
        long lsb = (((long) a[2]) << 32) | (a[3] & 0xFFFFFFFFL);
        return new UUID(msb, lsb);
    }

    @Nullable
    private Entity getProjectileCandidate(ServerLevel level, LivingEntity entity) {
        // Only a bow, crossbow or trident, or a subclass, in the m_21205_ stack enables the
        // search; anything else returns null at once.
        ItemStack stack = entity.m_21205_();
        if (!(stack.m_41720_() instanceof BowItem)
            && !(stack.m_41720_() instanceof CrossbowItem)
            && !(stack.m_41720_() instanceof TridentItem)) {
            return null;
        }
        AABB box = entity.m_20191_().m_82400_(RANGE);
        // The box is cubic, so the predicate adds the spherical RANGE cut. The owner is not
        // checked, so projectiles fired by anyone qualify.
        List<Projectile> projectiles = level.m_6443_(Projectile.class, box, p -> p.m_6084_() && p.m_20280_(entity) <= RANGE * RANGE);
        if (projectiles.isEmpty()) return null;
        // The nearest projectile wins; the earlier isEmpty check means orElse never supplies the
        // result.
        return projectiles.stream().min(Comparator.comparingDouble(p -> p.m_20280_(entity))).orElse(null);
    }

    private void notifySelected(LivingEntity entity, Entity target) {
        // Only ServerPlayer owners are told about a selection; other entities get nothing.
        if (entity instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237110_("tensuramoreskills.skill.boogie_woogie.target_selected", target.m_7755_())
                .m_130940_(ChatFormatting.GOLD), true);
        }
    }

    @Override
    @Nullable
    public MutableComponent getName() {
        return Component.m_237115_("tensuramoreskills.skill.boogie_woogie")
            .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD);
    }

    public Component getSkillDescription() {
        return Component.m_237115_("tensuramoreskills.skill.boogie_woogie.description");
    }
}
