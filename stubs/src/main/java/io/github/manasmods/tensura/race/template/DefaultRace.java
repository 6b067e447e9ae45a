// Stand-in for Tensura's DefaultRace (io.github.manasmods.tensura.race.template): a race driven by its RaceConfig.Default
// (base aura/magicule ranges, attribute bonuses), with alignment, evolutions, evolution requirements and intrinsic skills.
// The base answers are neutral: no evolutions, no requirements, no intrinsic skills.
package io.github.manasmods.tensura.race.template;

import com.mojang.datafixers.util.Pair;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.Alignment;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Map;

public class DefaultRace extends TensuraRace {
    private static final RaceConfig.Default NEUTRAL = new RaceConfig.Default();

    public DefaultRace(Difficulty difficulty) { super(difficulty); }

    public RaceConfig.Default getDefaultConfig() { return NEUTRAL; }

    /** Puts the config's attribute bonuses on this race (as modifiers applied when an entity takes the race). */
    public void applyDefaultAttributeModifiers() {
        RaceConfig.Default config = getDefaultConfig();
        if (config == null) return;
        addAttributeModifier(Attributes.SCALE, config.getSize(), AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        addAttributeModifier(Attributes.MAX_HEALTH, config.getMaxHealth(), AttributeModifier.Operation.ADD_VALUE);
        addAttributeModifier(TensuraAttributes.MAX_SPIRITUAL_HEALTH, config.getMaxSpiritualHealth(), AttributeModifier.Operation.ADD_VALUE);
        addAttributeModifier(Attributes.ATTACK_DAMAGE, config.getAttack(), AttributeModifier.Operation.ADD_VALUE);
        addAttributeModifier(Attributes.ATTACK_SPEED, config.getAttackSpeed(), AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        addAttributeModifier(Attributes.KNOCKBACK_RESISTANCE, config.getKnockbackResistance(), AttributeModifier.Operation.ADD_VALUE);
        addAttributeModifier(Attributes.MOVEMENT_SPEED, config.getMovementSpeed(), AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    }

    public Pair<Double, Double> getBaseAuraRange() { return Pair.of(getDefaultConfig().getMinAura(), getDefaultConfig().getMaxAura()); }
    public Pair<Double, Double> getBaseMagiculeRange() { return Pair.of(getDefaultConfig().getMinMagicule(), getDefaultConfig().getMaxMagicule()); }
    public Alignment getAlignment() { return Alignment.DEFAULT; }

    @Nullable public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) { return null; }
    @Nullable public ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity) { return null; }
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) { return List.of(); }
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) { return List.of(); }
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) { return Map.of(); }
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) { return List.of(); }

    /** Progress (0..100) toward this race: the weighted sum of the requirements' progress. */
    public float getEvolutionProgress(ManasRaceInstance previous, LivingEntity entity) {
        float total = 0.0F;
        for (Map.Entry<EvolutionRequirement, Float> e : getEvolutionRequirements(previous, entity).entrySet())
            total += Math.max(0.0F, Math.min(1.0F, e.getKey().getProgress(previous, entity))) * e.getValue();
        return total;
    }
}
