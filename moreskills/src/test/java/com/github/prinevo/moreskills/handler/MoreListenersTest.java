/*
 * Tests four listener paths against a live test game: True Authority of Greed on death, True
 * Authority of Greed on spiritual hits, the Albis Vina player post-tick, and a limbo reveal
 * payload reaching an open limbo screen. Shared helpers give each player a separate far-off spot,
 * teach skills and spawn a zombie beside a player. Tests that change config values save them first
 * and restore them in finally blocks, so other tests see the old settings. The limbo test reads
 * private screen fields by reflection because the screen exposes no getters for them.
 */
package com.github.prinevo.moreskills.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.client.screen.IWantLimboScreen;
import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;
import com.github.prinevo.moreskills.limbo.IWantLimboMenu;
import com.github.prinevo.moreskills.net.msg.IWantLimboRevealPayload;
import com.github.prinevo.moreskills.registry.entity.ModEntityTypes;
import com.github.prinevo.moreskills.world.entity.ArsWeissCloneEntity;
import dev.architectury.event.events.common.TickEvent;
import dev.architectury.networking.NetworkManager;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** Listeners the other handler tests leave out: True Authority of Greed's DEATH_FIRST and SPIRITUAL_HURT,
 *  AlbisVinaHandler's PLAYER_POST, and the limbo reveal payload on an open limbo screen. */
class MoreListenersTest {
    /**
     * Static and never reset, so every player made through player() in this class gets a distinct
     * position during the run.
     */
    private static final AtomicInteger SPOT = new AtomicInteger();
    private static final String GREED = "true_authority_of_greed";

    /** A fresh player at its own spot (x >= 9,650,000). */
    private static ServerPlayer player(String name) {
        ServerPlayer p = TestGame.player(name);
        // Each call takes the next counter value and moves 2000 blocks further along x. The first
        // player stands at x 9,650,000 and the second at 9,652,000.
        p.setPos(9_650_000.0 + SPOT.getAndIncrement() * 2000.0, 64.0, 0.0);
        return p;
    }

    /**
     * Fails the test if learnSkill returns false. It then returns the stored instance, so callers
     * can write that skill's tag directly.
     */
    private static ManasSkillInstance learn(ServerPlayer p, String skill) {
        assertTrue(TestGame.skills(p).learnSkill(TestGame.skill(skill)), "could not learn " + skill);
        return TestGame.skills(p).getSkill(TestGame.skill(skill)).orElseThrow();
    }

    private static Zombie zombie(ServerPlayer near) {
        // Placed two blocks along x from the player and added to the level, so it is a real entity
        // that can be passed as an attacker.
        Zombie z = new Zombie(EntityType.ZOMBIE, TestGame.LEVEL);
        z.setPos(near.getX() + 2, near.getY(), near.getZ());
        TestGame.LEVEL.addFreshEntity(z);
        return z;
    }

    // ---- TrueAuthorityOfGreedHandler

    @Test
    void trueGreedDeathClearsTheLionheartPenaltyAndSnapshots() {
        ServerPlayer p = player("GreedDeath");
        ManasSkillInstance greed = learn(p, GREED);
        double maxHealth = p.getMaxHealth();
        // Installs a -6 max-health modifier under the penalty id, so death can be checked for
        // removing exactly this modifier.
        AttributeHelper.addPermanentAttribute(p, Attributes.MAX_HEALTH,
                ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "true_authority_of_greed_hp_penalty"), -6, AttributeModifier.Operation.ADD_VALUE);
        // tag keeps this compound for the whole test, so the final key checks pass only if the
        // death listener removes the keys from this same compound.
        CompoundTag tag = greed.getOrCreateTag();
        tag.putDouble("GreedHpPenalty", 6);
        tag.putInt("GreedPenaltyTime", 1000);
        tag.put("LionheartSnapshot", new CompoundTag());
        // Proves the penalty is applied before death, so the later equality with the original
        // maxHealth shows it was removed.
        assertEquals(maxHealth - 6, p.getMaxHealth(), 1e-6);

        // 10000 damage makes sure the player dies, which fires the death listener.
        p.hurt(TestGame.LEVEL.damageSources().generic(), 10000F);
        assertFalse(p.isAlive());
        assertEquals(maxHealth, p.getMaxHealth(), 1e-6, "the max-health penalty is lifted");
        for (String key : List.of("GreedHpPenalty", "GreedPenaltyTime", "LionheartSnapshot")) assertFalse(tag.contains(key), key);
    }

    @Test
    void trueGreedLockedStateScalesSpiritualHitsFromOthersAndRestoresEnergy() {
        ServerPlayer p = player("GreedSpirit");
        ManasSkillInstance greed = learn(p, GREED);
        EnergyHelper.setMaxMagicule(p, 10_000);
        IExistence ex = TensuraStorages.getExistenceFrom(p);
        Zombie z = zombie(p);
        // Saved in was and restored in finally, because the config object is global.
        var multiplier = MoreSkillsConfigs.GRAND.trueAuthorityOfGreed.spiritualDamageMultiplier;
        double was = multiplier.get();
        try {
            multiplier.set(0.5);
            // Without LionheartActive the 0.5 multiplier is ignored, so the 8-point hit removes
            // all 8.
            assertEquals(8.0, spiritLoss(p, z, ex), 1e-6, "nothing locked: full spiritual damage");
            CompoundTag snapshot = new CompoundTag();
            snapshot.putDouble("MP", 5000);
            // Locked state is a snapshot holding MP 5000 plus LionheartActive true; magicule is
            // then dropped to 10, so any restore is visible.
            greed.getOrCreateTag().put("LionheartSnapshot", snapshot);
            greed.getOrCreateTag().putBoolean("LionheartActive", true);
            ex.setMagicule(10);
            // A zombie hit while locked gives 8 × 0.5 = 4, and the next assertion expects magicule
            // set back to the snapshot's 5000.
            assertEquals(4.0, spiritLoss(p, z, ex), 1e-6, "halved while Lionheart is locked");
            assertEquals(5000, ex.getMagicule(), 1e-6, "the locked magicule is restored");
            // The attacker is the target itself, so the full 8 is expected even while locked.
            assertEquals(8.0, spiritLoss(p, p, ex), 1e-6, "its own spiritual damage is not scaled");
            multiplier.set(1.0); // the default: locked or not, spiritual damage is unchanged
            // With multiplier 1.0 the locked state gives 8 × 1.0 = 8.
            assertEquals(8.0, spiritLoss(p, z, ex), 1e-6);
        } finally {
            multiplier.set(was);
        }
    }

    /** Spiritual health `target` loses to an 8-point spiritual hit from `attacker`. */
    private static double spiritLoss(ServerPlayer target, net.minecraft.world.entity.LivingEntity attacker, IExistence ex) {
        // Resets spiritual health to 1000 on each call, so the returned difference is just the
        // damage this one hit dealt after the listeners ran.
        ex.setSpiritualHealth(1000);
        TensuraDamageHelper.directSpiritualHurt(target, attacker, 8F);
        return 1000 - ex.getSpiritualHealth();
    }

    // ---- AlbisVinaHandler (PLAYER_POST)

    @Test
    void albisPlayerTickGrantsThePackageAndShattersClonesOfAPlayerWithoutTheSkill() {
        // Both package settings are read up front and written back in finally.
        var cfg = MoreSkillsConfigs.GRAND.albisVina;
        List<? extends String> granted = cfg.grantedSkillIds.get();
        boolean retry = cfg.retryPackageGrantOnToggle.get();
        ServerPlayer albis = player("AlbisPackage");
        ServerPlayer plain = player("AlbisNoSkill");
        try {
            // Narrows the package to green_thumb and turns off retries, so a re-grant on the
            // second tick would count as a failure.
            cfg.grantedSkillIds.set(List.of("tensuramoreskills:green_thumb"));
            cfg.retryPackageGrantOnToggle.set(false);
            learn(albis, "albis_vina");
            TickEvent.PLAYER_POST.invoker().tick(albis);
            assertTrue(TestGame.skills(albis).hasSkill(TestGame.skill("green_thumb")), "the package is granted");
            // After forgetting the granted skill, a second tick must not grant it again. The grant
            // is expected to happen once per player while retries are off.
            TestGame.skills(albis).forgetSkill(TestGame.skill("green_thumb"));
            TickEvent.PLAYER_POST.invoker().tick(albis);
            assertFalse(TestGame.skills(albis).hasSkill(TestGame.skill("green_thumb")), "once only without retries");

            // The clone is owned by plain, who has neither Albis Vina nor Elfaria, and is
            // registered with AlbisVinaHandler so the tick can find it.
            ArsWeissCloneEntity clone = new ArsWeissCloneEntity(ModEntityTypes.ARS_WEISS_CLONE.get(), TestGame.LEVEL);
            clone.setOwnerData(plain, -1);
            clone.setPos(plain.getX(), plain.getY(), plain.getZ() + 3);
            TestGame.LEVEL.addFreshEntity(clone);
            AlbisVinaHandler.addClone(plain.getUUID(), clone);
            // Ticking plain should remove the clone from the level and leave no clones recorded
            // under plain's UUID.
            TickEvent.PLAYER_POST.invoker().tick(plain);
            assertTrue(clone.isRemoved(), "neither Albis Vina nor Elfaria: the clone shatters");
            assertTrue(AlbisVinaHandler.getClones(plain.getUUID()).isEmpty());
        } finally {
            cfg.grantedSkillIds.set(granted);
            cfg.retryPackageGrantOnToggle.set(retry);
            TestGame.skills(albis).forgetSkill(TestGame.skill("albis_vina"));
        }
    }

    // ---- IWantLimboRevealPayload (client)

    @Test
    void limboRevealShowsTheSkillOnTheOpenLimboScreen() throws Exception {
        ServerPlayer p = player("LimboReveal");
        IWantLimboMenu menu = IWantLimboMenu.server(0, p.getInventory(), p, List.of(), -1, 3);
        IWantLimboScreen screen = new IWantLimboScreen(menu, p.getInventory(), Component.literal("limbo"));
        // The screen must be the current screen before the payload arrives, because the payload's
        // client handling targets the open limbo screen.
        Minecraft.getInstance().setScreen(screen);
        try {
            ResourceLocation skill = ResourceLocation.fromNamespaceAndPath("tensuramoreskills", "green_thumb");
            // The assertions run right after the send, so delivery to the screen is expected to
            // finish within this call. Card 2 and the skill id should land in pickedCard and
            // revealedSkill.
            NetworkManager.sendToPlayer(p, new IWantLimboRevealPayload(2, skill));
            assertEquals(skill, field(screen, "revealedSkill"));
            assertEquals(2, field(screen, "pickedCard"));
        } finally {
            // Closes the screen even when an assertion fails, so later tests don't start with it
            // open.
            Minecraft.getInstance().setScreen(null);
        }
    }

    private static Object field(IWantLimboScreen screen, String name) throws Exception {
        // getDeclaredField throws if the field is renamed, which fails the test instead of reading
        // a wrong value.
        Field f = IWantLimboScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }
}
