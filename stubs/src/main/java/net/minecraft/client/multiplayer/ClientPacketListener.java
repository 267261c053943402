// Stand-in for Minecraft's ClientPacketListener: the client's link to the server and its tab list.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.Connection;

public class ClientPacketListener {
    private final Connection connection;
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    private final Consumer<String> commands;
    private final Consumer<String> chat;

    /** Commands and chat lines are handed to the server through the two consumers. */
    public ClientPacketListener(Connection connection, Consumer<String> commands, Consumer<String> chat) {
        this.connection = connection;
        this.commands = commands;
        this.chat = chat;
    }

    /** Sends a command, given without its slash. */
    public void m_246623_(String command) { commands.accept(command); }

    /** Sends a chat message. */
    public void m_246175_(String message) { chat.accept(message); }

    public Connection m_104910_() { return connection; }

    public Collection<PlayerInfo> m_105142_() { return players.values(); }

    public PlayerInfo m_104949_(UUID id) { return players.get(id); }

    /** The server told this client that a player joined. */
    public void addPlayer(GameProfile profile) { players.put(profile.getId(), new PlayerInfo(profile)); }

    /** The server told this client that a player left. */
    public void removePlayer(UUID id) { players.remove(id); }
}
