/*
 * Stores the Phainon progression in a skill instance's NBT tag: a bitmask of granted core flames,
 * per-flame counters toward each flame's max, a cycle count and a Blaze resource from 0 to 8.
 * Callers build a wrapper with get() and then read or change it. A counter reaching its flame's
 * max sets that flame's bit through add(). The other Phainon handlers read the flame count to
 * scale their damage and spend or add Blaze.
 */
package com.github.prinevo.moreskills.handler.phainon;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.nbt.CompoundTag;

public final class PhainonProgress {
    public static final int SHATTER_REQUIRED_CYCLES = 34;

    private final CompoundTag tag;

    /**
     * Each constant's ordinal is its bit in the core mask, so the order of constants must stay
     * fixed or saved masks would point to different flames; twelve constants fit in the int.
     */
    public enum CoreFlame {
        PASSAGE("Passage", "Travel through 100 portals made by Gate or Spatial Motion", 100),
        LAW("Law", "Cleanse 25,000 Cook or Severance damage", 25000),
        TIME("Time", "Keep a temporary buff running for 1 hour", 72000),
        EARTH("Earth", "Take 1,000,000 damage without dying", 1000000),
        OCEAN("Ocean", "Fish 500 times", 500),
        SKY("Sky", "Fly 20,000 blocks with Elytra", 20000),
        WORLDBEARING("Worldbearing", "Have Burden for 15 minutes", 18000),
        REASON("Reason", "Enchant 100 items", 100),
        ROMANCE("Romance", "Have 50 subordinates", 50),
        STRIFE("Strife", "Kill a Tensura boss using only fist, Battlewills, and no toggled skills", 1),
        DEATH("Death", "Kill 10,000 mobs", 10000),
        TRICKERY("Trickery", "Inflict 1,000 debuffs", 1000);

        public final String display;
        public final String requirement;
        public final int max;

        CoreFlame(String display, String requirement, int max) {
            this.display = display;
            this.requirement = requirement;
            this.max = max;
        }

        /**
         * The tag key is built from the constant name, so renaming a constant leaves its saved
         * progress under the old key.
         */
        public String key() {
            return "PhainonProgress" + this.name();
        }
    }

    private PhainonProgress(CompoundTag tag) {
        this.tag = tag;
    }

    /**
     * Each call wraps the instance's live tag without copying, so changes through any wrapper are
     * written straight to the skill instance.
     */
    public static PhainonProgress get(ManasSkillInstance instance) {
        return new PhainonProgress(instance.getOrCreateTag());
    }

    public void setInitialized() {
        tag.putBoolean("PhainonInitialized", true);
    }

    public int getCoreMask() {
        return tag.getInt("PhainonCoreMask");
    }

    public void setCoreMask(int mask) {
        tag.putInt("PhainonCoreMask", mask);
    }

    public boolean has(CoreFlame flame) {
        // For example, OCEAN has ordinal 4, so it is granted when bit 16 of the mask is set.
        return (getCoreMask() & (1 << flame.ordinal())) != 0;
    }

    public boolean grant(CoreFlame flame) {
        // Returns false for a flame that is already held, so callers can react only to a new
        // grant.
        if (has(flame)) return false;
        setCoreMask(getCoreMask() | (1 << flame.ordinal()));
        return true;
    }

    public void clearCores() {
        setCoreMask(0);
    }

    public int getCoreFlameCount() {
        return Integer.bitCount(getCoreMask());
    }

    public int getProgress(CoreFlame flame) {
        // Saved values above max read back as max, and a missing key reads as 0.
        return Math.min(tag.getInt(flame.key()), flame.max);
    }

    public void setProgress(CoreFlame flame, int value) {
        // Stored values are clamped into 0..max, so a negative input is saved as 0.
        tag.putInt(flame.key(), Math.max(0, Math.min(value, flame.max)));
    }

    /**
     * Once a flame is held, more progress is ignored; the result is true only on the call that
     * first reaches max, e.g. DEATH at 9,995 plus 10 stores 10,000 and grants the flame.
     */
    public boolean add(CoreFlame flame, int value) {
        if (has(flame)) return false;
        int next = Math.min(getProgress(flame) + value, flame.max);
        setProgress(flame, next);
        return next >= flame.max && grant(flame);
    }

    public int getCycles() {
        return tag.getInt("PhainonCycles");
    }

    public void setCycles(int cycles) {
        tag.putInt("PhainonCycles", Math.max(0, cycles));
    }

    public void addCycle() {
        setCycles(getCycles() + 1);
    }

    public int getBlaze() {
        return tag.getInt("PhainonBlaze");
    }

    public void setBlaze(int value) {
        // Blaze is clamped to 0..8, so adding to a full pool does nothing and the excess is lost.
        tag.putInt("PhainonBlaze", Math.max(0, Math.min(8, value)));
    }

    public void addBlaze(int amount) {
        setBlaze(getBlaze() + amount);
    }

    /**
     * Spends nothing and returns false when the pool is short; with 3 Blaze, consuming 4 fails and
     * the 3 are kept.
     */
    public boolean consumeBlaze(int amount) {
        if (getBlaze() < amount) return false;
        setBlaze(getBlaze() - amount);
        return true;
    }
}
