/*
 * Drives the jobs of the 002-line skills: the aquilar realm walk, the Kingdom of Avalon,
 * Pendragon's haki and beam, and Ronova's modes 1 to 6. Each caster gets its own spot from a
 * shared counter, 1000 blocks apart along x. Tests that send entities to other dimensions restore
 * them in finally blocks through the handlers' release calls, so a failed assertion does not leave
 * anything stranded. Players given ronova are tracked and lose the skill after each test.
 */
package com.github.prinevo.moreskills.ability.skill;

import static com.github.prinevo.moreskills.ability.skill.SkillTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.handler.aquilar.AquilarLine;
import com.github.prinevo.moreskills.handler.aquilar.AquilarRealms;
import com.github.prinevo.moreskills.handler.avalon.AvalonKingdomHandler;
import com.github.prinevo.moreskills.handler.ronova.RonovaDeadLand;
import com.github.prinevo.moreskills.handler.ronova.RonovaPlayerHandler;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs of the 002 line skills not driven elsewhere: realm walk, Kingdom of Avalon, Pendragon's haki and ray, Ronova's modes 1-6. */
class Line002JobsTest {
    /**
     * Shared by all tests in the class. Each call to at takes the next index, so no two casters
     * share a spot, whatever order the tests run in.
     */
    private static final AtomicInteger SPOT = new AtomicInteger();
    private static final String RONOVA = "ronova";
    /**
     * JUnit makes a new test object for each test by default, so this list holds only the current
     * test's ronova casters.
     */
    private final List<ServerPlayer> ronovas = new ArrayList<>();

    /** A caster at its own spot in x 9,400,000..9,449,999, looking along +Z. */
    private static ServerPlayer at(String name, String skill) {
        ServerPlayer p = caster(name, skill);
        // The x is 9,400,000 plus 1000 times the index; the third call, index 2, stands at
        // 9,402,000. The range given above allows 50 spots.
        p.setPos(9_400_000 + 1000 * SPOT.getAndIncrement(), 64, 0);
        return p;
    }

    private ServerPlayer ronova(String name) {
        ServerPlayer p = at(name, RONOVA);
        ronovas.add(p);
        return p;
    }

    @AfterEach
    void forgetRonova() {
        // Removes ronova from each player this test gave it, so the skill does not stay on them
        // for later tests.
        ronovas.forEach(p -> TestGame.skills(p).forgetSkill(TestGame.skill(RONOVA)));
    }

    /**
     * Matches only a whole message that is exactly equal to the text. The told check used
     * elsewhere is a different, looser match.
     */
    private static boolean shown(ServerPlayer p, String text) {
        return p.messages.stream().anyMatch(m -> m.getString().equals(text));
    }

    // ---- aquilar_lord_of_spacetime realm_walk, Kingdom of Avalon (their dimensions from data/tensuramoreskills/dimension)

    @Test
    void realmWalkTakesTheAimedTargetIntoTheRealmAndReleaseBringsItBack() {
        ServerPlayer p = at("AquilarRealmWalk", "aquilar_lord_of_spacetime");
        Zombie z = zombie(p, 0, 6);
        // The finally block makes sure clearOwned runs even if an assertion fails, so the zombie
        // is not left in the realm.
        try {
            press(p, "aquilar_lord_of_spacetime", 3);
            assertTrue(instance(p, "aquilar_lord_of_spacetime").onCoolDown(3));
            TestGame.tick(15);
            assertEquals(AquilarRealms.WORLD, z.level().dimension(), "the target went alone into the realm");
            assertSame(TestGame.LEVEL, p.level());
        } finally {
            AquilarLine.clearOwned(p);
        }
        assertSame(TestGame.LEVEL, z.level(), "released: back home");
        // After the release, the zombie must land back about 6 blocks ahead of the caster on z,
        // within 0.5.
        assertEquals(6, z.getZ() - p.getZ(), 0.5);
    }

    @Test
    void kingdomOfAvalonTakesKingAndEnemyToTheArenaUntilOneDies() {
        ServerPlayer p = at("AvalonKingdomIn", "avalon_god_of_eternal_kingdom");
        Zombie z = tough(p, 0, 6);
        // Mode 1 takes both the king and the tough zombie 6 blocks ahead into AVALON.
        press(p, "avalon_god_of_eternal_kingdom", 1);
        assertEquals(AvalonKingdomHandler.AVALON, p.level().dimension());
        assertEquals(AvalonKingdomHandler.AVALON, z.level().dimension());
        assertTrue(instance(p, "avalon_god_of_eternal_kingdom").onCoolDown(1));
        press(p, "avalon_god_of_eternal_kingdom", 2);
        assertTrue(told(p, "is now the sole Royal Law."), p.messages.toString());
        // The huge hit kills the only enemy. One tick later the king must be back in the test
        // level.
        z.hurt(p.damageSources().playerAttack(p), 1_000_000F);
        TestGame.tick(1);
        assertSame(TestGame.LEVEL, p.level(), "the enemy's death ends the kingdom");
    }

    @Test
    void kingdomOfAvalonSneakingClearsItsCooldownAndASneakPressEndsIt() {
        ServerPlayer p = at("AvalonKingdomOut", "avalon_god_of_eternal_kingdom");
        Zombie z = tough(p, 0, 6);
        press(p, "avalon_god_of_eternal_kingdom", 1);
        assertEquals(AvalonKingdomHandler.AVALON, z.level().dimension());
        p.setShiftKeyDown(true);
        // One tick of sneaking inside the kingdom must clear mode 1's cooldown. That lets the
        // sneaking press that follows end the kingdom.
        TestGame.tick(1);
        assertFalse(instance(p, "avalon_god_of_eternal_kingdom").onCoolDown(1), "sneaking inside clears the cooldown");
        press(p, "avalon_god_of_eternal_kingdom", 1);
        p.setShiftKeyDown(false);
        assertSame(TestGame.LEVEL, p.level());
        assertSame(TestGame.LEVEL, z.level());
        assertFalse(instance(p, "avalon_god_of_eternal_kingdom").onCoolDown(1));
    }

    @Test
    void aPlayerLoggingOutOfTheKingdomOfAvalonIsSentBackFirst() {
        ServerPlayer p = at("AvalonKingdomLogoutKing", "avalon_god_of_eternal_kingdom");
        ServerPlayer q = TestGame.player("AvalonKingdomLogoutFoe");
        q.setPos(p.getX(), p.getY(), p.getZ() + 6);
        press(p, "avalon_god_of_eternal_kingdom", 1);
        assertEquals(AvalonKingdomHandler.AVALON, q.level().dimension());
        // Posts the logout event directly, so the handler has to move the foe home during the
        // event itself.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(q));
        assertSame(TestGame.LEVEL, q.level(), "not left in Avalon for the next login");
        assertSame(TestGame.LEVEL, p.level());
    }

    @Test
    void kingdomOfAvalonPullsAStrayBackOntoItsFloor() {
        ServerPlayer p = at("AvalonKingdomStray", "avalon_god_of_eternal_kingdom");
        tough(p, 0, 6);
        press(p, "avalon_god_of_eternal_kingdom", 1);
        try {
            // Works out the center from where the king entered. Teleporting it to center + 70 puts
            // it 70 blocks out, and one tick later it must be within 34.
            double centerX = p.getX() + 11; // the king enters 11 blocks west of the center
            p.teleportTo(centerX + 70, p.getY(), p.getZ());
            TestGame.tick(1);
            assertEquals(AvalonKingdomHandler.AVALON, p.level().dimension());
            assertTrue(Math.abs(p.getX() - centerX) <= 34, "back on the 34-block floor: " + (p.getX() - centerX));
        } finally {
            AvalonKingdomHandler.releaseOwnedBy(p);
        }
    }

    @Test
    void reversedProvidenceSparesEndlessBuffsAndLiftsItsCurseFromAnEnemyInAnotherLevel() {
        ServerPlayer p = at("AvalonReversedLaw", "avalon_god_of_eternal_kingdom");
        tough(p, 0, 6);
        press(p, "avalon_god_of_eternal_kingdom", 1);
        // The outsider is spawned in the king's current level, after the press, so it starts
        // inside the kingdom. It gets resistance that never expires.
        Zombie outsider = EntityType.ZOMBIE.create(p.serverLevel());
        outsider.setPos(p.getX() + 3, p.getY(), p.getZ());
        p.serverLevel().addFreshEntity(outsider);
        outsider.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, MobEffectInstance.INFINITE_DURATION, 0));
        ResourceLocation curse = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon_reversed_strength");
        try {
            // Writes the selected law straight into the tag. Index 6 is the one the mode 2 message
            // then names as Reversed Providence.
            instance(p, "avalon_god_of_eternal_kingdom").getOrCreateTag().putInt("AvalonSelectedRoyalLaw", 6);
            press(p, "avalon_god_of_eternal_kingdom", 2);
            assertTrue(told(p, "Law of Reversed Providence is now the sole Royal Law."), p.messages.toString());
            TestGame.tick(10);
            assertTrue(outsider.getAttribute(Attributes.ATTACK_DAMAGE).hasModifier(curse));
            assertTrue(outsider.hasEffect(MobEffects.DAMAGE_RESISTANCE), "an endless buff is not cut to a tick");
            // Moves the cursed outsider back to the test level. After ten more ticks the
            // attack-damage modifier must be gone, though the outsider is no longer in the
            // kingdom's level.
            outsider.teleportTo(TestGame.LEVEL, outsider.getX(), 64, outsider.getZ(), Set.of(), 0F, 0F);
            TestGame.tick(10);
            assertFalse(outsider.getAttribute(Attributes.ATTACK_DAMAGE).hasModifier(curse), "lifted though it left the kingdom's level");
        } finally {
            AvalonKingdomHandler.releaseOwnedBy(p);
        }
    }

    // ---- pendragon holy_order (held haki) and light_ray (held beam)

    @Test
    void pendragonHolyOrderFrightensWeakerEnemiesAndCoolsDownOnRelease() {
        ServerPlayer p = at("PendragonOrder", "pendragon");
        Zombie z = zombie(p, 3, 0);
        // Holds mode 1 with a count of 20, then expects fear on the zombie 3 blocks away and a
        // cooldown of exactly 5.
        hold(p, "pendragon", 1, 20);
        assertTrue(z.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR)));
        assertEquals(5, instance(p, "pendragon").getCoolDown(1));
    }

    @Test
    void pendragonLightRayChargesASecondThenKeepsABeam() {
        ServerPlayer p = at("PendragonRay", "pendragon");
        // Calls handleSkillPress directly instead of hold, so the key stays down while the game
        // ticks. The release at the end uses the same 0.
        TestGame.skills(p).handleSkillPress(TestGame.skill("pendragon"), 0, 2);
        TestGame.tick(10);
        // BeamID stays 0 until the beam entity exists. After 10 of the 25 ticks there is still
        // none; after all 25 the id must resolve to an entity.
        assertEquals(0, instance(p, "pendragon").getOrCreateTag().getInt("BeamID"), "still charging");
        TestGame.tick(15);
        int beam = instance(p, "pendragon").getOrCreateTag().getInt("BeamID");
        assertNotNull(TestGame.LEVEL.getEntity(beam), "the beam is up");
        TestGame.skills(p).handleSkillRelease(0);
        assertTrue(instance(p, "pendragon").onCoolDown(2));
    }

    // ---- ronova (002 copy, built)

    @Test
    void chainsOfTheUnderworldPinTheTargetDownAndAMissCostsNothing() {
        ServerPlayer p = ronova("RonovaChains");
        // The first press has no target. It must show "No target." and leave mode 1 free, so a
        // miss costs nothing.
        press(p, RONOVA, 1);
        assertTrue(shown(p, "No target."));
        assertFalse(instance(p, RONOVA).onCoolDown(1));
        Zombie z = zombie(p, 0, 6);
        press(p, RONOVA, 1);
        assertTrue(instance(p, RONOVA).onCoolDown(1));
        TestGame.tick(1);
        // One tick after the chains hit, the target's vertical speed must be exactly -0.65, within
        // 1e-9.
        assertEquals(-0.65, z.getDeltaMovement().y, 1e-9, "pulled to the ground");
    }

    @Test
    void dislodgedLifeRaisesFiveStillCopiesOfTheTarget() {
        ServerPlayer p = ronova("RonovaDislodge");
        Zombie z = zombie(p, 0, 6);
        press(p, RONOVA, 2);
        // Searches 40 blocks sideways and 200 up and down around the caster. It keeps zombies
        // whose RonovaDecoy UUID is the original's, so the original itself never counts.
        List<Zombie> copies = TestGame.LEVEL.getEntitiesOfClass(Zombie.class, new AABB(p.blockPosition()).inflate(40, 200, 40),
                c -> c.getPersistentData().hasUUID("RonovaDecoy") && z.getUUID().equals(c.getPersistentData().getUUID("RonovaDecoy")));
        assertEquals(5, copies.size());
        assertTrue(copies.stream().allMatch(c -> c.isNoAi()));
        assertTrue(instance(p, RONOVA).onCoolDown(2));
        // The copies have no AI, so they are discarded here to keep them out of later tests.
        copies.forEach(c -> c.discard());
    }

    @Test
    void crimsonShotFiresAtTheAimedTargetAndShiftCyclesTheType() {
        ServerPlayer p = ronova("RonovaCrimson");
        Zombie z = tough(p, 0, 6);
        press(p, RONOVA, 3);
        // Straight after the press the target is still at full health; the damage shows up only
        // after 12 more ticks.
        assertEquals(z.getMaxHealth(), z.getHealth(), "the shot charges first");
        TestGame.tick(12);
        assertTrue(z.getHealth() < z.getMaxHealth());
        p.setShiftKeyDown(true);
        // A sneaking press cycles the shot type from 0 to 1 and shows "Crimson: Birds", instead of
        // firing.
        press(p, RONOVA, 3);
        p.setShiftKeyDown(false);
        assertEquals(1, instance(p, RONOVA).getOrCreateTag().getInt("RonovaCrimson"));
        assertTrue(shown(p, "Crimson: Birds"));
    }

    @Test
    void gateOfDeathHeldTakesTheTargetsSoulAndLeavesItsBody() {
        ServerPlayer p = ronova("RonovaGate");
        Zombie z = tough(p, 0, 6);
        // A count of 101 completes the gate. The try/finally hands the soul back through leave
        // even if an assertion fails.
        hold(p, RONOVA, 4, 101);
        try {
            assertEquals(RonovaDeadLand.WORLD, z.level().dimension());
            List<Zombie> bodies = TestGame.LEVEL.getEntitiesOfClass(Zombie.class, new AABB(p.blockPosition()).inflate(10), RonovaDeadLand::isTrueBody);
            assertEquals(1, bodies.size());
            assertTrue(instance(p, RONOVA).onCoolDown(4));
            float soul = z.getHealth();
            // The body left in the test level must refuse the hit, and the 50 damage must go to
            // the soul in the other dimension instead.
            assertFalse(bodies.get(0).hurt(p.damageSources().playerAttack(p), 50F), "the body takes no hit");
            assertTrue(z.getHealth() < soul, "the soul takes it instead");
        } finally {
            assertTrue(RonovaDeadLand.leave(z));
        }
        assertSame(TestGame.LEVEL, z.level());
    }

    @Test
    void domainOfDeathNeedsAChargedFightThenTakesItsFoesInAndCloses() {
        ServerPlayer p = ronova("RonovaDomain");
        // Before any fight, the domain is not ready. The refused press must leave mode 5 free.
        press(p, RONOVA, 5);
        assertTrue(shown(p, "The Domain of Death is not ready."));
        assertFalse(instance(p, RONOVA).onCoolDown(5));
        Zombie z = tough(p, 0, 6);
        for (int i = 0; i < 6; i++) { // a hit at least every 300 ticks charges it over 1200 ticks
            z.hurt(p.damageSources().playerAttack(p), 1F);
            // Six hits, 250 ticks apart, add up to 1500 ticks of fighting. No gap is over 300, and
            // the total is more than 1200.
            TestGame.tick(250);
        }
        z.hurt(p.damageSources().playerAttack(p), 1F);
        press(p, RONOVA, 5);
        assertEquals(RonovaDeadLand.WORLD, p.level().dimension());
        assertEquals(RonovaDeadLand.WORLD, z.level().dimension());
        assertTrue(instance(p, RONOVA).onCoolDown(5));
        // A second press inside closes the domain. After 5 ticks, both the caster and its foe must
        // be back in the test level.
        press(p, RONOVA, 5);
        TestGame.tick(5);
        assertSame(TestGame.LEVEL, p.level(), "pressed again inside: closed and sent home");
        assertSame(TestGame.LEVEL, z.level());
    }

    @Test
    void deathAbidesNoReasonExecutesAroundAfterTheFilmThenExhausts() {
        ServerPlayer p = ronova("RonovaFinality");
        Zombie near = tough(p, 0, 20);
        // The two zombies are 20 and 45 blocks ahead, on either side of the 40-block range.
        Zombie far = tough(p, 0, 45);
        press(p, RONOVA, 6);
        assertTrue(instance(p, RONOVA).onCoolDown(6));
        // While the strike is pending, pressing another mode must not fire it or start its
        // cooldown.
        press(p, RONOVA, 1);
        assertFalse(instance(p, RONOVA).onCoolDown(1), "every other mode waits for the strike");
        TestGame.tick(161);
        assertFalse(near.isAlive());
        assertTrue(far.isAlive(), "out of the 40-block range");
        assertTrue(RonovaPlayerHandler.isSuppressed(p));
        // After the strike the caster is suppressed. Both press and handleSkillToggle return
        // false.
        assertFalse(press(p, RONOVA, 1), "exhausted: every activation is refused");
        assertFalse(TestGame.skills(p).handleSkillToggle(TestGame.skill(RONOVA)));
    }
}
