/*
 * Defines a beneficial aura effect in two variants chosen at construction, light or holy. While
 * active, it adds 1.0 to physical resist degradation. On each server-side melee hit against a
 * valid enemy, it deals a second hit of typed ability damage. The bonus hit scales with the
 * player's attack damage and the shared magic-aura multiplier. Weapons carrying slotted content
 * get no bonus hit.
 */
package com.github.prinevo.moreskills.effect;

import com.github.prinevo.moreskills.support.RoyalSkillSupport;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributeUtils;
import io.github.manasmods.tensura.ability.skill.extra.MagicAuraSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.effect.template.DamageAction;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.enchantment.SlottingHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

public class PendragonAuraEffect extends TensuraMobEffect implements DamageAction {
    private final boolean light;

    public PendragonAuraEffect(boolean light) {
        // The flag picks both the effect's colour and, later, the damage type of the bonus hit.
        super(MobEffectCategory.BENEFICIAL, light ? 0xFFFFCC : 0xFFD65C);
        this.light = light;
        addAttributeModifier(TensuraAttributes.PHYSICAL_RESIST_DEGRADATION,
                RoyalSkillSupport.id("pendragon_coating"), 1.0D,
                AttributeModifier.Operation.ADD_VALUE);
    }

    @Override
    public boolean onPlayerAttack(Player player, Entity entity) {
        // Client calls, non-living targets and targets that RoyalSkillSupport rejects get no bonus
        // hit, and the attack is allowed to proceed unchanged.
        if (player.level().isClientSide() || !(entity instanceof LivingEntity target)
                || !RoyalSkillSupport.validEnemy(player, target)) {
            return true;
        }

        // No extra aura damage when the held weapon has slotted content.
        if (SlottingHelper.getContentSize(player.getMainHandItem()) > 0) {
            return true;
        }

        DamageSource source = TensuraDamageHelper.getAbilityDamageSource(
                light ? TensuraDamageTypes.LIGHT_ELEMENTAL : TensuraDamageTypes.HOLY_DAMAGE,
                player,
                null);
        // The bonus is attack damage × auraMultiplier × 1.15; for example, 10 attack damage with a
        // multiplier of 2 deals 23.
        target.hurt(source,
                ManasCoreAttributeUtils.getAttackDamage(player)
                        * MagicAuraSkill.CONFIG.auraMultiplier * 1.15F);
        // Invulnerability frames from the bonus hit are cleared so they do not block further
        // damage to the target.
        target.invulnerableTime = 0;
        return true;
    }
}
