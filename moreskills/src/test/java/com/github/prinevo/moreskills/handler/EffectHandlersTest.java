/*
 * Covers two handler groups. The Feldway angel summoner blocks magicule poison, and removes poison
 * already present, while an enabled summoner sits in the inventory or offhand; armour slots do not
 * count. Green thumb blesses drops from a ripe crop for a skill holder, gives the blessing to food
 * crafted from a blessed ingredient, and raises base max magicule plus aura when blessed food is
 * eaten. The gain is drawn from the configured minimum and maximum, and the tests restore those
 * shared config values afterwards.
 */
package com.github.prinevo.moreskills.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.registry.TenaddexItems;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import org.junit.jupiter.api.Test;

class EffectHandlersTest {
    /**
     * Never registered; it is used only for its age states, where 7 is the vanilla crop's maximum
     * (ripe) and 3 is unripe.
     */
    private static final CropBlock CROP = new CropBlock(Block.Properties.of());

    // ---- ModEffectBlockEvents

    private static MobEffectInstance poison() {
        // Lasts 200 ticks at amplifier 0; a new instance is built for each addEffect.
        return new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON), 200, 0);
    }

    @Test
    void enabledFeldwaySummonerBlocksMagiculePoison() {
        ServerPlayer p = TestGame.player("PoisonProof");
        var poison = TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON);
        // The poison goes on before the summoner is enabled.
        assertTrue(p.addEffect(poison()));
        ItemStack summoner = new ItemStack(TenaddexItems.FELDWAY_ANGEL_SUMMONER.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, summoner);
        // Sneak-use turns the immunity on.
        p.setShiftKeyDown(true);
        // A sneaking use turns immunity on for this stack. The stack is then moved to the offhand,
        // which shows the offhand is searched too.
        summoner.getItem().use(TestGame.LEVEL, p, InteractionHand.MAIN_HAND);
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        p.getInventory().offhand.set(0, summoner);
        assertEquals("Magicule poison immunity: ON", p.messages.getLast().getString());
        assertFalse(p.addEffect(poison()));
        assertFalse(p.hasEffect(poison), "the poison already there is removed too");
        // Other effects still apply.
        assertTrue(p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 0)));
    }

    @Test
    void disabledOrMissingSummonerLetsPoisonIn() {
        ServerPlayer p = TestGame.player("PoisonPlain");
        // The summoner sits in main slot 3 but was never enabled.
        p.getInventory().items.set(3, new ItemStack(TenaddexItems.FELDWAY_ANGEL_SUMMONER.get()));
        assertTrue(p.addEffect(poison()));
        // Armour slots are not searched.
        ServerPlayer armoured = TestGame.player("PoisonArmour");
        ItemStack summoner = new ItemStack(TenaddexItems.FELDWAY_ANGEL_SUMMONER.get());
        // This one is explicitly enabled but sits in armour slot 0.
        com.github.prinevo.moreskills.item.FeldwayAngelSummonerItem.setMagiculePoisonImmunityEnabled(summoner, true);
        armoured.getInventory().armor.set(0, summoner);
        assertTrue(armoured.addEffect(poison()));
    }

    // ---- GreenThumbHandler

    private static List<ItemEntity> harvest(ServerPlayer p, BlockState state) {
        // A mutable list holding one beef entity as the drop; the handler marks its stack in
        // place.
        List<ItemEntity> drops = new ArrayList<>(List.of(new ItemEntity(TestGame.LEVEL, 0, 64, 0, new ItemStack(Items.BEEF))));
        // Broken by p with an empty tool and a null block entity; only state and breaker differ
        // between calls.
        NeoForge.EVENT_BUS.post(new BlockDropsEvent(TestGame.LEVEL, BlockPos.ZERO, state, null, drops, p, ItemStack.EMPTY));
        return drops;
    }

    private static boolean blessed(ItemStack stack) {
        // False when the stack has no custom data or no such key.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBoolean("TensuraMoreSkillsGreenThumbBlessed");
    }

    @Test
    void greenThumbBlessesHarvestThenCraftedFoodThenFeedsEp() {
        ServerPlayer p = TestGame.player("Gardener");
        assertTrue(TestGame.skills(p).learnSkill(TestGame.skill("green_thumb")));
        ItemStack crop = harvest(p, CROP.getStateForAge(7)).getFirst().getItem();
        assertTrue(blessed(crop));
        // A blessed harvest also gets a custom name.
        assertTrue(crop.has(DataComponents.CUSTOM_NAME));

        // Crafting food from a blessed ingredient blesses the result (no skill needed).
        ServerPlayer cook = TestGame.player("GardenCook");
        ItemStack meal = new ItemStack(Items.BEEF);
        // The crafting grid holds an empty slot and the blessed crop.
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(cook, meal, new SimpleContainer(ItemStack.EMPTY, crop)));
        assertTrue(blessed(meal));

        var min = MoreSkillsConfigs.GRAND.greenThumb.eatenEpMinimum;
        var max = MoreSkillsConfigs.GRAND.greenThumb.eatenEpMaximum;
        // Setting minimum and maximum both to 10 makes the gain exactly 10.
        min.set(10);
        max.set(10);
        try {
            // The base max of magicule plus aura must rise by exactly 10.
            double before = EnergyHelper.getBaseMaxMagicule(cook) + EnergyHelper.getBaseMaxAura(cook);
            NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(cook, meal, 0, ItemStack.EMPTY));
            assertEquals(before + 10, EnergyHelper.getBaseMaxMagicule(cook) + EnergyHelper.getBaseMaxAura(cook), 1e-6);
            // Plain food does nothing.
            NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(cook, new ItemStack(Items.BEEF), 0, ItemStack.EMPTY));
            assertEquals(before + 10, EnergyHelper.getBaseMaxMagicule(cook) + EnergyHelper.getBaseMaxAura(cook), 1e-6);
        } finally {
            // The configs are static and shared, so defaults are restored even when an assertion
            // fails.
            min.set(min.getDefault());
            max.set(max.getDefault());
        }
    }

    @Test
    void greenThumbSkipsUnripeCropsOtherBlocksNonHoldersAndNonFood() {
        ServerPlayer p = TestGame.player("GardenerRules");
        assertTrue(TestGame.skills(p).learnSkill(TestGame.skill("green_thumb")));
        assertFalse(blessed(harvest(p, CROP.getStateForAge(3)).getFirst().getItem()));
        assertFalse(blessed(harvest(p, Blocks.STONE.defaultBlockState()).getFirst().getItem()));
        // The crop is ripe, but this breaker lacks the skill.
        assertFalse(blessed(harvest(TestGame.player("NoThumb"), CROP.getStateForAge(7)).getFirst().getItem()));

        ItemStack crop = harvest(p, CROP.getStateForAge(7)).getFirst().getItem();
        ItemStack stone = new ItemStack(Blocks.STONE);
        // A blessed ingredient still does not bless a non-food result.
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(p, stone, new SimpleContainer(crop)));
        assertFalse(blessed(stone), "only food is blessed when crafted");
        ItemStack meal = new ItemStack(Items.BEEF);
        // Food, but every ingredient is unblessed.
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(p, meal, new SimpleContainer(new ItemStack(Items.BEEF))));
        assertFalse(blessed(meal), "no blessed ingredient");
    }

    @Test
    void blessedFoodWithSwappedEpBoundsStillGains() {
        ServerPlayer p = TestGame.player("GardenSwap");
        ItemStack meal = new ItemStack(Items.BEEF);
        // The blessing is written directly into custom data, so no harvest or skill is needed.
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("TensuraMoreSkillsGreenThumbBlessed", true);
        meal.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        var min = MoreSkillsConfigs.GRAND.greenThumb.eatenEpMinimum;
        var max = MoreSkillsConfigs.GRAND.greenThumb.eatenEpMaximum;
        // Bounds entered in the wrong order are swapped.
        min.set(10);
        // With minimum 10 and maximum 5, the gain must still fall between 5 and 10.
        max.set(5);
        try {
            // Measured as base max EP.
            double before = EnergyHelper.getBaseMaxEP(p);
            NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(p, meal, 0, ItemStack.EMPTY));
            double gained = EnergyHelper.getBaseMaxEP(p) - before;
            assertTrue(gained >= 5 && gained <= 10, "gained " + gained);
        } finally {
            min.set(min.getDefault());
            max.set(max.getDefault());
        }
    }
}
