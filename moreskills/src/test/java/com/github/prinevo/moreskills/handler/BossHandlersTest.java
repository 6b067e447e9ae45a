/*
 * Drives several boss and skill handlers through the shared test game. Each test places players or
 * mobs far apart along x at height 300, triggers a handler by learning and pressing a skill,
 * adding an entity, calling a handler method or posting a NeoForge or Tensura event, then advances
 * ticks and compares nearby targets with distant ones. Skill presses are always followed by a
 * release on the same key slot so no press stays held. Where a finally block is present it forgets
 * the learned skill or removes the spawned entities, so state in the shared level and skill
 * storage does not carry into other tests.
 */
package com.github.prinevo.moreskills.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.ability.skill.unique.VoidArchiveForgeData;
import com.github.prinevo.moreskills.ability.skill.unique.VoidArchiveForgeData.*;
import com.github.prinevo.moreskills.registry.TenaddexItems;
import com.github.prinevo.moreskills.registry.entity.ModEntityTypes;
import com.github.prinevo.moreskills.world.entity.ArsWeissCloneEntity;
import com.github.prinevo.moreskills.world.entity.BerettaEntity;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;

/** MichaelActions/MichaelPassives, BerettaArenaHandler, PainFlightSuppressionHandler, AsmodayBlackHoleHandler,
 *  AlbisVinaHandler, VoidArchiveSkillHandler (traps), MahoragaAdaptationHandler (clone/login). */
class BossHandlersTest {
    /**
     * Creates a test player and moves it to the exact coordinates given, with no half-block
     * centring.
     */
    private static ServerPlayer at(String name, double x, double y, double z) {
        ServerPlayer p = TestGame.player(name);
        p.setPos(x, y, z);
        return p;
    }

    /**
     * Learns the named skill, failing the test if learnSkill returns false, and returns the stored
     * instance so a test can reset its cooldown or toggle it.
     */
    private static ManasSkillInstance learn(ServerPlayer p, String skill) {
        assertTrue(TestGame.skills(p).learnSkill(TestGame.skill(skill)));
        return TestGame.skills(p).getSkill(TestGame.skill(skill)).orElseThrow();
    }

    // ---- MichaelActions / MichaelPassives

    @Test
    void segvaMarksBlockTeleportAndThirdMarkSealsAllSkills() {
        double x = -41000;
        ServerPlayer michael = at("MichaelSealer", x, 300, 0);
        ServerPlayer target = at("MichaelTarget", x, 300, 4);
        try {
            ManasSkillInstance inst = learn(michael, "michael_angel_of_locks");
            // A large magicule pool keeps the skill's cost from refusing the repeated casts below.
            TensuraStorages.getExistenceFrom(michael).setMagicule(10_000_000);
            michael.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TenaddexItems.KEY_OF_SEALING.get()));
            learn(target, "green_thumb");
            // Before any mark the instant transmission event is not vetoed for the target; the
            // null and zero arguments are passed only to read the result.
            assertFalse(TensuraEntityEvents.INSTANT_TRANSMISSION_EVENT.invoker().transmit(target, null, Changeable.of(Vec3.ZERO), null).isFalse());
            seal(michael, inst);
            assertTrue(TensuraEntityEvents.INSTANT_TRANSMISSION_EVENT.invoker().transmit(target, null, Changeable.of(Vec3.ZERO), null).isFalse(), "a marked target can't teleport");
            // After one mark the target can still press green_thumb; the release frees key slot 1
            // before the next press.
            assertTrue(TestGame.skills(target).handleSkillPress(TestGame.skill("green_thumb"), 1, 0), "one mark doesn't seal skills");
            TestGame.skills(target).handleSkillRelease(1);
            seal(michael, inst);
            seal(michael, inst);
            // After three marks in total the press is refused and the target's last message
            // explains why.
            assertFalse(TestGame.skills(target).handleSkillPress(TestGame.skill("green_thumb"), 1, 0), "three marks lock the target");
            assertEquals("Your abilities are sealed.", target.messages.getLast().getString());
            // Without the key, Segva fails.
            michael.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            seal(michael, inst);
            assertEquals("Segva needs the Key of Sealing in hand.", michael.messages.getLast().getString());
        } finally {
            // Cleanup forgets the skill, kills the target and ticks twice so the level processes
            // the death before other tests run.
            TestGame.skills(michael).forgetSkill(TestGame.skill("michael_angel_of_locks"));
            target.kill();
            TestGame.tick(2);
        }
    }

    /**
     * Clears the cooldown first so back-to-back casts in one test are not refused, then presses
     * and releases on key slot 0.
     */
    private static void seal(ServerPlayer michael, ManasSkillInstance inst) {
        inst.setCoolDown(0, 1);
        TestGame.skills(michael).handleSkillPress(TestGame.skill("michael_angel_of_locks"), 0, 1);
        TestGame.skills(michael).handleSkillRelease(0);
    }

    // ---- BerettaArenaHandler

    @Test
    void berettaArenaForbidsFlightHealingAndBuildingUntilReleased() {
        double x = -42000;
        // The boss is created and added to the level directly; inside stands 10 blocks from it and
        // outside 60, so the arena's reach lies between the two.
        BerettaEntity boss = new BerettaEntity(ModEntityTypes.BERETTA.get(), TestGame.LEVEL);
        boss.setPos(x, 300, 0);
        TestGame.LEVEL.addFreshEntity(boss);
        ServerPlayer inside = at("ArenaInside", x + 10, 300, 0);
        ServerPlayer outside = at("ArenaOutside", x + 60, 300, 0);
        inside.getAbilities().mayfly = true;
        inside.getAbilities().flying = true;
        outside.getAbilities().mayfly = true;
        try {
            // Four ticks let the arena handler strip mayfly and flying from the inside player
            // while the outside player keeps mayfly.
            TestGame.tick(4);
            assertFalse(inside.getAbilities().mayfly);
            assertFalse(inside.getAbilities().flying);
            assertTrue(outside.getAbilities().mayfly);
            // Heal and block-place events are posted straight to the bus; only those for the
            // inside player are cancelled.
            assertTrue(NeoForge.EVENT_BUS.post(new LivingHealEvent(inside, 4F)).isCanceled());
            assertFalse(NeoForge.EVENT_BUS.post(new LivingHealEvent(outside, 4F)).isCanceled());
            assertTrue(NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(TestGame.LEVEL, BlockPos.containing(inside.position()), Blocks.STONE.defaultBlockState(), Blocks.AIR.defaultBlockState(), inside)).isCanceled());
            assertFalse(NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(TestGame.LEVEL, BlockPos.containing(outside.position()), Blocks.STONE.defaultBlockState(), Blocks.AIR.defaultBlockState(), outside)).isCanceled());
        } finally {
            // Removing the boss must undo the arena: mayfly returns but flying stays off, and
            // healing is no longer cancelled.
            boss.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        }
        assertTrue(inside.getAbilities().mayfly, "flight comes back when the boss goes");
        assertFalse(inside.getAbilities().flying);
        assertFalse(NeoForge.EVENT_BUS.post(new LivingHealEvent(inside, 4F)).isCanceled());
    }

    @Test
    void berettaArenaLeavesFlightInTheSavedDataOfAFlyerWhoLogsOutInside() {
        double x = -42500;
        BerettaEntity boss = new BerettaEntity(ModEntityTypes.BERETTA.get(), TestGame.LEVEL);
        boss.setPos(x, 300, 0);
        TestGame.LEVEL.addFreshEntity(boss);
        ServerPlayer flyer = at("ArenaLeaver", x + 10, 300, 0);
        flyer.getAbilities().mayfly = true;
        try {
            TestGame.tick(4);
            assertFalse(flyer.getAbilities().mayfly);
            // The game posts the logout before it saves the player.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(flyer));
            // Removing the player from the list follows the logout; by then its abilities must
            // show mayfly back, which is the state that gets saved.
            TestGame.SERVER.getPlayerList().remove(flyer);
            assertTrue(flyer.getAbilities().mayfly, "the player keeps the flight it had");
        } finally {
            boss.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            flyer.discard();
        }
    }

    // ---- PainFlightSuppressionHandler

    @Test
    void painNoFlyAuraGroundsNearbyFlyersUntilOwnerDies() {
        double x = -43000;
        ServerPlayer pain = at("PainOwner", x, 300, 0);
        // Near stands 5 blocks from the owner and far 30, so the aura's radius lies between them.
        ServerPlayer near = at("PainNear", x + 5, 300, 0);
        ServerPlayer far = at("PainFar", x + 30, 300, 0);
        near.getAbilities().mayfly = true;
        far.getAbilities().mayfly = true;
        try {
            learn(pain, "pain_lord_of_six_paths");
            // Toggling the skill on starts the aura, and two ticks let it take mayfly from the
            // near player only.
            assertTrue(TestGame.skills(pain).handleSkillToggle(TestGame.skill("pain_lord_of_six_paths")));
            TestGame.tick(2);
            assertFalse(near.getAbilities().mayfly);
            assertTrue(far.getAbilities().mayfly);
            // Killing the owner ends the aura; the next two ticks must hand mayfly back to the
            // near player.
            pain.kill();
            TestGame.tick(2);
            assertTrue(near.getAbilities().mayfly, "restored once the aura's owner is gone");
        } finally {
            TestGame.skills(pain).forgetSkill(TestGame.skill("pain_lord_of_six_paths"));
        }
    }

    @Test
    void painNoFlyAuraGivesFlightBackToAPlayerWhoLogsOut() {
        double x = -43100;
        ServerPlayer pain = at("PainLogoutOwner", x, 300, 0);
        ServerPlayer near = at("PainLogoutNear", x + 5, 300, 0);
        near.getAbilities().mayfly = true;
        try {
            learn(pain, "pain_lord_of_six_paths");
            assertTrue(TestGame.skills(pain).handleSkillToggle(TestGame.skill("pain_lord_of_six_paths")));
            TestGame.tick(2);
            assertFalse(near.getAbilities().mayfly);
            // Posting logout alone, with no tick after it, must restore mayfly before the player
            // would be saved.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(near));
            assertTrue(near.getAbilities().mayfly, "saved with the flight it had");
        } finally {
            TestGame.skills(pain).forgetSkill(TestGame.skill("pain_lord_of_six_paths"));
        }
    }

    // ---- AsmodayBlackHoleHandler

    @Test
    void blackHolePullsAndCrushesOthersThenOwnerLosesBonus() {
        double x = -44000;
        ServerPlayer owner = at("HoleOwner", x, 300, 0);
        Zombie near = TickHandlersTest.zombieAt(x + 5, 300, 0);
        Zombie far = TickHandlersTest.zombieAt(x + 40, 300, 0);
        // Spawns the hole at the owner's position with the arguments 10F, 20 and false; the owner
        // gains the resistance degradation modifier at once, before any tick.
        AsmodayBlackHoleHandler.spawn(TestGame.LEVEL, owner, new Vec3(x, 300, 0), 10F, 20, false);
        assertTrue(owner.getAttribute(TensuraAttributes.RESISTANCE_DEGRADATION).hasModifier(AsmodayBlackHoleHandler.CHRONO_DIVINITY));
        TestGame.tick(1);
        // After one tick the near zombie, 5 blocks toward +x, moves toward −x, the centre, while
        // the far zombie at 40 stays still.
        assertTrue(near.getDeltaMovement().x < 0, "pulled toward the centre: " + near.getDeltaMovement());
        assertEquals(Vec3.ZERO, far.getDeltaMovement());
        // Four more ticks, five in all, kill the near zombie while the far zombie and the owner
        // live.
        TestGame.tick(4);
        assertFalse(near.isAlive(), "crushed on the fifth tick");
        assertTrue(far.isAlive());
        assertTrue(owner.isAlive());
        // Twenty more ticks end the hole, and with it the owner's modifier is removed.
        TestGame.tick(20);
        assertFalse(owner.getAttribute(TensuraAttributes.RESISTANCE_DEGRADATION).hasModifier(AsmodayBlackHoleHandler.CHRONO_DIVINITY));
    }

    // ---- AlbisVinaHandler

    @Test
    void albisClonesMirrorMagicAndShatterOnDimensionTravel() {
        ServerPlayer p = at("AlbisCaster", -45000, 300, 0);
        ManasSkill blizzard = SkillAPI.getSkillRegistry().get(ResourceLocation.fromNamespaceAndPath("tensura", "blizzard"));
        // Blizzard is spiritual magic in Tensura's data; the stand-in tags start empty.
        TagKey.bind(TensuraSkillTags.MAGIC, blizzard);
        TagKey.bind(TensuraSkillTags.SPIRITUAL_MAGIC, blizzard);
        try {
            ManasSkillInstance albis = learn(p, "albis_vina");
            assertTrue(TestGame.skills(p).learnSkill(blizzard));
            // The clone is built by hand, tied to the caster, flagged as an Albis formula clone
            // and registered with the handler, which holds clones by the caster's UUID.
            ArsWeissCloneEntity clone = new ArsWeissCloneEntity(ModEntityTypes.ARS_WEISS_CLONE.get(), TestGame.LEVEL);
            clone.setOwnerData(p, -1);
            clone.setAlbisFormulaClone();
            clone.setPos(-45000, 300, 3);
            TestGame.LEVEL.addFreshEntity(clone);
            AlbisVinaHandler.addClone(p.getUUID(), clone);

            // While Albis Vina is untoggled a blizzard cast leaves the clone idle; after
            // setToggled(true) the same cast starts a continuing cast on the clone.
            TestGame.skills(p).handleSkillPress(blizzard, 0, 0);
            TestGame.skills(p).handleSkillRelease(0);
            assertFalse(clone.isContinuingCast(), "untoggled Albis Vina: clones stay idle");
            albis.setToggled(true);
            TestGame.skills(p).handleSkillPress(blizzard, 0, 0);
            TestGame.skills(p).handleSkillRelease(0);
            assertTrue(clone.isContinuingCast(), "the clone casts the same spell");

            // Travel to the nether must remove the clone from the level and empty the handler's
            // list for the caster.
            TensuraEntityEvents.DIMENSION_TRAVEL_EVENT.invoker().travel(p, Level.NETHER, Vec3.ZERO);
            assertTrue(clone.isRemoved());
            assertTrue(AlbisVinaHandler.getClones(p.getUUID()).isEmpty());
        } finally {
            TestGame.skills(p).forgetSkill(TestGame.skill("albis_vina"));
        }
    }

    // ---- VoidArchiveSkillHandler (trap ticking)

    private static CreatedMove trapMove() {
        // Builds a self-cast AOE move with portal particles and no entity or block action; the
        // other positional values pass through buildMove as given.
        return VoidArchiveForgeData.buildMove("Trap", "", "", null, 0, 0, MoveShape.AOE, MoveParticleStyle.PORTAL, null,
                4, 2F, 1F, 1F, 1, 0F, 0F, 0F, 0, false, false, false, false, false, false, false, false, false, false,
                true, MoveEntityAction.NONE, null, 1, MoveBlockAction.NONE, MoveCastMode.SELF, false, false, false);
    }

    @Test
    void voidArchiveTrapFiresOnceArmedAndSparesItsOwner() {
        double x = -46000;
        // The layer stands half a block above the zombies' height of 300, inside the same block.
        ServerPlayer p = at("TrapLayer", x, 300.5, 0);
        assertTrue(VoidArchiveForgeData.executeMove(TestGame.LEVEL, p, null, trapMove(), 20F));
        Zombie early = TickHandlersTest.zombieAt(x, 300, 0);
        // Three ticks after laying, the trap is still arming and the zombie on it keeps full
        // health.
        TestGame.tick(3);
        assertEquals(1024F, early.getHealth(), "still arming");
        early.discard();
        // Three more ticks arm the trap, and the owner standing on it takes no damage.
        TestGame.tick(3);
        assertEquals(p.getMaxHealth(), p.getHealth(), "the owner never sets it off");
        Zombie victim = TickHandlersTest.zombieAt(x, 300, 0);
        // A zombie placed on the armed trap is hurt on the very next tick.
        TestGame.tick(1);
        assertTrue(victim.getHealth() < 1024F, "victim " + victim.getHealth());
        Zombie second = TickHandlersTest.zombieAt(x, 300, 0);
        // A second zombie two ticks later is unhurt, since the trap is spent after firing once.
        TestGame.tick(2);
        assertEquals(1024F, second.getHealth(), "a trap fires once");

        // A dead owner's trap is dropped.
        ServerPlayer dead = at("TrapLayerDead", x + 100, 300.5, 0);
        assertTrue(VoidArchiveForgeData.executeMove(TestGame.LEVEL, dead, null, trapMove(), 20F));
        // Killing the owner right after laying means its trap never hurts the passer over eight
        // ticks.
        dead.kill();
        Zombie passer = TickHandlersTest.zombieAt(x + 100, 300, 0);
        TestGame.tick(8);
        assertEquals(1024F, passer.getHealth());
    }

    // ---- MahoragaAdaptationHandler (clone, login)

    private static ListTag list(String... values) {
        // Builds a string list tag in argument order, keeping duplicates so tests can check
        // deduplication.
        ListTag l = new ListTag();
        for (String v : values) l.add(StringTag.valueOf(v));
        return l;
    }

    @Test
    void mahoragaDeathKeepsOnlyEffectAdaptationAndLoginDedupes() {
        ServerPlayer old = TestGame.player("MahoragaOld");
        CompoundTag root = new CompoundTag();
        // The old player's persistent data holds a duplicated effect adaptation and one damage
        // adaptation.
        root.put("adaptedEffects", list("minecraft:poison", "minecraft:poison"));
        root.put("adaptedDamage", list("minecraft:generic"));
        old.getPersistentData().put("tms_mahoraga", root);

        ServerPlayer died = TestGame.player("MahoragaOld");
        // Clone with wasDeath true keeps only effect adaptations, deduplicated to one poison
        // entry, and drops damage adaptations.
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(died, old, true));
        CompoundTag after = died.getPersistentData().getCompound("tms_mahoraga");
        // 8 is the NBT type id of string tags, used for every getList call here.
        assertEquals(list("minecraft:poison"), after.getList("adaptedEffects", 8));
        assertTrue(after.getList("adaptedDamage", 8).isEmpty());

        ServerPlayer returned = TestGame.player("MahoragaOld");
        // Clone with wasDeath false copies the damage adaptation too.
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(returned, old, false));
        assertEquals(list("minecraft:generic"), returned.getPersistentData().getCompound("tms_mahoraga").getList("adaptedDamage", 8));

        ServerPlayer login = TestGame.player("MahoragaLogin");
        CompoundTag dup = new CompoundTag();
        dup.put("adaptedDamage", list("minecraft:generic", "minecraft:generic"));
        login.getPersistentData().put("tms_mahoraga", dup);
        // A login event alone collapses the two generic damage entries into one.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(login));
        assertEquals(list("minecraft:generic"), login.getPersistentData().getCompound("tms_mahoraga").getList("adaptedDamage", 8));
    }

    // ---- DomainOfNegationSkill (LevelTick)

    @Test
    void domainOfNegationSuppressesFoesInsideUntilItExpires() {
        double x = -48000;
        ServerPlayer p = at("NegationOwner", x + 0.5, 300, 0.5);
        // The inside zombie is about 4 blocks from the owner and the outside one 40.
        Zombie inside = TickHandlersTest.zombieAt(x + 4, 300, 0);
        Zombie outside = TickHandlersTest.zombieAt(x + 40, 300, 0);
        var antiSkill = io.github.manasmods.tensura.registry.effect.TensuraMobEffects.getReference(io.github.manasmods.tensura.registry.effect.TensuraMobEffects.ANTI_SKILL);
        try {
            learn(p, "domain_of_negation");
            TensuraStorages.getExistenceFrom(p).setMagicule(10_000_000);
            TestGame.skills(p).handleSkillPress(TestGame.skill("domain_of_negation"), 0, 0);
            TestGame.skills(p).handleSkillRelease(0);
            // One tick after the cast, the inside zombie has anti-skill and slowness, the outside
            // zombie has neither, and the owner has strength without slowness.
            TestGame.tick(1);
            assertTrue(inside.hasEffect(antiSkill));
            assertTrue(inside.hasEffect(net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN));
            assertFalse(outside.hasEffect(antiSkill));
            assertTrue(p.hasEffect(net.minecraft.world.effect.MobEffects.DAMAGE_BOOST), "the owner is buffed");
            assertFalse(p.hasEffect(net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN), "not slowed");
            var cfg = com.github.prinevo.moreskills.configs.MoreSkillsConfigs.GRAND.domainOfNegation;
            // Ticking the configured duration lets the domain expire; clearing effects then shows
            // that one more tick reapplies nothing.
            TestGame.tick(cfg.domainDurationTicks.get());
            inside.removeAllEffects();
            TestGame.tick(1);
            assertFalse(inside.hasEffect(antiSkill), "the domain has expired");
        } finally {
            TestGame.skills(p).forgetSkill(TestGame.skill("domain_of_negation"));
        }
    }
}
