/*
 * Tests hooks by posting NeoForge events directly. Crafting a weapon raises Godly Smithery mastery
 * while other items do not. A weapon marked with markGenesisWeapon is consumed by its first
 * attack. A projectile owned by a player holding a genesis sword is neither tagged nor spends the
 * sword. A Bloodfiend login fills BloodfiendClientData with blood, generation and maximum blood,
 * read back in the same JVM, and a logout writes tickCount into the MoreskillsBloodfiend compound
 * only for Bloodfiend players.
 */
package com.github.prinevo.moreskills.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.client.BloodfiendClientData;
import com.github.prinevo.moreskills.registry.race.MoreskillsRaces;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** GodlyScienceSmitheryHandler crafted/attack/join hooks; BloodfiendHandler login/logout. */
class SmitheryAndBloodfiendHooksTest {
    @Test
    void craftedWeaponGivesSmitheryMastery() {
        ServerPlayer p = TestGame.player("SmithCrafter");
        try {
            assertTrue(TestGame.skills(p).learnSkill(TestGame.skill("godly_smithery")));
            ManasSkillInstance inst = TestGame.skills(p).getSkill(TestGame.skill("godly_smithery")).orElseThrow();
            double before = inst.getMastery();
            // An empty nine-slot container is passed as the crafting matrix; the crafted cod
            // leaves mastery unchanged.
            NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(p, new ItemStack(Items.COD), new SimpleContainer(9)));
            assertEquals(before, inst.getMastery(), "a fish is no weapon");
            // A crafted iron sword counts as a weapon and must raise mastery above the earlier
            // value.
            NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(p, new ItemStack(Items.IRON_SWORD), new SimpleContainer(9)));
            assertTrue(inst.getMastery() > before);
        } finally {
            TestGame.skills(p).forgetSkill(TestGame.skill("godly_smithery"));
        }
    }

    @Test
    void genesisWeaponBreaksAfterOneAttack() {
        ServerPlayer p = TestGame.player("GenesisWielder");
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        GodlyScienceSmitheryHandler.markGenesisWeapon(sword);
        p.setItemInHand(InteractionHand.MAIN_HAND, sword);
        // The marked sword's first attack empties the main hand.
        NeoForge.EVENT_BUS.post(new AttackEntityEvent(p, CombatHandlersTest.zombie()));
        assertTrue(p.getMainHandItem().isEmpty());

        ItemStack plain = new ItemStack(Items.IRON_SWORD);
        p.setItemInHand(InteractionHand.MAIN_HAND, plain);
        NeoForge.EVENT_BUS.post(new AttackEntityEvent(p, CombatHandlersTest.zombie()));
        assertFalse(p.getMainHandItem().isEmpty(), "an ordinary weapon stays");

        // A projectile joining the level only spends a genesis weapon that can shoot: a sword stays.
        ItemStack genesisSword = new ItemStack(Items.IRON_SWORD);
        GodlyScienceSmitheryHandler.markGenesisWeapon(genesisSword);
        p.setItemInHand(InteractionHand.MAIN_HAND, genesisSword);
        // The thrown potion is owned by the player holding a genesis sword. Joining the level must
        // neither tag it as a genesis projectile nor spend the sword, since a sword cannot shoot.
        ThrownPotion shot = new ThrownPotion(null, TestGame.LEVEL);
        shot.setOwner(p);
        NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(shot, TestGame.LEVEL));
        assertFalse(shot.getPersistentData().getBoolean("tms_godly_genesis_projectile"));
        assertFalse(p.getMainHandItem().isEmpty());
    }

    @Test
    void bloodfiendLoginSyncsTheClientAndLogoutStampsProgress() {
        ServerPlayer p = TestGame.player("BloodfiendSession");
        RaceAPI.getRaceFrom(p).setRace(MoreskillsRaces.BLOODFIEND.get(), false);
        // Distinct values, blood 13 and generation 4, make the values copied at login easy to tell
        // apart.
        BloodfiendData.setBlood(p, 13);
        BloodfiendData.setGeneration(p, 4);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        assertTrue(BloodfiendClientData.isBloodfiend());
        assertEquals(13, BloodfiendClientData.getBlood());
        assertEquals(4, BloodfiendClientData.getGeneration());
        // The client's maximum blood must match the server's value for the same player.
        assertEquals(BloodfiendHandler.getMaxBlood(p), BloodfiendClientData.getMaxBlood());

        // tickCount 777 lets the logout stamp be told apart from a default 0.
        p.tickCount = 777;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        assertEquals(777, p.getPersistentData().getCompound("MoreskillsBloodfiend").getInt("LastProgressSave"));

        ServerPlayer human = TestGame.player("HumanSession");
        // A player whose race is not Bloodfiend logs out, and no Bloodfiend compound may be
        // created for them.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(human));
        assertFalse(human.getPersistentData().contains("MoreskillsBloodfiend"), "no data is made for others");
    }
}
