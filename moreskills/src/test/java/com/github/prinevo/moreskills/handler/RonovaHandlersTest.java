/*
 * Tests the Ronova listeners by posting events and hurting entities in the shared test level. A
 * kill by the bearer turns the grass under the victim into dirt, but only while the skill-griefing
 * game rule is on. The bearer takes four fifths of incoming damage, and zombies tagged as decoys
 * drop nothing. A pending exhaustion time survives respawn cloning, and sounds at a toggled bearer
 * are cancelled. ronova() stores the bearer in holder so the AfterEach hook can forget the skill
 * even after a failed assertion.
 */
package com.github.prinevo.moreskills.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.world.TensuraGameRules;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** RonovaHandlers.init: the (second part's) RonovaPlayerHandler/RonovaDeathHandler listeners and RonovaSoundHandler. */
class RonovaHandlersTest {
    /**
     * Set only by ronova(); with JUnit's default per-test instances, tests that never call
     * ronova() leave it null.
     */
    private ServerPlayer holder;

    /**
     * Learns Ronova, failing the test if learning is refused, and sets the toggle as given: off
     * for the passive effects, on for the sound silencing.
     */
    private ManasSkillInstance ronova(String name, boolean toggled) {
        holder = TestGame.player(name);
        assertTrue(TestGame.skills(holder).learnSkill(TestGame.skill("ronova")));
        ManasSkillInstance inst = TestGame.skills(holder).getSkill(TestGame.skill("ronova")).orElseThrow();
        inst.setToggled(toggled);
        return inst;
    }

    @AfterEach
    void forget() {
        // Tests that make no bearer skip the cleanup.
        if (holder != null) TestGame.skills(holder).forgetSkill(TestGame.skill("ronova"));
    }

    /**
     * Posts a player-hurt sound at the player and reports whether any listener cancelled it.
     */
    private static boolean soundCancelled(ServerPlayer p) {
        return NeoForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtEntity(p, Holder.direct(SoundEvents.PLAYER_HURT), SoundSource.PLAYERS, 1F, 1F)).isCanceled();
    }

    /**
     * Places grass at y 63, then kills a zombie standing on it at y 64 with a 1000 damage attack
     * from killer. After that it reports whether the grass has become dirt. Each call uses its own
     * x (3000, 3100, 3200), so dirt left by one check cannot satisfy another.
     */
    private static boolean killNearGrass(ServerPlayer killer, int x) {
        BlockPos ground = new BlockPos(x, 63, 0);
        TestGame.LEVEL.setBlock(ground, Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        Zombie z = CombatHandlersTest.zombie();
        z.setPos(x + 0.5, 64, 0.5);
        z.hurt(TestGame.LEVEL.damageSources().playerAttack(killer), 1000F);
        assertFalse(z.isAlive());
        // The check runs after ten ticks, so a change made on a later tick than the kill still
        // counts.
        TestGame.tick(10);
        return TestGame.LEVEL.getBlockState(ground).is(Blocks.DIRT);
    }

    @Test
    void killByBearerWithersGroundAround() {
        ronova("RonovaKiller", false);
        assertTrue(killNearGrass(holder, 3000));
    }

    @Test
    void witheringNeedsBearerAndSkillGriefing() {
        // A kill by a player without Ronova must leave the grass alone.
        assertFalse(killNearGrass(TestGame.player("PlainKiller"), 3100));
        ronova("RonovaNoGrief", false);
        // The rule is switched off on the shared level and switched back on in finally, so later
        // tests still see it on.
        TestGame.LEVEL.getGameRules().getRule(TensuraGameRules.SKILL_GRIEFING).set(false, TestGame.SERVER);
        try {
            assertFalse(killNearGrass(holder, 3200));
        } finally {
            TestGame.LEVEL.getGameRules().getRule(TensuraGameRules.SKILL_GRIEFING).set(true, TestGame.SERVER);
        }
    }

    @Test
    void bearerTakesFourFifthsOfDamage() {
        ronova("RonovaTough", false);
        float before = holder.getHealth();
        holder.hurt(TestGame.LEVEL.damageSources().generic(), 10F);
        // A 10 damage hit lowers health by 8, that is four fifths of the hit, within 0.01.
        assertEquals(before - 8F, holder.getHealth(), 0.01F);
    }

    @Test
    void decoyDropsNothing() {
        Zombie decoy = CombatHandlersTest.zombie();
        // A RonovaDecoy UUID in persistent data marks this zombie as a decoy.
        decoy.getPersistentData().putUUID("RonovaDecoy", UUID.randomUUID());
        // A mutable list is needed because the drop handler clears it in place; List.of alone
        // cannot be changed.
        List<ItemEntity> drops = new ArrayList<>(List.of(new ItemEntity(TestGame.LEVEL, 0, 0, 0, new ItemStack(Items.DIAMOND))));
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(decoy, TestGame.LEVEL.damageSources().generic(), drops, false));
        assertTrue(drops.isEmpty());
        drops.add(new ItemEntity(TestGame.LEVEL, 0, 0, 0, new ItemStack(Items.DIAMOND)));
        // The same list, now refilled, is posted for an untagged zombie, and the diamond must
        // stay.
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(CombatHandlersTest.zombie(), TestGame.LEVEL.damageSources().generic(), drops, false));
        assertEquals(1, drops.size());
    }

    @Test
    void cloneCarriesOnlyAPendingExhaustion() {
        ServerPlayer old = TestGame.player("RonovaTired");
        ServerPlayer fresh = TestGame.player("RonovaTired");
        old.getPersistentData().putLong("RonovaExhaustedUntil", TestGame.LEVEL.getGameTime() + 1000);
        // The third argument is wasDeath, so this is the respawn clone. An exhaustion end 1000
        // ticks ahead is copied to the new player unchanged.
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, true));
        assertEquals(TestGame.LEVEL.getGameTime() + 1000, fresh.getPersistentData().getLong("RonovaExhaustedUntil"));

        ServerPlayer old2 = TestGame.player("RonovaRested");
        ServerPlayer fresh2 = TestGame.player("RonovaRested");
        old2.getPersistentData().putLong("RonovaExhaustedUntil", TestGame.LEVEL.getGameTime() - 1);
        // An end time one tick in the past has already elapsed, so the key must not be copied at
        // all.
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh2, old2, true));
        assertFalse(fresh2.getPersistentData().contains("RonovaExhaustedUntil"));
    }

    @Test
    void soundsAtToggledHolderAreSilenced() {
        // Only a toggled bearer has the sound cancelled. Untoggling, or a player without the
        // skill, lets it play.
        ManasSkillInstance inst = ronova("RonovaQuiet", true);
        assertTrue(soundCancelled(holder));
        inst.setToggled(false);
        assertFalse(soundCancelled(holder));
        assertFalse(soundCancelled(TestGame.player("RonovaLoud")));
    }
}
