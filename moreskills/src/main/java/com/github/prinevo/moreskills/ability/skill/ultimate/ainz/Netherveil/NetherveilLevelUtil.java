/*
 * Turns a dimension id, such as the heart dimension kept in NetherveilSavedData, into the matching
 * ServerLevel of a running server.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate.ainz.Netherveil;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class NetherveilLevelUtil {
	private NetherveilLevelUtil() {
	}

	public static ServerLevel getLevel(MinecraftServer server, ResourceLocation dim) {
		// Returns null when either argument is null, and server.getLevel also returns null when no
		// level is loaded under that id.
		if (server == null || dim == null)
			return null;
		ResourceKey<Level> key = ResourceKey
				.create(Registries.DIMENSION, dim);
		return server.getLevel(key);
	}
}
