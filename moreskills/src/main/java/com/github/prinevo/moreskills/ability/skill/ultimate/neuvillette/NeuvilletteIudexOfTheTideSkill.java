/*
 * Ultimate, toggleable skill whose behaviour is handed off to NeuvillettePassives. Each server
 * tick, the first run marks the instance tag as initialised; while toggled, every tick runs all
 * passives and marks the instance dirty. Toggle changes and the three damage hooks are forwarded
 * unchanged to the passives. A static Forge listener also blocks immune mob effects on players
 * whose skill is on and passes the attempted effect on to be reflected.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate.neuvillette;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.prinevo.moreskills.ability.skill.ultimate.neuvillette.passive.NeuvillettePassives;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registering on the Forge bus lets the static onEffectApplicable receive every
 * effect-applicability event, separately from the skill hooks.
 */
@Mod.EventBusSubscriber(modid = "tensuramoreskills", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class NeuvilletteIudexOfTheTideSkill extends Skill {
    public static final String TAG_INIT = "NeuvilletteInit";

    public NeuvilletteIudexOfTheTideSkill() {
        super(SkillType.ULTIMATE);
    }

    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("tensuramoreskills", "textures/skill/ultimate/neuvilette.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return true;
    }

    public int modes() {
        return 1;
    }

    public Component getModeName(int mode) {
        return Component.m_237113_("Iudex");
    }

    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        return 1;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return entity instanceof ServerPlayer; }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer sp)) return;
        if (NeuvillettePassives.MappingSafe.isClient(sp)) return;

        CompoundTag tag = instance.getOrCreateTag();
        // The flag is set once per instance and marked dirty, so the change is saved and synced.
        if (!tag.m_128471_(TAG_INIT)) {
            tag.m_128379_(TAG_INIT, true);
            instance.markDirty();
        }

        if (!instance.isToggled()) return;

        // Passives
        NeuvillettePassives.tickAll(sp, instance);
        // Marked dirty on every toggled tick so any instance changes made by the passives are
        // kept.
        instance.markDirty();
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // The toggle hooks accept any Player, not just ServerPlayer, and rely on the client check
        // to skip the logical client.
        if (!(entity instanceof Player p)) return;
        if (NeuvillettePassives.MappingSafe.isClient(p)) return;
        NeuvillettePassives.onToggleChanged(p, instance, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player p)) return;
        if (NeuvillettePassives.MappingSafe.isClient(p)) return;
        NeuvillettePassives.onToggleChanged(p, instance, false);
    }

    @Override
    public void onBeingDamaged(ManasSkillInstance instance, LivingAttackEvent event) {
        // There is no toggle check here, so whether the damage hooks act while the skill is off is
        // left to NeuvillettePassives.
        NeuvillettePassives.onBeingDamaged(instance, event);
    }

    @Override
    public void onTakenDamage(ManasSkillInstance instance, LivingDamageEvent event) {
        NeuvillettePassives.onTakenDamage(instance, event);
    }

    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingHurtEvent event) {
        NeuvillettePassives.onDamageEntity(instance, entity, event);
    }

    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof Player p)) return;
        if (NeuvillettePassives.MappingSafe.isClient(p)) return;
        // Effects are filtered only while isNeuvOn reports the skill active for this player.
        if (!NeuvillettePassives.isNeuvOn(p)) return;

        MobEffectInstance inst = event.getEffectInstance();
        if (inst == null) return;
        if (NeuvillettePassives.isImmuneEffect(inst.m_19544_())) {
            // DENY stops the effect from applying, and the attempted instance is then passed on
            // for reflection.
            event.setResult(Event.Result.DENY);
            NeuvillettePassives.reflectAttemptedEffect(p, inst);
        }
    }
}
