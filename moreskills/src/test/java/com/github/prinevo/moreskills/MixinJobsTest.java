/*
 * Checks the mod's mixins by running each job in a separate launch through NeoForge's
 * TransformingLauncher, which applies the mixin config to the classes it targets. Each test passes
 * the name of a static job method to run. The launcher starts Job.main, which finds that job by
 * name in the class copy the launcher loaded and rethrows its real failure. Jobs build players and
 * zombies in TestGame's level, spread along x by a shared counter. Client jobs swap in a fresh
 * client level and player through onClient and put the old ones back afterwards.
 */
package com.github.prinevo.moreskills;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.prinevo.moreskills.ability.skill.SkillTestKit;
import com.github.prinevo.moreskills.client.BloodfiendClientData;
import com.github.prinevo.moreskills.client.fx.ewigkeit.EwigkeitRender;
import com.github.prinevo.moreskills.net.msg.EwigkeitVfxPayload;
import io.github.manasmods.tensura.handler.client.OverlayHandler;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import com.github.prinevo.moreskills.client.fx.RonovaFilm;
import com.github.prinevo.moreskills.client.fx.RonovaFinalityVfxClient;
import com.github.prinevo.moreskills.client.fx.RonovaPresentation;
import com.github.prinevo.moreskills.client.fx.aquilar.AquilarClient;
import com.github.prinevo.moreskills.handler.hellfire.HellfireLine;
import com.github.prinevo.moreskills.handler.phainon.PhainonShatterDebris;
import com.github.prinevo.moreskills.net.msg.AquilarVfxPayload;
import com.github.prinevo.moreskills.net.msg.RonovaFinalityVfxPayload;
import com.mojang.authlib.GameProfile;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.storage.ep.IExistence;
import java.lang.reflect.InvocationTargetException;
import java.util.UUID;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestRegistry;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import com.github.prinevo.moreskills.handler.GeneEditorMobHandler;
import com.github.prinevo.moreskills.handler.aquilar.AquilarLine;
import com.github.prinevo.moreskills.item.GeneticSyringeItem;
import com.github.prinevo.moreskills.registry.TenaddexItems;
import com.github.prinevo.moreskills.registry.skill.AllSkills;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.TickingSkill;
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
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.TransformingLauncher;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

/**
 * The mod's mixins as sponge-mixin applies them. Each test runs its job (the static method of the same name
 * with "Job") in the program's second copy that NeoForge's launch stand-in ({@link TransformingLauncher}) starts with the
 * mod's mixin config applied.
 * Applied but not driven here: RonovaEntityRemovalMixin (it keeps a bearer only while Tensura's PossessionSkill is on the
 * call stack; no possession is stood in), RonovaDeathDispatchMixin (require 0: it wraps a call inside ManasCore's
 * SkillStorage lambda$init$3, which the stand-in, dispatching deaths from onDeath, has not; RonovaDeathHandler's own
 * death listener un-cancels the same deaths), client.HellfireKeybindMixin/HellfireClientTickMixin (they read physical
 * key state through GLFW; the stand-in's ability keys activate nothing), and the pure rendering ones whose effect the
 * stand-ins can't show: client.HellfireIdleHandMixin, RonovaDeathRenderMixin, CosmicDomainSnapshotMixin (domain pass
 * runs only in a GL draw), CosmicShaderPackMixin and OverlayHandlerMixin's HUD texture swaps. compat.* target mods that
 * are absent: mixin skips them, as the game does.
 */
class MixinJobsTest {
    /**
     * Each player call takes the next value, so the players sit 1000 blocks apart on x (1000, 2000
     * and so on) and one job's entities stay out of another's range.
     */
    private static final AtomicInteger SPOT = new AtomicInteger();

    /** Runs the job through the launcher (its main starts {@link Job}); the system properties the inner TestGame sets stay the outer program's. */
    private static void run(String job) throws Throwable {
        // Saved before the launch so the outer program gets its own values back, whatever the
        // launched game sets.
        String gameDir = System.getProperty("fml.gameDir"), chat = System.getProperty("tensuramoreskills.raphael.chatUrl");
        try {
            // Job's class name is the launch target and the job name its argument; any failure in
            // the job leaves main and surfaces here.
            TransformingLauncher.main(new String[] {Job.class.getName(), job});
        } finally {
            // Restored in finally, so a failed job still puts the properties back.
            restore("fml.gameDir", gameDir);
            restore("tensuramoreskills.raphael.chatUrl", chat);
        }
    }

    private static void restore(String key, String value) {
        // A property that was unset before is cleared instead of set, because System.setProperty
        // rejects a null value.
        if (value == null) System.clearProperty(key);
        else System.setProperty(key, value);
    }

    /** The launch target: runs the named job of this class's copy inside the launcher. */
    public static final class Job {
        public static void main(String[] args) throws Throwable {
            // Looks up a parameterless static method by exact name, so a test that names a job
            // wrongly fails with NoSuchMethodException.
            Method job = MixinJobsTest.class.getDeclaredMethod(args[0]);
            try {
                job.invoke(null);
            } catch (InvocationTargetException e) {
                // Unwrapped so the test reports the job's own assertion failure instead of the
                // reflection wrapper.
                throw e.getCause();
            }
        }
    }

    /**
     * Each test only names its job; the setup and assertions run in the launched copy.
     */
    @Test
    void everyMixinOfTheConfigAppliesToTheStandIns() throws Throwable {
        run("everyMixinOfTheConfigAppliesToTheStandInsJob");
    }

    @Test
    void ewigkeitConstructsNeverDespawn() throws Throwable {
        run("ewigkeitConstructsNeverDespawnJob");
    }

    @Test
    void hellfireSealedSkillsCanNeitherBeUsedNorTick() throws Throwable {
        run("hellfireSealedSkillsCanNeitherBeUsedNorTickJob");
    }

    @Test
    void geneMobsCastThroughSilence() throws Throwable {
        run("geneMobsCastThroughSilenceJob");
    }

    @Test
    void geneMobsHoldingACastReportItTicking() throws Throwable {
        run("geneMobsHoldingACastReportItTickingJob");
    }

    @Test
    void ewigkeitConcealmentDimsAndBlocksAppraisal() throws Throwable {
        run("ewigkeitConcealmentDimsAndBlocksAppraisalJob");
    }

    @Test
    void bloodfiendsSeeABloodMeterForFood() throws Throwable {
        run("bloodfiendsSeeABloodMeterForFoodJob");
    }

    @Test
    void aquilarLockVetoesInteractionTravelAndJump() throws Throwable {
        run("aquilarLockVetoesInteractionTravelAndJumpJob");
    }

    @Test
    void ewigkeitCopiesCastItsSpellsInstantly() throws Throwable {
        run("ewigkeitCopiesCastItsSpellsInstantlyJob");
    }

    @Test
    void kingOfInjusticeNegatesDodgeAndForcesHits() throws Throwable {
        run("kingOfInjusticeNegatesDodgeAndForcesHitsJob");
    }

    @Test
    void shatterThenFallToMyNameGameTestPasses() throws Throwable {
        run("shatterThenFallToMyNameGameTestPassesJob");
    }

    @Test
    void shatterDebrisRisesFromTheGroundAndClears() throws Throwable {
        run("shatterDebrisRisesFromTheGroundAndClearsJob");
    }

    @Test
    void ronovaKillsAreFinalAndBearersCannotBeExecuted() throws Throwable {
        run("ronovaKillsAreFinalAndBearersCannotBeExecutedJob");
    }

    @Test
    void ronovaReapersSeverAndBearersShrugOffSpiritualExecution() throws Throwable {
        run("ronovaReapersSeverAndBearersShrugOffSpiritualExecutionJob");
    }

    @Test
    void forcedInjusticeHitsCannotBeCancelledByTheTargetsState() throws Throwable {
        run("forcedInjusticeHitsCannotBeCancelledByTheTargetsStateJob");
    }

    @Test
    void aquilarLockedPlayersCannotMove() throws Throwable {
        run("aquilarLockedPlayersCannotMoveJob");
    }

    @Test
    void aquilarShiftHidesTheLoadingScreenUntilDisconnect() throws Throwable {
        run("aquilarShiftHidesTheLoadingScreenUntilDisconnectJob");
    }

    @Test
    void ronovaHiddenEntitiesLoseTheirOutline() throws Throwable {
        run("ronovaHiddenEntitiesLoseTheirOutlineJob");
    }

    @Test
    void ronovaFilmTakesOverTheCamera() throws Throwable {
        run("ronovaFilmTakesOverTheCameraJob");
    }

    @Test
    void hellfireSentryShootsFromTheLivingTick() throws Throwable {
        run("hellfireSentryShootsFromTheLivingTickJob");
    }

    private static ServerPlayer player(String name) {
        ServerPlayer p = TestGame.player(name);
        // Players are spread along x at y 64 by the shared counter.
        p.setPos(1000 * SPOT.incrementAndGet(), 64, 0);
        return p;
    }

    private static Zombie zombie(LivingEntity near, double dz) {
        // Created in TestGame's level, placed dz blocks along z from the given entity, then added
        // to the world so it ticks with the rest.
        Zombie z = EntityType.ZOMBIE.create(TestGame.LEVEL);
        z.setPos(near.getX(), near.getY(), near.getZ() + dz);
        TestGame.LEVEL.addFreshEntity(z);
        return z;
    }

    /** The mod's config (required, defaultRequire 1), named in its mods.toml: loading each target applies them all; @Pseudo ones on absent mods are skipped without fault. */
    static void everyMixinOfTheConfigAppliesToTheStandInsJob() throws Exception {
        assertTrue(TestGame.LEVEL != null);
        // The config is read as JSON from the classpath; package plus each entry gives a mixin's
        // full class name.
        JsonObject mod = JsonParser.parseString(new String(MixinJobsTest.class.getResourceAsStream("/tensuramoreskills.mixins.json").readAllBytes())).getAsJsonObject();
        // expected collects every mixin with at least one present target; applied collects the
        // mixin names recorded on merged methods. Sorted sets make the final comparison
        // order-free.
        TreeSet<String> expected = new TreeSet<>(), applied = new TreeSet<>();
        JsonArray listed = mod.getAsJsonArray("mixins");
        listed.addAll(mod.getAsJsonArray("client")); // TestGame runs the client dist
        for (var entry : listed) {
            String mixin = mod.get("package").getAsString() + "." + entry.getAsString();
            AnnotationNode annotation = new AnnotationNode("");
            boolean[] pseudo = {false};
            // The mixin class is read as bytes without being loaded, and SKIP_CODE skips method
            // bodies. The visitor notes @Pseudo and captures @Mixin's values into annotation.
            new ClassReader(MixinJobsTest.class.getResourceAsStream("/" + mixin.replace('.', '/') + ".class")).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    pseudo[0] |= descriptor.equals("Lorg/spongepowered/asm/mixin/Pseudo;");
                    return descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;") ? annotation : null;
                }
            }, ClassReader.SKIP_CODE);
            // AnnotationNode.values alternates names and values, so k steps by 2. value holds
            // class literals as ASM Types and targets holds class names as strings; both are
            // lists.
            for (int k = 0; k < annotation.values.size(); k += 2)
                for (Object target : (List<?>) (annotation.values.get(k).equals("value") || annotation.values.get(k).equals("targets") ? annotation.values.get(k + 1) : List.of())) {
                    // Converts either form into a class name that Class.forName and the resource
                    // lookup can use.
                    String name = target instanceof Type type ? type.getClassName() : (String) target;
                    if (pseudo[0] && MixinJobsTest.class.getResource("/" + name.replace('.', '/') + ".class") == null) continue; // its mod is absent: skipped, as in the game
                    // A mixin with several targets is added once per target; the set keeps one
                    // entry.
                    expected.add(mixin);
                    for (Method method : Class.forName(name).getDeclaredMethods()) // loading applies the mixins (or fails)
                        if (method.isAnnotationPresent(MixinMerged.class)) applied.add(method.getAnnotation(MixinMerged.class).mixin());
                }
        }
        // Equal sets mean each expected mixin merged at least one method into some target it
        // names, and nothing else left a merged-method mark.
        assertEquals(expected, applied);
    }

    /** The start's energy, learn, spawn, press (mode 2), tick: HellfireLivingMixin's tick hook fires Vanir's sentry. */
    static void hellfireSentryShootsFromTheLivingTickJob() {
        ServerPlayer p = player("MixinHellfireSentry");
        SkillTestKit.energy(p, 1.0E9);
        TestGame.skills(p).learnSkill(TestGame.skill("vanir_lord_of_hellfire"));
        // The zombie stands five blocks along z from the caster, in reach of the sentry.
        Zombie z = zombie(p, 5);
        TestGame.skills(p).handleSkillPress(TestGame.skill("vanir_lord_of_hellfire"), 2, 2);
        // Forty ticks give the sentry time to shoot. The damage it dealt stays after the next
        // press turns it off, so the health check comes last.
        TestGame.tick(40);
        TestGame.skills(p).handleSkillPress(TestGame.skill("vanir_lord_of_hellfire"), 2, 2); // sentry off
        assertTrue(z.getHealth() < z.getMaxHealth(), "the sentry shot the zombie");
    }

    static void ewigkeitConstructsNeverDespawnJob() {
        ServerPlayer p = player("MixinEwigkeit");
        // Both zombies stand 200 blocks away, beyond vanilla's 128-block instant-despawn distance,
        // so checkDespawn removes an ordinary mob at once.
        Zombie construct = zombie(p, 200), wild = zombie(p, 200);
        // The EwigkeitOwner UUID in persistent data is the only difference between the two
        // zombies.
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
        // The seal is a game-time stamp: 100 ticks ahead blocks both use and ticking.
        p.getPersistentData().putLong("HellfireSealUntil", TestGame.LEVEL.getGameTime() + 100);
        assertFalse(unique.canInteractSkill(p));
        assertFalse(unique.canTick(p));
        // A stamp equal to the current game time already counts as expired, so the seal holds only
        // while now is before the stamp.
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
        // Injecting the written syringe gives this zombie the fire bolt and marks it as a gene
        // mob; the other zombie gets neither.
        syringe.getItem().interactLivingEntity(syringe, p, gene, InteractionHand.MAIN_HAND);
        ManasSkillInstance cast = SkillAPI.getSkillsFrom(gene).getSkill(spell).orElseThrow();
        for (Zombie z : List.of(gene, plain))
            z.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SILENCE), 200));
        assertFalse(((Magic) spell).isCastingBlocked(cast, gene));
        assertTrue(((Magic) spell).isCastingBlocked(cast, plain), "silence still blocks other mobs");
    }

    static void geneMobsHoldingACastReportItTickingJob() {
        ServerPlayer p = player("MixinGeneHolder");
        p.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000_000);
        p.setHealth(1_000_000F);
        Zombie gene = zombie(p, 6);
        ItemStack syringe = new ItemStack(TenaddexItems.GENETIC_SYRINGE.get());
        var skill = TestGame.skill("pendragon");
        GeneticSyringeItem.writeFull(syringe, List.of(SkillAPI.getSkillRegistry().getKey(skill)), 100, 50, 10, -5);
        syringe.getItem().interactLivingEntity(syringe, p, gene, InteractionHand.MAIN_HAND);
        EnergyHelper.setMaxMagicule(gene, 1.0E9);
        // Before the zombie has a target it holds nothing and the skill is not ticking.
        assertFalse(TickingSkill.isTickingSkill(gene, skill));
        gene.setTarget(p);
        // Waits up to 40 ticks and stops as soon as the mob holds the cast, so the assertions see
        // the first tick it holds.
        for (int i = 0; i < 40 && !GeneEditorMobHandler.isHolding(gene, skill); i++) TestGame.tick(1);
        assertTrue(GeneEditorMobHandler.isHolding(gene, skill), "the gene mob holds a cast at its target");
        assertTrue(TickingSkill.isTickingSkill(gene, skill), "its held cast ticks as a held key would");
        // Discarded so it stops acting in the shared level once the job ends.
        gene.discard();
    }

    /** What Tensura's analysis overlay last showed (the stand-in keeps it in place of drawing it). */
    private static double shown(String value) {
        try {
            // Reads a static double field of OverlayHandler by name. Any reflective failure
            // becomes an AssertionError, so a renamed field fails the job instead of throwing a
            // checked exception.
            java.lang.reflect.Field field = OverlayHandler.class.getDeclaredField(value);
            field.setAccessible(true);
            return field.getDouble(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void ewigkeitConcealmentDimsAndBlocksAppraisalJob() {
        Zombie z = zombie(player("MixinEwigkeitHidden"), 2);
        // Magicule 1000 is the base for the half-concealment check below.
        TensuraStorages.getExistenceFrom(z).setMagicule(1000);
        onClient(() -> {
            Minecraft mc = Minecraft.getInstance();
            GuiGraphics graphics = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
            // The payload carries this zombie's id and a 0.5 factor; rendering the overlay on it
            // records the appraised figures.
            EwigkeitRender.receive(new EwigkeitVfxPayload(12, z.getId(), 0, 0, 0, 0, 0, 0, 0, 0.5F, 100));
            OverlayHandler.render(graphics, mc.player, mc.font, z);
            // Worked: magicule 1000 with half concealment shows 500, while aura is added in full
            // and only the rest of max EP is halved.
            assertEquals(500, shown("analysisMagicule"), 1e-6, "a half-concealed target shows half its magicule");
            double aura = EnergyHelper.getMaxAura(z);
            assertEquals(aura + (EnergyHelper.getMaxEP(z) - aura) * 0.5, shown("analysisMaxEP"), 1e-6, "and its aura in full");
            // Only the third argument changes, from 0 to 1; the job expects this to hide the
            // target completely.
            EwigkeitRender.receive(new EwigkeitVfxPayload(12, z.getId(), 1, 0, 0, 0, 0, 0, 0, 0.5F, 100));
            TensuraStorages.getExistenceFrom(z).setMagicule(2000);
            OverlayHandler.render(graphics, mc.player, mc.font, z);
            // Magicule is now 2000 but the overlay still reads 500, the figure from the earlier
            // render, so the new render did not appraise the target.
            assertEquals(500, shown("analysisMagicule"), 1e-6, "a perfectly hidden target can't be appraised by an equal rank");
        });
    }

    static void bloodfiendsSeeABloodMeterForFoodJob() {
        onClient(() -> {
            Minecraft mc = Minecraft.getInstance();
            List<String> drawn = new java.util.ArrayList<>();
            // A graphics object that records each drawn string and draws nothing, so the job can
            // assert exactly what text the overlay produced.
            GuiGraphics graphics = new GuiGraphics(mc, mc.renderBuffers().bufferSource()) {
                @Override public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
                    drawn.add(text);
                    return 0;
                }
            };
            // With no bloodfiend data set, the overlay draws no text at all.
            OverlayHandler.render(graphics, mc.player, mc.font, null);
            assertEquals(List.of(), drawn);
            // The two values the job expects to see drawn are 60 and 2.
            BloodfiendClientData.update(true, 60, 80, 2, 0, 0);
            try {
                OverlayHandler.render(graphics, mc.player, mc.font, null);
            } finally {
                // Reset in finally so later client jobs see a non-bloodfiend player.
                BloodfiendClientData.update(false, 0, 0, 0, 0, 0);
            }
            assertEquals(List.of("60", "2"), drawn, "the blood and the generation");
        });
    }

    static void aquilarLockVetoesInteractionTravelAndJumpJob() {
        ServerPlayer p = player("MixinAquilar");
        SkillAPI.getSkillsFrom(p).learnSkill(TestGame.skill("aquilar_lord_of_spacetime"));
        // The caster gets a billion magicule, both current and max, so energy does not stop the
        // cast.
        TensuraStorages.getExistenceFrom(p).setMagicule(1.0E9);
        EnergyHelper.setMaxMagicule(p, 1.0E9);
        ServerPlayer target = TestGame.player("MixinAquilarSealed");
        SkillAPI.getSkillsFrom(target).learnSkill(TestGame.skill("pendragon"));
        ManasSkillInstance held = SkillAPI.getSkillsFrom(target).getSkill(TestGame.skill("pendragon")).orElseThrow();
        assertTrue(held.canInteractSkill(target));
        // The target stands six blocks along z from the caster, in the cast's reach; before the
        // lock its interaction is not cancelled.
        target.setPos(p.getX(), p.getY(), p.getZ() + 6);
        assertFalse(SkillUtils.shouldCancelInteraction(target));
        try {
            // Key 0, mode 2, held for 25 ticks and then released, is the cast that locks the
            // target in this job and in aquilarLockedPlayersCannotMoveJob.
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
            // The lock binds only the target; the caster's own interaction is not cancelled.
            assertFalse(SkillUtils.shouldCancelInteraction(p), "the caster stays free");
        } finally {
            // clearOwned releases every lock this caster holds, so the check after the finally
            // expects teleportation to be allowed again.
            AquilarLine.clearOwned(p);
        }
        assertFalse(SkillUtils.shouldCancelTeleportation(target));
    }

    static void ewigkeitCopiesCastItsSpellsInstantlyJob() {
        ServerPlayer p = player("MixinEwigkeitCopy");
        Magic spell = SpiritualMagics.FIRE_BOLT.get();
        Zombie copy = zombie(p, 3), plain = zombie(p, 4);
        // Owner and kind 1 in persistent data mark this zombie as an Ewigkeit copy; the plain
        // zombie has neither.
        copy.getPersistentData().putUUID("EwigkeitOwner", p.getUUID());
        copy.getPersistentData().putInt("EwigkeitKind", 1);
        for (Zombie z : List.of(copy, plain)) {
            SkillAPI.getSkillsFrom(z).learnSkill(spell);
            // Both zombies hold the spell as an Ewigkeit spell, so the copy mark alone separates
            // them.
            SkillAPI.getSkillsFrom(z).getSkill(spell).orElseThrow().setParentSkill(AllSkills.EWIGKEIT.get()); // an Ewigkeit spell
        }
        ManasSkillInstance copied = SkillAPI.getSkillsFrom(copy).getSkill(spell).orElseThrow();
        assertTrue(spell.isInstantCast(copied, copy));
        // Worked: a base casting time of 40 drops to 1 for the copy, while the plain zombie keeps
        // more than 1.
        assertEquals(1, spell.getCastingTime(copied, copy, 40, true));
        assertTrue(spell.getCastingTime(SkillAPI.getSkillsFrom(plain).getSkill(spell).orElseThrow(), plain, 40, true) > 1);
    }

    /** The Phainon game test that casts Shatter's block displays to the mod's accessors, run as GameTestsTest runs the others. */
    static void shatterThenFallToMyNameGameTestPassesJob() throws Throwable {
        String name = "shatter_then_fall_to_my_name";
        // GameTestsTest.run is non-public and is called by reflection with the level, test name,
        // test method and a position.
        Method run = Class.forName("com.github.prinevo.moreskills.gametest.GameTestsTest")
                .getDeclaredMethod("run", ServerLevel.class, String.class, Method.class, BlockPos.class);
        run.setAccessible(true);
        try {
            // Placed at x 8,000,000, far from the players spread along x by SPOT.
            run.invoke(null, TestGame.LEVEL, name, GameTestRegistry.getAllTestFunctions().get(name), new BlockPos(8_000_000, 64, 0));
        } catch (InvocationTargetException e) {
            // Unwrapped so a failing game test reports its own error.
            throw e.getCause();
        }
    }

    static void shatterDebrisRisesFromTheGroundAndClearsJob() {
        ServerPlayer owner = player("MixinShatterDebris");
        BlockPos ground = owner.blockPosition().below();
        // Lays an 89 by 89 stone floor under the owner (-44 to 44 each way). Flag 2 sends the
        // change to clients without neighbour updates.
        for (int dx = -44; dx <= 44; dx++)
            for (int dz = -44; dz <= 44; dz++) TestGame.LEVEL.setBlock(ground.offset(dx, 0, dz), Blocks.STONE.defaultBlockState(), 2);
        PhainonShatterDebris.rise(owner);
        // Debris is found by its tag within 48 blocks of the floor, which covers the whole stone
        // square.
        List<Display.BlockDisplay> debris = TestGame.LEVEL.getEntities(EntityType.BLOCK_DISPLAY, new AABB(ground).inflate(48),
                d -> d.getTags().contains(PhainonShatterDebris.TAG));
        try {
            assertFalse(debris.isEmpty());
            Display.BlockDisplay piece = debris.get(0);
            // The block under a debris piece's position has become air, so rising removed the
            // block it copied.
            assertTrue(TestGame.LEVEL.getBlockState(piece.blockPosition()).isAir(), "skill griefing tears the copied block out");
            PhainonShatterDebris.tick(owner, 200, false);
            // After the tick the first piece is more than three blocks above the owner.
            assertTrue(piece.getY() > owner.getY() + 3, "the pieces rise over the owner");
        } finally {
            // clear runs in finally so no tagged displays outlast a failed assertion; every piece
            // found must end up removed.
            PhainonShatterDebris.clear(owner);
        }
        assertTrue(debris.stream().allMatch(Display.BlockDisplay::isRemoved));
    }

    static void ronovaKillsAreFinalAndBearersCannotBeExecutedJob() {
        ServerPlayer plain = player("MixinRonovaPlain"), bearer = player("MixinRonovaBearer");
        Zombie saved = zombie(plain, 2), doomed = zombie(bearer, 2);
        // Both zombies hold a totem of undying in the off hand, so any difference comes from who
        // strikes the killing blow.
        for (Zombie z : List.of(saved, doomed)) z.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.TOTEM_OF_UNDYING));
        TestGame.tick(1); // at game time 0 Phainon counts every death unrevivable (an unset PhainonUnrevivable reads 0 >= 0)
        // A 1000-point hit kills a zombie outright; the totem is used up and the zombie revives.
        saved.hurt(plain.damageSources().playerAttack(plain), 1000);
        assertTrue(saved.isAlive() && saved.getOffhandItem().isEmpty(), "a plain killing blow is stopped by the totem");
        TestGame.skills(bearer).learnSkill(TestGame.skill("ronova"));
        try {
            doomed.hurt(bearer.damageSources().playerAttack(bearer), 1000);
            assertFalse(doomed.isAlive(), "no totem saves from a Ronova bearer's kill");
            // The totem is still in the off hand, so it was never used on the bearer's kill.
            assertFalse(doomed.getOffhandItem().isEmpty());
            float health = bearer.getHealth();
            // An infinite hit from another player is refused (false) and leaves the bearer's
            // health exactly as before.
            assertFalse(bearer.hurt(plain.damageSources().playerAttack(plain), Float.POSITIVE_INFINITY));
            assertEquals(health, bearer.getHealth());
            bearer.kill();
            assertTrue(bearer.isAlive(), "a bearer can't be killed outright");
        } finally {
            // Forgotten in finally so the bearer's protection does not carry into other jobs that
            // use the same level.
            TestGame.skills(bearer).forgetSkill(TestGame.skill("ronova"));
        }
    }

    static void ronovaReapersSeverAndBearersShrugOffSpiritualExecutionJob() {
        ServerPlayer reaper = player("MixinRonovaReaper");
        Zombie z = zombie(reaper, 2);
        DamageSource hit = reaper.damageSources().playerAttack(reaper);
        // Without Ronova, a plain player attack is not severance damage.
        assertFalse(TensuraDamageHelper.isSeveranceDamage(hit, z, false));
        TestGame.skills(reaper).learnSkill(TestGame.skill("ronova"));
        try {
            TestGame.skills(reaper).getSkill(TestGame.skill("ronova")).orElseThrow().setToggled(true);
            assertTrue(TensuraDamageHelper.isSeveranceDamage(hit, z, false), "a toggled bearer's hits sever");
            IExistence existence = TensuraStorages.getExistenceFrom(reaper);
            double spirit = existence.getSpiritualHealth();
            // An infinite direct spiritual hit from the zombie is refused and leaves the bearer's
            // spiritual health unchanged.
            assertFalse(TensuraDamageHelper.directSpiritualHurt(reaper, z, z.damageSources().mobAttack(z), Float.POSITIVE_INFINITY, 0F));
            assertEquals(spirit, existence.getSpiritualHealth());
        } finally {
            TestGame.skills(reaper).forgetSkill(TestGame.skill("ronova"));
        }
    }

    static void forcedInjusticeHitsCannotBeCancelledByTheTargetsStateJob() {
        ServerPlayer p = player("MixinInjusticeContact");
        SkillAPI.getSkillsFrom(p).learnSkill(TestGame.skill("vanitas_king_of_injustice"));
        ManasSkillInstance king = SkillAPI.getSkillsFrom(p).getSkill(TestGame.skill("vanitas_king_of_injustice")).orElseThrow();
        // Full mastery and the toggle are both set before the forced-hit checks.
        king.setMastery(king.getMaxMastery());
        king.setToggled(true);
        Zombie z = zombie(p, 2);
        // Paralysis makes the zombie's own cancel check true, as the next assertion confirms.
        z.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), 200));
        assertTrue(SkillUtils.shouldCancelInteraction(z, true));
        // Inside HellfireLine.hurt, the forced variant of the check (second argument true) gives
        // false while the king is toggled. The plain variant and the untoggled king still give
        // true.
        assertFalse(HellfireLine.hurt(p, z, () -> SkillUtils.shouldCancelInteraction(z, true)), "a paralysed target can't cancel a forced hit");
        assertTrue(HellfireLine.hurt(p, z, () -> SkillUtils.shouldCancelInteraction(z, false)), "plain interaction checks keep their answer");
        king.setToggled(false);
        assertTrue(HellfireLine.hurt(p, z, () -> SkillUtils.shouldCancelInteraction(z, true)), "unforced hits keep the check");
    }

    static void aquilarLockedPlayersCannotMoveJob() {
        ServerPlayer p = player("MixinAquilarWarden");
        SkillAPI.getSkillsFrom(p).learnSkill(TestGame.skill("aquilar_lord_of_spacetime"));
        TensuraStorages.getExistenceFrom(p).setMagicule(1.0E9);
        EnergyHelper.setMaxMagicule(p, 1.0E9);
        ServerPlayer target = TestGame.player("MixinAquilarStill");
        target.setPos(p.getX(), p.getY(), p.getZ() + 6);
        // Worked: the free target starts six blocks along z and the move packet takes it to seven.
        target.connection.handleMovePlayer(new ServerboundMovePlayerPacket.Pos(p.getX(), p.getY(), p.getZ() + 7, true));
        assertEquals(p.getZ() + 7, target.getZ(), 1e-9, "a free player's move goes through");
        try {
            TestGame.skills(p).handleSkillPress(TestGame.skill("aquilar_lord_of_spacetime"), 0, 2);
            TestGame.tick(25);
            TestGame.skills(p).handleSkillRelease(0);
            assertTrue(AquilarLine.locked(target));
            // Locked, the move to nine is dropped and the target stays at seven.
            target.connection.handleMovePlayer(new ServerboundMovePlayerPacket.Pos(p.getX(), p.getY(), p.getZ() + 9, true));
            assertEquals(p.getZ() + 7, target.getZ(), 1e-9, "a locked player's moves are dropped");
        } finally {
            AquilarLine.clearOwned(p);
        }
    }

    /** Runs the check with a fresh client level and local player, then puts the client back. */
    private static void onClient(Runnable check) {
        Minecraft mc = Minecraft.getInstance();
        // The current level, player and connection are saved so the finally block can put them
        // back.
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        ClientPacketListener connection = mc.getConnection();
        // A fresh level and a local player with a random UUID keep one client job's state out of
        // the next.
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "MixinViewer"));
        try {
            check.run();
        } finally {
            // Closes any screen the check opened before the saved state is restored.
            mc.setScreen(null);
            mc.setConnection(connection);
            mc.level = level;
            mc.player = player;
        }
    }

    static void aquilarShiftHidesTheLoadingScreenUntilDisconnectJob() {
        onClient(() -> {
            Minecraft mc = Minecraft.getInstance();
            // A connection is set so the job has a live connection for clearClientLevel to drop.
            mc.setConnection(new ClientPacketListener());
            AquilarClient.receive(new AquilarVfxPayload(List.of(new AquilarVfxPayload.Effect(12, 0, 0, 0, 0, 0, 0, 0, 0, 1F, 0, 0, 0))));
            mc.setScreen(new ReceivingLevelScreen());
            // After the effect payload, opening the level-loading screen leaves no screen shown.
            assertNull(mc.screen, "the loading curtain hides the level-loading screen");
            // Clearing the client level acts as leaving the world and ends the effect, so the next
            // loading screen shows.
            mc.clearClientLevel(null);
            mc.setScreen(new ReceivingLevelScreen());
            assertInstanceOf(ReceivingLevelScreen.class, mc.screen, "leaving the level drops the curtain");
        });
    }

    static void ronovaHiddenEntitiesLoseTheirOutlineJob() {
        Zombie z = zombie(player("MixinRonovaOutline"), 2);
        // The glowing tag makes the zombie appear outlined on the client before the payload
        // arrives.
        z.setGlowingTag(true);
        onClient(() -> {
            Minecraft mc = Minecraft.getInstance();
            assertTrue(mc.shouldEntityAppearGlowing(z));
            RonovaFinalityVfxClient.receive(new RonovaFinalityVfxPayload(11, z.getId(), Vec3.ZERO, Vec3.ZERO, 1F, 100, 0L));
            // After the finality payload with this zombie's id, the client no longer draws the
            // outline.
            assertFalse(mc.shouldEntityAppearGlowing(z));
        });
    }

    static void ronovaFilmTakesOverTheCameraJob() {
        onClient(() -> {
            Minecraft mc = Minecraft.getInstance();
            mc.player.setPos(5, 70, 5);
            Camera camera = new Camera();
            camera.setup(mc.level, mc.player, false, false, 0.5F);
            // With no payload received, the camera stays attached to the player.
            assertFalse(camera.isDetached());
            // The payload names the local player's own id, so the presentation has a pose to film.
            RonovaFinalityVfxClient.receive(new RonovaFinalityVfxPayload(0, mc.player.getId(), mc.player.position(), new Vec3(0, 0, 1), 4F, 100, 1L));
            RonovaFilm.Pose pose = RonovaPresentation.pose(0.5F);
            assertNotNull(pose, "the bearer's own finality is filmed");
            camera.setup(mc.level, mc.player, false, false, 0.5F);
            assertTrue(camera.isDetached());
            // After the next setup, the camera sits exactly at the pose's position and yaw.
            assertEquals(new Vec3(pose.x(), pose.y(), pose.z()), camera.getPosition());
            assertEquals(pose.yaw(), camera.getYRot(), 1e-4);
        });
    }

    static void kingOfInjusticeNegatesDodgeAndForcesHitsJob() {
        ServerPlayer p = player("MixinInjustice");
        SkillAPI.getSkillsFrom(p).learnSkill(TestGame.skill("vanitas_king_of_injustice"));
        ManasSkillInstance king = SkillAPI.getSkillsFrom(p).getSkill(TestGame.skill("vanitas_king_of_injustice")).orElseThrow();
        assertTrue(p.getAttributeValue(TensuraAttributes.DODGE_NEGATE_CHANCE) < 100);
        king.setToggled(true);
        // The toggle raises dodge-negate chance to 100 from below 100.
        assertEquals(100, p.getAttributeValue(TensuraAttributes.DODGE_NEGATE_CHANCE));
        Zombie z = zombie(p, 2);
        king.setMastery(king.getMaxMastery());
        float health = z.getHealth();
        z.hurt(p.damageSources().playerAttack(p), 4);
        z.hurt(p.damageSources().playerAttack(p), 4);
        // Worked: two 4-point hits in the same tick take 8 in total, though vanilla would ignore
        // the second because it is no larger than the last hurt while the hurt cooldown runs.
        assertEquals(health - 8, z.getHealth(), 1e-4, "the second hit lands through the hurt cooldown");
        king.setToggled(false);
        z.hurt(p.damageSources().playerAttack(p), 4);
        // With the king untoggled, the third 4-point hit falls inside that cooldown and health
        // stays at the earlier health minus 8.
        assertEquals(health - 8, z.getHealth(), 1e-4, "unforced hits keep the cooldown");
    }
}
