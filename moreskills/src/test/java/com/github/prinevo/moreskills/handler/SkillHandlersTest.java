/*
 * Drives several skill handlers by invoking the hooks they listen on: Architectury interaction,
 * ManasCore attribute events, Tensura entity and skill events, and the NeoForge bus. It then
 * checks the effect on players, zombies and skill instance tags. The areas covered are Mitama
 * Faith crit immunity and reset-scroll unlinking, the Authority of Greed snapshot restore, Phainon
 * progress hooks and its plunder and learning refusal, and Witch of Envy revives and damage
 * scaling. It also covers Naberius kill capture, Fruit of Life, bestowed life and Mahoraga
 * adaptation. Config values and the Naberius skill are restored in finally blocks; most other
 * learned skills stay on their own uniquely named players.
 */
package com.github.prinevo.moreskills.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.ability.skill.shades.NaberiusSkill;
import com.github.prinevo.moreskills.ability.skill.unique.MitamaFaithSkill;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.handler.phainon.PhainonHandler;
import com.github.prinevo.moreskills.handler.phainon.PhainonProgress;
import com.github.prinevo.moreskills.registry.skill.ShadeSkills;
import dev.architectury.event.events.common.InteractionEvent;
import io.github.manasmods.manascore.attribute.api.AttributeEvents;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.enchantment.EngravingHelper;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.item.misc.ResetScrollItem;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import org.junit.jupiter.api.Test;

class SkillHandlersTest {
    /**
     * Creates a zombie and adds it to the shared test level. It serves as an attacker, a kill
     * target or the source of mob damage.
     */
    static Zombie zombie() {
        Zombie z = new Zombie(EntityType.ZOMBIE, TestGame.LEVEL);
        TestGame.LEVEL.addFreshEntity(z);
        return z;
    }

    /**
     * Fails the test if learning is refused, and returns the stored instance whose tags and toggle
     * the handlers read.
     */
    private static ManasSkillInstance learn(ServerPlayer p, String skill) {
        assertTrue(TestGame.skills(p).learnSkill(TestGame.skill(skill)));
        return TestGame.skills(p).getSkill(TestGame.skill(skill)).orElseThrow();
    }

    /**
     * True when any chat message the test player has received contains the text as a substring.
     */
    private static boolean saw(ServerPlayer p, String text) {
        return p.messages.stream().anyMatch(m -> m.getString().contains(text));
    }

    // ---- MitamaFaithHandler

    @Test
    void mitamaToggledHolderBlocksCrits() {
        ServerPlayer god = TestGame.player("MitamaCritGod");
        ManasSkillInstance inst = learn(god, "mitama_faith");
        Zombie attacker = zombie();
        // crit() is true only when the crit was denied, so an untoggled holder must still take
        // crits.
        assertFalse(crit(attacker, god), "untoggled holder takes crits");
        inst.setToggled(true);
        assertTrue(crit(attacker, god));
        // With the config option off, the toggled holder takes crits again; the option is set back
        // to true in finally.
        MoreSkillsConfigs.GRAND.mitamaFaith.nullCriticalHitImmunity.set(false);
        try {
            assertFalse(crit(attacker, god), "config off lets crits through");
        } finally {
            MoreSkillsConfigs.GRAND.mitamaFaith.nullCriticalHitImmunity.set(true);
        }
    }

    /**
     * Fires the critical-attack event for attacker against target and returns true only when a
     * listener answers false, that is, denies the crit.
     */
    private static boolean crit(Zombie attacker, ServerPlayer target) {
        return AttributeEvents.CRITICAL_ATTACK_CHANCE_EVENT.invoker()
                .applyCrit(attacker, target, 1.5F, Changeable.of(1.5F), Changeable.of(1.0D)).isFalse();
    }

    @Test
    void resetScrollRightClickWipesWorshipLinks() {
        ServerPlayer god = TestGame.player("MitamaScrollGod");
        ServerPlayer follower = TestGame.player("MitamaScrollFan");
        ManasSkillInstance inst = learn(god, "mitama_faith");
        // Links the follower to the god's Mitama instance, so the scroll below has a link to
        // remove.
        MitamaFaithSkill.addFollower(inst, follower.getUUID(), "MitamaScrollFan", true, 100);
        // A right click with another item leaves the link.
        follower.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BEEF));
        InteractionEvent.RIGHT_CLICK_ITEM.invoker().click(follower, InteractionHand.MAIN_HAND);
        assertTrue(MitamaFaithSkill.isFollower(inst, follower.getUUID()));

        // A RESET_ALL scroll is built directly from its item class. Using it removes the link, and
        // the god is told which follower was cleared.
        follower.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(new ResetScrollItem(ResetScrollItem.ResetType.RESET_ALL, new Item.Properties())));
        InteractionEvent.RIGHT_CLICK_ITEM.invoker().click(follower, InteractionHand.MAIN_HAND);
        assertFalse(MitamaFaithSkill.isFollower(inst, follower.getUUID()));
        assertTrue(saw(god, "MitamaScrollFan's Mitama worship was cleared by reset."), god.messages.toString());
    }

    // ---- AuthorityOfGreedHandler

    @Test
    void greedLockedStateRestoredOnAnySkillActivation() {
        ServerPlayer p = TestGame.player("GreedLock");
        ManasSkillInstance greed = learn(p, "authority_of_greed");
        learn(p, "green_thumb");
        // A snapshot holding Health 20 is stored while the player is at 4 health, so a restore
        // shows as a jump back to 20.
        CompoundTag snapshot = new CompoundTag();
        snapshot.putFloat("Health", 20F);
        greed.getOrCreateTag().put("LionheartSnapshot", snapshot);
        p.setHealth(4F);
        // Not locked yet: a snapshot without LionheartActive changes nothing.
        TestGame.skills(p).handleSkillPress(TestGame.skill("green_thumb"), 0, 0);
        TestGame.skills(p).handleSkillRelease(0);
        assertEquals(4F, p.getHealth());
        // With LionheartActive set the state is locked, and the next activation of any skill
        // restores the snapshot health.
        greed.getOrCreateTag().putBoolean("LionheartActive", true);
        TestGame.skills(p).handleSkillPress(TestGame.skill("green_thumb"), 0, 0);
        TestGame.skills(p).handleSkillRelease(0);
        assertEquals(20F, p.getHealth());
    }

    // ---- PhainonProgressHooks

    @Test
    void phainonTravelAndEngravingCountTowardCoreFlames() {
        ServerPlayer p = TestGame.player("PhainonTrials");
        ManasSkillInstance inst = learn(p, "phainon");
        PhainonProgress progress = PhainonProgress.get(inst);
        // One dimension travel and one instant transmission each count one Passage step, for a
        // total of 2.
        TensuraEntityEvents.DIMENSION_TRAVEL_EVENT.invoker().travel(p, Level.NETHER, Vec3.ZERO);
        TensuraEntityEvents.INSTANT_TRANSMISSION_EVENT.invoker().transmit(p, null, Changeable.of(Vec3.ZERO), null);
        assertEquals(2, progress.getProgress(PhainonProgress.CoreFlame.PASSAGE));
        // Reason starts at 99, so the single engraving below is enough to earn that flame and send
        // a message naming it.
        progress.setProgress(PhainonProgress.CoreFlame.REASON, 99);
        EngravingHelper.grantRandomEngraving(p, new ItemStack(Items.BEEF), 100_000);
        assertTrue(progress.has(PhainonProgress.CoreFlame.REASON));
        assertTrue(saw(p, "Reason Core Flame"), p.messages.toString());
    }

    @Test
    void phainonRefusesPlunderAndUnqualifiedLearning() {
        ServerPlayer holder = TestGame.player("PhainonHolder");
        ServerPlayer thief = TestGame.player("PhainonThief");
        ManasSkillInstance inst = learn(holder, "phainon");
        Changeable<ManasSkill> stolen = Changeable.of(ShadeSkills.PHAINON.get());
        // Plundering Phainon is refused. The event answers false, the stolen skill becomes null so
        // nothing is taken, the thief is killed and told why, and the holder is unharmed.
        assertTrue(TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(holder, thief, false, stolen).isFalse());
        assertNull(stolen.get());
        assertFalse(thief.isAlive(), "the plunderer is killed");
        assertTrue(holder.isAlive());
        assertTrue(saw(thief, "Phainon rejects false deliverance."));
        // Other skills may be plundered.
        assertFalse(TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(holder, thief, false, Changeable.of(TestGame.skill("green_thumb"))).isFalse());

        ServerPlayer learner = TestGame.player("PhainonLearner");
        // A player who does not meet the requirements is refused and told so, while a zombie
        // learner passes without the check.
        assertTrue(TensuraSkillEvents.SKILL_LEARNING.invoker().learn(inst, learner, 0, 0, Changeable.of(1.0)).isFalse());
        assertTrue(saw(learner, "You do not meet Phainon's requirements."));
        assertFalse(TensuraSkillEvents.SKILL_LEARNING.invoker().learn(inst, zombie(), 0, 0, Changeable.of(1.0)).isFalse(), "mobs are not checked");
    }

    // ---- WitchOfEnvySatellaHandler

    @Test
    void witchOfEnvyReturnsByDeath() {
        ServerPlayer p = TestGame.player("EnvyRevive");
        ManasSkillInstance inst = learn(p, "witch_of_envy_satella");
        // A zero cost ratio means the revive never fails for lack of magicule; the default is
        // restored in finally.
        var cost = MoreSkillsConfigs.GRAND.witchOfEnvySatella.reviveMagiculeCostRatio;
        cost.set(0.0);
        try {
            // The fatal mob hit is undone: the holder stands at 5 health, and one revive is spent,
            // leaving 2.
            p.hurt(TestGame.LEVEL.damageSources().mobAttack(zombie()), 10000F);
            assertTrue(p.isAlive());
            assertEquals(5F, p.getHealth(), 0.01F);
            assertEquals(2, inst.getOrCreateTag().getInt("WitchEnvyRevives"));
            assertTrue(saw(p, "Return by Death consumed one Envy revive. 2 left."), p.messages.toString());
            // The kill command is never undone and spends no charge.
            p.kill();
            assertFalse(p.isAlive());
            assertEquals(2, inst.getOrCreateTag().getInt("WitchEnvyRevives"));
        } finally {
            cost.set(cost.getDefault());
        }
    }

    @Test
    void witchOfEnvyDiesWhenReviveUnaffordableOrSpent() {
        ServerPlayer poor = TestGame.player("EnvyPoor");
        learn(poor, "witch_of_envy_satella");
        // Maximum magicule 1000 and current 100 set up the unaffordable case described below.
        io.github.manasmods.tensura.util.EnergyHelper.setMaxMagicule(poor, 1000);
        io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(poor).setMagicule(100);
        // Default cost is 0.2x max magicule (200 here): a survival player holding 100 cannot pay it.
        poor.hurt(TestGame.LEVEL.damageSources().mobAttack(zombie()), 10000F);
        assertFalse(poor.isAlive());

        ServerPlayer spent = TestGame.player("EnvySpent");
        ManasSkillInstance inst = learn(spent, "witch_of_envy_satella");
        // With zero revives left and the reset time still 1000 ticks ahead, the spent state
        // stands. Even at zero cost, the fatal hit then kills.
        inst.getOrCreateTag().putInt("WitchEnvyRevives", 0);
        inst.getOrCreateTag().putLong("WitchEnvyReviveReset", TestGame.LEVEL.getGameTime() + 1000);
        var cost = MoreSkillsConfigs.GRAND.witchOfEnvySatella.reviveMagiculeCostRatio;
        cost.set(0.0);
        try {
            spent.hurt(TestGame.LEVEL.damageSources().mobAttack(zombie()), 10000F);
            assertFalse(spent.isAlive());
        } finally {
            cost.set(cost.getDefault());
        }
    }

    @Test
    void witchOfEnvyScalesPhysicalDamageTakenOnly() {
        ServerPlayer p = TestGame.player("EnvyArmor");
        learn(p, "witch_of_envy_satella");
        var mult = MoreSkillsConfigs.GRAND.witchOfEnvySatella.physicalDamageTakenMultiplier;
        // A multiplier of 0.5 halves physical damage only. The 8 damage mob hit takes 4 (20 to
        // 16), while the 8 damage magic hit lands in full (16 to 8).
        mult.set(0.5);
        try {
            p.hurt(TestGame.LEVEL.damageSources().mobAttack(zombie()), 8F);
            assertEquals(16F, p.getHealth(), 0.01F);
            // Clears the hurt cooldown so the second hit is not swallowed by the one before it.
            p.invulnerableTime = 0;
            p.hurt(TestGame.LEVEL.damageSources().magic(), 8F);
            assertEquals(8F, p.getHealth(), 0.01F);
        } finally {
            mult.set(mult.getDefault());
        }
    }

    // ---- NaberiusManager

    @Test
    void naberiusCapturesKillsWhenToggled() {
        ServerPlayer p = TestGame.player("NaberiusHunter");
        try {
            ManasSkillInstance inst = learn(p, "naberius");
            // An untoggled holder's kill records nothing.
            zombie().hurt(TestGame.LEVEL.damageSources().playerAttack(p), 1000F);
            assertTrue(NaberiusSkill.getArchiveEntries(p).isEmpty(), "untoggled: no capture");
            inst.setToggled(true);
            // Two zombie kills while toggled fold into a single archive entry, and the last
            // message reports it with " x2 ".
            zombie().hurt(TestGame.LEVEL.damageSources().playerAttack(p), 1000F);
            zombie().hurt(TestGame.LEVEL.damageSources().playerAttack(p), 1000F);
            assertEquals(1, NaberiusSkill.getArchiveEntries(p).size());
            assertTrue(p.messages.getLast().getString().startsWith("Naberius records") && p.messages.getLast().getString().contains(" x2 "), p.messages.toString());
        } finally {
            // Naberius is forgotten in finally because it can have only one owner, and a leftover
            // claim would block other tests from learning it.
            TestGame.skills(p).forgetSkill(TestGame.skill("naberius"));
        }
    }

    @Test
    void fruitOfLifeRejectsHarmForItsWindow() {
        ServerPlayer p = TestGame.player("FruitEater");
        ItemStack plain = new ItemStack(Items.BEEF);
        // An unmarked item is eaten first; only the tagged one below may start the window.
        NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(p, plain, 0, ItemStack.EMPTY));
        ItemStack fruit = new ItemStack(Items.BEEF);
        CompoundTag tag = new CompoundTag();
        // A custom-data tag with TAG_FRUIT_OF_LIFE set to true turns plain beef into the fruit.
        tag.putBoolean(NaberiusManager.TAG_FRUIT_OF_LIFE, true);
        fruit.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(p, fruit, 0, ItemStack.EMPTY));
        assertTrue(saw(p, "Fruit of Life rejects all harm for 30 seconds."));
        // Inside the window a 15 damage hit is fully rejected, and health stays at 20.
        p.hurt(TestGame.LEVEL.damageSources().mobAttack(zombie()), 15F);
        assertEquals(20F, p.getHealth());
        // Harm that bypasses invulnerability passes; so does everything once the window is over.
        p.getPersistentData().putLong(NaberiusManager.TAG_FRUIT_INVULN_UNTIL, TestGame.LEVEL.getGameTime());
        // Clears the hurt cooldown left by the rejected hit so this hit is processed.
        p.invulnerableTime = 0;
        p.hurt(TestGame.LEVEL.damageSources().mobAttack(zombie()), 5F);
        assertEquals(15F, p.getHealth());
        assertFalse(p.getPersistentData().contains(NaberiusManager.TAG_FRUIT_INVULN_UNTIL));
    }

    @Test
    void bestowedLifeNegatesOneDeath() {
        Zombie z = zombie();
        // The flag gives one extra life: the fatal hit leaves the zombie at 35% of its maximum
        // health. The flag is then spent, so the next fatal hit kills.
        z.getPersistentData().putBoolean(NaberiusManager.TAG_BESTOWED_LIFE, true);
        z.hurt(TestGame.LEVEL.damageSources().generic(), 1000F);
        assertTrue(z.isAlive());
        assertEquals(z.getMaxHealth() * 0.35F, z.getHealth(), 0.01F);
        z.invulnerableTime = 0;
        z.hurt(TestGame.LEVEL.damageSources().generic(), 1000F);
        assertFalse(z.isAlive(), "the life is spent once");

        Zombie killed = zombie();
        killed.getPersistentData().putBoolean(NaberiusManager.TAG_BESTOWED_LIFE, true);
        // kill() is not negated even with the flag set.
        killed.kill();
        assertFalse(killed.isAlive(), "true kill is not negated");
    }

    // ---- MahoragaAdaptationHandler

    @Test
    void mahoragaAdaptsToRepeatedDamage() {
        // gainNullAfterHits defaults to 2: the second physical hit teaches nullification.
        ServerPlayer p = TestGame.player("Mahoraga");
        ManasSkillInstance inst = learn(p, "divine_general_mahoraga");
        inst.setToggled(true);
        // Looks up the physical-attack nullification skill in the registry by id, to check whether
        // adaptation granted it.
        ManasSkill nullification = SkillAPI.getSkillRegistry().get(ResistanceSkills.PHYSICAL_ATTACK_NULLIFICATION.getId());
        // Before each of the two hits the skill must still be missing; after the second one it
        // must be present.
        for (int i = 0; i < 2; i++) {
            assertFalse(TestGame.skills(p).hasSkill(nullification), "hit " + i);
            // Clears the hurt cooldown so every 1 damage hit is processed.
            p.invulnerableTime = 0;
            p.hurt(TestGame.LEVEL.damageSources().mobAttack(zombie()), 1F);
        }
        assertTrue(TestGame.skills(p).hasSkill(nullification));
    }

    @Test
    void mahoragaUntoggledOrLethalHitsDoNotAdapt() {
        ManasSkill nullification = SkillAPI.getSkillRegistry().get(ResistanceSkills.PHYSICAL_ATTACK_NULLIFICATION.getId());
        ServerPlayer idle = TestGame.player("MahoragaIdle");
        learn(idle, "divine_general_mahoraga");
        // Four hits while untoggled, twice the default threshold, still teach nothing.
        for (int i = 0; i < 4; i++) {
            idle.invulnerableTime = 0;
            idle.hurt(TestGame.LEVEL.damageSources().mobAttack(zombie()), 1F);
        }
        assertFalse(TestGame.skills(idle).hasSkill(nullification));

        ServerPlayer brink = TestGame.player("MahoragaBrink");
        learn(brink, "divine_general_mahoraga").setToggled(true);
        for (int i = 0; i < 4; i++) {
            // Health is reset before each 20 damage hit so every hit is lethal, and again after it
            // so the player can take the next one. Lethal hits never count toward adaptation.
            brink.setHealth(20F);
            brink.invulnerableTime = 0;
            brink.hurt(TestGame.LEVEL.damageSources().mobAttack(zombie()), 20F);
            brink.setHealth(20F);
        }
        assertFalse(TestGame.skills(brink).hasSkill(nullification));
    }
}
