/*
 * Drives modes and passives of the ultimate and shade skills: pain, abhoth, axiom, elfaria,
 * naberius, istaroth and asmoday. Every caster comes from at, which gives it a spot 1000 blocks
 * along x and records it. After each test, the naberius, istaroth and asmoday skills are forgotten
 * from the recorded players. Results are read from enemy effects and health, the caster's
 * messages, abilities, magicule, cooldowns, dimension and instance tags.
 */
package com.github.prinevo.moreskills.ability.skill;

import static com.github.prinevo.moreskills.ability.skill.SkillTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.ability.skill.shades.NaberiusSkill;
import com.github.prinevo.moreskills.handler.AlbisVinaHandler;
import com.github.prinevo.moreskills.handler.ElfariaTheHallowedIcemaidenHandler;
import com.github.prinevo.moreskills.registry.effect.ModMobEffects;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Modes and passives of the ultimate and shade skills no other test drives. Casters stand at x 9,350,000..9,399,999. */
class MoreUltimateModesTest {
    private static final String PAIN = "pain_lord_of_six_paths";
    private static final String AXIOM = "axiom_lord_of_reflected_judgment";
    /**
     * A static counter shared by all tests in this class. The value 3 places a caster at x
     * 9,353,000.
     */
    private static int spot;
    /**
     * A new test object is made for each test, so this list holds only the current test's casters
     * for the cleanup.
     */
    private final List<ServerPlayer> holders = new ArrayList<>();

    private ServerPlayer at(String name, String skill) {
        ServerPlayer p = caster(name, skill);
        p.setPos(9_350_000 + 1000.0 * spot++, 64.0, 0.0);
        holders.add(p);
        return p;
    }

    @AfterEach
    void forgetExclusive() {
        for (ServerPlayer p : holders) {
            for (String s : List.of("naberius", "istaroth", "asmoday")) TestGame.skills(p).forgetSkill(TestGame.skill(s));
        }
    }

    /**
     * Uses contains, so a message passes if it includes the text anywhere, such as a count inside
     * "Chronicle: 0 indebted".
     */
    private static boolean told(ServerPlayer p, String text) {
        return p.messages.stream().anyMatch(m -> m.getString().contains(text));
    }

    // ---- pain, abhoth, axiom

    @Test
    void painSixPathsUsesTheDevaPathOnEnemiesAround() {
        ServerPlayer p = at("PainDeva", PAIN);
        Zombie z = tough(p, 3, 0);
        press(p, PAIN, 2);
        assertTrue(z.getHealth() < z.getMaxHealth());
        assertTrue(instance(p, PAIN).onCoolDown(2));
    }

    @Test
    void painToggledAuraGroundsFlyersNearbyAndGivesFlightBack() {
        ServerPlayer p = at("PainNoFly", PAIN);
        ServerPlayer flyer = TestGame.player("PainFlyer");
        flyer.setPos(p.getX() + 4, p.getY(), p.getZ());
        flyer.getAbilities().mayfly = true;
        flyer.getAbilities().flying = true;
        TestGame.skills(p).handleSkillToggle(TestGame.skill(PAIN));
        // Three ticks with the aura on must take away both mayfly and flying. Toggling it off must
        // give mayfly back.
        TestGame.tick(3);
        assertFalse(flyer.getAbilities().mayfly);
        assertFalse(flyer.getAbilities().flying);
        TestGame.skills(p).handleSkillToggle(TestGame.skill(PAIN));
        assertTrue(flyer.getAbilities().mayfly);
    }

    @Test
    void abhothAscendedCatalystAlsoEmpowersTheCaster() {
        ServerPlayer p = at("AbhothAscend", "abhoth_lord_of_pestilence");
        Zombie sick = zombie(p, 2, 0);
        // The first zombie is poisoned before mode 0 and is then discarded. The zombie poisoned
        // later is a fresh, healthy one on the other side.
        sick.addEffect(new MobEffectInstance(MobEffects.POISON, 400, 0));
        press(p, "abhoth_lord_of_pestilence", 0);
        sick.discard();
        Zombie healthy = zombie(p, -2, 0);
        p.setShiftKeyDown(true);
        // The sneaking press on mode 2 must both regenerate the caster and poison the healthy
        // zombie.
        press(p, "abhoth_lord_of_pestilence", 2);
        assertTrue(p.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION)));
        assertTrue(healthy.hasEffect(MobEffects.POISON));
    }

    @Test
    void axiomToggledRemembersHitsAndMasteredUndoesOneDeath() {
        ServerPlayer p = at("AxiomInversion", AXIOM);
        ManasSkillInstance inst = instance(p, AXIOM);
        // Mastery is set to its maximum, since only the mastered skill undoes a death.
        inst.setMastery(inst.getMaxMastery());
        TestGame.skills(p).handleSkillToggle(TestGame.skill(AXIOM));
        Zombie z = tough(p, 2, 0);
        p.hurt(p.damageSources().mobAttack(z), 2F);
        // Reads the mem list as compound entries (NBT type 10); the 2-damage hit must have added
        // one.
        assertFalse(inst.getOrCreateTag().getCompound("tms_axiom").getList("mem", 10).isEmpty(), "the hit was remembered");
        // Clears the invulnerability ticks left by the last hit, so the next hit is not ignored.
        p.invulnerableTime = 0;
        p.hurt(p.damageSources().mobAttack(z), 10000F);
        assertTrue(p.isAlive());
        assertTrue(p.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_BARRIER)));
        // Removes the magic barrier and other effects, so the third lethal hit meets nothing and
        // shows the undo works once.
        p.removeAllEffects();
        p.invulnerableTime = 0;
        p.hurt(p.damageSources().mobAttack(z), 10000F);
        assertFalse(p.isAlive(), "only once per toggle");
    }

    @Test
    void axiomUnmasteredDoesNotUndoDeath() {
        ServerPlayer p = at("AxiomMortal", AXIOM);
        TestGame.skills(p).handleSkillToggle(TestGame.skill(AXIOM));
        p.hurt(TestGame.LEVEL.damageSources().generic(), 10000F);
        assertFalse(p.isAlive());
    }

    @Test
    void elfariaSneakArsWeissPossessesACloneAndPressReturns() {
        ServerPlayer p = at("ElfPossess", "elfaria_the_hallowed_icemaiden");
        String id = "elfaria_the_hallowed_icemaiden";
        double x = p.getX(), z = p.getZ();
        try {
            p.setShiftKeyDown(true);
            press(p, id, 0); // no clones yet: the sneak press summons them instead
            assertFalse(AlbisVinaHandler.getClones(p.getUUID()).isEmpty());
            assertFalse(ElfariaTheHallowedIcemaidenHandler.isPossessing(p));
            // Each press is followed by a cooldown reset, so the next press is not refused.
            instance(p, id).setCoolDown(0, 0);
            press(p, id, 0);
            assertTrue(ElfariaTheHallowedIcemaidenHandler.isPossessing(p));
            assertTrue(p.getX() != x || p.getZ() != z, "moved into the clone");
            instance(p, id).setCoolDown(0, 0);
            p.setShiftKeyDown(false);
            press(p, id, 0);
            assertFalse(ElfariaTheHallowedIcemaidenHandler.isPossessing(p));
            // Returning from the clone must put the player back at the original x and z, within
            // 1e-6.
            assertEquals(x, p.getX(), 1e-6);
            assertEquals(z, p.getZ(), 1e-6);
        } finally {
            // Clears any possession and all clones even when an assertion fails, so nothing
            // carries over.
            ElfariaTheHallowedIcemaidenHandler.forceClearPossession(p);
            AlbisVinaHandler.removeAllClones(p);
        }
    }

    // ---- naberius, istaroth, asmoday

    @Test
    void naberiusDomainBloomsOnlyAfterAHeldCharge() {
        ServerPlayer p = at("NabDomain", "naberius");
        hold(p, "naberius", NaberiusSkill.MODE_DOMAIN, 5); // a tap does nothing
        assertFalse(instance(p, "naberius").onCoolDown(NaberiusSkill.MODE_DOMAIN));
        double before = magicule(p);
        // A count of 45 completes the charge. The garden blooms, uses magicule and puts the domain
        // mode on cooldown.
        hold(p, "naberius", NaberiusSkill.MODE_DOMAIN, 45);
        assertTrue(told(p, "Garden of False Life blooms."), p.messages.toString());
        assertTrue(magicule(p) < before);
        assertTrue(instance(p, "naberius").onCoolDown(NaberiusSkill.MODE_DOMAIN));
    }

    @Test
    void istarothChronicleScreensAndReportsDebt() {
        ServerPlayer p = at("IstChronicle", "istaroth");
        press(p, "istaroth", 0);
        assertTrue(p.hasEffect(ModMobEffects.getReference(ModMobEffects.TEMPORAL_SCREEN)));
        assertTrue(told(p, "Chronicle: 0 indebted"), p.messages.toString());
    }

    @Test
    void istarothMasteredLastSecondSilencesEnemiesAround() {
        ServerPlayer p = at("IstLastSecond", "istaroth");
        ManasSkillInstance inst = instance(p, "istaroth");
        // Mastery is set to its maximum first, because the final-second mode 9 is tested only when
        // mastered.
        inst.setMastery(inst.getMaxMastery());
        Zombie z = tough(p, 4, 0);
        press(p, "istaroth", 9);
        assertTrue(told(p, "Istaroth declares the final second."), p.messages.toString());
        assertTrue(z.hasEffect(ModMobEffects.getReference(ModMobEffects.EVENT_SILENCE)));
        assertTrue(inst.onCoolDown(9));
    }

    @Test
    void asmodaySneakSpaceEmbodimentTeleportsToTheDimensionTyped() {
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "far_test_realm"));
        // Builds a new level under the far_test_realm key, so a typed id can resolve to it.
        ServerLevel realm = new ServerLevel(TestGame.SERVER, key);
        ServerPlayer p = at("AsmDimension", "asmoday");
        try {
            p.setShiftKeyDown(true);
            press(p, "asmoday", 0);
            // An unknown id must be answered with "That dimension does not exist" and leave the
            // player where it was.
            chat(p, "tensuramoreskills:no_such_realm");
            assertTrue(told(p, "That dimension does not exist"), p.messages.toString());
            assertSame(TestGame.LEVEL, p.level());
            chat(p, "tensuramoreskills:far_test_realm");
            assertSame(realm, p.level());
        } finally {
            // Removes the built level from the server's level collection through the iterator,
            // comparing by identity.
            for (Iterator<ServerLevel> it = TestGame.SERVER.getAllLevels().iterator(); it.hasNext(); )
                if (it.next() == realm) it.remove();
        }
    }

    /**
     * Posts a chat event as if the player had typed the line, then ticks twice so handlers can act
     * on it.
     */
    private static void chat(ServerPlayer p, String line) {
        NeoForge.EVENT_BUS.post(new ServerChatEvent(p, line, Component.literal(line)));
        TestGame.tick(2);
    }
}
