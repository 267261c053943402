// Stand-in for Minecraft's MinecraftServer: world folder, levels, players, commands, and a queue of tasks for its thread.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import com.mojang.logging.LogUtils;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

public abstract class MinecraftServer implements Executor {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    protected MinecraftServer(Path worldDir) { this.worldDir = worldDir; }

    /** Queues the task for the server thread (run by {@link #runQueuedTasks}); safe from any thread. */
    @Override
    public void execute(Runnable task) { tasks.add(task); }

    /** Host: runs the queued tasks, including ones queued meanwhile. */
    public void runQueuedTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** Host: one server tick; ticks the players. */
    public void tick() {
        for (ServerPlayer p : playerList.m_11314_()) p.tick();
    }

    /** Host: adds a level under its dimension key. */
    public void addLevel(ResourceKey<Level> key, ServerLevel level) { levels.put(key, level); }

    public Iterable<ServerLevel> m_129785_() { return levels.values(); }

    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }

    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }

    public PlayerList m_6846_() { return playerList; }

    public GameProfileCache m_129927_() { return profileCache; }

    /** Messages to the server itself go to its log. */
    public void m_213846_(Component message) { LogUtils.getLogger().info(message.getString()); }

    public Commands getCommands() { return commands; }

    /** A path in the world folder, e.g. "stats" gives {@code <world>/stats}. */
    public Path m_129843_(LevelResource resource) { return worldDir.resolve(resource.m_78187_()).normalize(); }

    /** The world's name is its folder's name. */
    public WorldData m_129910_() {
        String name = worldDir.toAbsolutePath().normalize().getFileName().toString();
        return () -> name;
    }
}
