// Stand-in for Minecraft's CommandSourceStack: the player a command runs as, with its permission and feedback.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Wraps one player, so with none m_81377_ and feedback throw NullPointerException; broadcasts
 * check no gamerule, unlike the game's.
 */
public class CommandSourceStack {
    private final ServerPlayer player;

    public CommandSourceStack(ServerPlayer player) { this.player = player; }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public MinecraftServer m_81377_() { return player.f_8924_; }

    public boolean m_6761_(int level) { return player.m_20310_(level); }

    /** Feedback to the source; when broadcast, other operators see "[Name: message]". */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        Component text = message.get();
        player.m_213846_(text);
        if (!broadcastToAdmins) return;
        Component admin = Component.m_237113_("[" + player.m_36316_().getName() + ": " + text.getString() + "]");
        for (ServerPlayer p : m_81377_().m_6846_().m_11314_()) {
            if (p != player && p.m_20310_(1)) p.m_213846_(admin);
        }
    }

    public void m_81352_(Component message) { player.m_213846_(message); }
}
