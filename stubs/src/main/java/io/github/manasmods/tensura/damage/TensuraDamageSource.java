// Stand-in for Tensura's TensuraDamageSource (io.github.manasmods.tensura.damage): the extra data Tensura puts on a
// DamageSource (ability instance and mode, resistance/barrier bypass, spiritual). In Tensura every DamageSource has it
// (mixin); here the DamageSource stand-in implements it.
package io.github.manasmods.tensura.damage;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import net.minecraft.world.damagesource.DamageSource;
import org.jetbrains.annotations.Nullable;

public interface TensuraDamageSource {
    @Nullable ManasSkillInstance tensura$getAbilityInstance();
    DamageSource tensura$setAbilityInstance(@Nullable ManasSkillInstance instance);
    int tensura$getAbilityMode();
    DamageSource tensura$setAbilityMode(int mode);
    DamageSource tensura$setResistanceBypassLevel(float level);
    DamageSource tensura$setBarrierBypassLevel(float level);
    DamageSource tensura$setSpiritual();
    DamageSource tensura$setDodgeBypass();
}
