// Stand-in for Tensura's DamageAction (io.github.manasmods.tensura.effect.template): an effect that acts when its holder attacks.
package io.github.manasmods.tensura.effect.template;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public interface DamageAction {
    /** Return false to cancel the attack. */
    default boolean onPlayerAttack(Player player, Entity entity) { return true; }
}
