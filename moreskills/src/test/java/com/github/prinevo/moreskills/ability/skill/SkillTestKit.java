package com.github.prinevo.moreskills.ability.skill;

import com.github.prinevo.moreskills.TestGame;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;

/** Shared set-up for the skill tests: a caster far from the others, energy, a zombie target. */
public final class SkillTestKit {
    private static final AtomicInteger SLOT = new AtomicInteger(1);

    private SkillTestKit() {
    }

    /** A fresh player at its own spot (x = 2000 * n), looking along +Z, with the skill learned. */
    static ServerPlayer caster(String name, String skill) {
        ServerPlayer player = TestGame.player(name);
        player.setPos(SLOT.getAndIncrement() * 2000.0, 64.0, 0.0);
        energy(player, 1.0E9);
        if (skill != null && !TestGame.skills(player).learnSkill(TestGame.skill(skill))) {
            throw new IllegalStateException("could not learn " + skill);
        }
        return player;
    }

    public static ManasSkillInstance instance(LivingEntity entity, String skill) {
        return SkillAPI.getSkillsFrom(entity).getSkill(TestGame.skill(skill)).orElseThrow();
    }

    public static void energy(LivingEntity entity, double amount) {
        EnergyHelper.setMaxMagicule(entity, amount);
        EnergyHelper.setMaxAura(entity, amount);
        IExistence ex = TensuraStorages.getExistenceFrom(entity);
        ex.setMagicule(amount);
        ex.setAura(amount);
    }

    /** Puts the skill on slot 0 of the active preset (skills that only work from a slot). */
    static void slot(ServerPlayer player, String skill) {
        IAbility ability = TensuraStorages.getAbilityFrom(player);
        ability.setAbilitySlot(ability.getActivePreset(), 0, TestGame.skill(skill), 0);
    }

    static double magicule(LivingEntity entity) {
        return TensuraStorages.getExistenceFrom(entity).getMagicule();
    }

    static Zombie zombie(LivingEntity near, double dx, double dz) {
        Zombie zombie = EntityType.ZOMBIE.create(TestGame.LEVEL);
        zombie.setPos(near.getX() + dx, near.getY(), near.getZ() + dz);
        TestGame.LEVEL.addFreshEntity(zombie);
        return zombie;
    }

    /** A zombie at the offset from `near` that survives any test's hits (100,000 health). */
    public static Zombie tough(LivingEntity near, double dx, double dz) {
        Zombie z = zombie(near, dx, dz);
        z.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100000);
        z.setHealth(100000);
        return z;
    }

    static boolean told(ServerPlayer p, String text) {
        return p.messages.stream().anyMatch(m -> m.getString().contains(text));
    }

    /** Presses the key, keeps it down for the ticks (host ticks), releases it. */
    public static void hold(ServerPlayer player, String skill, int mode, int ticks) {
        TestGame.skills(player).handleSkillPress(TestGame.skill(skill), 0, mode);
        TestGame.tick(ticks);
        TestGame.skills(player).handleSkillRelease(0);
    }

    public static boolean press(ServerPlayer player, String skill, int mode) {
        boolean done = TestGame.skills(player).handleSkillPress(TestGame.skill(skill), 0, mode);
        TestGame.skills(player).handleSkillRelease(0);
        return done;
    }
}
