/*
 * Registers the unique first tier of the Aquilar line, which reuses the shared line-skill
 * behaviour, constructing it with the value 0.
 */
package com.github.prinevo.moreskills.ability.skill.unique;

import com.github.prinevo.moreskills.handler.aquilar.AquilarLineSkill;

public final class AquilarSkill extends AquilarLineSkill {

    public AquilarSkill() {
        super(0);
    }
}
