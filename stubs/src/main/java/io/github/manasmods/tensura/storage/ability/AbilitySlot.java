// Stand-in for Tensura's AbilitySlot (io.github.manasmods.tensura.storage.ability): a skill and mode put on a slot (equal by skill and mode).
package io.github.manasmods.tensura.storage.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import org.jetbrains.annotations.Nullable;

public class AbilitySlot {
    @Nullable private ManasSkill skill;
    private int mode;

    public AbilitySlot(@Nullable ManasSkill skill, int mode) { this.skill = skill; this.mode = mode; }

    @Nullable public ManasSkill getSkill() { return skill; }
    public void setSkill(@Nullable ManasSkill skill) { this.skill = skill; }
    public int getMode() { return mode; }
    public void setMode(int mode) { this.mode = mode; }

    @Override public boolean equals(Object o) { return o instanceof AbilitySlot s && s.skill == skill && s.mode == mode; }
    @Override public int hashCode() { return System.identityHashCode(skill) * 31 + mode; }
}
