// Stand-in for ManasCore's game-event wiring (io.github.manasmods.manascore.skill.impl): as ManasCore does when it
// loads, it ticks each living entity's skill storage after the entity ticks, runs the skill damage chain on incoming
// damage and the skill death chain on death, through NeoForge's game bus, tells a respawned player's skills (onRespawn),
// and hands a PROJECTILE_HIT on a living entity to each of its learned skills. Installed when SkillAPI is first used.
package io.github.manasmods.manascore.skill.impl;

import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import java.util.List;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class SkillEventHooks {
    private static boolean installed;

    private SkillEventHooks() {}

    public static synchronized void install() {
        if (installed) return;
        installed = true;
        NeoForge.EVENT_BUS.addListener((EntityTickEvent.Post event) -> {
            if (event.getEntity() instanceof LivingEntity living && !living.level().isClientSide()) SkillStorage.of(living).tick();
        });
        NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent event) -> {
            float amount = SkillStorage.handleDamage(event.getEntity(), event.getSource(), event.getAmount());
            if (amount <= 0) event.setCanceled(true);
            else event.setAmount(amount);
        });
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent event) -> {
            if (!SkillStorage.handleDeath(event.getEntity(), event.getSource())) event.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent event) -> SkillStorage.of(event.getEntity()).onRespawn(event.isEndConquered()));
        EntityEvents.PROJECTILE_HIT.register((hit, projectile, deflection, result) -> {
            if (hit != null && hit.getEntity() instanceof LivingEntity living)
                for (ManasSkillInstance i : List.copyOf(SkillStorage.of(living).getLearnedSkills())) i.onProjectileHit(living, hit, projectile, deflection, result);
        });
    }
}
