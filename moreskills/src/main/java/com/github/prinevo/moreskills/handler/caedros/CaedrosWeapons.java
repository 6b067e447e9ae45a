/*
 * Keeps Conquest Form swords for each player. A death near a player whose form is active gives
 * that player a tagged item-display sword, up to a configured cap, with the oldest sword evicted
 * first. On each server tick the swords orbit their owner, expired ones are removed, and each
 * sword strikes on its own timer. Targets are chosen through a per-owner chain record, and damage
 * grows with a per-target hit stack. All state sits in static maps shared by these methods, and
 * display UUIDs are tracked so that tagged displays this run did not create can be recognised as
 * leftovers.
 */
package com.github.prinevo.moreskills.handler.caedros;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;

import io.github.manasmods.tensura.particle.TensuraParticleType;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Conquest Form swords — item-display weapons that orbit the player, strike
 * nearby targets with void hits (with chain bonus), then linger for a while
 * once the Form fades.
 */
public final class CaedrosWeapons {

    /**
     * One orbiting sword. expireAt and nextStrike are game ticks, pos is where it last orbited or
     * struck, and display is null when entity creation failed.
     */
    private static final class Weapon {
        /**
         * Ids come from the shared static counter, so they are unique across all owners for the
         * run; each is passed to the strike effect.
         */
        final int id = nextId++;
        long expireAt;
        long nextStrike;
        Vec3 pos = Vec3.ZERO;
        Display.ItemDisplay display;
        /**
         * Consecutive strikes on the owner's last target; set back to 1 whenever the chain breaks.
         */
        int combo;
    }

    /**
     * Per owner, weapons in spawn order, so index 0 is always the oldest and the first one
     * evicted.
     */
    private static final Map<UUID, List<Weapon>> WEAPONS = new HashMap<>();
    /**
     * Keyed by the target's entity id rather than by weapon, so the damage ramp survives weapon
     * replacement; tick prunes idle entries.
     */
    private static final Map<Integer, Stack> STACKS = new HashMap<>(); // kept across weapon spawns
    private static int nextId = 1;

    public static final String DISPLAY_TAG = "caedros_weapon";
    /**
     * UUIDs of displays created and not yet discarded; orphanDisplay treats tagged displays
     * missing from this set as leftovers.
     */
    private static final Set<UUID> LIVE_DISPLAYS = new HashSet<>();

    /** A death near a player with an active Conquest Form spawns a weapon for them (capped). */
    public static void onDeath(LivingEntity dead) {
        if (!(dead.level() instanceof ServerLevel level)) return;
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        long now = level.getGameTime();
        for (ServerPlayer owner : level.players()) {
            // Skips the victim itself and any player without an active form.
            if (owner == dead || !CaedrosSerpentMoves.formActive(owner, now)) continue;
            if (owner.distanceTo(dead) > cfg.formKillRadius.get()) continue;
            spawn(owner, Caedros.center(dead), now);
            return; // only the first qualifying owner claims the weapon
        }
    }

    private static void spawn(ServerPlayer owner, Vec3 at, long now) {
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        List<Weapon> list = WEAPONS.computeIfAbsent(owner.getUUID(), k -> new ArrayList<>());
        while (list.size() >= cfg.formMaxWeapons.get() && !list.isEmpty()) discard(list.remove(0));

        Weapon weapon = new Weapon();
        weapon.pos = at;
        weapon.display = createDisplay(owner.serverLevel(), at, owner.getRandom().nextFloat() * 360f);
        // The first strike waits 6 ticks after spawning.
        weapon.nextStrike = now + 6;
        CaedrosState st = Caedros.state(owner);
        // The weapon lasts until the form ends plus the linger time, counted from now if the form
        // has already ended. Example: now 1000, formEnd 1400, 5 seconds of linger gives 1400 + 100
        // = 1500.
        weapon.expireAt = Math.max(now, st.formEnd) + cfg.formWeaponLingerSeconds.get() * 20L;
        list.add(weapon);

        ServerLevel level = owner.serverLevel();
        level.sendParticles(TensuraParticleTypes.SOUL.get(), at.x, at.y, at.z, 10, 0.3, 0.4, 0.3, 0.02);
        Caedros.sound(level, at, SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM, 1f, 0.5f);
        Caedros.sound(level, at, SoundEvents.SOUL_ESCAPE, 1.5f, 0.6f);
        Caedros.sound(level, at, SoundEvents.ARMOR_EQUIP_NETHERITE, 1f, 0.6f);
    }

    /** Form ended: linger the surviving weapons for a bit, then fade. */
    public static void onFormEnded(ServerPlayer owner) {
        List<Weapon> list = WEAPONS.get(owner.getUUID());
        if (list == null) return;
        long cap = owner.level().getGameTime() + Caedros.cfg().formWeaponLingerSeconds.get() * 20L;
        // Math.min only shortens lifetimes, so a weapon already due to expire earlier keeps its
        // own time.
        for (Weapon w : list) w.expireAt = Math.min(w.expireAt, cap);
    }

    public static void clear(ServerPlayer owner) {
        List<Weapon> list = WEAPONS.remove(owner.getUUID());
        if (list != null) list.forEach(CaedrosWeapons::discard);
        // Hit stacks are keyed by target and are left in place here.
        COMBOS.remove(owner.getUUID());
    }

    private static Display.ItemDisplay createDisplay(ServerLevel level, Vec3 at, float yaw) {
        try {
            CompoundTag tag = new CompoundTag();
            // The display is built as saved-entity NBT and handed to EntityType.create, so these
            // keys must match the entity's saved-data names.
            tag.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(EntityType.ITEM_DISPLAY).toString());
            ListTag pos = new ListTag();
            pos.add(DoubleTag.valueOf(at.x)); pos.add(DoubleTag.valueOf(at.y)); pos.add(DoubleTag.valueOf(at.z));
            tag.put("Pos", pos);
            ListTag rot = new ListTag();
            rot.add(FloatTag.valueOf(yaw)); rot.add(FloatTag.valueOf(0f));
            tag.put("Rotation", rot);
            ListTag tags = new ListTag();
            tags.add(StringTag.valueOf(DISPLAY_TAG));
            // This tag is what orphanDisplay checks later.
            tag.put("Tags", tags);
            tag.put("item", new ItemStack(Items.NETHERITE_SWORD).save(level.registryAccess()));
            tag.putString("item_display", "none");
            tag.putInt("teleport_duration", 2);
            CompoundTag brightness = new CompoundTag();
            brightness.putInt("sky", 15); brightness.putInt("block", 15);
            tag.put("brightness", brightness);
            CompoundTag transform = new CompoundTag();
            transform.put("translation", floats(0, 0, 0));
            // A quaternion with only z and w set, giving a fixed tilt of the sword about the
            // display's z axis.
            transform.put("left_rotation", floats(0, 0, -0.92387953f, 0.38268343f));
            transform.put("scale", floats(1.35f, 1.35f, 1.35f));
            transform.put("right_rotation", floats(0, 0, 0, 1));
            tag.put("transformation", transform);
            Entity entity = EntityType.create(tag, level).orElse(null);
            if (!(entity instanceof Display.ItemDisplay display)) return null;
            display.setNoGravity(true);
            // Registered before addFreshEntity, so orphanDisplay already reports it as live while
            // it is being added. It is dropped again if the add fails.
            LIVE_DISPLAYS.add(display.getUUID());
            if (level.addFreshEntity(display)) return display;
            LIVE_DISPLAYS.remove(display.getUUID());
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static ListTag floats(float... values) {
        ListTag list = new ListTag();
        for (float v : values) list.add(FloatTag.valueOf(v));
        return list;
    }

    private static void discard(Weapon w) {
        // Nulling the field below makes repeated calls do nothing.
        if (w.display == null) return;
        LIVE_DISPLAYS.remove(w.display.getUUID());
        w.display.discard();
        w.display = null;
    }

    /** True for an item display carrying the caedros_weapon tag that is no longer
     * tracked as live, e.g. one loaded back from a save. */
    public static boolean orphanDisplay(Entity entity) {
        return entity instanceof Display.ItemDisplay
                && entity.getTags().contains(DISPLAY_TAG)
                && !LIVE_DISPLAYS.contains(entity.getUUID());
    }

    private static void moveDisplay(ServerLevel level, Weapon w, Vec3 at, float yaw) {
        // A missing or removed display, or one in another level after the owner changed dimension,
        // is replaced with a fresh one at the new spot instead of being moved.
        if (w.display == null || w.display.isRemoved() || w.display.level() != level) {
            discard(w);
            w.display = createDisplay(level, at, yaw);
            return;
        }
        w.display.moveTo(at.x, at.y, at.z, yaw, 0f);
    }

    public static void tick(MinecraftServer server) {
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        // Overworld time drives only the stack pruning below; each owner's weapons use their own
        // level's time.
        long now = server.overworld().getGameTime();

        Iterator<Map.Entry<UUID, List<Weapon>>> it = WEAPONS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, List<Weapon>> entry = it.next();
            ServerPlayer owner = server.getPlayerList().getPlayer(entry.getKey());
            List<Weapon> list = entry.getValue();
            // An offline or dead owner loses all weapons at once.
            if (owner == null || !owner.isAlive()) {
                list.forEach(CaedrosWeapons::discard);
                it.remove();
                continue;
            }
            ServerLevel level = owner.serverLevel();
            long time = level.getGameTime();
            list.removeIf(w -> {
                // Expiry is strict, so a weapon still acts on the tick equal to expireAt.
                if (time <= w.expireAt) return false;
                discard(w);
                return true;
            });
            if (list.isEmpty()) {
                it.remove();
                continue;
            }

            for (int i = 0; i < list.size(); i++) {
                Weapon w = list.get(i);
                // Weapons are spaced evenly around the circle, and the whole ring turns 0.09 rad
                // per tick. The radius cycles 2.2, 2.8, 3.4 by i % 3, and the height bobs 1.6 ±
                // 0.35 above the feet. Example: with three weapons, i = 1 sits 2π/3 ahead of i = 0
                // at radius 2.8.
                double angle = time * 0.09 + i * Math.PI * 2.0 / list.size();
                double radius = 2.2 + (i % 3) * 0.6;
                w.pos = owner.position().add(Math.cos(angle) * radius, 1.6 + Math.sin(time * 0.15 + i) * 0.35, Math.sin(angle) * radius);
                // Staggers the sparks so each weapon emits one every fourth tick, offset from its
                // neighbours.
                if (time % 4 == (i % 4))
                    level.sendParticles(TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(), w.pos.x, w.pos.y, w.pos.z, 1, 0.05, 0.05, 0.05, 0.0);

                // Strike runs before the move, so the pos it sets on the target is where the
                // display is drawn this tick. The next tick puts the weapon back on the orbit.
                if (time >= w.nextStrike) strike(owner, level, w, time);
                // The display sits half a block below pos and spins 9 degrees per tick, offset by
                // 37 degrees per slot.
                moveDisplay(level, w, w.pos.subtract(0, 0.5, 0), (float) ((time * 9.0 + i * 37.0) % 360f));
            }
        }

        // Every 200 ticks, stacks idle for more than twice the reset window are dropped. With a 5
        // second reset (100 ticks), that means more than 200 idle ticks.
        if (now % 200L == 0L) {
            long reset = cfg.formWeaponStackResetSeconds.get() * 20L;
            STACKS.entrySet().removeIf(en -> now - en.getValue().last > reset * 2);
        }
    }

    private static void strike(ServerPlayer owner, ServerLevel level, Weapon w, long time) {
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        // The next strike comes one interval plus a random extra of under half an interval; with
        // interval 20 that is 20 to 29 ticks later. max(1, ...) keeps nextInt's bound positive for
        // intervals under 2.
        w.nextStrike = time + cfg.formWeaponIntervalTicks.get() + level.random.nextInt(Math.max(1, cfg.formWeaponIntervalTicks.get() / 2));
        double range = cfg.formWeaponRange.get();

        // Chain: a second slash at the same target is much more likely.
        OwnerCombo combo = COMBOS.computeIfAbsent(owner.getUUID(), k -> new OwnerCombo());
        LivingEntity target = null;
        // The owner's last target is reused only if it was hit within 20 ticks, wins a 65% roll,
        // still resolves to a living entity the owner may affect, and is within 1.5 times the
        // range.
        if (combo.target >= 0 && time - combo.at <= 20
                && level.random.nextFloat() < 0.65f && level.getEntity(combo.target) instanceof LivingEntity last
                && Caedros.canAffect(owner, last) && last.distanceTo(owner) <= range * 1.5) {
            target = last;
        }
        if (target == null) {
            List<LivingEntity> candidates = Caedros.around(owner, owner.position(), range);
            // With no candidates nothing is recorded; nextStrike has already advanced, so the
            // weapon waits a full interval before trying again.
            if (candidates.isEmpty()) return;
            target = candidates.get(level.random.nextInt(candidates.size()));
        }

        // A random pick that lands on the same target also counts as chained. The chain record is
        // per owner, so another weapon's hit on this target also extends this weapon's combo.
        boolean chained = target.getId() == combo.target && time - combo.at <= 20;
        w.combo = chained ? w.combo + 1 : 1;
        combo.target = target.getId();
        combo.at = time;

        Stack stack = STACKS.computeIfAbsent(target.getId(), k -> new Stack());
        // Hits fall back to zero after a gap longer than the reset window, and damage uses the
        // count from before this hit. Example: base 10, stack 2, third hit within the window gives
        // 10 + 2 × 2 = 14.
        if (time - stack.last > cfg.formWeaponStackResetSeconds.get() * 20L) stack.hits = 0;
        float damage = (float) (cfg.formWeaponVoidDamage.get() + cfg.formWeaponStackDamage.get() * stack.hits);
        stack.hits++;
        stack.last = time;

        Vec3 to = Caedros.center(target);
        // The combo value is capped at 100000 before going into the effect.
        CaedrosFx.send(level, to, CaedrosFx.fx(16, owner, w.id, w.pos, to, 0.4f, 8, Math.min(100000, w.combo), Caedros.seed(level)));
        // Void damage plus Blight.
        CaedrosDamage.hitFlat(owner, target, damage, CaedrosDamage.VOID, cfg.blightPerHit.get());
        // Only a target that survived the hit is flung: in a random horizontal direction at the
        // fling speed, and upward by 0.35 to 0.95. hurtMarked flags the new motion for sending to
        // clients.
        if (target.isAlive()) {
            double angle = level.random.nextDouble() * Math.PI * 2;
            double fling = cfg.formWeaponFling.get();
            target.setDeltaMovement(Math.cos(angle) * fling, 0.35 + level.random.nextDouble() * 0.6, Math.sin(angle) * fling);
            target.hurtMarked = true;
        }
        // The weapon jumps to the target's centre, and tick moves its display there in the same
        // tick.
        w.pos = to;
        Caedros.sound(level, to, SoundEvents.TRIDENT_HIT, 0.8f, 0.7f + level.random.nextFloat() * 0.5f);
        // An extra sound plays on every third chained hit: combo 3, 6, 9 and so on.
        if (w.combo >= 3 && w.combo % 3 == 0) Caedros.sound(level, to, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.6f, 1.1f);
    }

    /**
     * Per owner, the entity id and tick of the last strike by any of their weapons.
     */
    private static final Map<UUID, OwnerCombo> COMBOS = new HashMap<>();

    static void resetAll() {
        for (List<Weapon> list : WEAPONS.values()) list.forEach(CaedrosWeapons::discard);
        // With the live set emptied, any tagged display still in the world now counts as an
        // orphan.
        LIVE_DISPLAYS.clear();
        WEAPONS.clear();
        STACKS.clear();
        COMBOS.clear();
    }

    /**
     * Hits on one target within the reset window, and the tick of the latest hit.
     */
    private static final class Stack {
        int hits;
        long last;
    }

    private static final class OwnerCombo {
        /**
         * -1 means there is no previous target.
         */
        int target = -1;
        long at;
    }

    /**
     * Static holder only; never instantiated.
     */
    private CaedrosWeapons() {}
}
