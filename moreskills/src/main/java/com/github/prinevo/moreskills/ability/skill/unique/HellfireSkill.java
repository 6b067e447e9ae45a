package com.github.prinevo.moreskills.ability.skill.unique;

import com.github.prinevo.moreskills.handler.hellfire.HellfireLineSkill;

/**
 * Hellfire line skill at tier 0, the unique first tier.
 */
public final class HellfireSkill extends HellfireLineSkill {

    public HellfireSkill() {
        super(0);
    }
}
