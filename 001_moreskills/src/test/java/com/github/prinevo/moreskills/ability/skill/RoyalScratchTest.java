package com.github.prinevo.moreskills.ability.skill;

import static com.github.prinevo.moreskills.ability.skill.SkillTestKit.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.handler.hellfire.HellfireLine;
import io.github.manasmods.manascore.skill.impl.TickingSkill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class RoyalScratchTest {
    @Test
    void t() {
        ServerPlayer p = caster("Scr", "vanir_lord_of_hellfire");
        p.setPos(9_000_000 + p.getX(), 64, 0);
        Zombie z = zombie(p, 0, 6);
        var inst = instance(p, "vanir_lord_of_hellfire");
        System.out.println("mastery=" + inst.getMastery() + " sealed=" + HellfireLine.sealed(inst, p) + " ticking=" + TickingSkill.isTickingSkill(p, inst.getSkill())
            + " best=" + (HellfireLine.best(p) == inst) + " zEP=" + TensuraStorages.getExistenceFrom(z).getEP() + " pEP=" + TensuraStorages.getExistenceFrom(p).getEP()
            + " modes=" + inst.getSkill().getModes(inst));
        System.out.println("press=" + TestGame.skills(p).handleSkillPress(TestGame.skill("vanir_lord_of_hellfire"), 0, 3));
        System.out.println("z=" + z.getHealth() + " " + z.isAlive() + " cd=" + inst.onCoolDown(3) + " mp=" + magicule(p));
    }
}
