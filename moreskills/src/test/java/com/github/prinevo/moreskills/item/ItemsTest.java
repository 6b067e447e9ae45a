/*
 * Tests the mod's items on the shared test server from TestGame, calling each item through use or
 * interactLivingEntity the way the game would. Four items are covered: the genetic syringe's
 * states and its injection into mobs, the prison cube that frees a sealed player, the halberd's
 * attack damage, and the angel summoner's sneak toggle and summoning. Each test checks what the
 * call left behind: the player's last chat line, the entity's level and position, learned skills,
 * persistent data, stack counts and cooldowns. The prison tests build the prison dimension's
 * ServerLevel when the server has none and remove it again in finally through removeLevel.
 */
package com.github.prinevo.moreskills.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.handler.GeneEditorMobHandler;
import com.github.prinevo.moreskills.handler.asmoday.AsmodayPrisonRealmManager;
import com.github.prinevo.moreskills.registry.TenaddexItems;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import java.util.Iterator;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import org.junit.jupiter.api.Test;

class ItemsTest {
    /**
     * Returns the text of the newest message the player received, or "" when there is none, so a
     * check on a silent player fails on the comparison instead of throwing.
     */
    private static String last(ServerPlayer player) {
        List<Component> messages = player.messages;
        return messages.isEmpty() ? "" : messages.getLast().getString();
    }

    /**
     * Puts the stack in the main hand before calling use, so the item sees it as the held item.
     * Returns the same instance so callers can check whether use consumed it or changed its data.
     */
    private static ItemStack use(ServerPlayer player, ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        stack.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        return stack;
    }

    @Test
    void fullGeneticSyringeInjectsIntoMob() {
        ServerPlayer player = TestGame.player("SyringeUser");
        Mob zombie = EntityType.ZOMBIE.create(TestGame.LEVEL);
        TestGame.LEVEL.addFreshEntity(zombie);
        ManasSkill skill = TestGame.skill("green_thumb");
        ResourceLocation skillId = SkillAPI.getSkillRegistry().getKey(skill);
        ItemStack syringe = new ItemStack(TenaddexItems.GENETIC_SYRINGE.get());
        assertTrue(GeneticSyringeItem.isEmpty(syringe));
        // The skill id is stored twice. The first number, 100, is the value later read back as
        // InjectedEP from the mob's gene data.
        GeneticSyringeItem.writeFull(syringe, List.of(skillId, skillId), 100, 50, 10, -5);
        assertTrue(GeneticSyringeItem.isFull(syringe));

        // A full syringe used on a mob succeeds, empties the stack and writes a compound under
        // "tensuramoreskills:gene_editor_mob" in the mob's persistent data.
        assertEquals(InteractionResult.SUCCESS, syringe.getItem().interactLivingEntity(syringe, player, zombie, InteractionHand.MAIN_HAND));
        assertTrue(syringe.isEmpty(), "the syringe is used up");
        assertTrue(SkillAPI.getSkillsFrom(zombie).getSkill(skill).isPresent(), "the stored skill is learned");
        assertTrue(GeneEditorMobHandler.hasGeneData(zombie));
        assertEquals(100.0D, zombie.getPersistentData().getCompound("tensuramoreskills:gene_editor_mob").getDouble("InjectedEP"), 1e-9);
    }

    @Test
    void syringeRefusesPlayersAndNonFullStates() {
        ServerPlayer player = TestGame.player("SyringeRefused");
        ServerPlayer other = TestGame.player("SyringeTarget");
        Mob zombie = EntityType.ZOMBIE.create(TestGame.LEVEL);
        TestGame.LEVEL.addFreshEntity(zombie);
        ItemStack syringe = new ItemStack(TenaddexItems.GENETIC_SYRINGE.get());

        // A syringe in the sample state is refused against a mob and leaves no gene data on it.
        GeneticSyringeItem.writeSample(syringe, List.of(), 5, 5, 5, 5);
        assertTrue(GeneticSyringeItem.isSample(syringe));
        assertEquals(InteractionResult.FAIL, syringe.getItem().interactLivingEntity(syringe, player, zombie, InteractionHand.MAIN_HAND));
        assertFalse(GeneEditorMobHandler.hasGeneData(zombie));

        // Even when full, the syringe refuses another player. The stack keeps its count of 1 and
        // the user is told why.
        GeneticSyringeItem.writeFull(syringe, List.of(), 5, 5, 5, 5);
        assertEquals(InteractionResult.FAIL, syringe.getItem().interactLivingEntity(syringe, player, other, InteractionHand.MAIN_HAND));
        assertEquals(1, syringe.getCount());
        assertEquals("Players can't be injected.", last(player));

        // writeEmpty returns the stack to the state a fresh syringe starts in.
        GeneticSyringeItem.writeEmpty(syringe);
        assertTrue(GeneticSyringeItem.isEmpty(syringe));
    }

    @Test
    void prisonCubeUseReleasesThePrisoner() {
        // Uses the server's prison level if it has one, or builds one. The added flag records that
        // this test created it, so finally removes only a level this test made.
        ServerLevel prison = TestGame.SERVER.getLevel(AsmodayPrisonRealmManager.PRISON_DIMENSION);
        boolean added = prison == null;
        if (added) prison = new ServerLevel(TestGame.SERVER, AsmodayPrisonRealmManager.PRISON_DIMENSION);
        try {
            ServerPlayer owner = TestGame.player("CubeOwner");
            ServerPlayer target = TestGame.player("CubePrisoner");
            // These coordinates are where the prisoner must reappear in TestGame.LEVEL once the
            // cube frees them.
            target.moveTo(12.0D, 70.0D, -4.0D);
            assertTrue(AsmodayPrisonRealmManager.seal(owner, target, false));
            assertSame(prison, target.level());
            // An owner can hold only one prisoner, so a second seal fails while the first still
            // holds.
            assertFalse(AsmodayPrisonRealmManager.seal(owner, TestGame.player("CubeSecond"), false), "one prisoner per owner");

            // Sealing puts a cube bound to the prisoner's UUID in the owner's inventory.
            // orElseThrow fails the test if no cube appears.
            ItemStack cube = owner.getInventory().items.stream()
                    .filter(s -> s.is(TenaddexItems.ASMODAY_PRISON_CUBE.get())).findFirst().orElseThrow();
            assertEquals(target.getUUID(), AsmodayPrisonCubeItem.getTarget(cube));
            use(owner, cube);

            // Using the cube returns the prisoner to the main level at the saved spot, clears both
            // prison records and consumes the cube.
            assertSame(TestGame.LEVEL, target.level());
            assertEquals(12.0D, target.getX(), 1e-9);
            assertEquals(70.0D, target.getY(), 1e-9);
            assertFalse(AsmodayPrisonRealmManager.isPrisoned(target.getUUID()));
            assertFalse(AsmodayPrisonRealmManager.hasActivePrison(owner));
            assertTrue(cube.isEmpty(), "the cube is used up");
        } finally {
            if (added) removeLevel(prison);
        }
    }

    @Test
    void staleCubeDoesNotOpenAnotherOwnersPrison() {
        ServerLevel prison = TestGame.SERVER.getLevel(AsmodayPrisonRealmManager.PRISON_DIMENSION);
        boolean added = prison == null;
        if (added) prison = new ServerLevel(TestGame.SERVER, AsmodayPrisonRealmManager.PRISON_DIMENSION);
        // The players are created outside try so that finally can still release the second owner's
        // prisoner.
        ServerPlayer first = TestGame.player("StaleCubeOwner");
        ServerPlayer second = TestGame.player("NewCubeOwner");
        ServerPlayer target = TestGame.player("ResealedPrisoner");
        try {
            assertTrue(AsmodayPrisonRealmManager.seal(first, target, false));
            ItemStack stale = first.getInventory().items.stream()
                    .filter(s -> s.is(TenaddexItems.ASMODAY_PRISON_CUBE.get())).findFirst().orElseThrow();
            // After the first owner lets go, the same target is sealed by a second owner. The
            // stale cube still names that target, but using it must leave the new prison intact.
            AsmodayPrisonRealmManager.releaseOwnedBy(first, false, "test");
            assertTrue(AsmodayPrisonRealmManager.seal(second, target, false));
            use(first, stale);
            assertTrue(AsmodayPrisonRealmManager.isPrisoned(target.getUUID()), "the old cube opens nothing");
            assertSame(prison, target.level());
        } finally {
            // Runs even when an assertion fails, so later tests never find this target still
            // sealed.
            AsmodayPrisonRealmManager.releaseOwnedBy(second, false, "test");
            if (added) removeLevel(prison);
        }
    }

    @Test
    void unboundPrisonCubeDoesNothing() {
        ServerPlayer player = TestGame.player("CubeEmpty");
        // A cube that was never bound stays in the stack at count 1 and only sends a message.
        ItemStack cube = use(player, new ItemStack(TenaddexItems.ASMODAY_PRISON_CUBE.get()));
        assertEquals(1, cube.getCount());
        assertEquals("This cube is empty.", last(player));
    }

    @Test
    void ashenHalberdGivesItsDamage() {
        ItemAttributeModifiers modifiers = TenaddexItems.CAEDROS_ASHEN_HALBERD.get().getDefaultAttributeModifiers();
        // Adds up every ATTACK_DAMAGE modifier rather than taking one. Near 800,000,000
        // neighbouring float values are 64 apart, so the 100.0 tolerance allows one rounding step.
        double damage = modifiers.modifiers().stream().filter(e -> e.attribute().equals(Attributes.ATTACK_DAMAGE))
                .mapToDouble(e -> e.modifier().amount()).sum();
        // (float) 800,000,000 + the netherite tier's 4, as a float sum
        assertEquals(800_000_000.0D, damage, 100.0D);
    }

    @Test
    void angelSummonerSneakUseTogglesPoisonImmunity() {
        ServerPlayer player = TestGame.player("SummonerUser");
        // With sneak held, use toggles the immunity flag stored on the stack instead of summoning.
        player.setShiftKeyDown(true);
        ItemStack summoner = use(player, new ItemStack(TenaddexItems.FELDWAY_ANGEL_SUMMONER.get()));
        assertTrue(FeldwayAngelSummonerItem.hasMagiculePoisonImmunityEnabled(summoner));
        assertEquals("Magicule poison immunity: ON", last(player));

        MobEffectInstance poison = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON), 200, 0);
        // While the flag is on, addEffect returns false and the effect never lands on the player.
        assertFalse(player.addEffect(poison), "enabled summoner blocks magicule poison");
        assertFalse(player.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON)));

        // Sneak is still held, so a second use turns the flag off and the same effect is accepted
        // again.
        use(player, summoner);
        assertFalse(FeldwayAngelSummonerItem.hasMagiculePoisonImmunityEnabled(summoner));
        assertEquals("Magicule poison immunity: OFF", last(player));
        assertTrue(player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON), 200, 0)));
    }

    @Test
    void angelSummonerUseSummonsAServingAngel() {
        ServerPlayer player = TestGame.player("SummonerCaller");
        // Moves the player to a spot of its own, so the 6-block search below counts only the angel
        // summoned here.
        player.moveTo(300.0D, 64.0D, 300.0D);
        use(player, new ItemStack(TenaddexItems.FELDWAY_ANGEL_SUMMONER.get()));
        // Matches entities by the path of their registry key, "feldway_angel". Exactly one must
        // appear, and the item must then be on cooldown.
        var angels = TestGame.LEVEL.getEntities((net.minecraft.world.entity.Entity) null, player.getBoundingBox().inflate(6.0D),
                e -> BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath().equals("feldway_angel"));
        assertEquals(1, angels.size());
        assertTrue(player.getCooldowns().isOnCooldown(TenaddexItems.FELDWAY_ANGEL_SUMMONER.get()));
        assertNotNull(angels.getFirst());
    }

    /**
     * Walks the server's level collection and removes the entry identical to the given level,
     * using the iterator's own remove.
     */
    private static void removeLevel(ServerLevel level) {
        for (Iterator<ServerLevel> it = TestGame.SERVER.getAllLevels().iterator(); it.hasNext(); )
            if (it.next() == level) it.remove();
    }
}
