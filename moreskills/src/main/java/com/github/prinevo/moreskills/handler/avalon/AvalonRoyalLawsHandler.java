/*
 * Lets the Avalon skill declare one royal law out of eight, with the law indices fixed by the
 * order of the law list. The skill tag holds two indices: a selection cursor that shift-activation
 * cycles, and the active law, which is -1 or absent when none is active. A static owner UUID lets
 * only one entity on the server hold an active law at a time. Declaring a law withdraws any other
 * holder's law, and each tick drops the law if its holder is no longer that owner or has left its
 * own kingdom. Other law handlers ask isLawActive whether their index is in force, and init must
 * run before the listeners of the Reversed Providence and Severed Existence laws exist.
 */
package com.github.prinevo.moreskills.handler.avalon;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.registry.skill.AllSkills;
import com.github.prinevo.moreskills.support.RoyalSkillSupport;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

public final class AvalonRoyalLawsHandler implements AvalonModeHandler {
    private static final String SELECTED = "AvalonSelectedRoyalLaw";
    private static final String ACTIVE = "AvalonActiveRoyalLaw";
    /**
     * Held only in this static field and not in any tag. When it is null, the first entity that
     * ticks with an active law claims it.
     */
    private static UUID activeOwner;
    /**
     * List positions are the law indices stored in the tag. Severed Existence checks index 7, and
     * each index also serves as the visual-effect variant.
     */
    private static final List<AvalonLawHandler> LAWS = List.of(
            new AvalonLawOfSanctuaryHandler(),
            new AvalonLawOfSacredPurityHandler(),
            new AvalonLawOfEndlessReservoirHandler(),
            new AvalonLawOfSilentThroneHandler(),
            new AvalonLawOfCrushingHeavenHandler(),
            new AvalonLawOfClosedPrisonHandler(),
            new AvalonLawOfReversedProvidenceHandler(),
            new AvalonLawOfSeveredExistenceHandler());

    public static void init() {
        AvalonLawOfReversedProvidenceHandler.init();
        AvalonLawOfSeveredExistenceHandler.init();
    }

    @Override
    public String modeId() {
        return "avalon_god_of_eternal_kingdom.royal_laws";
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return MoreSkillsConfigs.GRAND.avalon.royalLawCost.get();
    }

    @Override
    public void activate(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        CompoundTag tag = instance.getOrCreateTag();
        // floorMod keeps a stored value in range: a missing key reads as 0, and a stored -1
        // becomes 7.
        int selected = Math.floorMod(tag.getInt(SELECTED), LAWS.size());
        if (entity.isShiftKeyDown()) {
            // Shift only moves the cursor and declares nothing; for example, 7 wraps to 0.
            selected = (selected + 1) % LAWS.size();
            tag.putInt(SELECTED, selected);
            instance.markDirty();
            entity.sendSystemMessage(Component.literal("Royal Law selected: " + LAWS.get(selected).name()).withStyle(ChatFormatting.GOLD));
            return;
        }
        // This check also blocks withdrawing a law from outside the kingdom, although tick clears
        // the law there anyway.
        if (!AvalonKingdomHandler.isInsideOwnedKingdom(entity)) {
            entity.sendSystemMessage(Component.literal("Royal Laws can only be declared inside your Kingdom of Avalon.").withStyle(ChatFormatting.RED));
            return;
        }
        int active = tag.contains(ACTIVE) ? tag.getInt(ACTIVE) : -1;
        // Activating the law that is already active withdraws it. This happens before the energy
        // check, so withdrawing costs nothing.
        if (active == selected) {
            deactivate(instance, entity, active);
            tag.putInt(ACTIVE, -1);
            if (entity.getUUID().equals(activeOwner)) {
                activeOwner = null;
            }
            instance.markDirty();
            entity.sendSystemMessage(Component.literal(LAWS.get(selected).name() + " withdrawn.").withStyle(ChatFormatting.GRAY));
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }
        // Other holders are withdrawn before this entity claims ownership, because
        // withdrawOtherRoyalLaw does nothing once the owner matches.
        withdrawOtherRoyalLaw(entity);
        // The entity's own previous law, if it is a different one, gets its deactivation hook
        // before the new one activates.
        if (active >= 0 && active < LAWS.size()) {
            deactivate(instance, entity, active);
        }
        activeOwner = entity.getUUID();
        tag.putInt(ACTIVE, selected);
        LAWS.get(selected).onActivate(instance, entity);
        instance.markDirty();
        instance.addMasteryPoint(entity);
        entity.sendSystemMessage(Component.literal(LAWS.get(selected).name() + " is now the sole Royal Law.").withStyle(ChatFormatting.GOLD));
        if (entity.level() instanceof ServerLevel level) {
            LAWS.get(selected).sendVfx(level, entity, MoreSkillsConfigs.GRAND.avalon.royalLawRadius.get().floatValue(), 80, selected);
            // The pitch rises with the law index: index 7 gives 0.8 + 0.35 = 1.15.
            level.playSound(null, entity.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 3.0F, 0.8F + selected * 0.05F);
        }
    }

    @Override
    public void tick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        int active = tag.contains(ACTIVE) ? tag.getInt(ACTIVE) : -1;
        if (active < 0 || active >= LAWS.size()) {
            return;
        }
        if (activeOwner == null) {
            activeOwner = entity.getUUID();
        }
        // After another entity claims ownership, this holder's law ends on its next tick even if
        // that holder was never loaded during the takeover.
        if (!entity.getUUID().equals(activeOwner) || !AvalonKingdomHandler.isInsideOwnedKingdom(entity)) {
            deactivate(instance, entity, active);
            tag.putInt(ACTIVE, -1);
            if (entity.getUUID().equals(activeOwner)) {
                activeOwner = null;
            }
            instance.markDirty();
            return;
        }
        LAWS.get(active).tick(instance, entity);
        // The visual effect is resent every 40 ticks with a 50-tick duration, so consecutive
        // effects overlap by 10 ticks.
        if (entity.tickCount % 40 == 0 && entity.level() instanceof ServerLevel level) {
            LAWS.get(active).sendVfx(level, entity, MoreSkillsConfigs.GRAND.avalon.royalLawRadius.get().floatValue(), 50, active);
        }
    }

    private static void deactivate(ManasSkillInstance instance, LivingEntity entity, int active) {
        if (active >= 0 && active < LAWS.size()) {
            LAWS.get(active).onDeactivate(instance, entity);
        }
    }

    /**
     * All four conditions must hold. Read in that order, the check requires the skill, current
     * ownership, presence inside the holder's own kingdom and a matching active index.
     */
    public static boolean isLawActive(LivingEntity owner, int law) {
        Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(owner).getSkill(AllSkills.AVALON_GOD_OF_ETERNAL_KINGDOM.get());
        if (optional.isEmpty()) {
            return false;
        }
        CompoundTag tag = optional.get().getOrCreateTag();
        return owner.getUUID().equals(activeOwner)
                && AvalonKingdomHandler.isInsideOwnedKingdom(owner)
                && tag.contains(ACTIVE)
                && tag.getInt(ACTIVE) == law;
    }

    /**
     * The result may be out of range if the tag holds a bad value, so callers such as deactivate
     * recheck the bounds.
     */
    public static int activeLaw(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        return tag.contains(ACTIVE) ? tag.getInt(ACTIVE) : -1;
    }

    /**
     * Clears the active law without the kingdom check, and releases ownership only if this entity
     * held it.
     */
    @Override
    public void cleanup(LivingEntity entity) {
        Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(entity).getSkill(AllSkills.AVALON_GOD_OF_ETERNAL_KINGDOM.get());
        if (optional.isEmpty()) {
            return;
        }
        ManasSkillInstance instance = optional.get();
        int active = activeLaw(instance);
        deactivate(instance, entity, active);
        instance.getOrCreateTag().putInt(ACTIVE, -1);
        if (entity.getUUID().equals(activeOwner)) {
            activeOwner = null;
        }
        instance.markDirty();
    }

    private static void withdrawOtherRoyalLaw(LivingEntity newOwner) {
        // Does nothing when no one holds a law, when the caller already holds it, or on the
        // client.
        if (activeOwner == null || activeOwner.equals(newOwner.getUUID()) || !(newOwner.level() instanceof ServerLevel level)) {
            return;
        }
        // If the previous holder is not loaded, its tag keeps its law until its next tick sees the
        // changed owner and clears it.
        LivingEntity previousOwner = findLiving(level.getServer(), activeOwner);
        if (previousOwner != null) {
            Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(previousOwner).getSkill(AllSkills.AVALON_GOD_OF_ETERNAL_KINGDOM.get());
            if (optional.isPresent()) {
                ManasSkillInstance previousInstance = optional.get();
                int previousLaw = activeLaw(previousInstance);
                deactivate(previousInstance, previousOwner, previousLaw);
                previousInstance.getOrCreateTag().putInt(ACTIVE, -1);
                previousInstance.markDirty();
                RoyalSkillSupport.sync(previousOwner);
                previousOwner.sendSystemMessage(Component.literal("Your Royal Law was superseded by another sovereign.")
                        .withStyle(ChatFormatting.GRAY));
            }
        }
        // Ownership is released even when the previous holder could not be found, leaving the
        // claim to the caller.
        activeOwner = null;
    }

    /**
     * Returns the first living entity with that UUID found in any level, or null when none is
     * loaded.
     */
    private static LivingEntity findLiving(MinecraftServer server, UUID uuid) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.getEntity(uuid) instanceof LivingEntity living) {
                return living;
            }
        }
        return null;
    }

}
