package com.github.prinevo.moreskills.event;

import com.github.prinevo.moreskills.ability.skill.ultimate.CaedrosGodOfConquestSkill;
import com.github.prinevo.moreskills.handler.caedros.Caedros;
import com.github.prinevo.moreskills.handler.caedros.CaedrosDamage;
import com.github.prinevo.moreskills.handler.caedros.CaedrosForms;
import com.github.prinevo.moreskills.handler.caedros.CaedrosRuntime;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.DecoratedPotBlock;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ModCaedrosHandler {
    private ModCaedrosHandler() {}

    public static void init() {
        NeoForge.EVENT_BUS.addListener(ModCaedrosHandler::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(ModCaedrosHandler::onItemToss);
        NeoForge.EVENT_BUS.addListener(ModCaedrosHandler::onServerTick);
        initRuntime();
    }

    /**
     * The listeners of 002's copy of this handler that act on the built skill: deaths and logouts
     * routed into the Caedros runtime, the damage hooks, and the halberd kept out of drops and item
     * holders. Not wired: 002's runtime tick, which serves 002's copy of the skill (Serpent form,
     * guilt kept under "PlayerPersisted") and would take the built skill's Conquest halberd away and
     * move its guilt out of the key it reads, nor the listeners for the state only that tick makes
     * (helpless players, blight and curse joins and respawns).
     */
    private static void initRuntime() {
        IEventBus bus = NeoForge.EVENT_BUS;
        // Death is handled in two passes. At HIGH priority, onDeathAttempt may cancel the death
        // for the owner (before onLivingDeath, whose own revive would charge the cost again). The
        // LOWEST listener then runs after all others and ignores cancelled
        // events, so death effects apply only to deaths that actually happen.
        bus.addListener(EventPriority.HIGH, false, LivingDeathEvent.class, ModCaedrosHandler::onDeathAttempt);
        bus.addListener(EventPriority.LOWEST, false, LivingDeathEvent.class, ModCaedrosHandler::onDeath);
        bus.addListener(ModCaedrosHandler::onHalberdToss);
        bus.addListener(EventPriority.NORMAL, false, ServerStoppedEvent.class,
                e -> CaedrosRuntime.onServerStopped());

        // The true flag makes this listener receive events that are already cancelled, so
        // CaedrosDamage still sees incoming damage that other mods blocked.
        bus.addListener(EventPriority.LOWEST, true, LivingIncomingDamageEvent.class, CaedrosDamage::onIncoming);
        bus.addListener(EventPriority.LOWEST, false, LivingDamageEvent.Pre.class, CaedrosDamage::onDamagePre);
        bus.addListener(EventPriority.LOWEST, false, LivingShieldBlockEvent.class, CaedrosDamage::onShieldBlock);

        bus.addListener(ModCaedrosHandler::onLogout);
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
    }

    private static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CaedrosGodOfConquestSkill.onPlayerDeath(player);
        }

        // Runs for every living death, including players, after the player-only hook above.
        if (event.getEntity() instanceof LivingEntity living && living.level() instanceof ServerLevel level) {
            // Kill attribution comes before construct handling; the order of these calls is kept
            // as is.
            CaedrosGodOfConquestSkill.onLivingKilledByCaedros(living, event.getSource());
            CaedrosGodOfConquestSkill.onLivingDeathConstruct(level, living);
        }
    }

    private static void onItemToss(ItemTossEvent event) {
        // Only server-side tosses are forwarded, so the skill never sees client-side item
        // entities.
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }

        ItemEntity itemEntity = event.getEntity();
        CaedrosGodOfConquestSkill.onItemToss(player, itemEntity);
    }

    /**
     * Post phase: the global skill update runs once per server tick, after the tick's work.
     */
    private static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        CaedrosGodOfConquestSkill.tickGlobal(server);
    }

    /** True for entities that store an item the player could swap a halberd into. */
    private static boolean storesItems(Entity target) {
        return target instanceof ItemFrame
                || target instanceof ArmorStand
                // An allay holds its item in hand.
                || target instanceof Allay;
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

    private static void onHalberdToss(ItemTossEvent e) {
        // The tossed stack has already left the inventory, so the halberd is put back (unless
        // Conquest's toss has already handed it back) before the toss is cancelled instead of
        // dropping it as an item entity.
        ItemStack stack = e.getEntity().getItem();
        if (Caedros.isHalberd(stack) && (e.getPlayer().getInventory().contains(stack) || e.getPlayer().getInventory().add(stack))) {
            e.setCanceled(true);
        }
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            CaedrosRuntime.onLogout(p);
            CaedrosGodOfConquestSkill.onPlayerLogout(p);
        }
    }

}
