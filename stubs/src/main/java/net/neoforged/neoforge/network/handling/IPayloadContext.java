// Stand-in for NeoForge (context of a received payload): only what this mod calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The player on the receiving side: the server player for serverbound, the client player for clientbound. */
    Player player();

    PacketFlow flow();

    void reply(CustomPacketPayload payload);

    /** Runs the work on the receiving side's main thread; the in-process host has one thread, so it runs at once. */
    default CompletableFuture<Void> enqueueWork(Runnable task) {
        task.run();
        return CompletableFuture.completedFuture(null);
    }

    default <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
        return CompletableFuture.completedFuture(task.get());
    }
}
