/*
 * Checks the less common modes of the unique and first-half skills: Exploiter, the parasite and
 * symbiote pair, Michael, Caedros, Abhoth and Satella. Tests build casters with SkillTestKit,
 * place zombies by offset and assert on health, attributes, effects, cooldowns, handler state,
 * persistent tags and chat replies. Some tests change shared world settings, such as a game rule,
 * the day time or a learned exclusive skill, and put them back in finally blocks so later tests
 * see the usual world. Caedros tests run through the caedros helper, which handles that setup and
 * teardown.
 */
package com.github.prinevo.moreskills.ability.skill;

import static com.github.prinevo.moreskills.ability.skill.SkillTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.ability.skill.ultimate.AbhothLordOfPestilenceSkill;
import com.github.prinevo.moreskills.handler.ParasiteData;
import com.github.prinevo.moreskills.handler.aquilar.AquilarRealms;
import com.github.prinevo.moreskills.handler.michael.MichaelLataibUnleashing;
import com.github.prinevo.moreskills.handler.michael.MichaelSegvaSealing;
import com.github.prinevo.moreskills.handler.michael.MichaelShifuruRelease;
import com.github.prinevo.moreskills.registry.MoreSkillsGameRules;
import com.github.prinevo.moreskills.registry.TenaddexItems;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import java.util.Set;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Modes of the unique and first-half skills not covered by UniqueSkillsTest. */
class UniqueSkillModesTest {
    private static final String MICHAEL = "michael_angel_of_locks";
    private static final String CAEDROS = "caedros_god_of_conquest";
    private static final String ABHOTH = "abhoth_lord_of_pestilence";

    @Test
    void exploiterTogglesOn() {
        ServerPlayer p = caster("Exploiter", "exploiter");
        // The toggle call itself must report success, and the instance must then read as toggled.
        assertTrue(TestGame.skills(p).handleSkillToggle(TestGame.skill("exploiter")));
        assertTrue(instance(p, "exploiter").isToggled());
    }

    @Test
    void symbioteHostHandsControlToItsParasite() {
        ServerPlayer parasite = caster("SymParasite", "parasite");
        // The host starts with no skill and stands three blocks from the parasite, in reach of the
        // infection.
        ServerPlayer host = caster("SymHost", null);
        host.setPos(parasite.getX(), parasite.getY(), parasite.getZ() + 3);
        press(parasite, "parasite", 0);
        assertTrue(ParasiteData.isHost(host));
        press(host, "symbiote", 0);
        // Handing over control puts the host into spectator mode and raises the relationship value
        // above zero.
        assertTrue(ParasiteData.tempControlActive(host));
        assertEquals(GameType.SPECTATOR, host.gameMode.getGameModeForPlayer());
        assertTrue(ParasiteData.getRelationshipDouble(host) > 0);
    }

    @Test
    void symbioteWithoutParasiteRefuses() {
        ServerPlayer p = caster("SymAlone", "symbiote");
        press(p, "symbiote", 0);
        assertTrue(p.messages.getLast().getString().equals("No parasite lives in you."), p.messages.toString());
    }

    @Test
    void michaelSegvaMarksSlowAndThirdLocksSkills() {
        ServerPlayer p = caster("MichaelSegva", MICHAEL);
        press(p, MICHAEL, 0); // the key must be in hand
        Zombie z = zombie(p, 0, 6);
        // The base speed is read before marking, so the slow can be compared against it.
        double speed = z.getAttributeValue(Attributes.MOVEMENT_SPEED);
        press(p, MICHAEL, 1);
        assertTrue(MichaelSegvaSealing.hasMarks(z));
        assertTrue(z.getAttributeValue(Attributes.MOVEMENT_SPEED) < speed);
        // Two more presses, each after clearing the mode 1 cooldown, bring the marks to three,
        // which locks the target's skills.
        for (int i = 0; i < 2; i++) {
            instance(p, MICHAEL).setCoolDown(0, 1);
            press(p, MICHAEL, 1);
        }
        assertTrue(MichaelSegvaSealing.isAbilityBlocked(z, null));
    }

    @Test
    void michaelSegvaLiftsItsSlowFromATargetInAnotherLevel() {
        ServerPlayer p = caster("MichaelSegvaAway", MICHAEL);
        press(p, MICHAEL, 0);
        Zombie z = zombie(p, 0, 6);
        double speed = z.getAttributeValue(Attributes.MOVEMENT_SPEED);
        press(p, MICHAEL, 1);
        // One tick lets the mark and its slow settle before the target leaves the level.
        TestGame.tick(1);
        // The zombie is moved into the Aquilar realm, a different level from the caster's.
        z.teleportTo(TestGame.SERVER.getLevel(AquilarRealms.WORLD), z.getX(), z.getY(), z.getZ(), Set.of(), 0F, 0F);
        TestGame.tick(400);
        assertFalse(MichaelSegvaSealing.hasMarks(z));
        // The slow must come off completely (to within 1e-9) once the marks lapse, even though the
        // target is in another level.
        assertEquals(speed, z.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
    }

    @Test
    void michaelSegvaAndLataibNeedTheKey() {
        ServerPlayer p = caster("MichaelNoKey", MICHAEL);
        // No mode 0 press first, so the Key of Sealing is not in hand and both modes must refuse.
        Zombie z = zombie(p, 0, 6);
        press(p, MICHAEL, 1);
        assertFalse(MichaelSegvaSealing.hasMarks(z));
        press(p, MICHAEL, 2);
        assertFalse(MichaelLataibUnleashing.hasActive(p));
        assertTrue(p.messages.getLast().getString().contains("Key of Sealing"));
    }

    @Test
    void michaelLataibBarrageHitsTheTargetOverTime() {
        ServerPlayer p = caster("MichaelLataib", MICHAEL);
        press(p, MICHAEL, 0);
        Zombie z = zombie(p, 0, 6);
        // High energy and 10000 health keep the zombie alive through the barrage, so the health
        // drop can be measured after 25 ticks.
        energy(z, 1.0E6);
        z.getAttribute(Attributes.MAX_HEALTH).setBaseValue(10000);
        z.setHealth(10000);
        press(p, MICHAEL, 2);
        assertTrue(MichaelLataibUnleashing.hasActive(p));
        TestGame.tick(25);
        assertTrue(z.getHealth() < 10000);
        assertTrue(instance(p, MICHAEL).onCoolDown(2));
    }

    @Test
    void michaelJerezHalvesArmorAndHits() {
        ServerPlayer p = caster("MichaelJerez", MICHAEL);
        Zombie z = zombie(p, 0, 6);
        // A base armor of 10 gives a clear halving check: 10 should become 5.
        z.getAttribute(Attributes.ARMOR).setBaseValue(10);
        press(p, MICHAEL, 6);
        assertEquals(5, z.getAttributeValue(Attributes.ARMOR), 1e-6);
        assertTrue(z.getHealth() < z.getMaxHealth());
    }

    @Test
    void michaelKeterBeamHitsAfterChargeAndReleaseDuringChargeIsFree() {
        ServerPlayer p = caster("MichaelKeter", MICHAEL);
        Zombie z = zombie(p, 0, 8);
        // A 5-tick hold is released during the charge, so no damage and no cooldown; a 25-tick
        // hold then completes the beam.
        hold(p, MICHAEL, 7, 5);
        assertEquals(z.getMaxHealth(), z.getHealth());
        assertFalse(instance(p, MICHAEL).onCoolDown(7));
        hold(p, MICHAEL, 7, 25);
        assertTrue(z.getHealth() < z.getMaxHealth());
        assertTrue(instance(p, MICHAEL).onCoolDown(7));
    }

    @Test
    void michaelShifuruAwakensKeyAndHeldStartsMeteorShower() {
        ServerPlayer p = caster("MichaelShifuru", MICHAEL);
        // Day time is saved here and restored in finally, because the level is shared with other
        // tests.
        long time = TestGame.LEVEL.getDayTime();
        try {
            hold(p, MICHAEL, 5, 30);
            assertSame(TenaddexItems.AWAKENED_KEY_OF_SEALING.get(), p.getMainHandItem().getItem());
            assertTrue(MichaelShifuruRelease.hasActive(p));
        } finally {
            // Forgetting the skill runs even when an assertion fails, so the meteor shower and key
            // do not follow into other tests.
            TestGame.skills(p).forgetSkill(TestGame.skill(MICHAEL));
            TestGame.LEVEL.setDayTime(time);
        }
    }

    /** Caedros is exclusive: run with the owner rule off and forget it afterwards. */
    private static void caedros(String name, java.util.function.Consumer<ServerPlayer> body) {
        // The current value of the owner rule is kept so the finally block can restore exactly
        // that value, not just switch the rule back on.
        boolean rule = TestGame.LEVEL.getGameRules().getBoolean(MoreSkillsGameRules.UNIQUE_OWNER_DATA);
        TestGame.LEVEL.getGameRules().getRule(MoreSkillsGameRules.UNIQUE_OWNER_DATA).set(false, TestGame.SERVER);
        ServerPlayer p = caster(name, CAEDROS);
        try {
            body.accept(p);
        } finally {
            // Forgetting Caedros and restoring the rule both run even when the body throws, so the
            // next Caedros test can learn the skill again.
            TestGame.skills(p).forgetSkill(TestGame.skill(CAEDROS));
            TestGame.LEVEL.getGameRules().getRule(MoreSkillsGameRules.UNIQUE_OWNER_DATA).set(rule, TestGame.SERVER);
        }
    }

    @Test
    void caedrosPlagueSlashesHurtAndDebuffTargetAhead() {
        caedros("CaedrosPlague", p -> {
            Zombie z = zombie(p, 0, 5);
            press(p, CAEDROS, 1);
            // A kill also counts as a hit, since the zombie may die outright.
            assertTrue(z.getHealth() < z.getMaxHealth() || !z.isAlive());
            assertTrue(instance(p, CAEDROS).onCoolDown(1));
        });
    }

    @Test
    void caedrosBangNeedsGuiltThenFiresAfterWindup() {
        caedros("CaedrosBang", p -> {
            // The zombie stands ten blocks ahead, where the bang should reach it after its windup.
            Zombie z = zombie(p, 0, 10);
            TestGame.tick(25); // past the repeat-fire lockout from game time 0
            p.getPersistentData().putDouble("TenaddexCaedrosGuilt", 0); // guilt grows each second while untoggled
            press(p, CAEDROS, 2);
            assertTrue(p.messages.getLast().getString().contains("Not enough Guilt"));
            // Guilt is set to 1500; the drop to 500 below shows the bang costs 1000 Guilt.
            p.getPersistentData().putDouble("TenaddexCaedrosGuilt", 1500);
            press(p, CAEDROS, 2);
            assertEquals(500, p.getPersistentData().getDouble("TenaddexCaedrosGuilt"), 1e-6);
            // 50 ticks covers the windup before the bang fires.
            TestGame.tick(50);
            assertTrue(z.getHealth() < z.getMaxHealth() || !z.isAlive());
        });
    }

    @Test
    void caedrosCloudGuardsTheCaster() {
        caedros("CaedrosCloud", p -> {
            press(p, CAEDROS, 3);
            assertTrue(p.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.GUARDED)));
            assertTrue(p.messages.stream().anyMatch(m -> m.getString().contains("Eden approaches")));
        });
    }

    @Test
    void caedrosFangSerpentBurdensNearbyTargets() {
        caedros("CaedrosFang", p -> {
            Zombie z = zombie(p, 2, 0);
            press(p, CAEDROS, 4);
            assertTrue(z.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN)));
            assertTrue(z.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE)));
        });
    }

    @Test
    void caedrosConstructHitsOnlyTargetsInFront() {
        caedros("CaedrosConstruct", p -> {
            Zombie front = zombie(p, 0, 3);
            // The zombie three blocks behind must stay at full health, showing that the construct
            // only hits in front.
            Zombie behind = zombie(p, 0, -3);
            press(p, CAEDROS, 5);
            assertTrue(front.getHealth() < front.getMaxHealth() || !front.isAlive());
            assertEquals(behind.getMaxHealth(), behind.getHealth());
        });
    }

    @Test
    void abhothSweepStoresEffectsAndCatalystSpreadsThem() {
        ServerPlayer p = caster("AbhothSweep", ABHOTH);
        Zombie sick = zombie(p, 2, 0);
        sick.addEffect(new MobEffectInstance(MobEffects.POISON, 400, 0));
        press(p, ABHOTH, 0);
        // Stored effects are keyed by the effect's description id inside the "effects" compound
        // under the skill's tag root.
        String poison = MobEffects.POISON.value().getDescriptionId();
        assertTrue(p.getPersistentData().getCompound(AbhothLordOfPestilenceSkill.TAG_ROOT).getCompound("effects").getInt(poison) > 0);
        // Removing the sick zombie means the poison on the healthy one can only come from the
        // effects the sweep stored.
        sick.discard();
        Zombie healthy = zombie(p, -2, 0);
        press(p, ABHOTH, 2);
        assertTrue(healthy.hasEffect(MobEffects.POISON));
    }

    @Test
    void abhothSweepWithoutTargetsStillCoolsDown() {
        ServerPlayer p = caster("AbhothEmpty", ABHOTH);
        press(p, ABHOTH, 0);
        assertTrue(p.messages.getLast().getString().equals("No targets nearby."), p.messages.toString());
        assertTrue(instance(p, ABHOTH).onCoolDown(0));
        // While on cooldown, press returns false.
        assertFalse(press(p, ABHOTH, 0));
    }

    @Test
    void abhothFleshyMiscreationsSacrificesHealthForSlimes() {
        ServerPlayer p = caster("AbhothFlesh", ABHOTH);
        p.setHealth(20F);
        press(p, ABHOTH, 3); // at or below the minimum health (100) it refuses
        assertEquals(20F, p.getHealth());
        // The mode 3 cooldown is cleared in case the refusal set one, so the second press is
        // judged only on health.
        instance(p, ABHOTH).setCoolDown(0, 3);
        // A maximum health of 200 lifts the caster above the 100 minimum, so health can be paid
        // for slimes.
        p.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200);
        p.setHealth(200F);
        press(p, ABHOTH, 3);
        assertTrue(p.getHealth() < 200F);
        // Spawned slimes are found by their "tms_abhoth_miscreation" persistent flag within ten
        // blocks.
        assertFalse(TestGame.LEVEL.getEntities((net.minecraft.world.entity.Entity) null, new AABB(p.blockPosition()).inflate(10),
                e -> e.getPersistentData().getBoolean("tms_abhoth_miscreation")).isEmpty());
    }

    @Test
    void satellaToggledFearAuraFrightensWeakerTargets() {
        ServerPlayer p = caster("SatellaFear", "satella");
        Zombie z = zombie(p, 2, 0);
        // Energy of 10 makes the zombie weaker than the caster, which the fear aura requires.
        energy(z, 10);
        // 25 ticks without the toggle gives the aura time to act, so its absence is meaningful.
        TestGame.tick(25);
        assertFalse(z.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR)), "no aura while untoggled");
        TestGame.skills(p).handleSkillToggle(TestGame.skill("satella"));
        TestGame.tick(25);
        assertTrue(z.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR)));
    }

    @Test
    void satellaDevouringShadowsHurtsTargetsInTheRing() {
        ServerPlayer p = caster("SatellaDevour", "satella");
        Zombie z = zombie(p, 2, 0);
        press(p, "satella", 1);
        // The SatellaDevouringActive flag shows the ring is running; the next 40 ticks let it do
        // damage.
        assertTrue(instance(p, "satella").getOrCreateTag().getBoolean("SatellaDevouringActive"));
        TestGame.tick(40);
        assertTrue(z.getHealth() < z.getMaxHealth() || !z.isAlive());
    }
}
