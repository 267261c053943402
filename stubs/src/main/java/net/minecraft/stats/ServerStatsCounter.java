// Stand-in for Minecraft's ServerStatsCounter: one player's statistics, read from and saved to <world>/stats/<uuid>.json.
package net.minecraft.stats;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import net.minecraft.server.MinecraftServer;

public class ServerStatsCounter {
    /** 1.20.1's data version, written into the file as the game does. */
    private static final int DATA_VERSION = 3465;

    private final File file;
    /** Stat type id -> stat id -> value, e.g. "minecraft:custom" -> "minecraft:deaths" -> 3. */
    private final Map<String, Map<String, Integer>> values = new TreeMap<>();

    /** Reads the file if it exists; an unreadable file is logged and leaves the statistics empty. */
    public ServerStatsCounter(MinecraftServer server, File file) {
        this.file = file;
        if (!file.isFile()) return;
        try {
            JsonObject stats = JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject()
                    .getAsJsonObject("stats");
            if (stats == null) return;
            for (String type : stats.keySet()) {
                Map<String, Integer> group = values.computeIfAbsent(type, k -> new TreeMap<>());
                JsonObject entries = stats.getAsJsonObject(type);
                for (String stat : entries.keySet()) group.put(stat, entries.get(stat).getAsInt());
            }
        } catch (IOException | RuntimeException e) {
            values.clear();
            LogUtils.getLogger().error("Couldn't read statistics file {}", file, e);
        }
    }

    public <T> int m_13017_(StatType<T> type, T stat) {
        return values.getOrDefault(type.id.toString(), Map.of()).getOrDefault(stat.toString(), 0);
    }

    public <T> void increment(StatType<T> type, T stat, int amount) {
        values.computeIfAbsent(type.id.toString(), k -> new TreeMap<>()).merge(stat.toString(), amount, Integer::sum);
    }

    /** Writes {"stats":{type:{stat:value}},"DataVersion":...}, creating the stats folder. */
    public void save() {
        JsonObject stats = new JsonObject();
        values.forEach((type, group) -> {
            JsonObject entries = new JsonObject();
            group.forEach(entries::addProperty);
            stats.add(type, entries);
        });
        JsonObject root = new JsonObject();
        root.add("stats", stats);
        root.addProperty("DataVersion", DATA_VERSION);
        try {
            Files.createDirectories(file.toPath().getParent());
            Files.writeString(file.toPath(), root.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtils.getLogger().error("Couldn't save stats to {}", file, e);
        }
    }
}
