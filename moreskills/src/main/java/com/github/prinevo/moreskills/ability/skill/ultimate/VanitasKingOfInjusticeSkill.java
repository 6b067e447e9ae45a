/*
 * Ultimate skill built wholly on HellfireLineSkill, differing from its sibling only by passing 2.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.prinevo.moreskills.handler.hellfire.HellfireLineSkill;

public final class VanitasKingOfInjusticeSkill extends HellfireLineSkill {

    public VanitasKingOfInjusticeSkill() {
        super(2);
    }
}
