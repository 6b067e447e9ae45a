/*
 * Game tests for the Pendragon, Chosen King and Arthur skills and for the limbo room and card
 * session, all run in the "phainon_arena" template with a 40-tick timeout. Skill tests spawn a
 * Vindicator through bearer, learn skills through learn, then call skill hooks such as
 * onDamageEntity, onTick, onPressed and the toggles directly. They pass in a Changeable that the
 * hook changes in place and check its value afterwards. Limbo tests use a FakePlayer from player,
 * open a session with IWantLimboData.set, and drive the timeout either by calling tickTimeout or
 * by writing ElapsedTicks to 3599 and firing one PlayerTickEvent.Post through the handler. Every
 * test finishes in the same tick it starts, with helper.succeed.
 */
package com.github.prinevo.moreskills.gametest;

import com.github.prinevo.moreskills.ability.skill.ultimate.ArthurOnceAndFutureKingSkill;
import com.github.prinevo.moreskills.ability.skill.unique.ChosenKingSkill;
import com.github.prinevo.moreskills.ability.skill.unique.PendragonSkill;
import com.github.prinevo.moreskills.handler.IWantToBeJustLikeYouHandler;
import com.github.prinevo.moreskills.limbo.IWantLimboData;
import com.github.prinevo.moreskills.limbo.IWantLimboRoom;
import com.github.prinevo.moreskills.registry.TenaddexItems;
import com.github.prinevo.moreskills.registry.effect.ModMobEffects;
import com.github.prinevo.moreskills.registry.skill.AllSkills;
import com.github.prinevo.moreskills.support.RoyalSkillSupport;
import com.github.prinevo.moreskills.util.SkillObtainmentHelper;
import com.mojang.authlib.GameProfile;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.melee.AuraSlashArt;
import io.github.manasmods.tensura.ability.skill.extra.HeavenlyEyeSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.battlewill.MeleeArts;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With the template prefix turned off, template = "phainon_arena" is looked up as written under
 * the given namespace instead of being prefixed with the class name.
 */
@GameTestHolder("tensuramoreskills")
@PrefixGameTestTemplate(false)
public final class RoyalGameTests {
	/**
	 * Builds a fake player with a fresh random UUID, so per-player data from one test is never
	 * visible to another test.
	 */
	private static FakePlayer player(final GameTestHelper helper, final String name) {
		return new FakePlayer(helper.getLevel(), new GameProfile(UUID.randomUUID(), name)) {
			@Override
			public void teleportTo(final ServerLevel level, final double x, final double y, final double z,
					final float yaw, final float pitch) {
				// A teleport into another level fails the test instead of being silently applied
				// within this one.
				helper.assertTrue(level == serverLevel(), "Test fixture supports same-dimension teleports only");
				// Position and rotation are written directly in place of the normal teleport
				// handling, so limbo code that teleports the player simply moves the fixture
				// within the test level.
				setPos(x, y, z);
				setYRot(yaw);
				setXRot(pitch);
			}
		};
	}

	@GameTest(templateNamespace = "tensuramoreskills", template = "phainon_arena", timeoutTicks = 40)
	public static void royal_skills_registered(final GameTestHelper helper) {
		// A null lookup for either id means the skill never reached the registry.
		helper.assertTrue(SkillAPI.getSkillRegistry().get(ResourceLocation.parse("tensuramoreskills:pendragon")) != null,
				"Pendragon is missing");
		helper.assertTrue(SkillAPI.getSkillRegistry().get(ResourceLocation.parse("tensuramoreskills:chosen_king")) != null,
				"Chosen King is missing");
		helper.succeed();
	}

	@GameTest(templateNamespace = "tensuramoreskills", template = "phainon_arena", timeoutTicks = 40)
	public static void missing_room_is_rebuilt(final GameTestHelper helper) {
		// The relative point (12, 5, 12) is made absolute because IWantLimboRoom.build works in
		// world coordinates.
		final BlockPos center = helper.absolutePos(new BlockPos(12, 5, 12));
		IWantLimboRoom.build(helper.getLevel(), center);
		// The relative point (12, 4, 12) is the block directly under center, so this removes one
		// floor block of the room that has just been built.
		helper.setBlock(new BlockPos(12, 4, 12), Blocks.AIR);
		// Building a second time at the same center must put the missing floor back, rather than
		// treating the room as already present.
		IWantLimboRoom.build(helper.getLevel(), center);
		helper.assertTrue(helper.getLevel().getBlockState(center.below()).is(Blocks.BLACK_CONCRETE),
				"Room cache skipped a missing floor");
		helper.succeed();
	}

	private static Vindicator bearer(final GameTestHelper helper) {
		// The mob is spawned with no free will at relative (4.5, 1.0, 12.5), so it stays where it
		// is while hooks are called on it.
		final Vindicator entity = helper.spawnWithNoFreeWill(EntityType.VINDICATOR, new Vec3(4.5, 1.0, 12.5));
		// A mastery gain of 1.0 and ten million maximum and current magicule are set up before any
		// skill is learned.
		entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN).setBaseValue(1.0D);
		entity.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(1E07);
		TensuraStorages.getExistenceFrom(entity).setMagicule(1E07);
		return entity;
	}

	private static ManasSkillInstance learn(final Vindicator owner, final TensuraSkill skill) {
		// The boolean returned by learnSkill is ignored here. orElseThrow makes the test error out
		// if the skill was not actually stored.
		SkillHelper.learnSkill(owner, skill.createDefaultInstance());
		return SkillAPI.getSkillsFrom(owner).getSkill(skill).orElseThrow();
	}

	@GameTest(templateNamespace = "tensuramoreskills", template = "phainon_arena", timeoutTicks = 40)
	public static void pendragon_true_passives_and_mastery(final GameTestHelper helper) {
		final Vindicator owner = bearer(helper);
		final PendragonSkill skill = (PendragonSkill) AllSkills.PENDRAGON.get();
		final ManasSkillInstance instance = learn(owner, skill);
		// Learning Pendragon alone has to mark the owner as blessed and grant Heavenly Eye.
		helper.assertTrue(TensuraStorages.getExistenceFrom(owner).isBlessed(), "Blessed was not granted");
		helper.assertTrue(SkillAPI.getSkillsFrom(owner).getSkill(ExtraSkills.HEAVENLY_EYE.get()).isPresent(),
				"Heavenly Eye was not granted");
		// The instance is left untoggled, so the damage bonuses checked below have to work as
		// passives.
		helper.assertTrue(!instance.isToggled(), "True passive test must start untoggled");

		final Changeable<Float> amount = Changeable.of(10.0F);
		skill.onDamageEntity(instance, owner, owner,
				skill.createSource(instance, owner, TensuraDamageTypes.HOLY_DAMAGE, 0), amount);
		// The owner damages itself. Holy damage of 10 must come out as 15, a 1.5x multiplier
		// before mastery.
		helper.assertValueEqual(amount.get(), 15.0F, "Holy multiplier before mastery");
		amount.set(10.0F);
		skill.onDamageEntity(instance, owner, owner,
				skill.createSource(instance, owner, TensuraDamageTypes.LIGHT_ELEMENTAL, 0), amount);
		// Light elemental damage uses the same 1.5x multiplier: 10 becomes 15.
		helper.assertValueEqual(amount.get(), 15.0F, "Light multiplier before mastery");

		// One point short of max mastery. The single holy hit that follows must be enough to
		// finish mastering the skill. The amount from that hit is not checked.
		instance.setMastery(instance.getMaxMastery() - 1);
		amount.set(10.0F);
		skill.onDamageEntity(instance, owner, owner,
				skill.createSource(instance, owner, TensuraDamageTypes.HOLY_DAMAGE, 0), amount);
		helper.assertTrue(instance.isMastered(owner), "Pendragon cannot reach mastery through damage");
		amount.set(10.0F);
		skill.onDamageEntity(instance, owner, owner,
				skill.createSource(instance, owner, TensuraDamageTypes.HOLY_DAMAGE, 0), amount);
		// Once mastered, 10 holy damage must become 20, so the multiplier rises from 1.5x to 2.0x.
		helper.assertValueEqual(amount.get(), 20.0F, "Holy multiplier at mastery");

		owner.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
		// onTick is called directly with tickCount fixed at 80, the same value used in the Chosen
		// King equipment test.
		owner.tickCount = 80;
		skill.onTick(instance, owner);
		helper.assertTrue(!owner.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION)),
				"Ordinary sword granted Inspiration");
		// Only the Excalibur item from TenaddexItems grants Inspiration. A plain iron sword in the
		// same slot must not.
		owner.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(TenaddexItems.EXCALIBUR.get()));
		skill.onTick(instance, owner);
		helper.assertTrue(owner.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION)),
				"Excalibur did not grant Inspiration");
		helper.succeed();
	}

	@GameTest(templateNamespace = "tensuramoreskills", template = "phainon_arena", timeoutTicks = 40)
	public static void arthur_requires_both_mastered_at_exact_million(final GameTestHelper helper) {
		final Vindicator owner = bearer(helper);
		// A mock survival player is the probe passed to the requirement check and to
		// evaluateForMob on the mob's behalf.
		final Player probe = helper.makeMockPlayer(GameType.SURVIVAL);
		final AttributeInstance magicule = owner.getAttribute(TensuraAttributes.MAX_MAGICULE);
		// With every modifier removed, the maximum magicule value is exactly the base value of one
		// million.
		magicule.removeModifiers();
		magicule.setBaseValue(1E06);
		final ArthurOnceAndFutureKingSkill skill = (ArthurOnceAndFutureKingSkill) AllSkills.ARTHUR_ONCE_AND_FUTURE_KING.get();
		// The lambda reruns the full evaluation on each call, so every assert below sees the
		// mastery and magicule values as they stand at that moment.
		final BooleanSupplier allowed = () -> SkillObtainmentHelper.evaluateForMob(probe, owner,
				() -> skill.checkAcquiringRequirement(probe, 1E06), false).allowed();
		helper.assertTrue(!allowed.getAsBoolean(), "Arthur allowed without prerequisite skills");

		final ManasSkillInstance pendragon = learn(owner, (TensuraSkill) AllSkills.PENDRAGON.get());
		final ManasSkillInstance chosen = learn(owner, (TensuraSkill) AllSkills.CHOSEN_KING.get());
		// The attribute is reset again after both prerequisites are learned, so the checks below
		// start from exactly one million whatever learning did to it.
		magicule.removeModifiers();
		magicule.setBaseValue(1E06);
		helper.assertTrue(!allowed.getAsBoolean(), "Arthur allowed unmastered skills");
		// Each of the four mastery combinations is tried in turn. Only the last, with both skills
		// mastered, may be allowed.
		pendragon.setMastery(pendragon.getMaxMastery());
		helper.assertTrue(!allowed.getAsBoolean(), "Arthur allowed unmastered Chosen King");
		chosen.setMastery(chosen.getMaxMastery());
		pendragon.setMastery(0.0D);
		helper.assertTrue(!allowed.getAsBoolean(), "Arthur allowed unmastered Pendragon");
		pendragon.setMastery(pendragon.getMaxMastery());
		helper.assertTrue(allowed.getAsBoolean(), "Arthur blocked at exactly 1,000,000 MP and both mastered");

		// 999,999 is rejected while exactly 1,000,000 passes, so the magicule threshold includes
		// its bound.
		magicule.setBaseValue(999999.0D);
		helper.assertTrue(!allowed.getAsBoolean(), "Arthur allowed below 1,000,000 MP");
		helper.assertValueEqual(skill.getDefaultAcquiringMagiculeCost(), 1E06,
				"Arthur acquirement cost");
		// Learn through the real acquisition path so both capacity and current MP are charged.
		magicule.setBaseValue(1E06);
		// bearer set current magicule to ten million. It is lowered to one million here so the
		// cost must use up all of it.
		TensuraStorages.getExistenceFrom(owner).setMagicule(1E06);
		helper.assertTrue(SkillHelper.learnSkill(owner, skill.createDefaultInstance()), "Native learning still rejects Arthur at exactly one million MP");
		helper.assertTrue(SkillAPI.getSkillsFrom(owner).getSkill(skill).isPresent(), "Arthur was not stored after learning");
		// After learning, both the capacity base value and the current magicule must reach exactly
		// 0, so the cost of one million is taken from each.
		helper.assertValueEqual(magicule.getBaseValue(), 0.0D, "Arthur did not consume exactly one million capacity");
		helper.assertValueEqual(TensuraStorages.getExistenceFrom(owner).getMagicule(), 0.0D,
				"Arthur did not consume exactly one million current MP");
		helper.succeed();
	}

	@GameTest(templateNamespace = "tensuramoreskills", template = "phainon_arena", timeoutTicks = 40)
	public static void chosen_king_true_passives_learning_and_mastery(final GameTestHelper helper) {
		final Vindicator owner = bearer(helper);
		final ChosenKingSkill skill = (ChosenKingSkill) AllSkills.CHOSEN_KING.get();
		final ManasSkillInstance instance = learn(owner, skill);
		// A mastered Aura Slash is learned alongside Chosen King, because the Battlewill bonuses
		// tested below depend on it.
		final ManasSkillInstance battlewill = learn(owner, (TensuraSkill) MeleeArts.AURA_SLASH.get());
		battlewill.setMastery(battlewill.getMaxMastery());
		final Changeable<Float> amount = Changeable.of(100.0F);
		skill.onDamageEntity(instance, owner, owner, owner.damageSources().mobAttack(owner), amount);
		// A plain mob attack of 100 must become 101. A tolerance is used because the amount is a
		// float.
		helper.assertTrue(Math.abs(amount.get() - 101.0F) < 0.001F, "Mastered Battlewill physical bonus");
		amount.set(100.0F);
		final DamageSource source = ((AuraSlashArt) MeleeArts.AURA_SLASH.get())
				.createSource(battlewill, owner, TensuraDamageTypes.AURA_SLASH, 0);
		skill.onDamageEntity(instance, owner, owner, source, amount);
		// The expected 151.5 is 101 × 1.5, the value for a Battlewill source through the same
		// hook.
		helper.assertTrue(Math.abs(amount.get() - 151.5F) < 0.001F, "Weapon Master Battlewill multiplier");

		final Changeable<Double> points = Changeable.of(-10.0D);
		// The skill-learning event is fired directly. Listeners adjust the points Changeable in
		// place, and -10 must come out as -7.
		TensuraSkillEvents.SKILL_LEARNING.invoker().learn(battlewill, owner, 0, 0.0D, points);
		helper.assertValueEqual(points.get(), -7.0D, "Battlewill learning bonus");

		instance.setMastery(instance.getMaxMastery() - 1);
		// As with Pendragon, one combat hit from one point below max mastery must finish mastering
		// the skill.
		skill.onDamageEntity(instance, owner, owner, owner.damageSources().mobAttack(owner), Changeable.of(1.0F));
		helper.assertTrue(instance.isMastered(owner), "Chosen King cannot reach mastery through combat");
		helper.succeed();
	}

	@GameTest(templateNamespace = "tensuramoreskills", template = "phainon_arena", timeoutTicks = 40)
	public static void chosen_king_equipment_endurance_and_battlewill_source(final GameTestHelper helper) {
		final Vindicator owner = bearer(helper);
		final ChosenKingSkill skill = (ChosenKingSkill) AllSkills.CHOSEN_KING.get();
		final ManasSkillInstance instance = learn(owner, skill);
		// tickCount is fixed at 80 before each direct onTick call.
		owner.tickCount = 80;
		owner.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.SHIELD));
		skill.onTick(instance, owner);
		// getEffect returns null if the effect is missing, so a missing effect makes the test
		// error out instead of showing this message.
		helper.assertTrue(owner.getEffect(MobEffects.DAMAGE_RESISTANCE).getAmplifier() == 1, "Mainhand shield resistance missing");
		owner.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_PICKAXE));
		skill.onTick(instance, owner);
		helper.assertTrue(owner.getEffect(MobEffects.DIG_SPEED).getAmplifier() == 1, "Pickaxe haste missing");
		instance.setMastery(instance.getMaxMastery());
		skill.onTick(instance, owner);
		// Reaching max mastery raises the pickaxe haste amplifier from 1 to 2 on the next tick.
		helper.assertTrue(owner.getEffect(MobEffects.DIG_SPEED).getAmplifier() == 2, "Mastered pickaxe haste missing");

		skill.onToggleOn(instance, owner);
		// The endurance modifier is found by this id, so toggling on and off must add and remove
		// exactly this entry.
		final ResourceLocation id = RoyalSkillSupport.id("chosen_king_endurance");
		helper.assertTrue(owner.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE).getModifier(id).amount() == 30.0D,
				"Endurance melee dodge");
		// Toggling off must remove the modifier completely, not just leave it at zero.
		skill.onToggleOff(instance, owner);
		helper.assertTrue(owner.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE).getModifier(id) == null,
				"Endurance modifier leaked");

		owner.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
		// Aura is filled to 10,000 before onPressed with mode 2. The press must leave an Aura
		// Slash sub-instance on the Chosen King instance.
		owner.getAttribute(TensuraAttributes.MAX_AURA).setBaseValue(10_000.0D);
		TensuraStorages.getExistenceFrom(owner).setAura(10_000.0D);
		skill.onPressed(instance, owner, 0, 2);
		final ManasSkillInstance sub = instance.getSubInstances().get(MeleeArts.AURA_SLASH.get());
		// The sub != null check runs first, so a missing sub-instance fails through this message
		// rather than a null pointer.
		helper.assertTrue(sub != null && TensuraDamageHelper.isBattlewill(
				RoyalSkillSupport.source(owner, sub, 0, TensuraDamageTypes.AURA_SLASH), owner),
				"Chosen King attacks are not Battlewill damage");
		helper.succeed();
	}

	@GameTest(templateNamespace = "tensuramoreskills", template = "phainon_arena", timeoutTicks = 40)
	public static void limbo_timeout_persists_and_stops_at_three_minutes(final GameTestHelper helper) {
		final FakePlayer player = player(helper, "RoyalTimeoutTest");
		// The session is opened with empty card lists, the value 3, and the player's current
		// position, dimension and rotation.
		IWantLimboData.set(player, UUID.randomUUID(), List.of(), List.of(), 3, player.position(),
				player.level().dimension(), 0.0F, 0.0F);
		// 3599 calls must all return false. The 3600th, three minutes at 20 ticks per second, is
		// the one that must fire.
		for (int tick = 0; tick < 3599; tick++) {
			helper.assertTrue(!IWantLimboData.tickTimeout(player), "Timeout fired early");
		}
		// A copy of the root tag is saved, then cleared and merged back, standing in for a save
		// and reload. The elapsed count must survive this round trip.
		final CompoundTag saved = IWantLimboData.root(player).copy();
		IWantLimboData.clear(player);
		IWantLimboData.root(player).merge(saved);
		helper.assertTrue(IWantLimboData.tickTimeout(player), "Timeout did not persist or fire at 3600 ticks");
		IWantLimboData.clear(player);
		helper.succeed();
	}

	@GameTest(templateNamespace = "tensuramoreskills", template = "phainon_arena", timeoutTicks = 40)
	public static void limbo_timeout_exits_even_with_no_cards(final GameTestHelper helper) {
		final FakePlayer player = player(helper, "RoyalEmptyTest");
		IWantLimboData.set(player, UUID.randomUUID(), List.of(), List.of(), 3, player.position(),
				player.level().dimension(), 0.0F, 0.0F);
		// Setting ElapsedTicks to 3599 means the single handler tick below is the one that reaches
		// the timeout.
		IWantLimboData.root(player).putInt("ElapsedTicks", 3599);
		IWantToBeJustLikeYouHandler.onPlayerTick(new PlayerTickEvent.Post(player));
		helper.assertTrue(!IWantLimboData.isActive(player), "Empty cards caused an indefinite limbo session");
		// After the session ends with no cards at all, the player's bounding box must be free of
		// collisions.
		helper.assertTrue(player.serverLevel().noCollision(player, player.getBoundingBox()),
				"Respawn placed player inside blocks");
		helper.succeed();
	}

	@GameTest(templateNamespace = "tensuramoreskills", template = "phainon_arena", timeoutTicks = 40)
	public static void limbo_timeout_selects_stored_card_once(final GameTestHelper helper) {
		final FakePlayer player = player(helper, "RoyalCardTest");
		// One million magicule is set up so the player can afford the stored card when the timeout
		// grants it.
		player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(1E06);
		TensuraStorages.getExistenceFrom(player).setMagicule(1E06);
		final HeavenlyEyeSkill skill = (HeavenlyEyeSkill) ExtraSkills.HEAVENLY_EYE.get();
		// The card is stored at index 2. The selections below are matched against that index.
		final IWantLimboData.StoredCard card = new IWantLimboData.StoredCard(2, skill.getRegistryName(),
				IWantLimboData.Rarity.SILVER);
		IWantLimboData.set(player, UUID.randomUUID(), List.of(card), List.of(), 3, player.position(),
				player.level().dimension(), 0.0F, 0.0F);
		// Integer.MAX_VALUE matches no stored card, so no selection may become pending.
		IWantToBeJustLikeYouHandler.selectCard(player, Integer.MAX_VALUE);
		helper.assertTrue(!IWantLimboData.hasPending(player), "Forged card ID was accepted");
		IWantLimboData.root(player).putInt("ElapsedTicks", 3599);
		IWantToBeJustLikeYouHandler.onPlayerTick(new PlayerTickEvent.Post(player));
		helper.assertTrue(!IWantLimboData.isActive(player), "Timeout did not clear the session");
		// With no valid selection made, reaching the timeout must learn the stored card.
		helper.assertTrue(SkillAPI.getSkillsFrom(player).getSkill(skill).isPresent(), "Timeout did not learn its stored card");
		// The maximum magicule left after the timeout grant is recorded. A later selection must
		// not change it.
		final double remaining = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
		// Selecting index 2 after the session has ended, and ticking again, must neither charge
		// magicule nor grant the card a second time.
		IWantToBeJustLikeYouHandler.selectCard(player, 2);
		IWantToBeJustLikeYouHandler.onPlayerTick(new PlayerTickEvent.Post(player));
		helper.assertValueEqual(player.getAttributeValue(TensuraAttributes.MAX_MAGICULE), remaining,
				"Late selection charged or granted twice");
		helper.succeed();
	}

	@GameTest(templateNamespace = "tensuramoreskills", template = "phainon_arena", timeoutTicks = 40)
	public static void limbo_timeout_respects_veto_and_pending_selection(final GameTestHelper helper) {
		final FakePlayer player = player(helper, "RoyalVetoTest");
		final ArthurOnceAndFutureKingSkill forbidden = (ArthurOnceAndFutureKingSkill) AllSkills.ARTHUR_ONCE_AND_FUTURE_KING.get();
		final IWantLimboData.StoredCard card = new IWantLimboData.StoredCard(0, forbidden.getRegistryName(),
				IWantLimboData.Rarity.GOLD);
		IWantLimboData.set(player, UUID.randomUUID(), List.of(card), List.of(), 3, player.position(),
				player.level().dimension(), 0.0F, 0.0F);
		// Index 0 matches the stored Arthur card, so the selection must become pending.
		IWantToBeJustLikeYouHandler.selectCard(player, 0);
		helper.assertTrue(IWantLimboData.hasPending(player), "Selection did not become pending");
		IWantLimboData.root(player).putInt("ElapsedTicks", 3599);
		IWantToBeJustLikeYouHandler.onPlayerTick(new PlayerTickEvent.Post(player));
		// The timeout must end the session even though a selection is still pending.
		helper.assertTrue(!IWantLimboData.isActive(player), "Pending selection trapped player past timeout");
		// The pending Arthur selection must not be learned by the timeout, so the plunder veto
		// applies on this path too.
		helper.assertTrue(SkillAPI.getSkillsFrom(player).getSkill(forbidden).isEmpty(),
				"Timeout bypassed the plunder veto");
		helper.succeed();
	}

	/**
	 * The separate batch runs this test apart from the other tests, since it enters the limbo room
	 * and changes blocks in it.
	 */
	@GameTest(templateNamespace = "tensuramoreskills", template = "phainon_arena", timeoutTicks = 40, batch = "royal_room_recovery")
	public static void limbo_repairs_collision_before_timeout(final GameTestHelper helper) {
		final FakePlayer player = player(helper, "RoyalRoomTest");
		IWantLimboData.set(player, UUID.randomUUID(), List.of(), List.of(), 3, player.position(),
				player.level().dimension(), 0.0F, 0.0F);
		IWantLimboRoom.enter(player);
		// Flag 2 sends the change to clients without neighbor updates. The stone is placed in the
		// player's own block to force a collision.
		helper.getLevel().setBlock(player.blockPosition(), Blocks.STONE.defaultBlockState(), 2);
		// tickCount is set to 10 before keepInside is called directly.
		player.tickCount = 10;
		IWantLimboRoom.keepInside(player);
		helper.assertTrue(helper.getLevel().noCollision(player, player.getBoundingBox()),
				"Room recovery left player inside a block");
		// The session must still be active, which shows the collision was resolved by keepInside
		// and not by ending the session.
		helper.assertTrue(IWantLimboData.isActive(player), "Collision recovery only worked by timing out");
		IWantLimboData.clear(player);
		helper.succeed();
	}

	@GameTest(templateNamespace = "tensuramoreskills", template = "phainon_arena", timeoutTicks = 40)
	public static void pendragon_summons_existing_sword_for_five_hundred_thousand(final GameTestHelper helper) {
		final FakePlayer player = player(helper, "RoyalSummonTest");
		final PendragonSkill skill = (PendragonSkill) AllSkills.PENDRAGON.get();
		// A default instance is used without learning it. onPressed is called on it directly.
		final TensuraSkillInstance instance = skill.createDefaultInstance();
		player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(2E06);
		TensuraStorages.getExistenceFrom(player).setMagicule(2E06);

		// Mode 0 is the summon. With 2,000,000 magicule, a single summon must leave exactly
		// 1,500,000.
		skill.onPressed(instance, player, 0, 0);

		helper.assertTrue(player.getInventory().contains(new ItemStack(TenaddexItems.EXCALIBUR.get())),
				"Summon did not use the mod's existing Excalibur");
		helper.assertValueEqual(TensuraStorages.getExistenceFrom(player).getMagicule(),
				1.5E06, "Summon did not cost exactly 500,000 MP");

		// A second summon while the player still holds Excalibur must leave magicule unchanged at
		// 1,500,000.
		skill.onPressed(instance, player, 0, 0);
		helper.assertValueEqual(TensuraStorages.getExistenceFrom(player).getMagicule(),
				1.5E06, "Duplicate Excalibur attempt charged MP");

		// Mode 3 cycles the coating through three states on each press: Holy, then Light, then
		// neither. Exactly one aura effect is active at a time.
		skill.onPressed(instance, player, 0, 3);
		final Holder<MobEffect> holy = ModMobEffects.getReference(ModMobEffects.PENDRAGON_HOLY_AURA);
		final Holder<MobEffect> light = ModMobEffects.getReference(ModMobEffects.PENDRAGON_LIGHT_AURA);
		helper.assertTrue(player.hasEffect(holy) && !player.hasEffect(light), "First coating was not Holy");
		skill.onPressed(instance, player, 0, 3);
		helper.assertTrue(player.hasEffect(light) && !player.hasEffect(holy), "Second coating was not Light");
		skill.onPressed(instance, player, 0, 3);
		helper.assertTrue(!player.hasEffect(holy) && !player.hasEffect(light), "Coating did not turn off");
		helper.succeed();
	}
}
