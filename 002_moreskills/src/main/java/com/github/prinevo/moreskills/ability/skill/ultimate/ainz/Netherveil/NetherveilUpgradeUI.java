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

	/**
	 * Sends the menu as chat lines; the numbers shown are read once, when the menu is opened.
	 */
	public static void open(ServerPlayer player) {
		NetherveilSavedData data = NetherveilSavedData.get(player.m_20194_());

		player.m_213846_(Component.m_237113_("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557")
				.m_130940_(ChatFormatting.DARK_PURPLE));
		player.m_213846_(Component.m_237113_("      ☠ NETHERVEIL EVOLUTION ☠")
				.m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD));
		player.m_213846_(Component.m_237113_(
						"GP: " + data.getGenomePoints()
								+ " | Infected: " + data.infectedSize()
								+ " | Phase: " + data.getPhase())
				.m_130940_(ChatFormatting.AQUA));
		player.m_213846_(Component.m_237113_(" ").m_130940_(ChatFormatting.GRAY));

		// Each cost comes from upgradeCostFor with the same type string the buy command sends, so
		// the two must stay matched.
		player.m_213846_(line("Spread", "spread", data.getUpSpread(), data.upgradeCostFor("spread"),
				"More blocks per global tick."));
		player.m_213846_(line("Pulse", "pulse", data.getUpPulse(), data.upgradeCostFor("pulse"),
				"Pulse adds more bonus blocks."));
		player.m_213846_(line("Veins", "vein", data.getUpVein(), data.upgradeCostFor("vein"),
				"Higher chance to spawn veins."));
		player.m_213846_(line("Resilience", "resilience", data.getUpResilience(),
				data.upgradeCostFor("resilience"), "Helps prevent stalls + better pathing pressure."));

		player.m_213846_(Component.m_237113_(" ").m_130940_(ChatFormatting.GRAY));

		// small utility row
		MutableComponent utilRow = button("[REFRESH]", "tenaddex_netherveil ui",
						"Refresh this menu.", ChatFormatting.LIGHT_PURPLE)
				.m_7220_(Component.m_237113_("  "))
				.m_7220_(button("[STATUS]", "tenaddex_netherveil status",
						"Netherveil status ping.", ChatFormatting.GRAY));
		player.m_213846_(utilRow);

		player.m_213846_(Component.m_237113_("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d")
				.m_130940_(ChatFormatting.DARK_PURPLE));
	}

	private static MutableComponent line(String label, String type, int lvl, long cost, String desc) {
		MutableComponent left = Component.m_237113_(label + " ").m_130940_(ChatFormatting.LIGHT_PURPLE);
		MutableComponent lv = Component.m_237113_("(Lv " + lvl + ") ").m_130940_(ChatFormatting.AQUA);
		MutableComponent buy = button("[BUY " + cost + " GP]", "tenaddex_netherveil buy " + type,
				desc + "\nCost: " + cost + " GP\nType: " + type, ChatFormatting.GREEN);
		return left.m_7220_(lv).m_7220_(buy);
	}

	private static MutableComponent button(String text, String commandNoSlash, String hover, ChatFormatting color) {
		return Component.m_237113_(text).m_130938_(style -> style
				.m_131140_(color)
				.m_131136_(true)
				.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, commandNoSlash))
				.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(hover)))
		);
	}
}
