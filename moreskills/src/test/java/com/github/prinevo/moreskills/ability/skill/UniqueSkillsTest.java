/*
 * Exercises unique skills on the shared test server. Each test makes a fresh player with the skill
 * learned, fills its energy where the cost matters, spawns zombies ahead of it along +Z, and
 * presses a mode through the skill storage. It then checks the world, the player's data or the
 * open menu. The helpers share the static counter nextSpot, which gives every player its own X so
 * one test's area effects reach only its own mobs. Tests that change a game rule or config read
 * the old value first and put it back in finally, because the level and server are shared by all
 * tests.
 */
package com.github.prinevo.moreskills.ability.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.ability.skill.unique.AdaptabilitySkill;
import com.github.prinevo.moreskills.ability.skill.unique.DomainOfNegationSkill;
import com.github.prinevo.moreskills.ability.skill.unique.FungusInfectionSkill;
import com.github.prinevo.moreskills.fungus.FungusInfectionMenu;
import com.github.prinevo.moreskills.menu.GodlyWorkMenu;
import com.github.prinevo.moreskills.configs.MoreskillsRaceConfig;
import com.github.prinevo.moreskills.gene.GeneEditorMenu;
import com.github.prinevo.moreskills.handler.ParasiteData;
import com.github.prinevo.moreskills.limbo.IWantLimboData;
import com.github.prinevo.moreskills.nirvana.NirvanaMenu;
import com.github.prinevo.moreskills.registry.MoreSkillsGameRules;
import com.github.prinevo.moreskills.registry.block.ModBlocks;
import com.github.prinevo.moreskills.registry.race.MoreskillsRaces;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import com.github.prinevo.moreskills.registry.TenaddexItems;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Skills of AllSkills, first half: each learned on a fresh player, its key pressed, its result checked. */
class UniqueSkillsTest {
    /**
     * Incremented on each player() call and never reset, so every player made during the run gets
     * a distinct X.
     */
    private static int nextSpot;

    /** A fresh player alone at its own spot far from the others, looking along +Z, with the skill learned. */
    static ServerPlayer player(String name, String skillId) {
        ServerPlayer p = TestGame.player(name);
        // Spot n sits at X = 300000 + 300n, Y 100, Z 0. For example, the third call (n = 2) lands
        // at X 300600. Yaw 0 faces +Z, which zombieAhead and every "target ahead" check rely on.
        p.moveTo(300000 + 300 * nextSpot++, 100, 0, 0F, 0F);
        // A null skillId gives a bare player, as used for the parasite host. Otherwise learnSkill
        // must return true, so a refused skill fails the test here rather than at a later press.
        if (skillId != null) assertTrue(TestGame.skills(p).learnSkill(TestGame.skill(skillId)));
        return p;
    }

    /**
     * Sets maximum and current magicule and aura to the same amount, so a skill pressed afterwards
     * starts with full, equal pools of both.
     */
    static void energy(LivingEntity e, double amount) {
        EnergyHelper.setMaxMagicule(e, amount);
        EnergyHelper.setMaxAura(e, amount);
        TensuraStorages.getExistenceFrom(e).setMagicule(amount);
        TensuraStorages.getExistenceFrom(e).setAura(amount);
    }

    /**
     * Current magicule only, not the maximum; the Lionheart tests compare it after spending some.
     */
    static double magicule(LivingEntity e) {
        return TensuraStorages.getExistenceFrom(e).getMagicule();
    }

    /** A zombie `ahead` blocks in front of the player (along +Z). */
    static Zombie zombieAhead(ServerPlayer p, double ahead) {
        // create only builds the entity; addFreshEntity adds it to the level so skill searches can
        // find it. Yaw 180 turns it to face back toward the player, and a negative ahead puts it
        // behind the player.
        Zombie z = EntityType.ZOMBIE.create(TestGame.LEVEL);
        z.moveTo(p.getX(), p.getY(), p.getZ() + ahead, 180F, 0F);
        TestGame.LEVEL.addFreshEntity(z);
        return z;
    }

    /**
     * Presses then releases key slot 0 with the given mode and returns only whether the press was
     * handled. The release always follows, so a hold-based skill is not left held between calls;
     * the Lionheart tests call the storage directly to keep holding.
     */
    static boolean press(ServerPlayer p, String skillId, int mode) {
        SkillStorage s = TestGame.skills(p);
        boolean ok = s.handleSkillPress(TestGame.skill(skillId), 0, mode);
        s.handleSkillRelease(0);
        return ok;
    }

    @Test
    void boogieWoogieSwapsWithTheTargetLookedAt() {
        ServerPlayer p = player("Boogie", "boogie_woogie");
        Zombie z = zombieAhead(p, 4);
        double pz = p.getZ(), zz = z.getZ();
        // The zombie 4 blocks ahead is the one looked at. After the swap each stands where the
        // other stood, compared on Z within 1e-6.
        press(p, "boogie_woogie", 0);
        assertEquals(zz, p.getZ(), 1e-6);
        assertEquals(pz, z.getZ(), 1e-6);
    }

    @Test
    void boogieWoogieSneakSwapsTwoOthers() {
        ServerPlayer p = player("BoogieSneak", "boogie_woogie");
        Zombie a = zombieAhead(p, 2);
        Zombie b = zombieAhead(p, 5);
        // Sneaking changes what mode 0 does: the zombies at +2 and +5 trade places and the player
        // stays at Z 0.
        p.setShiftKeyDown(true);
        press(p, "boogie_woogie", 0);
        // a started at p.Z + 2 and must now sit at p.Z + 5; b does the reverse.
        assertEquals(p.getZ() + 5, a.getZ(), 1e-6);
        assertEquals(p.getZ() + 2, b.getZ(), 1e-6);
        assertEquals(0, p.getZ(), 1e-6);
    }

    @Test
    void domainOfNegationBuildsShellAndBurstWeakens() {
        ServerPlayer p = player("Domain", "domain_of_negation");
        // A large pool, so cost does not stop the cast.
        energy(p, 1_000_000);
        press(p, "domain_of_negation", 0);
        // Mode 0 makes the player the domain's owner and records every shell block placed. All of
        // those blocks must be black concrete, and there must be at least one.
        assertTrue(DomainOfNegationSkill.DomainManager.isOwner(p));
        assertTrue(DomainOfNegationSkill.DomainManager.getState(p.getUUID()).placedBlocks.stream()
                .allMatch(pos -> TestGame.LEVEL.getBlockState(pos).is(Blocks.BLACK_CONCRETE)));
        assertFalse(DomainOfNegationSkill.DomainManager.getState(p.getUUID()).placedBlocks.isEmpty());
        // One shell position is kept, to check later that the takedown turns it back to air.
        BlockPos shell = DomainOfNegationSkill.DomainManager.getState(p.getUUID()).placedBlocks.iterator().next();
        Zombie z = zombieAhead(p, 2);
        float before = z.getHealth();
        // Mode 1, the burst, must both weaken the zombie inside and take some of its health.
        press(p, "domain_of_negation", 1);
        assertTrue(z.hasEffect(MobEffects.WEAKNESS));
        assertTrue(z.getHealth() < before);
        assertFalse(press(p, "domain_of_negation", 0), "mode 0 is on cooldown after starting the domain");
        TestGame.tick(200); // the domain lasts domainDurationTicks, then its shell is taken down
        // After the ticks, the owner entry is gone and the saved shell spot is air.
        assertFalse(DomainOfNegationSkill.DomainManager.isOwner(p));
        assertTrue(TestGame.LEVEL.getBlockState(shell).isAir());
    }

    @Test
    void adaptabilitySummonsTheBladeAndToggledAdaptsToHits() {
        ServerPlayer p = player("Adapt", "adaptability");
        // Mode 0 puts the Extermination Blade in the main hand, and BladeUtil must recognise it as
        // the blade.
        press(p, "adaptability", 0);
        assertTrue(AdaptabilitySkill.BladeUtil.isBlade(p.getMainHandItem()));
        assertSame(TenaddexItems.EXTERMINATION_BLADE.get(), p.getMainHandItem().getItem());

        // Toggling turns adaptation on; handleSkillToggle must report success.
        assertTrue(TestGame.skills(p).handleSkillToggle(TestGame.skill("adaptability")));
        // Starting from 20 health, an unreduced 10-point hit would leave exactly 10, so anything
        // above 10 shows the reduction. The same hit must add one stack under PD_DR.
        p.setHealth(20F);
        p.hurt(TestGame.LEVEL.damageSources().generic(), 10F);
        assertEquals(1, AdaptabilitySkill.getRoot(p).getInt(AdaptabilitySkill.PD_DR));
        assertTrue(p.getHealth() > 10F, "the first hit is already reduced by the stack it adds");
    }

    @Test
    void adaptabilityBladeLeavesTheHoldersIndirectHitsAlone() {
        ServerPlayer p = player("AdaptBlast", "adaptability");
        press(p, "adaptability", 0);
        Zombie z = zombieAhead(p, 3);
        // explosion(null, p) has no direct source and p as the causing entity, so only the damage
        // type shows whether the blade turned it into its own hit.
        z.hurt(TestGame.LEVEL.damageSources().explosion(null, p), 4F);
        assertTrue(z.getLastDamageSource().is(DamageTypes.PLAYER_EXPLOSION), "only a melee swing becomes a blade hit");
    }

    @Test
    void fungusInfectionAnalyzesConfiguresSpreadsAndOpensWorkshop() {
        ServerPlayer p = player("Fungus", "fungus_infection");
        Zombie z = zombieAhead(p, 3);
        // A Poison effect of 400 ticks at amplifier 0 gives the analysis something to read.
        z.addEffect(new net.minecraft.world.effect.MobEffectInstance(MobEffects.POISON, 400, 0));
        // Mode 0 analyses the zombie ahead. The result counts each effect by its description id
        // under TAG_ROOT/effects, here one Poison.
        press(p, "fungus_infection", 0);
        String poison = MobEffects.POISON.value().getDescriptionId();
        assertEquals(1, p.getPersistentData().getCompound(FungusInfectionSkill.TAG_ROOT).getCompound("effects").getInt(poison));

        // Mode 2 puts the analysed effect into the first workshop slot, e0.
        press(p, "fungus_infection", 2);
        assertEquals(poison, p.getPersistentData().getCompound(FungusInfectionSkill.TAG_ROOT).getCompound("workshop").getString("e0"));

        // A second zombie 3 blocks behind. Poison is then removed from the first, so the check
        // below passes only if mode 3 spread it again.
        Zombie other = zombieAhead(p, -3);
        z.removeEffect(MobEffects.POISON);
        press(p, "fungus_infection", 3);
        // Each spread draws its target among the mobs in range: here only these two.
        assertTrue(other.hasEffect(MobEffects.POISON) || z.hasEffect(MobEffects.POISON));

        // Mode 1 opens the workshop.
        press(p, "fungus_infection", 1);
        assertInstanceOf(FungusInfectionMenu.class, p.containerMenu);
    }

    @Test
    void godlyScientistModesOpenTheGodlyWorkMenu() {
        ServerPlayer p = player("Scientist", "godly_scientist");
        energy(p, 1_000_000);
        // Each check reads whichever menu is open after its press: GENESIS for mode 0, then
        // DIVINE_INCREMENT for mode 1.
        press(p, "godly_scientist", 0);
        assertEquals(GodlyWorkMenu.Kind.GENESIS, assertInstanceOf(GodlyWorkMenu.class, p.containerMenu).getKind());
        press(p, "godly_scientist", 1);
        assertEquals(GodlyWorkMenu.Kind.DIVINE_INCREMENT, assertInstanceOf(GodlyWorkMenu.class, p.containerMenu).getKind());
    }

    @Test
    void godlySmitheryDivineConstructionOpensBuildMenu() {
        ServerPlayer p = player("Smith", "godly_smithery");
        // The same menu class, opened in its DIVINE_CONSTRUCTION kind.
        press(p, "godly_smithery", 0);
        assertEquals(GodlyWorkMenu.Kind.DIVINE_CONSTRUCTION, assertInstanceOf(GodlyWorkMenu.class, p.containerMenu).getKind());
    }
    @Test
    void michaelSummonPutsTheKeyOfSealingInHand() {
        ServerPlayer p = player("Michael", "michael_angel_of_locks");
        press(p, "michael_angel_of_locks", 0);
        assertSame(TenaddexItems.KEY_OF_SEALING.get(), p.getMainHandItem().getItem());
    }

    @Test
    void michaelSummonKeepsTheItemThatWasInHand() {
        ServerPlayer p = player("MichaelHolder", "michael_angel_of_locks");
        // Fills the main hand, so the summon has an item to move out of the way.
        p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        press(p, "michael_angel_of_locks", 0);
        assertSame(TenaddexItems.KEY_OF_SEALING.get(), p.getMainHandItem().getItem());
        assertTrue(p.getInventory().items.stream().anyMatch(s -> s.is(Items.IRON_SWORD)), "the sword went to the inventory");
    }

    @Test
    void greenThumbBlessingGivesSeedGrowthAgesCropOfferingEatsFood() {
        ServerPlayer p = player("GreenThumb", "green_thumb");
        energy(p, 1_000_000);
        // Mode 0, the blessing, must leave at least one non-empty stack in an inventory that
        // started empty.
        press(p, "green_thumb", 0);
        assertTrue(p.getInventory().items.stream().anyMatch(s -> !s.isEmpty()), "a seed was given");

        // A new CropBlock instance made here; only its age property and getStateForAge are used.
        CropBlock crop = new CropBlock(BlockBehaviour.Properties.of());
        // At eye height, 2 blocks ahead, where the player looks. Flag 3 updates neighbours and
        // sends the change to clients.
        BlockPos pos = BlockPos.containing(p.getX(), p.getEyeY(), p.getZ() + 2);
        TestGame.LEVEL.setBlock(pos, crop.getStateForAge(3), 3);
        // Mode 1 must age the crop by exactly one, from 3 to 4.
        press(p, "green_thumb", 1);
        assertEquals(4, crop.getAge(TestGame.LEVEL.getBlockState(pos)));
        // Cleared again so the crop does not stay in the shared level.
        TestGame.LEVEL.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);

        // A full stack of 64 beef. Mode 2, the offering, must consume all of it and grant Haki
        // Coat.
        p.getInventory().add(new ItemStack(Items.BEEF, 64));
        press(p, "green_thumb", 2);
        assertFalse(p.getInventory().contains(new ItemStack(Items.BEEF)));
        assertTrue(p.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT)));
    }

    @Test
    void witchOfEnvyShadowTendrilsHurtTheTarget() {
        ServerPlayer p = player("Envy", "witch_of_envy_satella");
        energy(p, 1_000_000);
        Zombie z = zombieAhead(p, 3);
        float before = z.getHealth();
        // Mode 0 must take health from the zombie 3 blocks ahead; the next test checks the same
        // for the separate satella skill.
        press(p, "witch_of_envy_satella", 0);
        assertTrue(z.getHealth() < before);
    }

    @Test
    void satellaShadowTendrilsHurtTheTarget() {
        ServerPlayer p = player("Satella", "satella");
        energy(p, 1_000_000);
        Zombie z = zombieAhead(p, 3);
        float before = z.getHealth();
        press(p, "satella", 0);
        assertTrue(z.getHealth() < before);
    }

    @Test
    void caedrosConquestSummonsTheHalberdAndSneakOpensAspectMenu() {
        // UNIQUE_OWNER_DATA is read, then turned off before learning. The finally block forgets
        // the skill and restores the rule, leaving the shared level as it was.
        boolean rule = TestGame.LEVEL.getGameRules().getBoolean(MoreSkillsGameRules.UNIQUE_OWNER_DATA);
        TestGame.LEVEL.getGameRules().getRule(MoreSkillsGameRules.UNIQUE_OWNER_DATA).set(false, TestGame.SERVER);
        ServerPlayer p = player("Caedros", "caedros_god_of_conquest");
        try {
            energy(p, 1_000_000_000);
            press(p, "caedros_god_of_conquest", 0);
            assertSame(TenaddexItems.CAEDROS_ASHEN_HALBERD.get(), p.getMainHandItem().getItem());
            // With sneak held, mode 1 must open the aspect menu, identified by its simple class
            // name.
            p.setShiftKeyDown(true);
            press(p, "caedros_god_of_conquest", 1);
            assertEquals("CaedrosAspectMenu", p.containerMenu.getClass().getSimpleName());
        } finally {
            TestGame.skills(p).forgetSkill(TestGame.skill("caedros_god_of_conquest"));
            TestGame.LEVEL.getGameRules().getRule(MoreSkillsGameRules.UNIQUE_OWNER_DATA).set(rule, TestGame.SERVER);
        }
    }

    /** Holds Lionheart past its arming delay, spends magicule, and checks it comes back and hits are cancelled. */
    static void lionheartFreezesEnergy(String id) {
        // The name is built from the id's length: Lion23 for true_authority_of_greed and Lion18
        // for authority_of_greed, so the two callers get distinct players.
        ServerPlayer p = player("Lion" + id.length(), id);
        // 1000 is the magicule level the freeze must hold.
        energy(p, 1000);
        SkillStorage s = TestGame.skills(p);
        // Pressed on the storage instead of through press(), so the key stays held until the
        // release at the end.
        assertTrue(s.handleSkillPress(TestGame.skill(id), 0, 0));
        // 25 ticks carry the hold past the arming delay.
        TestGame.tick(25);
        // Magicule drops to 100; one tick later it must read 1000 again.
        TensuraStorages.getExistenceFrom(p).setMagicule(100);
        TestGame.tick(1);
        assertEquals(1000, magicule(p), 1e-6);
        Zombie z = zombieAhead(p, 2);
        p.setHealth(20F);
        // A 5-point hit from a zombie must leave health at exactly 20, so the hit was cancelled.
        p.hurt(TestGame.LEVEL.damageSources().mobAttack(z), 5F);
        assertEquals(20F, p.getHealth());
        s.handleSkillRelease(0);
    }

    @Test
    void trueAuthorityOfGreedLionheartFreezesEnergy() {
        lionheartFreezesEnergy("true_authority_of_greed");
    }

    @Test
    void trueAuthorityOfGreedLionheartEndsWhenTheHoldIsLostToARelog() {
        String id = "true_authority_of_greed";
        ServerPlayer p = player("LionRelog", id);
        energy(p, 1000);
        SkillStorage s = TestGame.skills(p);
        assertTrue(s.handleSkillPress(TestGame.skill(id), 0, 0));
        TestGame.tick(25);
        // The instance is read for its tag, where LionheartActive is true while the skill is
        // armed.
        ManasSkillInstance greed = s.getSkill(TestGame.skill(id)).orElseThrow();
        assertTrue(greed.getOrCreateTag().getBoolean("LionheartActive"));
        s.load(s.save()); // a relog: the skills come back, the held key does not
        // Fetched again after load, so the tag read below belongs to the instance the storage now
        // holds.
        greed = s.getSkill(TestGame.skill(id)).orElseThrow();
        // One tick lets the skill see that no key is held. LionheartActive must clear and mode 0
        // must go on cooldown.
        TestGame.tick(1);
        assertFalse(greed.getOrCreateTag().getBoolean("LionheartActive"));
        assertTrue(greed.onCoolDown(0));
        // With the freeze over, spent magicule must stay at 100 instead of being restored.
        TensuraStorages.getExistenceFrom(p).setMagicule(100);
        TestGame.tick(1);
        assertEquals(100, magicule(p), 1e-6);
    }

    @Test
    void authorityOfGreedLionheartFreezesEnergy() {
        lionheartFreezesEnergy("authority_of_greed");
    }

    @Test
    void iWantToBeJustLikeYouSendsToLimboInsteadOfDying() {
        ServerPlayer p = player("IWant", "i_want_to_be_just_like_you");
        ServerPlayer killer = player("IWantKiller", "boogie_woogie");
        // Moved 2 blocks beside p, so the attack comes from a nearby player.
        killer.moveTo(p.getX() + 2, p.getY(), p.getZ());
        // 1000 damage from a player attack is far beyond a player's health. Instead of dying, p
        // must stay alive and be marked active in IWantLimboData.
        p.hurt(TestGame.LEVEL.damageSources().playerAttack(killer), 1000F);
        assertTrue(p.isAlive());
        assertTrue(IWantLimboData.isActive(p));
    }

    @Test
    void purifierRevertsAnInfectedBlock() {
        // A live config value. Its current setting is kept and restored in finally, together with
        // removing the placed block.
        var enabled = MoreskillsRaceConfig.get().BlackCommunion.blockInfectionEnabled;
        boolean was = enabled.get();
        ServerPlayer p = player("Purifier", "purifier");
        // Infected dirt at eye height, 3 blocks ahead along the player's line of sight.
        BlockPos pos = BlockPos.containing(p.getX(), p.getEyeY(), p.getZ() + 3);
        TestGame.LEVEL.setBlock(pos, ModBlocks.INFECTED_DIRT.get().defaultBlockState(), 3);
        try {
            press(p, "purifier", 0);
            assertTrue(TestGame.LEVEL.getBlockState(pos).is(ModBlocks.INFECTED_DIRT.get()), "refused while block infection is off (the default)");
            // With infection enabled, the same press must turn the block back into plain dirt.
            enabled.set(true);
            press(p, "purifier", 0);
            assertTrue(TestGame.LEVEL.getBlockState(pos).is(Blocks.DIRT));
        } finally {
            enabled.set(was);
            TestGame.LEVEL.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void nirvanaMigrationOpensTheArchive() {
        ServerPlayer p = player("Nirvana", "nirvana");
        press(p, "nirvana", 0);
        assertInstanceOf(NirvanaMenu.class, p.containerMenu);
    }

    @Test
    void abhothMutationVaultOpensFungusMenu() {
        ServerPlayer p = player("Abhoth", "abhoth_lord_of_pestilence");
        energy(p, 1_000_000_000);
        // Mode 1 of this skill opens the same FungusInfectionMenu as the fungus_infection
        // workshop.
        press(p, "abhoth_lord_of_pestilence", 1);
        assertInstanceOf(FungusInfectionMenu.class, p.containerMenu);
    }

    @Test
    void geneEditorExtractsASampleAndOpensTheArchive() {
        ServerPlayer p = player("Gene", "gene_editor");
        energy(p, 1_000_000_000);
        // The zombie 3 blocks ahead is the sample source. If no syringe appears, the player's
        // messages become the failure text.
        zombieAhead(p, 3);
        press(p, "gene_editor", 0);
        assertTrue(p.getInventory().items.stream().anyMatch(st -> st.is(TenaddexItems.GENETIC_SYRINGE.get())), p.messages.toString());
        press(p, "gene_editor", 1);
        assertInstanceOf(GeneEditorMenu.class, p.containerMenu);
    }

    @Test
    void parasiteLearnedSetsRaceAndBondsToTarget() {
        ServerPlayer p = player("Parasite", "parasite");
        // Learning alone must already set the race to Parasite, before any press.
        assertSame(MoreskillsRaces.PARASITE.get(), RaceAPI.getRaceFrom(p).getRace().orElseThrow().getRace());
        energy(p, 1_000_000_000);
        // The host has no skill. It stands 3 blocks ahead, so mode 0 bonds the parasite to it.
        ServerPlayer host = player("ParasiteHost", null);
        host.moveTo(p.getX(), p.getY(), p.getZ() + 3);
        press(p, "parasite", 0);
        assertTrue(ParasiteData.isParasite(p));
        assertTrue(ParasiteData.isHost(host));
    }

    @Test
    void antiSymbioteAppliesFormAndStartsCooldown() {
        ServerPlayer p = player("AntiSym", "anti_symbiote");
        // A single press must start the cooldown, set AntiForm, and store a FormEnd game time that
        // is still in the future.
        press(p, "anti_symbiote", 0);
        assertTrue(TestGame.skills(p).getSkill(TestGame.skill("anti_symbiote")).orElseThrow().onCoolDown(0));
        assertTrue(ParasiteData.root(p).getBoolean("AntiForm"));
        assertTrue(ParasiteData.root(p).getLong("FormEnd") > TestGame.LEVEL.getGameTime());
    }
}
