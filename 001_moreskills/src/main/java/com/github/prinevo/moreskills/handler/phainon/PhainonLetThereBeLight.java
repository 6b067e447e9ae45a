/*
 * Performs a forward lunge strike: the user is flung along its look direction, and each living,
 * non-allied entity in a box reaching nine blocks ahead takes magic damage that grows with the
 * core flames recorded in PhainonProgress.
 */
package com.github.prinevo.moreskills.handler.phainon;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PhainonLetThereBeLight {
    private PhainonLetThereBeLight() {
    }

    public static void execute(LivingEntity entity, ManasSkillInstance instance) {
        Vec3 look = entity.getLookAngle().normalize();
        entity.setDeltaMovement(look.scale(2.0).add(0.0, 0.15, 0.0));
        // Setting hurtMarked flags the entity so the new velocity is sent to the client instead of
        // only changing on the server.
        entity.hurtMarked = true;

        // The bounding box is stretched nine blocks along the look vector and then grown two
        // blocks on every side, so targets slightly off the line are still caught.
        AABB box = entity.getBoundingBox().expandTowards(look.scale(9.0)).inflate(2.0);
        boolean hit = false;
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, box,
                target -> target != entity && target.isAlive() && !target.isAlliedTo(entity))) {
            DamageSource source = TensuraDamageTypes.getEntityDamageSource(entity.level(), TensuraDamageTypes.MAGIC_GENERIC, entity);
            // Damage is 350 plus 50 per granted core flame, so three flames give 350 + 150 = 500.
            target.hurt(source, 350.0F + PhainonProgress.get(instance).getCoreFlameCount() * 50.0F);
            hit = true;
        }

        // The flag makes Blaze rise by one per cast, however many targets were struck.
        if (hit) {
            PhainonProgress.get(instance).addBlaze(1);
        }
    }
}
