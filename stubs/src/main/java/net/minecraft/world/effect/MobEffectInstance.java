// Stand-in for Minecraft's MobEffectInstance (net.minecraft.world.effect): effect holder, duration, amplifier and flags.
// save()/load() write these to NBT; load finds the effect among those already used in this process (by description id).
package net.minecraft.world.effect;

import java.util.*;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;
    private static final Map<String, Holder<MobEffect>> SEEN = new HashMap<>();
    private final Holder<MobEffect> effect;
    private int duration, amplifier;
    private boolean ambient, visible, showIcon;

    public MobEffectInstance(Holder<MobEffect> effect) { this(effect, 0, 0); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) { this(effect, duration, amplifier, ambient, visible, visible); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) { this(effect, duration, amplifier, ambient, visible, showIcon, null); }
    /**
     * The hidden instance is ignored; Minecraft keeps it and falls back to it when the stronger
     * effect runs out.
     */
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon, MobEffectInstance hidden) {
        this.effect = effect; this.duration = duration; this.amplifier = amplifier; this.ambient = ambient; this.visible = visible; this.showIcon = showIcon;
        try { SEEN.putIfAbsent(effect.value().getDescriptionId(), effect); } catch (RuntimeException ignored) {}
    }
    public MobEffectInstance(MobEffectInstance o) { this(o.effect, o.duration, o.amplifier, o.ambient, o.visible, o.showIcon); }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean isVisible() { return visible; }
    public boolean showIcon() { return showIcon; }
    public boolean isInfiniteDuration() { return duration == INFINITE_DURATION; }
    public boolean endsWithin(int ticks) { return !isInfiniteDuration() && duration <= ticks; }
    public boolean is(Holder<MobEffect> e) { return effect.equals(e) || sameEffect(e); }
    private boolean sameEffect(Holder<MobEffect> e) { try { return effect.value() == e.value(); } catch (RuntimeException x) { return false; } }

    /** Takes the stronger amplifier or longer duration of {@code other}, as Minecraft does; true if anything changed. */
    public boolean update(MobEffectInstance other) {
        boolean changed = false;
        if (other.amplifier > amplifier) { amplifier = other.amplifier; duration = other.duration; changed = true; }
        else if (other.amplifier == amplifier && !isInfiniteDuration() && (other.isInfiniteDuration() || other.duration > duration)) { duration = other.duration; changed = true; }
        // Takes ambient whenever it differs; Minecraft takes it only from a non-ambient effect or
        // when amplifier or duration changed.
        if (other.ambient != ambient) { ambient = other.ambient; changed = true; }
        if (other.visible != visible) { visible = other.visible; changed = true; }
        if (other.showIcon != showIcon) { showIcon = other.showIcon; changed = true; }
        return changed;
    }
    /** One tick: applies the effect when due and counts down; false once it has run out. */
    public boolean tick(LivingEntity entity, Runnable onUpdate) {
        if (duration == 0) return false;
        MobEffect e = effect.value();
        // Infinite effects pass -1 here, not the entity's tick count as in Minecraft; a false
        // result ends the instance instead of removing the effect from the entity.
        if (e.shouldApplyEffectTickThisTick(duration, amplifier) && !e.applyEffectTick(entity, amplifier)) return false;
        if (!isInfiniteDuration()) duration--;
        return duration != 0;
    }
    public void onEffectStarted(LivingEntity entity) { effect.value().onEffectStarted(entity, amplifier); }

    public Tag save() {
        CompoundTag tag = new CompoundTag();
        // Writes the description id, not the registry id Minecraft writes, so game tags do not
        // load here.
        try { tag.putString("id", effect.value().getDescriptionId()); } catch (RuntimeException ignored) {}
        tag.putInt("amplifier", amplifier); tag.putInt("duration", duration);
        tag.putBoolean("ambient", ambient); tag.putBoolean("show_particles", visible); tag.putBoolean("show_icon", showIcon);
        return tag;
    }
    public static MobEffectInstance load(CompoundTag tag) {
        Holder<MobEffect> e = SEEN.get(tag.getString("id"));
        return e == null ? null : new MobEffectInstance(e, tag.getInt("duration"), tag.getInt("amplifier"), tag.getBoolean("ambient"), tag.getBoolean("show_particles"), tag.getBoolean("show_icon"));
    }
    /**
     * Orders by amplifier only, unlike Minecraft's ambient, duration and colour order.
     */
    @Override public int compareTo(MobEffectInstance o) { return Integer.compare(amplifier, o.amplifier); }
    public String toString() { return getDescriptionId() + " x " + (amplifier + 1) + ", Duration: " + duration; }
    public String getDescriptionId() { try { return effect.value().getDescriptionId(); } catch (RuntimeException e) { return "effect.unknown"; } }
}
