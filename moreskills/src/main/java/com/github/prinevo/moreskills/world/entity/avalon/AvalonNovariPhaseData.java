package com.github.prinevo.moreskills.world.entity.avalon;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/**
 * Per-phase numbers and texts of Avalon Novari. Phases run 1 to 5 (the transition entity times
 * phases 3, 4 and 5); each later seal raises health, damage, spiritual health and EP.
 */
public final class AvalonNovariPhaseData {
    private static final String[] SEALS = {"I", "II", "III", "IV", "V"};

    private AvalonNovariPhaseData() {}

    public static int maxPhase() { return 5; }

    private static int p(int phase) { return Math.max(1, Math.min(maxPhase(), phase)); }

    public static Component name(int phase) {
        return Component.literal("Avalon Novari - Seal " + SEALS[p(phase) - 1]).withStyle(ChatFormatting.AQUA);
    }

    public static BossEvent.BossBarColor barColor(int phase) {
        return switch (p(phase)) {
            case 1 -> BossEvent.BossBarColor.WHITE;
            case 2 -> BossEvent.BossBarColor.BLUE;
            case 3 -> BossEvent.BossBarColor.PURPLE;
            case 4 -> BossEvent.BossBarColor.RED;
            default -> BossEvent.BossBarColor.YELLOW;
        };
    }

    /** 100,000 health in phase 1, 50,000 more per later phase. */
    public static double health(int phase) { return 100000.0D + 50000.0D * (p(phase) - 1); }

    public static double armor(int phase) { return 255.0D; }

    public static double attack(int phase) { return 150.0D + 50.0D * (p(phase) - 1); }

    public static double spiritualHealth(int phase) { return 165000.0D + 35000.0D * (p(phase) - 1); }

    /** Total EP, split evenly between aura and magicule by the entity. */
    public static double maxEp(int phase) { return 40_000_000.0D + 20_000_000.0D * (p(phase) - 1); }

    /** Below half of this a pool is refilled. */
    public static double minEp(int phase) { return maxEp(phase) * 0.25D; }

    public static Component startQuote(int phase) {
        String text = switch (p(phase)) {
            case 1 -> "Kneel before the king of the eternal kingdom.";
            case 2 -> "The first seal breaks. Magic answers my call.";
            case 3 -> "Black and white... everything you hold is mine.";
            case 4 -> "The third seal is gone. Nothing reflects back to you now.";
            default -> "The last seal. Witness the hoard of the king.";
        };
        return Component.literal("<Avalon> " + text).withStyle(ChatFormatting.DARK_AQUA);
    }

    public static Component endQuote(int phase) {
        String text = p(phase) >= maxPhase()
                ? "So the kingdom... falls..."
                : "Seal " + SEALS[p(phase) - 1] + " broken... you only freed more of me.";
        return Component.literal("<Avalon> " + text).withStyle(ChatFormatting.DARK_AQUA);
    }
}
