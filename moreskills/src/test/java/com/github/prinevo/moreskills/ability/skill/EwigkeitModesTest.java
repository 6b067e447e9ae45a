/*
 * Drives the ewigkeit skill from an ability slot in both its archivist and mirror forms, pressing
 * or holding each mode by index. The tests check damage, energy spent, cooldowns, messages,
 * summoned entities and tag values. Mode 0 switches the form, so the same index means a different
 * ability in each form, and shift on some modes picks a variant: Zoltraak's style, the hole's
 * collapse, the golem's detonation, the copy's dismissal. Local helpers sum magicule and aura into
 * one energy figure, treat a dead entity as hurt, and search a box around the owner for living
 * entities. The last test covers chosen_king's toggle, which adds and removes a dodge-chance
 * modifier.
 */
package com.github.prinevo.moreskills.ability.skill;

import static com.github.prinevo.moreskills.ability.skill.SkillTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.ability.skill.ultimate.EwigkeitSkill;
import com.github.prinevo.moreskills.handler.ewigkeit.EwigkeitDomain;
import com.github.prinevo.moreskills.registry.TenaddexItems;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Ewigkeit's archivist and mirror modes, its learned-spell modes and concealment toggle, from an ability slot; and chosen_king's toggle. */
class EwigkeitModesTest {
    private static final String EW = "ewigkeit";

    /** A slotted Ewigkeit owner at x >= 6,000,000, in the archivist form or switched to the mirror form. */
    private static ServerPlayer owner(String name, boolean mirror) {
        ServerPlayer p = caster(name, EW);
        // Moves the owner far along x so its area modes miss entities from other test classes in
        // the shared level.
        p.setPos(6_000_000 + p.getX(), 64, 0);
        slot(p, EW);
        // Mode 0 toggles the form, so one press yields the mirror form.
        if (mirror) press(p, EW, 0);
        return p;
    }

    /**
     * Because it is declared in this class, it takes precedence over the on-demand static import;
     * it matches any message containing the text.
     */
    private static boolean told(ServerPlayer p, String text) {
        return p.messages.stream().anyMatch(m -> m.getString().contains(text));
    }

    /**
     * Shift is released right after the press, so later presses are unshifted.
     */
    private static void shift(ServerPlayer p, int mode) {
        p.setShiftKeyDown(true);
        press(p, EW, mode);
        p.setShiftKeyDown(false);
    }

    private static double energyOf(LivingEntity e) {
        // Comparing the sum of both pools catches a cost taken from either one.
        return TensuraStorages.getExistenceFrom(e).getMagicule() + TensuraStorages.getExistenceFrom(e).getAura();
    }

    private static boolean hurt(LivingEntity e) {
        // A target killed outright counts as hurt too.
        return !e.isAlive() || e.getHealth() < e.getMaxHealth();
    }

    private static <T extends LivingEntity> List<T> around(ServerPlayer p, Class<T> type) {
        // A point box inflated by 10 is a 20-block cube centred on the owner, and only living
        // entities count.
        return TestGame.LEVEL.getEntitiesOfClass(type, new AABB(p.position(), p.position()).inflate(10), e -> e.isAlive());
    }

    @Test
    void formSwitchKeepsEachFormsOwnCooldowns() {
        ServerPlayer p = owner("EwigForms", false);
        ManasSkillInstance ew = instance(p, EW);
        press(p, EW, 3);
        // In archivist form, echo's cooldown reads 10 straight after the cast.
        assertEquals(10, ew.getCoolDown(3), "echo cools down in the archivist form");
        press(p, EW, 0);
        assertTrue(told(p, "Mirror form."));
        // Switching form swaps the visible cooldowns, so mode 3 reads 0 in mirror form.
        assertEquals(0, ew.getCoolDown(3), "the mirror form shows its own cooldowns");
        press(p, EW, 0);
        assertFalse(ew.getOrCreateTag().getBoolean("Mirror"));
        assertTrue(told(p, "Archivist form."));
        // The check allows one unit of countdown to pass during the two switches.
        assertTrue(ew.getCoolDown(3) >= 9, "the archivist cooldown is restored: " + ew.getCoolDown(3));
    }

    @Test
    void zoltraakChargedShotHitsTheAimedTargetOnRelease() {
        ServerPlayer p = owner("EwigZoltraak", false);
        Zombie z = zombie(p, 0, 4);
        double before = energyOf(p);
        hold(p, EW, 1, 5);
        assertTrue(hurt(z), "the beam hit the zombie on the crosshair");
        assertTrue(energyOf(p) < before, "the shot was paid");
        assertTrue(instance(p, EW).getCoolDown(1) > 0);
    }

    @Test
    void zoltraakShiftCyclesToBarrageWhoseQueuedShotsFire() {
        ServerPlayer p = owner("EwigBarrage", false);
        shift(p, 1);
        // One shifted press moves ZoltraakMode from 0 to 1, barrage.
        assertEquals(1, instance(p, EW).getOrCreateTag().getInt("ZoltraakMode"));
        assertTrue(told(p, "Zoltraak: Barrage"));
        Zombie z = zombie(p, 0, 4);
        press(p, EW, 1);
        // Right after the press nothing is hurt, because the queued shots fire only on later
        // server ticks.
        assertFalse(hurt(z), "the queued shots fire on the server tick");
        TestGame.tick(10);
        assertTrue(hurt(z));
    }

    @Test
    void zoltraakLockOnNeedsATargetThenItsBoltsHomeIn() {
        ServerPlayer p = owner("EwigLockOn", false);
        ManasSkillInstance ew = instance(p, EW);
        // Writing 2 into ZoltraakMode selects lock-on directly, without cycling through shift
        // presses.
        ew.getOrCreateTag().putInt("ZoltraakMode", 2);
        press(p, EW, 1);
        assertTrue(told(p, "No target."));
        // A refused lock-on leaves the cooldown at 0.
        assertEquals(0, ew.getCoolDown(1), "refused: no cooldown");
        Zombie z = zombie(p, 0, 6);
        hold(p, EW, 1, 20);
        assertTrue(hurt(z), "a homing bolt struck the locked zombie");
    }

    @Test
    void analysisIsRefusedWithoutATargetAndReportsAfterItsStudyTime() {
        ServerPlayer p = owner("EwigAnalysis", false);
        press(p, EW, 2);
        assertTrue(told(p, "Nothing there can be analyzed."));
        zombie(p, 0, 5);
        press(p, EW, 2);
        // Just after the press the report has not come out; 201 ticks later it has.
        assertFalse(told(p, " magicules."), "not before analysisSeconds");
        TestGame.tick(201);
        assertTrue(told(p, " magicules."), p.messages.toString());
        assertTrue(told(p, "Magic resistance "));
    }

    @Test
    void echoHealsAlliesInItsRadiusAndItsBarrierSoaksAHit() {
        ServerPlayer p = owner("EwigEcho", false);
        // Health 2 leaves room to see the healing, and 20 ticks later health must be back at
        // maximum.
        p.setHealth(2);
        press(p, EW, 3);
        TestGame.tick(20);
        assertEquals(p.getMaxHealth(), p.getHealth(), 0.001, "healed by priestHealing");
        Zombie z = zombie(p, 2, 0);
        p.hurt(p.damageSources().mobAttack(z), 5);
        // A 5-point mob hit is fully absorbed, so health stays at maximum.
        assertEquals(p.getMaxHealth(), p.getHealth(), 0.001, "the echo barrier absorbed the hit");
    }

    @Test
    void manaReleaseStunsLowerRanksAndLocksConcealment() {
        ServerPlayer p = owner("EwigRelease", false);
        Zombie z = zombie(p, 3, 0);
        hold(p, EW, 4, 25);
        assertTrue(z.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS)), "stunned");
        assertTrue(z.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR)), "frightened");
        assertTrue(instance(p, EW).getCoolDown(4) > 0);
        // handleSkillToggle returning false means the concealment toggle is refused after a
        // release.
        assertFalse(TestGame.skills(p).handleSkillToggle(TestGame.skill(EW)), "concealment stays locked after a release");
    }

    @Test
    void flowerFieldGrowsBloomWhileHeldAndPaysEachSecond() {
        ServerPlayer p = owner("EwigField", false);
        double before = energyOf(p);
        // Holding for 41 ticks, just over two seconds, takes the per-second payments and grows the
        // bloom to about 2.
        hold(p, EW, 5, 41);
        assertTrue(energyOf(p) < before, "the field was paid");
        press(p, EW, 6);
        // With low bloom, mode 6 only reports it, and the exact text shows that bloom reached 2%.
        assertTrue(p.messages.stream().anyMatch(m -> m.getString().equals("The flowers are at 2%.")),
                "bloom grew to about 2: " + p.messages);
    }

    @Test
    void domainNeedsFullBloomAndTheDomainWorld() {
        ServerPlayer low = owner("EwigDomainLow", false);
        press(low, EW, 6);
        assertTrue(told(low, "The flowers are at "));
        ServerPlayer full = owner("EwigDomainFull", false);
        // Bloom 100 is full; below that, mode 6 only reports the percentage.
        instance(full, EW).getOrCreateTag().putDouble("Bloom", 100);
        double before = energyOf(full);
        press(full, EW, 6);
        assertFalse(told(full, "The field of flowers can't open here."));
        assertTrue(energyOf(full) < before, "the domain was paid");
        // Opening the domain spends the whole bloom, back to 0.
        assertEquals(0, instance(full, EW).getOrCreateTag().getDouble("Bloom"), "the bloom is spent");
        TestGame.tick(80);
        // After 80 ticks the owner must be in the domain dimension.
        assertEquals(EwigkeitDomain.WORLD, full.level().dimension(), "the owner is taken into the domain world");
        EwigkeitDomain.close(full);
    }

    @Test
    void learnedSpellTakesModeNineAndForwardsThePress() {
        ServerPlayer p = owner("EwigSpell", false);
        ManasSkillInstance ew = instance(p, EW);
        EwigkeitSkill skill = (EwigkeitSkill) ew.getSkill();
        assertTrue(skill.learnSubSkill(ew, p, TestGame.skill("pendragon"), 0, 100));
        // Learning pendragon adds a tenth mode, index 9.
        assertEquals(10, skill.getModes(ew));
        // From mode 7, moving forward in archivist form skips mode 8 (convergence) and lands on 9.
        assertEquals(9, skill.nextMode(p, ew, 7, false), "the archivist wheel skips convergence");
        // Mode 9 forwards to the learned skill's mode 0, which here hands out Excalibur.
        press(p, EW, 9);
        assertTrue(p.getInventory().items.stream().anyMatch(s -> s.is(TenaddexItems.EXCALIBUR.get())),
                "mode 9 ran the learned ability's own mode 0");
    }

    @Test
    void concealToggleHidesAndArchivistUnhidingLocksItForAWhile() {
        ServerPlayer p = owner("EwigConceal", false);
        ManasSkillInstance ew = instance(p, EW);
        // The first toggle hides the owner: the flag is set and the concealment attribute rises
        // above zero.
        assertTrue(TestGame.skills(p).handleSkillToggle(TestGame.skill(EW)));
        assertTrue(ew.getOrCreateTag().getBoolean("EwigkeitConcealed"));
        assertTrue(p.getAttributeValue(TensuraAttributes.PRESENCE_CONCEALMENT) > 0);
        assertTrue(TestGame.skills(p).handleSkillToggle(TestGame.skill(EW)));
        assertFalse(ew.getOrCreateTag().getBoolean("EwigkeitConcealed"));
        assertEquals(0, p.getAttributeValue(TensuraAttributes.PRESENCE_CONCEALMENT), 0.001);
        // A third toggle straight after unhiding is refused; the assertion message names
        // suppressionCooldown as the cause.
        assertFalse(TestGame.skills(p).handleSkillToggle(TestGame.skill(EW)), "suppressionCooldown holds it off");
    }

    @Test
    void mirrorBlackHoleCrushesOverTimeAndShiftCollapsesIt() {
        ServerPlayer p = owner("EwigHole", true);
        Zombie a = zombie(p, 0, 6);
        // The first press opens the hole and starts its cooldown, and a second zombie spawned
        // afterwards is hit at once by the shifted collapse.
        press(p, EW, 1);
        assertTrue(instance(p, EW).getCoolDown(1) > 0);
        TestGame.tick(20);
        assertTrue(hurt(a), "the hole damaged the zombie within a second");
        Zombie b = zombie(p, 0, 6);
        shift(p, 1);
        assertTrue(hurt(b), "the collapse hit at once");
    }

    @Test
    void mirrorLightningNeedsAnEnemyNearbyAndStrikesIt() {
        ServerPlayer p = owner("EwigLightning", true);
        press(p, EW, 2);
        assertTrue(told(p, "No target."));
        // With no enemy in range, the cast is refused and no cooldown starts.
        assertEquals(0, instance(p, EW).getCoolDown(2));
        Zombie z = zombie(p, 3, 0);
        press(p, EW, 2);
        assertTrue(hurt(z));
        assertTrue(instance(p, EW).getCoolDown(2) > 0);
    }

    @Test
    void mirrorGolemIsSummonedAsAConstructAndShiftDetonatesIt() {
        ServerPlayer p = owner("EwigGolem", true);
        press(p, EW, 3);
        List<IronGolem> golems = around(p, IronGolem.class);
        assertEquals(1, golems.size());
        // The golem's persistent data records the owner's UUID, tying the construct to this owner.
        assertEquals(p.getUUID(), golems.get(0).getPersistentData().getUUID("EwigkeitOwner"));
        // The zombie is placed next to the golem so the detonation reaches it.
        Zombie z = zombie(golems.get(0), 2, 0);
        shift(p, 3);
        assertTrue(around(p, IronGolem.class).isEmpty(), "detonated golem removed");
        assertTrue(hurt(z));
    }

    @Test
    void mirrorCopyTakesAReserveAndShiftDismissRefundsIt() {
        ServerPlayer p = owner("EwigCopy", true);
        // Both pools are set to 5e8, 1e9 in total, so the copy's quarter of the magicules (1.25e8)
        // clears the drop of more than 1e8 asserted below.
        TensuraStorages.getExistenceFrom(p).setMagicule(5.0E8);
        TensuraStorages.getExistenceFrom(p).setAura(5.0E8);
        double before = energyOf(p);
        press(p, EW, 4);
        List<Husk> copies = around(p, Husk.class);
        assertEquals(1, copies.size());
        // EwigkeitKind 1 marks the husk as the mirror copy.
        assertEquals(1, copies.get(0).getPersistentData().getInt("EwigkeitKind"));
        assertTrue(energyOf(p) < before - 1.0E8, "a quarter of the magicules went to the copy");
        shift(p, 4);
        assertTrue(around(p, Husk.class).isEmpty());
        // Dismissing the copy clears the stored MirrorEntity id.
        assertFalse(instance(p, EW).getOrCreateTag().hasUUID("MirrorEntity"));
        // The reserve comes back, so only a cost of 1000 is gone, within a tolerance of 1.
        assertEquals(before - 1000, energyOf(p), 1, "the reserve came back, only the cost is spent");
    }

    @Test
    void mirrorFeintStunsAndWeakensNearbyEnemies() {
        ServerPlayer p = owner("EwigFeint", true);
        Zombie z = zombie(p, 3, 0);
        press(p, EW, 5);
        assertTrue(z.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS)));
        assertNotNull(z.getAttribute(TensuraAttributes.MAGIC_RESISTANCE).getModifier(
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "ewigkeit_weakened")));
        assertTrue(instance(p, EW).getCoolDown(5) > 0);
    }

    @Test
    void mirrorFinalRevealFiresAllThreeElementsAndStartsConvergence() {
        ServerPlayer p = owner("EwigFinal", true);
        Zombie z = zombie(p, 0, 5);
        // Holding for 21 ticks completes the reveal, which also brings a golem and starts
        // convergence.
        hold(p, EW, 6, 21);
        assertTrue(hurt(z));
        assertEquals(1, around(p, IronGolem.class).size(), "the golem came with the reveal");
        assertTrue(told(p, "Convergence!"), p.messages.toString());
        assertTrue(instance(p, EW).getCoolDown(6) > 0);
        // In mirror form, mode 8 reports convergence as already running.
        press(p, EW, 8);
        assertTrue(told(p, "Convergence is active"));
    }

    @Test
    void chosenKingToggleAddsAndRemovesTheEnduranceDodge() {
        ServerPlayer p = caster("ChosenKingToggle", "chosen_king");
        p.setPos(6_000_000 + p.getX(), 64, 0);
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "chosen_king_endurance");
        var dodge = p.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE);
        assertTrue(TestGame.skills(p).handleSkillToggle(TestGame.skill("chosen_king")));
        // Toggling on adds a modifier of 30.0 under this id, and toggling off removes it.
        assertEquals(30.0, dodge.getModifier(id).amount(), 0.001);
        assertTrue(TestGame.skills(p).handleSkillToggle(TestGame.skill("chosen_king")));
        assertFalse(dodge.hasModifier(id));
    }
}
