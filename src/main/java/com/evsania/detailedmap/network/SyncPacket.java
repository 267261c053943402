/*
 * Carries a one-byte message type and a CompoundTag from server to client. RANetwork registers
 * encode and decode, and both must keep the same field order.
 */
package com.evsania.detailedmap.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/** Server->client sync payload. {@code type} 选择消费者；{@code tag} 的内容由类型决定。 */
public class SyncPacket {
    // 消息类型常量。
    public static final int TEAM = 0;
    public static final int CLAIMS_FULL = 1;
    public static final int CLAIMS_DELTA = 2;
    public static final int EXPLORED = 3;
    public static final int TILES = 4;
    public static final int WAYPOINTS = 5;
    public static final int POSITIONS = 6;
    public static final int INTRO = 7;
    public static final int TEAM_ART = 8;
    public static final int PING = 9;
    public static final int ALERT = 10;
    public static final int DEATHS = 11;

    public final int type;
    public final CompoundTag tag;

    public SyncPacket(int type, CompoundTag tag) {
        this.type = type;
        this.tag = tag;
    }

    public static void encode(SyncPacket pkt, FriendlyByteBuf buf) {
        // writeByte keeps only the low 8 bits and decode reads them unsigned, so types round-trip
        // only from 0 to 255; the constants here use 0 to 11.
        buf.writeByte(pkt.type);
        buf.m_130079_(pkt.tag);
    }

    public static SyncPacket decode(FriendlyByteBuf buf) {
        int type = buf.readUnsignedByte();
        CompoundTag t = buf.m_130261_();
        // A null tag read from the buffer becomes an empty tag, so consumers never see null.
        return new SyncPacket(type, t == null ? new CompoundTag() : t);
    }
}
