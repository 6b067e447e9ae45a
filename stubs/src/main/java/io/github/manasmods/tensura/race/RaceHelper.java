// Stand-in for Tensura's RaceHelper (io.github.manasmods.tensura.race): race changes. Evolving swaps the race in the
// entity's ManasCore race storage, moves the race attribute modifiers and teaches the new race's intrinsic skills;
// awakening makes a true hero (hero) or starts the harvest festival (demon lord).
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import java.util.Optional;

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
        String name = race.getRegistryName() == null ? "?" : race.getRegistryName().toString();
        races.setRace(instance, evolution, notify, notify ? Component.translatable(evolution ? "tensura.race.evolve" : "tensura.race.set", name) : null);
        if (race instanceof TensuraRace tensuraRace) tensuraRace.applyAttributeModifiers(entity);
        if (learnIntrinsics && race instanceof DefaultRace defaultRace)
            for (ManasSkill skill : defaultRace.getIntrinsicSkills(instance, entity)) SkillHelper.learnSkill(entity, skill);
        races.markDirty();
    }

    public static void awakening(ServerPlayer player, boolean hero) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (hero) existence.setTrueHero(true);
        else ExistenceStorage.enterHarvestFestival(existence, player);
        existence.markDirty();
    }
}
