/*
 * Runs a chat-based two-stage target picker and a timed stat collapse, keeping all state in each
 * player's persistent NBT data. openPlayerList arms a countdown and sends clickable buttons that
 * run /tms_longinus subcommands, which lead back into selectTarget, menu, confirm and cancel.
 * selectTarget stores the chosen UUID and confirm reads it back, so a selection must come before
 * confirmation while the window is open. confirm damages the target and calls applyCollapse on
 * both players, saving their EP, magicule and aura before setting each to 1. onTick counts down
 * the UI window, re-applies the collapse every 10 game ticks, and calls restoreCollapse when the
 * collapse counter reaches zero.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate.ainz;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "tensuramoreskills")
public final class AinzLonginusResetUI {

    /**
     * The UI counts as open only when this flag is true and TAG_TICKS is above zero (see
     * isActive), so a stale flag with an expired counter is ignored.
     */
    public static final String TAG_ACTIVE = "AinzLonginusUIActive";
    /**
     * Remaining UI ticks. openPlayerList sets it to WINDOW_TICKS and onTick decrements it once per
     * player tick.
     */
    public static final String TAG_TICKS  = "AinzLonginusUITicks";
    /**
     * Written by openPlayerList, showList and selectTarget, and removed by end; no method in this
     * class reads it, so confirm works from TAG_TARGET alone.
     */
    public static final String TAG_STAGE  = "AinzLonginusUIStage";     // "LIST" or "CONFIRM"
    /**
     * Target UUID stored as a string, because confirm parses it back with UUID.fromString.
     */
    public static final String TAG_TARGET = "AinzLonginusTargetUUID";

    /**
     * 20 * 15 = 300 player ticks before onTick closes the UI on its own.
     */
    private static final int WINDOW_TICKS = 20 * 15;

    // ===== Longinus Collapse (EP/MP/Aura) =====
    public static final String TAG_COLLAPSE_ACTIVE = "AinzLonginusCollapseActive";
    /**
     * Counts down once per player tick while TAG_COLLAPSE_ACTIVE is set; restoreCollapse runs when
     * it reaches zero.
     */
    public static final String TAG_COLLAPSE_TICKS  = "AinzLonginusCollapseTicks";

    /**
     * Pre-collapse values, saved only on the first applyCollapse and removed again by
     * restoreCollapse.
     */
    public static final String TAG_OLD_EP   = "AinzLonginusOldEP";
    public static final String TAG_OLD_MP   = "AinzLonginusOldMP";
    public static final String TAG_OLD_AURA = "AinzLonginusOldAura";

    /**
     * Number of player ticks applyCollapse gives the collapse counter, both on a fresh collapse
     * and on a refresh.
     */
    private static final int COLLAPSE_RESTORE_TICKS = 300;
    /**
     * Used as a modulus of the level's game time, so every collapsed player in a level is
     * re-enforced on the same ticks.
     */
    private static final int COLLAPSE_ENFORCE_EVERY_TICKS = 10;

    private AinzLonginusResetUI() {}

    // ==========================================================
    // OPEN
    // ==========================================================

    public static void openPlayerList(ServerPlayer caster) {
        // Client-side players are ignored; the sounds and effects below need a ServerLevel.
        if (!(caster.level() instanceof ServerLevel level)) return;

        caster.getPersistentData().putBoolean(TAG_ACTIVE, true);
        caster.getPersistentData().putInt(TAG_TICKS, WINDOW_TICKS);
        caster.getPersistentData().putString(TAG_STAGE, "LIST");
        // Clears any target left from an earlier session, so confirm cannot act on it without a
        // new selection.
        caster.getPersistentData().remove(TAG_TARGET);

        AinzSpellEffects.longinusOpen(level, caster.position());
        level.playSound(null, caster.blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 1.7f, 0.75f);
        level.playSound(null, caster.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 2.2f, 0.85f);

        showList(caster);
    }

    /** Re-shows the player list. */
    public static void menu(ServerPlayer caster) {
        // Does not check isActive, so the list is re-sent even after the window has closed;
        // selectTarget and confirm do check it.
        showList(caster);
    }

    // ==========================================================
    // LIST STAGE
    // ==========================================================

    public static void showList(ServerPlayer caster) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        var server = level.getServer();
        if (server == null) return;

        // Resets the stage so the BACK button returns to the list stage; the stored target is
        // kept.
        caster.getPersistentData().putString(TAG_STAGE, "LIST");

        caster.sendSystemMessage(Component.literal("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557")
                .withStyle(ChatFormatting.DARK_RED));
        caster.sendSystemMessage(Component.literal("          LONGINUS – RESET UI")
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        caster.sendSystemMessage(Component.literal("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d")
                .withStyle(ChatFormatting.DARK_RED));

        caster.sendSystemMessage(Component.literal("Select a target. (No typing)")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal("  "))
                .append(btn(" [CANCEL] ", "/tms_longinus cancel", ChatFormatting.RED, "Close Longinus UI")));

        caster.sendSystemMessage(Component.literal(" ").withStyle(ChatFormatting.GRAY));

        // One line per online player other than the caster, matched by UUID. With no other
        // players, only the header, the spacers and the warning are sent.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.getUUID().equals(caster.getUUID())) continue;

            Component line = Component.literal("• ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.literal(p.getName().getString()).withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(" "))
                    .append(btn(" [SELECT] ", "/tms_longinus select " + p.getUUID(), ChatFormatting.GOLD, "Target: " + p.getName().getString()));

            caster.sendSystemMessage(line);
        }

        caster.sendSystemMessage(Component.literal(" ").withStyle(ChatFormatting.GRAY));
        caster.sendSystemMessage(Component.literal("WARNING: Confirming will COLLAPSE EP/MP/AURA to 1 for BOTH players for 30 minutes.")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
    }

    /** /tms_longinus select <uuid> */
    public static void selectTarget(ServerPlayer caster, UUID targetUuid) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        var server = level.getServer();
        if (server == null) return;

        // An expired or cancelled window rejects the click even though the old buttons are still
        // visible in chat.
        if (!isActive(caster)) {
            caster.sendSystemMessage(Component.literal("Longinus UI is not active.").withStyle(ChatFormatting.RED));
            return;
        }

        // Looked up again at click time because the player may have left since the list was sent;
        // in that case the list is rebuilt rather than the UI closed.
        ServerPlayer target = server.getPlayerList().getPlayer(targetUuid);
        if (target == null) {
            caster.sendSystemMessage(Component.literal("Target not found (offline).").withStyle(ChatFormatting.RED));
            showList(caster);
            return;
        }

        caster.getPersistentData().putString(TAG_STAGE, "CONFIRM");
        // Read back by confirm; a later selection simply overwrites it.
        caster.getPersistentData().putString(TAG_TARGET, targetUuid.toString());

        level.playSound(null, caster.blockPosition(), SoundEvents.UI_TOAST_IN, SoundSource.PLAYERS, 1.0f, 0.85f);

        showConfirm(caster, target);
    }

    // ==========================================================
    // CONFIRM STAGE
    // ==========================================================

    public static void showConfirm(ServerPlayer caster, ServerPlayer target) {
        // Only sends chat lines and changes no state, so it can be called again safely.
        caster.sendSystemMessage(Component.literal("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557")
                .withStyle(ChatFormatting.DARK_RED));
        caster.sendSystemMessage(Component.literal("      LONGINUS – CONFIRM RESET")
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        caster.sendSystemMessage(Component.literal("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d")
                .withStyle(ChatFormatting.DARK_RED));

        caster.sendSystemMessage(Component.literal("You selected: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(target.getName().getString()).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)));

        caster.sendSystemMessage(Component.literal(" ").withStyle(ChatFormatting.GRAY));

        caster.sendSystemMessage(Component.literal("THIS WILL:")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        caster.sendSystemMessage(Component.literal("• Deal 50% MAX HP damage to the target").withStyle(ChatFormatting.RED));
        caster.sendSystemMessage(Component.literal("• Set EP/MP/AURA to 1 for BOTH players").withStyle(ChatFormatting.RED));
        caster.sendSystemMessage(Component.literal("• Restore EP/MP/AURA after 30 minutes").withStyle(ChatFormatting.RED));
        caster.sendSystemMessage(Component.literal("• Broadcast a GLOBAL message").withStyle(ChatFormatting.RED));

        caster.sendSystemMessage(Component.literal(" ").withStyle(ChatFormatting.GRAY));
        caster.sendSystemMessage(
                btn(" [CONFIRM] ", "/tms_longinus confirm", ChatFormatting.DARK_RED, "Do it. Collapse EP/MP/Aura for 30 minutes.")
                        .copy()
                        .append(Component.literal("  "))
                        .append(btn(" [BACK] ", "/tms_longinus menu", ChatFormatting.AQUA, "Back to player list"))
                        .append(Component.literal(" "))
                        .append(btn(" [CANCEL] ", "/tms_longinus cancel", ChatFormatting.RED, "Cancel Longinus UI"))
        );
    }

    /**
     * Applies the effect in a fixed order: visual pulse, damage, collapse of both players, global
     * broadcast, sound, then end closes the UI so the same confirm button cannot fire twice.
     */
    public static void confirm(ServerPlayer caster) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        var server = level.getServer();
        if (server == null) return;

        if (!isActive(caster)) {
            caster.sendSystemMessage(Component.literal("Longinus UI is not active.").withStyle(ChatFormatting.RED));
            return;
        }

        // A missing NBT string comes back empty, which sends the caster back to the list instead
        // of failing.
        String uuidStr = caster.getPersistentData().getString(TAG_TARGET);
        if (uuidStr == null || uuidStr.isEmpty()) {
            caster.sendSystemMessage(Component.literal("No target selected.").withStyle(ChatFormatting.RED));
            showList(caster);
            return;
        }

        UUID targetUuid;
        try {
            // A malformed stored value makes fromString throw; that closes the UI rather than
            // re-listing, because the stored data cannot be used.
            targetUuid = UUID.fromString(uuidStr);
        } catch (Throwable t) {
            caster.sendSystemMessage(Component.literal("Bad target UUID.").withStyle(ChatFormatting.RED));
            end(caster);
            return;
        }

        // The target can log off between selection and confirm; that case re-lists while the
        // window stays open.
        ServerPlayer target = server.getPlayerList().getPlayer(targetUuid);
        if (target == null) {
            caster.sendSystemMessage(Component.literal("Target is offline now.").withStyle(ChatFormatting.RED));
            showList(caster);
            return;
        }

        // ===== pulse FX at confirm =====
        AinzSpellEffects.longinusConfirm(level, caster.position(), target.position());

        // 50% MAX HP (uses maxHealth, not current health)
        float dmg = target.getMaxHealth() * 0.50f;
        // Damage scales with maximum health, not current health: a target with 20 max HP takes 10
        // magic damage whatever its current HP.
        target.hurt(target.damageSources().magic(), dmg);

        // collapse EP/MP/Aura to 1 for BOTH players
        applyCollapse(caster);
        // If the caster selected their own UUID, this second call finds the collapse already
        // active and only refreshes the timer.
        applyCollapse(target);

        Component msg = Component.literal("✦✦✦ LONGINUS ACTIVATED ✦✦✦ ")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD)
                .append(Component.literal(caster.getName().getString()).withStyle(ChatFormatting.RED))
                .append(Component.literal(" has COLLAPSED reality with ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(target.getName().getString()).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
                .append(Component.literal("...").withStyle(ChatFormatting.GRAY));

        // Sent to every online player, not just the two involved.
        server.getPlayerList().broadcastSystemMessage(msg, false);

        level.playSound(null, caster.blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 3.0f, 0.7f);

        end(caster);
    }

    /**
     * Closes the UI even if it had already timed out; end is harmless to repeat.
     */
    public static void cancel(ServerPlayer caster) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        end(caster);
        level.playSound(null, caster.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.9f, 1.2f);
        caster.sendSystemMessage(Component.literal("Longinus cancelled.").withStyle(ChatFormatting.GRAY));
    }

    // ==========================================================
    // Internals
    // ==========================================================

    private static boolean isActive(ServerPlayer p) {
        // Both conditions are needed: end sets the flag false, while onTick only drives the
        // counter to zero.
        return p.getPersistentData().getBoolean(TAG_ACTIVE) && p.getPersistentData().getInt(TAG_TICKS) > 0;
    }

    /**
     * Writes false and 0 rather than removing the flag and counter, so onTick sees t == 0 and does
     * nothing on later ticks. Collapse state is untouched.
     */
    private static void end(ServerPlayer p) {
        p.getPersistentData().putBoolean(TAG_ACTIVE, false);
        p.getPersistentData().putInt(TAG_TICKS, 0);
        p.getPersistentData().remove(TAG_STAGE);
        p.getPersistentData().remove(TAG_TARGET);
    }

    /**
     * Saves the current EP, magicule and aura into NBT, sets each to 1, then starts the restore
     * counter.
     */
    private static void applyCollapse(ServerPlayer p) {
        // If already active, just refresh the timer (doesn't overwrite the original values)
        if (p.getPersistentData().getBoolean(TAG_COLLAPSE_ACTIVE)) {
            // Refreshing only the counter keeps the first saved values, so a second collapse
            // cannot record 1 as the value to restore.
            p.getPersistentData().putInt(TAG_COLLAPSE_TICKS, COLLAPSE_RESTORE_TICKS);
            return;
        }

        // Store old values once
        double oldEP = EnergyHelper.getBaseMaxEP(p);
        p.getPersistentData().putDouble(TAG_OLD_EP, oldEP);

        // The magicule change goes through the existence storage and is marked dirty after each
        // change, here as in restoreCollapse and enforceCollapse.
        IExistence cap = TensuraStorages.getExistenceFrom(p);
        double oldMp = cap.getMagicule();
        p.getPersistentData().putDouble(TAG_OLD_MP, oldMp);

        double oldAura = getCurrentAuraValue(p);
        p.getPersistentData().putDouble(TAG_OLD_AURA, oldAura);

        // Set to 1
        EnergyHelper.setBaseMaxEP(p, 1.0);

        cap.setMagicule(1.0);
        cap.markDirty();

        // Aura is stored as the base value of the MAX_AURA attribute, not as a separate resource.
        setCurrentAuraValue(p, 1.0);

        // Start restore timer
        p.getPersistentData().putBoolean(TAG_COLLAPSE_ACTIVE, true);
        p.getPersistentData().putInt(TAG_COLLAPSE_TICKS, COLLAPSE_RESTORE_TICKS);

        p.sendSystemMessage(Component.literal("Longinus collapse: EP/MP/Aura set to 1 for 30 minutes.")
                .withStyle(ChatFormatting.DARK_RED));
    }

    private static void restoreCollapse(ServerPlayer p) {
        // Without the active flag there are no trusted saved values, so nothing is restored.
        if (!p.getPersistentData().getBoolean(TAG_COLLAPSE_ACTIVE)) return;

        // A missing key reads as 0.0, which the Math.max calls below raise to 1.0, so a player
        // whose saved data was lost stays at 1 instead of going to 0.
        double oldEP   = p.getPersistentData().getDouble(TAG_OLD_EP);
        double oldMP   = p.getPersistentData().getDouble(TAG_OLD_MP);
        double oldAura = p.getPersistentData().getDouble(TAG_OLD_AURA);

        EnergyHelper.setBaseMaxEP(p, Math.max(1.0, oldEP));

        IExistence cap = TensuraStorages.getExistenceFrom(p);
        cap.setMagicule(Math.max(1.0, oldMP));
        cap.markDirty();

        setCurrentAuraValue(p, Math.max(1.0, oldAura));

        // clear state
        p.getPersistentData().putBoolean(TAG_COLLAPSE_ACTIVE, false);
        p.getPersistentData().putInt(TAG_COLLAPSE_TICKS, 0);
        p.getPersistentData().remove(TAG_OLD_EP);
        p.getPersistentData().remove(TAG_OLD_MP);
        p.getPersistentData().remove(TAG_OLD_AURA);
    }

    /**
     * Re-applies the collapsed values, so any increase since the last pass is overwritten within
     * 10 game ticks.
     */
    private static void enforceCollapse(ServerPlayer p) {
        EnergyHelper.setBaseMaxEP(p, 1.0);

        IExistence cap = TensuraStorages.getExistenceFrom(p);
        cap.setMagicule(1.0);
        cap.markDirty();

        setCurrentAuraValue(p, 1.0);
    }

    // ==========================================================
    // Aura helpers
    // ==========================================================

    private static double getCurrentAuraValue(ServerPlayer p) {
        AttributeInstance aura = p.getAttribute(TensuraAttributes.MAX_AURA);
        // Players without the attribute report 1.0, so restoring them later writes nothing
        // harmful.
        return aura != null ? aura.getBaseValue() : 1.0;
    }

    private static void setCurrentAuraValue(ServerPlayer p, double value) {
        AttributeInstance aura = p.getAttribute(TensuraAttributes.MAX_AURA);
        // Values below 1 are raised to 1, and a player without the attribute is left unchanged.
        if (aura != null) aura.setBaseValue(Math.max(1.0, value));
    }

    // ==========================================================
    // Helpers
    // ==========================================================

    private static void runResetCommandAsOp(ServerPlayer caster, String cmdNoSlash) {
        MinecraftServer server = caster.getServer();
        if (server == null) return;

        CommandSourceStack src = caster.createCommandSourceStack()
                .withSuppressedOutput()
                .withPermission(4);

        server.getCommands().performPrefixedCommand(src, cmdNoSlash);
    }

    /**
     * The label becomes a bold clickable chat element: clicking makes the client run cmd as that
     * player, and hovering shows the grey hover text.
     */
    private static Component btn(String label, String cmd, ChatFormatting color, String hover) {
        return Component.literal(label).withStyle(style -> style
                .withColor(color)
                .withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.literal(hover).withStyle(ChatFormatting.GRAY)))
        );
    }

    // ==========================================================
    // Tick timer + collapse restore timer
    // ==========================================================

    @SubscribeEvent
    public static void onTick(EntityTickEvent.Pre event) {
        // Fires for every entity tick; only server-side players carry this state.
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!(p.level() instanceof ServerLevel level)) return;

        int t = p.getPersistentData().getInt(TAG_TICKS);
        // At t = 1 this tick decrements to 0 and closes the UI once; afterwards t stays 0 and this
        // branch is skipped.
        if (t > 0) {
            t--;
            p.getPersistentData().putInt(TAG_TICKS, t);
            if (t <= 0) {
                end(p);
                level.playSound(null, p.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.9f, 1.2f);
                p.sendSystemMessage(Component.literal("Longinus timed out.").withStyle(ChatFormatting.GRAY));
            }
        }

        // keep stats at 1 while collapse active
        if (p.getPersistentData().getBoolean(TAG_COLLAPSE_ACTIVE)) {
            // The check uses the shared game time, so the first enforcement can land anywhere from
            // 0 to 9 ticks after the collapse starts.
            if ((level.getGameTime() % COLLAPSE_ENFORCE_EVERY_TICKS) == 0) {
                enforceCollapse(p);
            }

            int ct = p.getPersistentData().getInt(TAG_COLLAPSE_TICKS);
            if (ct > 0) {
                ct--;
                p.getPersistentData().putInt(TAG_COLLAPSE_TICKS, ct);

                // The counter reaches zero only once, so the restore message and sound are sent a
                // single time.
                if (ct <= 0) {
                    restoreCollapse(p);
                    p.sendSystemMessage(Component.literal("Longinus collapse ended. EP/MP/Aura restored.")
                            .withStyle(ChatFormatting.GRAY));
                    level.playSound(null, p.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.8f, 1.4f);
                }
            } else {
                // safety fallback
                restoreCollapse(p);
            }
        }
    }
}
