package com.evsania.detailedmap.client.compat;

import com.evsania.detailedmap.RaffmansMap;
import com.evsania.detailedmap.data.Waypoint;
import com.evsania.detailedmap.data.WaypointIcon;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

/**
 * Optionale Integration der Waystones-Mod: liest die bekannten Waystones per
 * Reflection (Balm-Events und direkte Abfrage) und stellt sie als externe
 * Wegpunkte bereit. Ohne die Mod bleibt die Liste leer.
 */
public final class WaystonesCompat {

    /**
     * An immutable snapshot that is replaced whole and never changed in place. Volatile lets
     * list() return it without locking, while all writers are synchronized.
     */
    private static volatile List<Waypoint> current = List.of();
    private static boolean initialized;
    private static Method uid;
    private static Method name;
    private static Method dimension;
    private static Method pos;
    private static Method type;
    private static Method getKnown;
    private static boolean pollBroken;

    private WaystonesCompat() {}

    /** Aktuelle Waystones als Wegpunkte. */
    public static List<Waypoint> list() {
        return current;
    }

    /** Leert die Waystone-Liste. */
    public static void clear() {
        current = List.of();
    }

    public static void init() {
        // The flag is set before any check, so setup runs at most once and a failed setup is not
        // retried.
        if (initialized) return;
        initialized = true;
        // Without the mod, no reflection happens and the list stays empty.
        if (!ModList.get().isLoaded("waystones")) return;
        try {
            // Names are tried in order, and the first class present at runtime is used.
            Class<?> waystone = findClass(
                    "net.blay09.mods.waystones.api.Waystone",
                    "net.blay09.mods.waystones.api.IWaystone");
            uid = waystone.getMethod("getWaystoneUid");
            name = waystone.getMethod("getName");
            dimension = waystone.getMethod("getDimension");
            pos = waystone.getMethod("getPos");
            // Without this method no waystone is ever filtered by type.
            try { type = waystone.getMethod("getWaystoneType"); }
            catch (NoSuchMethodException ignored) {} // Version ohne Typ

            Class<?> manager = Class.forName("net.blay09.mods.waystones.core.PlayerWaystoneManager");
            // Namensvarianten je nach Waystones-Version
            for (String method : new String[] { "getActivatedWaystones", "getWaystones" }) {
                try {
                    getKnown = manager.getMethod(method, Player.class);
                    break;
                } catch (NoSuchMethodException ignored) {} // naechste Namensvariante
            }

            // Missing Balm classes or a failing list-event registration end setup here, and the
            // catch below keeps the map running without waystones.
            Class<?> balm = Class.forName("net.blay09.mods.balm.api.Balm");
            Object events = balm.getMethod("getEvents").invoke(null);
            Class<?> eventsApi = Class.forName("net.blay09.mods.balm.api.event.BalmEvents");
            Method onEvent = eventsApi.getMethod("onEvent", Class.class, Consumer.class);

            // Liste der bekannten Waystones
            Class<?> known = findClass(
                    "net.blay09.mods.waystones.api.event.WaystonesListReceivedEvent",
                    "net.blay09.mods.waystones.api.KnownWaystonesEvent");
            Method getWaystones = known.getMethod("getWaystones");
            // Listen anderer Waystone-Typen ignorieren
            Method knownType = null;
            try { knownType = known.getMethod("getWaystoneType"); }
            catch (NoSuchMethodException ignored) {}
            final Method typeOfList = knownType;
            Consumer<Object> onKnown = evt -> {
                try {
                    if (typeOfList != null) {
                        Object kind = typeOfList.invoke(evt);
                        // A null type on the event is accepted.
                        if (kind != null && !isWaystoneId(kind)) return;
                    }
                    Object list = getWaystones.invoke(evt);
                    // The list event replaces everything, so waystones missing from it disappear
                    // from the map.
                    if (list instanceof Collection<?> c) replaceAll(c);
                } catch (Throwable err) {
                    RaffmansMap.LOG.warn("Waystones-Liste konnte nicht gelesen werden: {}", err.toString());
                }
            };
            onEvent.invoke(events, known, onKnown);

            // Einzelne Waystone-Updates sofort uebernehmen
            try {
                Class<?> update = findClass(
                        "net.blay09.mods.waystones.api.event.WaystoneUpdateReceivedEvent",
                        "net.blay09.mods.waystones.api.WaystoneUpdateReceivedEvent");
                Method getWaystone = update.getMethod("getWaystone");
                Consumer<Object> onUpdate = evt -> {
                    try { upsert(getWaystone.invoke(evt)); }
                    catch (Throwable err) {
                        RaffmansMap.LOG.warn("Waystone-Update konnte nicht gelesen werden: {}", err.toString());
                    }
                };
                onEvent.invoke(events, update, onUpdate);
            } catch (ClassNotFoundException | NoSuchMethodException ignored) {
                // Version ohne das Event — Einzelupdates fehlen dann
            }

            // Entfernte Waystones sofort von der Karte nehmen
            try {
                Class<?> remove = Class.forName("net.blay09.mods.waystones.api.event.WaystoneRemoveReceivedEvent");
                Method getId = remove.getMethod("getWaystoneId");
                Consumer<Object> onRemove = evt -> {
                    try {
                        Object id = getId.invoke(evt);
                        if (id instanceof UUID uuid) removeId(uuid);
                    } catch (Throwable err) {
                        RaffmansMap.LOG.warn("Waystone-Entfernung konnte nicht gelesen werden: {}", err.toString());
                    }
                };
                onEvent.invoke(events, remove, onRemove);
            } catch (ClassNotFoundException | NoSuchMethodException ignored) {
                // Version ohne das Event — Entfernungen nur ueber Liste/Abfrage
            }

            RaffmansMap.LOG.info("Evsania's Detailed Map: Waystones-Integration aktiv");
        } catch (Throwable t) {
            // API passt nicht — Map laeuft ohne Waystones weiter
            RaffmansMap.LOG.warn("Evsania's Detailed Map: Waystones-Integration nicht moeglich: {}", t.toString());
        }
    }

    /** Erster in der Laufzeit vorhandener Klassenname. */
    private static Class<?> findClass(String... names) throws ClassNotFoundException {
        // If every name fails, the last lookup error is thrown, or an empty ClassNotFoundException
        // when no names were given.
        ClassNotFoundException last = null;
        for (String n : names) {
            try { return Class.forName(n); }
            catch (ClassNotFoundException e) { last = e; }
        }
        throw last == null ? new ClassNotFoundException() : last;
    }

    /**
     * Fragt die aktivierten Waystones des Spielers direkt ab und uebernimmt sie nur,
     * wenn sich die Menge geaendert hat.
     */
    public static void poll(Player player) {
        // After the first failure polling stays off for good; events keep updating.
        if (getKnown == null || pollBroken || player == null) return;
        try {
            Object result = getKnown.invoke(null, player);
            if (!(result instanceof Collection<?> all)) return;

            // Typfilter wie im Event-Handler
            List<Object> l = new ArrayList<>(all.size());
            for (Object ws : all) if (isWaystoneType(ws)) l.add(ws);

            // Leere Antwort nicht uebernehmen, solange schon Waystones bekannt sind
            if (l.isEmpty() && !current.isEmpty()) return;

            // Bei gleicher Anzahl ID, Name und Koordinaten vergleichen, damit auch ein
            // Austausch erkannt wird
            if (l.size() == current.size()) {
                // Keys combine id, name and x/y/z, and one changed or unconvertible entry marks
                // the set as changed. Differing counts skip this check and replace at once.
                boolean same = true;
                Set<String> have = new HashSet<>();
                for (Waypoint w : current)
                    have.add(w.id + "|" + w.name + "|" + w.x + "|" + w.y + "|" + w.z);
                for (Object ws : l) {
                    Waypoint w = convert(ws);
                    if (w == null || !have.contains(w.id + "|" + w.name + "|" + w.x + "|" + w.y + "|" + w.z)) {
                        same = false; break;
                    }
                }
                if (same) return; // unveraendert
            }
            replaceAll(l);
        } catch (Throwable t) {
            pollBroken = true; // weitere Abfragen abschalten, Events bleiben aktiv
            RaffmansMap.LOG.debug("Waystones-Abfrage nicht moeglich: {}", t.toString());
        }
    }

    /** Entfernt genau ein Waystone (immutable Listen bleiben intakt). */
    private static synchronized void removeId(UUID id) {
        List<Waypoint> out = new ArrayList<>();
        for (Waypoint w : current) if (!id.equals(w.id)) out.add(w);
        // A new list is made only when an entry was actually removed.
        if (out.size() != current.size()) current = List.copyOf(out);
    }

    private static synchronized void replaceAll(Collection<?> waystones) {
        List<Waypoint> out = new ArrayList<>();
        for (Object ws : waystones) {
            Waypoint w = convert(ws);
            // Waystones that fail to convert are left out without a log entry.
            if (w != null) out.add(w);
        }
        current = Collections.unmodifiableList(out);
    }

    /** Fuegt ein einzelnes Waystone hinzu oder aktualisiert es. */
    private static synchronized void upsert(Object ws) {
        Waypoint w = convert(ws);
        if (w == null) return;
        // Updates bekannter Waystones immer annehmen, neue nur fuer passende Typen
        boolean known = false;
        for (Waypoint o : current) if (o.id.equals(w.id)) { known = true; break; }
        if (!known && !isWaystoneType(ws)) return;
        List<Waypoint> out = new ArrayList<>(current);
        out.removeIf(old -> old.id.equals(w.id)); // gleiche UUID -> Position/Name ersetzen
        // The replaced entry moves to the end of the list.
        out.add(w);
        current = Collections.unmodifiableList(out);
    }

    /** Prueft den Waystone-Typ; ohne Typ-Methode oder bei Fehlern gilt jeder als passend. */
    private static boolean isWaystoneType(Object ws) {
        if (type == null) return true; // Version ohne Typ -> kein Filter
        try {
            Object t = type.invoke(ws);
            return t != null && isWaystoneId(t);
        } catch (Throwable e) {
            // A failing type lookup accepts the waystone rather than hiding it.
            return true;
        }
    }

    /** Prueft per toString, ob ein Typ-Objekt {@code waystones:waystone} ist oder auf {@code :waystone} endet. */
    private static boolean isWaystoneId(Object kind) {
        String id = kind.toString();
        // Any namespace with path "waystone" passes, e.g. "othermod:waystone", while
        // "waystones:sharestone" does not.
        return "waystones:waystone".equals(id) || id.endsWith(":waystone");
    }

    private static Waypoint convert(Object ws) {
        try {
            Waypoint w = new Waypoint();
            // A wrong return type or any reflection failure makes convert return null, and every
            // caller skips that entry.
            w.id = (UUID) uid.invoke(ws);
            Object n = name.invoke(ws);
            String s = n instanceof Component c ? c.getString()
                    : (n == null ? "" : n.toString());
            w.name = s.isBlank() ? "Waystone" : s;
            // ResourceKey -> dessen Id, sonst per String
            Object d = dimension.invoke(ws);
            // Anything else is stored as its string form, which is "null" for a null value.
            w.dim = d instanceof ResourceKey<?> rk ? rk.m_135782_().toString() : String.valueOf(d);
            BlockPos p = (BlockPos) pos.invoke(ws);
            w.x = p.m_123341_();
            w.y = p.m_123342_() + 1; // einen Block ueber dem Stein
            w.z = p.m_123343_();
            w.icon = WaypointIcon.WAYSTONE;
            // The colour always comes from the icon with opaque alpha, never from the waystone.
            w.color = 0xFF000000 | WaypointIcon.WAYSTONE.defaultColor;
            w.creator = "Waystones";
            w.external = true;
            return w;
        } catch (Throwable t) {
            return null;
        }
    }
}
