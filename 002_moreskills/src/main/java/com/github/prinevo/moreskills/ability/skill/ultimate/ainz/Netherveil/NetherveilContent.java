package com.github.prinevo.moreskills.ability.skill.ultimate.ainz.Netherveil;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class NetherveilContent {
	private NetherveilContent() {
	}

	// Pick your blocks (safe vanilla defaults)
	public static BlockState HEART_BLOCK() {
		// Each accessor returns the block's default state, so every call yields the same plain
		// state with no properties set.
		return Blocks.f_220857_.m_49966_();
	}

	public static BlockState INFECT_BLOCK() {
		return Blocks.f_220855_.m_49966_();
	}

	public static BlockState VEIN_BLOCK() {
		return Blocks.f_220856_.m_49966_();
	}
}
