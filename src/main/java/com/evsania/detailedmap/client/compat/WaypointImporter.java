/*
 * Finds Xaero minimap world folders under two search roots, parses the waypoint text files in
 * their dimension subfolders into Waypoint objects, and copies them into ClientWaypoints.
 * findXaero runs readXaeroWorld on each world folder; that walks the dim% folders and feeds each
 * accepted file, line by line, to parseXaeroLine. Each Source is flagged when its folder name
 * matches a name built from the current single-player world or server. importAll adds copies with
 * fresh ids and skips near-duplicates. importSource and autoImport share a set of identity keys
 * stored as NBT in imported.dat, so the automatic import does not bring back entries it has
 * already seen.
 */
package com.evsania.detailedmap.client.compat;

import com.evsania.detailedmap.RAConfig;
import com.evsania.detailedmap.RaffmansMap;
import com.evsania.detailedmap.client.ClientState;
import com.evsania.detailedmap.client.ClientWaypoints;
import com.evsania.detailedmap.data.Waypoint;
import com.evsania.detailedmap.data.WaypointIcon;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Importiert Wegpunkte aus Xaero's Minimap, mit zwei Suchordner-Wurzeln:
 *  - &lt;spielordner&gt;/xaero/minimap/&lt;welt&gt;/&lt;dim&gt;/mw…​.txt
 *  - &lt;spielordner&gt;/XaeroWaypoints/…​
 */
public final class WaypointImporter {

    private WaypointImporter() {}

    /**
     * One Xaero world folder with every waypoint parsed from it. matchesCurrent sets its place in
     * findXaero's order and decides whether autoImport uses it.
     */
    public static final class Source {
        public final Path folder;
        public final String name;
        public final List<Waypoint> waypoints;
        public final boolean matchesCurrent;

        Source(Path folder, List<Waypoint> waypoints, boolean matchesCurrent) {
            this.folder = folder;
            this.name = folder.getFileName().toString();
            this.waypoints = waypoints;
            this.matchesCurrent = matchesCurrent;
        }

        /** Lesbarer Name ("Multiplayer_example.com" → "example.com"). */
        public String label() {
            String n = name;
            // Only this exact prefix, with a capital M, is removed; every other name is returned
            // unchanged.
            if (n.startsWith("Multiplayer_")) n = n.substring("Multiplayer_".length());
            return n;
        }
    }

    // ---------- Discovery ----------

    private static List<Path> roots() {
        // Both roots share this base, so a folder name found under both roots gives two separate
        // Sources.
        Path game = Minecraft.m_91087_().f_91069_.toPath();
        return List.of(
                game.resolve("xaero").resolve("minimap"),
                game.resolve("XaeroWaypoints"));
    }

    /** Alle auf diesem Rechner gefundenen Xaero-Welt-Ordner. */
    public static List<Source> findXaero() {
        // Computed once per scan, so every folder is tested against the same set of names.
        Set<String> wanted = currentNames();
        List<Source> out = new ArrayList<>();
        for (Path root : roots()) {
            // A missing root is skipped silently; only errors while listing are logged.
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> s = Files.list(root)) {
                s.filter(Files::isDirectory).forEach(dir -> {
                    List<Waypoint> wps = readXaeroWorld(dir);
                    // Folders with no parsable waypoint are dropped, so an empty result means
                    // nothing importable was found.
                    if (!wps.isEmpty())
                        out.add(new Source(dir, wps, matches(dir.getFileName().toString(), wanted)));
                });
            } catch (Exception e) {
                // Sources already added stay in the list, including those from this root before
                // the failure.
                RaffmansMap.LOG.warn("Xaero-Ordner {} nicht lesbar: {}", root, e.toString());
            }
        }
        // Matching folders come first, then names sort lowercased; for example, a matching "Zeta"
        // comes before a non-matching "alpha".
        out.sort(Comparator.<Source>comparingInt(x -> x.matchesCurrent ? 0 : 1)
                .thenComparing(x -> x.name.toLowerCase(Locale.ROOT)));
        return out;
    }

    /** Ersetzt [<>:"/\\|?*] durch "_", trimmt und schreibt klein. */
    private static String clean(String s) {
        // Game names and folder names are cleaned the same way so they can compare equal; for
        // example, "Multiplayer_Example.com:25565" becomes "multiplayer_example.com_25565".
        return s.replaceAll("[<>:\"/\\\\|?*]", "_").trim().toLowerCase(Locale.ROOT);
    }

    /** Ordnernamen, die zur aktuellen Welt/zum aktuellen Server passen. */
    private static Set<String> currentNames() {
        Set<String> names = new LinkedHashSet<>();
        Minecraft mc = Minecraft.m_91087_();
        IntegratedServer sp = mc.m_91092_();
        if (sp != null) {
            // normalize drops trailing "." segments, so the last path element is a real folder
            // name and not ".".
            Path root = sp.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize();
            // getFileName is null only for a root path, which is then left out.
            if (root.getFileName() != null)
                names.add(clean(root.getFileName().toString()));
            // A second candidate comes from m_5462_ of m_129910_, so either value can match a
            // folder.
            names.add(clean(sp.m_129910_().m_5462_()));
        } else {
            ServerData sd = mc.m_91089_();
            // With a missing or blank address no names are added, so nothing is flagged as
            // matching.
            if (sd != null && sd.f_105363_ != null && !sd.f_105363_.isBlank()) {
                String ip = sd.f_105363_.trim();
                // The port is cut only when there is exactly one colon. "play.example.net:25566"
                // gives host "play.example.net"; an address with two or more colons stays whole.
                String host = ip.contains(":") && ip.indexOf(':') == ip.lastIndexOf(':')
                        ? ip.substring(0, ip.indexOf(':')) : ip;
                // Three variants are added: the address as typed, the bare host, and the host with
                // the default port 25565. Cleaning turns each ":" into "_".
                names.add(clean("Multiplayer_" + ip));
                names.add(clean("Multiplayer_" + host));
                names.add(clean("Multiplayer_" + host + ":25565"));
                // A non-blank f_105362_ value adds one more candidate.
                if (sd.f_105362_ != null && !sd.f_105362_.isBlank())
                    names.add(clean("Multiplayer_" + sd.f_105362_));
            }
        }
        return names;
    }

    private static boolean matches(String folder, Set<String> wanted) {
        // The folder name is cleaned the same way as the wanted names before the exact lookup.
        String f = clean(folder);
        if (wanted.contains(f)) return true;
        // Multiplayer-Ordner mit Anhängen nach "_" großzügig matchen
        for (String w : wanted)
            if (w.startsWith("multiplayer_") && f.startsWith("multiplayer_")) {
                // Cleaning turned the port colon into "_", so an all-digit part after the first
                // "_" is treated as a port and cut off. An empty part also passes allMatch, so
                // "x_" gives "x".
                String host = w.substring("multiplayer_".length());
                int sep = host.indexOf('_'); // Port entfernen
                // Wanted "multiplayer_example.com_25565" gives bare "example.com". A host whose
                // first "_" is at index 0, or is followed by non-digits, stays whole.
                String bare = sep > 0 && host.substring(sep + 1).chars().allMatch(Character::isDigit)
                        ? host.substring(0, sep) : host;
                // The "_" after bare is required, so bare "example.com" matches folder
                // "multiplayer_example.com_foo" but not "multiplayer_example.com.au".
                if (f.equals("multiplayer_" + bare) || f.startsWith("multiplayer_" + bare + "_"))
                    return true;
            }
        return false;
    }

    // ---------- Parsing ----------

    public static List<Waypoint> readXaeroWorld(Path world) {
        List<Waypoint> out = new ArrayList<>();
        // Only subfolders are examined, and their names decide the dimension; plain files directly
        // in the world folder are skipped.
        try (Stream<Path> dims = Files.list(world)) {
            for (Path dimDir : dims.toList()) {
                if (!Files.isDirectory(dimDir)) continue;
                String dim = dimFromFolder(dimDir.getFileName().toString());
                if (dim == null) continue; // kein Dimensionsordner
                try (Stream<Path> files = Files.list(dimDir)) {
                    for (Path f : files.toList()) {
                        String fn = f.getFileName().toString();
                        // Only files named mw….txt or exactly waypoints.txt are read; every other
                        // file in a dimension folder is ignored.
                        if (fn.endsWith(".txt") && (fn.startsWith("mw") || fn.equals("waypoints.txt")))
                            readXaeroFile(f, dim, out);
                    }
                }
            }
        } catch (Exception e) {
            // Reached only by listing errors, because readXaeroFile handles its own. Waypoints
            // read so far are still returned.
            RaffmansMap.LOG.warn("Xaero-Waypoints in {} nicht lesbar: {}", world, e.toString());
        }
        return out;
    }

    /**
     * Ordnername → Dimension-Id: dim%0=overworld · dim%-1=nether · dim%1=end,
     * sonst dim%ns$pfad → "ns:pfad".
     */
    @Nullable
    static String dimFromFolder(String folder) {
        // Any name without the "dim%" prefix gives null, and readXaeroWorld skips that folder.
        if (!folder.startsWith("dim%")) return null;
        String id = folder.substring(4);
        return switch (id) {
            case "0" -> "minecraft:overworld";
            case "-1" -> "minecraft:the_nether";
            case "1" -> "minecraft:the_end";
            default -> {
                // Example: "dim%mymod$sky%top" becomes "mymod:sky/top".
                int sep = id.indexOf('$');
                // No "$", or a "$" at index 0, gives null, as for "dim%7" or "dim%$end".
                if (sep <= 0) yield null;
                // ":" steht im Ordnernamen als "$", "/" als "%"
                yield id.substring(0, sep) + ":" + id.substring(sep + 1).replace('%', '/');
            }
        };
    }

    private static void readXaeroFile(Path file, String dim, List<Waypoint> out) {
        // A read error ends this file but keeps the waypoints already appended to out.
        try (BufferedReader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = r.readLine()) != null) {
                // Lines that are not waypoints, or that fail to parse, give null and are dropped
                // without logging.
                Waypoint w = parseXaeroLine(line, dim);
                if (w != null) out.add(w);
            }
        } catch (Exception e) {
            RaffmansMap.LOG.warn("Xaero-Datei {} nicht lesbar: {}", file, e.toString());
        }
    }

    /** Feldindizes einer "waypoint:"-Zeile: 1=Name, 2=Kürzel, 3–5=x/y/z, 6=Farbe, 8=Typ. */
    @Nullable
    static Waypoint parseXaeroLine(String line, String dim) {
        if (line == null || !line.startsWith("waypoint:")) return null; // andere Zeilen ignorieren
        // Limit -1 keeps empty trailing fields, so field indices stay fixed even when fields are
        // empty.
        String[] f = line.split(":", -1);
        // Fields 1 to 5 are read without further checks, so shorter lines are rejected here.
        if (f.length < 6) return null;
        try {
            Waypoint w = new Waypoint();
            // "§§" is turned back into a colon, since a real colon would have split the field.
            String name = f[1].replace("§§", ":").trim();

            int type = f.length > 8 ? parseInt(f[8], 0) : 0; // Typen 1 und 2 gelten als Todespunkte
            // Death points get the translated name and the DEATH icon, and later the DEATH default
            // colour, whatever name and colour the line had.
            if (name.startsWith("gui.xaero_deathpoint") || type == 1 || type == 2) {
                name = Component.m_237115_("raffmansmap.import.deathpoint").getString();
                w.icon = WaypointIcon.DEATH;
            } else {
                w.icon = guessIcon(name);
            }
            // An empty name falls back to field 2, and to "Waypoint" when that is empty too.
            if (name.isEmpty()) name = f[2].isEmpty() ? "Waypoint" : f[2];
            w.name = name.length() > 32 ? name.substring(0, 32) : name;

            // A non-numeric x, y or z throws NumberFormatException, which rejects the whole line;
            // only y accepts "~".
            w.x = Integer.parseInt(f[3].trim());
            // "~" → Standardhoehe 64
            w.y = "~".equals(f[4].trim()) ? 64 : Integer.parseInt(f[4].trim());
            w.z = Integer.parseInt(f[5].trim());
            w.dim = dim;

            int ci = f.length > 6 ? parseInt(f[6], 0) : 0;
            // Indices 0–15 pick from XAERO_COLORS. Any other value, negative ones included, is
            // OR-ed with an opaque alpha, so 20 gives 0xFF000014. A missing or non-numeric field
            // gives index 0.
            w.color = (ci >= 0 && ci < XAERO_COLORS.length) ? XAERO_COLORS[ci] : (0xFF000000 | ci);
            // Must come after the palette step, because it overwrites that colour for death
            // points.
            if (w.icon == WaypointIcon.DEATH) w.color = 0xFF000000 | WaypointIcon.DEATH.defaultColor;

            // Since creator is non-empty here, importAll keeps "Xaero" instead of putting in the
            // player's name.
            w.creator = "Xaero";
            return w;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Xaero-Farbpalette, nach Farbindex. */
    private static final int[] XAERO_COLORS = {
            0xFF000000, 0xFF0000AA, 0xFF00AA00, 0xFF00AAAA,
            0xFFAA0000, 0xFFAA00AA, 0xFFFFAA00, 0xFFAAAAAA,
            0xFF555555, 0xFF5555FF, 0xFF55FF55, 0xFF55FFFF,
            0xFFFF5555, 0xFFFF55FF, 0xFFFFFF55, 0xFFFFFFFF
    };

    private static int parseInt(String s, int def) {
        // Trims first so padded numbers still parse; a failure gives def instead of rejecting the
        // line.
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
    }

    /** Rät das Symbol aus dem Xaero-(Deutsch/Englisch-)Namen. */
    static WaypointIcon guessIcon(String name) {
        // Checks run in order and the first hit wins. "Nether Base" gives BASE before PORTAL is
        // tried, and "Spawner" gives BOSS before the FLAG check for "spawn".
        String n = name.toLowerCase(Locale.ROOT);
        if (has(n, "home", "haus", "zuhause", "bett", "bed")) return WaypointIcon.HOME;
        if (has(n, "base", "basis", "lager", "camp")) return WaypointIcon.BASE;
        if (has(n, "portal", "nether")) return WaypointIcon.PORTAL;
        if (has(n, "dorf", "village", "händler", "trader")) return WaypointIcon.VILLAGE;
        if (has(n, "diamant", "diamond", "erz", "ore", "eisen", "iron", "gold", "debris", "kohle", "coal", "mine")) return WaypointIcon.ORE;
        if (has(n, "farm", "feld", "weizen")) return WaypointIcon.FARM;
        if (has(n, "spawner", "boss", "dungeon", "festung", "fortress")) return WaypointIcon.BOSS;
        if (has(n, "end", "stronghold")) return WaypointIcon.END;
        if (has(n, "höhle", "hoehle", "cave")) return WaypointIcon.CAVE;
        if (has(n, "burg", "castle", "schloss")) return WaypointIcon.CASTLE;
        if (has(n, "hafen", "boot", "boat", "schiff", "ship")) return WaypointIcon.HARBOR;
        if (has(n, "kiste", "chest", "loot", "schatz", "treasure")) return WaypointIcon.CHEST;
        if (has(n, "spawn")) return WaypointIcon.FLAG;
        if (has(n, "gefahr", "danger", "achtung")) return WaypointIcon.DANGER;
        return WaypointIcon.GENERIC;
    }

    private static boolean has(String n, String... words) {
        // Plain substring test with no word boundaries.
        for (String w : words) if (n.contains(w)) return true;
        return false;
    }

    // ---------- Einspielen ----------

    /** Identitaetsschluessel eines Wegpunkts. */
    private static String key(Waypoint w) {
        // Uses exact coordinates plus the lowercased name, so moving a waypoint by one block gives
        // a new key.
        return w.dim + "|" + w.x + "|" + w.y + "|" + w.z + "|" + w.name.toLowerCase(Locale.ROOT);
    }

    /** Liegt schon sehr nah ein Wegpunkt am selben Ort? */
    private static boolean duplicate(Waypoint w, List<Waypoint> existing) {
        // Same dimension, within 1 block on x and z and 2 on y. For example, (10,64,10) and
        // (11,66,9) count as the same place; names are not compared.
        for (Waypoint o : existing)
            if (o.dim.equals(w.dim) && Math.abs(o.x - w.x) <= 1 && Math.abs(o.z - w.z) <= 1
                    && Math.abs(o.y - w.y) <= 2) return true;
        return false;
    }

    /**
     * Spielt Wegpunkte in der Instanz ein. {@code skip} = Identitaetsschluessel, die
     * nicht uebernommen werden; neue Schluessel werden dort eingetragen. Ueberspringt
     * Ueberlappungen mit vorhandenen Wegpunkten. Gibt die Anzahl zurueck.
     */
    public static int importAll(List<Waypoint> wps, @Nullable Set<String> skip) {
        // A copy, so that waypoints added in this call also count as existing, which catches
        // duplicates inside wps itself.
        List<Waypoint> existing = new ArrayList<>(ClientWaypoints.list());
        List<Waypoint> added = new ArrayList<>();
        for (Waypoint w : wps) {
            String k = key(w);
            if (skip != null && skip.contains(k)) continue;
            // The key is recorded before the duplicate check, so an overlapping waypoint is marked
            // seen and not tried again later.
            if (skip != null) skip.add(k);
            if (duplicate(w, existing)) continue;
            // Each added waypoint is a copy with a new random id and shared set to false.
            Waypoint c = w.copy();
            c.id = UUID.randomUUID();
            c.shared = false;
            if (c.creator.isEmpty()) c.creator = ClientState.myName();
            existing.add(c);
            added.add(c);
        }
        // One putAll for the whole batch; nothing is stored when nothing was added.
        if (!added.isEmpty()) ClientWaypoints.putAll(added);
        return added.size();
    }

    /** Spielt eine Quelle manuell ein und merkt ihre Eintraege als importiert vor. */
    public static int importSource(Source s) {
        Set<String> seen = loadSeen();
        // With skip null, earlier keys don't block a manual import; overlaps with existing
        // waypoints still do.
        int n = importAll(s.waypoints, null); // manuell: nichts ueberspringen
        // Every key of the source is stored, including those skipped as duplicates.
        for (Waypoint w : s.waypoints) seen.add(key(w));
        saveSeen(seen); // beim automatischen Import nicht erneut uebernehmen
        return n;
    }

    // ---------- Automatischer Import beim Betreten ----------

    /** Spielt Wegpunkte der zum aktuellen Server/zur aktuellen Welt passenden Xaero-Ordner ein. */
    public static void autoImport() {
        // When the config option is off, nothing is read or written.
        if (!RAConfig.CLIENT.autoImportWaypoints.get()) return;
        try {
            // One seen set serves all matching sources, so a waypoint in two matching folders is
            // imported once.
            Set<String> seen = loadSeen();
            int total = 0;
            for (Source s : findXaero()) if (s.matchesCurrent)
                total += importAll(s.waypoints, seen);
            // Saved even when nothing was added.
            saveSeen(seen);
            Minecraft mc = Minecraft.m_91087_();
            // The chat message needs at least one import and a non-null f_91074_.
            if (total > 0 && mc.f_91074_ != null)
                mc.f_91074_.m_5661_(Component.m_237110_(
                        "raffmansmap.import.auto_done", total).m_130940_(ChatFormatting.GREEN), false);
        } catch (Throwable t) {
            // Throwable is caught, so a failed import never reaches the caller of autoImport.
            RaffmansMap.LOG.warn("Automatischer Waypoint-Import fehlgeschlagen: {}", t.toString());
        }
    }

    private static File seenFile() {
        // imported.dat lives in the directory given by ClientWaypoints.worldDir.
        return ClientWaypoints.worldDir().resolve("imported.dat").toFile();
    }

    private static Set<String> loadSeen() {
        Set<String> out = new HashSet<>();
        try {
            File f = seenFile();
            // A missing file gives an empty set, so every key counts as new.
            if (!f.exists()) return out;
            CompoundTag t = NbtIo.m_128937_(f);
            for (Tag tag : t.m_128437_("keys", 8))
                out.add(tag.m_7916_());
        } catch (Exception e) {
            // After a read error the set may be empty or partial, so keys can be imported again.
            RaffmansMap.LOG.warn("Import-Liste nicht lesbar: {}", e.toString());
        }
        return out;
    }

    private static void saveSeen(Set<String> keys) {
        try {
            File f = seenFile();
            // Parent folders are created first so the write works for a directory that does not
            // exist yet.
            Files.createDirectories(f.toPath().getParent());
            CompoundTag t = new CompoundTag();
            ListTag l = new ListTag();
            // The whole set overwrites the file with no merge, so callers must load, change and
            // save in that order.
            for (String k : keys) l.add(StringTag.m_129297_(k));
            t.m_128365_("keys", l);
            NbtIo.m_128944_(t, f);
        } catch (Exception e) {
            RaffmansMap.LOG.warn("Import-Liste nicht speicherbar: {}", e.toString());
        }
    }
}
