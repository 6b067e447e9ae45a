// Stand-in for Tensura's CloneEntity (io.github.manasmods.tensura.entity.human): a clone that copies its owner's
// stats (health, attributes), skills, race and effects, and serves the player who tames it; keeps its profile, life
// time, size and flags (static, illusion, chunk loader) as set.
package io.github.manasmods.tensura.entity.human;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.race.TensuraRace;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

import java.util.UUID;

public class CloneEntity extends PathfinderMob implements ISubordinate {
    public enum CopySkill { NONE, INTRINSIC, ALL }

    @Nullable private UUID ownerUUID;
    @Nullable private ResolvableProfile profile;
    private int life = -1;
    private boolean isStatic, illusion, chunkLoader;
    private float width = 0.6F, height = 1.8F;

    public CloneEntity(EntityType<? extends CloneEntity> type, Level level) { super(type, level); }

    @Nullable public UUID getOwnerUUID() { return ownerUUID; }

    @Override
    public void tame(Player owner) { this.ownerUUID = owner.getUUID(); }

    /** Copies the owner's health and (for ALL) learned skills. */
    public void copyStatsAndSkills(LivingEntity owner, CopySkill copySkill, boolean fullHealth) {
        setHealth(fullHealth ? getMaxHealth() : Math.min(getMaxHealth(), owner.getHealth()));
        if (copySkill == CopySkill.NONE) return;
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(owner).getLearnedSkills()) {
            ManasSkillInstance copy = instance.getSkill().createDefaultInstance();
            copy.setMastery(instance.getMastery());
            SkillAPI.getSkillsFrom(this).learnSkill(copy);
        }
    }

    @Nullable public ResolvableProfile getProfile() { return profile; }
    public void setProfile(@Nullable ResolvableProfile profile) { this.profile = profile; }
    /** Ticks left before the clone disappears (-1: no limit). */
    public int getLife() { return life; }
    public void setLife(int life) { this.life = life; }
    public boolean isStatic() { return isStatic; }
    public void setStatic(boolean isStatic) { this.isStatic = isStatic; }
    public boolean isIllusion() { return illusion; }
    public void setIllusion(boolean illusion) { this.illusion = illusion; }
    public boolean isChunkLoader() { return chunkLoader; }
    public void setChunkLoader(boolean chunkLoader) { this.chunkLoader = chunkLoader; }
    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; }
    public float getHeight() { return height; }
    public void setHeight(float height) { this.height = height; }

    /** Takes the entity's race (a copy of its ManasCore race instance) with the race's attribute modifiers. */
    public void copyRace(LivingEntity entity) {
        RaceAPI.getRaceFrom(entity).getRace().ifPresent(race -> {
            RaceAPI.getRaceFrom(this).setRace(race.copy(), false, false, null);
            if (race.getRace() instanceof TensuraRace tensuraRace) tensuraRace.applyAttributeModifiers(this);
        });
    }

    public static void copyEffects(LivingEntity from, LivingEntity to) {
        for (MobEffectInstance effect : from.getActiveEffects()) to.addEffect(new MobEffectInstance(effect));
    }
}
