// Stand-in for Tensura's Skill (io.github.manasmods.tensura.ability.skill): a Tensura skill of one SkillType
// (intrinsic, common, extra, unique, ultimate, resistance), with its immune effects and attack damage source. Hooks and
// modes come from TensuraSkill/ManasSkill; SKILL_CONFIG holds the skill settings.
package io.github.manasmods.tensura.ability.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.config.ability.skill.SkillConfig;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import java.util.ArrayList;
import java.util.List;

public class Skill extends TensuraSkill {
    public enum SkillType {
        INTRINSIC(ChatFormatting.GRAY), COMMON(ChatFormatting.WHITE), EXTRA(ChatFormatting.AQUA), UNIQUE(ChatFormatting.GOLD),
        ULTIMATE(ChatFormatting.LIGHT_PURPLE), RESISTANCE(ChatFormatting.GREEN);
        private final ChatFormatting color;
        SkillType(ChatFormatting color) { this.color = color; }
        public ChatFormatting getColor() { return color; }
    }

    public static final SkillConfig SKILL_CONFIG = io.github.manasmods.manascore.config.ConfigRegistry.getConfig(SkillConfig.class);

    private final SkillType type;

    public Skill(SkillType type) { this.type = type; }

    public SkillType getType() { return type; }

    /** Effects the holder can't get while holding this skill (none by default). */
    public List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) { return new ArrayList<>(); }

    /** The damage source of this skill's attacks: a mob/player attack carrying the instance and mode. */
    public DamageSource damageSource(LivingEntity entity, ManasSkillInstance instance, int mode) {
        DamageSource source = entity instanceof Player player ? entity.damageSources().playerAttack(player) : entity.damageSources().mobAttack(entity);
        return source.tensura$setAbilityInstance(instance).tensura$setAbilityMode(mode);
    }

    @Override
    public MutableComponent getColoredName() { return getName().copy().withStyle(type.getColor()); }
}
