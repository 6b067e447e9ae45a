/*
 * JUnit tests that drive modes and passives of several unique skills in the shared test game and
 * then check the resulting effects, NBT tags, cooldowns, magicule, blocks and health. Each caster
 * comes from `at`, which uses the static counter `spot` to move every new caster 1000 blocks
 * further along x, so no test's zombies, allies or blocks reach another test's caster. Tests press
 * or hold numbered modes, toggle skills and tick the game between steps. Tests that change a
 * shared config value save it first and put it back in a finally block, so later tests see the old
 * setting.
 */
package com.github.prinevo.moreskills.ability.skill;

import static com.github.prinevo.moreskills.ability.skill.SkillTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.ability.skill.unique.AdaptabilitySkill;
import com.github.prinevo.moreskills.ability.skill.unique.FungusInfectionSkill;
import com.github.prinevo.moreskills.ability.skill.unique.NirvanaSkill;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.handler.ParasiteData;
import com.github.prinevo.moreskills.handler.WitchOfEnvySatellaHandler;
import com.github.prinevo.moreskills.menu.GodlyWorkMenu;
import com.github.prinevo.moreskills.registry.block.ModBlocks;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.subclass.IResearcherEnchanter;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.magic.SpiritualMagics;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Modes and passives of the unique (first-half) skills no other test drives. Casters stand at x 9,300,000..9,349,999. */
class MoreUniqueModesTest {
    /**
     * Shared by every test in the class and only ever incremented, so each `at` call gets an
     * unused index whatever order the tests run in.
     */
    private static int spot;

    /**
     * Builds the caster through the kit's `caster`, then gives it its own spot, for example the
     * third call (spot 2) stands at x 9,302,000.
     */
    private static ServerPlayer at(String name, String skill) {
        ServerPlayer p = caster(name, skill);
        p.setPos(9_300_000 + 1000.0 * spot++, 64.0, 0.0);
        return p;
    }

    /**
     * Lets consecutive hits in a loop all land, which the adaptability tests rely on to count
     * hits.
     */
    private static void hit(ServerPlayer p, net.minecraft.world.damagesource.DamageSource source, float amount) {
        // After a hit, vanilla ignores further damage during the invulnerability window unless it
        // exceeds the last amount, so the window is cleared before every hit.
        p.invulnerableTime = 0;
        p.hurt(source, amount);
    }

    @Test
    void boogieWoogieToggledBuffsAndMarksWhatItHits() {
        ServerPlayer p = at("BoogieToggle", "boogie_woogie");
        Zombie z = zombie(p, 3, 0);
        // The toggle call must report success, or the following strength check would fail for the
        // wrong reason.
        assertTrue(TestGame.skills(p).handleSkillToggle(TestGame.skill("boogie_woogie")));
        // Two ticks give the toggled passive time to apply the strength effect before it is
        // checked.
        TestGame.tick(2);
        assertTrue(p.hasEffect(MobEffects.DAMAGE_BOOST));
        z.hurt(p.damageSources().playerAttack(p), 1F);
        // Tag type 11 is the NBT int-array type, the form a UUID is saved in, so the list holds
        // one UUID per marked entity.
        assertEquals(1, instance(p, "boogie_woogie").getOrCreateTag().getList("selected_targets", 11).size());
    }

    @Test
    void boogieWoogieWithABowMarksTheNearestProjectile() {
        ServerPlayer p = at("BoogieBow", "boogie_woogie");
        zombie(p, 0, 4);
        // The raw cast lets an anonymous Projectile be built on an existing entity type, and only
        // its being a Projectile and its position matter here.
        Projectile arrow = new Projectile((EntityType) EntityType.ITEM_DISPLAY, TestGame.LEVEL) {};
        // Two blocks along x and one up, so it is the projectile closest to the caster.
        arrow.setPos(p.getX() + 2, p.getY() + 1, p.getZ());
        TestGame.LEVEL.addFreshEntity(arrow);
        press(p, "boogie_woogie", 1); // empty hand: the zombie looked at is marked
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(new BowItem(new Item.Properties())));
        // The same mode with a bow in hand marks the projectile instead, and the first mark is
        // kept, which makes the count two.
        press(p, "boogie_woogie", 1);
        var marks = instance(p, "boogie_woogie").getOrCreateTag().getList("selected_targets", 11);
        assertEquals(2, marks.size());
        // Each mark is read back as a UUID, so the arrow must be one of the two marked entities.
        assertTrue(marks.stream().anyMatch(t -> arrow.getUUID().equals(net.minecraft.nbt.NbtUtils.loadUUID(t))));
        // Removed from the shared level so later tests do not find a stray projectile.
        arrow.discard();
    }

    @Test
    void adaptabilityBecomesImmuneToSeveranceAfterRepeatedHits() {
        ServerPlayer p = at("AdaptSever", "adaptability");
        TestGame.skills(p).handleSkillToggle(TestGame.skill("adaptability"));
        var severance = TensuraDamageTypes.getDamageSource(TestGame.LEVEL, TensuraDamageTypes.SEVERANCE);
        // Four severance hits of 1 are expected to be enough to set the immunity flag in the
        // player's persistent data.
        for (int i = 0; i < 4; i++) hit(p, severance, 1F);
        assertTrue(AdaptabilitySkill.getRoot(p).getBoolean(AdaptabilitySkill.PD_SEVER_IMMUNE));
        // Full health first, so an unchanged 20 after the next hit shows the severance damage was
        // blocked entirely.
        p.setHealth(20F);
        hit(p, severance, 5F);
        assertEquals(20F, p.getHealth());
        hit(p, p.damageSources().generic(), 5F); // other damage still lands, reduced
        assertTrue(p.getHealth() < 20F);
    }

    @Test
    void adaptabilityToggledSpeedsUpResistanceLearning() {
        ServerPlayer p = at("AdaptResist", "adaptability");
        // The config value is shared across tests, so it is read and saved before the test changes
        // it.
        var multiplier = MoreSkillsConfigs.GRAND.adaptability.resistanceLearningMultiplier;
        double was = multiplier.get();
        ManasSkillInstance resist = ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get().createDefaultInstance();
        // The resistance instance is created directly and never learned, so only the learning
        // event sees it.
        resist.setMastery(-100);
        try {
            multiplier.set(3.0);
            // The same `points` holder is reused for both calls, and the first call must leave it
            // at -90 so the second starts from the same value.
            Changeable<Double> points = Changeable.of(-90.0);
            TensuraSkillEvents.SKILL_LEARNING.invoker().learn(resist, p, 0, 0.0, points);
            assertEquals(-90.0, points.get(), 1e-9, "no boost while untoggled");
            TestGame.skills(p).handleSkillToggle(TestGame.skill("adaptability"));
            double mastery = instance(p, "adaptability").getMastery();
            TensuraSkillEvents.SKILL_LEARNING.invoker().learn(resist, p, 0, 0.0, points);
            // With the multiplier at 3, the toggled skill changes the learning points from -90 to
            // -70, and the next check shows adaptability itself gains mastery from the boost.
            assertEquals(-70.0, points.get(), 1e-9);
            assertTrue(instance(p, "adaptability").getMastery() > mastery);
        } finally {
            // Restored even when an assertion fails, so other tests keep the original multiplier.
            multiplier.set(was);
        }
    }

    @Test
    void fungusInfectionShiftConfigureClearsTheWorkshop() {
        ServerPlayer p = at("FungusClear", "fungus_infection");
        Zombie z = zombie(p, 0, 3);
        // The poison gives the infected zombie an effect for the workshop to take up as entry e0.
        z.addEffect(new MobEffectInstance(MobEffects.POISON, 400, 0));
        press(p, "fungus_infection", 0);
        press(p, "fungus_infection", 2);
        assertTrue(p.getPersistentData().getCompound(FungusInfectionSkill.TAG_ROOT).getCompound("workshop").contains("e0"));
        // Clearing the mode 2 cooldown lets the shift press run at once instead of being refused.
        instance(p, "fungus_infection").setCoolDown(0, 2);
        // With shift held, the same mode clears the workshop instead of configuring it, leaving no
        // e0 and a size of 0.
        p.setShiftKeyDown(true);
        press(p, "fungus_infection", 2);
        var workshop = p.getPersistentData().getCompound(FungusInfectionSkill.TAG_ROOT).getCompound("workshop");
        assertFalse(workshop.contains("e0"));
        assertEquals(0, workshop.getInt("size"));
    }

    @Test
    void michaelLataibSpatialStorageOpensForItsCost() {
        ServerPlayer p = at("MichaelStorage", "michael_angel_of_locks");
        double before = magicule(p);
        press(p, "michael_angel_of_locks", 3);
        assertTrue(instance(p, "michael_angel_of_locks").onCoolDown(3));
        // The spatial storage costs exactly 1000 magicule, compared with the amount read before
        // the press.
        assertEquals(before - 1000.0, magicule(p), 1e-6);
    }

    /**
     * Skill id shared by every envy test below.
     */
    private static final String ENVY = "witch_of_envy_satella";

    @Test
    void envyShadowHandHeldHurtsAndSlowsTheTarget() {
        ServerPlayer p = at("EnvyHand", ENVY);
        Zombie z = tough(p, 0, 6);
        // Holding mode 1 for 45 ticks keeps the shadow hand on the target, and the cooldown is
        // expected only after the hold.
        hold(p, ENVY, 1, 45);
        assertTrue(z.getHealth() < z.getMaxHealth());
        assertTrue(z.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE)));
        assertTrue(instance(p, ENVY).onCoolDown(1));
    }

    @Test
    void envyShadowHandsSwarmTheTargetOverTime() {
        ServerPlayer p = at("EnvyHands", ENVY);
        Zombie z = tough(p, 0, 6);
        // Mode 2 is a single press, and the 45 ticks afterwards let the hands reach the target and
        // do their damage.
        press(p, ENVY, 2);
        TestGame.tick(45);
        assertTrue(z.getHealth() < z.getMaxHealth());
        assertTrue(z.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE)));
    }

    @Test
    void envyAuthorityBindsAnAllyWhoIsRevivedInsteadOfDying() {
        ServerPlayer p = at("EnvyAuthority", ENVY);
        ServerPlayer ally = TestGame.player("EnvyAlly");
        // Four blocks along z, so the ally is within reach when mode 3 looks for one.
        ally.setPos(p.getX(), p.getY(), p.getZ() + 4);
        press(p, ENVY, 3);
        assertTrue(WitchOfEnvySatellaHandler.hasAuthority(p, ally));
        // 1000 generic damage is far past any normal health, so the ally still being alive shows
        // the authority revived them.
        ally.hurt(TestGame.LEVEL.damageSources().generic(), 1000F);
        assertTrue(ally.isAlive());
        assertTrue(ally.getHealth() > 0);
    }

    @Test
    void envyAuthorityRefusesWithoutAllyAndDevouringShadowsHurtsAround() {
        ServerPlayer p = at("EnvyDevour", ENVY);
        Zombie z = tough(p, 2, 0);
        // A failed attempt sets no cooldown, which is why mode 3 stays usable.
        press(p, ENVY, 3); // only a zombie around: no ally, no cooldown
        assertFalse(instance(p, ENVY).onCoolDown(3));
        press(p, ENVY, 4);
        // The devouring mode records its running state in the instance tag, and the 40 ticks that
        // follow let it hurt the zombie two blocks away.
        assertTrue(instance(p, ENVY).getOrCreateTag().getBoolean("WitchEnvyDevouringActive"));
        TestGame.tick(40);
        assertTrue(z.getHealth() < z.getMaxHealth());
    }

    @Test
    void godlyScientistGivesAntiSkillAndKeepsMagicMastered() {
        ServerPlayer p = at("ScientistPassive", "godly_scientist");
        ManasSkillInstance anti = TestGame.skills(p).getSkill(UniqueSkills.ANTI_SKILL.get()).orElseThrow();
        // The passive grants Anti Skill with the NoMagiculeCost flag already set.
        assertTrue(anti.getOrCreateTag().getBoolean("NoMagiculeCost"));
        assertTrue(TestGame.skills(p).learnSkill(SpiritualMagics.BLIZZARD.get()));
        ManasSkillInstance blizzard = TestGame.skills(p).getSkill(SpiritualMagics.BLIZZARD.get()).orElseThrow();
        // A newly learned magic starts below max mastery, so reaching max after 21 ticks shows the
        // passive raises it.
        assertTrue(blizzard.getMastery() < blizzard.getMaxMastery());
        TestGame.tick(21);
        assertEquals(blizzard.getMaxMastery(), blizzard.getMastery(), 1e-9);
        // Presence sense comes from the skill, so forgetting it must bring the attribute back to
        // 0.
        assertEquals(255.0, p.getAttributeValue(TensuraAttributes.PRESENCE_SENSE), 1e-9, "omni analysis bonus");
        TestGame.skills(p).forgetSkill(TestGame.skill("godly_scientist"));
        assertEquals(0.0, p.getAttributeValue(TensuraAttributes.PRESENCE_SENSE), 1e-9);
    }

    @Test
    void godlySmitheryHeavenlyForgeResetsSelectionAndCoolsDown() {
        ServerPlayer p = at("SmithForge", "godly_smithery");
        press(p, "godly_smithery", 0);
        assertInstanceOf(GodlyWorkMenu.class, p.containerMenu);
        // Clearing the stored enchantment selection shows that the forge mode resets it to the
        // empty set rather than leaving it null.
        IResearcherEnchanter.SELECTED.put(p, null);
        press(p, "godly_smithery", 1);
        // Opening the forge closes the build menu, leaving the player's own inventory menu as the
        // open container.
        assertSame(p.inventoryMenu, p.containerMenu, "the build menu was closed for the enchanting one");
        assertSame(ItemEnchantments.EMPTY, IResearcherEnchanter.SELECTED.get(p));
        assertTrue(instance(p, "godly_smithery").onCoolDown(1));
        // With magicule at 0, construction still opens its menu, but the forge mode fails and sets
        // no cooldown.
        energy(p, 0);
        // Mode 1's cooldown is cleared, so a missing cooldown afterwards can only mean the forge
        // refused to run.
        instance(p, "godly_smithery").setCoolDown(0, 1);
        press(p, "godly_smithery", 0); // divine construction needs no magicule
        assertInstanceOf(GodlyWorkMenu.class, p.containerMenu);
        press(p, "godly_smithery", 1);
        assertFalse(instance(p, "godly_smithery").onCoolDown(1), "no forge without magicule");
    }

    /** Little King: refused on a creature not owned; on an owned heart it holds magicule at the lock; the heart's death ends it. */
    private static void littleKing(String name, String id) {
        ServerPlayer p = at(name, id);
        // A zombie with no permanent owner, used to show the mode refuses creatures the caster
        // does not own.
        Zombie stray = zombie(p, 0, 3);
        press(p, id, 1);
        assertFalse(instance(p, id).getOrCreateTag().contains("LittleKingHeart"), "not owned: refused");
        // Removed so the refused zombie cannot be picked up again when the owned heart is chosen.
        stray.discard();
        Zombie heart = zombie(p, 0, 3);
        // Making the caster the permanent owner is what lets mode 1 accept this zombie as the
        // heart.
        TensuraStorages.getExistenceFrom(heart).setPermanentOwner(p.getUUID());
        press(p, id, 1);
        assertTrue(instance(p, id).getOrCreateTag().contains("LittleKingHeart"));
        // Magicule is drained to 5, and after one tick the test expects 1.0E9 again, which shows
        // the heart holding it at the lock.
        TensuraStorages.getExistenceFrom(p).setMagicule(5);
        TestGame.tick(1);
        assertEquals(1.0E9, magicule(p), 1e-3);
        // 10000 generic damage kills the heart, and one tick later the heart tag is gone.
        heart.hurt(TestGame.LEVEL.damageSources().generic(), 10000F);
        TestGame.tick(1);
        assertFalse(instance(p, id).getOrCreateTag().contains("LittleKingHeart"));
    }

    @Test
    void authorityOfGreedLittleKing() {
        littleKing("LittleKing", "authority_of_greed");
    }

    @Test
    void trueAuthorityOfGreedLittleKing() {
        littleKing("TrueLittleKing", "true_authority_of_greed");
    }

    @Test
    void purifierAreaRevertsTheCubeAroundTheBlockAndCoolsDown() {
        // The infection switch is a shared race config value, saved here and restored in the
        // finally block.
        var enabled = MoreskillsRaceConfig.get().BlackCommunion.blockInfectionEnabled;
        boolean was = enabled.get();
        ServerPlayer p = at("PurifierArea", "purifier");
        // At eye height three blocks along z, the block the purifier mode is pressed at.
        BlockPos aimed = BlockPos.containing(p.getX(), p.getEyeY(), p.getZ() + 3);
        // At most 4 blocks from the aimed block on each axis, so it is expected to be purified
        // with it.
        BlockPos side = aimed.offset(4, -2, 2);
        // 9 blocks along x, so it is expected to stay infected.
        BlockPos far = aimed.offset(9, 0, 0);
        for (BlockPos pos : new BlockPos[] {aimed, side, far})
            TestGame.LEVEL.setBlock(pos, ModBlocks.INFECTED_DIRT.get().defaultBlockState(), 3);
        try {
            // Infection must be enabled for the infected dirt to be handled during the test.
            enabled.set(true);
            press(p, "purifier", 1);
            assertTrue(TestGame.LEVEL.getBlockState(aimed).is(Blocks.DIRT));
            assertTrue(TestGame.LEVEL.getBlockState(side).is(Blocks.DIRT));
            assertTrue(TestGame.LEVEL.getBlockState(far).is(ModBlocks.INFECTED_DIRT.get()), "outside the 7-block cube");
            assertTrue(instance(p, "purifier").onCoolDown(1));
        } finally {
            enabled.set(was);
            // Both the config and the three blocks go back to how they were, so the level carries
            // no infected dirt into later tests.
            for (BlockPos pos : new BlockPos[] {aimed, side, far}) TestGame.LEVEL.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void nirvanaArchivedModeForwardsToTheSubSkillAndTakesItsCooldown() {
        ServerPlayer p = at("NirvanaForward", "nirvana");
        ManasSkillInstance nirvana = instance(p, "nirvana");
        press(p, "nirvana", 1); // no archived slot: nothing
        // Before any sub-skill is archived, mode 1 does nothing, so the inventory stays empty.
        assertTrue(p.getInventory().items.stream().allMatch(ItemStack::isEmpty));
        var thumb = TestGame.skill("green_thumb");
        // Green thumb is archived as a sub-skill at mode 0, which is what mode 1 then forwards to.
        assertTrue(((NirvanaSkill) nirvana.getSkill()).learnSubSkill(nirvana, p, thumb, 0, 0));
        press(p, "nirvana", 1); // the archived green_thumb blessing hands out a seed
        assertTrue(p.getInventory().items.stream().anyMatch(s -> !s.isEmpty()));
        assertTrue(nirvana.onCoolDown(1));
        // The forwarded use puts the cooldown on the Nirvana wrapper's mode 1 and leaves the
        // archived sub-skill's mode 0 free.
        assertFalse(nirvana.getSubInstances().get(thumb).onCoolDown(0), "the wrapper holds the cooldown");
    }

    @Test
    void parasiteHostileBondThenLeave() {
        ServerPlayer p = at("ParasiteHostile", "parasite");
        press(p, "parasite", 2); // nothing to leave
        // Mode 2 with no bond only sends the message; the message list is shown if the check
        // fails.
        assertTrue(p.messages.getLast().getString().equals("You are not bonded to a host."), p.messages.toString());
        ServerPlayer host = TestGame.player("HostileHost");
        host.setPos(p.getX(), p.getY(), p.getZ() + 3);
        // The host is given 1.0E9 energy so that it keeps a bond with plan 2 rather than being
        // taken over.
        energy(host, 1.0E9); // a much weaker host would be taken over at once
        press(p, "parasite", 1);
        assertTrue(ParasiteData.isHost(host));
        assertEquals(2, ParasiteData.getPlan(host));
        // Mode 0 is refused while already bonded, as the message shows.
        press(p, "parasite", 0); // already bonded
        assertTrue(p.messages.getLast().getString().equals("You are already bonded."), p.messages.toString());
        // Mode 2 leaves the host and ends both roles, so neither the caster nor the host is marked
        // afterwards.
        press(p, "parasite", 2);
        assertFalse(ParasiteData.isParasite(p));
        assertFalse(ParasiteData.isHost(host));
    }
}
