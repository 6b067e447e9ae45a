package com.github.prinevo.moreskills.handler;

import static org.junit.jupiter.api.Assertions.*;

import com.github.prinevo.moreskills.TestGame;
import com.github.prinevo.moreskills.ability.skill.shades.ronova.RonovaConfigAccess;
import com.github.prinevo.moreskills.handler.ronova.RonovaPlayerHandler;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** RonovaHandlers: RonovaDeathHandler (death, drops), RonovaPlayerHandler (login, tick), RonovaSoundHandler. */
class RonovaHandlersTest {
    private ServerPlayer holder;

    private ManasSkillInstance ronova(String name, boolean toggled) {
        holder = TestGame.player(name);
        assertTrue(TestGame.skills(holder).learnSkill(TestGame.skill("ronova")));
        ManasSkillInstance inst = TestGame.skills(holder).getSkill(TestGame.skill("ronova")).orElseThrow();
        inst.setToggled(toggled);
        return inst;
    }

    @AfterEach
    void forget() {
        if (holder != null) TestGame.skills(holder).forgetSkill(TestGame.skill("ronova"));
    }

    private static boolean soundCancelled(ServerPlayer p) {
        return NeoForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtEntity(p, Holder.direct(SoundEvents.PLAYER_HURT), SoundSource.PLAYERS, 1F, 1F)).isCanceled();
    }

    @Test
    void toggledRonovaKillCountsAndGrowsHealth() {
        ManasSkillInstance inst = ronova("RonovaKiller", true);
        CombatHandlersTest.zombie().hurt(TestGame.LEVEL.damageSources().playerAttack(holder), 1000F);
        assertEquals(1, inst.getOrCreateTag().getInt(RonovaPlayerHandler.KILLS));
        assertNotNull(holder.getAttribute(Attributes.MAX_HEALTH).getModifier(RonovaPlayerHandler.HEALTH_GROWTH));
        assertEquals(0.5, holder.getAttribute(Attributes.MAX_HEALTH).getModifier(RonovaPlayerHandler.HEALTH_GROWTH).amount(), 1e-9);
    }

    @Test
    void untoggledRonovaKillIsNotCounted() {
        ManasSkillInstance inst = ronova("RonovaIdleKiller", false);
        CombatHandlersTest.zombie().hurt(TestGame.LEVEL.damageSources().playerAttack(holder), 1000F);
        assertEquals(0, inst.getOrCreateTag().getInt(RonovaPlayerHandler.KILLS));
    }

    @Test
    void extraLifeCancelsDeathOnce() {
        ManasSkillInstance inst = ronova("RonovaLives", true);
        inst.getOrCreateTag().putInt(RonovaPlayerHandler.EXTRA_LIVES, 1);
        holder.hurt(TestGame.LEVEL.damageSources().generic(), 10000F);
        assertTrue(holder.isAlive());
        assertEquals(0, inst.getOrCreateTag().getInt(RonovaPlayerHandler.EXTRA_LIVES));
        assertEquals(holder.getMaxHealth() * 0.25F, holder.getHealth(), 0.01F);
        holder.invulnerableTime = 0;
        holder.hurt(TestGame.LEVEL.damageSources().generic(), 10000F);
        assertFalse(holder.isAlive());
    }

    @Test
    void soundsAtToggledHolderAreSilenced() {
        ManasSkillInstance inst = ronova("RonovaQuiet", true);
        assertTrue(soundCancelled(holder));
        inst.setToggled(false);
        assertFalse(soundCancelled(holder));
        assertFalse(soundCancelled(TestGame.player("RonovaLoud")));
    }

    @Test
    void tickKeepsToggledHolderSilentAndLoginClearsForce() {
        ManasSkillInstance inst = ronova("RonovaTicker", true);
        holder.setSilent(false);
        TestGame.tick(1);
        assertTrue(holder.isSilent());
        inst.getOrCreateTag().putBoolean(RonovaPlayerHandler.SPIRITUAL_FORCE_ACTIVE, true);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(holder));
        assertFalse(holder.isSilent());
        assertFalse(inst.getOrCreateTag().getBoolean(RonovaPlayerHandler.SPIRITUAL_FORCE_ACTIVE));
    }

    @Test
    void dropsDeletedOnlyWhenConfigured() {
        ronova("RonovaDrops", false);
        List<ItemEntity> drops = new ArrayList<>(List.of(new ItemEntity(TestGame.LEVEL, 0, 0, 0, new ItemStack(Items.DIAMOND))));
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(holder, TestGame.LEVEL.damageSources().generic(), drops, false));
        assertEquals(1, drops.size());
        RonovaConfigAccess.cfg().finalityBalanceDeleteDrops.set(true);
        try {
            NeoForge.EVENT_BUS.post(new LivingDropsEvent(holder, TestGame.LEVEL.damageSources().generic(), drops, false));
            assertTrue(drops.isEmpty());
        } finally {
            RonovaConfigAccess.cfg().finalityBalanceDeleteDrops.set(false);
        }
    }
}
