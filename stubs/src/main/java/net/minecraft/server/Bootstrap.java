// Stand-in for Minecraft's Bootstrap (net.minecraft.server): bootStrap() registers the vanilla blocks, items and entity
// types (their classes' registrations run), as the game does before anything looks them up by id.
package net.minecraft.server;

import java.util.Objects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class Bootstrap {
    private Bootstrap() {}

    public static void bootStrap() {
        Objects.requireNonNull(Blocks.AIR);
        Objects.requireNonNull(Items.AIR);
        Objects.requireNonNull(EntityType.PLAYER);
    }
}
