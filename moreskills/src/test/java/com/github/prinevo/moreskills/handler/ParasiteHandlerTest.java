/*
 * Drives ParasiteHandler through direct bond calls, game ticks, damage and events posted on the
 * NeoForge bus. Each test then checks the outcome through ParasiteData, the host's skills and the
 * player's race. A bond puts the Symbiote skill on the host, and after a tick the bonded player
 * spectates through the host's camera. Host death, respawn cloning, login/logout and queued host
 * cleanup each change this state. The fire-multiplier test restores the global config in finally.
 */
package com.github.prinevo.moreskills.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.registry.race.MoreskillsRaces;
import com.github.prinevo.moreskills.registry.skill.AllSkills;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** ParasiteHandler: LevelTick (camera lock), damage, death, clone, login/logout, EntityJoin. */
class ParasiteHandlerTest {
    /**
     * Presence of the Symbiote skill instance marks an entity as carrying a bond's skill.
     */
    private static boolean hasSymbiote(LivingEntity e) {
        return SkillAPI.getSkillsFrom(e).getSkill(AllSkills.SYMBIOTE.get()).isPresent();
    }

    private static boolean parasiteRace(LivingEntity e) {
        // An entity with no race yields false rather than throwing.
        return RaceAPI.getRaceFrom(e).getRace().map(r -> r.getRace() == MoreskillsRaces.PARASITE.get()).orElse(false);
    }

    @Test
    void bondedParasiteRidesTheHostsViewAndAnNpcHostsDeathEndsTheBond() {
        ServerPlayer p = TestGame.player("ParasiteRider");
        Zombie host = CombatHandlersTest.zombie();
        // The second bond attempt uses a fresh zombie and must fail while the first bond stands.
        assertTrue(ParasiteHandler.bond(p, host, ParasiteHandler.PLAN_MERGER));
        assertTrue(hasSymbiote(host));
        assertFalse(ParasiteHandler.bond(p, CombatHandlersTest.zombie(), ParasiteHandler.PLAN_MERGER), "one bond at a time");
        // Spectator mode and camera switching are expected only after one game tick, not from
        // bond() itself.
        TestGame.tick(1);
        assertTrue(p.isSpectator());
        assertSame(host, p.getCamera());

        // Killing the NPC host should end the bond, forbid that host's UUID for this player, take
        // the player out of spectator mode and send the exact chat line checked below.
        host.hurt(TestGame.LEVEL.damageSources().generic(), 10000F);
        assertFalse(ParasiteData.hasBond(p));
        assertTrue(ParasiteData.isForbidden(p, host.getUUID()));
        assertFalse(p.isSpectator());
        assertEquals("Your NPC host died and the bond ended.", p.messages.getLast().getString());
    }

    @Test
    void parasiteRaceTakesMultipliedFireDamage() {
        var multiplier = MoreSkillsConfigs.GRAND.parasite.fireSoundDamageMultiplier;
        double old = multiplier.get();
        // With 2.5, a 2-point fire hit should cost 5 health while a 2-point generic hit still
        // costs 2.
        multiplier.set(2.5D);
        try {
            burns();
        } finally {
            multiplier.set(old);
        }
    }

    private static void burns() {
        ServerPlayer parasite = TestGame.player("ParasiteBurnt");
        ParasiteHandler.setParasiteRace(parasite);
        assertTrue(parasiteRace(parasite));
        parasite.setHealth(parasite.getMaxHealth());
        float before = parasite.getHealth();
        parasite.hurt(TestGame.LEVEL.damageSources().inFire(), 2F);
        float fire = before - parasite.getHealth();
        // Clears invulnerability frames left by the fire hit; otherwise the generic hit would be
        // reduced or ignored and the plain-damage comparison would fail.
        parasite.invulnerableTime = 0;
        before = parasite.getHealth();
        parasite.hurt(TestGame.LEVEL.damageSources().generic(), 2F);
        float plain = before - parasite.getHealth();
        assertEquals(2F, plain, 0.01F);
        assertEquals(5F, fire, 0.01F);
    }

    @Test
    void cloneKeepsTheBondAndWaitsBeforeReattaching() {
        ServerPlayer p = TestGame.player("ParasiteClone");
        Zombie host = CombatHandlersTest.zombie();
        assertTrue(ParasiteHandler.bond(p, host, ParasiteHandler.PLAN_MERGER));
        // A second player with the same name plays the respawned copy; the Clone event is posted
        // with wasDeath true.
        ServerPlayer respawned = TestGame.player("ParasiteClone");
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, p, true));
        assertTrue(ParasiteData.isParasite(respawned));
        assertEquals(host.getUUID(), ParasiteData.getHost(respawned));
        assertTrue(parasiteRace(respawned));
        // The copy keeps host and race and waits 40 ticks from now before reattaching, outside
        // spectator mode.
        assertEquals(TestGame.LEVEL.getGameTime() + 40L, ParasiteData.getReattachAfter(respawned));
        assertFalse(respawned.isSpectator());
    }

    @Test
    void loginGivesTheRaceAndLogoutLeavesTheBondedParasiteSpectating() {
        ServerPlayer owner = TestGame.player("ParasiteSkillOwner");
        try {
            assertTrue(TestGame.skills(owner).learnSkill(AllSkills.PARASITE.get()));
            // Starting as Bloodfiend shows that login itself replaces the race with Parasite for a
            // holder of the Parasite skill.
            RaceAPI.getRaceFrom(owner).setRace(MoreskillsRaces.BLOODFIEND.get(), false);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(owner));
            assertTrue(parasiteRace(owner));
        } finally {
            TestGame.skills(owner).forgetSkill(AllSkills.PARASITE.get());
        }

        ServerPlayer p = TestGame.player("ParasiteLogout");
        Zombie host = CombatHandlersTest.zombie();
        assertTrue(ParasiteHandler.bond(p, host, ParasiteHandler.PLAN_MERGER));
        // Logout leaves the bonded player spectating with the camera back on itself.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        assertTrue(p.isSpectator());
        assertSame(p, p.getCamera());
        // Logging back in takes the player out of spectator, sets a 20-tick reattach delay and
        // keeps the bond.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        assertFalse(p.isSpectator(), "login returns the parasite to its own body for a moment");
        assertEquals(TestGame.LEVEL.getGameTime() + 20L, ParasiteData.getReattachAfter(p));
        assertTrue(ParasiteData.isParasite(p), "the bond outlives the session");
    }

    @Test
    void queuedHostCleanupRunsWhenTheHostJoins() {
        ServerPlayer p = TestGame.player("ParasiteAway");
        Zombie host = CombatHandlersTest.zombie();
        Zombie other = CombatHandlersTest.zombie();
        assertTrue(ParasiteHandler.bond(p, host, ParasiteHandler.PLAN_MERGER));
        // Queues cleanup for the host; a join event for a different zombie must leave the host
        // bonded, and only the host's own join clears its host state and Symbiote.
        ParasiteServerData.get(TestGame.SERVER).queueHostCleanup(host.getUUID(), p.getUUID());
        NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(other, TestGame.LEVEL));
        assertTrue(ParasiteData.isHost(host), "only the queued host is cleaned");
        NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(host, TestGame.LEVEL));
        assertFalse(ParasiteData.isHost(host));
        assertFalse(hasSymbiote(host));
    }
}
