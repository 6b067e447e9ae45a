// Stand-in for Tensura's ISubordinate (io.github.manasmods.tensura.entity.template.subclass): a creature that can serve an owner.
package io.github.manasmods.tensura.entity.template.subclass;

import net.minecraft.world.entity.player.Player;

public interface ISubordinate {
    void tame(Player owner);
}
