// Stand-in for Tensura's TensuraToolTiers (io.github.manasmods.tensura.item): the tool tiers the mod names.
package io.github.manasmods.tensura.item;

import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;

public final class TensuraToolTiers {
    public static final Tier PURE_MAGISTEEL = Tiers.NETHERITE;

    private TensuraToolTiers() {}
}
