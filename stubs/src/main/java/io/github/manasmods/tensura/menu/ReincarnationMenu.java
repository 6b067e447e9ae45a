// Stand-in for Tensura's ReincarnationMenu (io.github.manasmods.tensura.menu): the reincarnation steps the mod calls, with
// no screen. setRace changes the race and rolls the base max magicule/aura within the race's ranges (refilling both);
// randomUniqueSkill teaches a random unique skill the player lacks; CONFIG holds the race lists (ids) for reincarnation.
package io.github.manasmods.tensura.menu;

import com.mojang.datafixers.util.Pair;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.race.RaceHelper;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class ReincarnationMenu {
    public static final Config CONFIG = new Config();

    public static class Config {
        public final RacesConfig Races = new RacesConfig();
    }

    public static class RacesConfig {
        public final List<String> randomRaces = new ArrayList<>();
        public final List<String> startingRaces = new ArrayList<>(List.of("tensura:human"));
    }

    public static void setRace(ServerPlayer player, ManasRace race, boolean resetEnergy, boolean notify) {
        RaceHelper.changeRace(player, race, false, notify, true);
        if (!resetEnergy || !(race instanceof DefaultRace defaultRace)) return;
        EnergyHelper.setMaxMagicule(player, roll(player, defaultRace.getBaseMagiculeRange()));
        EnergyHelper.setMaxAura(player, roll(player, defaultRace.getBaseAuraRange()));
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        existence.setMagicule(EnergyHelper.getMaxMagicule(player));
        existence.setAura(EnergyHelper.getMaxAura(player));
        existence.markDirty();
    }

    private static double roll(ServerPlayer player, Pair<Double, Double> range) {
        double min = range.getFirst(), max = Math.max(min, range.getSecond());
        return min + (max - min) * player.getRandom().nextDouble();
    }

    @Nullable
    public static ManasSkill randomUniqueSkill(ServerPlayer player, boolean notify) {
        List<ManasSkill> candidates = new ArrayList<>();
        for (ManasSkill skill : SkillAPI.getSkillRegistry())
            if (skill instanceof Skill s && s.getType() == Skill.SkillType.UNIQUE && SkillAPI.getSkillsFrom(player).getSkill(skill).isEmpty())
                candidates.add(skill);
        if (candidates.isEmpty()) return null;
        ManasSkill skill = candidates.get(player.getRandom().nextInt(candidates.size()));
        return SkillHelper.learnSkill(player, skill) ? skill : null;
    }

    /** Tensura's resistance learned at reincarnation; resistance learning is not modelled here, so nothing is granted. */
    public static void grantLearningResistance(ServerPlayer player) {}
}
