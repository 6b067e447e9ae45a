/*
 * Gives a typed view over Phainon progression stored in a skill instance's tag: a core flame
 * bitmask, per-flame progress, cycles and blaze. get builds a fresh wrapper on each call, and
 * every change to stored state goes through markDirty. Each CoreFlame owns the bit at its ordinal.
 * Its limit comes from config under its name, and its built-in number only decides which
 * requirement text is shown.
 */
package com.github.prinevo.moreskills.handler.phainon;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.nbt.CompoundTag;

public final class PhainonProgress {
    /**
     * requiredCycles reads the limit from config, not from this constant.
     */
    public static final int SHATTER_REQUIRED_CYCLES = 34;

    public enum CoreFlame {
        PASSAGE("Passage", "Travel through 100 portals made by Gate or Spatial Motion", 100),
        LAW("Law", "Cleanse 25,000 Cook or Severance damage", 25_000),
        TIME("Time", "Keep a temporary buff running for 1 hour", 72_000),
        EARTH("Earth", "Take 1,000,000 damage without dying", 1_000_000),
        OCEAN("Ocean", "Fish 500 times", 500),
        SKY("Sky", "Fly 20,000 blocks with Elytra", 20_000),
        WORLDBEARING("Worldbearing", "Have Burden for 15 minutes", 18_000),
        REASON("Reason", "Enchant 100 items", 100),
        ROMANCE("Romance", "Have 50 subordinates", 50),
        STRIFE("Strife", "Kill a Tensura boss using only fist, Battlewills, and no toggled skills", 1),
        DEATH("Death", "Kill 10,000 mobs", 10_000),
        TRICKERY("Trickery", "Inflict 1,000 debuffs", 1_000);

        public final String display, requirement;
        /**
         * The built-in default; max() returns the configured limit used for all progress checks.
         */
        public final int max;

        CoreFlame(String d, String r, int m) {
            display = d;
            requirement = r;
            max = m;
        }

        public int max() {
            return MoreSkillsConfigs.GRAND.phainon.coreFlameRequirements.get(name()).get();
        }

        public String requirementText() {
            // When the configured limit equals the default, the fixed wording is kept. Otherwise
            // the text is rebuilt, and TIME and WORLDBEARING switch to ticks, e.g. a TIME limit of
            // 36000 reads "for 36000 ticks".
            if (max() == max) return requirement;
            return switch (this) {
                case PASSAGE -> "Travel through " + max() + " portals made by Gate or Spatial Motion";
                case LAW -> "Cleanse " + max() + " Cook or Severance damage";
                case TIME -> "Keep a temporary buff running for " + max() + " ticks";
                case EARTH -> "Take " + max() + " damage without dying";
                case OCEAN -> "Fish " + max() + " times";
                case SKY -> "Fly " + max() + " blocks with Elytra";
                case WORLDBEARING -> "Have Burden for " + max() + " ticks";
                case REASON -> "Enchant " + max() + " items";
                case ROMANCE -> "Have " + max() + " subordinates";
                case STRIFE -> "Kill " + max() + " Tensura bosses using only fist, Battlewills, and no toggled skills";
                case DEATH -> "Kill " + max() + " mobs";
                case TRICKERY -> "Inflict " + max() + " debuffs";
            };
        }

        public String key() {
            return "PhainonProgress" + name();
        }
    }

    private final CompoundTag tag;
    private final ManasSkillInstance instance;

    private PhainonProgress(ManasSkillInstance instance) {
        this.instance = instance;
        // The tag is fetched once and cached, so every method on this view reads and writes the
        // same compound.
        tag = instance.getOrCreateTag();
    }

    public static PhainonProgress get(ManasSkillInstance instance) {
        return new PhainonProgress(instance);
    }

    private void dirty() {
        instance.markDirty();
    }

    public void setInitialized() {
        tag.putBoolean("PhainonInitialized", true);
        dirty();
    }

    public int getCoreMask() {
        return tag.getInt("PhainonCoreMask");
    }

    public void setCoreMask(int mask) {
        tag.putInt("PhainonCoreMask", mask);
        dirty();
    }

    public boolean has(CoreFlame flame) {
        // The bit is the ordinal, e.g. SKY (ordinal 5) is bit 32. Reordering the enum would remap
        // saved masks.
        return (getCoreMask() & 1 << flame.ordinal()) != 0;
    }

    public boolean grant(CoreFlame flame) {
        // Returns false when the flame is already owned, so callers can detect a first grant.
        if (has(flame)) return false;
        setCoreMask(getCoreMask() | 1 << flame.ordinal());
        return true;
    }

    public void clearCores() {
        setCoreMask(0);
        // setProgress marks dirty only when a value changes; the final dirty call also covers the
        // two key removals.
        for (CoreFlame flame : CoreFlame.values()) setProgress(flame, 0);
        tag.remove("PhainonSkyTracking");
        tag.remove("PhainonWaitingCoreMask");
        dirty();
    }

    public int getCoreFlameCount() {
        // Counts the set bits, e.g. mask 0b1011 gives 3 flames.
        return Integer.bitCount(getCoreMask());
    }

    public int getProgress(CoreFlame flame) {
        // Clamped on read as well, so a limit lowered in config caps progress saved earlier.
        return Math.min(tag.getInt(flame.key()), flame.max());
    }

    public void setProgress(CoreFlame flame, int value) {
        int next = Math.max(0, Math.min(value, flame.max()));
        // Skips the write, and the dirty mark, when the stored value would not change.
        if (tag.getInt(flame.key()) == next) return;
        tag.putInt(flame.key(), next);
        dirty();
    }

    public boolean add(CoreFlame flame, int value) {
        if (has(flame)) return false;
        // Progress stops counting once a flame is granted. The call returns true only when it
        // completes the flame, e.g. max 100, progress 95, add 10 gives 100 and a grant.
        int next = Math.min(getProgress(flame) + value, flame.max());
        setProgress(flame, next);
        return next >= flame.max() && grant(flame);
    }

    public static int requiredCycles() {
        return MoreSkillsConfigs.GRAND.phainon.shatterRequiredCycles.get();
    }

    public int getCycles() {
        return tag.getInt("PhainonCycles");
    }

    public void setCycles(int cycles) {
        // Cycles are held to 0 up to the configured requirement, so addCycle stops at the limit.
        tag.putInt("PhainonCycles", Math.max(0, Math.min(requiredCycles(), cycles)));
        dirty();
    }

    public void addCycle() {
        setCycles(getCycles() + 1);
    }

    public int getBlaze() {
        return tag.getInt("PhainonBlaze");
    }

    public void setBlaze(int value) {
        // Blaze is held to 0 to 8, e.g. 7 plus 3 is stored as 8.
        tag.putInt("PhainonBlaze", Math.max(0, Math.min(8, value)));
        dirty();
    }

    public void addBlaze(int amount) {
        setBlaze(getBlaze() + amount);
    }

    public boolean consumeBlaze(int amount) {
        // All or nothing: if the stored blaze is short, nothing is taken and false is returned.
        if (getBlaze() < amount) return false;
        setBlaze(getBlaze() - amount);
        return true;
    }
}
