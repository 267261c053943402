// Stand-in for Minecraft's Connection: one direction of the in-process link between client and server.
package net.minecraft.network;

import java.util.Set;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class Connection {
    private final Executor receiver;
    private final Set<ResourceLocation> remoteChannels;
    private final ServerPlayer sender;

    /**
     * @param receiver       main thread of the side that handles what is sent here; null when
     *                       nobody is at the other end (a player without a client)
     * @param remoteChannels channels the other end has registered
     * @param sender         the server's player for a client-to-server link, else null
     */
    public Connection(Executor receiver, Set<ResourceLocation> remoteChannels, ServerPlayer sender) {
        this.receiver = receiver;
        this.remoteChannels = remoteChannels;
        this.sender = sender;
    }

    public Executor receiver() { return receiver; }

    public boolean hasRemoteChannel(ResourceLocation name) { return receiver != null && remoteChannels.contains(name); }

    public ServerPlayer sender() { return sender; }
}
