// Stand-in for Tensura's TensuraSkillInstance (io.github.manasmods.tensura.ability): ManasCore's skill instance for
// Tensura abilities.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

public class TensuraSkillInstance extends ManasSkillInstance {
    public TensuraSkillInstance(ManasSkill skill) { super(skill); }
}
