/*
 * Supplies the block states for the Netherveil: a sculk catalyst for the heart, sculk for infected
 * blocks and sculk vein for veins, each as the block's default state.
 */
package com.github.prinevo.moreskills.ability.skill.ultimate.ainz.Netherveil;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class NetherveilContent {
	private NetherveilContent() {
	}

	// Pick your blocks (safe vanilla defaults)
	public static BlockState HEART_BLOCK() {
		return Blocks.SCULK_CATALYST.defaultBlockState();
	}

	public static BlockState INFECT_BLOCK() {
		return Blocks.SCULK.defaultBlockState();
	}

	public static BlockState VEIN_BLOCK() {
		return Blocks.SCULK_VEIN.defaultBlockState();
	}
}
