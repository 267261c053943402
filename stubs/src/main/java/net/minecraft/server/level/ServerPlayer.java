// Stand-in for Minecraft's ServerPlayer: a player on the server, with its connection, level and statistics.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelResource;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    /** The link to the player's client; null for a player without one. Set by the host. */
    public ServerGamePacketListenerImpl f_8906_;
    private final ServerStatsCounter stats;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        f_8924_ = server;
        stats = new ServerStatsCounter(server,
                server.m_129843_(LevelResource.f_78175_).resolve(m_20148_() + ".json").toFile());
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    public ServerStatsCounter m_8951_() { return stats; }

    /**
     * Host: the player dies (after the host has posted the death event): health 0 and one more
     * death in the statistics.
     */
    public void die(DamageSource source) {
        setHealth(0f);
        stats.increment(Stats.f_12988_, Stats.f_12935_, 1);
    }
}
