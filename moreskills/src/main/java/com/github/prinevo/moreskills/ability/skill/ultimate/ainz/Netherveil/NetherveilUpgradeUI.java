/*
 * Sends one player a chat menu built from the shared NetherveilSavedData: genome points, infected
 * block count and phase, then one line per upgrade with its level and a buy button priced by
 * upgradeCostFor. The menu ends with refresh and status buttons. Each button is a bold literal
 * whose click runs a tenaddex_netherveil command and whose hover shows a description. The menu
 * only reads state; any change comes from the commands the buttons run.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate.ainz.Netherveil;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public final class NetherveilUpgradeUI {
	private NetherveilUpgradeUI() {
	}

	public static void open(ServerPlayer player) {
		NetherveilSavedData data = NetherveilSavedData.get(player.getServer());

		player.sendSystemMessage(Component.literal("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557")
				.withStyle(ChatFormatting.DARK_PURPLE));
		player.sendSystemMessage(Component.literal("      ☠ NETHERVEIL EVOLUTION ☠")
				.withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD));
		// The count shown is the current infected set, not lifetimeInfected, so it drops to 0
		// after collapse.
		player.sendSystemMessage(Component.literal(
						"GP: " + data.getGenomePoints()
								+ " | Infected: " + data.infectedSize()
								+ " | Phase: " + data.getPhase())
				.withStyle(ChatFormatting.AQUA));
		player.sendSystemMessage(Component.literal(" ").withStyle(ChatFormatting.GRAY));

		// Each type string is used both to price the upgrade and in the buy command, so a key that
		// upgradeCostFor does not know shows the level 999,999 price.
		player.sendSystemMessage(line("Spread", "spread", data.getUpSpread(), data.upgradeCostFor("spread"),
				"More blocks per global tick."));
		player.sendSystemMessage(line("Pulse", "pulse", data.getUpPulse(), data.upgradeCostFor("pulse"),
				"Pulse adds more bonus blocks."));
		player.sendSystemMessage(line("Veins", "vein", data.getUpVein(), data.upgradeCostFor("vein"),
				"Higher chance to spawn veins."));
		player.sendSystemMessage(line("Resilience", "resilience", data.getUpResilience(),
				data.upgradeCostFor("resilience"), "Helps prevent stalls + better pathing pressure."));

		player.sendSystemMessage(Component.literal(" ").withStyle(ChatFormatting.GRAY));

		// small utility row
		MutableComponent utilRow = button("[REFRESH]", "tenaddex_netherveil ui",
						"Refresh this menu.", ChatFormatting.LIGHT_PURPLE)
				.append(Component.literal("  "))
				.append(button("[STATUS]", "tenaddex_netherveil status",
						"Netherveil status ping.", ChatFormatting.GRAY));
		player.sendSystemMessage(utilRow);

		player.sendSystemMessage(Component.literal("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d")
				.withStyle(ChatFormatting.DARK_PURPLE));
	}

	private static MutableComponent line(String label, String type, int lvl, long cost, String desc) {
		MutableComponent left = Component.literal(label + " ").withStyle(ChatFormatting.LIGHT_PURPLE);
		MutableComponent lv = Component.literal("(Lv " + lvl + ") ").withStyle(ChatFormatting.AQUA);
		// The hover text puts the description, the cost and the type on separate lines.
		MutableComponent buy = button("[BUY " + cost + " GP]", "tenaddex_netherveil buy " + type,
				desc + "\nCost: " + cost + " GP\nType: " + type, ChatFormatting.GREEN);
		return left.append(lv).append(buy);
	}

	/**
	 * The slash is added here because a RUN_COMMAND click runs the text as typed in chat, and only
	 * text with a leading slash runs as a command.
	 */
	private static MutableComponent button(String text, String commandNoSlash, String hover, ChatFormatting color) {
		return Component.literal(text).withStyle(style -> style
				.withColor(color)
				.withBold(true)
				.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/" + commandNoSlash))
				.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(hover)))
		);
	}
}
