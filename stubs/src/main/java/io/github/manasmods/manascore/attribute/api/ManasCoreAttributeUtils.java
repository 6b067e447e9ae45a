// Stand-in for ManasCore's ManasCoreAttributeUtils (io.github.manasmods.manascore.attribute.api): attribute helpers.
package io.github.manasmods.manascore.attribute.api;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public final class ManasCoreAttributeUtils {
    private ManasCoreAttributeUtils() {}

    /** The player's attack damage attribute value. */
    public static float getAttackDamage(Player player) { return (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE); }
}
