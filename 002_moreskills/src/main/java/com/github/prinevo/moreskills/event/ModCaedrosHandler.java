/*
 * Connects the Caedros handlers to the game event bus and to the skill events. Server ticks,
 * deaths, logouts, respawns and joins are routed into the runtime, blight, curse and weapon
 * helpers. It also stops the halberd from being dropped or placed into item frames, armor stands,
 * allays or decorated pots. Players whom CaedrosCurses marks helpless have attacks, item use,
 * block and entity interaction, healing, and skill activation and toggling cancelled on the
 * server. Listener priorities are chosen so that cancellation happens early and death processing
 * happens late. init must run once to register everything.
 */
package com.github.prinevo.moreskills.event;

import com.github.prinevo.moreskills.handler.caedros.Caedros;
import com.github.prinevo.moreskills.handler.caedros.CaedrosBlight;
import com.github.prinevo.moreskills.handler.caedros.CaedrosCurses;
import com.github.prinevo.moreskills.handler.caedros.CaedrosDamage;
import com.github.prinevo.moreskills.handler.caedros.CaedrosForms;
import com.github.prinevo.moreskills.handler.caedros.CaedrosRuntime;
import com.github.prinevo.moreskills.handler.caedros.CaedrosWeapons;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.SkillEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.DecoratedPotBlock;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ModCaedrosHandler {
    private ModCaedrosHandler() {
    }

    public static void init() {
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(ModCaedrosHandler::onServerTick);
        // Death is handled in two passes. At NORMAL priority, onDeathAttempt may cancel the death
        // for the owner. The LOWEST listener then runs after all others and ignores cancelled
        // events, so death effects apply only to deaths that actually happen.
        bus.addListener(EventPriority.NORMAL, false, LivingDeathEvent.class, ModCaedrosHandler::onDeathAttempt);
        bus.addListener(EventPriority.LOWEST, false, LivingDeathEvent.class, ModCaedrosHandler::onDeath);
        bus.addListener(ModCaedrosHandler::onItemToss);
        bus.addListener(EventPriority.NORMAL, false, ServerStoppedEvent.class,
                e -> CaedrosRuntime.onServerStopped());

        // The true flag makes this listener receive events that are already cancelled, so
        // CaedrosDamage still sees incoming damage that other mods blocked.
        bus.addListener(EventPriority.LOWEST, true, LivingIncomingDamageEvent.class, CaedrosDamage::onIncoming);
        bus.addListener(EventPriority.LOWEST, false, LivingDamageEvent.Pre.class, CaedrosDamage::onDamagePre);
        bus.addListener(EventPriority.LOWEST, false, LivingShieldBlockEvent.class, CaedrosDamage::onShieldBlock);

        bus.addListener(ModCaedrosHandler::onJoin);
        bus.addListener(ModCaedrosHandler::onLogout);
        bus.addListener(ModCaedrosHandler::onRespawn);
        // When a Caedros holder closes any container, halberds that are not theirs are removed
        // from their inventory.
        bus.addListener(EventPriority.NORMAL, false, PlayerContainerEvent.Close.class, e -> {
            if (e.getEntity() instanceof ServerPlayer p && Caedros.has(p)) CaedrosForms.purgeForeignHalberds(p);
        });

        // Keep the halberd out of entities that hold items. Only the halberd itself is
        // barred: other held items keep their vanilla interactions.
        bus.addListener(EventPriority.HIGHEST, false, PlayerInteractEvent.EntityInteract.class, e -> {
            // The halberd checks cancel only when the held stack is a halberd, so other items keep
            // their normal interactions with these entities.
            if (storesItems(e.getTarget()) && Caedros.isHalberd(e.getItemStack())) e.setCanceled(true);
        });
        bus.addListener(EventPriority.HIGHEST, false, PlayerInteractEvent.EntityInteractSpecific.class, e -> {
            if (storesItems(e.getTarget()) && Caedros.isHalberd(e.getItemStack())) e.setCanceled(true);
        });
        // Keep the halberd out of decorated pots (right-click only).
        bus.addListener(EventPriority.HIGHEST, false, PlayerInteractEvent.RightClickBlock.class, e -> {
            if (Caedros.isHalberd(e.getItemStack())
                    && e.getLevel().getBlockState(e.getPos()).getBlock() instanceof DecoratedPotBlock)
                e.setCanceled(true);
        });
        // HIGHEST priority cancels these actions before other listeners can act on them;
        // cancelIfHelpless does nothing on the client or for players who are not helpless.
        bus.addListener(EventPriority.HIGHEST, false, AttackEntityEvent.class,
                e -> cancelIfHelpless(e.getEntity(), e));
        bus.addListener(EventPriority.HIGHEST, false, PlayerInteractEvent.RightClickItem.class,
                e -> cancelIfHelpless(e.getEntity(), e));
        bus.addListener(EventPriority.HIGHEST, false, PlayerInteractEvent.RightClickBlock.class,
                e -> cancelIfHelpless(e.getEntity(), e));
        bus.addListener(EventPriority.HIGHEST, false, PlayerInteractEvent.LeftClickBlock.class,
                e -> cancelIfHelpless(e.getEntity(), e));
        bus.addListener(EventPriority.HIGHEST, false, PlayerInteractEvent.EntityInteract.class,
                e -> cancelIfHelpless(e.getEntity(), e));
        bus.addListener(EventPriority.HIGHEST, false, PlayerInteractEvent.EntityInteractSpecific.class,
                e -> cancelIfHelpless(e.getEntity(), e));
        // Healing is blocked only for players; helpless non-player entities still heal.
        bus.addListener(EventPriority.HIGHEST, false, LivingHealEvent.class, e -> {
            if (e.getEntity() instanceof Player p) cancelIfHelpless(p, e);
        });

        // interruptFalse stops the skill from activating for helpless players on the server, while
        // pass lets every other case go through untouched.
        SkillEvents.ACTIVATE_SKILL.register((event, entity, hand, modifier) -> entity instanceof Player p && !p.level().isClientSide && CaedrosCurses.helpless(p) ? EventResult.interruptFalse() : EventResult.pass());
        SkillEvents.TOGGLE_SKILL.register(
                (event, entity) -> entity instanceof Player p && !p.level().isClientSide && CaedrosCurses.helpless(p) ? EventResult.interruptFalse() : EventResult.pass());
    }

    /** True for entities that store an item the player could swap a halberd into. */
    private static boolean storesItems(Entity target) {
        return target instanceof ItemFrame
                || target instanceof ArmorStand
                // An allay holds its item in hand.
                || target instanceof Allay;
    }

    private static void cancelIfHelpless(Player p, ICancellableEvent e) {
        // The null check covers events whose player may be absent. The server-side check keeps the
        // curse state query off the client.
        if (p != null && !p.level().isClientSide && CaedrosCurses.helpless(p)) e.setCanceled(true);
    }

    // ── runtime wiring ────────────────────────────────────────────────────────

    private static void onServerTick(ServerTickEvent.Post e) {
        CaedrosRuntime.tick(e.getServer());
    }

    private static void onDeathAttempt(LivingDeathEvent e) {
        // A true result from the runtime means it has taken over the death, so the event is
        // cancelled and the player survives.
        if (e.getEntity() instanceof ServerPlayer p && CaedrosRuntime.onOwnerDeathAttempt(p)) {
            e.setCanceled(true);
        }
    }

    private static void onDeath(LivingDeathEvent e) {
        if (e.isCanceled() || e.getEntity().level().isClientSide) return;
        CaedrosRuntime.onDeath(e.getEntity(), e.getSource());
    }

    private static void onItemToss(ItemTossEvent e) {
        // The tossed stack has already left the inventory, so the halberd is put back before the
        // toss is cancelled instead of dropping it as an item entity.
        if (Caedros.isHalberd(e.getEntity().getItem()) && e.getPlayer().getInventory().add(e.getEntity().getItem())) {
            e.setCanceled(true);
        }
    }

    private static void onJoin(EntityJoinLevelEvent e) {
        if (e.getLevel().isClientSide()) return;
        // A display entity that CaedrosWeapons reports as orphaned has its join cancelled, so it
        // is never added to the level and the blight and curse hooks are skipped.
        if (CaedrosWeapons.orphanDisplay(e.getEntity())) {
            e.setCanceled(true);
            return;
        }
        if (e.getEntity() instanceof LivingEntity living) {
            CaedrosBlight.onJoin(living);
            CaedrosCurses.onJoin(living);
        }
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) CaedrosRuntime.onLogout(p);
    }

    private static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        // Returning from the End is not a death, so blight and curse drain are cleared only on
        // ordinary respawns.
        if (e.isEndConquered()) return;
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        CaedrosBlight.clear(p);
        CaedrosCurses.clearDrain(p);
    }
}
