/*
 * Runs the Caedros handlers on a live test server and checks what they leave behind:
 * persistent-data keys, inventory slots, health, soul points, mastery, and whether posted NeoForge
 * events come back canceled or changed. Most tests run inside owner. It turns the unique-owner
 * rule off, learns the skill on a fresh player, and runs the body. Its finally block then forgets
 * the skill, drops the per-UUID Caedros state and restores the rule, so ownership does not carry
 * into the next test. Players are placed 1000 blocks apart on x, so entities spawned next to one
 * test's player sit far from any other test's player.
 */
package com.github.prinevo.moreskills.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.ability.skill.ultimate.CaedrosGodOfConquestSkill;
import com.github.prinevo.moreskills.handler.caedros.Caedros;
import com.github.prinevo.moreskills.handler.caedros.CaedrosCurses;
import com.github.prinevo.moreskills.handler.caedros.CaedrosGuilt;
import com.github.prinevo.moreskills.registry.MoreSkillsGameRules;
import com.github.prinevo.moreskills.registry.TenaddexItems;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DecoratedPotBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import org.junit.jupiter.api.Test;

/** ModCaedrosHandler: its init listeners (death, toss, tick) and the runtime listeners moved in from 002 (initRuntime). */
class CaedrosRuntimeTest {
    /**
     * Skill id passed to TestGame.skill for every learn, toggle, press and forget in this class.
     */
    private static final String CAEDROS = "caedros_god_of_conquest";
    /**
     * Shared by every test and never reset, so each player gets a distinct slot: the player built
     * with value n stands at x = 9,800,000 + 1000 n; for n = 2 that is 9,802,000.
     */
    private static final AtomicInteger SLOT = new AtomicInteger();

    /** A fresh player in this class's region (x 9,800,000 + 1000 n). */
    private static ServerPlayer player(String name) {
        ServerPlayer p = TestGame.player(name);
        p.setPos(9_800_000 + 1000.0 * SLOT.getAndIncrement(), 64, 0);
        return p;
    }

    /** Caedros is exclusive: learned with the owner rule off, forgotten afterwards. */
    private static void owner(String name, Consumer<ServerPlayer> body) {
        // The current value is saved first so the finally block can put it back, whatever it was
        // before the test.
        boolean rule = TestGame.LEVEL.getGameRules().getBoolean(MoreSkillsGameRules.UNIQUE_OWNER_DATA);
        TestGame.LEVEL.getGameRules().getRule(MoreSkillsGameRules.UNIQUE_OWNER_DATA).set(false, TestGame.SERVER);
        ServerPlayer p = player(name);
        try {
            // If learning is refused, the assertion fails before the body runs, and the finally
            // block still cleans up.
            assertTrue(TestGame.skills(p).learnSkill(TestGame.skill(CAEDROS)));
            body.accept(p);
        } finally {
            TestGame.skills(p).forgetSkill(TestGame.skill(CAEDROS));
            // Forgetting the skill is not enough on its own: the state Caedros keeps per player
            // UUID is dropped too.
            Caedros.dropState(p.getUUID());
            TestGame.LEVEL.getGameRules().getRule(MoreSkillsGameRules.UNIQUE_OWNER_DATA).set(rule, TestGame.SERVER);
        }
    }

    private static void toggle(ServerPlayer p) {
        // Each test calls this once, so it moves the skill from untoggled to toggled; a false
        // return fails the test.
        assertTrue(TestGame.skills(p).handleSkillToggle(TestGame.skill(CAEDROS)));
    }

    /**
     * Places the zombie dx blocks along x from the player, at the same y and z.
     */
    private static Zombie zombie(ServerPlayer near, double dx, float health) {
        Zombie z = EntityType.ZOMBIE.create(TestGame.LEVEL);
        z.setPos(near.getX() + dx, near.getY(), near.getZ());
        // The base max health is raised before setHealth because setHealth clamps to max health; a
        // zombie's default of 20 would otherwise turn 1000 into 20.
        z.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
        z.setHealth(health);
        TestGame.LEVEL.addFreshEntity(z);
        return z;
    }

    /**
     * A new stack on each call, so tests never share one halberd instance.
     */
    private static ItemStack halberd() {
        return new ItemStack(TenaddexItems.CAEDROS_ASHEN_HALBERD.get());
    }

    // ---- init: ServerTick, LivingDeath, ItemToss

    @Test
    void serverTickGrowsGuiltWhileUntoggled() {
        owner("CaedrosGuiltTick", p -> {
            // Guilt starts at 0 in the persistent-data key. The skill is learned but never toggled
            // here, so any rise after 20 ticks comes from the server tick.
            p.getPersistentData().putDouble("TenaddexCaedrosGuilt", 0);
            TestGame.tick(20);
            assertTrue(p.getPersistentData().getDouble("TenaddexCaedrosGuilt") > 0);
        });
    }

    @Test
    void anUnmasteredOwnerGainsAmbientMasteryEvery80Ticks() {
        owner("CaedrosAmbient", p -> {
            // Mastery is read before the ticks; 80 ticks spans the interval named in the test.
            double before = TestGame.skills(p).getSkill(TestGame.skill(CAEDROS)).orElseThrow().getMastery();
            TestGame.tick(80);
            assertTrue(TestGame.skills(p).getSkill(TestGame.skill(CAEDROS)).orElseThrow().getMastery() > before);
        });
    }

    @Test
    void killsByAToggledOwnerQueueAConstructSwordThatStrikes() {
        owner("CaedrosConstructKill", p -> {
            // Guilt is preloaded to 1,000,000 here and in the other tests that toggle the skill.
            p.getPersistentData().putDouble("TenaddexCaedrosGuilt", 1_000_000);
            // The tough zombie, 5 blocks away with 1000 health, is the only target left for a
            // sword. Each 20-health zombie 2 blocks away dies from the 1000 player-attack hit and
            // serves as the kill trigger.
            Zombie tough = zombie(p, 5, 1000);
            zombie(p, 2, 20).hurt(TestGame.LEVEL.damageSources().playerAttack(p), 1000F);
            TestGame.tick(20);
            // The first kill happens before toggle, so the tough zombie must still be at exactly
            // 1000.
            assertEquals(1000, tough.getHealth(), "an untoggled owner's kill makes no sword");
            toggle(p);
            // The same kill after toggle; the 20 ticks after it give the queued sword time to
            // strike.
            zombie(p, 2, 20).hurt(TestGame.LEVEL.damageSources().playerAttack(p), 1000F);
            TestGame.tick(20);
            assertTrue(tough.getHealth() < 1000, "the sword strikes a target in range");
        });
    }

    @Test
    void tossingTheSummonedHalberdSweepsAndReturnsIt() {
        owner("CaedrosToss", p -> {
            // Magicule is set to 1e9 before the press.
            TensuraStorages.getExistenceFrom(p).setMagicule(1e9);
            // A press followed by a release of slot 0 summons the halberd into the main hand.
            TestGame.skills(p).handleSkillPress(TestGame.skill(CAEDROS), 0, 0);
            TestGame.skills(p).handleSkillRelease(0);
            Zombie z = zombie(p, 3, 1000);
            // The hand is emptied, so a halberd found there afterwards was put back by the toss
            // handler.
            p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            ItemEntity tossed = new ItemEntity(TestGame.LEVEL, p.getX(), p.getY(), p.getZ(), halberd());
            TestGame.LEVEL.addFreshEntity(tossed);
            // The event is posted by hand with the item entity already in the level. The handler
            // must cancel it, remove the entity, re-equip the halberd and sweep the zombie 3
            // blocks away.
            assertTrue(NeoForge.EVENT_BUS.post(new ItemTossEvent(tossed, p)).isCanceled());
            assertTrue(tossed.isRemoved());
            assertTrue(Caedros.isHalberd(p.getMainHandItem()));
            assertTrue(z.getHealth() < 1000);
        });
    }

    @Test
    void droppingTheHalberdKeepsExactlyOne() {
        owner("CaedrosDrop", p -> {
            p.setItemInHand(InteractionHand.MAIN_HAND, halberd());
            // drop(true) drops the whole main-hand stack.
            p.drop(true);
            // Only the main item list is counted, not armour or offhand. A count of exactly 1
            // rules out both loss and duplication.
            assertEquals(1, p.getInventory().items.stream().filter(Caedros::isHalberd).count(), "put back, not lost");
            // Cleared so the second half counts only the summoned halberd.
            p.getInventory().clearContent();
            TensuraStorages.getExistenceFrom(p).setMagicule(1e9);
            TestGame.skills(p).handleSkillPress(TestGame.skill(CAEDROS), 0, 0); // Conquest summons it into the main hand
            TestGame.skills(p).handleSkillRelease(0);
            p.drop(true);
            assertEquals(1, p.getInventory().items.stream().filter(Caedros::isHalberd).count(), "Conquest's toss hands it back once");
        });
    }

    @Test
    void toggledOwnerKeepsTheConquestHalberdAndItsGuiltOverTicks() {
        owner("CaedrosKeeps", p -> {
            TensuraStorages.getExistenceFrom(p).setMagicule(1e9);
            p.getPersistentData().putDouble("TenaddexCaedrosGuilt", 1_000_000);
            toggle(p);
            TestGame.skills(p).handleSkillPress(TestGame.skill(CAEDROS), 0, 0);
            TestGame.skills(p).handleSkillRelease(0);
            // 40 ticks with the skill toggled; the halberd and the guilt value must both still be
            // there afterwards.
            TestGame.tick(40);
            assertTrue(p.getInventory().items.stream().anyMatch(Caedros::isHalberd), "the summoned halberd stays");
            assertTrue(p.getPersistentData().getDouble("TenaddexCaedrosGuilt") > 0, "guilt stays where the skill reads it");
        });
    }

    @Test
    void deathAspectReviveCostsItsSoulPointsOnce() {
        owner("CaedrosRevive", p -> {
            CaedrosGodOfConquestSkill.setActiveAspect(p, CaedrosGodOfConquestSkill.CaedrosAspect.DEATH);
            // Six soul points, enough for one revive at a cost of 3 but not for two.
            TensuraStorages.getExistenceFrom(p).setSoulPoints(6);
            // Damage of 1e6 from genericKill is lethal, so any survival comes from the DEATH
            // aspect.
            p.hurt(p.damageSources().genericKill(), 1e6F);
            assertEquals(p.getMaxHealth(), p.getHealth());
            // 6 minus 3 leaves 3; a double charge would leave 0.
            assertEquals(3, TensuraStorages.getExistenceFrom(p).getSoulPoints(), "cost 3, charged once");
            assertTrue(p.messages.stream().anyMatch(m -> m.getString().contains("DEATH refuses you.")));
            TensuraStorages.getExistenceFrom(p).setSoulPoints(2);
            // Invulnerability frames from the first hit are cleared; without this the second hit
            // would be ignored rather than lethal.
            p.invulnerableTime = 0;
            p.hurt(p.damageSources().genericKill(), 1e6F);
            assertTrue(p.isDeadOrDying(), "too few soul points: no revive");
            // A refused revive leaves the 2 points untouched.
            assertEquals(2, TensuraStorages.getExistenceFrom(p).getSoulPoints());
        });
    }

    @Test
    void aWeakerWarOwnerLeavesAnotherOwnersConquestStanding() {
        owner("CaedrosWeakWar", p -> {
            ServerPlayer victim = player("CaedrosConquered");
            victim.getPersistentData().putBoolean("TenaddexConquered", true);
            // The victim is marked as conquered by a random UUID, never by p.
            victim.getPersistentData().putUUID("TenaddexWarBy", UUID.randomUUID()); // conquered by a stronger owner
            // EP 0 makes p the weaker owner.
            TensuraStorages.getExistenceFrom(p).setEP(0);
            CaedrosGodOfConquestSkill.setActiveAspect(p, CaedrosGodOfConquestSkill.CaedrosAspect.WAR);
            try {
                // Two ticks let the WAR aspect run against the conquered victim.
                TestGame.tick(2);
                assertTrue(victim.getPersistentData().getBoolean("TenaddexConquered"));
            } finally {
                // The victim player is not cleaned up elsewhere, so the aspect and both victim
                // keys are cleared here.
                CaedrosGodOfConquestSkill.setActiveAspect(p, null);
                victim.getPersistentData().remove("TenaddexConquered");
                victim.getPersistentData().remove("TenaddexWarBy");
            }
        });
    }

    // ---- 002's listeners: death (002's runtime tick is not wired: it would take the built skill's halberd and guilt)

    @Test
    void ownerDeathStripsHalberdsAndDeathsClearBlightAndDrain() {
        owner("CaedrosDies", p -> {
            // Slot 5 holds a halberd; the owner's death must empty it.
            p.getInventory().setItem(5, halberd());
            p.hurt(p.damageSources().genericKill(), 1e6F);
            assertTrue(p.getInventory().getItem(5).isEmpty());
            Zombie z = zombie(p, 3, 20);
            // The blight and drain keys are floats on the zombie; its death must remove both.
            z.getPersistentData().putFloat("CaedrosBlight", 0.5F);
            z.getPersistentData().putFloat("CaedrosUntouchDrain", 0.5F);
            z.hurt(TestGame.LEVEL.damageSources().genericKill(), 1000F);
            assertFalse(z.getPersistentData().contains("CaedrosBlight"));
            assertFalse(z.getPersistentData().contains("CaedrosUntouchDrain"));
        });
    }

    // ---- 002's listeners: damage hooks, halberd guards

    @Test
    void toggledOwnersHitsPassCancelsReductionsAndShields() {
        owner("CaedrosRend2", p -> {
            p.getPersistentData().putDouble("TenaddexCaedrosGuilt", 1_000_000);
            toggle(p);
            Zombie z = zombie(p, 3, 1000);
            // The event is built at 6. It is then reduced to 2 and canceled before posting,
            // standing in for earlier reductions and cancels; posting must undo both.
            LivingIncomingDamageEvent in = new LivingIncomingDamageEvent(z, TestGame.LEVEL.damageSources().playerAttack(p), 6F);
            in.setAmount(2F);
            in.setCanceled(true);
            NeoForge.EVENT_BUS.post(in);
            assertFalse(in.isCanceled());
            assertEquals(6F, in.getAmount(), "the reduced amount is restored");
            // Same target and source as the incoming event. Pre starts at 1 and must come back at
            // 6, the amount the incoming event was restored to.
            LivingDamageEvent.Pre pre = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(z, in.getSource(), 1F));
            assertEquals(6F, pre.getNewDamage(), "final damage lifted back to the intended amount");
            // The shield event starts as blocked. For the toggled owner's hit it comes back
            // unblocked.
            LivingShieldBlockEvent shield = new LivingShieldBlockEvent(z, new DamageContainer(in.getSource(), 6F), true);
            assertFalse(NeoForge.EVENT_BUS.post(shield).getBlocked());
            ServerPlayer other = player("CaedrosShieldOther");
            // The same setup with a non-owner player's attack stays blocked, so the bypass depends
            // on the attacker.
            LivingShieldBlockEvent blocked = new LivingShieldBlockEvent(z, new DamageContainer(TestGame.LEVEL.damageSources().playerAttack(other), 6F), true);
            assertTrue(NeoForge.EVENT_BUS.post(blocked).getBlocked());
        });
    }

    @Test
    void halberdIsKeptOutOfItemHoldersAndPots() {
        // No owner here: the halberd guards are checked with the skill never learned.
        ServerPlayer p = player("CaedrosHolders");
        p.setItemInHand(InteractionHand.MAIN_HAND, halberd());
        // The frame and allay are constructed but never added to the level; only the interaction
        // events are posted.
        ItemFrame frame = new ItemFrame(null, TestGame.LEVEL);
        Allay allay = new Allay(EntityType.ALLAY, TestGame.LEVEL);
        Zombie z = zombie(p, 3, 20);
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, frame)).isCanceled());
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(p, InteractionHand.MAIN_HAND, allay, Vec3.ZERO)).isCanceled());
        // A plain mob is not an item holder, so interacting with it goes through.
        assertFalse(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, z)).isCanceled());
        BlockPos pot = p.blockPosition().above(3);
        // A pot built from a new DecoratedPotBlock is placed three blocks above the player with
        // flag 3.
        TestGame.LEVEL.setBlock(pot, new DecoratedPotBlock(BlockBehaviour.Properties.of()).defaultBlockState(), 3);
        try {
            assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, pot, Direction.UP)).isCanceled());
            // With a bone in hand, neither the pot nor the frame is blocked. The guard depends on
            // the held halberd.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BONE));
            assertFalse(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, pot, Direction.UP)).isCanceled());
            assertFalse(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, frame)).isCanceled());
        } finally {
            // The pot is always removed so the block does not outlast the test.
            TestGame.LEVEL.setBlock(pot, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void closingAContainerPurgesHalberdsOutsideTheOwnersInventory() {
        owner("CaedrosChest", p -> {
            // One halberd sits in a container and another in the owner's slot 4.
            SimpleContainer chest = new SimpleContainer(halberd());
            p.getInventory().setItem(4, halberd());
            // An anonymous menu with a null type and id 7 exposes both slots. It is set as the
            // open menu so the Close handler scans it.
            p.containerMenu = new AbstractContainerMenu(null, 7) {
                {
                    addSlot(new Slot(chest, 0, 0, 0));
                    addSlot(new Slot(p.getInventory(), 4, 0, 0));
                }
                @Override public boolean stillValid(Player player) { return true; }
                @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
            };
            // Close is posted directly; the menu is never opened through the server.
            NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Close(p));
            assertTrue(chest.getItem(0).isEmpty());
            assertTrue(Caedros.isHalberd(p.getInventory().getItem(4)), "own inventory is left alone");
            // The player's own inventory menu is restored so the custom menu does not stay open.
            p.containerMenu = p.inventoryMenu;
        });
    }
}
