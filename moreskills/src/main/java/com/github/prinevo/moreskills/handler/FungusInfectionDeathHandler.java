package com.github.prinevo.moreskills.handler;

import com.github.prinevo.moreskills.ability.skill.unique.FungusInfectionSkill;

import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Fungus Infection keeps its analysed effects, workshop and upgrades in the player's persistent
 * data, which a respawned player entity does not inherit. This carries that record over to the
 * new entity when the player dies (or comes back from the End).
 */
public final class FungusInfectionDeathHandler {
    private FungusInfectionDeathHandler() {
    }

    public static void init() {
        NeoForge.EVENT_BUS.addListener(FungusInfectionDeathHandler::onClone);
    }

    private static void onClone(PlayerEvent.Clone event) {
        CompoundTag old = event.getOriginal().getPersistentData();
        if (!old.contains(FungusInfectionSkill.TAG_ROOT)) return;
        // A copy, so the new player never shares the NBT object with the discarded entity.
        event.getEntity().getPersistentData().put(FungusInfectionSkill.TAG_ROOT, old.getCompound(FungusInfectionSkill.TAG_ROOT).copy());
    }
}
