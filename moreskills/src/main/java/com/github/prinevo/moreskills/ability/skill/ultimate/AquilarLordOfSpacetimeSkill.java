/*
 * Registers an ultimate skill that reuses the shared line-skill behaviour, constructing it with
 * the value 1.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.prinevo.moreskills.handler.aquilar.AquilarLineSkill;

public final class AquilarLordOfSpacetimeSkill extends AquilarLineSkill {

    public AquilarLordOfSpacetimeSkill() {
        super(1);
    }
}
