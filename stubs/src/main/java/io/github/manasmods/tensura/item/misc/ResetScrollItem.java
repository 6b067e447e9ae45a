// Stand-in for Tensura's ResetScrollItem (io.github.manasmods.tensura.item.misc): the reset scroll item (race, skill or
// full reset) and the reset steps the mod calls. Flight goes back to what the game mode allows; warp points and liquid
// capacity are not kept here. resetEverything forgets all skills, clears the race, resets the Tensura storages and
// raises the player's reset counter.
package io.github.manasmods.tensura.item.misc;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.storage.TensuraStorages;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.List;

public class ResetScrollItem extends Item {
    public enum ResetType { RESET_RACE, RESET_SKILL, RESET_ALL }

    private final ResetType resetType;

    public ResetScrollItem(ResetType resetType, Properties properties) { super(properties); this.resetType = resetType; }

    public ResetType getResetType() { return resetType; }
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return 40; }

    public static void resetEverything(ServerPlayer player) {
        Skills skills = SkillAPI.getSkillsFrom(player);
        for (ManasSkillInstance instance : List.copyOf(skills.getLearnedSkills())) skills.forgetSkill(instance);
        skills.markDirty();
        RaceAPI.getRaceFrom(player).getRace().ifPresent(race -> {
            if (race.getRace() instanceof TensuraRace tensuraRace) tensuraRace.removeAttributeModifiers(player);
        });
        RaceAPI.getRaceFrom(player).setRace(null, false, false, null);
        TensuraStorages.resetExistence(player);
        TensuraStorages.resetEffect(player);
        TensuraStorages.resetSpirit(player);
        resetFlight(player);
        resetWarpPoints(player);
        resetLiquidCapacity(player);
        TensuraStorages.getPlayerDataFrom(player).increaseResetCounter();
    }

    public static void resetFlight(ServerPlayer player) {
        boolean allowed = player.isCreative() || player.isSpectator();
        player.getAbilities().mayfly = allowed;
        if (!allowed) player.getAbilities().flying = false;
        player.onUpdateAbilities();
    }

    public static void resetWarpPoints(ServerPlayer player) {}
    public static void resetLiquidCapacity(ServerPlayer player) {}
}
