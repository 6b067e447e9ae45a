/*
 * Checks the mod's bosses, summons and skill effects by spawning them into the one shared test
 * level and running its ticks. Each test gets its player from playerApart, which puts it 3000
 * blocks further along negative x than the one before. It places entities with spawn at an x
 * offset from that player, advances time with TestGame.tick and finds outcomes with around, which
 * sees only living entities within 200 blocks. The level and the slot counter outlive each test,
 * so the tests discard most of what they spawn and the meteor test puts the day time back.
 */
package com.github.prinevo.moreskills.world.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.entity.michael.MichaelMeteorEntity;
import com.github.prinevo.moreskills.registry.entity.ModEntityTypes;
import java.util.List;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import net.tslat.smartbrainlib.util.BrainUtils;
import org.junit.jupiter.api.Test;

/** The mod's entities spawned as the mod spawns them and ticked through their own code. */
class EntitiesTest {
    /**
     * Counts the players placed so far. It is static, so it keeps rising across all tests in the
     * class and no two players share a spot.
     */
    private static int slot = 0;

    /** A player alone at a far spot of the level. */
    private static ServerPlayer playerApart(String name) {
        ServerPlayer p = TestGame.player(name);
        // With slot 0, 1 and 2 the x is -30000, -33000 and -36000, so players are 3000 blocks
        // apart. Neither the 200-block reach of around nor the 600-block meteor search can reach
        // into another test's area.
        p.setPos(-30000.0 - 3000.0 * slot++, 64.0, 0.0);
        return p;
    }

    private static <T extends Entity> T spawn(EntityType<T> type, Entity near, double dx) {
        // create makes the entity without placing it; moveTo and addFreshEntity then position it
        // and add it to the level before the test's next tick.
        T e = type.create(TestGame.LEVEL);
        e.moveTo(near.getX() + dx, near.getY(), near.getZ(), 0.0F, 0.0F);
        TestGame.LEVEL.addFreshEntity(e);
        return e;
    }

    private static <T extends Entity> List<T> around(Class<T> type, Entity near) {
        // The box is the reference entity's block grown by 200 on every side, 401 blocks across.
        // The isAlive filter drops removed entities, so a discarded or replaced entity no longer
        // shows up here.
        return TestGame.LEVEL.getEntitiesOfClass(type, new AABB(near.blockPosition()).inflate(200), Entity::isAlive);
    }

    @Test
    void feldwaySummonsAngelsReleasesMichaelThenAwakens() {
        ServerPlayer p = playerApart("FeldwayChallenger");
        FeldwayEntity feldway = spawn(ModEntityTypes.FELDWAY.get(), p, 6);
        // The player is set as target before any tick, since the angel check expects a fight under
        // way.
        feldway.setTarget(p);
        TestGame.tick(2);
        assertFalse(around(FeldwayAngelEntity.class, p).isEmpty(), "angels summoned when the fight starts");

        // Down to phase 3 and under the release threshold: Michael's manas comes out.
        for (int i = 0; i < 400 && around(MichaelManasEntity.class, p).isEmpty(); i++) {
            // Health is reapplied before each tick, so whatever the boss's own code does in
            // between cannot keep it above 20%. The loop stops at the first tick a manas exists;
            // after 400 ticks without one, the size check below fails with 0.
            feldway.setHealth(feldway.getMaxHealth() * 0.2F);
            TestGame.tick(1);
        }
        List<MichaelManasEntity> manas = around(MichaelManasEntity.class, p);
        // Exactly one is required, so a repeated release would fail here.
        assertEquals(1, manas.size());

        // The manas gone and the boss at its death threshold: the awakening cutscene replaces it.
        long dayTime = TestGame.LEVEL.getDayTime();
        // The manas is discarded before the health drop, so both conditions hold for the next two
        // ticks.
        manas.getFirst().discard();
        feldway.setHealth(1.0F);
        TestGame.tick(2);
        assertTrue(feldway.isRemoved());
        // getFirst throws if no awakening entity is alive near the player, which fails the test at
        // this line.
        FeldwayAwakeningEntity awakening = around(FeldwayAwakeningEntity.class, p).getFirst();
        TestGame.tick(100);
        // 102 is the 2 + 100 ticks run since dayTime was read. A clock that only ran on would land
        // exactly there, so any other value means the time was changed.
        assertNotEquals(dayTime + 102, TestGame.LEVEL.getDayTime(), "the cutscene drives the sky");
        TestGame.tick(430);
        assertTrue(awakening.isRemoved());
        FeldwayAwakenedEntity awakened = around(FeldwayAwakenedEntity.class, p).getFirst();
        // 532 is the 2 + 100 + 430 ticks run since dayTime was read, checked with 3 ticks of
        // tolerance.
        assertEquals(dayTime + 532, TestGame.LEVEL.getDayTime(), 3, "the day runs on as if untouched once it ends");
        // Leftover angels and the awakened boss would otherwise stay in the shared level.
        around(FeldwayAngelEntity.class, p).forEach(Entity::discard);
        awakened.discard();
    }

    @Test
    void feldwayDashesTwiceInPhaseTwo() {
        ServerPlayer p = playerApart("FeldwayDashTarget");
        // Health, max health and spiritual health are all raised to 100000 so that the target
        // outlasts both strikes.
        p.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100000);
        p.setHealth(100000);
        TensuraStorages.getExistenceFrom(p).setSpiritualHealth(100000);
        FeldwayEntity feldway = spawn(ModEntityTypes.FELDWAY.get(), p, 10);
        // Reloaded in phase 2 just before the dash's first strike (attack 1 at tick 5 of 16).
        CompoundTag state = feldway.saveWithoutId(new CompoundTag());
        state.putInt("FeldPhase", 2);
        state.putBoolean("FeldRegaliaDone", true);
        state.putInt("FeldAtk", 1);
        state.putInt("FeldAnimT", 5);
        // The tag is a full save of the freshly spawned boss with four keys overwritten, so
        // loading it changes only those fields.
        feldway.load(state);
        feldway.setTarget(p);
        TestGame.tick(1);
        // The boss began at target x + 10, so this one tick moved it about 8 blocks, stopping 2
        // short on the side it came from.
        assertEquals(p.getX() + 2, feldway.getX(), 1.0, "the first strike lands 2 short of the target");
        // Moving the target 10 blocks along +x leaves the boss, at old x + 2, at new x - 8, so the
        // second strike has to follow.
        p.setPos(p.getX() + 10, p.getY(), p.getZ());
        TestGame.tick(4);
        // After four more ticks the boss is 2 short of the moved target on the -x side, within a
        // tolerance of 1.
        assertEquals(p.getX() - 2, feldway.getX(), 1.0, "the second strike follows the target");
        // Angels may have been summoned while the fight ran, so they are cleared along with the
        // boss.
        around(FeldwayAngelEntity.class, p).forEach(Entity::discard);
        feldway.discard();
    }

    @Test
    void feldwayAngelFallsToAKillOrder() {
        ServerPlayer p = playerApart("AngelKiller");
        FeldwayAngelEntity angel = spawn(ModEntityTypes.FELDWAY_ANGEL.get(), p, 3);
        // Float.MAX_VALUE is dealt in one hit through the genericKill source.
        angel.hurt(TestGame.LEVEL.damageSources().genericKill(), Float.MAX_VALUE);
        assertTrue(angel.isDeadOrDying(), "the per-hit cap does not hold back a kill order");
        angel.discard();
    }

    @Test
    void shifuruHoldRainsMeteorsThatExplodeOnTheGround() {
        ServerPlayer michael = playerApart("ShifuruCaster");
        // Gives the caster 1e9 magicule and aura (see energy) before the skill is learned.
        energy(michael);
        // Saved so the night the skill brings can be undone at the end.
        long dayTime = TestGame.LEVEL.getDayTime();
        assertTrue(TestGame.skills(michael).learnSkill(TestGame.skill("michael_angel_of_locks")));
        // The press puts the awakened key in hand; holding it charges the shower.
        TestGame.skills(michael).handleSkillPress(TestGame.skill("michael_angel_of_locks"), 0, 5);
        TestGame.tick(30);
        TestGame.skills(michael).handleSkillRelease(0);
        // Time of day is dayTime mod 24000, and the shower must leave it within 40 ticks of 18000,
        // which is midnight.
        assertEquals(18000L, TestGame.LEVEL.getDayTime() % 24000L, 40, "night falls");
        TestGame.tick(12);
        // Searched within 600 blocks instead of the 200 that around covers.
        List<MichaelMeteorEntity> meteors = TestGame.LEVEL.getEntitiesOfClass(MichaelMeteorEntity.class, new AABB(michael.blockPosition()).inflate(600), Entity::isAlive);
        assertFalse(meteors.isEmpty());

        // A meteor just above the ground next to a zombie: it hits and hurts the zombie, not its owner.
        MichaelMeteorEntity meteor = meteors.getFirst();
        // One block below the player's feet block and 40 blocks along +x.
        BlockPos ground = michael.blockPosition().offset(40, -1, 0);
        // Flag 3 both updates neighbours and sends the change to clients.
        TestGame.LEVEL.setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
        // The zombie stands at player x + 41, half a block from the meteor's column at x + 40.5.
        Zombie zombie = spawn(EntityType.ZOMBIE, michael, 41);
        // The meteor is centred over the stone, half a block above its top face.
        meteor.setPos(ground.getX() + 0.5, ground.getY() + 1.5, ground.getZ() + 0.5);
        // Falling 0.78 per tick covers that 0.5 gap in a single tick.
        meteor.setDeltaMovement(new Vec3(0, -0.78, 0));
        float before = zombie.getHealth();
        // Only this meteor is ticked, directly, without running the level.
        meteor.tick();
        assertTrue(meteor.isRemoved());
        assertTrue(zombie.getHealth() < before);
        meteors.forEach(Entity::discard);
        // A second query catches meteors the shower spawned after the first list was taken.
        TestGame.LEVEL.getEntitiesOfClass(MichaelMeteorEntity.class, new AABB(michael.blockPosition()).inflate(600), Entity::isAlive).forEach(Entity::discard);
        michael.discard();
        // One tick runs after the discards, then the clock goes back to the saved dayTime.
        TestGame.tick(1);
        TestGame.LEVEL.setDayTime(dayTime);
    }

    private static void energy(LivingEntity e) {
        // The maximums are set to 1e9 before the current magicule and aura are filled to the same
        // amount.
        EnergyHelper.setMaxMagicule(e, 1.0E9);
        EnergyHelper.setMaxAura(e, 1.0E9);
        TensuraStorages.getExistenceFrom(e).setMagicule(1.0E9);
        TensuraStorages.getExistenceFrom(e).setAura(1.0E9);
    }

    @Test
    void avalonNovariHandsOverToTransitionThenNextPhase() {
        ServerPlayer p = playerApart("NovariFoe");
        AvalonNovariEntity novari = spawn(ModEntityTypes.AVALON_NOVARI.get(), p, 5);
        // A freshly spawned Novari starts in phase 1.
        assertEquals(1, novari.getPhase());
        novari.hurt(TestGame.LEVEL.damageSources().generic(), Float.MAX_VALUE);
        assertTrue(novari.isRemoved(), "a lethal hit in a non-final phase is not a death");
        // getFirst fails the test if no transition entity took the boss's place.
        AvalonNovariTransitionEntity transition = around(AvalonNovariTransitionEntity.class, p).getFirst();
        assertEquals(2, transition.getNextPhase());
        // Runs two ticks past the transition's own duration.
        TestGame.tick(transition.duration() + 2);
        assertTrue(transition.isRemoved());
        // around filters out the removed Novari, so the entity found here is the new one.
        AvalonNovariEntity next = around(AvalonNovariEntity.class, p).getFirst();
        assertEquals(2, next.getPhase());
        next.discard();
    }

    @Test
    void berettaBrainTargetsNearbyPlayer() {
        ServerPlayer p = playerApart("BerettaFoe");
        BerettaEntity beretta = spawn(ModEntityTypes.BERETTA.get(), p, 4);
        // No target before the level has ticked.
        assertNull(BrainUtils.getTargetOfEntity(beretta));
        TestGame.tick(5);
        assertSame(p, BrainUtils.getTargetOfEntity(beretta));
        // A creative player is never an enemy.
        ServerPlayer creative = playerApart("BerettaCreative");
        creative.setGameMode(GameType.CREATIVE);
        BerettaEntity other = spawn(ModEntityTypes.BERETTA.get(), creative, 4);
        TestGame.tick(5);
        assertNull(BrainUtils.getTargetOfEntity(other));
        beretta.discard();
        other.discard();
    }

    @Test
    void theCoordinateTakesNoDamageAndStaysInvulnerable() {
        ServerPlayer p = playerApart("CoordinateHitter");
        TheCoordinateEntity coordinate = spawn(ModEntityTypes.THE_COORDINATE.get(), p, 3);
        float health = coordinate.getHealth();
        // A 1000-point player attack must make hurt return false and leave health unchanged.
        assertFalse(coordinate.hurt(TestGame.LEVEL.damageSources().playerAttack(p), 1000F));
        assertEquals(health, coordinate.getHealth());
        // The flag is cleared by hand; one tick later it must be set again.
        coordinate.setInvulnerable(false);
        TestGame.tick(1);
        assertTrue(coordinate.isInvulnerable());
        coordinate.discard();
    }

    @Test
    void arsWeissCloneGuardsOwnerAndShattersWithoutHim() {
        ServerPlayer albis = playerApart("CloneOwner");
        energy(albis);
        assertTrue(TestGame.skills(albis).learnSkill(TestGame.skill("albis_vina")));
        TestGame.skills(albis).handleSkillPress(TestGame.skill("albis_vina"), 0, 0);
        TestGame.skills(albis).handleSkillRelease(0);
        // The clones are looked for right after the release, before any tick has run.
        List<ArsWeissCloneEntity> clones = around(ArsWeissCloneEntity.class, albis);
        assertFalse(clones.isEmpty());
        Zombie zombie = spawn(EntityType.ZOMBIE, albis, 2);
        // The zombie, 2 blocks away, is set on the owner rather than on the clones.
        zombie.setTarget(albis);
        float before = zombie.getHealth();
        TestGame.tick(40);
        assertTrue(zombie.getHealth() < before, "clones fight what targets their owner");
        // The owner gone: after 100 ticks the clones shatter.
        albis.discard();
        TestGame.tick(105);
        // Checked on the list taken earlier, because around skips removed entities and would
        // return nothing to check.
        clones.forEach(c -> assertTrue(c.isRemoved()));
        zombie.discard();
    }

    @Test
    void arsWeissWorkerReloadedFromItsChunkDoesNotRunTheSameCommandAgain() {
        ServerPlayer owner = playerApart("CloneCommander");
        ArsWeissCloneEntity clone = spawn(ModEntityTypes.ARS_WEISS_CLONE.get(), owner, 2);
        // Ties the clone to its owner before it is made a worker.
        clone.setOwnerData(owner, -1);
        clone.setElfariaWorkerClone();
        // The status command is published once, before any tick.
        ArsWeissCloneCommandHub.publish(owner.getUUID(), "status", "", 1);
        TestGame.tick(1);
        // The message count after the first run is the baseline for the reload check.
        int told = owner.messages.size();
        assertTrue(told > 0, "the worker reports its status");
        // Saved before removal, as a chunk unload would save it.
        CompoundTag saved = clone.saveWithoutId(new CompoundTag());
        // Removed with the chunk-unload reason rather than killed or discarded.
        clone.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        // A new entity of the same type is given the saved tag and added again, as a chunk reload
        // would do.
        ArsWeissCloneEntity reloaded = ModEntityTypes.ARS_WEISS_CLONE.get().create(TestGame.LEVEL);
        reloaded.load(saved);
        TestGame.LEVEL.addFreshEntity(reloaded);
        TestGame.tick(1);
        // The command is not published again, so an unchanged count after one tick shows the
        // reloaded worker did not run it a second time.
        assertEquals(told, owner.messages.size(), "the command it already ran is not run again");
        reloaded.discard();
        owner.discard();
    }
}
