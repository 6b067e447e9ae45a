// Stand-in for Tensura's MagicCircle (io.github.manasmods.tensura.entity.magic): a magic-circle entity (size, life,
// variant, spin, follow settings) and castMagicCircle, which makes one at the caster (or a position) and adds it to the level.
package io.github.manasmods.tensura.entity.magic;

import com.mojang.datafixers.util.Pair;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class MagicCircle extends Entity {
    public static final EntityType<MagicCircle> TYPE = EntityType.Builder.<MagicCircle>of(MagicCircle::new, MobCategory.MISC).sized(1.0F, 0.1F).build("tensura:magic_circle");
    private float size = 1.0F, lookDistance, followViewDistance;
    private int life = 20;
    private boolean spinning, followPosition = true;
    private MagicCircleVariant variant = MagicCircleVariant.MISC;
    @Nullable private LivingEntity owner;

    public MagicCircle(EntityType<? extends MagicCircle> type, Level level) { super(type, level); }
    public MagicCircle(Level level, LivingEntity owner) {
        this(TYPE, level);
        this.owner = owner;
        setPos(owner.getX(), owner.getY(), owner.getZ());
    }

    @Nullable public LivingEntity getOwner() { return owner; }
    public void setSize(float size) { this.size = size; }
    public void setLife(int life) { this.life = life; }
    public void setSpinning(boolean spinning) { this.spinning = spinning; }
    public void setVariant(MagicCircleVariant variant) { this.variant = variant; }
    public MagicCircleVariant getVariant() { return variant; }
    public void setLookDistance(float distance) { this.lookDistance = distance; }
    public void setFollowPosition(boolean follow) { this.followPosition = follow; }
    public void setFollowViewDistance(float distance) { this.followViewDistance = distance; }

    private static MagicCircle cast(float radius, int life, @Nullable Vec3 pos, MagicCircleVariant variant, boolean spinning, LivingEntity caster, float lookDistance) {
        MagicCircle circle = new MagicCircle(caster.level(), caster);
        if (pos != null) circle.setPos(pos.x, pos.y, pos.z);
        circle.setSize(radius);
        circle.setLife(life);
        circle.setVariant(variant);
        circle.setSpinning(spinning);
        circle.setLookDistance(lookDistance);
        caster.level().addFreshEntity(circle);
        return circle;
    }

    public static MagicCircle castMagicCircle(String id, float radius, int life, Vec3 pos, MagicCircleVariant variant, boolean spinning, LivingEntity caster,
                                              CompoundTag tag, @Nullable ManasSkillInstance instance, int mode, Pair<Double, Double> cost) {
        return cast(radius, life, pos, variant, spinning, caster, 0.0F);
    }
    public static MagicCircle castMagicCircle(String id, float radius, int life, MagicCircleVariant variant, boolean spinning, LivingEntity caster, CompoundTag tag,
                                              float distance, float lookDistance, Vec3 offset, @Nullable ManasSkillInstance instance, int mode, Pair<Double, Double> cost) {
        return cast(radius, life, null, variant, spinning, caster, lookDistance);
    }
    public static MagicCircle castMagicCircle(float radius, int life, MagicCircleVariant variant, LivingEntity caster, CompoundTag tag, float distance, Vec3 offset,
                                              @Nullable ManasSkillInstance instance, int mode, Pair<Double, Double> cost) {
        return cast(radius, life, null, variant, false, caster, distance);
    }
    public static MagicCircle castMagicCircle(float radius, int life, Vec3 pos, MagicCircleVariant variant, LivingEntity caster,
                                              @Nullable ManasSkillInstance instance, int mode, Pair<Double, Double> cost) {
        return cast(radius, life, pos, variant, false, caster, 0.0F);
    }
    public static MagicCircle castMagicCircle(float radius, int life, Vec3 pos, MagicCircleVariant variant, boolean spinning, LivingEntity caster, CompoundTag tag,
                                              @Nullable ManasSkillInstance instance, int mode, Pair<Double, Double> cost) {
        return cast(radius, life, pos, variant, spinning, caster, 0.0F);
    }
    public static MagicCircle castMagicCircle(float radius, int life, MagicCircleVariant variant, LivingEntity caster, float distance, Vec3 offset,
                                              @Nullable ManasSkillInstance instance, int mode, Pair<Double, Double> cost) {
        return cast(radius, life, null, variant, false, caster, distance);
    }
    public static MagicCircle castMagicCircle(float radius, int life, MagicCircleVariant variant, boolean spinning, LivingEntity caster, CompoundTag tag, float distance,
                                              Vec3 offset, @Nullable ManasSkillInstance instance, int mode, Pair<Double, Double> cost) {
        return cast(radius, life, null, variant, spinning, caster, distance);
    }
}
