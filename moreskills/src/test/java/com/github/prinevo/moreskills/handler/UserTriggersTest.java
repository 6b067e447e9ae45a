/*
 * Exercises handlers that react to player input or presence: the limbo room a dying skill holder
 * is sent to, the client key that skips the Ewigkeit cutscene, the jump key state after the Mori
 * recoil effect ends, the chat prompt Space Embodiment opens for a dimension id, and the Paths
 * portal's way back. Server-side tests place players far out on the x axis, at separate spots.
 * Each test restores what it changed in a finally block: client tests swap in a fresh client level
 * and local player and then put the previous ones back, and limbo, skill and dimension state is
 * undone so that later tests start clean.
 */
package com.github.prinevo.moreskills.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.client.fx.ewigkeit.EwigkeitCutscene;
import com.github.prinevo.moreskills.client.fx.ewigkeit.EwigkeitVisuals;
import com.github.prinevo.moreskills.limbo.IWantLimboData;
import com.github.prinevo.moreskills.limbo.IWantLimboRoom;
import com.github.prinevo.moreskills.net.msg.EwigkeitVfxPayload;
import com.github.prinevo.moreskills.registry.MoreSkillsGameRules;
import com.github.prinevo.moreskills.registry.block.ModBlocks;
import com.github.prinevo.moreskills.registry.effect.ModEffects;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import dev.architectury.networking.NetworkManager;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The limbo room's seal, Ewigkeit's cutscene skip key, Space Embodiment's dimension chat, Mori recoil's keys. */
class UserTriggersTest {
    /** A fresh player at its own spot in x 9,275,000..9,299,999. */
    private static ServerPlayer player(String name, int spot) {
        // Spot n puts the player at x = 9,275,000 + n * 1000, so spot 2 gives 9,277,000; spots are
        // a thousand blocks apart so the tests do not meet.
        ServerPlayer p = TestGame.player(name);
        p.setPos(9_275_000.0 + spot * 1000.0, 64.0, 0.0);
        return p;
    }

    private static Zombie zombie(double x, double y, double z) {
        // Built from the entity type with its default health and added to the level at once.
        Zombie z0 = EntityType.ZOMBIE.create(TestGame.LEVEL);
        z0.setPos(x, y, z);
        TestGame.LEVEL.addFreshEntity(z0);
        return z0;
    }

    @Test
    void limboRoomIsSealedUnbreakableAndKeepsOthersOut() {
        ServerPlayer p = player("TriggerLimbo", 0);
        assertTrue(TestGame.skills(p).learnSkill(TestGame.skill("i_want_to_be_just_like_you")));
        // Ticks once, only on a level that has never ticked, so the game time is above zero before
        // the death is handled.
        if (TestGame.LEVEL.getGameTime() == 0) TestGame.tick(1);
        Zombie killer = zombie(p.getX() + 2, p.getY(), p.getZ());
        // The killer learns these three skills before the lethal hit, and the test then expects
        // the player to be held in limbo rather than dead.
        for (String s : List.of("green_thumb", "boogie_woogie", "fungus_infection"))
            SkillAPI.getSkillsFrom(killer).learnSkill(TestGame.skill(s));
        p.hurt(TestGame.LEVEL.damageSources().mobAttack(killer), 10000F);
        assertTrue(IWantLimboData.isActive(p), "in limbo");
        ServerLevel level = p.serverLevel();
        // The room's center comes from the level, and every position below is an offset from it.
        BlockPos center = IWantLimboRoom.center(level);
        try {
            // Walking out brings the player back to the middle of the room.
            p.teleportTo(center.getX() + 40.5, center.getY(), center.getZ());
            TestGame.tick(1);
            assertTrue(IWantLimboRoom.isInsideRoom(level, p.blockPosition()), p.blockPosition().toString());

            // Its walls can be neither broken nor blown up; blocks outside can.
            BlockPos wall = center.offset(9, 2, 0), outside = center.offset(10, 2, 0);
            assertTrue(level.getBlockState(wall).is(Blocks.BLACK_CONCRETE), "the room was built");
            // A canceled break event means the wall survives; the event for the outside block must
            // pass through.
            assertTrue(NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, wall, level.getBlockState(wall), p)).isCanceled());
            assertFalse(NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, outside, level.getBlockState(outside), p)).isCanceled());
            List<BlockPos> blown = new ArrayList<>(List.of(wall, outside));
            // The detonate event holds the mutable list of blocks the explosion would remove; the
            // handler drops the wall from it, leaving only the outside block.
            NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, null, blown, new ArrayList<>()));
            assertEquals(List.of(outside), blown);

            // An intruder is sent away within 10 ticks.
            Zombie intruder = zombie(center.getX() + 3.5, center.getY(), center.getZ() + 3.5);
            TestGame.tick(10);
            assertFalse(IWantLimboRoom.isInsideRoom(level, intruder.blockPosition()), "the intruder was expelled");
            intruder.discard();
        } finally {
            // Limbo state and the killer are cleared even when an assertion fails, so later tests
            // on this level find no active room and no stray zombie.
            IWantLimboData.clear(p);
            killer.discard();
        }
    }

    @Test
    void ewigkeitSkipKeyEndsTheCutscene() {
        // The client singleton's player and level are saved first and restored in the finally
        // block.
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer previousPlayer = mc.player;
        ClientLevel previousLevel = mc.level;
        ServerPlayer viewer = player("TriggerFilm", 1);
        mc.level = new ClientLevel();
        mc.level.setGameTime(5000);
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "TriggerFilm"));
        try {
            // The server sends a film (kind 58) owned by this player.
            NetworkManager.sendToPlayer(viewer, new EwigkeitVfxPayload(58, mc.player.getId(), 0, 0, 64, 0, 0, 64, 12, 8F, 400));
            assertNotNull(EwigkeitVisuals.film(), "the film arrived");
            // Two client ticks with no key pressed must leave the cutscene running.
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            assertTrue(EwigkeitCutscene.running(), "the film plays on");

            // One click of the J key; the next client tick handles it and clears the film, and the
            // cutscene stops on the tick after that.
            KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_J));
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            assertNull(EwigkeitVisuals.film(), "J skipped it");
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            assertFalse(EwigkeitCutscene.running());
        } finally {
            // The reset and one more tick stop any cutscene left over when an assertion failed.
            EwigkeitVisuals.reset();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            mc.player = previousPlayer;
            mc.level = previousLevel;
        }
    }

    @Test
    void moriRecoilEndingLeavesNoKeyHeldThatWasReleased() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer previousPlayer = mc.player;
        ClientLevel previousLevel = mc.level;
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "TriggerRecoil"));
        KeyMapping jump = mc.options.keyJump;
        try {
            KeyMapping.set(jump.getKey(), true); // jump is held as the recoil starts
            mc.player.addEffect(new MobEffectInstance(ModEffects.MORI_RECOIL, 200));
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            KeyMapping.set(jump.getKey(), false); // and let go during it
            // Removing the effect ends the recoil; on the next tick the handler must not press
            // jump again, because the key was released during the recoil.
            mc.player.removeEffect(ModEffects.MORI_RECOIL);
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            assertFalse(jump.isDown(), "the ended recoil does not press jump again");
        } finally {
            // The key, player and level are put back whatever the outcome.
            jump.setDown(false);
            mc.player = previousPlayer;
            mc.level = previousLevel;
        }
    }

    /**
     * Posts a chat line as the player and reports whether a handler canceled it, which in these
     * tests means the line was taken as a dimension request.
     */
    private static boolean chat(ServerPlayer p, String text) {
        return NeoForge.EVENT_BUS.post(new ServerChatEvent(p, text, Component.literal(text))).isCanceled();
    }

    /**
     * The text of the newest message sent to the test player.
     */
    private static String last(ServerPlayer p) {
        return p.messages.getLast().getString();
    }

    @Test
    void spaceEmbodimentTearsIntoATypedDimension() {
        ServerPlayer p = player("TriggerTear", 2);
        EnergyHelper.setMaxMagicule(p, 1.0E6);
        TensuraStorages.getExistenceFrom(p).setMagicule(100_000);
        // The unique owner data rule is off only while the skill is learned, then set back to its
        // former value, so other tests see the rule unchanged.
        var rule = TestGame.LEVEL.getGameRules().getRule(MoreSkillsGameRules.UNIQUE_OWNER_DATA);
        boolean was = TestGame.LEVEL.getGameRules().getBoolean(MoreSkillsGameRules.UNIQUE_OWNER_DATA);
        rule.set(false, TestGame.SERVER);
        try {
            assertTrue(TestGame.skills(p).learnSkill(TestGame.skill("asmoday")));
        } finally {
            rule.set(was, TestGame.SERVER);
        }
        try {
            // Sneaking while pressing and releasing the skill opens the tear that waits for a
            // dimension id in chat.
            p.setShiftKeyDown(true);
            TestGame.skills(p).handleSkillPress(TestGame.skill("asmoday"), 0, 0);
            TestGame.skills(p).handleSkillRelease(0);
            p.setShiftKeyDown(false);
            assertFalse(p.messages.isEmpty(), "nothing said after the press");
            assertTrue(last(p).startsWith("Space Embodiment opened. Type a dimension id in chat."), last(p));

            // Input not in namespace:path form is consumed and answered with the format hint.
            assertTrue(chat(p, "Not A Dimension!"));
            assertEquals("Invalid dimension id. Use namespace:path, like minecraft:the_end.", last(p));
            // A well-formed id that names no dimension is consumed as well, and the reply lists
            // the dimensions.
            assertTrue(chat(p, "tensuramoreskills:nowhere"));
            assertTrue(last(p).startsWith("That dimension does not exist. Dimensions: "), last(p));
            // Magicule is read after the two mistakes, so the exact 8000 drop checked below shows
            // they cost nothing and the successful tear costs 8000.
            double magicule = TensuraStorages.getExistenceFrom(p).getMagicule();
            assertTrue(chat(p, "tensuramoreskills:avalon"), "the request stayed open after the mistakes");
            assertEquals(ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "avalon"), p.level().dimension().location());
            assertEquals(magicule - 8000.0, TensuraStorages.getExistenceFrom(p).getMagicule(), 1e-6);
            // The request closes once it is used, so the same text now passes as ordinary chat.
            assertFalse(chat(p, "tensuramoreskills:avalon"), "used up: chat is chat again");
        } finally {
            // The player returns to the test level and forgets the skill, so no request or skill
            // carries over.
            p.teleportTo(TestGame.LEVEL, p.getX(), 64, 0, 0, 0);
            TestGame.skills(p).forgetSkill(TestGame.skill("asmoday"));
        }
    }

    @Test
    void pathsPortalTakesThePlayerBackToTheOverworldPortal() {
        var key = ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "paths"));
        // The Paths level is created only if the server has none, and this is remembered so that
        // the finally block removes only a level this test made.
        boolean added = TestGame.SERVER.getLevel(key) == null;
        ServerLevel paths = added ? new ServerLevel(TestGame.SERVER, key) : TestGame.SERVER.getLevel(key);
        BlockPos portal = new BlockPos(9_290_000, 64, 900);
        // A stone block supports the portal; both blocks are cleared again in the finally block.
        TestGame.LEVEL.setBlock(portal.below(), Blocks.STONE.defaultBlockState(), 3);
        TestGame.LEVEL.setBlock(portal, ModBlocks.PATHS_PORTAL.get().defaultBlockState(), 3);
        ServerPlayer p = TestGame.player("TriggerReturn");
        // A large maximum magicule is set before the player steps in, then set to zero once in the
        // Paths to show that the way back needs none.
        p.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(5_000_000.0);
        p.moveTo(portal.getX() + 0.5, portal.getY(), portal.getZ() + 0.5);
        BlockPos arrival = null;
        try {
            // 105 ticks in the portal is enough to be moved into the Paths.
            TestGame.tick(105);
            assertSame(paths, p.level(), "in the Paths");
            // The arrival spot is kept so the finally block can clear that block in the Paths.
            arrival = p.blockPosition();
            // No EP is needed to leave: after the arrival cooldown and 5 s in the return portal, back home.
            p.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(0.0);
            // Ticks one at a time, at most 400, and stops as soon as the player has left the
            // Paths.
            for (int i = 0; i < 400 && p.level() == paths; i++) TestGame.tick(1);
            assertSame(TestGame.LEVEL, p.level());
            // The player comes back onto the very portal block the trip started from.
            assertEquals(portal, p.blockPosition(), "at the portal the player left from");
        } finally {
            TestGame.LEVEL.setBlock(portal, Blocks.AIR.defaultBlockState(), 3);
            TestGame.LEVEL.setBlock(portal.below(), Blocks.AIR.defaultBlockState(), 3);
            if (arrival != null) paths.setBlock(arrival, Blocks.AIR.defaultBlockState(), 3);
            // Removes the level it created through the iterator over the server's levels.
            if (added) for (var it = TestGame.SERVER.getAllLevels().iterator(); it.hasNext(); ) if (it.next() == paths) it.remove();
        }
    }
}
