package com.github.prinevo.moreskills.ability.skill.ultimate.ainz;

import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;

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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tensuramoreskills", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AinzLonginusResetUI {

    public static final String TAG_ACTIVE = "AinzLonginusUIActive";
    public static final String TAG_TICKS  = "AinzLonginusUITicks";
    /**
     * Holds "LIST" or "CONFIRM" while the UI is open. It is removed when the UI ends.
     */
    public static final String TAG_STAGE  = "AinzLonginusUIStage";     // "LIST" or "CONFIRM"
    public static final String TAG_TARGET = "AinzLonginusTargetUUID";

    /**
     * The UI window length is 20 × 15 = 300 ticks.
     */
    private static final int WINDOW_TICKS = 20 * 15;

    // ===== Longinus Collapse (EP/MP/Aura) =====
    public static final String TAG_COLLAPSE_ACTIVE = "AinzLonginusCollapseActive";
    public static final String TAG_COLLAPSE_TICKS  = "AinzLonginusCollapseTicks";

    public static final String TAG_OLD_EP   = "AinzLonginusOldEP";
    public static final String TAG_OLD_MP   = "AinzLonginusOldMP";
    public static final String TAG_OLD_AURA = "AinzLonginusOldAura";

    /**
     * The collapse countdown length is 300 ticks, decremented once per player tick.
     */
    private static final int COLLAPSE_RESTORE_TICKS = 300;
    /**
     * The interval, in level game ticks, between forced resets to 1.
     */
    private static final int COLLAPSE_ENFORCE_EVERY_TICKS = 10;

    private AinzLonginusResetUI() {}

    // ==========================================================
    // OPEN
    // ==========================================================

    public static void openPlayerList(ServerPlayer caster) {
        // The UI only runs server side. The level check also gives the level for effects and
        // sounds.
        if (!(caster.f_19853_ instanceof ServerLevel level)) return;

        // Opening always resets the window to 300 ticks, the LIST stage and no target, so a
        // previous selection cannot carry into a new confirm.
        caster.getPersistentData().m_128379_(TAG_ACTIVE, true);
        caster.getPersistentData().m_128405_(TAG_TICKS, WINDOW_TICKS);
        caster.getPersistentData().m_128359_(TAG_STAGE, "LIST");
        caster.getPersistentData().m_128473_(TAG_TARGET);

        AinzSpellEffects.longinusOpen(level, caster.m_20182_());
        level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11860_, SoundSource.PLAYERS, 1.7f, 0.75f);
        level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 2.2f, 0.85f);

        showList(caster);
    }

    /** Re-shows the player list. */
    public static void menu(ServerPlayer caster) {
        showList(caster);
    }

    // ==========================================================
    // LIST STAGE
    // ==========================================================

    public static void showList(ServerPlayer caster) {
        if (!(caster.f_19853_ instanceof ServerLevel level)) return;
        var server = level.m_7654_();
        if (server == null) return;

        caster.getPersistentData().m_128359_(TAG_STAGE, "LIST");

        caster.m_213846_(Component.m_237113_("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557")
                .m_130940_(ChatFormatting.DARK_RED));
        caster.m_213846_(Component.m_237113_("          LONGINUS – RESET UI")
                .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD));
        caster.m_213846_(Component.m_237113_("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d")
                .m_130940_(ChatFormatting.DARK_RED));

        caster.m_213846_(Component.m_237113_("Select a target. (No typing)")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_("  "))
                .m_7220_(btn(" [CANCEL] ", "/tms_longinus cancel", ChatFormatting.RED, "Close Longinus UI")));

        caster.m_213846_(Component.m_237113_(" ").m_130940_(ChatFormatting.GRAY));

        // Every online player except the caster is listed. Each button runs the select command
        // with that player's UUID, so selection needs no typing.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // Players are compared by UUID, so the caster is never offered as their own target.
            if (p.m_20148_().equals(caster.m_20148_())) continue;

            Component line = Component.m_237113_("• ").m_130940_(ChatFormatting.DARK_GRAY)
                    .m_7220_(Component.m_237113_(p.m_7755_().getString()).m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_(" "))
                    .m_7220_(btn(" [SELECT] ", "/tms_longinus select " + p.m_20148_(), ChatFormatting.GOLD, "Target: " + p.m_7755_().getString()));

            caster.m_213846_(line);
        }

        caster.m_213846_(Component.m_237113_(" ").m_130940_(ChatFormatting.GRAY));
        caster.m_213846_(Component.m_237113_("WARNING: Confirming will COLLAPSE EP/MP/AURA to 1 for BOTH players for 30 minutes.")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
    }

    /** /tms_longinus select <uuid> */
    public static void selectTarget(ServerPlayer caster, UUID targetUuid) {
        if (!(caster.f_19853_ instanceof ServerLevel level)) return;
        var server = level.m_7654_();
        if (server == null) return;

        if (!isActive(caster)) {
            caster.m_213846_(Component.m_237113_("Longinus UI is not active.").m_130940_(ChatFormatting.RED));
            return;
        }

        // The target is looked up again by UUID, because the player may have left since the list
        // was shown.
        ServerPlayer target = server.m_6846_().m_11259_(targetUuid);
        if (target == null) {
            caster.m_213846_(Component.m_237113_("Target not found (offline).").m_130940_(ChatFormatting.RED));
            showList(caster);
            return;
        }

        caster.getPersistentData().m_128359_(TAG_STAGE, "CONFIRM");
        // The target is stored as a UUID string in persistent data. Confirm parses it back and
        // looks the player up again.
        caster.getPersistentData().m_128359_(TAG_TARGET, targetUuid.toString());

        level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12497_, SoundSource.PLAYERS, 1.0f, 0.85f);

        showConfirm(caster, target);
    }

    // ==========================================================
    // CONFIRM STAGE
    // ==========================================================

    public static void showConfirm(ServerPlayer caster, ServerPlayer target) {
        caster.m_213846_(Component.m_237113_("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557")
                .m_130940_(ChatFormatting.DARK_RED));
        caster.m_213846_(Component.m_237113_("      LONGINUS – CONFIRM RESET")
                .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD));
        caster.m_213846_(Component.m_237113_("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d")
                .m_130940_(ChatFormatting.DARK_RED));

        caster.m_213846_(Component.m_237113_("You selected: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(target.m_7755_().getString()).m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD)));

        caster.m_213846_(Component.m_237113_(" ").m_130940_(ChatFormatting.GRAY));

        caster.m_213846_(Component.m_237113_("THIS WILL:")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        caster.m_213846_(Component.m_237113_("• Deal 50% MAX HP damage to the target").m_130940_(ChatFormatting.RED));
        caster.m_213846_(Component.m_237113_("• Set EP/MP/AURA to 1 for BOTH players").m_130940_(ChatFormatting.RED));
        caster.m_213846_(Component.m_237113_("• Restore EP/MP/AURA after 30 minutes").m_130940_(ChatFormatting.RED));
        caster.m_213846_(Component.m_237113_("• Broadcast a GLOBAL message").m_130940_(ChatFormatting.RED));

        caster.m_213846_(Component.m_237113_(" ").m_130940_(ChatFormatting.GRAY));
        caster.m_213846_(
                btn(" [CONFIRM] ", "/tms_longinus confirm", ChatFormatting.DARK_RED, "Do it. Collapse EP/MP/Aura for 30 minutes.")
                        .m_6881_()
                        .m_7220_(Component.m_237113_("  "))
                        .m_7220_(btn(" [BACK] ", "/tms_longinus menu", ChatFormatting.AQUA, "Back to player list"))
                        .m_7220_(Component.m_237113_(" "))
                        .m_7220_(btn(" [CANCEL] ", "/tms_longinus cancel", ChatFormatting.RED, "Cancel Longinus UI"))
        );
    }

    public static void confirm(ServerPlayer caster) {
        if (!(caster.f_19853_ instanceof ServerLevel level)) return;
        var server = level.m_7654_();
        if (server == null) return;

        if (!isActive(caster)) {
            caster.m_213846_(Component.m_237113_("Longinus UI is not active.").m_130940_(ChatFormatting.RED));
            return;
        }

        // A missing tag reads as an empty string, which is handled here the same as no selection.
        String uuidStr = caster.getPersistentData().m_128461_(TAG_TARGET);
        if (uuidStr == null || uuidStr.isEmpty()) {
            caster.m_213846_(Component.m_237113_("No target selected.").m_130940_(ChatFormatting.RED));
            showList(caster);
            return;
        }

        UUID targetUuid;
        try {
            targetUuid = UUID.fromString(uuidStr);
        } catch (Throwable t) {
            caster.m_213846_(Component.m_237113_("Bad target UUID.").m_130940_(ChatFormatting.RED));
            // An unparseable stored UUID ends the UI rather than showing the list again.
            end(caster);
            return;
        }

        ServerPlayer target = server.m_6846_().m_11259_(targetUuid);
        // If the target logged off between select and confirm, the UI stays open and goes back to
        // the list.
        if (target == null) {
            caster.m_213846_(Component.m_237113_("Target is offline now.").m_130940_(ChatFormatting.RED));
            showList(caster);
            return;
        }

        // ===== pulse FX at confirm =====
        AinzSpellEffects.longinusConfirm(level, caster.m_20182_(), target.m_20182_());

        // 50% MAX HP (uses maxHealth, not current health)
        float dmg = target.m_21233_() * 0.50f;
        target.m_6469_(DamageSource.f_19319_, dmg);

        // collapse EP/MP/Aura to 1 for BOTH players
        applyCollapse(caster);
        applyCollapse(target);

        Component msg = Component.m_237113_("✦✦✦ LONGINUS ACTIVATED ✦✦✦ ")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD)
                .m_7220_(Component.m_237113_(caster.m_7755_().getString()).m_130940_(ChatFormatting.RED))
                .m_7220_(Component.m_237113_(" has COLLAPSED reality with ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(target.m_7755_().getString()).m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD))
                .m_7220_(Component.m_237113_("...").m_130940_(ChatFormatting.GRAY));

        // The message goes to every online player, not only the caster and target.
        server.m_6846_().m_240416_(msg, false);

        level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 3.0f, 0.7f);

        // The UI is closed after confirming, so a second click on the confirm button is refused as
        // not active.
        end(caster);
    }

    /**
     * Cancel works even when the UI is not active. It just clears the state again.
     */
    public static void cancel(ServerPlayer caster) {
        if (!(caster.f_19853_ instanceof ServerLevel level)) return;
        end(caster);
        // The UI state is cleared before the sound and message play.
        level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 0.9f, 1.2f);
        caster.m_213846_(Component.m_237113_("Longinus cancelled.").m_130940_(ChatFormatting.GRAY));
    }

    // ==========================================================
    // Internals
    // ==========================================================

    private static boolean isActive(ServerPlayer p) {
        // Both the flag and a positive tick count are required, so a stale flag from an expired
        // window does not count as open.
        return p.getPersistentData().m_128471_(TAG_ACTIVE) && p.getPersistentData().m_128451_(TAG_TICKS) > 0;
    }

    /**
     * This closes the UI state only. Any collapse state is left untouched.
     */
    private static void end(ServerPlayer p) {
        p.getPersistentData().m_128379_(TAG_ACTIVE, false);
        p.getPersistentData().m_128405_(TAG_TICKS, 0);
        p.getPersistentData().m_128473_(TAG_STAGE);
        p.getPersistentData().m_128473_(TAG_TARGET);
    }

    /**
     * Only the first collapse snapshots the values. A second collapse while one is active only
     * resets the countdown. This keeps the stored values as the pre-collapse stats, not the
     * enforced 1.0.
     */
    private static void applyCollapse(ServerPlayer p) {
        // If already active, just refresh the timer (doesn't overwrite the original values)
        if (p.getPersistentData().m_128471_(TAG_COLLAPSE_ACTIVE)) {
            p.getPersistentData().m_128405_(TAG_COLLAPSE_TICKS, COLLAPSE_RESTORE_TICKS);
            return;
        }

        // Store old values once
        double oldEP = TensuraEPCapability.getEP(p);
        p.getPersistentData().m_128347_(TAG_OLD_EP, oldEP);

        // If the player capability is absent, no old MP is stored, and a later restore reads the
        // missing key as 0, which becomes 1.0.
        TensuraPlayerCapability.getFrom(p).ifPresent(cap -> {
            double oldMp = cap.getMagicule();
            p.getPersistentData().m_128347_(TAG_OLD_MP, oldMp);
        });

        // Aura here is the base value of the MAX_AURA attribute. If the player lacks that
        // attribute, 1.0 is stored.
        double oldAura = getCurrentAuraValue(p);
        p.getPersistentData().m_128347_(TAG_OLD_AURA, oldAura);

        // Set to 1
        TensuraEPCapability.getFrom(p).ifPresent(cap -> {
            cap.setEP(p, 1.0);
            TensuraEPCapability.sync(p);
        });

        TensuraPlayerCapability.getFrom(p).ifPresent(cap -> {
            cap.setMagicule(1.0);
            TensuraPlayerCapability.sync(p);
        });

        // Values are forced to 1 only after all three old values have been saved. Reversing the
        // order would store 1 as the value to restore.
        setCurrentAuraValue(p, 1.0);

        // Start restore timer
        p.getPersistentData().m_128379_(TAG_COLLAPSE_ACTIVE, true);
        p.getPersistentData().m_128405_(TAG_COLLAPSE_TICKS, COLLAPSE_RESTORE_TICKS);

        p.m_213846_(Component.m_237113_("Longinus collapse: EP/MP/Aura set to 1 for 30 minutes.")
                .m_130940_(ChatFormatting.DARK_RED));
    }

    /**
     * Restore is a no-op unless a collapse is active, so repeated calls cannot reapply stale or
     * cleared values.
     */
    private static void restoreCollapse(ServerPlayer p) {
        if (!p.getPersistentData().m_128471_(TAG_COLLAPSE_ACTIVE)) return;

        double oldEP   = p.getPersistentData().m_128459_(TAG_OLD_EP);
        double oldMP   = p.getPersistentData().m_128459_(TAG_OLD_MP);
        double oldAura = p.getPersistentData().m_128459_(TAG_OLD_AURA);

        TensuraEPCapability.getFrom(p).ifPresent(cap -> {
            // Restored values are floored at 1.0, so a missing stored key, which reads as 0, still
            // restores to 1.
            cap.setEP(p, Math.max(1.0, oldEP));
            TensuraEPCapability.sync(p);
        });

        TensuraPlayerCapability.getFrom(p).ifPresent(cap -> {
            cap.setMagicule(Math.max(1.0, oldMP));
            TensuraPlayerCapability.sync(p);
        });

        setCurrentAuraValue(p, Math.max(1.0, oldAura));

        // clear state
        p.getPersistentData().m_128379_(TAG_COLLAPSE_ACTIVE, false);
        p.getPersistentData().m_128405_(TAG_COLLAPSE_TICKS, 0);
        p.getPersistentData().m_128473_(TAG_OLD_EP);
        p.getPersistentData().m_128473_(TAG_OLD_MP);
        p.getPersistentData().m_128473_(TAG_OLD_AURA);
    }

    /**
     * This re-applies the collapse values periodically, so anything that raises EP, MP or aura in
     * between is pulled back to 1.
     */
    private static void enforceCollapse(ServerPlayer p) {
        TensuraEPCapability.getFrom(p).ifPresent(cap -> {
            cap.setEP(p, 1.0);
            TensuraEPCapability.sync(p);
        });

        TensuraPlayerCapability.getFrom(p).ifPresent(cap -> {
            cap.setMagicule(1.0);
            TensuraPlayerCapability.sync(p);
        });

        setCurrentAuraValue(p, 1.0);
    }

    // ==========================================================
    // Aura helpers
    // ==========================================================

    private static double getCurrentAuraValue(ServerPlayer p) {
        AttributeInstance aura = p.m_21051_(TensuraAttributeRegistry.MAX_AURA.get());
        return aura != null ? aura.m_22115_() : 1.0;
    }

    /**
     * Aura is never set below 1.0, whatever value is passed in.
     */
    private static void setCurrentAuraValue(ServerPlayer p, double value) {
        AttributeInstance aura = p.m_21051_(TensuraAttributeRegistry.MAX_AURA.get());
        if (aura != null) aura.m_22100_(Math.max(1.0, value));
    }

    // ==========================================================
    // Helpers
    // ==========================================================

    private static void runResetCommandAsOp(ServerPlayer caster, String cmdNoSlash) {
        MinecraftServer server = caster.m_20194_();
        if (server == null) return;

        CommandSourceStack src = caster.m_20203_()
                .m_81324_()
                .m_81325_(4);

        server.m_129892_().m_230957_(src, cmdNoSlash);
    }

    /**
     * This builds a clickable, underlined chat label that runs the given command when clicked and
     * shows the hover text.
     */
    private static Component btn(String label, String cmd, ChatFormatting color, String hover) {
        return Component.m_237113_(label).m_130938_(style -> style
                .m_131140_(color)
                .m_131136_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237113_(hover).m_130940_(ChatFormatting.GRAY)))
        );
    }

    // ==========================================================
    // Tick timer + collapse restore timer
    // ==========================================================

    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!(p.f_19853_ instanceof ServerLevel level)) return;

        // The UI window counts down once per living tick. When it reaches 0, isActive turns false,
        // and select and confirm are refused.
        int t = p.getPersistentData().m_128451_(TAG_TICKS);
        if (t > 0) {
            t--;
            p.getPersistentData().m_128405_(TAG_TICKS, t);
            if (t <= 0) {
                end(p);
                level.m_5594_(null, p.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 0.9f, 1.2f);
                p.m_213846_(Component.m_237113_("Longinus timed out.").m_130940_(ChatFormatting.GRAY));
            }
        }

        // keep stats at 1 while collapse active
        if (p.getPersistentData().m_128471_(TAG_COLLAPSE_ACTIVE)) {
            // Enforcement runs when the level's game time is a multiple of 10, not every tick.
            // Every player is enforced on the same game ticks.
            if ((level.m_46467_() % COLLAPSE_ENFORCE_EVERY_TICKS) == 0) {
                enforceCollapse(p);
            }

            // The collapse countdown starts at 300 and drops by one per tick. At 20 ticks per
            // second that is 15 seconds.
            int ct = p.getPersistentData().m_128451_(TAG_COLLAPSE_TICKS);
            if (ct > 0) {
                ct--;
                p.getPersistentData().m_128405_(TAG_COLLAPSE_TICKS, ct);

                if (ct <= 0) {
                    restoreCollapse(p);
                    p.m_213846_(Component.m_237113_("Longinus collapse ended. EP/MP/Aura restored.")
                            .m_130940_(ChatFormatting.GRAY));
                    level.m_5594_(null, p.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 0.8f, 1.4f);
                }
            } else {
                // safety fallback
                restoreCollapse(p);
            }
        }
    }
}
