/*
 * Builds one color-coded, multi-line chat message that summarizes a single clone's state. The
 * message has a header with the id, reason, mode and an optional commander tag, followed by four
 * indented rows: target and cargo, navigation, hive and search, and position. Optional segments
 * appear only when their values carry information. Null or blank text goes through safe and prints
 * as "none", and long text is cut by shorten. The class keeps no state, and line is its only
 * public entry point.
 */
package com.github.prinevo.moreskills.world.entity;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class ArsWeissCloneStatusFormatter {
    private ArsWeissCloneStatusFormatter() {}

    /**
     * Each argument is rendered exactly as given. The caller works out every value beforehand, and
     * this method only chooses the layout and the colors.
     */
    public static Component line(
            int id,
            String reason,
            String mode,
            String target,
            int cargo,
            int left,
            int needed,
            String goal,
            String nav,
            int stuck,
            String last,
            int spots,
            int capacity,
            BlockPos search,
            int searchRadius,
            BlockPos pos,
            boolean commander
    ) {
        // Uses the raw mode, so a null mode falls to modeColor's default gray, while the printed
        // text becomes "none".
        ChatFormatting modeColor = modeColor(mode);
        MutableComponent out = Component.literal("\nClone #" + id + ": ")
                .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD);
        out.append(Component.literal("(" + safe(reason) + ") ").withStyle(ChatFormatting.DARK_AQUA));
        if (commander) out.append(Component.literal("COMMANDER ").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        out.append(Component.literal("mode=").withStyle(ChatFormatting.GRAY));
        out.append(Component.literal(safe(mode)).withStyle(modeColor, ChatFormatting.BOLD));
        out.append(Component.literal("\n  target: ").withStyle(ChatFormatting.GRAY));
        out.append(Component.literal(shorten(target, 34)).withStyle(ChatFormatting.WHITE));
        out.append(Component.literal(" | cargo: ").withStyle(ChatFormatting.GRAY));
        out.append(Component.literal(String.valueOf(cargo)).withStyle(cargo > 0 ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        // The left/needed pair shows only when needed is positive. It turns green once left
        // reaches zero or below, so 0/5 is green and 2/5 is yellow.
        if (needed > 0) {
            out.append(Component.literal(" | left: ").withStyle(ChatFormatting.GRAY));
            out.append(Component.literal(left + "/" + needed).withStyle(left <= 0 ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        }
        out.append(Component.literal("\n  nav: ").withStyle(ChatFormatting.GRAY));
        // Green only for the exact string "moving". A null nav prints "none" in dark gray.
        out.append(Component.literal(safe(nav)).withStyle("moving".equals(nav) ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        // Shown only while stuck is positive. It is yellow below 60 and red from 60 up, so 59 is
        // yellow and 60 is red.
        if (stuck > 0) out.append(Component.literal(" | stuck: " + stuck).withStyle(stuck >= 60 ? ChatFormatting.RED : ChatFormatting.YELLOW));
        // Goal is tested unsanitized and hidden only when it is null or exactly "none".
        if (goal != null && !goal.equals("none")) {
            out.append(Component.literal(" | goal: ").withStyle(ChatFormatting.GRAY));
            out.append(Component.literal(goal).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        out.append(Component.literal("\n  hive: ").withStyle(ChatFormatting.GRAY));
        out.append(Component.literal(spots + "/" + capacity).withStyle(ChatFormatting.BLUE));
        // A search at the origin counts as no search, so a null search and BlockPos.ZERO both hide
        // this segment.
        if (search != null && !search.equals(BlockPos.ZERO)) {
            out.append(Component.literal(" | search: ").withStyle(ChatFormatting.GRAY));
            out.append(Component.literal(search.toShortString() + " r" + searchRadius).withStyle(ChatFormatting.DARK_GREEN));
        }
        out.append(Component.literal("\n  pos: ").withStyle(ChatFormatting.GRAY));
        out.append(Component.literal(pos == null ? "?" : pos.toShortString()).withStyle(ChatFormatting.GRAY));
        if (last != null && !last.isBlank()) {
            out.append(Component.literal(" | last: ").withStyle(ChatFormatting.DARK_GRAY));
            out.append(Component.literal(shorten(last, 28)).withStyle(ChatFormatting.DARK_GRAY));
        }
        return out;
    }

    /**
     * Picks the color for the mode name. "locate" and "send" share one color, and any unknown or
     * null mode is gray.
     */
    private static ChatFormatting modeColor(String mode) {
        return switch (mode == null ? "" : mode) {
            case "gather" -> ChatFormatting.GREEN;
            case "mine" -> ChatFormatting.DARK_GREEN;
            case "hunt" -> ChatFormatting.RED;
            case "guard" -> ChatFormatting.GOLD;
            case "locate", "send" -> ChatFormatting.LIGHT_PURPLE;
            case "returning" -> ChatFormatting.YELLOW;
            case "army" -> ChatFormatting.DARK_PURPLE;
            default -> ChatFormatting.GRAY;
        };
    }
    private static String safe(String v) {
        return v == null || v.isBlank() ? "none" : v;
    }

    /**
     * Keeps max-1 characters plus an ellipsis, so the result is max long. For example, with max 28
     * a 40-character text becomes 27 characters plus "…". The Math.max keeps at least one
     * character when max is very small.
     */
    private static String shorten(String v, int max) {
        String s = safe(v);
        if (s.length() <= max) return s;
        return s.substring(0, Math.max(1, max - 1)) + "…";
    }
}
