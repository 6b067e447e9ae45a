/*
 * Handles everything tied to Caedros's two forms, stored on the skill instance as 1 (FANG) and 2
 * (SERPENT). The form key and the tick both go through switchForm. switchForm resets the other
 * form's move state, gives or removes the halberd, plays sounds, particles and effect packets
 * unless silent, then sanitises slot modes and notifies the aspects. While toggled in SERPENT,
 * tick re-runs ensureHalberd every tick so the halberd stays selected. The removal helpers strip
 * halberds from the inventory, the cursor and foreign container slots. onDropKey decides whether
 * the drop key becomes Instinct, a SERPENT dash or an ordinary drop.
 */
package com.github.prinevo.moreskills.handler.caedros;

import com.github.prinevo.moreskills.configs.MoreSkillsConfigs;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.particle.TensuraParticleType;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The two forms — FANG (1) and SERPENT (2) — and everything that changes when
 * Caedros switches between them: the halberd kept in hand in SERPENT, the form
 * effects, and the drop key (Q) routing.
 */
public final class CaedrosForms {

    /**
     * The form key: sneaking opens the reconstruct menu; otherwise, while Caedros
     * is toggled, it switches between FANG and SERPENT and starts the cooldown.
     */
    public static void pressFangSerpent(ServerPlayer player, ManasSkillInstance instance,
                                        ServerLevel level) {
        // Sneaking is checked before the toggle, so the reconstruct menu opens even while Caedros
        // is off.
        if (player.isShiftKeyDown()) {
            CaedrosGuilt.openReconstructMenu(player);
            return;
        }
        if (!instance.isToggled()) {
            player.displayClientMessage(
                Component.literal("Caedros must be toggled to change form")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // Any stored form other than 1 flips to 1, so an unexpected value lands on FANG.
        int next = (Caedros.form(instance) == 1) ? 2 : 1;
        switchForm(player, instance, next, false);
        // Cooldown and mastery come only from a real key press, not from the forced fall-back in
        // tick.
        instance.setCoolDown(Caedros.cfg().formSwitchCooldownSeconds.get(), 0);
        instance.addMasteryPoint(player);
    }

    // =====================================================================
    // Form switching.
    // =====================================================================

    public static void switchForm(ServerPlayer player, ManasSkillInstance instance,
                                  int target, boolean silent) {
        int from = Caedros.form(instance);
        // Switching to the current form is a no-op: no reset, sounds or effects.
        if (from == target) {
            return;
        }
        ServerLevel level = player.serverLevel();
        Caedros.setFormTag(instance, target);
        CaedrosState state = Caedros.state(player);
        state.chainMode = -1;

        // Reset the other form's moves, and set up this one's.
        if (target == 2) {
            // Entering SERPENT clears FANG's move state and then puts the halberd in hand.
            CaedrosFangMoves.reset(player, state);
            ensureHalberd(player, state);
            if (!silent) {
                Caedros.sound(level, player.position(), SoundEvents.END_PORTAL_SPAWN, 1.6f, 0.45f);
                Caedros.sound(level, player.position(), SoundEvents.WITHER_SPAWN, 0.7f, 0.6f);
                Caedros.sound(level, player.position(), SoundEvents.TRIDENT_THUNDER, 1.6f, 0.5f);
                Caedros.soundLater(level, player.position(), SoundEvents.ARMOR_EQUIP_NETHERITE,
                    1.6f, 0.5f, 6);
            }
        } else {
            CaedrosSerpentMoves.reset(player, state);
            // Leaving SERPENT removes every halberd and forgets the remembered slot, so a later
            // ensureHalberd can't trust a stale index.
            removeHalberds(player);
            state.halberdSlot = -1;
            if (!silent) {
                Caedros.sound(level, player.position(), SoundEvents.SILVERFISH_HURT, 1.5f, 0.45f);
                Caedros.sound(level, player.position(), SoundEvents.WARDEN_HEARTBEAT, 1.6f, 0.6f);
                Caedros.sound(level, player.position(), SoundEvents.LIGHTNING_BOLT_IMPACT, 1.4f, 0.5f);
                Caedros.soundLater(level, player.position(), SoundEvents.RESPAWN_ANCHOR_DEPLETE,
                    1.2f, 0.5f, 5);
            }
        }
        if (!silent) {
            Caedros.sound(level, player.position(), SoundEvents.DRAGON_FIREBALL_EXPLODE, 1.0f, 0.55f);
            level.sendParticles((TensuraParticleType) TensuraParticleTypes.BLACK_LIGHTNING_EFFECT.get(),
                player.getX(), player.getY() + 1.0, player.getZ(), 30, 0.9, 0.9, 0.9, 0.01);
            level.sendParticles((TensuraParticleType) TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get(),
                player.getX(), player.getY() + 1.0, player.getZ(), 20, 0.5, 0.7, 0.5, 0.0);
        }
        Vec3 centre = player.position().add(0.0, player.getBbHeight() * 0.5, 0.0);
        if (!silent) {
            CaedrosFx.send(level, centre,
                CaedrosFx.fx(CaedrosFx.FORM_SWITCH, player, 0, centre, centre, 6.0f, 30, target,
                Caedros.seed(level)),
                CaedrosFx.fx(CaedrosFx.AURA, player, 0, centre, centre, 1.2f, 30, target, 0));
        }
        // FANG sends a cacophony entry with zero radius and life to the owner only, while SERPENT
        // broadcasts the untouchable effect to nearby players.
        if (target != 2) {
            CaedrosFx.sendTo(player, CaedrosFx.fx(
                CaedrosFx.CACOPHONY, player, 0, centre, centre, 0.0f, 0, 0, 0));
        } else {
            CaedrosFx.send(level, centre, CaedrosFx.fx(
                CaedrosFx.UNTOUCHABLE, player, 0, centre, centre, 0, 0, 0, 0));
        }
        // slot modes valid in one form may not be valid in the other
        Caedros.sanitizeSlotModes(player, target);
        CaedrosAspects.onFormChanged(player, target);
        if (!silent) {
            player.displayClientMessage(Component.literal(
                target == 2 ? "SERPENT" : "FANG")
                    .withStyle(target == 2 ? ChatFormatting.GOLD : ChatFormatting.DARK_RED,
                        ChatFormatting.BOLD), true);
        }
    }

    // =====================================================================
    // Tick.
    // =====================================================================

    public static void tick(ServerPlayer player, ManasSkillInstance instance,
                            ServerLevel level, long time) {
        int form = Caedros.form(instance);
        if (!instance.isToggled()) {
            // OFF: fall back from SERPENT to FANG.
            if (form == 2) {
                // A forced fall-back to FANG when the skill is toggled off; unlike
                // pressFangSerpent it sets no cooldown and gives no mastery.
                switchForm(player, instance, 1, true);
            }
            return;
        }
        CaedrosState state = Caedros.state(player);
        // Aura pulse once a second.
        if (time % 20L == 0L) {
            Vec3 p = player.position();
            CaedrosFx.send(level, p, CaedrosFx.fx(CaedrosFx.AURA, player, 0, p, p, 1.2f, 30, form, 0));
        }
        // FANG stops here; only SERPENT keeps a halberd and runs the cacophony.
        if (form != 2) {
            return;
        }
        // SERPENT keeps the halberd in hand, re-checked every tick.
        if (Caedros.cfg().halberdLock.get()) {
            ensureHalberd(player, state);
        }
        // Cacophony: a private overlay pulse plus an ambient sound at a fixed
        // and a random interval.
        if (Caedros.cfg().cacophonyEnabled.get()) {
            if (time % 20L == 0L) {
                Vec3 safe = player.position();
                CaedrosFx.sendTo(player, CaedrosFx.fx(
                    CaedrosFx.CACOPHONY, player, 0, safe, safe, 1.0f, 30, 0, 0));
            }
            // One sound every 160 ticks, plus a 1-in-400 chance on every tick, which adds one more
            // on average every 400 ticks (20 seconds).
            if (time % 160L == 0L || player.getRandom().nextInt(400) == 0) {
                player.playNotifySound(SoundEvents.AMBIENT_SOUL_SAND_VALLEY_ADDITIONS.value(),
                    SoundSource.AMBIENT, 0.55f, 0.5f + player.getRandom().nextFloat() * 0.4f);
            }
        }
    }

    /**
     * Keep exactly one halberd in the hotbar and selected: prefer the selected
     * slot, then the remembered slot, otherwise place a new one in the selected
     * slot and move the displaced item into the inventory (or drop it).
     */
    public static void ensureHalberd(ServerPlayer player, CaedrosState state) {
        // While a halberd is on the cursor, for example being dragged in a menu, nothing is
        // touched, so no second halberd is created mid-drag.
        if (Caedros.isHalberd(player.containerMenu.getCarried())) {
            return;
        }
        Inventory inventory = player.getInventory();
        int selected = inventory.selected;
        // The selected slot already holds one: remember that slot and delete any duplicates
        // elsewhere.
        if (Caedros.isHalberd(inventory.getSelected())) {
            state.halberdSlot = selected;
            removeHalberds(player, selected);
            return;
        }
        int slot = state.halberdSlot;
        // The remembered slot is trusted only if it lies in the hotbar and still holds a halberd.
        // In that case the selection moves there and the client is told through the carried-item
        // packet.
        if (slot >= 0 && slot < Inventory.getSelectionSize() && Caedros.isHalberd(inventory.getItem(slot))) {
            inventory.selected = slot;
            player.connection.send(new ClientboundSetCarriedItemPacket(slot));
            removeHalberds(player, slot);
            return;
        }
        // No usable halberd is found: all others are deleted first, so creating one keeps exactly
        // one in the inventory.
        removeHalberds(player, -1);
        // The displaced item is read before the slot is overwritten; if inventory.add reports it
        // didn't fit, it is dropped at the player.
        ItemStack displaced = inventory.getSelected();
        inventory.setItem(selected, Caedros.newHalberd());
        state.halberdSlot = selected;
        if (!displaced.isEmpty() && !inventory.add(displaced)) {
            player.drop(displaced, false);
        }
        // Syncs the slot edits of this last path to the client.
        player.containerMenu.broadcastChanges();
    }

    /** Remove every halberd from the inventory, open container slots and the cursor. */
    public static void removeHalberds(ServerPlayer player) {
        // keepSlot -1 matches no index, so every inventory slot is cleared.
        removeHalberds(player, -1);
        purgeForeignHalberds(player);
        if (Caedros.isHalberd(player.containerMenu.getCarried())) {
            player.containerMenu.setCarried(ItemStack.EMPTY);
        }
        player.containerMenu.broadcastChanges();
    }

    /** Remove halberds from slots of the open menu that don't belong to the player's inventory. */
    public static void purgeForeignHalberds(ServerPlayer player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == null) {
            return;
        }
        boolean changed = false;
        for (Slot slot : menu.slots) {
            // Slots backed by the player's own inventory are skipped; the private overload already
            // handles those.
            if (slot.container == player.getInventory() || !Caedros.isHalberd(slot.getItem())) {
                continue;
            }
            slot.set(ItemStack.EMPTY);
            changed = true;
        }
        if (changed) {
            menu.broadcastChanges();
        }
    }

    /** Remove all halberds if any is found on the cursor or in the inventory. */
    public static void removeStrayHalberds(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        boolean found = Caedros.isHalberd(player.containerMenu.getCarried());
        // The scan only reads slots and stops at the first halberd it finds.
        for (int i = 0; i < inventory.getContainerSize() && !found; i++) {
            found = Caedros.isHalberd(inventory.getItem(i));
        }
        if (found) {
            removeHalberds(player);
        }
    }

    /**
     * Clears halberds from every inventory slot except keepSlot. It sends no sync itself, so
     * callers that need one must broadcast.
     */
    private static void removeHalberds(ServerPlayer player, int keepSlot) {
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (i != keepSlot && Caedros.isHalberd(inventory.getItem(i))) {
                inventory.setItem(i, ItemStack.EMPTY);
            }
        }
    }

    // =====================================================================
    // Key routing.
    // =====================================================================

    /** Handle the drop key (Q). @return true if consumed. */
    public static boolean onDropKey(ServerPlayer player) {
        ManasSkillInstance instance = Caedros.instance(player);
        // Without a Caedros instance the key is never consumed.
        if (instance == null) {
            return false;
        }
        if (!instance.isToggled()) {
            // OFF: with an empty hand the key triggers Instinct; otherwise it is a normal drop.
            if (player.getMainHandItem().isEmpty() && !CaedrosCurses.helpless(player)) {
                CaedrosFangMoves.instinct(player, instance);
                return true;
            }
            return false;
        }
        if (CaedrosCurses.helpless(player)) {
            // A helpless, toggled owner has the key swallowed with no action. The full menu is
            // resent so the client's view matches the server.
            player.containerMenu.sendAllDataToRemote();
            return true;
        }
        int form = Caedros.form(instance);
        if (form == 1) {
            // FANG: Instinct with an empty hand.
            if (!player.getMainHandItem().isEmpty()) {
                return false;
            }
            CaedrosFangMoves.instinct(player, instance);
            return true;
        }
        // SERPENT: dash with an empty hand or the halberd.
        ItemStack main = player.getMainHandItem();
        // Any other held item falls through to an ordinary drop.
        if (!main.isEmpty() && !Caedros.isHalberd(main)) {
            return false;
        }
        dash(player);
        // The key counts as consumed even when the dash is still cooling down; the resend keeps
        // the client's inventory in step.
        player.containerMenu.sendAllDataToRemote();
        return true;
    }

    /** SERPENT: a short dash along the look direction with a slash and knockback. */
    private static void dash(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        CaedrosState state = Caedros.state(player);
        long now = level.getGameTime();
        // dashReadyAt holds the game time when the next dash is allowed; earlier calls do nothing
        // at all.
        if (now < state.dashReadyAt) {
            return;
        }
        state.dashReadyAt = now + Caedros.cfg().dashCooldownTicks.get();
        Vec3 dir = player.getLookAngle().normalize();
        double dashSpeed = Caedros.cfg().dashSpeed.get();
        // A small lift is added on top of the look direction: 0.2 on the ground, 0.05 in the air.
        Vec3 velocity = dir.scale(dashSpeed).add(0, player.onGround() ? 0.2 : 0.05, 0);
        player.setDeltaMovement(velocity);
        player.hurtMarked = true;
        // Resetting fallDistance keeps the dash from adding to fall damage.
        player.fallDistance = 0.0f;
        MoreSkillsConfigs.CaedrosGodOfConquest cfg = Caedros.cfg();
        Vec3 start = player.position().add(0, 1.0, 0);
        // The slash runs from chest height to four times dashSpeed ahead; for example, dashSpeed
        // 1.5 gives a 6-block segment.
        Vec3 end = start.add(dir.scale(dashSpeed * 4.0));
        double slashRadius = cfg.dashSlashRadius.get();
        double length = end.distanceTo(start);
        // The search sphere around the midpoint covers half the segment, plus the slash radius,
        // plus a one-block margin. For example, length 6 and radius 2 give 6. The segment test
        // below then does the exact filtering.
        for (LivingEntity e : Caedros.around(player, start.lerp(end, 0.5), length * 0.5 + slashRadius + 1.0)) {
            Vec3 ct = Caedros.center(e);
            // The allowed distance is widened by half the entity's width, so large mobs are hit
            // when their edge is within reach.
            if (Caedros.segmentDistance(ct, start, end) > slashRadius + e.getBbWidth() * 0.5) {
                continue;
            }
            CaedrosDamage.hit(player, e, cfg.dashDamage.get(), CaedrosDamage.GENERIC, cfg.blightPerHit.get());
            if (e.isAlive()) {
                // Knockback is pushed out from the segment midpoint and applies only to survivors.
                CaedrosDamage.knock(e, start.lerp(end, 0.5), 1.2, 0.35);
            }
        }
        CaedrosFx.send(level, start, CaedrosFx.fx(CaedrosFx.INSTINCT, player, 0, start, end, (float) slashRadius, 14, 1, Caedros.seed(level)));
        CaedrosFx.pose(player, CaedrosFx.POSE_Q_DASH, 10, 0);
        Caedros.sound(level, player.position(), SoundEvents.PLAYER_ATTACK_SWEEP, 1.4f, 0.6f);
        Caedros.sound(level, player.position(), SoundEvents.BREEZE_JUMP, 1.0f, 0.6f);
        Caedros.sound(level, player.position(), SoundEvents.BREEZE_WIND_CHARGE_BURST, 1.0f, 0.8f);
    }

    private CaedrosForms() {}
}
