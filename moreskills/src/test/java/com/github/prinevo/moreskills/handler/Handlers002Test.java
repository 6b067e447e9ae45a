/*
 * Exercises event listeners of several skill handlers directly. Most checks post NeoForge events
 * on the bus and read back cancellation, persistent data, skill tags, attributes or learned
 * skills. Others tick the game so that per-tick handlers run. Each player gets its own x
 * coordinate from the shared `SPOT` counter, so one test's area effects stay away from another
 * test's entities. `learn` asserts that a skill is newly learned before returning its instance,
 * and several tests forget that skill in a finally block because player names and the level are
 * shared across the run.
 */
package com.github.prinevo.moreskills.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.handler.aquilar.AquilarLine;
import com.github.prinevo.moreskills.handler.hellfire.HellfireLine;
import com.github.prinevo.moreskills.handler.phainon.PhainonHandler;
import com.github.prinevo.moreskills.handler.phainon.PhainonProgress;
import com.github.prinevo.moreskills.handler.phainon.PhainonShatterDebris;
import com.github.prinevo.moreskills.handler.phainon.PhainonTicker;
import com.github.prinevo.moreskills.handler.ronova.RonovaDeadLand;
import com.github.prinevo.moreskills.registry.TenaddexItems;
import com.github.prinevo.moreskills.registry.skill.ShadeSkills;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.item.misc.ResetScrollItem;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingUseTotemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEnchantItemEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import org.junit.jupiter.api.Test;

/** The 002 listeners that 001 did not reach: Phainon ticker/safety/debris/handler, Feldway reset tracking, gene mobs, Arthur runtime, Aquilar, Ewigkeit, Hellfire, Ronova. */
class Handlers002Test {
    /**
     * Counts the spots handed out so far; each call places the next player 1000 blocks further
     * along x.
     */
    private static final AtomicInteger SPOT = new AtomicInteger();

    /** A fresh player at its own spot in x 9,450,000..9,499,999. */
    private static ServerPlayer player(String name) {
        ServerPlayer p = TestGame.player(name);
        // Worked: the fourth call (counter 3) puts the player at x 9,453,000, and fifty calls stay
        // inside the stated range.
        p.setPos(9_450_000 + 1000 * SPOT.getAndIncrement(), 64, 0);
        return p;
    }

    private static Zombie zombie(Player near, double dz) {
        Zombie z = EntityType.ZOMBIE.create(TestGame.LEVEL);
        // Spawned `dz` blocks along z from the given player, at the same height.
        z.setPos(near.getX(), near.getY(), near.getZ() + dz);
        TestGame.LEVEL.addFreshEntity(z);
        return z;
    }

    private static Holder<MobEffect> fear() {
        return TensuraMobEffects.getReference(TensuraMobEffects.FEAR);
    }

    private static ManasSkillInstance learn(LivingEntity e, String skill) {
        // Fails the test when `learnSkill` returns false, so an instance left over from an earlier
        // test is never reused without notice.
        assertTrue(SkillAPI.getSkillsFrom(e).learnSkill(TestGame.skill(skill)), skill);
        return SkillAPI.getSkillsFrom(e).getSkill(TestGame.skill(skill)).orElseThrow();
    }

    // ---- Phainon (002)

    @Test
    void tickerRunsPhainonOnFlaggedMobBearersAndDropsTheFlagWithoutTheSkill() {
        ServerPlayer p = player("PhainonMobSpot");
        Zombie bearer = zombie(p, 3);
        Zombie stale = zombie(p, 5);
        try {
            learn(bearer, "phainon");
            // Flags the zombie as a bearer and backdates its glide start by ten ticks, so a single
            // tick is enough for the glide to time out.
            bearer.getPersistentData().putBoolean(PhainonTicker.BEARER, true);
            bearer.getPersistentData().putLong("PhainonGlide", TestGame.LEVEL.getGameTime() - 10);
            bearer.setNoGravity(true);
            // This zombie carries the flag but not the skill, so the ticker is expected to drop
            // the flag.
            stale.getPersistentData().putBoolean(PhainonTicker.BEARER, true);
            TestGame.tick(1);
            assertFalse(bearer.getPersistentData().contains("PhainonGlide"), "the glide ran out");
            assertFalse(bearer.isNoGravity());
            assertTrue(bearer.getPersistentData().getBoolean(PhainonTicker.BEARER));
            assertFalse(stale.getPersistentData().contains(PhainonTicker.BEARER));
        } finally {
            SkillAPI.getSkillsFrom(bearer).forgetSkill(ShadeSkills.PHAINON.get());
        }
    }

    @Test
    void changingDimensionOrLoggingOutCancelsRunningMoves() {
        ServerPlayer p = player("PhainonTraveller");
        try {
            ManasSkillInstance inst = learn(p, "phainon");
            inst.getOrCreateTag().putInt("PhainonLightTicks", 20);
            inst.getOrCreateTag().putInt("PhainonSoulscorchGuard", 5);
            // A dimension change must end the light move entirely and zero the guard counter
            // rather than remove it.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(p, Level.OVERWORLD, Level.NETHER));
            assertFalse(inst.getOrCreateTag().contains("PhainonLightTicks"));
            assertEquals(0, inst.getOrCreateTag().getInt("PhainonSoulscorchGuard"));
            inst.getOrCreateTag().putInt("PhainonFallTicks", 20);
            // Logging out clears the fall move in the same way.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
            assertFalse(inst.getOrCreateTag().contains("PhainonFallTicks"));
        } finally {
            TestGame.skills(p).forgetSkill(ShadeSkills.PHAINON.get());
        }
    }

    @Test
    void strayShatterDebrisIsKeptOutOfTheLevel() {
        ServerPlayer p = player("PhainonDebris");
        Zombie stray = zombie(p, 2);
        stray.addTag(PhainonShatterDebris.TAG);
        // `post` returns the event, so `isCanceled` is read straight from it; only the tagged
        // zombie is kept out.
        assertTrue(NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(stray, TestGame.LEVEL)).isCanceled());
        assertFalse(NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(zombie(p, 4), TestGame.LEVEL)).isCanceled());
    }

    @Test
    void enchantingFeedsReasonAndAnUnrevivableDeathRefusesTotemAndRescue() {
        ServerPlayer p = player("PhainonEnchanter");
        try {
            ManasSkillInstance inst = learn(p, "phainon");
            // One enchanting event adds one point to the REASON flame in the skill's progress.
            NeoForge.EVENT_BUS.post(new PlayerEnchantItemEvent(p, new ItemStack(Items.IRON_SWORD)));
            assertEquals(1, PhainonProgress.get(inst).getProgress(PhainonProgress.CoreFlame.REASON));
        } finally {
            TestGame.skills(p).forgetSkill(ShadeSkills.PHAINON.get());
        }
        Zombie z = zombie(p, 3);
        // Without the unrevivable mark, a totem may still save the zombie.
        assertFalse(NeoForge.EVENT_BUS.post(new LivingUseTotemEvent(z, z.damageSources().generic())).isCanceled());
        // The mark holds a game time 100 ticks ahead, so it is still active when the events below
        // are posted.
        z.getPersistentData().putLong("PhainonUnrevivable", TestGame.LEVEL.getGameTime() + 100);
        assertTrue(NeoForge.EVENT_BUS.post(new LivingUseTotemEvent(z, z.damageSources().generic())).isCanceled());
        LivingDeathEvent saved = new LivingDeathEvent(z, z.damageSources().generic());
        // The death is cancelled in advance, as another listener saving the zombie would do; the
        // handler must undo that cancellation.
        saved.setCanceled(true);
        assertFalse(NeoForge.EVENT_BUS.post(saved).isCanceled(), "nor may anything else save it");
    }

    @Test
    void respawnAfterLosingACarriedFlameResetsThePlayerOnce() {
        ServerPlayer p = player("PhainonVessel");
        learn(p, "green_thumb");
        // The flag is stored in the persisted compound, which survives respawn, so the handler
        // finds it on the new life.
        persisted(p).putBoolean("PhainonRecurrenceReset", true);
        // The second argument marks a return from the End, and in that case the player keeps
        // everything.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(p, true));
        assertTrue(TestGame.skills(p).hasSkill(TestGame.skill("green_thumb")), "back from the End: no reset");
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(p, false));
        // An ordinary respawn wipes learned skills (green_thumb is gone) and consumes the flag, so
        // the reset happens only once.
        assertFalse(TestGame.skills(p).hasSkill(TestGame.skill("green_thumb")));
        assertFalse(persisted(p).contains("PhainonRecurrenceReset"));
    }

    private static CompoundTag persisted(Player p) {
        // `getCompound` returns a new empty tag when the key is missing, so the compound is stored
        // first; otherwise writes through the returned tag would be lost.
        if (!p.getPersistentData().contains(Player.PERSISTED_NBT_TAG)) p.getPersistentData().put(Player.PERSISTED_NBT_TAG, new CompoundTag());
        return p.getPersistentData().getCompound(Player.PERSISTED_NBT_TAG);
    }

    // ---- FeldwayRewardHandler (002): reset tracking

    @Test
    void aResetCounterRiseAfterLoginReleasesExclusiveSkills() {
        ServerPlayer p = player("FeldwayResetCounter");
        try {
            learn(p, "ronova");
            // Login records the player's current reset counter; 20 ticks with no change leave
            // exclusive skills in place.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
            TestGame.tick(20);
            assertTrue(TestGame.skills(p).hasSkill(TestGame.skill("ronova")), "no rise: kept");
            // A rise in the counter after login is what the handler watches for, and within 20
            // ticks it removes ronova.
            TensuraStorages.getPlayerDataFrom(p).increaseResetCounter();
            TestGame.tick(20);
            assertFalse(TestGame.skills(p).hasSkill(TestGame.skill("ronova")));
        } finally {
            TestGame.skills(p).forgetSkill(TestGame.skill("ronova"));
        }
    }

    @Test
    void aFinishedSkillResetScrollReleasesExclusiveSkillsButACancelledOneDoesNot() {
        ServerPlayer p = player("FeldwayScroll");
        // A skill-reset scroll built directly with default item properties.
        ItemStack scroll = new ItemStack(new ResetScrollItem(ResetScrollItem.ResetType.RESET_SKILL, new Item.Properties()));
        try {
            learn(p, "ronova");
            // `Stop` reports the remaining use ticks; as the assertion message states, 35
            // remaining means only 5 ticks of use, which counts as cancelled.
            NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Stop(p, scroll, 35));
            // The stack is emptied before the tick, as a used-up scroll would be, and grown back
            // before the next try.
            scroll.shrink(1);
            TestGame.tick(1);
            assertTrue(TestGame.skills(p).hasSkill(TestGame.skill("ronova")), "5 ticks of use: cancelled");
            scroll.grow(1);
            // With 10 ticks remaining the read counts as finished, so ronova is gone after the
            // tick.
            NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Stop(p, scroll, 10));
            scroll.shrink(1);
            TestGame.tick(1);
            assertFalse(TestGame.skills(p).hasSkill(TestGame.skill("ronova")));
        } finally {
            TestGame.skills(p).forgetSkill(TestGame.skill("ronova"));
        }
    }

    // ---- GeneEditorMobHandler (002): its mob ticks

    @Test
    void geneMobTicksRefillItsPoolsTurnOnItsAttackerAndStrikeIt() {
        ServerPlayer p = player("GeneAggressor");
        // A million health keeps the player alive through the gene mob's multiplied hits while the
        // loop below waits for one to land.
        p.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000_000);
        p.setHealth(1_000_000F);
        Zombie mob = zombie(p, 2);
        mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        mob.setHealth(1000F);
        GeneEditorMobHandler.addInjectedData(mob, List.of(), 100, 0, 0, 0);
        EnergyHelper.setMaxMagicule(mob, 500);
        // The magicule pool starts empty under a 500 maximum; one tick must refill it exactly to
        // the max attribute value.
        TensuraStorages.getExistenceFrom(mob).setMagicule(0);
        mob.hurt(TestGame.LEVEL.damageSources().playerAttack(p), 1F);
        // The target set by the hit is cleared, so the next tick must restore it from the recorded
        // attacker.
        mob.setTarget(null);
        TestGame.tick(1);
        assertEquals(mob.getAttributeValue(TensuraAttributes.MAX_MAGICULE), TensuraStorages.getExistenceFrom(mob).getMagicule(), 1e-6);
        assertTrue(TensuraStorages.getExistenceFrom(mob).getMagicule() > 0);
        assertSame(p, mob.getTarget(), "it turns back on its attacker");
        // Ticks one at a time, for at most 200 ticks, until the player has taken any damage.
        for (int i = 0; i < 200 && p.getHealth() == p.getMaxHealth(); i++) TestGame.tick(1); // its work shares a 2.5 ms budget a tick
        assertTrue(p.getHealth() < p.getMaxHealth(), "the server tick drives its melee on the target");
    }

    // ---- ArthurRuntimeHandler

    @Test
    void arthurRuntimeGrantsAuthorityAndToggledKingShrugsOffFear() {
        ServerPlayer p = player("ArthurRuntime");
        ManasSkillInstance arthur = learn(p, "arthur_once_and_future_king");
        // Twenty ticks let the runtime handler apply its attributes to the new Arthur bearer.
        TestGame.tick(20);
        assertTrue(p.getAttributeValue(TensuraAttributes.DODGE_NEGATE_CHANCE) >= 100);
        // Fear is given for 200 ticks, so after a single tick only the handler can have removed
        // it.
        p.addEffect(new MobEffectInstance(fear(), 200));
        TestGame.tick(1);
        assertTrue(p.hasEffect(fear()), "not toggled: fear stays");
        arthur.setToggled(true);
        TestGame.tick(1);
        assertFalse(p.hasEffect(fear()));
    }

    // ---- AquilarLine, Ewigkeit, HellfireLine listeners

    @Test
    void aSealedPlayerCanNeitherHealNorActNorAttack() {
        ServerPlayer p = player("AquilarHealSeal");
        learn(p, "aquilar_lord_of_spacetime");
        // Energy is set to 1.0E9 so that the cast's cost cannot be the reason it fails.
        TensuraStorages.getExistenceFrom(p).setMagicule(1.0E9);
        EnergyHelper.setMaxMagicule(p, 1.0E9);
        ServerPlayer target = TestGame.player("AquilarSealed");
        // The target stands six blocks along z from the caster.
        target.setPos(p.getX(), p.getY(), p.getZ() + 6);
        try {
            assertFalse(NeoForge.EVENT_BUS.post(new LivingHealEvent(target, 4F)).isCanceled());
            // Mode 2 is pressed, held for 25 ticks and then released, which must leave the target
            // locked.
            TestGame.skills(p).handleSkillPress(TestGame.skill("aquilar_lord_of_spacetime"), 0, 2);
            TestGame.tick(25);
            TestGame.skills(p).handleSkillRelease(0);
            assertTrue(AquilarLine.locked(target));
            assertTrue(NeoForge.EVENT_BUS.post(new LivingHealEvent(target, 4F)).isCanceled());
            assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(target, InteractionHand.MAIN_HAND)).isCanceled());
            assertTrue(NeoForge.EVENT_BUS.post(new AttackEntityEvent(target, p)).isCanceled());
        } finally {
            // `clearOwned` releases the seal so the sealed player is free for later tests.
            AquilarLine.clearOwned(p);
        }
    }

    @Test
    void ewigkeitConstructsDropNothing() {
        ServerPlayer p = player("EwigkeitMaker");
        Zombie golem = zombie(p, 2);
        // This owner mark is what makes the zombie count as an Ewigkeit construct.
        golem.getPersistentData().putUUID("EwigkeitOwner", p.getUUID());
        // The list is mutable because the handler empties the drops collection in place.
        List<ItemEntity> drops = new ArrayList<>(List.of(new ItemEntity(TestGame.LEVEL, 0, 0, 0, new ItemStack(Items.IRON_INGOT))));
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(golem, golem.damageSources().generic(), drops, true));
        assertTrue(drops.isEmpty());
        // Experience is cancelled the same way, leaving the event's dropped value at 0.
        LivingExperienceDropEvent xp = new LivingExperienceDropEvent(golem, p, 5);
        NeoForge.EVENT_BUS.post(xp);
        assertEquals(0, xp.getDroppedExperience());
    }

    @Test
    void hellfireSealBlocksUniqueSkillsUntilItRunsOut() {
        ServerPlayer p = player("HellfireSealed");
        learn(p, "pendragon");
        EnergyHelper.setMaxMagicule(p, 1.0E9);
        TensuraStorages.getExistenceFrom(p).setMagicule(1.0E9);
        // The seal ends at a game time 100 ticks ahead; while that time is still in the future,
        // the pendragon press yields no Excalibur.
        p.getPersistentData().putLong("HellfireSealUntil", TestGame.LEVEL.getGameTime() + 100);
        TestGame.skills(p).handleSkillPress(TestGame.skill("pendragon"), 0, 0);
        TestGame.skills(p).handleSkillRelease(0);
        assertFalse(p.getInventory().items.stream().anyMatch(s -> s.is(TenaddexItems.EXCALIBUR.get())), "sealed");
        // Removing the key lifts the seal, and the same press now puts Excalibur in the inventory.
        p.getPersistentData().remove("HellfireSealUntil");
        TestGame.skills(p).handleSkillPress(TestGame.skill("pendragon"), 0, 0);
        TestGame.skills(p).handleSkillRelease(0);
        assertTrue(p.getInventory().items.stream().anyMatch(s -> s.is(TenaddexItems.EXCALIBUR.get())));
    }

    @Test
    void hellfireTruthAddsToEveryMasteryGain() {
        ServerPlayer p = player("HellfireTruth");
        learn(p, "vanir_lord_of_hellfire");
        ManasSkillInstance thumb = learn(p, "green_thumb");
        // Worked: with truth t, one mastery point gives the Hellfire holder 1 + t mastery, while a
        // player without it gets exactly 1.
        int truth = HellfireLine.truth(p);
        assertTrue(truth > 0);
        thumb.addMasteryPoint(p);
        assertEquals(1 + truth, thumb.getMastery(), 1e-9);
        ServerPlayer other = player("HellfireNoTruth");
        ManasSkillInstance plain = learn(other, "green_thumb");
        plain.addMasteryPoint(other);
        assertEquals(1, plain.getMastery(), 1e-9);
    }

    // ---- RonovaDeathHandler, RonovaDeadLand (002)

    @Test
    void aRonovaBearersKillingBlowGoesThroughACancelledDeath() {
        ServerPlayer bearer = player("RonovaFinisher");
        ServerPlayer plain = player("RonovaBystander");
        Zombie z = zombie(bearer, 3);
        // At zero health the zombie is already dying, as it is when a death event fires.
        z.setHealth(0F);
        try {
            learn(bearer, "ronova");
            LivingDeathEvent byPlain = new LivingDeathEvent(z, z.damageSources().playerAttack(plain));
            // Cancelled in advance to match another listener saving the zombie; a kill by an
            // ordinary player leaves that cancellation in place.
            byPlain.setCanceled(true);
            assertTrue(NeoForge.EVENT_BUS.post(byPlain).isCanceled());
            LivingDeathEvent byBearer = new LivingDeathEvent(z, z.damageSources().playerAttack(bearer));
            byBearer.setCanceled(true);
            // The bearer's kill clears the cancellation and marks the zombie for ashes.
            assertFalse(NeoForge.EVENT_BUS.post(byBearer).isCanceled());
            assertTrue(z.getPersistentData().contains("RonovaAshMarkedAt"), "turned to ash");
        } finally {
            TestGame.skills(bearer).forgetSkill(TestGame.skill("ronova"));
        }
    }

    @Test
    void aGateCaptiveAndItsBodyCanNotAct() {
        ServerPlayer p = player("RonovaWarden");
        Zombie z = zombie(p, 6);
        try {
            learn(p, "ronova");
            assertTrue(RonovaDeadLand.beginGate(p, z));
            // Finds the frozen body by searching zombies within 10 blocks with
            // `RonovaDeadLand.isTrueBody`; `get(0)` fails the test if there is none.
            Zombie body = TestGame.LEVEL.getEntitiesOfClass(Zombie.class, new AABB(p.blockPosition()).inflate(10), RonovaDeadLand::isTrueBody).get(0);
            // Cancelling the body's pre-tick event is what holds it still.
            assertTrue(NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(body)).isCanceled(), "the body is frozen");
            assertTrue(NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(z, new ItemStack(Items.ENCHANTED_GOLDEN_APPLE), 32)).isCanceled());
            // `leave` returns true when a stay ended; after it the captive may use items again and
            // the body has been removed.
            assertTrue(RonovaDeadLand.leave(z));
            assertFalse(NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(z, new ItemStack(Items.ENCHANTED_GOLDEN_APPLE), 32)).isCanceled(), "free again");
            assertTrue(body.isRemoved());
        } finally {
            // Called again in the finally block in case an assertion failed before the first call.
            RonovaDeadLand.leave(z);
            TestGame.skills(p).forgetSkill(TestGame.skill("ronova"));
        }
    }
}
