// Stand-in for Tensura's RaceHelper (io.github.manasmods.tensura.race): race changes. Evolving swaps the race in the
// entity's ManasCore race storage, moves the race attribute modifiers and teaches the new race's intrinsic skills;
// evolve is Tensura's evolution into the race's default evolution once the weighted requirements reach 100 % (a race
// with no requirement is reached at once), else the player is told each requirement still missing; awakening makes a
// true hero (hero) or starts the harvest festival (demon lord).
package io.github.manasmods.tensura.race;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.race.api.Races;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.ExistenceStorage;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import java.util.Optional;
import org.jetbrains.annotations.Nullable;

public class RaceHelper {
    public static boolean evolveRace(Player player, ManasRace race, boolean notify) { return evolveRace(player, race, notify, true); }

    /** Sets race as the player's race (an evolution); false when it is already the player's race. */
    public static boolean evolveRace(Player player, ManasRace race, boolean notify, boolean learnIntrinsics) {
        if (race == null) return false;
        Races races = RaceAPI.getRaceFrom(player);
        Optional<ManasRaceInstance> old = races.getRace();
        if (old.isPresent() && old.get().getRace() == race) return false;
        changeRace(player, race, true, notify, learnIntrinsics);
        return true;
    }

    /** Swaps the race: old race modifiers off, new instance in storage, new modifiers on, intrinsic skills taught. */
    public static void changeRace(LivingEntity entity, ManasRace race, boolean evolution, boolean notify, boolean learnIntrinsics) {
        Races races = RaceAPI.getRaceFrom(entity);
        races.getRace().ifPresent(instance -> {
            if (instance.getRace() instanceof TensuraRace old) old.removeAttributeModifiers(entity);
        });
        ManasRaceInstance instance = race.createDefaultInstance();
        races.setRace(instance, evolution, notify, notify ? Component.translatable(evolution ? "tensura.race.evolve" : "tensura.race.set", raceName(race)) : null);
        if (race instanceof TensuraRace tensuraRace) tensuraRace.applyAttributeModifiers(entity);
        if (learnIntrinsics && race instanceof DefaultRace defaultRace)
            for (ManasSkill skill : defaultRace.getIntrinsicSkills(instance, entity)) SkillHelper.learnSkill(entity, skill);
        races.markDirty();
    }

    /** The race's name: the text of <namespace>.race.<path>. */
    public static Component raceName(ManasRace race) {
        ResourceLocation id = race.getRegistryName();
        return id == null ? Component.literal("?") : Component.translatable(id.getNamespace() + ".race." + id.getPath());
    }

    /** The race the entity's race evolves into by default, or null when it has none. */
    @Nullable
    public static DefaultRace getDefaultEvolution(LivingEntity entity) {
        ManasRaceInstance current = RaceAPI.getRaceFrom(entity).getRace().orElse(null);
        if (current == null || !(current.getRace() instanceof DefaultRace race)) return null;
        return race.getDefaultEvolution(current, entity) instanceof DefaultRace next ? next : null;
    }

    /** Progress (0..100) toward the entity's default evolution; a race with no requirement counts as reached. */
    public static float getEvolutionProgress(LivingEntity entity) {
        DefaultRace next = getDefaultEvolution(entity);
        if (next == null) return 0.0F;
        ManasRaceInstance current = RaceAPI.getRaceFrom(entity).getRace().orElseThrow();
        return next.getEvolutionRequirements(current, entity).isEmpty() ? 100.0F : next.getEvolutionProgress(current, entity);
    }

    /** Evolves the player into its default evolution when the progress reaches 100 %; else tells it what is missing. */
    public static boolean evolve(ServerPlayer player) {
        DefaultRace next = getDefaultEvolution(player);
        if (next == null) {
            player.sendSystemMessage(Component.translatable("tensura.evolution.none"));
            return false;
        }
        ManasRaceInstance current = RaceAPI.getRaceFrom(player).getRace().orElseThrow();
        float progress = getEvolutionProgress(player);
        // The weights are floats that sum to 100; a rounding step short of it still counts as complete.
        if (progress >= 99.99F) return evolveRace(player, next, true);
        player.sendSystemMessage(Component.translatable("tensura.evolution.progress", raceName(next), String.format("%.1f", progress)));
        next.getEvolutionRequirements(current, player).forEach((requirement, weight) -> {
            float done = Math.max(0.0F, Math.min(1.0F, requirement.getProgress(current, player)));
            if (done < 1.0F) player.sendSystemMessage(Component.translatable("tensura.evolution.missing",
                    requirement.getRequirementComponent(current, player), String.format("%.0f", done * 100.0F)));
        });
        return false;
    }

    public static void awakening(ServerPlayer player, boolean hero) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (hero) existence.setTrueHero(true);
        else ExistenceStorage.enterHarvestFestival(existence, player);
        existence.markDirty();
    }
}
