/*
 * Ultimate skill whose behavior comes entirely from HellfireLineSkill, configured by passing 1.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import com.github.prinevo.moreskills.handler.hellfire.HellfireLineSkill;

public final class VanirLordOfHellfireSkill extends HellfireLineSkill {

    public VanirLordOfHellfireSkill() {
        super(1);
    }
}
