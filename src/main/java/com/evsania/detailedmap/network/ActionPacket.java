package com.evsania.detailedmap.network;

import com.evsania.detailedmap.server.ActionHandler;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client->server action: {@code name} selects the handler, {@code data} holds its arguments. */
public class ActionPacket {
    public final String name;
    public final CompoundTag data;

    public ActionPacket(String name, CompoundTag data) {
        this.name = name;
        this.data = data;
    }

    public static void encode(ActionPacket pkt, FriendlyByteBuf buf) {
        buf.m_130070_(pkt.name);
        buf.m_130079_(pkt.data);
    }

    public static ActionPacket decode(FriendlyByteBuf buf) {
        String name = buf.m_130277_();
        CompoundTag t = buf.m_130261_();
        // A null tag is replaced with an empty one, so handlers never receive null.
        return new ActionPacket(name, t == null ? new CompoundTag() : t);
    }

    public static void handle(ActionPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        // Only players may act; a packet without a sending player is dropped.
        if (sender != null) ActionHandler.handle(sender, pkt.name, pkt.data);
    }
}
