// Stand-in for Tensura's TensuraGameRules (io.github.manasmods.tensura.world): Tensura's game rules (kept by the
// level's GameRules) and the checks built on them.
package io.github.manasmods.tensura.world;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

public class TensuraGameRules {
    public static final GameRules.Key<GameRules.BooleanValue> SKILL_GRIEFING = GameRules.register("tensura:skillGriefing", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> SKILL_STEAL = GameRules.register("tensura:skillSteal", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> LABYRINTH_PVP = GameRules.register("tensura:labyrinthPvp", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.IntegerValue> MP_SKILL_COST = GameRules.register("tensura:mpSkillCost", GameRules.Category.MISC, GameRules.IntegerValue.create(100));

    public static boolean canSkillGrief(Level level) { return level.getGameRules().getBoolean(SKILL_GRIEFING); }
    public static boolean canStealSkill(Level level) { return level.getGameRules().getBoolean(SKILL_STEAL); }
    /** True when PvP is off because both are in the labyrinth with labyrinth PvP disabled (no labyrinth here: never). */
    public static boolean isLabyrinthPvpOff(Level level, Entity target, Entity attacker) { return false; }
}
