/*
 * Two static handlers enforce a per-entity minigame state. Damage is cancelled when the target, or
 * a living entity returned by event.getSource().m_7639_(), is in the minigame according to
 * CharaEvolutionOfMurdererSkill.isInMinigame. On each living tick, a countdown kept in a nested
 * persistent-data compound re-applies the stored lock values to the entity and is lowered by one
 * until it reaches zero.
 */
package com.github.prinevo.moreskills.event;

import com.github.prinevo.moreskills.ability.skill.ultimate.CharaEvolutionOfMurdererSkill;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tensuramoreskills")
public class CharaMinigameEvents {

    /**
     * Prevent combat interactions while in the minigame.
     */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        if (target == null) return;

        // If target in minigame: target can't take damage
        if (CharaEvolutionOfMurdererSkill.isInMinigame(target)) {
            // The target check comes first and returns, so the attacker check runs only for
            // targets outside the minigame.
            event.setCanceled(true);
            return;
        }

        // If attacker in minigame: attacker can't deal damage
        if (event.getSource() != null
                && event.getSource().m_7639_() instanceof LivingEntity attacker
                && CharaEvolutionOfMurdererSkill.isInMinigame(attacker)) {
            event.setCanceled(true);
        }
    }


    /**
     * Keeps position and rotation locked while the minigame timer is active.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity le = event.getEntity();
        if (le.f_19853_.f_46443_) return;

        CompoundTag root = le.getPersistentData().m_128469_("tensuramoreskills_chara");
        int t = root.m_128451_("MinigameTicks");
        // Work happens only while MinigameTicks is positive; zero or negative counts leave the
        // entity alone.
        if (t <= 0) return;

        // The stored lock coordinates and angles are read as they are and passed to the entity on
        // every remaining tick.
        double x = root.m_128459_("LockX");
        double y = root.m_128459_("LockY");
        double z = root.m_128459_("LockZ");
        float yaw = root.m_128457_("LockYaw");
        float pitch = root.m_128457_("LockPitch");

        le.m_6021_(x, y, z);
        le.m_20334_(0, 0, 0);
        le.f_19789_ = 0;

        le.m_146922_(yaw);
        le.m_146926_(pitch);

        le.m_5616_(yaw);
        le.m_5618_(yaw);

        // tick down
        root.m_128405_("MinigameTicks", t - 1);
        // Example: a stored MinigameTicks of 40 gives 40 locked ticks. The last pass writes 0, and
        // the next tick returns at the count check.
        le.getPersistentData().m_128365_("tensuramoreskills_chara", root);
    }
}
