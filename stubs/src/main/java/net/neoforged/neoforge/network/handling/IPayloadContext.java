// Stand-in for NeoForge's IPayloadContext (net.neoforged.neoforge.network.handling): what a payload handler gets:
// the player on the receiving side's connection; enqueueWork runs the work at once; reply sends back the other way.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public interface IPayloadContext {
    /** The player this payload concerns: the receiving player for server-to-client, the sender for client-to-server. */
    Player player();

    /** True when the payload travels server to client. */
    boolean isClientbound();

    void reply(CustomPacketPayload payload);

    default CompletableFuture<Void> enqueueWork(Runnable task) {
        try {
            task.run();
            return CompletableFuture.completedFuture(null);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    default <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
        try {
            return CompletableFuture.completedFuture(task.get());
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
