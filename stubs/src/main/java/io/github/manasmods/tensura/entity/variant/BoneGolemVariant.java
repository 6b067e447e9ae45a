// Stand-in for Tensura's BoneGolemVariant (io.github.manasmods.tensura.entity.variant): only the race clean-up is used.
package io.github.manasmods.tensura.entity.variant;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import net.minecraft.world.entity.player.Player;

public class BoneGolemVariant {
    /** Drops the bone-golem body data a race instance may carry (none here). */
    public static void removeBoneGolemFromRace(Player player, ManasRaceInstance race) {}
}
