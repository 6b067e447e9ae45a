/*
 * Starts a new cycle of the Phainon progression for an entity. The current core mask is sent to
 * clients first, then the cores, blaze and progress are updated, the Dawnmaker is restored, the
 * Deliverer state is ended and the core attributes are recalculated. On the server every loaded
 * living entity whose subordinate owner is this entity's UUID is collected first and then handled:
 * players lose their bonds to this entity, all others are killed or discarded.
 */
package com.github.prinevo.moreskills.handler.phainon;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Era Nova: the core flames are cleared, the cycle counter goes +1, the Dawnmaker and the Deliverer
 * state end, and the entity's subordinates are released (players) or destroyed (everything else).
 */
public final class PhainonEraNova {

    /**
     * Order matters: the effect must be sent before clearCores so the mask still holds the cores.
     */
    public static void execute(LivingEntity entity, ManasSkillInstance instance) {
        PhainonProgress progress = PhainonProgress.get(instance);

        // Effect showing the cores that are about to be cleared.
        PhainonFx.send(entity, 13, entity, entity.position(), entity.position(),
                150.0F, Math.round(130.0F), progress.getCoreMask());

        progress.clearCores();
        progress.addCycle();
        progress.setBlaze(0);
        // Only acts if the Dawnmaker flag is set.
        PhainonDawnmaker.restore(entity, instance); // Weapon back to its original state.
        PhainonDelivererActions.stop(entity, instance); // The transformation doesn't carry over between cycles.
        PhainonHandler.updateCoreAttributes(entity, instance); // Cores are cleared, so update their attributes.

        // Subordinates of this entity are released or destroyed.
        if (entity.level() instanceof ServerLevel level) {
            UUID owner = entity.getUUID();
            // Entities are gathered before any is hurt or discarded, so the set being walked is
            // not changed during the walk.
            ArrayList<LivingEntity> subordinates = new ArrayList<>();
            for (Entity candidate : level.getAllEntities()) {
                // The entity itself is excluded, and so are dead entities, since only living
                // subordinates are handled.
                if (candidate instanceof LivingEntity living
                        && living != entity
                        && living.isAlive()
                        && owner.equals(SubordinateHelper.getSubordinateOwnerUUID(living))) {
                    subordinates.add(living);
                }
            }
            for (LivingEntity living : subordinates) {
                // Done for players and non-players alike, before either is released or killed.
                PhainonHandler.clearVessel(living);
                if (living instanceof Player player) {
                    // Release players: only bonds to this entity are removed, others stay as they are.
                    IExistence existence = TensuraStorages.getExistenceFrom(player);
                    if (owner.equals(existence.getPermanentOwner())) existence.setPermanentOwner(null);
                    if (owner.equals(existence.getTemporaryOwner())) existence.setTemporaryOwner(null);
                    if (owner.equals(existence.getSummoner())) existence.setSummoner(null);
                    // Marks the existence data as changed after any of the three bonds was
                    // cleared.
                    existence.markDirty();
                    player.sendSystemMessage(PhainonFx.text(entity.getName().getString()
                            + " began a new cycle. You are no longer bound to them.").withStyle(ChatFormatting.GOLD));
                } else {
                    PhainonFx.send(entity, 19, living, living.position(), living.position(),
                            1.0F, 60, 0);
                    // Marked as unrevivable for a short time while it dies.
                    living.getPersistentData().putLong("PhainonUnrevivable", level.getGameTime() + 10L);
                    // Killed with out-of-world damage; if it still survives, it is discarded.
                    living.hurt(entity.damageSources().fellOutOfWorld(), Float.MAX_VALUE);
                    if (living.isAlive()) living.discard();
                }
            }
        }

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 5.0F, 0.7F);
        // Read after addCycle, so the message shows the new cycle number.
        entity.sendSystemMessage(PhainonFx.text("Era Nova. Cycle " + progress.getCycles()
                + "/" + PhainonProgress.requiredCycles() + " begins.").withStyle(ChatFormatting.GOLD));
    }

    private PhainonEraNova() {
    }
}
