package com.evsania.detailedmap.server;

import com.evsania.detailedmap.RaffmansMap;
import com.evsania.detailedmap.network.RANetwork;
import com.evsania.detailedmap.network.SyncPacket;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Todes-Rangliste: wer am oeftesten stirbt.
 *
 * <p>Die Vanilla-Statistik (Tode) liegt als world/stats/&lt;uuid&gt;.json
 * auf der Platte und wird am Serverstart in den Speicher geladen.
 * Aktualisiert wird live bei Tod und Login.
 */
public final class DeathStats {

    /** So viele Eintraege tragen wir in die Listen-Karte. */
    public static final int TOP = 3;

    /**
     * getInt returns 0 for a UUID with no entry, so unknown players read as zero deaths.
     */
    private static final Object2IntOpenHashMap<UUID> DEATHS = new Object2IntOpenHashMap<>();
    /** Namen-Cache je UUID. */
    private static final Map<UUID, String> NAMES = new HashMap<>();

    private DeathStats() {}

    /** Die Statistiken aller Spieler von der Platte laden (Serverstart). */
    public static void load(MinecraftServer server) {
        // Clearing first ensures that a reload keeps no entries from players whose files are gone.
        reset();
        File dir = server.m_129843_(LevelResource.f_78175_).toFile();
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
        // listFiles returns null when the directory is missing or unreadable, and then nothing is
        // loaded.
        if (files == null) return;
        for (File f : files) {
            UUID id;
            try {
                // Strips ".json" from the file name. A file whose base name is not a UUID is
                // skipped.
                id = UUID.fromString(f.getName().substring(0, f.getName().length() - ".json".length()));
            } catch (IllegalArgumentException e) {
                continue; // keine UUID-Datei
            }
            try {
                int deaths = new ServerStatsCounter(server, f).m_13017_(Stats.f_12988_, Stats.f_12935_);
                DEATHS.put(id, deaths);
            } catch (RuntimeException e) {
                // Eine kaputte Stats-Datei soll den Start nicht aufhalten.
                RaffmansMap.LOG.warn("Todesliste: Statistik {} nicht lesbar", f.getName(), e);
            }
        }
    }

    public static void reset() {
        DEATHS.clear();
        NAMES.clear();
    }

    /** Login: aktuellen Stand uebernehmen und Liste verschicken. */
    public static void login(ServerPlayer sp) {
        DEATHS.put(sp.m_20148_(), sp.m_8951_().m_13017_(Stats.f_12988_, Stats.f_12935_));
        // Overwrites the cached name, so a changed player name shows up after the next login.
        NAMES.put(sp.m_20148_(), sp.m_36316_().getName());
        broadcast(sp.f_8924_);
    }

    /** Bei jedem Tod (+1 fuer den gerade erfolgten Tod). */
    public static void died(ServerPlayer sp) {
        // This must run before the stat counts the new death, or that death is counted twice.
        DEATHS.put(sp.m_20148_(), sp.m_8951_().m_13017_(Stats.f_12988_, Stats.f_12935_) + 1);
        NAMES.put(sp.m_20148_(), sp.m_36316_().getName());
        broadcast(sp.f_8924_);
    }

    /** Aktuelle Rangliste + Zeile des Empfaengers an alle verbundenen Spieler. */
    public static void broadcast(MinecraftServer server) {
        // The ranking is built once per broadcast. Each player then gets their own tag with their
        // rank.
        List<Map.Entry<UUID, String>> ranking = ranking(server);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            RANetwork.send(p, SyncPacket.DEATHS, tag(ranking, p.m_20148_()));
        }
    }

    /** Sortiert wie die Rangliste: meiste Tode zuerst, bei Gleichstand alphabetisch. */
    private static List<Map.Entry<UUID, String>> ranking(MinecraftServer server) {
        com.evsania.detailedmap.data.RealmData d = com.evsania.detailedmap.data.RealmData.get(server);
        List<Map.Entry<UUID, String>> list = new ArrayList<>();
        for (UUID id : DEATHS.keySet()) list.add(Map.entry(id, nameOf(server, d, id)));
        list.sort((a, b) -> {
            // Compares b against a to sort in descending order. For example, 5 deaths comes before
            // 2, and on a tie "alice" comes before "Bob".
            int c = Integer.compare(DEATHS.getInt(b.getKey()), DEATHS.getInt(a.getKey()));
            return c != 0 ? c : a.getValue().compareToIgnoreCase(b.getValue());
        });
        return list;
    }

    /** Name-Reihenfolge: Cache, RealmData, Profil-Cache, sonst "?". */
    private static String nameOf(MinecraftServer server, com.evsania.detailedmap.data.RealmData d, UUID id) {
        String name = NAMES.get(id);
        if (name != null) return name;
        name = d.nameOf(id);
        if ("?".equals(name) && server.m_129927_() != null) {
            name = server.m_129927_().m_11002_(id).map(com.mojang.authlib.GameProfile::getName).orElse("?");
        }
        // "?" is cached as well, so a failed lookup is not retried until reset.
        NAMES.put(id, name);
        return name;
    }

    /** Die Rangzeile mit den Top-Eintraegen und der Platzierung des Empfaengers. */
    private static CompoundTag tag(List<Map.Entry<UUID, String>> ranking, UUID me) {
        CompoundTag t = new CompoundTag();
        ListTag top = new ListTag();
        for (int i = 0; i < ranking.size() && top.size() < TOP; i++) {
            UUID id = ranking.get(i).getKey();
            int deaths = DEATHS.getInt(id);
            // The list is sorted by deaths in descending order, so once one entry has zero deaths,
            // all later entries do too.
            if (deaths <= 0) break; // nie gestorben gibt keinen Tod-Platz
            CompoundTag e = new CompoundTag();
            e.m_128359_("n", ranking.get(i).getValue());
            e.m_128405_("c", deaths);
            e.m_128379_("me", id.equals(me));
            top.add(e);
        }
        t.m_128365_("top", top);
        int rank = 0;
        // The rank covers the whole list, including zero-death players, so a player with no deaths
        // still gets a rank if they have an entry.
        for (int i = 0; i < ranking.size(); i++) {
            if (ranking.get(i).getKey().equals(me)) {
                rank = i + 1;
                break;
            }
        }
        t.m_128405_("rank", rank); // 0 = nicht in der Liste
        t.m_128405_("mine", DEATHS.getInt(me));
        return t;
    }
}
