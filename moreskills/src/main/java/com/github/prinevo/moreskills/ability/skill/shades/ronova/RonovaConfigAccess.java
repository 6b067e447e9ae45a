/*
 * Gives Ronova skill code one static shortcut to its section of the shared grand config.
 */
package com.github.prinevo.moreskills.ability.skill.shades.ronova;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;

public final class RonovaConfigAccess {

    private RonovaConfigAccess() {
    }

    public static MoreSkillsConfigs.RonovaConfig cfg() {
        return MoreSkillsConfigs.GRAND.ronova;
    }
}
