/*
 * Hooks that receive the level, the shared saved state and a position when a layer starts or an
 * infection milestone is reached; their bodies are empty.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate.ainz.Netherveil;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Hook points only; the hooks currently do nothing.
 */
public final class NetherveilStructureManager {
	private NetherveilStructureManager() {}

	public static void onLayerStarted(ServerLevel level, NetherveilSavedData data, BlockPos layerAnchor) {
	}

	public static void onInfectionMilestone(ServerLevel level, NetherveilSavedData data, BlockPos pos, long totalInfected) {
	}
}
