/*
 * Checks how `GeneEditorMobHandler` treats a zombie that carries injected gene data. Its incoming
 * and outgoing damage are scaled, it targets whoever hits it, and it refuses Magicule Poison. A
 * named name tag, used on it through a posted `EntityInteract` event, binds that player as a
 * protected namer. `geneMob` builds each mob with 1000 health at its own x coordinate, and `near`
 * places a 1000-health player two blocks away, so every damage check reads as an exact health
 * difference.
 */
package com.github.prinevo.moreskills.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class GeneEditorMobHandlerTest {
    private static Zombie geneMob(double x) {
        Zombie zombie = EntityType.ZOMBIE.create(TestGame.LEVEL);
        zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        zombie.setHealth(1000F);
        zombie.setPos(x, 64, 0);
        TestGame.LEVEL.addFreshEntity(zombie);
        // Gene data with an empty skill list, 100 as the first numeric value and 0 for the rest.
        GeneEditorMobHandler.addInjectedData(zombie, List.of(), 100, 0, 0, 0);
        return zombie;
    }

    private static ServerPlayer near(String name, Zombie mob) {
        ServerPlayer p = TestGame.player(name);
        p.setPos(mob.getX() + 2, 64, 0);
        p.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        p.setHealth(1000F);
        return p;
    }

    @Test
    void geneMobHitsHardShrugsOffHitsAndTurnsOnItsAttacker() {
        Zombie mob = geneMob(30000);
        ServerPlayer stranger = near("GeneStranger", mob);

        float h = mob.getHealth();
        mob.hurt(TestGame.LEVEL.damageSources().playerAttack(stranger), 20F);
        // Worked: 20 damage × 0.05 = 1, so health goes from 1000 to 999.
        assertEquals(h - 1F, mob.getHealth(), 1e-3, "incoming damage x0.05");
        assertSame(stranger, mob.getTarget(), "the attacker becomes its target");
        stranger.hurt(TestGame.LEVEL.damageSources().mobAttack(mob), 2F);
        // Worked: a 2-point mob hit × 32 = 64, so the player's 1000 health drops to 936.
        assertEquals(936F, stranger.getHealth(), 1e-3, "outgoing damage x32");

        // `addEffect` returns false when the effect is refused, and the `hasEffect` check confirms
        // that nothing was applied.
        assertFalse(mob.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON), 200)));
        assertFalse(mob.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON)), "no Magicule Poison");
    }

    @Test
    void namingTheMobMakesItsPlayerAProtectedAlly() {
        Zombie mob = geneMob(30100);
        ServerPlayer namer = near("GeneNamer", mob);
        ItemStack tag = new ItemStack(Items.NAME_TAG);
        tag.set(DataComponents.CUSTOM_NAME, Component.literal("Rex"));
        namer.setItemInHand(InteractionHand.MAIN_HAND, tag);
        PlayerInteractEvent.EntityInteract use = new PlayerInteractEvent.EntityInteract(namer, InteractionHand.MAIN_HAND, mob);
        NeoForge.EVENT_BUS.post(use);
        // The handler cancels the interaction once it has set the name and stored the namer, so
        // the tag's normal use does not also run.
        assertTrue(use.isCanceled());
        assertEquals("Rex", mob.getCustomName().getString());
        // The namer's UUID is stored under this persistent-data key, and the protection checks
        // below depend on it.
        assertEquals(namer.getUUID(), mob.getPersistentData().getUUID("tensuramoreskills:gene_namer"));

        float h = namer.getHealth();
        namer.hurt(TestGame.LEVEL.damageSources().mobAttack(mob), 2F);
        // Health is compared exactly: the hit is cancelled outright, not scaled down.
        assertEquals(h, namer.getHealth(), "its hits on the namer are cancelled");
        mob.hurt(TestGame.LEVEL.damageSources().playerAttack(namer), 20F);
        assertNotSame(namer, mob.getTarget(), "the namer's hit does not turn it");
        // Posting the retarget event directly shows that the handler clears the new target when
        // that target is the namer.
        LivingChangeTargetEvent retarget = new LivingChangeTargetEvent(mob, namer);
        NeoForge.EVENT_BUS.post(retarget);
        assertNull(retarget.getNewAboutToBeSetTarget(), "nor may it pick the namer as a target");

        // A name tag with no custom name must bind no one; this is checked on a second gene mob.
        ItemStack blank = new ItemStack(Items.NAME_TAG);
        Zombie other = geneMob(30110);
        namer.setItemInHand(InteractionHand.MAIN_HAND, blank);
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(namer, InteractionHand.MAIN_HAND, other));
        assertFalse(other.getPersistentData().hasUUID("tensuramoreskills:gene_namer"), "an unnamed tag does nothing");
    }
}
