// Stand-in for Tensura's MagicExplosion (io.github.manasmods.tensura.entity.magic.field): an explosion field with
// size, damage and the skill that caused it; no blast logic.
package io.github.manasmods.tensura.entity.magic.field;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.entity.magic.barrier.BarrierEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class MagicExplosion extends BarrierEntity {
    public static final EntityType<MagicExplosion> TYPE = EntityType.Builder.<MagicExplosion>of(MagicExplosion::new, MobCategory.MISC).sized(1.0F, 1.0F).build("tensura:magic_explosion");
    private int mode;
    private float mpCost;

    public MagicExplosion(EntityType<? extends MagicExplosion> type, Level level) { super(type, level); }
    public MagicExplosion(Level level, LivingEntity owner) { super(TYPE, level, owner); }

    public void setSkill(LivingEntity caster, ManasSkillInstance instance, TensuraSkill skill, int mode, float mpCost) {
        this.owner = caster;
        setSkill(instance);
        this.mode = mode;
        this.mpCost = mpCost;
    }
}
