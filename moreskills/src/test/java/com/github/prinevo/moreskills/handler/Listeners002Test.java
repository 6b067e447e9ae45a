/*
 * Drives the remaining listeners for the Aquilar realm walk and seals, Ronova's dead land,
 * gene-mob held casts, Ewigkeit sightings, convergence, plunder guard and domain, and the Avalon
 * branch of the Arthur runtime. Most steps post bus events by hand and tick the game. Most players
 * come from a shared spot counter with 1.0E9 energy, and `learn` fails the test if a skill was
 * already known. The Aquilar tests register a client receiver that records shift tokens from
 * server packets and answer them with `Ready` payloads, so the server-side walk can be stepped one
 * report at a time. Finally blocks release seals, stays and domains so shared players and entities
 * carry no state into later tests.
 */
package com.github.prinevo.moreskills.handler;

import static com.github.prinevo.moreskills.ability.skill.SkillTestKit.*;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.client.fx.ClientVfxPacketGate;
import com.github.prinevo.moreskills.handler.aquilar.AquilarLine;
import com.github.prinevo.moreskills.handler.aquilar.AquilarRealms;
import com.github.prinevo.moreskills.handler.ewigkeit.EwigkeitDomain;
import com.github.prinevo.moreskills.handler.ronova.RonovaDeadLand;
import com.github.prinevo.moreskills.net.msg.AquilarVfxPayload;
import dev.architectury.networking.NetworkManager;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.projectile.magic.FireBoltProjectile;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.magic.SpiritualMagics;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import org.junit.jupiter.api.Test;

/**
 * The remaining 002 listeners: AquilarLine join/logout/stop and its Ready payload, RonovaDeadLand clone/respawn/login/logout,
 * GeneEditorMobHandler leave/stopped, Ewigkeit projectile counting, convergence and plunder, ArthurRuntimeHandler's Avalon
 * branch, EwigkeitDomain tick and death. (The stand-in level fires no join/leave events, so those are posted here.)
 */
class Listeners002Test {
    /**
     * Gives each player its own 1000-block slot along x. Worked: the eleventh call (counter 10)
     * lands at x 9,710,000, and 100 calls fill the stated range.
     */
    private static final AtomicInteger SPOT = new AtomicInteger();
    private static final String LORD = "aquilar_lord_of_spacetime";
    private static final String EW = "ewigkeit";

    /** A fresh player with plenty of energy at its own spot in x 9,700,000..9,799,999, looking along +Z. */
    private static ServerPlayer player(String name) {
        ServerPlayer p = TestGame.player(name);
        p.setPos(9_700_000 + 1000 * SPOT.getAndIncrement(), 64, 0);
        energy(p, 1.0E9);
        return p;
    }

    private static ServerPlayer player(String name, String skill) {
        ServerPlayer p = player(name);
        // Overload that returns the player from above with the named skill already learned.
        learn(p, TestGame.skill(skill));
        return p;
    }

    private static ManasSkillInstance learn(LivingEntity e, ManasSkill skill) {
        assertTrue(SkillAPI.getSkillsFrom(e).learnSkill(skill), skill.toString());
        return SkillAPI.getSkillsFrom(e).getSkill(skill).orElseThrow();
    }

    /**
     * Returns NaN rather than 0 when the modifier is absent, so a test can tell a missing modifier
     * from one whose amount is 0.
     */
    private static double modifier(LivingEntity e, Holder<Attribute> attribute, String id) {
        // Modifiers are looked up by id in the tensuramoreskills namespace.
        var m = e.getAttribute(attribute).getModifier(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", id));
        return m == null ? Double.NaN : m.amount();
    }

    // ---- AquilarLine: Ready payload, join, logout, server stop

    /** The client side of Aquilar effects as 001 registers it, first handing each payload to `watch` (if any). */
    private static void aquilarClient(java.util.function.Consumer<AquilarVfxPayload> watch) {
        // Every call registers the receiver again; finally blocks call this with null to register
        // it with no watcher.
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, AquilarVfxPayload.TYPE, (AquilarVfxPayload packet, NetworkManager.PacketContext ctx) -> {
            if (watch != null) watch.accept(packet);
            // Each packet still passes through `ClientVfxPacketGate` to
            // `AquilarVfxPayload::handle`, so normal client handling runs after the watcher has
            // seen it.
            ClientVfxPacketGate.run("aquilar", packet, ctx, AquilarVfxPayload::handle);
        });
    }

    /** The tokens of the shifts (realm transits) the server announces to the player's client, as they come. */
    private static List<Integer> shiftTokens(ServerPlayer p) {
        List<Integer> tokens = new ArrayList<>();
        // Keeps only effects of kind 14 whose owner is this player's entity id, and records each
        // value as an int token in arrival order.
        aquilarClient(packet -> packet.effects().stream().filter(e -> e.kind() == 14 && e.owner() == p.getId()).forEach(e -> tokens.add((int) e.value())));
        return tokens;
    }

    @Test
    void realmWalkAloneMovesOnlyOnTheClientsReadyReports() {
        ServerPlayer p = player("AquilarReadyWalker", LORD);
        List<Integer> tokens = shiftTokens(p);
        NetworkManager.setClientPlayer(p);
        try {
            // With no target in reach, a mode 3 press starts a solo walk, and its shift packet
            // adds one token.
            press(p, LORD, 3);
            assertEquals(1, tokens.size(), "no target: the lord walks alone, and its client is told the shift");
            int token = tokens.get(0);
            TestGame.tick(20);
            assertSame(TestGame.LEVEL, p.level(), "it waits for the client to cover the screen");
            // The first report carries a token that was never issued, and the second is an arrival
            // report sent before any move; neither may move the player.
            NetworkManager.sendToServer(new AquilarVfxPayload.Ready(token + 1, 0));
            NetworkManager.sendToServer(new AquilarVfxPayload.Ready(token, 1));
            TestGame.tick(2);
            assertSame(TestGame.LEVEL, p.level(), "a foreign token or an early arrival report counts for nothing");
            // The issued token with 0 lets the move go through on the next tick.
            NetworkManager.sendToServer(new AquilarVfxPayload.Ready(token, 0));
            TestGame.tick(1);
            assertEquals(AquilarRealms.WORLD, p.level().dimension());
            // After 25 more ticks with no arrival report the walk still counts as in transit, so
            // this press issues no new token.
            TestGame.tick(25);
            press(p, LORD, 3);
            assertEquals(1, tokens.size(), "still in transit until the client reports its arrival");
            // The arrival report ends the transit, and the next press begins the way home, adding
            // a second token.
            NetworkManager.sendToServer(new AquilarVfxPayload.Ready(token, 1));
            TestGame.tick(1);
            press(p, LORD, 3);
            assertEquals(2, tokens.size(), "arrived: the next press starts the way home");
        } finally {
            aquilarClient(null);
            AquilarLine.clearOwned(p);
        }
        // After `clearOwned` in the finally block, the player is back in the overworld level.
        assertSame(TestGame.LEVEL, p.level());
    }

    @Test
    void aSilentClientsWalkIsGivenUpAfterFiveSeconds() {
        ServerPlayer p = player("AquilarSilentWalker", LORD);
        List<Integer> tokens = shiftTokens(p);
        try {
            press(p, LORD, 3);
            // 101 ticks is just over five seconds at 20 ticks a second (100 ticks), so with no
            // `Ready` reply the walk is given up.
            TestGame.tick(101);
            assertSame(TestGame.LEVEL, p.level());
            press(p, LORD, 3);
            assertEquals(2, tokens.size(), "the abandoned room is gone: a new walk starts");
        } finally {
            aquilarClient(null);
            AquilarLine.clearOwned(p);
        }
    }

    @Test
    void aReloadedCopyEndsItsSealAndLeftoverRestrictionsAreUndoneOnJoin() {
        ServerPlayer p = player("AquilarJoin", LORD);
        Zombie z = tough(p, 0, 6);
        try {
            // Mode 2 held for 25 ticks seals the zombie placed ahead of the player.
            hold(p, LORD, 2, 25);
            assertTrue(AquilarLine.locked(z));
            Zombie copy = EntityType.ZOMBIE.create(TestGame.LEVEL);
            // A new object with the sealed zombie's UUID joins the level, as a reloaded copy
            // would.
            copy.setUUID(z.getUUID());
            copy.setPos(z.getX(), z.getY(), z.getZ());
            NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(copy, TestGame.LEVEL));
            assertFalse(AquilarLine.locked(z), "the same UUID in a new object ends the seal");
            Zombie stale = tough(p, 4, 0);
            // The restriction flag, invisibility and no-AI are set by hand with no seal recorded
            // for this zombie; the join listener undoes all three.
            stale.getPersistentData().putBoolean("AquilarRestricted", true);
            stale.setInvisible(true);
            stale.setNoAi(true);
            NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(stale, TestGame.LEVEL));
            assertFalse(stale.isInvisible() || stale.isNoAi(), "a restriction nobody tracks is undone");
            assertFalse(stale.getPersistentData().contains("AquilarRestricted"));
        } finally {
            AquilarLine.clearOwned(p);
        }
    }

    @Test
    void loggingOutFreesTheSealsOfTheOwnerAndOfTheSealedPlayer() {
        ServerPlayer owner = player("AquilarLogoutOwner", LORD);
        Zombie z = tough(owner, 0, 6);
        hold(owner, LORD, 2, 25);
        assertTrue(AquilarLine.locked(z));
        // The owner's logout releases its seal and restores visibility and AI.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(owner));
        assertFalse(AquilarLine.locked(z));
        assertFalse(z.isInvisible() || z.isNoAi(), "restrictions restored");

        ServerPlayer other = player("AquilarLogoutSealer", LORD);
        ServerPlayer sealed = TestGame.player("AquilarLogoutSealed");
        sealed.setPos(other.getX(), other.getY(), other.getZ() + 6);
        try {
            hold(other, LORD, 2, 25);
            assertTrue(AquilarLine.locked(sealed));
            // Here the sealed player is the one who logs out, which also ends the seal.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(sealed));
            assertFalse(AquilarLine.locked(sealed));
        } finally {
            AquilarLine.clearOwned(other);
        }
    }

    @Test
    void serverStoppingEndsEveryTerritoryAndSeal() {
        ServerPlayer p = player("AquilarStopTerritory", LORD);
        ServerPlayer q = player("AquilarStopSeal", LORD);
        Zombie foe = tough(p, 0, 6);
        Zombie sealed = tough(q, 0, 6);
        try {
            // Mode 1 on p opens a territory, and mode 2 held on q seals q's zombie, so both kinds
            // of state exist when the stop event arrives.
            press(p, LORD, 1);
            hold(q, LORD, 2, 25);
            assertTrue(AquilarLine.inTerritory(foe) && AquilarLine.locked(sealed));
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent(TestGame.SERVER));
            assertFalse(AquilarLine.inTerritory(foe) || AquilarLine.inTerritory(p));
            assertFalse(AquilarLine.locked(sealed));
            assertFalse(sealed.isNoAi());
        } finally {
            AquilarLine.clearOwned(p);
            AquilarLine.clearOwned(q);
        }
    }

    // ---- RonovaDeadLand: clone, respawn, login, logout

    /** The player the server makes when `dead` respawns: same profile, the old object leaves. */
    private static ServerPlayer respawned(ServerPlayer dead) {
        // Follows the server's respawn steps: the old player leaves the player list and is
        // discarded, and a new `ServerPlayer` with the same `GameProfile` and position joins.
        TestGame.SERVER.getPlayerList().remove(dead);
        dead.discard();
        ServerPlayer fresh = new ServerPlayer(TestGame.SERVER, TestGame.LEVEL, dead.getGameProfile());
        fresh.setPos(dead.getX(), dead.getY(), dead.getZ());
        TestGame.SERVER.getPlayerList().addPlayer(fresh);
        return fresh;
    }

    private static int diamonds(ServerPlayer p) {
        // Sums diamond counts over all main inventory stacks, so split stacks are counted in full.
        return p.getInventory().items.stream().filter(s -> s.is(Items.DIAMOND)).mapToInt(ItemStack::getCount).sum();
    }

    /** A player marked to come back in the owner's dead land, then killed. */
    private static ServerPlayer slainForTheLand(String name) {
        ServerPlayer owner = player(name + "Owner");
        ServerPlayer victim = player(name);
        victim.getInventory().add(new ItemStack(Items.DIAMOND, 3));
        // The victim is marked before it dies; 1.0E6 damage kills through any normal health.
        RonovaDeadLand.markForDomainRespawn(victim, owner);
        victim.hurt(TestGame.LEVEL.damageSources().generic(), 1.0E6F);
        assertFalse(victim.isAlive());
        return victim;
    }

    @Test
    void aDomainDeathRespawnsThePlayerInTheDeadLandWithItsItemsOnce() {
        ServerPlayer victim = slainForTheLand("RonovaLandRespawn");
        ServerPlayer reborn = respawned(victim);
        try {
            // `Clone` carries the new and the old player, with true marking a death; the three
            // diamonds come back with it.
            NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(reborn, victim, true));
            assertEquals(3, diamonds(reborn), "the items come back with the clone");
            ServerPlayer twice = new ServerPlayer(TestGame.SERVER, TestGame.LEVEL, victim.getGameProfile());
            // A second clone from the same dead player gets nothing, showing that the stored items
            // were used up.
            NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(twice, victim, true));
            assertEquals(0, diamonds(twice), "restored once only");
            // A respawn that is not a return from the End sends the player into the dead land.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(reborn, false));
            assertEquals(RonovaDeadLand.WORLD, reborn.level().dimension());
        } finally {
            RonovaDeadLand.leave(reborn);
        }
        // `leave` in the finally block has brought the player back to the overworld level.
        assertSame(TestGame.LEVEL, reborn.level());
    }

    @Test
    void aRestoredPlayerWhoNeverEnteredIsSentInAtLoginAndStaysThereOverLogout() {
        ServerPlayer victim = slainForTheLand("RonovaLandLogin");
        ServerPlayer reborn = respawned(victim);
        try {
            NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(reborn, victim, true));
            // The clone alone does not move the player; the login event does.
            assertSame(TestGame.LEVEL, reborn.level());
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(reborn));
            assertEquals(RonovaDeadLand.WORLD, reborn.level().dimension());
            // A logout does not pull the player back out.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(reborn));
            assertEquals(RonovaDeadLand.WORLD, reborn.level().dimension(), "a return after death outlasts the logout");
        } finally {
            RonovaDeadLand.leave(reborn);
        }
    }

    @Test
    void aGateOwnerLoggingOutFreesItsCaptive() {
        ServerPlayer p = player("RonovaGateLogout", "ronova");
        Zombie z = tough(p, 0, 6);
        try {
            assertTrue(RonovaDeadLand.beginGate(p, z));
            assertEquals(RonovaDeadLand.WORLD, z.level().dimension());
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
            assertSame(TestGame.LEVEL, z.level());
            // The owner's logout has already ended the stay, so `leave` reports false.
            assertFalse(RonovaDeadLand.leave(z), "no stay is left");
        } finally {
            RonovaDeadLand.leave(z);
            TestGame.skills(p).forgetSkill(TestGame.skill("ronova"));
        }
    }

    @Test
    void aGateCaptiveDiscardedInTheRealmTakesItsBodyWithIt() {
        ServerPlayer p = player("RonovaGateDiscard", "ronova");
        Zombie z = tough(p, 0, 6);
        try {
            assertTrue(RonovaDeadLand.beginGate(p, z));
            LivingEntity body = RonovaDeadLand.trueBody(z);
            assertNotNull(body);
            // Discarding the captive also ends its frozen body.
            z.discard();
            assertFalse(body.isAlive(), "the stay and its frozen body go with the captive");
        } finally {
            TestGame.skills(p).forgetSkill(TestGame.skill("ronova"));
        }
    }

    // ---- GeneEditorMobHandler (002): leaving the level, server stopped

    /** A gene mob with Pendragon holding its haki (mode 1) on a player. */
    private static Zombie holdingGeneMob(String name) {
        ServerPlayer p = player(name);
        p.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000_000);
        p.setHealth(1_000_000F);
        Zombie mob = tough(p, 0, 4);
        // Gene data that lists pendragon, with 100000 for the next two numeric values and 0 for
        // the last two.
        GeneEditorMobHandler.addInjectedData(mob, List.of(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "pendragon")), 100000, 100000, 0, 0);
        mob.setTarget(p);
        // Waits up to 200 ticks for the mob, now targeting the player, to hold pendragon mode 1;
        // three more ticks confirm that it is still held.
        for (int i = 0; i < 200 && !GeneEditorMobHandler.isHolding(mob, TestGame.skill("pendragon"), 1); i++) TestGame.tick(1);
        TestGame.tick(3);
        assertTrue(GeneEditorMobHandler.isHolding(mob, TestGame.skill("pendragon"), 1));
        // A cooldown of 0 on mode 1 shows that the cast is held and not yet released.
        assertEquals(0, instance(mob, "pendragon").getCoolDown(1));
        return mob;
    }

    @Test
    void aGeneMobLeavingItsLevelHasItsHeldCastReleasedOnTheNextTick() {
        Zombie mob = holdingGeneMob("GeneLeave");
        // The mob is discarded and the leave event is posted by hand; the release is deferred to
        // the next tick.
        mob.discard();
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(mob, TestGame.LEVEL));
        TestGame.tick(1);
        // A cooldown of 5 on mode 1 shows that the held cast was released normally.
        assertEquals(5, instance(mob, "pendragon").getCoolDown(1), "the haki was released: its cooldown runs");
        assertFalse(GeneEditorMobHandler.isHolding(mob, TestGame.skill("pendragon")));
    }

    @Test
    void serverStoppedReleasesTheHeldCastsOfEveryGeneMob() {
        Zombie mob = holdingGeneMob("GeneStopped");
        // The stopped event releases the cast at once, with no tick in between.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(TestGame.SERVER));
        assertEquals(5, instance(mob, "pendragon").getCoolDown(1));
        assertFalse(GeneEditorMobHandler.isHolding(mob, TestGame.skill("pendragon")));
        mob.discard();
    }

    // ---- Ewigkeit: spell projectiles, convergence, plunder

    /** A slotted Ewigkeit owner, in the archivist form or switched to the mirror form. */
    private static ServerPlayer ewigkeit(String name, boolean mirror) {
        ServerPlayer p = player(name, EW);
        IAbility ability = TensuraStorages.getAbilityFrom(p);
        // Puts Ewigkeit in slot 0 of the active preset so presses reach it; for the mirror form, a
        // mode 0 press then switches forms.
        ability.setAbilitySlot(ability.getActivePreset(), 0, TestGame.skill(EW), 0);
        if (mirror) press(p, EW, 0);
        return p;
    }

    private static void fireBolt(LivingEntity caster, ManasSkillInstance spell) {
        FireBoltProjectile bolt = new FireBoltProjectile(TestGame.LEVEL, caster);
        // The bolt is tied to the caster's spell instance, so its sighting can be keyed by the
        // spell's id.
        bolt.setSkill(spell);
        TestGame.LEVEL.addFreshEntity(bolt);
        // The join event is posted by hand after the bolt is added, and that event is what the
        // sighting counter listens to.
        NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(bolt, TestGame.LEVEL));
    }

    @Test
    void spellProjectilesNearAnArchivistCountOncePerCastUntilTheSpellIsLearned() {
        ServerPlayer owner = ewigkeit("EwigWatcher", false);
        press(owner, EW, 8);
        ServerPlayer caster = player("EwigBoltCaster");
        caster.setPos(owner.getX() + 3, owner.getY(), owner.getZ());
        ManasSkillInstance spell = learn(caster, SpiritualMagics.FIRE_BOLT.get());
        ManasSkillInstance ew = instance(owner, EW);
        // Sightings are counted under "Observed", keyed by skill id plus "/0".
        String key = spell.getSkillId() + "/0";
        fireBolt(caster, spell);
        fireBolt(caster, spell);
        assertEquals(1, ew.getOrCreateTag().getCompound("Observed").getInt(key), "two bolts of one cast are one sighting");
        // A tick between bolts makes the next bolt a new cast: the count reaches 2, the spell is
        // still not learned, and the third cast adds it as a sub-instance.
        TestGame.tick(1);
        fireBolt(caster, spell);
        assertEquals(2, ew.getOrCreateTag().getCompound("Observed").getInt(key));
        assertFalse(ew.getSubInstances().containsKey(spell.getSkill()));
        TestGame.tick(1);
        fireBolt(caster, spell);
        assertTrue(ew.getSubInstances().containsKey(spell.getSkill()), "the third sighting learns it");
    }

    /**
     * Returns the health lost to a 10-point Tensura lightning hit sourced to the player;
     * `physicalHit` does the same for a player attack.
     */
    private static float magicHit(Zombie z, ServerPlayer by) {
        float before = z.getHealth();
        z.hurt(TensuraDamageTypes.getEntityDamageSource(TestGame.LEVEL, TensuraDamageTypes.LIGHTNING, by), 10F);
        return before - z.getHealth();
    }

    private static float physicalHit(Zombie z, ServerPlayer by) {
        float before = z.getHealth();
        z.hurt(TestGame.LEVEL.damageSources().playerAttack(by), 10F);
        return before - z.getHealth();
    }

    @Test
    void convergenceDoublesTheOwnersMagicDamage() {
        ServerPlayer p = ewigkeit("EwigConvergence", true);
        // Baselines are taken on new mobs 40 and 50 blocks along x, before convergence, so earlier
        // damage cannot skew the readings.
        float plain = magicHit(tough(p, 40, 0), p);
        float physical = physicalHit(tough(p, 50, 0), p);
        assertTrue(plain > 0 && physical > 0);
        tough(p, 0, 5);
        // A mob is placed five blocks ahead, then mode 6 is held for 21 ticks; convergence is
        // confirmed by its chat message.
        hold(p, EW, 6, 21);
        assertTrue(p.messages.stream().anyMatch(m -> m.getString().equals("Convergence!")), p.messages.toString());
        // Worked: with a bonus of 1.0, magic damage is (1 + 1.0) × plain, so a new mob at -40
        // takes twice the baseline, within 1%.
        assertEquals(2 * plain, magicHit(tough(p, -40, 0), p), plain * 0.01, "1 + convergenceBonus (1.0)");
        assertEquals(physical, physicalHit(tough(p, -50, 0), p), physical * 0.01, "only magic converges");
    }

    @Test
    void ewigkeitCanNotBeStolenFromAConcealedMirrorWithAGolem() {
        ServerPlayer p = ewigkeit("EwigUnstealable", true);
        ServerPlayer thief = player("EwigThief");
        // Toggling the skill and pressing mode 3 set up the concealed mirror with its golem.
        assertTrue(TestGame.skills(p).handleSkillToggle(TestGame.skill(EW)));
        press(p, EW, 3);
        // `isFalse` on the plunder result means the theft is refused; stealing green_thumb instead
        // is not refused.
        assertTrue(TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(p, thief, true, Changeable.of(TestGame.skill(EW))).isFalse());
        assertFalse(TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(p, thief, true, Changeable.of(TestGame.skill("green_thumb"))).isFalse(),
                "only Ewigkeit itself is guarded");
        // A shift-press of mode 3 removes the golem, after which the plunder goes through.
        p.setShiftKeyDown(true);
        press(p, EW, 3);
        p.setShiftKeyDown(false);
        assertFalse(TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(p, thief, true, Changeable.of(TestGame.skill(EW))).isFalse(),
                "the golem is gone: no guard");
    }

    // ---- ArthurRuntimeHandler: the Avalon branch

    @Test
    void avalonTakesOverTheRoyalPassivesAndItsToggleGivesEndurance() {
        ServerPlayer p = player("AvalonRuntime", "arthur_once_and_future_king");
        ManasSkillInstance avalon = learn(p, TestGame.skill("avalon_god_of_eternal_kingdom"));
        // The iron sword in hand is what the 24-point sword damage modifier below applies to.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        TestGame.tick(20);
        assertEquals(1, modifier(p, TensuraAttributes.LAW_DEGRADATION, "avalon_authority_law"), 1e-9);
        // NaN means there is no Arthur dodge modifier at all: Avalon's set replaces Arthur's
        // instead of adding to it.
        assertTrue(Double.isNaN(modifier(p, TensuraAttributes.DODGE_NEGATE_CHANCE, "arthur_authority_dodge")), "Arthur's set is not stacked on top");
        assertEquals(24, modifier(p, Attributes.ATTACK_DAMAGE, "avalon_sword_damage"), 1e-9);
        avalon.setToggled(true);
        TestGame.tick(10);
        // After 10 toggled ticks, Avalon adds a 100 projectile-dodge modifier; 20 ticks after
        // toggling off, it is gone.
        assertEquals(100, modifier(p, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, "avalon_endurance_projectile"), 1e-9);
        avalon.setToggled(false);
        TestGame.tick(20);
        assertTrue(Double.isNaN(modifier(p, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, "avalon_endurance_projectile")));
    }

    // ---- EwigkeitDomain: tick and death listeners

    private static Set<UUID> domainReturns() {
        // Reads the overworld's ewigkeit_returns saved data, serializes it, and collects the
        // Entity UUID of each compound (tag type 10) in its Returns list.
        var data = TestGame.SERVER.overworld().getDataStorage().get(null, "ewigkeit_returns");
        Set<UUID> ids = new HashSet<>();
        for (Tag t : data.save(new CompoundTag(), null).getList("Returns", 10)) ids.add(((CompoundTag) t).getUUID("Entity"));
        return ids;
    }

    private static ServerPlayer domainOwner(String name) {
        ServerPlayer p = ewigkeit(name, false);
        // Bloom is set to 100 before any domain press.
        instance(p, EW).getOrCreateTag().putDouble("Bloom", 100);
        return p;
    }

    @Test
    void theDomainTakesItsGuestsInKeepsThemInsideForgetsTheDeadAndSendsTheRestHome() {
        ServerPlayer p = domainOwner("EwigDomainTick");
        Vec3 origin = p.position();
        Zombie guest = tough(p, 3, 0);
        Zombie doomed = tough(p, -3, 0);
        press(p, EW, 6);
        // Sixty ticks after the mode 6 press, the owner and the mobs nearby are checked inside the
        // domain dimension.
        TestGame.tick(60);
        try {
            assertEquals(EwigkeitDomain.WORLD, p.level().dimension());
            assertEquals(EwigkeitDomain.WORLD, guest.level().dimension(), "an entity in the radius comes along");
            // The guest is moved 40 blocks out; one tick later its horizontal distance, computed
            // by `hypot` over x and z, must be under 16 blocks again.
            guest.teleportTo(guest.getX() + 40, guest.getY(), guest.getZ());
            TestGame.tick(1);
            assertTrue(Math.hypot(guest.getX() - p.getX(), guest.getZ() - p.getZ()) < 16, "pulled back inside the radius");
            // Both mobs have a recorded way back while the domain stands.
            assertTrue(domainReturns().containsAll(List.of(guest.getUUID(), doomed.getUUID())));
            doomed.hurt(TestGame.LEVEL.damageSources().generic(), 1.0E6F);
            assertFalse(domainReturns().contains(doomed.getUUID()), "a dead mob's way back is dropped");
            // A shift-press of mode 6 closes the domain; within 30 ticks the owner and the guest
            // are home, the guest within one block of origin.x + 3 and its record cleared.
            p.setShiftKeyDown(true);
            press(p, EW, 6);
            p.setShiftKeyDown(false);
            TestGame.tick(30);
            assertSame(TestGame.LEVEL, p.level(), "shift-pressed: closed and everyone sent home");
            assertSame(TestGame.LEVEL, guest.level());
            assertEquals(origin.x + 3, guest.getX(), 1.0);
            assertFalse(domainReturns().contains(guest.getUUID()));
        } finally {
            // `close` runs in the finally block in case an assertion stopped the test inside the
            // domain.
            EwigkeitDomain.close(p);
        }
    }

    @Test
    void aPendingDomainAbortsWhenItsOwnerWandersOffAndAStrandedPlayerIsSentToSpawn() {
        ServerPlayer p = domainOwner("EwigDomainRunaway");
        press(p, EW, 6);
        // Right after the press the domain is only pending, not yet open.
        assertTrue(EwigkeitDomain.pending(p));
        // Moving 20 blocks away aborts it on the next tick, and 80 further ticks confirm that it
        // never opens.
        p.setPos(p.getX() + 20, p.getY(), p.getZ());
        TestGame.tick(1);
        assertFalse(EwigkeitDomain.pending(p));
        TestGame.tick(80);
        assertSame(TestGame.LEVEL, p.level());

        ServerPlayer lost = player("EwigStranded");
        // Sent straight into the domain dimension at (5, 80, 5) with no recorded way back.
        lost.changeDimension(new DimensionTransition(TestGame.SERVER.getLevel(EwigkeitDomain.WORLD), new Vec3(5, 80, 5), Vec3.ZERO, 0F, 0F, DimensionTransition.DO_NOTHING));
        assertEquals(EwigkeitDomain.WORLD, lost.level().dimension());
        TestGame.tick(20);
        assertSame(TestGame.LEVEL, lost.level(), "no way back recorded: sent to the overworld spawn");
        // Moved from the spawn where it landed to the last slot of this class's x range.
        lost.setPos(9_799_000, 64, 0);
    }
}
