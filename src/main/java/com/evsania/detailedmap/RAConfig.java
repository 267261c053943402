/*
 * Defines every tunable setting of the mod as two Forge config specs: a server spec for gameplay
 * rules and a client spec for map display. A static initializer passes each nested class's
 * constructor to a ForgeConfigSpec.Builder, which returns the filled holder paired with the
 * finished spec. The constructors group keys into TOML sections with push and pop. Every field is
 * a value handle that is read with get() once Forge has loaded the matching file. The specs take
 * effect only after the mod's entry class registers them with Forge.
 */
package com.evsania.detailedmap;

import net.minecraftforge.common.ForgeConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/** Alle konfigurierbaren Werte, getrennt nach Server (Regeln) und Client (Darstellung). */
public final class RAConfig {

    /**
     * The spec is what gets registered with Forge and describes the file layout, while the holder
     * below exposes the typed values built from the same builder. Each spec and holder pair must
     * therefore come from one configure call.
     */
    public final static ForgeConfigSpec SERVER_SPEC;
    public final static Server SERVER;
    public final static ForgeConfigSpec CLIENT_SPEC;
    public final static Client CLIENT;

    static {
        // configure calls Server::new with the builder, then builds a spec from everything that
        // constructor defined and returns both as a pair: the holder on the left, the spec on the
        // right.
        Pair<Server, ForgeConfigSpec> s = new ForgeConfigSpec.Builder().configure(Server::new);
        // Static finals must each be assigned exactly once in this block, which is why the pair is
        // unpacked here rather than in field initializers.
        SERVER = s.getLeft(); SERVER_SPEC = s.getRight();
        Pair<Client, ForgeConfigSpec> c = new ForgeConfigSpec.Builder().configure(Client::new);
        CLIENT = c.getLeft(); CLIENT_SPEC = c.getRight();
    }

    /**
     * Never instantiated; all access goes through the static fields.
     */
    private RAConfig() {}

    @SuppressWarnings("unused")
    public static class Server {

        public final ForgeConfigSpec.BooleanValue fogOfWar;
        public final ForgeConfigSpec.IntValue exploreRadius;
        public final ForgeConfigSpec.BooleanValue exploreViewDistance;

        public final ForgeConfigSpec.IntValue claimsPerPlayer;
        public final ForgeConfigSpec.IntValue maxTeamMembers;
        public final ForgeConfigSpec.BooleanValue shareAllyPositions;

        public final ForgeConfigSpec.IntValue forceloadLimit;
        public final ForgeConfigSpec.IntValue claimExpiryDays;
        public final ForgeConfigSpec.BooleanValue claimEnterMessages;

        public final ForgeConfigSpec.BooleanValue territoryIntros;
        public final ForgeConfigSpec.BooleanValue autoImport;
        public final ForgeConfigSpec.BooleanValue intruderAlerts;

        public final ForgeConfigSpec.BooleanValue warEnabled;
        public final ForgeConfigSpec.BooleanValue warPvp;
        public final ForgeConfigSpec.BooleanValue warRaiding;
        public final ForgeConfigSpec.IntValue warMinDefenders;
        public final ForgeConfigSpec.IntValue warCooldownMinutes;

        public final ForgeConfigSpec.BooleanValue teamChat;
        public final ForgeConfigSpec.BooleanValue pings;

        public final ForgeConfigSpec.BooleanValue stanceEnabled;
        public final ForgeConfigSpec.BooleanValue passiveNoPvp;
        public final ForgeConfigSpec.BooleanValue passiveNoWar;
        public final ForgeConfigSpec.BooleanValue aggressiveExposed;
        public final ForgeConfigSpec.IntValue stanceCooldownHours;

        /**
         * Each push opens a TOML section and each pop closes it. Keys resolve relative to the open
         * section, which lets war and stance both use the key "enabled". A missing pop would nest
         * every later section inside the previous one and change all following key paths.
         */
        Server(ForgeConfigSpec.Builder b) {
            b.push("exploration");
            // A comment call applies only to the next define, so each comment must be followed
            // directly by its define.
            fogOfWar = b.comment("Fog of War: unerkundete Chunks sind auf der Karte verdeckt")
                    .define("fogOfWar", true);
            // defineInRange checks the inclusive bounds when the file is validated, and Forge
            // corrects out-of-range entries on load, so readers can rely on a value from 1 to 12.
            exploreRadius = b.comment("Radius in Chunks um einen Spieler, der als erkundet gilt (nur wenn exploreViewDistance aus ist)")
                    .defineInRange("exploreRadius", 4, 1, 12);
            exploreViewDistance = b.comment("Erkundet ist alles, was der Server an Spieler schickt (Sichtweite des Servers)")
                    .define("exploreViewDistance", true);
            b.pop();

            b.push("claims");
            // Passing several strings to comment writes one comment line per string. The range
            // starts at 0, so zero claims per player is a legal setting.
            claimsPerPlayer = b.comment("Wie viele Chunks jeder Spieler claimen darf (Teams haben automatisch mehr: jedes Mitglied bringt seine eigenen mit)",
                            "Einzelnen Spielern kann ein Admin mit /rmap admin setbonus <Spieler> <Chunks> zusaetzliche Chunks geben")
                    .defineInRange("claimsPerPlayer", 500, 0, 100000);
            b.pop();

            b.push("teams");
            maxTeamMembers = b.comment("Maximale Mitglieder pro Team")
                    .defineInRange("maxTeamMembers", 20, 1, 500);
            shareAllyPositions = b.comment("Verbuendete sehen sich gegenseitig dauerhaft auf der Karte")
                    .define("shareAllyPositions", false);
            // Field declaration order does not matter. The section is set by whichever push is
            // open when define runs, so intruderAlerts, teamChat and pings end up under teams.
            intruderAlerts = b.comment("Teams bekommen eine Warnung, wenn Fremde oder Feinde ihr Gebiet betreten (jeder Spieler kann sie im Client ausschalten)")
                    .define("intruderAlerts", true);
            teamChat = b.comment("Team-Chat (/tc) erlauben")
                    .define("teamChat", true);
            pings = b.comment("Pings an das eigene Team erlauben")
                    .define("pings", true);
            b.pop();

            b.push("protection");
            forceloadLimit = b.comment("Wie viele eigene Claims ein Spieler forceloaden darf (Farmen laufen weiter)")
                    .defineInRange("forceloadLimit", 10, 0, 1000);
            // The upper bound of 3650 days is about ten years.
            claimExpiryDays = b.comment("Claims von Spielern, die so viele Tage offline sind, werden freigegeben (0 = nie)")
                    .defineInRange("claimExpiryDays", 30, 0, 3650);
            claimEnterMessages = b.comment("Actionbar-Nachricht beim Betreten eines Claims")
                    .define("claimEnterMessages", true);
            territoryIntros = b.comment("Grosses Intro beim ersten Betreten eines fremden Gebiets (einmal pro Team/Spieler)")
                    .define("territoryIntros", true);
            b.pop();

            b.push("war");
            // Keys in this section are short (enabled, pvp, raiding) because the section qualifies
            // them, so the full path is war.enabled.
            warEnabled = b.comment("Teams koennen sich gegenseitig den Krieg erklaeren")
                    .define("enabled", true);
            warPvp = b.comment("Im Krieg gilt PvP zwischen den Teams auch in Claims mit PvP-Schutz")
                    .define("pvp", true);
            warRaiding = b.comment("Im Krieg duerfen Feinde im Gebiet des Gegners abbauen, bauen, Kisten und Tueren oeffnen (Raids)")
                    .define("raiding", false);
            // The file key minDefendersOnline differs from the field name warMinDefenders.
            // Renaming the key or its section would leave existing user values under the old path
            // unread, and the new path would fall back to its default.
            warMinDefenders = b.comment("Raids nur, wenn mindestens so viele Mitglieder des angegriffenen Teams online sind (Schutz vor Offline-Raids)")
                    .defineInRange("minDefendersOnline", 1, 0, 100);
            // The range tops out at 10080 minutes, which is 7 × 24 × 60, one week.
            warCooldownMinutes = b.comment("Nach einem Friedensschluss kann dasselbe Team so viele Minuten keinen neuen Krieg erklaeren")
                    .defineInRange("cooldownMinutes", 60, 0, 10080);
            b.pop();

            b.push("stance");
            stanceEnabled = b.comment("Teams koennen ihre Haltung waehlen: passiv, neutral oder aggressiv")
                    .define("enabled", true);
            passiveNoPvp = b.comment("Passive Teams: ihre Mitglieder koennen nicht angreifen und nicht angegriffen werden (PvP)")
                    .define("passiveNoPvp", true);
            passiveNoWar = b.comment("Passive Teams koennen keinen Krieg erklaeren und keinen erklaert bekommen")
                    .define("passiveNoWar", true);
            aggressiveExposed = b.comment("Aggressive Teams: ihre Mitglieder sind auch in Claims mit PvP-Schutz angreifbar")
                    .define("aggressiveExposed", true);
            // The upper bound of 720 hours equals 30 days. A value of 0 is allowed by the range.
            stanceCooldownHours = b.comment("Wartezeit in Stunden zwischen zwei Haltungs-Wechseln (gegen schnelles Hin- und Herschalten)")
                    .defineInRange("cooldownHours", 12, 0, 720);
            b.pop();

            b.push("import");
            // The two strings become two separate comment lines above the key in the file.
            autoImport = b.comment("Claims und Teams aus Open Parties and Claims, FTB Chunks und Flan beim Serverstart automatisch uebernehmen",
                            "(einmalig; aendern sich deren Daten, werden nur neue Claims/Teams nachgeholt, nichts wird ueberschrieben)")
                    .define("autoImport", true);
            b.pop();
        }
    }

    @SuppressWarnings("unused")
    public static class Client {

        public final ForgeConfigSpec.BooleanValue minimapEnabled;
        public final ForgeConfigSpec.IntValue minimapSize;
        public final ForgeConfigSpec.DoubleValue minimapZoom;
        public final ForgeConfigSpec.IntValue minimapCorner;
        public final ForgeConfigSpec.BooleanValue minimapEntities;
        public final ForgeConfigSpec.BooleanValue minimapMobAvatars;
        public final ForgeConfigSpec.BooleanValue minimapWaypoints;
        public final ForgeConfigSpec.BooleanValue minimapClaims;
        public final ForgeConfigSpec.BooleanValue minimapFog;
        public final ForgeConfigSpec.BooleanValue minimapCoords;
        public final ForgeConfigSpec.BooleanValue minimapAutoCave;
        public final ForgeConfigSpec.BooleanValue minimapTopDown;
        public final ForgeConfigSpec.IntValue minimapShape;
        public final ForgeConfigSpec.BooleanValue minimapRotate;
        public final ForgeConfigSpec.IntValue minimapOffsetX;
        public final ForgeConfigSpec.IntValue minimapOffsetY;
        public final ForgeConfigSpec.DoubleValue minimapOpacity;
        public final ForgeConfigSpec.IntValue minimapFrame;
        public final ForgeConfigSpec.BooleanValue minimapCompass;
        public final ForgeConfigSpec.BooleanValue minimapArea;
        public final ForgeConfigSpec.BooleanValue minimapTime;
        public final ForgeConfigSpec.DoubleValue minimapEntityScale;
        public final ForgeConfigSpec.DoubleValue minimapPlayerScale;
        public final ForgeConfigSpec.DoubleValue minimapWaypointScale;

        public final ForgeConfigSpec.BooleanValue mapEntities;
        public final ForgeConfigSpec.BooleanValue mapWaypoints;
        public final ForgeConfigSpec.BooleanValue mapClaims;
        public final ForgeConfigSpec.BooleanValue mapFog;
        public final ForgeConfigSpec.BooleanValue mapGrid;
        public final ForgeConfigSpec.BooleanValue mapDiorama;
        public final ForgeConfigSpec.BooleanValue mapDepthShading;
        public final ForgeConfigSpec.IntValue mapQuality;
        public final ForgeConfigSpec.BooleanValue mapFigures;
        public final ForgeConfigSpec.BooleanValue mapDayNight;
        public final ForgeConfigSpec.BooleanValue deathReturn;
        public final ForgeConfigSpec.BooleanValue deathWaypoints;
        public final ForgeConfigSpec.BooleanValue mapFollow;
        public final ForgeConfigSpec.DoubleValue mapEntityScale;
        public final ForgeConfigSpec.DoubleValue mapPlayerScale;
        public final ForgeConfigSpec.DoubleValue mapWaypointScale;

        public final ForgeConfigSpec.BooleanValue worldWaypoints;
        public final ForgeConfigSpec.IntValue worldWaypointsRange;
        public final ForgeConfigSpec.DoubleValue worldWaypointScale;
        public final ForgeConfigSpec.BooleanValue showWaystones;
        public final ForgeConfigSpec.IntValue bossHealthThreshold;
        public final ForgeConfigSpec.IntValue maxAvatars;
        public final ForgeConfigSpec.BooleanValue showTeamCapes;
        public final ForgeConfigSpec.IntValue menuScale;
        public final ForgeConfigSpec.BooleanValue autoImportWaypoints;
        public final ForgeConfigSpec.BooleanValue waypointBeams;
        public final ForgeConfigSpec.BooleanValue intruderAlertsClient;
        public final ForgeConfigSpec.BooleanValue intruderSound;
        public final ForgeConfigSpec.BooleanValue pingSound;

        public final ForgeConfigSpec.BooleanValue deathList;
        public final ForgeConfigSpec.IntValue deathListCorner;
        public final ForgeConfigSpec.IntValue deathListOffsetX;
        public final ForgeConfigSpec.IntValue deathListOffsetY;

        Client(ForgeConfigSpec.Builder b) {
            b.push("minimap");
            // No comment call precedes this define, so the key is written to the file without an
            // explanation.
            minimapEnabled = b.define("enabled", true);
            // Field names and file keys differ here: minimapSize is stored as sizePx and
            // minimapZoom as zoomLevel. Code reads the field, while users edit the key.
            minimapSize = b.comment("Groesse (Hoehe) in GUI-Pixeln")
                    .defineInRange("sizePx", 140, 48, 400);
            minimapZoom = b.comment("Pixel pro Block")
                    .defineInRange("zoomLevel", 2.0, 0.25, 6.0);
            // Integer codes 0 to 3 name the four corners. deathListCorner reuses the same coding
            // and range, but its default is 1 instead of 0.
            minimapCorner = b.comment("0=oben rechts, 1=oben links, 2=unten rechts, 3=unten links")
                    .defineInRange("corner", 0, 0, 3);
            minimapEntities = b.define("showEntities", true);
            minimapMobAvatars = b.define("mobAvatars", true);
            minimapWaypoints = b.define("showWaypoints", true);
            minimapClaims = b.define("showClaims", true);
            minimapFog = b.define("showFog", true);
            minimapCoords = b.define("showCoords", true);
            minimapAutoCave = b.comment("Wechselt unter Tage automatisch in die Hoehlenebene")
                    .define("autoCave", true);
            minimapTopDown = b.comment("Minimap senkrecht von oben (wie Xaero) statt schraeg (Diorama)")
                    .define("topDown", false);
            // The range 0 to 5 matches the six shapes listed in the comment string. The bound and
            // the text have to be kept in step by hand.
            minimapShape = b.comment("Form: 0=Quadrat, 1=Abgerundet, 2=Kreis, 3=Rechteck breit, 4=Oval, 5=Sechseck")
                    .defineInRange("shape", 0, 0, 5);
            minimapRotate = b.comment("Minimap dreht sich mit der Blickrichtung (oben = wohin du schaust, nutzt die Draufsicht)")
                    .define("rotate", false);
            // Offsets may go as low as -4000, so the minimap can be pushed past the screen edge.
            minimapOffsetX = b.comment("Abstand zur gewaehlten Ecke (waagrecht, GUI-Pixel, negativ = ueber den Rand hinaus)")
                    .defineInRange("offsetX", 0, -4000, 4000);
            minimapOffsetY = b.comment("Abstand zur gewaehlten Ecke (senkrecht, GUI-Pixel, negativ = ueber den Rand hinaus)")
                    .defineInRange("offsetY", 0, -4000, 4000);
            // The lower bound of 0.2 keeps the minimap from becoming fully transparent.
            minimapOpacity = b.comment("Deckkraft der Minimap (0.2 - 1.0)")
                    .defineInRange("opacity", 1.0, 0.2, 1.0);
            // The range 0 to 4 covers the five frame options named in the comment string.
            minimapFrame = b.comment("Rahmen: 0=Dunkel, 1=Hell, 2=Teamfarbe, 3=Gold, 4=Kein Rahmen")
                    .defineInRange("frame", 0, 0, 4);
            minimapCompass = b.comment("N/O/S/W am Rand anzeigen").define("compass", true);
            minimapArea = b.comment("Biom bzw. Gebiet unter der Minimap anzeigen").define("showArea", true);
            minimapTime = b.comment("Ingame-Uhrzeit unter der Minimap anzeigen").define("showTime", false);
            // These three scale values and the three in the fullscreen section share the range 0.4
            // to 2.5 but are separate settings, so the minimap and the full map are sized
            // independently.
            minimapEntityScale = b.comment("Groesse der Mob-Koepfe/Punkte auf der Minimap")
                    .defineInRange("entityScale", 1.0, 0.4, 2.5);
            minimapPlayerScale = b.comment("Groesse von dir (Pfeil) und anderen Spielern auf der Minimap")
                    .defineInRange("playerScale", 1.0, 0.4, 2.5);
            minimapWaypointScale = b.comment("Groesse der Waypoint-Symbole auf der Minimap")
                    .defineInRange("waypointScale", 1.0, 0.4, 2.5);
            b.pop();

            b.push("fullscreen");
            mapEntities = b.define("showEntities", true);
            mapWaypoints = b.define("showWaypoints", true);
            mapClaims = b.define("showClaims", true);
            mapFog = b.define("showFog", true);
            mapGrid = b.define("showChunkGrid", false);
            mapDiorama = b.comment("3D-Diorama-Ansicht als Standard (sonst flache Draufsicht)")
                    .define("diorama", true);
            mapDepthShading = b.comment("Tiefen-Schattierung: Sonnenschatten, dunkler unter Baeumen und in Taelern")
                    .define("depthShading", true);
            // The default of 2 is the top of the 0 to 2 range. Passing two strings splits the
            // description over two comment lines.
            mapQuality = b.comment("Kartenqualitaet: 2 = Hoch (Raytracing, 4 Strahlen pro Pixel), 1 = Mittel (Raytracing, 1 Strahl pro Pixel),",
                            "0 = Niedrig (ohne Raytracing, nur Oberflaeche als Hoehenfeld, fuer schwache PCs)")
                    .defineInRange("quality", 2, 0, 2);
            mapFigures = b.comment("Mobs und Spieler als bewegte Figuren mit Highlight-Rand statt Koepfen (Minimap und Karte)")
                    .define("figures", true);
            mapDayNight = b.comment("Tag & Nacht: nachts wird die Karte dunkler, Lichtquellen leuchten warm (Minimap und Karte)")
                    .define("dayNight", true);
            deathReturn = b.comment("Nach dem Tod Pfeil und Entfernung zur Todesstelle, bis man dort war")
                    .define("deathReturn", true);
            mapFollow = b.comment("Vollbild-Karte folgt dem Spieler, bis man sie verschiebt").define("follow", true);
            mapEntityScale = b.comment("Groesse der Mob-Koepfe/Punkte auf der Vollbild-Karte")
                    .defineInRange("entityScale", 1.0, 0.4, 2.5);
            mapPlayerScale = b.comment("Groesse von dir (Pfeil) und anderen Spielern auf der Vollbild-Karte")
                    .defineInRange("playerScale", 1.0, 0.4, 2.5);
            mapWaypointScale = b.comment("Groesse der Waypoint-Symbole auf der Vollbild-Karte")
                    .defineInRange("waypointScale", 1.0, 0.4, 2.5);
            b.pop();

            b.push("general");
            // deathWaypoints is declared among the map fields but defined here, so its key lives
            // under general, not fullscreen.
            deathWaypoints = b.comment("Beim Tod automatisch einen Waypoint setzen").define("deathWaypoints", true);
            worldWaypoints = b.comment("Waypoints auch in der Welt anzeigen (ohne Karte)").define("worldWaypoints", true);
            // Zero is a legal value here, and the key's comment text gives it the meaning of no
            // limit.
            worldWaypointsRange = b.comment("Maximale Entfernung fuer Waypoints in der Welt (0 = unbegrenzt)")
                    .defineInRange("worldWaypointsMaxDistance", 0, 0, 100000);
            // This scale has a maximum of 2.0, not the 2.5 used by the map scales.
            worldWaypointScale = b.comment("Groesse der Waypoint-Symbole in der Welt (mit Entfernungstext)")
                    .defineInRange("worldWaypointScale", 1.0, 0.4, 2.0);
            showWaystones = b.comment("Freigeschaltete Waystones (Mod Waystones) als Waypoints anzeigen").define("showWaystones", true);
            // The lower bound of 20 stops the threshold from being set below that many maximum
            // health points.
            bossHealthThreshold = b.comment("Mobs mit mindestens so viel Max-HP gelten als Boss (zusaetzlich zum Boss-Tag)")
                    .defineInRange("bossHealthThreshold", 150, 20, 100000);
            // Zero is allowed, which the comment text describes as drawing every mob as a dot.
            maxAvatars = b.comment("Max. Mob-Koepfe gleichzeitig auf der Karte (Rest = Punkte)")
                    .defineInRange("maxAvatars", 24, 0, 200);
            showTeamCapes = b.comment("Team-Capes anderer Spieler anzeigen").define("showTeamCapes", true);
            // Zero is an automatic mode, not the smallest fixed step; the fixed steps run from 1
            // to 6.
            menuScale = b.comment("Groesse der Menues: 0 = automatisch passend, 1-6 = feste Stufe (wie GUI-Groesse)")
                    .defineInRange("menuScale", 0, 0, 6);
            autoImportWaypoints = b.comment("Waypoints aus Xaero's Minimap beim Betreten einer Welt automatisch uebernehmen")
                    .define("autoImportWaypoints", true);
            waypointBeams = b.comment("Lichtstrahl in Waypoint-Farbe ueber jedem Waypoint in der Welt")
                    .define("waypointBeams", true);
            // The key intruderAlerts also exists in the server config's teams section. The two
            // live in separate files, so this client switch and the server rule are stored and
            // read independently.
            intruderAlertsClient = b.comment("Warnung anzeigen, wenn Fremde oder Feinde euer Gebiet betreten")
                    .define("intruderAlerts", true);
            intruderSound = b.comment("Warnton bei Eindringlingen").define("intruderSound", true);
            pingSound = b.comment("Ton, wenn ein Teammitglied pingt").define("pingSound", true);
            b.pop();

            b.push("deathlist");
            // The key "enabled" does not clash with the ones under war and stance because it sits
            // in the deathlist section of a different file.
            deathList = b.comment("Todesliste auf dem Bildschirm: die 3 Spieler mit den meisten Toden und darunter du")
                    .define("enabled", true);
            deathListCorner = b.comment("0=oben rechts, 1=oben links, 2=unten rechts, 3=unten links")
                    .defineInRange("corner", 1, 0, 3);
            // These offsets use the same -4000 to 4000 range as the minimap offsets.
            deathListOffsetX = b.comment("Abstand zur gewaehlten Ecke (waagrecht, GUI-Pixel)")
                    .defineInRange("offsetX", 0, -4000, 4000);
            deathListOffsetY = b.comment("Abstand zur gewaehlten Ecke (senkrecht, GUI-Pixel)")
                    .defineInRange("offsetY", 0, -4000, 4000);
            b.pop();
        }
    }
}
