// Stand-in for Forge's ClientPlayerNetworkEvent: the local player joins or leaves a server.
package net.minecraftforge.client.event;

import net.minecraft.network.Connection;
import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    private final Connection connection;

    public ClientPlayerNetworkEvent(Connection connection) { this.connection = connection; }

    public Connection getConnection() { return connection; }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(Connection connection) { super(connection); }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(Connection connection) { super(connection); }
    }
}
