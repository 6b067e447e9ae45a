// Stand-in for Tensura's ExistenceStorage (io.github.manasmods.tensura.storage.ep): the plain per-entity IExistence
// (TensuraStorages keeps one per entity). Current magicule/aura are kept here; their maxima are the entity's attributes.
package io.github.manasmods.tensura.storage.ep;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.storage.Alignment;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import org.jetbrains.annotations.Nullable;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class ExistenceStorage implements IExistence {
    private double magicule, aura, spiritualHealth = 20.0D;
    private int soulPoints, summonedSecond;
    private Alignment alignment = Alignment.DEFAULT, originalAlignment = Alignment.DEFAULT;
    private boolean blessed, trueHero, trueDemonLord, spiritualForm, dirty, harvestFestival;
    @Nullable private UUID summoner, temporaryOwner, permanentOwner;
    @Nullable private ManasSkill summonedSkill;
    private int summonedMode;
    @Nullable private MobSpawnType spawnType;
    private final Set<UUID> neutralTargets = new HashSet<>();

    @Override public double getMagicule() { return magicule; }
    @Override public void setMagicule(double magicule) { this.magicule = Math.max(0.0D, magicule); }
    @Override public double getAura() { return aura; }
    @Override public void setAura(double aura) { this.aura = Math.max(0.0D, aura); }
    /** Current EP: magicule plus aura. Setting it splits the value evenly. */
    @Override public double getEP() { return magicule + aura; }
    @Override public void setEP(double ep) { magicule = Math.max(0.0D, ep) / 2.0D; aura = Math.max(0.0D, ep) / 2.0D; }
    @Override public double getSpiritualHealth() { return spiritualHealth; }
    @Override public void setSpiritualHealth(double health) { this.spiritualHealth = Math.max(0.0D, health); }
    @Override public int getSoulPoints() { return soulPoints; }
    @Override public void setSoulPoints(int points) { this.soulPoints = points; }

    @Override public Alignment getAlignment() { return alignment; }
    @Override public void setAlignment(Alignment alignment) { this.alignment = alignment; }
    @Override public Alignment getOriginalAlignment() { return originalAlignment; }
    @Override public void setOriginalAlignment(Alignment alignment) { this.originalAlignment = alignment; }
    @Override public boolean isBlessed() { return blessed; }
    @Override public void setBlessed(boolean blessed) { this.blessed = blessed; }
    @Override public boolean isTrueHero() { return trueHero; }
    @Override public boolean isTrueDemonLord() { return trueDemonLord; }
    @Override public void setTrueHero(boolean trueHero) { this.trueHero = trueHero; }
    @Override public void setSpiritualForm(boolean spiritualForm) { this.spiritualForm = spiritualForm; }
    public boolean isSpiritualForm() { return spiritualForm; }
    @Override public boolean isTargetNeutral(UUID target) { return neutralTargets.contains(target); }

    @Override @Nullable public UUID getSummoner() { return summoner; }
    @Override public void setSummoner(@Nullable UUID summoner) { this.summoner = summoner; }
    @Override @Nullable public UUID getTemporaryOwner() { return temporaryOwner; }
    @Override public void setTemporaryOwner(@Nullable UUID owner) { this.temporaryOwner = owner; }
    @Override @Nullable public UUID getPermanentOwner() { return permanentOwner; }
    @Override public void setPermanentOwner(@Nullable UUID owner) { this.permanentOwner = owner; }
    @Override public int getSummonedSecond() { return summonedSecond; }
    @Override public void setSummonedSecond(int seconds) { this.summonedSecond = seconds; }
    @Override public void setSummonedAbility(ManasSkill skill, int mode) { this.summonedSkill = skill; this.summonedMode = mode; }
    @Override public void setSpawnType(MobSpawnType spawnType) { this.spawnType = spawnType; }

    @Override public void markDirty() { dirty = true; }
    public boolean isDirty() { return dirty; }

    /** Starts the entity's harvest festival (its next evolution): the plain version only records it. */
    public static void enterHarvestFestival(IExistence existence, LivingEntity entity) {
        if (existence instanceof ExistenceStorage storage) storage.harvestFestival = true;
        existence.markDirty();
    }
}
