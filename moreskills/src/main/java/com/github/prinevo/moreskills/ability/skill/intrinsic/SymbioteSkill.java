/*
 * Defines an intrinsic skill that, when pressed on the server, checks that the entity is a
 * parasite host and asks ParasiteHandler to use symbiosis; on success it grants mastery and plays
 * a buff sound. Either failed check goes through fail, which shows a red action-bar message to
 * players and plays a cast-fail sound nearby.
 */
package com.github.prinevo.moreskills.ability.skill.intrinsic;

import com.github.prinevo.moreskills.handler.ParasiteData;
import com.github.prinevo.moreskills.handler.ParasiteHandler;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public class SymbioteSkill extends Skill {

    public SymbioteSkill() {
        super(SkillType.INTRINSIC);
        // The parasite handler's setup is called from the constructor, so it runs whenever this
        // skill is built and before onPressed can be reached.
        ParasiteHandler.init();
    }

    @Override
    @NotNull
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "textures/skill/intrinsic/symbiote.png");
    }

    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    public boolean canIgnoreCoolDown(ManasSkillInstance skillInstance, LivingEntity livingEntity, int mode) {
        return true;
    }

    @Override
    public boolean canInteractSkill(ManasSkillInstance instance, LivingEntity livingEntity) {
        // Being a host lets the entity interact even when the base rule would refuse; non-hosts
        // fall back to the base rule.
        return ParasiteData.isHost(livingEntity) || super.canInteractSkill(instance, livingEntity);
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity livingEntity) {
        return true;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity livingEntity, int keyNumber,
                          int mode) {
        // Only the server resolves the press, so the checks, mastery gain and sounds happen once
        // rather than on both sides.
        if (livingEntity.level().isClientSide()) return;
        if (!ParasiteData.isHost(livingEntity)) {
            fail(livingEntity, "tensuramoreskills.message.symbiote.no_parasite");
            return;
        }
        // Because the host check comes first, a non-host gets the no_parasite message, and only a
        // host whose symbiosisUse returns false sees offline.
        if (!ParasiteHandler.symbiosisUse(livingEntity)) {
            fail(livingEntity, "tensuramoreskills.message.symbiote.offline");
            return;
        }
        // Mastery is granted only after a successful use, never on either failure path.
        instance.addMasteryPoint(livingEntity);
        livingEntity.level().playSound(null, livingEntity.getX(), livingEntity.getY(), livingEntity.getZ(),
                TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 0.8F, 0.8F);
    }

    private void fail(LivingEntity livingEntity, String messageKey) {
        // Only players get the text, shown on the action bar because of the true flag; other
        // living entities just trigger the fail sound.
        if (livingEntity instanceof Player player)
            player.displayClientMessage(Component.translatable(messageKey).withStyle(ChatFormatting.RED), true);
        livingEntity.level().playSound(null, livingEntity.getX(), livingEntity.getY(), livingEntity.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

}
