// Stand-in for Minecraft's FriendlyByteBuf: a netty ByteBuf with the game's string and NBT encodings.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

public class FriendlyByteBuf {
    private final ByteBuf buf;

    public FriendlyByteBuf(ByteBuf buf) {
        this.buf = buf;
    }

    public FriendlyByteBuf writeByte(int value) {
        buf.writeByte(value);
        return this;
    }

    public short readUnsignedByte() {
        return buf.readUnsignedByte();
    }

    private void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    private int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
            if (shift >= 28) throw new IllegalStateException("VarInt too big");
        }
    }

    /** UTF-8 string prefixed with its byte length as a VarInt. */
    public FriendlyByteBuf m_130070_(String s) {
        // Unlike Minecraft, no length limit is checked when writing.
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        buf.writeBytes(bytes);
        return this;
    }

    public String m_130277_() {
        // Unlike Minecraft, no length limit is checked when reading.
        int len = readVarInt();
        String s = buf.toString(buf.readerIndex(), len, StandardCharsets.UTF_8);
        buf.skipBytes(len);
        return s;
    }

    /** A compound as binary NBT; null is written as the single end byte 0. */
    public FriendlyByteBuf m_130079_(@Nullable CompoundTag tag) {
        if (tag == null) return writeByte(0);
        try {
            NbtIo.m_128941_(tag, new ByteBufOutputStream(buf));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    @Nullable
    public CompoundTag m_130261_() {
        if (buf.getByte(buf.readerIndex()) == 0) {
            buf.skipBytes(1);
            return null;
        }
        try {
            // This read has no size limit, whereas Minecraft caps it at 2097152 bytes.
            return NbtIo.m_128934_(new ByteBufInputStream(buf), NbtAccounter.f_128917_);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
