/*
 * Drives event handlers that no other test reaches and asserts on what they leave behind:
 * persistent data, health, scoreboard teams, player levels, attribute values and projectile flags.
 * Each test builds fixtures in the shared TestGame level through the zombie, player, minion, shot
 * and intoLimbo helpers, then posts an event on the NeoForge bus or calls a Tensura or ManasCore
 * event invoker directly. Every call to x() gives a test its own column 200 blocks wide, so
 * entities left behind by one test stay out of reach of the next. The before and after hooks save
 * the block-infection switch, force it on, and restore it afterwards. Tests that grant skills,
 * seal players or set limbo state undo it in finally blocks, because TestGame.LEVEL is static and
 * outlives each test.
 */
package com.github.prinevo.moreskills.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.ability.skill.magic.spiritual.IncendiaryTrapTicker;
import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.handler.aquilar.AquilarRealms;
import com.github.prinevo.moreskills.handler.asmoday.AsmodayPrisonRealmManager;
import com.github.prinevo.moreskills.handler.michael.MichaelSegvaSealing;
import com.github.prinevo.moreskills.limbo.IWantLimboData;
import com.github.prinevo.moreskills.limbo.IWantLimboRoom;
import com.github.prinevo.moreskills.registry.TenaddexItems;
import com.github.prinevo.moreskills.registry.block.ModBlocks;
import com.github.prinevo.moreskills.registry.race.MoreskillsRaces;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.*;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.*;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.*;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Handler events no other test drives; all in x 9,500,000..9,599,999. */
class MoreHandlerJobsTest {
    /**
     * Key of the compound in an entity's persistent data that holds ecology state; these tests
     * write and read its "Converted", "Corruption" and "CorruptionTime" entries.
     */
    private static final String ECOLOGY = "tensuramoreskills:black_blood_ecology";
    /**
     * Static and never reset, so the count runs on across every test in the class, and within a
     * run no two x() calls return the same column.
     */
    private static int slot = 0;

    /**
     * Returns 9,500,000 + 200 × slot and then advances slot: the first call gives 9,500,000, the
     * second 9,500,200, and the 500th gives 9,599,800.
     */
    private static double x() {
        return 9_500_000 + 200.0 * slot++;
    }

    /**
     * Sets the base max health before the health, because setHealth clamps to the current maximum;
     * a 100F zombie would otherwise be capped at the zombie default. The zombie always stands at y
     * 64.
     */
    private static Zombie zombie(double x, double z, float health) {
        Zombie zombie = EntityType.ZOMBIE.create(TestGame.LEVEL);
        zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
        zombie.setHealth(health);
        zombie.setPos(x, 64, z);
        TestGame.LEVEL.addFreshEntity(zombie);
        return zombie;
    }

    /**
     * Gets the named test player from TestGame and moves it to y 64 at the given x and z.
     */
    private static ServerPlayer player(String name, double x, double z) {
        ServerPlayer p = TestGame.player(name);
        p.setPos(x, 64, z);
        return p;
    }

    /** A Black Blood ecology minion, as conversion leaves it: the Converted mark and the bb_minions team. */
    private static Zombie minion(double x, double z) {
        // The 40F health is what the first ecology test checks: hits from the blood faction leave
        // it at 40, and a stranger's 10F hit brings it to 30.
        Zombie m = zombie(x, z, 40F);
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Converted", true);
        m.getPersistentData().put(ECOLOGY, tag);
        var board = TestGame.LEVEL.getScoreboard();
        // The team is created only when the scoreboard lacks it, so the first minion of a run
        // creates it and later minions join the same team.
        if (board.getPlayerTeam("bb_minions") == null) board.addPlayerTeam("bb_minions");
        board.addPlayerToTeam(m.getScoreboardName(), board.getPlayerTeam("bb_minions"));
        return m;
    }

    /**
     * Static handle on the block-infection switch. The hooks below read and write it around each
     * test.
     */
    private static final ModConfigSpec.BooleanValue INFECTION = MoreskillsRaceConfig.get().BlackCommunion.blockInfectionEnabled;
    /**
     * The switch value seen before the current test, kept so it can be put back afterwards.
     */
    private boolean infection;

    @BeforeEach
    void infectionOn() {
        // Reads the switch before forcing it on, so the after-each hook can restore whatever the
        // environment had.
        infection = INFECTION.get();
        INFECTION.set(true); // the ecology runs only with every Black Blood switch on
    }

    @AfterEach
    void infectionBack() {
        // Runs even when a test fails, and also undoes the mid-test switch-off in the first
        // ecology test.
        INFECTION.set(infection);
    }

    // ---- BlackBloodEcologyHandler

    @Test
    void ecologyMinionHitsCorruptMobsAndBloodFactionCannotHurtMinions() {
        double x = x();
        Zombie minion = minion(x, 0);
        Zombie prey = zombie(x + 2, 0, 100F);
        // A 5F mob attack from the minion on a 100F zombie should leave a Corruption count of 1
        // under the ecology key.
        prey.hurt(TestGame.LEVEL.damageSources().mobAttack(minion), 5F);
        assertEquals(1, prey.getPersistentData().getCompound(ECOLOGY).getInt("Corruption"), "a minion's hit marks its prey");
        ServerPlayer fiend = player("EcologyFiend", x, 2);
        // Giving the player the BLOODFIEND race is what puts its attacks in the blood faction, so
        // the 10F hit that follows must leave the minion at 40.
        RaceAPI.getRaceFrom(fiend).setRace(MoreskillsRaces.BLOODFIEND.get(), false);
        minion.hurt(TestGame.LEVEL.damageSources().playerAttack(fiend), 10F);
        assertEquals(40F, minion.getHealth(), "the blood faction can't hurt its minions");
        // A player without that race lands the same 10F hit, taking the minion from 40 to 30.
        minion.hurt(TestGame.LEVEL.damageSources().playerAttack(player("EcologyStranger", x, 3)), 10F);
        assertEquals(30F, minion.getHealth(), "others can");

        // Turned off here to check the disabled path; the after-each hook puts it back.
        INFECTION.set(false);
        Zombie other = zombie(x + 4, 0, 100F);
        other.hurt(TestGame.LEVEL.damageSources().mobAttack(minion), 5F);
        assertEquals(100F, other.getHealth(), "switched off, a minion's hits do nothing");
        // While the switch is off, the hit leaves no ecology compound at all.
        assertFalse(other.getPersistentData().contains(ECOLOGY));
    }

    @Test
    void ecologyMinionKillFeedsTheAltarAndItsDeathLeavesTheTeam() {
        double x = x();
        // The altar sits at z 10 in the same column, ten blocks from the minion at z 0.
        BlockPos altar = new BlockPos((int) x, 64, 10);
        TestGame.LEVEL.setBlock(altar, ModBlocks.BLOOD_ALTAR.get().defaultBlockState(), 3);
        BlackBloodDomainData domain = BlackBloodDomainData.get(TestGame.LEVEL);
        // Records the altar in the level's domain data under a random owner UUID. A block alone is
        // not enough.
        domain.addAltar(altar, UUID.randomUUID());
        try {
            Zombie minion = minion(x, 0);
            // 1000F against a 20F zombie is a certain kill by the minion, and that kill should add
            // blood fuel to the altar.
            zombie(x + 1, 0, 20F).hurt(TestGame.LEVEL.damageSources().mobAttack(minion), 1000F);
            assertTrue(domain.getAltar(altar).fuelBlood() > 0, "the kill's blood goes to the nearest altar");
            var board = TestGame.LEVEL.getScoreboard();
            assertSame(board.getPlayerTeam("bb_minions"), board.getPlayersTeam(minion.getScoreboardName()));
            // Generic 1000F damage kills the minion itself, and its death must remove it from
            // bb_minions.
            minion.hurt(TestGame.LEVEL.damageSources().generic(), 1000F);
            assertNull(board.getPlayersTeam(minion.getScoreboardName()), "dead minions leave bb_minions");
        } finally {
            // The altar block is cleared first, so that removeMissingAltars finds no altar block
            // at that position and drops the record.
            TestGame.LEVEL.setBlock(altar, Blocks.AIR.defaultBlockState(), 3);
            domain.removeMissingAltars(TestGame.LEVEL, ModBlocks.BLOOD_ALTAR.get());
        }
    }

    @Test
    void ecologyCorruptionFadesOnceItsWindowHasPassed() {
        double x = x();
        Zombie stale = zombie(x, 0, 20F);
        Zombie fresh = zombie(x + 3, 0, 20F);
        for (Zombie z : List.of(stale, fresh)) {
            CompoundTag tag = new CompoundTag();
            tag.putInt("Corruption", 2);
            // The stale zombie's timestamp is 100,000 ticks in the past. The fresh one's is one
            // tick in the future, so it is still inside the window when the ticks below run.
            tag.putLong("CorruptionTime", z == stale ? TestGame.LEVEL.getGameTime() - 100_000 : TestGame.LEVEL.getGameTime() + 1);
            z.getPersistentData().put(ECOLOGY, tag);
        }
        // Ten ticks give both zombies entity ticks, which is where the handler checks the
        // corruption window.
        TestGame.tick(10);
        assertFalse(stale.getPersistentData().contains(ECOLOGY), "stale corruption is wiped on the mob's tick");
        assertEquals(2, fresh.getPersistentData().getCompound(ECOLOGY).getInt("Corruption"), "recent corruption stays (no nest to convert)");
    }

    // ---- AbhothPlagueHandler (EntityTick plague films)

    @Test
    void plagueFilmInfectsWhoStandsOnItUntilItExpires() {
        double x = x();
        ServerPlayer owner = player("FilmOwner", x, 20);
        // At x + 0.5, z 0.5 the victim stands centred over the film block at (x, 64, 0). The
        // zombie named later stands the same way over the second film 50 blocks on.
        Zombie victim = zombie(x + 0.5, 0.5, 1000F);
        Zombie later = zombie(x + 50.5, 0.5, 1000F);
        long now = TestGame.LEVEL.getGameTime();
        // This film expires 30 ticks from now, which outlasts the 25 ticks run below. The next
        // film expired one tick ago, so it must infect no one.
        AbhothPlagueHandler.placeFilm(owner, new BlockPos((int) x, 64, 0), now + 30);
        AbhothPlagueHandler.placeFilm(owner, new BlockPos((int) x + 50, 64, 0), now - 1);
        TestGame.tick(25);
        assertTrue(victim.getPersistentData().getCompound("tms_abhoth_plague").contains(owner.getUUID().toString()), "infected by the film");
        assertTrue(victim.getHealth() < 1000F, "and the plague hurts");
        assertFalse(later.getPersistentData().contains("tms_abhoth_plague"), "an expired film infects no one");
        // The owner stands at z 20, away from both films. The check shows it carries no plague
        // entry of its own.
        assertFalse(owner.getPersistentData().contains("tms_abhoth_plague"), "nor its owner");
        // Both 1000F zombies are removed so they don't linger in the shared level.
        victim.discard();
        later.discard();
    }

    // ---- IWantToBeJustLikeYouHandler (limbo room: PlayerTick, Break, Explosion, Clone)

    private static ServerPlayer intoLimbo(String name) {
        ServerPlayer p = TestGame.player(name);
        assertTrue(TestGame.skills(p).learnSkill(TestGame.skill("i_want_to_be_just_like_you")));
        if (TestGame.LEVEL.getGameTime() == 0) TestGame.tick(1);
        // Uses an x() slot like the tests do, so the killer never lands in another test's column.
        Zombie killer = zombie(x(), 0, 20F);
        for (String s : List.of("green_thumb", "boogie_woogie", "fungus_infection"))
            io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(killer).learnSkill(TestGame.skill(s));
        p.hurt(TestGame.LEVEL.damageSources().mobAttack(killer), 10000F);
        killer.discard();
        assertTrue(IWantLimboData.isActive(p), "in limbo");
        return p;
    }

    @Test
    void limboRoomHoldsItsGuestWithstandsBreakingAndExplosionsAndEndsOnClone() {
        ServerPlayer p = intoLimbo("LimboGuest");
        try {
            BlockPos center = IWantLimboRoom.center(TestGame.LEVEL);
            // A 400-tick poison is applied so the next tick can show that limbo strips every
            // active effect.
            p.addEffect(new MobEffectInstance(MobEffects.POISON, 400, 0));
            // Forty blocks along x from the room centre is outside the room. One tick later the
            // player-tick handler must have put the player back inside.
            p.teleportTo(center.getX() + 40.5, center.getY(), center.getZ() + 0.5);
            TestGame.tick(1);
            assertTrue(IWantLimboRoom.isInsideRoom(TestGame.LEVEL, p.blockPosition()), "walked out, put back inside");
            assertTrue(p.getActiveEffects().isEmpty(), "no effects last in limbo");

            BlockPos floor = center.below();
            // Breaking the floor block under the centre is cancelled. The stone 30 blocks away is
            // outside the room, so breaking it goes through.
            assertTrue(NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(TestGame.LEVEL, floor, TestGame.LEVEL.getBlockState(floor), p)).isCanceled());
            BlockPos outside = center.offset(30, 0, 0);
            assertFalse(NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(TestGame.LEVEL, outside, Blocks.STONE.defaultBlockState(), p)).isCanceled());

            // A mutable list, because the Detonate handler removes the room's positions from it in
            // place; an immutable List.of would not allow that.
            List<BlockPos> blocks = new ArrayList<>(List.of(floor, outside));
            // A 4F destructive blast centred on the floor block itself, with no exploder, source
            // or damage source.
            Explosion blast = new Explosion(TestGame.LEVEL, null, null, null, floor.getX(), floor.getY(), floor.getZ(), 4F, false, Explosion.BlockInteraction.DESTROY);
            NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(TestGame.LEVEL, blast, blocks, new ArrayList<>()));
            assertEquals(List.of(outside), blocks, "the room's blocks are taken off the blast");

            ServerPlayer reborn = TestGame.player("LimboGuest");
            // The reborn player has the same name, and the third argument marks the clone as
            // following a death.
            NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(reborn, p, true));
            assertFalse(IWantLimboData.isActive(p), "a clone ends the session");
            assertFalse(IWantLimboData.isActive(reborn), "and never inherits it");
            // A fresh zombie is passed to show the spent killer is recorded by entity type, not by
            // the zombie that did the killing.
            assertTrue(IWantLimboData.hasUsedKiller(reborn, EntityType.ZOMBIE.create(TestGame.LEVEL)), "but the zombie kind stays spent");
        } finally {
            // Clears limbo state even after a failed assertion, so the player does not start later
            // tests in limbo.
            IWantLimboData.clear(p);
        }
    }

    // ---- AsmodayTimeHandler (Login), AsmodaySpatialAbsorption (EntityJoin), AsmodayPassives (static redirects)

    @Test
    void prisonerLoggingInIsPutBackInThePrison() {
        // The prison realm's level, compared by identity below to tell where the prisoner ended
        // up.
        var prison = WorldHandlersTest.level("asmoday_prison_realm");
        ServerPlayer owner = player("LoginWarden", x(), 0);
        ServerPlayer prisoner = player("LoginPrisoner", owner.getX() + 3, 0);
        // seal returns true when the owner succeeds in imprisoning the target.
        assertTrue(AsmodayPrisonRealmManager.seal(owner, prisoner, false));
        try {
            // The prisoner is moved back to the main level by hand, imitating an escape, before
            // the login event is posted.
            prisoner.teleportTo(TestGame.LEVEL, owner.getX(), 64, 0, 0F, 0F);
            assertSame(TestGame.LEVEL, prisoner.level());
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(prisoner));
            assertSame(prison, prisoner.level());
            assertEquals("The Closed Space remembers you. Escape is denied.", prisoner.messages.getLast().getString());
            // A player who was never sealed logs in at the same spot and stays in the main level.
            ServerPlayer free = player("LoginFree", owner.getX(), 5);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(free));
            assertSame(TestGame.LEVEL, free.level());
        } finally {
            // Releases everything this owner sealed, so the prisoner is not still held in later
            // tests.
            AsmodayPrisonRealmManager.releaseOwnedBy(owner, false, "test");
        }
    }

    @Test
    void prisonerFreedWhileOfflineIsReturnedOnLogin() {
        var prison = WorldHandlersTest.level("asmoday_prison_realm");
        ServerPlayer owner = player("OfflineWarden", x(), 0);
        ServerPlayer prisoner = player("OfflinePrisoner", owner.getX() + 3, 0);
        assertTrue(AsmodayPrisonRealmManager.seal(owner, prisoner, false));
        // Taking the prisoner off the player list logs it out. The release that follows happens
        // while it is offline, so it is still in the prison level afterwards.
        TestGame.SERVER.getPlayerList().remove(prisoner);
        AsmodayPrisonRealmManager.releaseOwnedBy(owner, false, "test");
        assertSame(prison, prisoner.level());
        // Placing the player back on the list is the login. The player must come back to the main
        // level at owner.getX() + 3, where it stood when sealed.
        TestGame.SERVER.getPlayerList().placeNewPlayer(prisoner);
        assertSame(TestGame.LEVEL, prisoner.level());
        assertEquals(owner.getX() + 3, prisoner.getX(), 1e-9);
    }

    @Test
    void toggledAsmodayAbsorbsProjectilesAndTurnsTeleportsAside() {
        double x = x();
        ServerPlayer holder = player("AbsorbHolder", x, 0);
        try {
            assertTrue(TestGame.skills(holder).learnSkill(TestGame.skill("asmoday")));
            // The holder gets a million magicules, then the potions below test the skill untoggled
            // and toggled.
            TensuraStorages.getExistenceFrom(holder).setMagicule(1_000_000);
            // The thrower is a zombie six blocks out, and the potion lands three blocks from the
            // holder. Before the toggle, it must not be marked absorbed.
            ThrownPotion untoggled = shot(zombie(x + 6, 0, 20F), x + 3);
            assertFalse(untoggled.getPersistentData().getBoolean("AsmodaySpatialAbsorbed"), "only while toggled");

            assertTrue(TestGame.skills(holder).handleSkillToggle(TestGame.skill("asmoday")));
            assertTrue(shot(zombie(x + 6, 0, 20F), x + 3).getPersistentData().getBoolean("AsmodaySpatialAbsorbed"));
            // A potion thrown by the holder itself is never marked, even while the skill is
            // toggled.
            assertFalse(shot(holder, x + 3).getPersistentData().getBoolean("AsmodaySpatialAbsorbed"), "not its own shots");

            // AsmodayPassives: a teleport onto the holder is turned aside, once per cooldown.
            Zombie jumper = zombie(x + 30, 0, 20F);
            Vec3 wanted = holder.position().add(3, 0, 0);
            // The teleport target is held in a Changeable that the handler rewrites. A new one is
            // made for the second call, so that call is judged on its own result.
            Changeable<Vec3> to = Changeable.of(wanted);
            TensuraEntityEvents.INSTANT_TRANSMISSION_EVENT.invoker().transmit(jumper, null, to, null);
            assertNotEquals(wanted, to.get(), "redirected");
            to = Changeable.of(wanted);
            // The second teleport comes straight after the first, while the lock is still cooling
            // down, so the target passes through unchanged.
            TensuraEntityEvents.INSTANT_TRANSMISSION_EVENT.invoker().transmit(jumper, null, to, null);
            assertEquals(wanted, to.get(), "space lock is cooling down");
        } finally {
            TestGame.skills(holder).forgetSkill(TestGame.skill("asmoday"));
        }
    }

    /**
     * Builds a potion with no thrower, sets its owner, and posts the join event explicitly so that
     * join handlers run on it. Both the absorption and genesis tests go through this.
     */
    private static ThrownPotion shot(net.minecraft.world.entity.Entity owner, double x) {
        ThrownPotion potion = new ThrownPotion(null, TestGame.LEVEL);
        potion.setOwner(owner);
        potion.setPos(x, 64, 0);
        TestGame.LEVEL.addFreshEntity(potion);
        NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(potion, TestGame.LEVEL));
        return potion;
    }

    // ---- GodlyScienceSmitheryHandler (join, PROJECTILE_HIT, LIVING_POST_DAMAGE, respawn)

    @Test
    void genesisBowShotIsMarkedSpendsTheBowAndVanishesOnHit() {
        ServerPlayer p = player("GenesisArcher", x(), 0);
        // The bow comes from a new BowItem instance. markGenesisWeapon sets the genesis mark on
        // that stack.
        ItemStack bow = new ItemStack(new BowItem(new Item.Properties()));
        GodlyScienceSmitheryHandler.markGenesisWeapon(bow);
        p.setItemInHand(InteractionHand.MAIN_HAND, bow);
        // Thrown while the marked bow is in the main hand, the shot is flagged as a genesis
        // projectile and the bow is used up.
        ThrownPotion shot = shot(p, p.getX());
        assertTrue(shot.getPersistentData().getBoolean("tms_godly_genesis_projectile"));
        assertTrue(p.getMainHandItem().isEmpty(), "a genesis weapon fires once");

        ThrownPotion plain = new ThrownPotion(null, TestGame.LEVEL);
        TestGame.LEVEL.addFreshEntity(plain);
        for (ThrownPotion hit : List.of(shot, plain))
            EntityEvents.PROJECTILE_HIT.invoker().hit(null, hit, Changeable.of(null), Changeable.of(null));
        assertTrue(shot.isRemoved(), "the genesis shot vanishes on its hit");
        assertFalse(plain.isRemoved());
        plain.discard();

        // LIVING_POST_DAMAGE: a physical hit spends a genesis weapon held in the off hand too.
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        GodlyScienceSmitheryHandler.markGenesisWeapon(sword);
        p.setItemInHand(InteractionHand.OFF_HAND, sword);
        // A 1F player attack on a 100F zombie is a physical hit, and it must use up the marked
        // sword held in the off hand.
        zombie(p.getX() + 1, 0, 100F).hurt(TestGame.LEVEL.damageSources().playerAttack(p), 1F);
        assertTrue(p.getOffhandItem().isEmpty());
    }

    @Test
    void respawnRestoresTheSoulBuff() {
        ServerPlayer p = player("SoulRespawn", x(), 0);
        try {
            TestGame.skills(p).learnSkill(TestGame.skill("godly_smithery"));
            // With godly_smithery learned, finishing an elemental essence gives the soul buff that
            // raises max health; the value after it is kept as buffed.
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Finish(p,
                    new ItemStack(io.github.manasmods.tensura.registry.item.TensuraMobDropItems.ELEMENTAL_ESSENCE.get()), 0, ItemStack.EMPTY));
            double buffed = p.getAttributeValue(Attributes.MAX_HEALTH);
            GodlyScienceSmitheryHandler.removeSoulBuff(p);
            assertTrue(p.getAttributeValue(Attributes.MAX_HEALTH) < buffed);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(p, false));
            // After removeSoulBuff, respawn must restore the exact buffed max health, within 1e-9.
            assertEquals(buffed, p.getAttributeValue(Attributes.MAX_HEALTH), 1e-9);
        } finally {
            TestGame.skills(p).forgetSkill(TestGame.skill("godly_smithery"));
        }
    }

    // ---- MichaelActions (damage, LevelTick) and MichaelPassives (forced movement)

    @Test
    void michaelShrugsOffSeveranceWhileToggledAndItsSealHoldsItsTargetUntilItDies() {
        double x = x();
        ServerPlayer michael = player("MichaelMarker", x, 0);
        michael.setPos(x, 300, 0);
        Zombie target = zombie(x, 4, 100F);
        // The target is at y 300 like Michael, four blocks along z.
        target.setPos(x, 300, 4);
        var skill = TestGame.skill("michael_angel_of_locks");
        try {
            assertTrue(TestGame.skills(michael).learnSkill(skill));
            michael.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
            michael.setHealth(100F);
            var severance = TestGame.LEVEL.damageSources().source(TensuraDamageTypes.SEVERANCE);
            michael.hurt(severance, 10F);
            assertTrue(michael.getHealth() < 100F, "untoggled, severance cuts");
            michael.setHealth(100F);
            // Resetting invulnerableTime lets the next hurt apply instead of being absorbed by the
            // damage cooldown from the previous hit.
            michael.invulnerableTime = 0;
            assertTrue(TestGame.skills(michael).handleSkillToggle(skill));
            michael.hurt(severance, 10F);
            assertEquals(100F, michael.getHealth(), "toggled, severance is cancelled");
            michael.invulnerableTime = 0;
            michael.hurt(TestGame.LEVEL.damageSources().generic(), 10F);
            assertTrue(michael.getHealth() < 100F, "other harm still lands");

            TensuraStorages.getExistenceFrom(michael).setMagicule(10_000_000);
            michael.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TenaddexItems.KEY_OF_SEALING.get()));
            // With ten million magicules and the key of sealing in hand, pressing the skill and
            // releasing it in the same mode puts a Segva mark on the zombie.
            TestGame.skills(michael).handleSkillPress(skill, 0, 1); // Segva marks the looked-at zombie
            TestGame.skills(michael).handleSkillRelease(0);
            // The forced-movement invoker returns false for a marked target, so a push or pull
            // cannot move it.
            assertTrue(TensuraEntityEvents.FORCE_MOVEMENT_EVENT.invoker().move(target, michael, null, Changeable.of(Vec3.ZERO)).isFalse(), "a marked target can't be moved");
            target.hurt(TestGame.LEVEL.damageSources().generic(), 10000F);
            // The level tick after the target dies must drop its seal marks.
            TestGame.tick(1);
            assertFalse(MichaelSegvaSealing.hasMarks(target), "the level tick drops a dead target's seal");
        } finally {
            TestGame.skills(michael).forgetSkill(skill);
        }
    }

    // ---- IncendiaryTrapTicker (LevelTick)

    @Test
    void anIncendiaryTrapStaysInItsOwnLevelWhenItsOwnerLeaves() {
        double x = x();
        ServerPlayer owner = player("TrapOwner", x, 0);
        BlockPos pos = new BlockPos((int) x, 64, 5);
        CompoundTag pd = owner.getPersistentData();
        // The trap's state lives in the owner's persistent data: active flag, block coordinates,
        // owner UUID and the UUID of its circle marker.
        pd.putBoolean("ITrapActive", true);
        pd.putInt("ITrapX", pos.getX());
        pd.putInt("ITrapY", pos.getY());
        pd.putInt("ITrapZ", pos.getZ());
        pd.putUUID("ITrapOwner", owner.getUUID());
        pd.putUUID("ITrapCircle", IncendiaryTrapTicker.spawnTinyCircle(TestGame.LEVEL, owner, pos));
        Entity circle = TestGame.LEVEL.getEntity(pd.getUUID("ITrapCircle"));
        // The owner moves to the Aquilar realm, and a zombie is placed at the trap's coordinates
        // in that realm. It stands where the trap would be, but in a different level.
        ServerLevel away = TestGame.SERVER.getLevel(AquilarRealms.WORLD);
        owner.teleportTo(away, x, 64, 0, 0F, 0F);
        Zombie there = EntityType.ZOMBIE.create(away);
        there.setPos(pos.getX() + 0.5, 64, pos.getZ() + 0.5);
        away.addFreshEntity(there);
        TestGame.tick(1);
        // After one level tick the zombie is alive and the trap is still active, so the trap only
        // fires in the level where it was set.
        assertTrue(there.isAlive() && pd.getBoolean("ITrapActive"), "the trap doesn't go off in the owner's new level");
        // clearTrap is called with the other level, yet the circle marker in the main level must
        // still be removed.
        IncendiaryTrapTicker.clearTrap(away, pd);
        assertTrue(circle.isRemoved(), "a trap cleared from another level still takes its marker away");
    }
}
