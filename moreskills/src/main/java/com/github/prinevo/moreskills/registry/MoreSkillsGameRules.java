/*
 * Registers two boolean game rules in the PLAYER category, both defaulting to true, from static
 * field initializers; the empty init() lets startup code force class loading and so run that
 * registration.
 */
package com.github.prinevo.moreskills.registry;

import net.minecraft.world.level.GameRules;

public final class MoreSkillsGameRules {
   public static final GameRules.Key<GameRules.BooleanValue> UNIQUE_OWNER_DATA = GameRules.register("tmsUniqueOwnerData", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
   public static final GameRules.Key<GameRules.BooleanValue> FELDWAY_REWARD_ONE_TIME = GameRules.register("tmsFeldwayRewardOneTime", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));

   private MoreSkillsGameRules() {
   }

   /**
    * Its empty body is enough, since any static call triggers the field initializers above.
    */
   public static void init() {
   }
}
