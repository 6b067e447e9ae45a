/*
 * JUnit tests for Phainon's modes 1 to 7, the mode numbers passed to `press`. Each test gets its
 * caster from `phainon`, which runs the core flame command, expects its exact reply, gives the
 * caster 1.0E9 energy and records the player in `holders`. After each test, `forget` removes
 * Phainon from every recorded player, so no player carries its state into another test. Modes 3 to
 * 7 need the Deliverer state or other progress, so `deliverer` presses mode 2 first and asserts
 * that the state is active.
 */
package com.github.prinevo.moreskills.ability.skill;

import static com.github.prinevo.moreskills.ability.skill.SkillTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.handler.phainon.PhainonDelivererActions;
import com.github.prinevo.moreskills.handler.phainon.PhainonProgress;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Phainon (002 PhainonSkill and handler/phainon) modes past core_flames; the flames come from `/phainon coreflames all`. */
class PhainonSkillModesTest {
    private static final String PH = "phainon";
    /**
     * JUnit creates a new test instance for each test method, so this list only holds the players
     * made by the current test.
     */
    private final List<ServerPlayer> holders = new ArrayList<>();

    /** A caster granted Phainon and every core flame by the operator command. */
    private ServerPlayer phainon(String name) {
        // No skill id is passed, so the kit learns nothing for this caster.
        ServerPlayer p = caster(name, null);
        holders.add(p);
        // The exact reply is checked, so any change in the command's output makes every Phainon
        // test fail here.
        assertEquals(List.of("All Core Flames have been granted."), TestGame.command(p, "phainon coreflames all"));
        energy(p, 1.0E9);
        return p;
    }

    @AfterEach
    void forget() {
        // Runs after every test, even one that failed, so no player keeps Phainon.
        holders.forEach(p -> TestGame.skills(p).forgetSkill(TestGame.skill(PH)));
    }

    private static ServerPlayer deliverer(ServerPlayer p) {
        press(p, PH, 2);
        // The player's messages are included so a failure shows why the state did not start.
        assertTrue(PhainonDelivererActions.isActive(instance(p, PH)), p.messages.toString());
        return p;
    }

    @Test
    void dawnmakerForgesTheHeldWeaponAndReleasesIt() {
        ServerPlayer p = phainon("PhDawn");
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        press(p, PH, 1);
        // The stack is captured before the release, and the later null name check on this same
        // object shows the release changes the stack in place.
        ItemStack held = p.getMainHandItem();
        assertEquals("Dawnmaker", held.get(DataComponents.CUSTOM_NAME).getString());
        assertTrue(instance(p, PH).onCoolDown(1));
        // Clearing mode 1's cooldown lets the second press run immediately and release the weapon.
        instance(p, PH).setCoolDown(0, 1);
        press(p, PH, 1);
        assertNull(held.get(DataComponents.CUSTOM_NAME), "released back to the plain sword");
    }

    @Test
    void aDawnmakerPutAsideAndForgedAgainStillReleasesTheOriginalName() {
        ServerPlayer p = phainon("PhDawnAgain");
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        sword.set(DataComponents.CUSTOM_NAME, Component.literal("Old Blade"));
        p.setItemInHand(InteractionHand.MAIN_HAND, sword);
        press(p, PH, 1);
        // With the hand empty, the release that follows finds no weapon, so the sword keeps its
        // Dawnmaker name.
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY); // put aside: the release finds no weapon
        instance(p, PH).setCoolDown(0, 1);
        press(p, PH, 1);
        p.setItemInHand(InteractionHand.MAIN_HAND, sword);
        instance(p, PH).setCoolDown(0, 1);
        // Forging a stack that already bears the Dawnmaker name must still keep Old Blade as its
        // original name, which the last release checks.
        press(p, PH, 1);
        assertEquals("Dawnmaker", sword.get(DataComponents.CUSTOM_NAME).getString());
        instance(p, PH).setCoolDown(0, 1);
        press(p, PH, 1);
        assertEquals("Old Blade", sword.get(DataComponents.CUSTOM_NAME).getString());
    }

    @Test
    void delivererRaisesMaxHealthAndSecondPressEndsItDespiteCooldown() {
        ServerPlayer p = phainon("PhDeliverer");
        double base = p.getMaxHealth();
        deliverer(p);
        // Max health is multiplied by 5, for example 20 becomes 100, and current health is filled
        // up to the new max.
        assertEquals(base * 5.0, p.getMaxHealth(), 1e-6, "delivererHealthMultiplier");
        assertEquals(p.getMaxHealth(), p.getHealth(), 1e-6);
        // The second press must succeed even though mode 2 has just gone on cooldown, because it
        // ends the state and restores the base max health.
        assertTrue(press(p, PH, 2));
        assertFalse(PhainonDelivererActions.isActive(instance(p, PH)));
        assertEquals(base, p.getMaxHealth(), 1e-6);
    }

    @Test
    void letThereBeLightNeedsDelivererThenDashesThroughTheAimedTarget() {
        ServerPlayer p = phainon("PhLight");
        // The tough zombie is 12 blocks along z, the direction the dash is then measured in.
        Zombie z = tough(p, 0, 12);
        press(p, PH, 3);
        assertTrue(p.messages.getLast().getString().contains("Deliverer state is not active"));
        // A refused attempt sends the message and sets no cooldown, so the mode can be retried
        // once Deliverer is active.
        assertFalse(instance(p, PH).onCoolDown(3));
        deliverer(p);
        double startZ = p.getZ();
        press(p, PH, 3);
        TestGame.tick(40);
        // More than 5 blocks of z movement after 40 ticks shows the dash carried the caster toward
        // the target.
        assertTrue(p.getZ() > startZ + 5, "dashed to " + p.position());
        assertTrue(z.getHealth() < z.getMaxHealth());
    }

    @Test
    void soulscorchEdictCleavesAfterTheGuard() {
        ServerPlayer p = deliverer(phainon("PhSoulscorch"));
        // The corner is three blocks back and to the side at the level below the caster, so the 7
        // by 30 floor runs from 3 blocks on either side in x and from 3 blocks behind to 26 ahead
        // in z.
        BlockPos corner = p.blockPosition().below().offset(-3, 0, -3);
        floor(corner, Blocks.STONE); // the blade falls to the ground below the caster
        try {
            Zombie z = tough(p, 0, 5);
            press(p, PH, 4);
            TestGame.tick(180); // 100 guard ticks, then the blade lands at 42 and bursts at 57
            assertTrue(z.getHealth() < z.getMaxHealth());
            assertTrue(instance(p, PH).onCoolDown(4));
        } finally {
            // Replaced with air even if an assertion fails, so the stone does not stay in the
            // shared level.
            floor(corner, Blocks.AIR);
        }
    }

    /**
     * Sets a flat area 7 blocks along x and 30 along z starting at `corner`, using flag 3 for each
     * block.
     */
    private static void floor(BlockPos corner, net.minecraft.world.level.block.Block block) {
        for (int x = 0; x < 7; x++) for (int z = 0; z < 30; z++)
            TestGame.LEVEL.setBlock(corner.offset(x, 0, z), block.defaultBlockState(), 3);
    }

    @Test
    void stardeathVerdictRainsMeteorsAroundTheCaster() {
        ServerPlayer p = deliverer(phainon("PhStardeath"));
        Zombie z = tough(p, 0, 4);
        press(p, PH, 5);
        // 140 ticks give the meteors time to fall and damage the zombie 4 blocks away.
        TestGame.tick(140);
        assertTrue(z.getHealth() < z.getMaxHealth());
    }

    @Test
    void eraNovaSpendsTheCoresForACycle() {
        ServerPlayer p = deliverer(phainon("PhEra"));
        ManasSkillInstance inst = instance(p, PH);
        press(p, PH, 6);
        // Era Nova completes a cycle and uses up every core flame, leaving a count of 0.
        assertEquals(1, PhainonProgress.get(inst).getCycles());
        assertEquals(0, PhainonProgress.get(inst).getCoreFlameCount());
        assertFalse(PhainonDelivererActions.isActive(inst), "the transformation does not carry over");
        instance(p, PH).setCoolDown(0, 6);
        // With the cores spent, a second attempt after clearing the cooldown is refused with the
        // requirement message.
        press(p, PH, 6);
        assertTrue(p.messages.getLast().getString().startsWith("Era Nova requires"), p.messages.toString());
    }

    @Test
    void fallToMyNameNeedsShatterThenDetonatesAroundTheCaster() {
        ServerPlayer p = phainon("PhFall");
        Zombie z = tough(p, 0, 6);
        press(p, PH, 7);
        assertTrue(p.messages.getLast().getString().startsWith("Fall to my name requires"), p.messages.toString());
        // The command grants the cycles that mode 7 otherwise lacks, and Deliverer is entered
        // next.
        TestGame.command(p, "phainon cycles all");
        deliverer(p);
        // 1.0E7 damage is a lethal hit; the caster surviving it is the shatter that mode 7 needs.
        p.hurt(TestGame.LEVEL.damageSources().generic(), 1.0E7F); // the lethal hit shatters the skies
        assertTrue(p.isAlive());
        press(p, PH, 7);
        // 100 ticks covers the detonation, which is expected on the 94th fall tick, after which
        // the zombie is dead and the caster still alive.
        TestGame.tick(100); // detonation on the 94th fall tick
        assertFalse(z.isAlive());
        assertTrue(p.isAlive());
    }
}
