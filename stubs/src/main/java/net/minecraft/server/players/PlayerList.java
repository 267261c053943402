// Stand-in for Minecraft's PlayerList: the players online on the server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    /** Host: a player joins; the profile cache learns the name. */
    public void add(ServerPlayer player) {
        players.add(player);
        server.m_129927_().add(player.m_36316_());
    }

    /** Host: a player leaves; their statistics are saved. */
    public void remove(ServerPlayer player) {
        players.remove(player);
        player.m_8951_().save();
    }

    /** Host: saves the statistics of everyone online. */
    public void saveAll() {
        for (ServerPlayer p : players) p.m_8951_().save();
    }

    public List<ServerPlayer> m_11314_() { return players; }

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    /** Case-insensitive, like the game. */
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** The default server view distance in chunks. */
    public int m_11312_() { return 10; }

    /** Sends a chat (overlay false) or action-bar line to everyone online. */
    public void m_240416_(Component message, boolean overlay) {
        for (ServerPlayer p : players) p.m_5661_(message, overlay);
    }
}
