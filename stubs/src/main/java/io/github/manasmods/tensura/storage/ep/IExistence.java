// Stand-in for Tensura's IExistence (io.github.manasmods.tensura.storage.ep): one entity's existence data: current
// magicule, aura, EP, spiritual health, soul points, alignment, owners and summon data.
package io.github.manasmods.tensura.storage.ep;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.storage.Alignment;
import net.minecraft.world.entity.MobSpawnType;
import org.jetbrains.annotations.Nullable;

import java.util.UUID;

public interface IExistence {
    double getMagicule();
    void setMagicule(double magicule);
    double getAura();
    void setAura(double aura);
    double getEP();
    void setEP(double ep);
    double getSpiritualHealth();
    void setSpiritualHealth(double health);
    int getSoulPoints();
    void setSoulPoints(int points);

    Alignment getAlignment();
    void setAlignment(Alignment alignment);
    Alignment getOriginalAlignment();
    void setOriginalAlignment(Alignment alignment);
    boolean isBlessed();
    void setBlessed(boolean blessed);
    boolean isTrueHero();
    boolean isTrueDemonLord();
    void setTrueHero(boolean trueHero);
    void setSpiritualForm(boolean spiritualForm);
    boolean isTargetNeutral(UUID target);

    @Nullable UUID getSummoner();
    void setSummoner(@Nullable UUID summoner);
    @Nullable UUID getTemporaryOwner();
    void setTemporaryOwner(@Nullable UUID owner);
    @Nullable UUID getPermanentOwner();
    void setPermanentOwner(@Nullable UUID owner);
    int getSummonedSecond();
    void setSummonedSecond(int seconds);
    void setSummonedAbility(ManasSkill skill, int mode);
    void setSpawnType(MobSpawnType spawnType);

    void markDirty();
}
