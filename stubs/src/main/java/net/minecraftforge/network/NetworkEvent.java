// Stand-in for Forge's NetworkEvent: the Context handed to a message consumer.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    public static class Context {
        private final ServerPlayer sender;

        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        /** The sending player for a message to the server, else null. */
        public ServerPlayer getSender() { return sender; }
    }
}
