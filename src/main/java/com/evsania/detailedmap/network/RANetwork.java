/*
 * Builds one SimpleChannel that carries ActionPacket from client to server and SyncPacket from
 * server to client. Both sides accept a peer on protocol "1" or one without the channel at all, so
 * senders check for the channel first. Sync packets are consumed on the main thread and handed to
 * ClientPacketHandler by type and tag.
 */
package com.evsania.detailedmap.network;

import com.evsania.detailedmap.RaffmansMap;
import com.evsania.detailedmap.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * 网络通道：client->server {@link ActionPacket} / server->client
 * {@link SyncPacket}。对方没有此通道时也允许连接。
 */
public final class RANetwork {

    public static final String PROTOCOL = "1";

    private static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder
            .named(RaffmansMap.id("main"))
            .networkProtocolVersion(() -> PROTOCOL)
            .clientAcceptedVersions(NetworkRegistry.acceptMissingOr(PROTOCOL))
            .serverAcceptedVersions(NetworkRegistry.acceptMissingOr(PROTOCOL))
            .simpleChannel();

    private RANetwork() {}

    public static void register() {
        int id = 0;
        // Discriminators are handed out as 0 then 1 in registration order, so the order must match
        // on client and server.
        CHANNEL.messageBuilder(ActionPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ActionPacket::encode).decoder(ActionPacket::decode)
                .consumerMainThread(ActionPacket::handle).add();

        CHANNEL.messageBuilder(SyncPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncPacket::encode).decoder(SyncPacket::decode)
                .consumerMainThread(RANetwork::handleSync).add();
    }

    private static void handleSync(SyncPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // 仅在客户端分发上处理。
        if (!FMLEnvironment.dist.isClient()) return;
        ClientPacketHandler.handle(pkt.type, pkt.tag);
    }

    public static boolean serverHasChannel(Connection conn) {
        // A null connection counts as not having the channel.
        return conn != null && CHANNEL.isRemotePresent(conn);
    }

    public static boolean clientHasChannel(ServerPlayer player) {
        // A player whose f_8906_ is null is treated as lacking the channel, which also keeps send
        // from writing to them.
        return player.f_8906_ != null && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    public static void send(ServerPlayer player, int type, CompoundTag tag) {
        // Clients without the channel are skipped silently instead of being sent an unknown
        // packet.
        if (!clientHasChannel(player)) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SyncPacket(type, tag));
    }

    public static void action(String name, CompoundTag data) {
        // Unlike send, this performs no presence check on the server side.
        CHANNEL.sendToServer(new ActionPacket(name, data));
    }

    public static void action(String name) {
        // Sends an empty tag so the packet always carries a non-null payload.
        action(name, new CompoundTag());
    }
}
