/*
 * Keeps the player's personal waypoints and the ids of personal waypoints hidden in the world
 * view, persisted as one NBT file per world. load must run first: it clears both collections, sets
 * the file path and reads the file if it exists. Before load and after unload, save does nothing
 * because the path is null. Every mutation rewrites the whole file at once. all merges personal,
 * team and, depending on config, Waystones entries into a fresh list for display.
 */
package com.evsania.detailedmap.client;

import com.evsania.detailedmap.RAConfig;
import com.evsania.detailedmap.RaffmansMap;
import com.evsania.detailedmap.client.compat.WaystonesCompat;
import com.evsania.detailedmap.data.Waypoint;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Clientseitige persönliche Wegpunkte, je Welt in waypoints.dat gespeichert.
 */
public final class ClientWaypoints {
    /**
     * Holds at most one entry per id, because put and putAll remove any entry with the same id
     * before adding.
     */
    private static final List<Waypoint> LIST = new ArrayList<>();
    /** Persönliche Wegpunkte, die der Spieler in der Welt ausgeblendet hat. */
    private static final Set<UUID> HIDDEN_IN_WORLD = new HashSet<>();
    /**
     * Null means no world is loaded, so save skips writing.
     */
    @Nullable private static Path file;
    private ClientWaypoints() {}

    /**
     * Read-only view; changes must go through put, putAll or remove so they are saved.
     */
    public static List<Waypoint> list() { return Collections.unmodifiableList(LIST); }

    /** Alle anzeigbaren Wegpunkte: persönliche, die des Teams und (falls aktiviert) Waystones. */
    public static List<Waypoint> all() {
        // A new list is built on each call, and the three sources are concatenated without
        // de-duplication.
        List<Waypoint> l = new ArrayList<>(LIST);
        l.addAll(ClientState.teamWaypoints);
        if (RAConfig.CLIENT.showWaystones.get()) l.addAll(WaystonesCompat.list());
        return l;
    }

    /** Persönlicher Wegpunkt in der Welt ausgeblendet. */
    public static boolean hiddenInWorld(UUID id) { return HIDDEN_IN_WORLD.contains(id); }

    /** Ausblenden / wieder einblenden (rein lokal). */
    public static void toggleHiddenInWorld(UUID id) {
        // remove returns false when the id was absent, so one call flips the state: the first call
        // hides, the second shows again.
        if (!HIDDEN_IN_WORLD.remove(id)) HIDDEN_IN_WORLD.add(id);
        save();
    }

    // -------- Datei --------

    /** Zielordner je Welt: %Minecraft%/raffmansmap/<key>/. */
    public static Path worldDir() {
        Minecraft mc = Minecraft.m_91087_();
        IntegratedServer sp = mc.m_91092_();
        String key;
        if (sp != null) {
            Path root = sp.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize();
            key = "sp_" + (root.getFileName() == null ? "world" : root.getFileName().toString());
        } else if (mc.m_91089_() != null) {
            key = "mp_" + mc.m_91089_().f_105363_;
        } else {
            key = "unknown";
        }
        // Characters outside letters, digits, dot, underscore and hyphen become underscores, e.g.
        // "sp_My World!" becomes "sp_My_World_".
        key = key.replaceAll("[^A-Za-z0-9._-]", "_");
        return mc.f_91069_.toPath().resolve("raffmansmap").resolve(key);
    }

    /** Lädt waypoints.dat (falls vorhanden) und merkt sich den Speicherort bis [unload]. */
    public static void load(Path dir) {
        // Both collections are cleared before the existence check, so a world without a file
        // starts empty, and file is still set so later saves create it.
        LIST.clear();
        HIDDEN_IN_WORLD.clear();
        file = dir.resolve("waypoints.dat");
        try {
            File f = file.toFile();
            if (!f.exists()) return;
            CompoundTag t = NbtIo.m_128937_(f);
            // If the stored list has another element type, an empty list comes back and nothing is
            // loaded.
            for (Tag tag : t.m_128437_("list", 10)) LIST.add(Waypoint.load((CompoundTag) tag)); // 10 = Compound
            for (Tag tag : t.m_128437_("hiddenInWorld", 8)) { // 8 = String
                // A malformed UUID string is skipped on its own without aborting the rest of the
                // load.
                try { HIDDEN_IN_WORLD.add(UUID.fromString(tag.m_7916_())); } catch (IllegalArgumentException ignored) {}
            }
        } catch (Exception e) {
            // Entries read before the failure stay loaded, and file stays set, so the next save
            // writes exactly those.
            RaffmansMap.LOG.warn("Waypoints konnten nicht geladen werden: {}", e.toString());
        }
    }

    public static void save() {
        if (file == null) return;
        try {
            // The per-world folder is not created by worldDir, so the first save creates it.
            Files.createDirectories(file.getParent());
            CompoundTag t = new CompoundTag();
            ListTag l = new ListTag();
            for (Waypoint w : LIST) l.add(w.save());
            t.m_128365_("list", l);
            ListTag hidden = new ListTag();
            for (UUID id : HIDDEN_IN_WORLD) hidden.add(StringTag.m_129297_(id.toString()));
            t.m_128365_("hiddenInWorld", hidden);
            NbtIo.m_128944_(t, file.toFile());
        } catch (Exception e) {
            RaffmansMap.LOG.warn("Waypoints konnten nicht gespeichert werden: {}", e.toString());
        }
    }

    /**
     * Saves before clearing; clearing first would write empty lists, and nulling file first would
     * skip the write.
     */
    public static void unload() { save(); LIST.clear(); HIDDEN_IN_WORLD.clear(); file = null; }

    // -------- Mutation --------

    public static void put(Waypoint w) {
        // A replaced entry moves to the end of the list.
        LIST.removeIf(o -> o.id.equals(w.id));
        LIST.add(w);
        save();
    }

    /** Viele auf einmal mit nur einem Speichervorgang. */
    public static void putAll(Collection<Waypoint> ws) {
        // Duplicate ids within ws resolve to the last one, and the file is written only once after
        // the loop.
        for (Waypoint w : ws) {
            LIST.removeIf(o -> o.id.equals(w.id));
            LIST.add(w);
        }
        save();
    }

    /**
     * The file is written only when an entry was actually removed.
     */
    public static void remove(UUID id) { if (LIST.removeIf(o -> o.id.equals(id))) save(); }
}
