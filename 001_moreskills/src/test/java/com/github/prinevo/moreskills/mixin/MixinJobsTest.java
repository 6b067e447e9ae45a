package com.github.prinevo.moreskills.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.handler.aquilar.AquilarLine;
import com.github.prinevo.moreskills.item.GeneticSyringeItem;
import com.github.prinevo.moreskills.registry.TenaddexItems;
import com.github.prinevo.moreskills.registry.skill.AllSkills;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.magic.SpiritualMagics;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.lang.reflect.Method;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

/**
 * JOBS §8: the mod's mixins as sponge-mixin applies them. Each test runs its job (the static method of the same name
 * with "Job") in the program's second copy that {@link MixinHarness} loads with the mixin config applied.
 */
class MixinJobsTest {
    private static final AtomicInteger SPOT = new AtomicInteger();

    @Test
    void everyMixinOfTheConfigAppliesToTheStandIns() throws Throwable {
        MixinHarness.run(MixinJobsTest.class, "everyMixinOfTheConfigAppliesToTheStandInsJob");
    }

    @Test
    void ewigkeitConstructsNeverDespawn() throws Throwable {
        MixinHarness.run(MixinJobsTest.class, "ewigkeitConstructsNeverDespawnJob");
    }

    @Test
    void hellfireSealedSkillsCanNeitherBeUsedNorTick() throws Throwable {
        MixinHarness.run(MixinJobsTest.class, "hellfireSealedSkillsCanNeitherBeUsedNorTickJob");
    }

    @Test
    void geneMobsCastThroughSilence() throws Throwable {
        MixinHarness.run(MixinJobsTest.class, "geneMobsCastThroughSilenceJob");
    }

    @Test
    void aquilarLockVetoesInteractionTravelAndJump() throws Throwable {
        MixinHarness.run(MixinJobsTest.class, "aquilarLockVetoesInteractionTravelAndJumpJob");
    }

    @Test
    void ewigkeitCopiesCastItsSpellsInstantly() throws Throwable {
        MixinHarness.run(MixinJobsTest.class, "ewigkeitCopiesCastItsSpellsInstantlyJob");
    }

    @Test
    void kingOfInjusticeNegatesDodgeAndForcesHits() throws Throwable {
        MixinHarness.run(MixinJobsTest.class, "kingOfInjusticeNegatesDodgeAndForcesHitsJob");
    }

    private static ServerPlayer player(String name) {
        ServerPlayer p = TestGame.player(name);
        p.setPos(1000 * SPOT.incrementAndGet(), 64, 0);
        return p;
    }

    private static Zombie zombie(LivingEntity near, double dz) {
        Zombie z = EntityType.ZOMBIE.create(TestGame.LEVEL);
        z.setPos(near.getX(), near.getY(), near.getZ() + dz);
        TestGame.LEVEL.addFreshEntity(z);
        return z;
    }

    /** The harness config (required, defaultRequire 1) is the mod's minus SKIPPED: loading each target applies them all. */
    static void everyMixinOfTheConfigAppliesToTheStandInsJob() throws Exception {
        assertTrue(TestGame.LEVEL != null);
        JsonObject mod = JsonParser.parseString(new String(MixinJobsTest.class.getResourceAsStream("/tensuramoreskills.mixins.json").readAllBytes())).getAsJsonObject();
        TreeSet<String> expected = new TreeSet<>(), applied = new TreeSet<>();
        JsonArray listed = mod.getAsJsonArray("mixins");
        listed.addAll(mod.getAsJsonArray("client")); // TestGame runs the client dist
        for (var entry : listed) {
            if (MixinHarness.SKIPPED.containsKey(entry.getAsString())) continue;
            String mixin = MixinJobsTest.class.getPackageName() + "." + entry.getAsString();
            AnnotationNode annotation = new AnnotationNode("");
            new ClassReader(MixinJobsTest.class.getResourceAsStream("/" + mixin.replace('.', '/') + ".class")).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    return descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;") ? annotation : null;
                }
            }, ClassReader.SKIP_CODE);
            for (int k = 0; k < annotation.values.size(); k += 2)
                for (Object target : (List<?>) (annotation.values.get(k).equals("value") || annotation.values.get(k).equals("targets") ? annotation.values.get(k + 1) : List.of())) {
                    String name = target instanceof Type type ? type.getClassName() : (String) target;
                    expected.add(mixin);
                    for (Method method : Class.forName(name).getDeclaredMethods()) // loading applies the mixins (or fails)
                        if (method.isAnnotationPresent(MixinMerged.class)) applied.add(method.getAnnotation(MixinMerged.class).mixin());
                }
        }
        assertEquals(expected, applied);
    }

    static void ewigkeitConstructsNeverDespawnJob() {
        ServerPlayer p = player("MixinEwigkeit");
        Zombie construct = zombie(p, 200), wild = zombie(p, 200);
        construct.getPersistentData().putUUID("EwigkeitOwner", p.getUUID());
        construct.checkDespawn();
        wild.checkDespawn();
        assertFalse(construct.isRemoved());
        assertTrue(wild.isRemoved(), "a far-off plain mob despawns");
    }

    static void hellfireSealedSkillsCanNeitherBeUsedNorTickJob() {
        ServerPlayer p = player("MixinHellfireSeal");
        SkillAPI.getSkillsFrom(p).learnSkill(TestGame.skill("pendragon"));
        ManasSkillInstance unique = SkillAPI.getSkillsFrom(p).getSkill(TestGame.skill("pendragon")).orElseThrow();
        assertTrue(unique.canInteractSkill(p) && unique.canTick(p));
        p.getPersistentData().putLong("HellfireSealUntil", TestGame.LEVEL.getGameTime() + 100);
        assertFalse(unique.canInteractSkill(p));
        assertFalse(unique.canTick(p));
        p.getPersistentData().putLong("HellfireSealUntil", TestGame.LEVEL.getGameTime());
        assertTrue(unique.canInteractSkill(p), "the seal ran out");
        assertTrue(unique.canTick(p));
    }

    static void geneMobsCastThroughSilenceJob() {
        ServerPlayer p = player("MixinGeneEditor");
        Zombie gene = zombie(p, 3), plain = zombie(p, 4);
        ItemStack syringe = new ItemStack(TenaddexItems.GENETIC_SYRINGE.get());
        var spell = SpiritualMagics.FIRE_BOLT.get();
        GeneticSyringeItem.writeFull(syringe, List.of(SkillAPI.getSkillRegistry().getKey(spell)), 100, 50, 10, -5);
        syringe.getItem().interactLivingEntity(syringe, p, gene, InteractionHand.MAIN_HAND);
        ManasSkillInstance cast = SkillAPI.getSkillsFrom(gene).getSkill(spell).orElseThrow();
        for (Zombie z : List.of(gene, plain))
            z.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SILENCE), 200));
        assertFalse(((Magic) spell).isCastingBlocked(cast, gene));
        assertTrue(((Magic) spell).isCastingBlocked(cast, plain), "silence still blocks other mobs");
    }

    static void aquilarLockVetoesInteractionTravelAndJumpJob() {
        ServerPlayer p = player("MixinAquilar");
        SkillAPI.getSkillsFrom(p).learnSkill(TestGame.skill("aquilar_lord_of_spacetime"));
        TensuraStorages.getExistenceFrom(p).setMagicule(1.0E9);
        EnergyHelper.setMaxMagicule(p, 1.0E9);
        ServerPlayer target = TestGame.player("MixinAquilarSealed");
        SkillAPI.getSkillsFrom(target).learnSkill(TestGame.skill("pendragon"));
        ManasSkillInstance held = SkillAPI.getSkillsFrom(target).getSkill(TestGame.skill("pendragon")).orElseThrow();
        assertTrue(held.canInteractSkill(target));
        target.setPos(p.getX(), p.getY(), p.getZ() + 6);
        assertFalse(SkillUtils.shouldCancelInteraction(target));
        try {
            TestGame.skills(p).handleSkillPress(TestGame.skill("aquilar_lord_of_spacetime"), 0, 2);
            TestGame.tick(25);
            TestGame.skills(p).handleSkillRelease(0);
            assertTrue(AquilarLine.locked(target));
            assertFalse(held.canInteractSkill(target), "a locked entity's skills can't be used");
            assertFalse(held.canTick(target));
            assertTrue(SkillUtils.shouldCancelInteraction(target));
            assertTrue(SkillUtils.shouldCancelTeleportation(target));
            assertTrue(SkillUtils.shouldCancelDimensionTravel(target));
            assertTrue(SkillUtils.shouldCancelJump(target));
            assertFalse(SkillUtils.shouldCancelInteraction(p), "the caster stays free");
        } finally {
            AquilarLine.clearOwned(p);
        }
        assertFalse(SkillUtils.shouldCancelTeleportation(target));
    }

    static void ewigkeitCopiesCastItsSpellsInstantlyJob() {
        ServerPlayer p = player("MixinEwigkeitCopy");
        Magic spell = SpiritualMagics.FIRE_BOLT.get();
        Zombie copy = zombie(p, 3), plain = zombie(p, 4);
        copy.getPersistentData().putUUID("EwigkeitOwner", p.getUUID());
        copy.getPersistentData().putInt("EwigkeitKind", 1);
        for (Zombie z : List.of(copy, plain)) {
            SkillAPI.getSkillsFrom(z).learnSkill(spell);
            SkillAPI.getSkillsFrom(z).getSkill(spell).orElseThrow().setParentSkill(AllSkills.EWIGKEIT.get()); // an Ewigkeit spell
        }
        ManasSkillInstance copied = SkillAPI.getSkillsFrom(copy).getSkill(spell).orElseThrow();
        assertTrue(spell.isInstantCast(copied, copy));
        assertEquals(1, spell.getCastingTime(copied, copy, 40, true));
        assertTrue(spell.getCastingTime(SkillAPI.getSkillsFrom(plain).getSkill(spell).orElseThrow(), plain, 40, true) > 1);
    }

    static void kingOfInjusticeNegatesDodgeAndForcesHitsJob() {
        ServerPlayer p = player("MixinInjustice");
        SkillAPI.getSkillsFrom(p).learnSkill(TestGame.skill("vanitas_king_of_injustice"));
        ManasSkillInstance king = SkillAPI.getSkillsFrom(p).getSkill(TestGame.skill("vanitas_king_of_injustice")).orElseThrow();
        assertTrue(p.getAttributeValue(TensuraAttributes.DODGE_NEGATE_CHANCE) < 100);
        king.setToggled(true);
        assertEquals(100, p.getAttributeValue(TensuraAttributes.DODGE_NEGATE_CHANCE));
        Zombie z = zombie(p, 2);
        king.setMastery(king.getMaxMastery());
        float health = z.getHealth();
        z.hurt(p.damageSources().playerAttack(p), 4);
        z.hurt(p.damageSources().playerAttack(p), 4);
        assertEquals(health - 8, z.getHealth(), 1e-4, "the second hit lands through the hurt cooldown");
        king.setToggled(false);
        z.hurt(p.damageSources().playerAttack(p), 4);
        assertEquals(health - 8, z.getHealth(), 1e-4, "unforced hits keep the cooldown");
    }
}
