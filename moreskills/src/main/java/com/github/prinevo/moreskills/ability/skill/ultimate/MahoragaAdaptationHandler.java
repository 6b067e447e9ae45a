/*
 * Connects NeoForge damage, respawn-clone and login events to the static Mahoraga logic in
 * DivineGeneralMahoragaSkill. Each listener filters down to server players and then delegates, so
 * this class holds no game state apart from its registration flag. Incoming damage reaches the
 * defending player first. The pre-damage stage then lets one hit serve both roles: the defender's
 * reduction and the attacker's outgoing effects.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class MahoragaAdaptationHandler {
    /**
     * Makes init idempotent, so calling it more than once does not register the same four
     * listeners twice, which would run every Mahoraga reaction twice per event.
     */
    private static boolean initialized = false;

    private MahoragaAdaptationHandler() {
    }

    public static void init() {
        if (initialized) {
            return;
        }

        initialized = true;
        NeoForge.EVENT_BUS.addListener(MahoragaAdaptationHandler::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(MahoragaAdaptationHandler::onFinalDamage);
        NeoForge.EVENT_BUS.addListener(MahoragaAdaptationHandler::onClone);
        NeoForge.EVENT_BUS.addListener(MahoragaAdaptationHandler::onLogin);
    }

    /**
     * Runs on the incoming-damage stage, before the final amount is settled; only server-side
     * players who hold Mahoraga are passed on, with the raw source and amount.
     */
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (!DivineGeneralMahoragaSkill.hasMahoraga(player)) {
            return;
        }

        DivineGeneralMahoragaSkill.handleIncomingDamage(
                player,
                event.getSource(),
                event.getAmount()
        );
    }

    /**
     * A single hit can enter both branches below: the defender's reduction runs first, then the
     * attacker's stage effects and outgoing handling, each checked on its own.
     */
    public static void onFinalDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof LivingEntity target)) {
            return;
        }

        if (target instanceof ServerPlayer player
                && DivineGeneralMahoragaSkill.hasMahoraga(player)) {
            DivineGeneralMahoragaSkill.handlePostDamageReduction(
                    player,
                    event.getSource(),
                    event
            );
        }

        // Self-inflicted damage is excluded, so a Mahoraga holder hurting themselves never gets
        // outgoing effects applied to their own hit.
        if (event.getSource().getEntity() instanceof ServerPlayer attacker
                && DivineGeneralMahoragaSkill.hasMahoraga(attacker)
                && attacker != target) {
            DivineGeneralMahoragaSkill.handleOutgoingStageEffects(
                    attacker,
                    target,
                    event.getSource(),
                    event
            );

            DivineGeneralMahoragaSkill.handleOutgoingDamage(
                    attacker,
                    target,
                    event.getSource()
            );
        }
    }

    /**
     * Passes the death flag through, so the skill logic can treat a respawn differently from a
     * dimension-return clone.
     */
    public static void onClone(PlayerEvent.Clone event) {
        if (!(event.getOriginal() instanceof ServerPlayer oldPlayer)) {
            return;
        }

        if (!(event.getEntity() instanceof ServerPlayer newPlayer)) {
            return;
        }

        DivineGeneralMahoragaSkill.onClone(
                oldPlayer,
                newPlayer,
                event.isWasDeath()
        );
    }

    /**
     * Called on every login so stored Mahoraga state can be corrected before the player acts.
     */
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        DivineGeneralMahoragaSkill.sanitizeOnLogin(player);
    }
}
