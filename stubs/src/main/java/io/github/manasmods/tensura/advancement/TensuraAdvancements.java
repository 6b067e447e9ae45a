// Stand-in for Tensura's TensuraAdvancements (io.github.manasmods.tensura.advancement): advancements are not modelled here,
// so revoking them does nothing.
package io.github.manasmods.tensura.advancement;

import net.minecraft.server.level.ServerPlayer;

public class TensuraAdvancements {
    public static void revokeAllTensuraAdvancements(ServerPlayer player) {}
}
