// Stand-in for Forge's SimpleChannel: indexed messages, really encoded and decoded, handed in-process to the other side's main thread.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Message<M>(int index, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {}

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name) { this.name = name; }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(type, index, direction);
    }

    public boolean isRemotePresent(Connection connection) { return connection.hasRemoteChannel(name); }

    /** Sends to the server over the local client's connection. */
    public <M> void sendToServer(M message) {
        // With no server connection this stub throws IllegalStateException; Forge calls straight
        // through the missing listener and fails with a NullPointerException.
        ClientPacketListener listener = Minecraft.m_91087_().m_91403_();
        if (listener == null) throw new IllegalStateException("No connection to a server");
        deliver(listener.m_104910_(), message, NetworkDirection.PLAY_TO_SERVER);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (Connection c : target.connections()) deliver(c, message, NetworkDirection.PLAY_TO_CLIENT);
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(Connection connection, M message, NetworkDirection direction) {
        Message<M> m = (Message<M>) byType.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName());
        if (m.direction() != direction)
            throw new IllegalStateException(message.getClass().getSimpleName() + " is registered for " + m.direction());
        if (!connection.hasRemoteChannel(name)) return;
        // The message crosses as bytes: index first, then its payload, decoded on the other side.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(m.index());
        m.encoder().accept(message, buf);
        connection.receiver().execute(() -> receive(connection, buf));
    }

    @SuppressWarnings("unchecked")
    private <M> void receive(Connection connection, FriendlyByteBuf buf) {
        Message<M> m = (Message<M>) byIndex.get((int) buf.readUnsignedByte());
        // An unknown index is dropped silently in this stub; Forge logs an error for the invalid
        // discriminator byte before dropping it.
        if (m == null) return;
        M decoded = m.decoder().apply(buf);
        NetworkEvent.Context ctx = new NetworkEvent.Context(connection.sender());
        m.consumer().accept(decoded, () -> ctx);
    }

    public class MessageBuilder<M> {
        private final Class<M> type;
        private final int index;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(Class<M> type, int index, NetworkDirection direction) {
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> e) {
            encoder = e;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> d) {
            decoder = d;
            return this;
        }

        /** The consumer runs on the receiving side's main thread, where the message is queued. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> c) {
            consumer = c;
            return this;
        }

        public void add() {
            Message<M> m = new Message<>(index, direction, encoder, decoder, consumer);
            byType.put(type, m);
            byIndex.put(index, m);
        }
    }
}
