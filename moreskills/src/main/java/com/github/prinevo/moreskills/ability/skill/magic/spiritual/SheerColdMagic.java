/*
 * Defines a spiritual magic that, on a release that clears every gate, writes the cast's radius,
 * centre, block-scan start corner, start tick and phase 0 into the caster's persistent data, then
 * starts a 300 cooldown. SheerColdTicker reads these keys each tick and carries out the effect in
 * phases, so the two classes share state only through that tag. While the skill is held it also
 * tries, by reflection, to store MagicElemental.WATER in a field declared on SpiritualMagic,
 * recording success on the skill instance's own tag.
 */
package com.github.prinevo.moreskills.ability.skill.magic.spiritual;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.magic.MagicElemental;
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;

import java.lang.reflect.Field;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class SheerColdMagic extends SpiritualMagic {
    /**
     * Mastery shortens the required hold from 100 to 60 ticks, that is from 5 s to 3 s at 20 ticks
     * per second.
     */
    public static final int CAST_TICKS_NORMAL = 100;
    public static final int CAST_TICKS_MASTERED = 60;
    public static final int COOLDOWN_SECONDS = 300;

    /**
     * The radius in blocks. A mastered cast uses 40 instead of 30, which also widens the damage
     * area and raises the spike count in SheerColdTicker.
     */
    public static final int RADIUS_NORMAL = 30;
    public static final int RADIUS_MASTERED = 40;

    public static final float FREEZE_SECONDS = 5.0f;
    /**
     * Dealt once when the sphere phase finishes. EXTRA_PER_SECOND is then dealt on each of five
     * later pulses, so a target hit by all of them takes 1500 + 5 × 500 = 4000.
     */
    public static final float BASE_COLD_DAMAGE = 1500.0f;
    public static final float EXTRA_PER_SECOND = 500.0f;

    public static final double MP_COST = 90000.0;

    // NBT / runtime keys
    public static final String NBT_SC_ACTIVE   = "SheerColdActive";
    public static final String NBT_SC_RADIUS   = "SheerColdRadius";
    public static final String NBT_SC_CENTER_X = "SheerColdCenterX";
    public static final String NBT_SC_CENTER_Y = "SheerColdCenterY";
    public static final String NBT_SC_CENTER_Z = "SheerColdCenterZ";
    /**
     * The block cursor marks where the phased scan resumes. It starts at the minimum corner of the
     * cube around the centre.
     */
    public static final String NBT_SC_BLOCK_X  = "SheerColdBlockX";
    public static final String NBT_SC_BLOCK_Y  = "SheerColdBlockY";
    public static final String NBT_SC_BLOCK_Z  = "SheerColdBlockZ";
    public static final String NBT_SC_START_TICK = "SheerColdStartTick";
    /**
     * Phase 0 fills the sphere, 1 places the top layer, 2 spawns spikes, and any higher value
     * clears the active flag.
     */
    public static final String NBT_SC_PHASE      = "SheerColdPhase";
    /**
     * Written on each hit target as the current game time plus 100 ticks.
     */
    public static final String NBT_NO_BOOST_UNTIL = "SheerColdNoBoostUntil";

    /**
     * A key on the skill instance's tag, set once the reflective element assignment has succeeded.
     */
    private static final String NBT_ELEMENT_SET = "SheerColdElementSet";

    /**
     * The in-memory half of that flag. It lives on this skill object rather than in any caster's
     * data.
     */
    private boolean elementApplied;

    public SheerColdMagic() {
        super(null, SpiritualMagic.SpiritLevel.LORD);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        // resources/assets/tensuramoreskills/textures/magic/spiritual/sheer_cold.png
        return new ResourceLocation("tensuramoreskills", "textures/magic/spiritual/sheer_cold.png");
    }

    @Override public int defaultCast() { return CAST_TICKS_NORMAL; }
    /**
     * With no instance given, the longer normal hold applies.
     */
    @Override public int castingTime(ManasSkillInstance inst, LivingEntity self) {
        if (inst == null) return CAST_TICKS_NORMAL;
        return inst.isMastered(self) ? CAST_TICKS_MASTERED : CAST_TICKS_NORMAL;
    }
    @Override public double magiculeCost(LivingEntity self, ManasSkillInstance inst) { return MP_COST; }

    @Override
    public boolean onHeld(ManasSkillInstance inst, LivingEntity self, int heldTicks) {
        if (inst == null || self == null) return true;
        castingTime(inst, self);
        // Only players get casting particles; other holders still reach the element check below.
        if (self instanceof Player p) addCastingParticle(inst, p, heldTicks);

        // Called on every held tick, but it returns early once both flags are set.
        ensureWaterElementApplied(inst);
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance inst, LivingEntity self, int heldTicks) {
        super.onRelease(inst, self, heldTicks);
        if (inst == null || self == null) return;

        int need = castingTime(inst, self);
        // Releasing early (for example 80 held ticks against a required 100) or during cooldown
        // returns before any state or cooldown is written.
        if (heldTicks < need) return;
        if (inst.getCoolDown() > 0) return;
        if (SkillHelper.outOfMagicule(self, inst)) return;
        if (self.f_19853_.f_46443_) return;

        int radius = inst.isMastered(self) ? RADIUS_MASTERED : RADIUS_NORMAL;

        CompoundTag tag = self.getPersistentData();
        // A new cast overwrites every key of any earlier run, so the effect restarts from phase 0
        // at the caster's current position.
        tag.m_128379_(NBT_SC_ACTIVE, true);
        tag.m_128405_(NBT_SC_RADIUS, radius);
        tag.m_128347_(NBT_SC_CENTER_X, self.m_20185_());
        tag.m_128347_(NBT_SC_CENTER_Y, self.m_20186_());
        tag.m_128347_(NBT_SC_CENTER_Z, self.m_20189_());
        // Standing at x = 10.7 with radius 30 gives a cursor start of floor(10.7) - 30 = -20.
        tag.m_128405_(NBT_SC_BLOCK_X, (int) Math.floor(self.m_20185_()) - radius);
        tag.m_128405_(NBT_SC_BLOCK_Y, (int) Math.floor(self.m_20186_()) - radius);
        tag.m_128405_(NBT_SC_BLOCK_Z, (int) Math.floor(self.m_20189_()) - radius);
        tag.m_128356_(NBT_SC_START_TICK, self.f_19853_.m_46467_());
        tag.m_128405_(NBT_SC_PHASE, 0);

        // The cooldown is set only after all the state above has been written, and then the
        // instance is marked dirty.
        inst.setCoolDown(COOLDOWN_SECONDS);
        inst.markDirty();
    }

    private void ensureWaterElementApplied(ManasSkillInstance inst) {
        // Tries the likely element field names on SpiritualMagic by reflection; only marks the tag on success.
        CompoundTag tag = inst.getOrCreateTag();
        // The flag is stored on the skill instance and also kept in memory, so the reflection
        // attempt stops repeating after the first success in this session but is retried on
        // every hold until one works.
        if (elementApplied && tag.m_128471_(NBT_ELEMENT_SET)) return;

        MagicElemental water = MagicElemental.WATER;
        // Tries the names in turn and stops at the first one that works. If none is declared on
        // SpiritualMagic, nothing is recorded and the next hold tries again.
        boolean set = trySetElementField("element", water)
                || trySetElementField("elemental", water)
                || trySetElementField("magicElemental", water);

        if (set) {
            elementApplied = true;
            tag.m_128379_(NBT_ELEMENT_SET, true);
            inst.markDirty();
        }
    }

    /**
     * Looks only at fields declared directly on SpiritualMagic, not its superclasses, and writes
     * the field on this object. Any failure, including a missing field or refused access, returns
     * false.
     */
    private boolean trySetElementField(String fieldName, MagicElemental value) {
        try {
            Field f = SpiritualMagic.class.getDeclaredField(fieldName);
            f.setAccessible(true);
            f.set(this, value);
            return true;
        } catch (Throwable ignored) {

        }
        return false;
    }
}
