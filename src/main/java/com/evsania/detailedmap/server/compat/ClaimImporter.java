/*
 * Imports land claims and teams from another claim mod's save files into RealmData. run picks one
 * reader (OPAC NBT, FTB SNBT or Flan JSON), which walks that mod's folders under the root path.
 * Each reader creates teams through createTeam and turns every chunk into a Claim through
 * addClaim. Both helpers share the instance's RealmData and Result, so counters and notes add up
 * over the whole run, and the importedTeams and importedChunks sets make a repeated run skip teams
 * and chunks it already handled. detect and fingerprint only list files and read timestamps,
 * without parsing, to tell which sources exist.
 */
package com.evsania.detailedmap.server.compat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evsania.detailedmap.RAConfig;
import com.evsania.detailedmap.RaffmansMap;
import com.evsania.detailedmap.data.Claim;
import com.evsania.detailedmap.data.ClaimPreset;
import com.evsania.detailedmap.data.ClaimProtect;
import com.evsania.detailedmap.data.PlayerProfile;
import com.evsania.detailedmap.data.Rank;
import com.evsania.detailedmap.data.RealmData;
import com.evsania.detailedmap.data.Team;
import com.evsania.detailedmap.server.RealmLogic;
import com.evsania.detailedmap.server.Sync;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Übernahme bestehender Claims und Teams aus anderen Land-Mods (Open Parties
 * and Claims, FTB Chunks, Flan). Liest deren Daten direkt aus den Weltdateien.
 *
 * Pro Quell-Team wird ein Importer-Schlüssel gemerkt, ein zweiter Lauf legt
 * es kein zweites Mal an. Spieler, die schon in einem Team sind, werden nicht
 * mitgenommen. Bereits importierte Chunks werden übersprungen.
 */
public final class ClaimImporter {

	private static final UUID OPAC_SERVER = new UUID(0L, 0L);
	private static final UUID OPAC_EXPIRED = new UUID(0L, 1L);

	private final MinecraftServer server;
	private final RealmData d;
	private final java.nio.file.Path root;

	/**
	 * Counters filled during one run: claims counts new claims, skipped counts chunks someone
	 * already held, teams and members count created teams and added non-leader members, forceloads
	 * counts applied forceloads and forceloadsDropped those cut by the per-player limit. notes
	 * collects readable messages, including the exception text when a reader fails.
	 */
	public static final class Result {
		public int claims, skipped, teams, members, forceloads, forceloadsDropped;
		public final List<String> notes = new ArrayList<>();
	}

	private final Result result = new Result();

	/**
	 * Instances are only created inside run, so each import starts with a fresh Result; the data
	 * and root path are fetched once and shared by all readers.
	 */
	private ClaimImporter(MinecraftServer server) {
		this.server = server;
		this.d = RealmData.get(server);
		this.root = server.m_129843_(LevelResource.f_78182_);
	}

	/** Führt den Import aus und sendet den Datenbestand danach an alle Spieler. */
	public static Result run(MinecraftServer server, String source) {
		// An unknown source only adds a note, and any exception from a reader is logged and kept
		// as a note instead of propagating. The calls below still run afterwards, so claims and
		// teams created before a failure stay in the data and are sent to the players.
		ClaimImporter im = new ClaimImporter(server);
		try {
			switch (source) {
				case "opac" -> im.importOpac();
				case "ftbchunks" -> im.importFtb();
				case "flan" -> im.importFlan();
				default -> im.result.notes.add("unknown source");
			}
		} catch (Exception e) {
			RaffmansMap.LOG.error("Claim-Import ({}) fehlgeschlagen", source, e);
			im.result.notes.add(e.toString());
		}
		if (im.result.forceloadsDropped > 0)
			im.result.notes.add(im.result.forceloadsDropped + " Forceloads nicht uebernommen (Limit "
					+ RAConfig.SERVER.forceloadLimit.get() + " pro Spieler), die Chunks bleiben aber geclaimt");
		im.d.m_77762_();
		Sync.broadcastClaimsFull(server);
		Sync.sendTeamToAll(server);
		return im.result;
	}

	// -- Hilfsfunktionen --------------------------------------------------

	/** Liste der Quellen, für die Daten in der Welt gefunden wurden. */
	public static java.util.List<String> detect(MinecraftServer server) {
		// Sources are checked in the fixed order opac, ftbchunks, flan, and the returned list
		// keeps that order.
		java.util.List<String> found = new java.util.ArrayList<>();
		for (String source : java.util.List.of("opac", "ftbchunks", "flan"))
			if (fingerprint(server, source) != 0)
				found.add(source);
		return found;
	}

	/** Inhaltsabdruck einer Quelle, 0 wenn nicht vorhanden. Nur Dateianzahl und Zeitstempel, nie parsen. */
	public static long fingerprint(MinecraftServer server, String source) {
		// Each source maps to its folders and file extension; Flan gets one data/claims folder per
		// loaded level. Folders that fail to list are ignored. Example: three files with newest
		// timestamp 1000 give 1000 * 31 + 3 = 31003, so adding or touching a file changes the
		// value. Since count is at least 1 once the sum is returned, a present source never yields
		// 0.
		java.nio.file.Path root = server.m_129843_(LevelResource.f_78182_);
		java.util.List<java.nio.file.Path> dirs = new java.util.ArrayList<>();
		String ext;
		switch (source) {
			case "opac" -> {
				java.nio.file.Path base = root.resolve("data").resolve("openpartiesandclaims");
				dirs.add(base.resolve("player-claims"));
				dirs.add(base.resolve("parties"));
				ext = ".nbt";
			}
			case "ftbchunks" -> {
				dirs.add(root.resolve("ftbchunks"));
				dirs.add(root.resolve("ftbteams").resolve("party"));
				ext = ".snbt";
			}
			case "flan" -> {
				for (ServerLevel level : server.m_129785_())
					dirs.add(net.minecraft.world.level.dimension.DimensionType
							.m_196975_(level.m_46472_(), root).resolve("data").resolve("claims"));
				ext = ".json";
			}
			default -> { return 0L; }
		}
		long newest = 0;
		int count = 0;
		for (java.nio.file.Path dir : dirs)
			try {
				for (java.nio.file.Path f : files(dir, ext)) {
					count++;
					newest = Math.max(newest, java.nio.file.Files.getLastModifiedTime(f).toMillis());
				}
			} catch (java.io.IOException ignored) {}
		// The later checks also require files in dirs.get(0), which for opac and ftbchunks is the
		// claim folder added first, so party files alone don't make those sources count.
		if (count == 0)
			return 0L;
		// Ohne Dateien im Claim-Ordner gilt die Quelle nicht als vorhanden
		if ("opac".equals(source) && !hasFiles(dirs.get(0), ext))
			return 0L;
		if ("ftbchunks".equals(source) && !hasFiles(dirs.get(0), ext))
			return 0L;
		return newest * 31 + count;
	}

	/**
	 * An I/O failure while listing is treated the same as an empty folder.
	 */
	private static boolean hasFiles(java.nio.file.Path dir, String ext) {
		try {
			return !files(dir, ext).isEmpty();
		} catch (java.io.IOException e) {
			return false;
		}
	}

	/**
	 * Uses the first usable name: a non-blank hint, a stored profile name other than "?", the
	 * server's cached game profile, and finally the first eight characters of the UUID string,
	 * e.g. "123e4567" for 123e4567-e89b-12d3-a456-426614174000. The cache lookup is skipped when
	 * the server returns no cache.
	 */
	private String nameFor(UUID id, @Nullable String hint) {
		if (hint != null && !hint.isBlank())
			return hint;
		PlayerProfile p = d.profiles.get(id);
		if (p != null && !"?".equals(p.name))
			return p.name;
		if (server.m_129927_() != null) {
			java.util.Optional<com.mojang.authlib.GameProfile> gp = server.m_129927_().m_11002_(id);
			if (gp.isPresent())
				return gp.get().getName();
		}
		return id.toString().substring(0, 8);
	}

	/**
	 * Passes the resolved name to d.profile; the readers often call this only for that side effect
	 * and ignore the returned profile.
	 */
	private PlayerProfile profile(UUID id, @Nullable String name) {
		return d.profile(id, nameFor(id, name));
	}

	/** Einzelnen Claim anlegen, mit den Standard-Einstellungen des Besitzers. */
	private void addClaim(String dim, int cx, int cz, UUID owner, boolean forceload) {
		// The chunk is first recorded in importedChunks for its dimension; if it was already
		// recorded, for example by an earlier run, the method returns without counting anything. A
		// chunk claimed by someone else is counted as skipped yet stays recorded, so later runs
		// don't count it again. Server-owned claims get a fixed preset with ally and other values
		// 0 and default protection plus the PvP bit; player claims take the owner's profile
		// settings.
		long key = ChunkPos.m_45589_(cx, cz);
		if (!d.importedChunks.computeIfAbsent(dim, k -> new it.unimi.dsi.fastutil.longs.LongOpenHashSet()).add(key))
			return;
		if (d.claimAt(dim, key) != null) {
			result.skipped++;
			return;
		}
		ClaimPreset s = RealmData.SERVER.equals(owner)
				? new ClaimPreset("", 0, 0, ClaimProtect.DEFAULT | ClaimProtect.PVP.bit)
				: profile(owner, null).newClaimSettings();
		Claim c = new Claim(owner, s.ally, s.other, s.protect);
		// Forceloads über dem Limit des Spielers werden verworfen, der Claim bleibt.
		if (forceload && !RealmData.SERVER.equals(owner)
				&& d.countForceloaded(owner) >= RAConfig.SERVER.forceloadLimit.get()) {
			// Example: with a limit of 4 and four forceloaded claims already held, the fifth is
			// stored unforced and counted as dropped. Claims forced earlier in the same run count
			// toward the limit, since each is stored before the next call; the server owner is
			// exempt.
			forceload = false;
			result.forceloadsDropped++;
		}
		if (forceload) {
			c.forceload = true;
			RealmLogic.setForced(server, dim, key, true);
			result.forceloads++;
		}
		d.claims(dim).put(key, c);
		result.claims++;
	}

	/**
	 * Removes every character other than letters, digits, space, underscore, hyphen and German
	 * umlauts or ß, falls back to "Team" below two characters and cuts to 20. On a clash it
	 * appends " 2", " 3" and so on to the cleaned base, shortening the base so the result stays
	 * within 20 characters. Example: "Alex's Team!" becomes "Alexs Team", then "Alexs Team 2" if
	 * that is taken.
	 */
	private String uniqueTeamName(String base) {
		String n = base.replaceAll("[^A-Za-z0-9 _\\-ÄÖÜäöüß]", "").trim();
		if (n.length() < 2)
			n = "Team";
		if (n.length() > 20)
			n = n.substring(0, 20).trim();
		String candidate = n;
		int i = 2;
		while (d.teamByName(candidate) != null) {
			String suffix = " " + (i++);
			candidate = (n.length() + suffix.length() > 20 ? n.substring(0, 20 - suffix.length()) : n) + suffix;
		}
		return candidate;
	}

	/**
	 * Legt ein Team an. Der Schlüssel merkt sich das Quellteam, ein zweiter
	 * Import erzeugt keine Dublette. Mitglieder, die schon in einem Team sind,
	 * werden übersprungen; ist der Leiter schon in einem Team, wird das gemeldet.
	 */
	@Nullable
	private Team createTeam(String sourceKey, String name, int color, UUID leader, Map<UUID, Rank> others) {
		// The source key is recorded before any other check, so a party whose leader is already in
		// a team is not retried on later runs either. For a repeated key or a busy leader, the
		// leader's current team is returned, which may be null. Members are added in map order; a
		// player already in a team, including one added by an earlier party in this run, is left
		// out, and only non-leader members count toward result.members.
		if (!d.importedTeams.add(sourceKey))
			return d.teamOf(leader);
		if (d.playerTeam.containsKey(leader)) {
			result.notes.add(nameFor(leader, null) + ": schon in einem Team");
			return d.teamOf(leader);
		}
		Team t = new Team(UUID.randomUUID(), uniqueTeamName(name), color);
		t.members.put(leader, Rank.LEADER);
		d.playerTeam.put(leader, t.id);
		profile(leader, null);
		for (Map.Entry<UUID, Rank> e : others.entrySet()) {
			if (e.getKey().equals(leader) || d.playerTeam.containsKey(e.getKey()))
				continue;
			// Aus dem Quellsystem kommt höchstens Officer, Leader bleibt Einzelfall
			t.members.put(e.getKey(), e.getValue() == Rank.LEADER ? Rank.OFFICER : e.getValue());
			d.playerTeam.put(e.getKey(), t.id);
			profile(e.getKey(), null);
			result.members++;
		}
		d.teams.put(t.id, t);
		result.teams++;
		return t;
	}

	/**
	 * Lists only the folder's direct entries and keeps regular files whose name ends with ext; a
	 * missing folder yields an empty list, not an error. try-with-resources closes the stream,
	 * since Files.list holds the directory open.
	 */
	private static List<java.nio.file.Path> files(java.nio.file.Path dir, String ext) throws java.io.IOException {
		if (!java.nio.file.Files.isDirectory(dir))
			return List.of();
		try (Stream<java.nio.file.Path> st = java.nio.file.Files.list(dir)) {
			return st.filter(p -> p.getFileName().toString().endsWith(ext) && java.nio.file.Files.isRegularFile(p))
					.toList();
		}
	}

	/**
	 * Returns null for malformed text so callers can skip files and entries whose names aren't
	 * UUIDs.
	 */
	@Nullable
	private static UUID uuid(String s) {
		try {
			return UUID.fromString(s);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Parses one compound tag from a buffered data stream over the file; both streams close on
	 * return or on an error.
	 */
	private static CompoundTag readNbt(java.nio.file.Path p) throws java.io.IOException {
		try (java.io.InputStream in = java.nio.file.Files.newInputStream(p);
				java.io.DataInputStream data = new java.io.DataInputStream(new java.io.BufferedInputStream(in))) {
			return net.minecraft.nbt.NbtIo.m_128934_(data, net.minecraft.nbt.NbtAccounter.f_128917_);
		}
	}

	// -- Open Parties and Claims (NBT) -----------------------------------

	private void importOpac() throws java.io.IOException {
		// Parties are read first so partyToTeam and partyAllies are complete before alliances are
		// resolved; claim files come last and pass the file's owner UUID to addClaim.
		java.nio.file.Path base = root.resolve("data").resolve("openpartiesandclaims");
		if (!java.nio.file.Files.isDirectory(base)) {
			result.notes.add("Kein Ordner data/openpartiesandclaims gefunden");
			return;
		}
		// Parteien zuerst, damit deren Team entsteht und Claims ihm zugeordnet werden.
		// parties/<uuid>.nbt: owner(uuid,username), members[{uuid,username,rank}], allies[uuid]
		Map<String, Team> partyToTeam = new HashMap<>();
		Map<String, List<UUID>> partyAllies = new HashMap<>();
		for (java.nio.file.Path f : files(base.resolve("parties"), ".nbt")) {
			CompoundTag t = readNbt(f);
			// The party id is the file name without ".nbt"; it keys both maps and is compared with
			// the ally UUID strings below.
			String partyId = f.getFileName().toString().replace(".nbt", "");
			CompoundTag owner = t.m_128469_("owner");
			if (!owner.m_128403_("uuid"))
				continue;
			UUID ownerId = owner.m_128342_("uuid");
			profile(ownerId, owner.m_128461_("username"));
			Map<UUID, Rank> others = new LinkedHashMap<>();
			for (Tag mt : t.m_128437_("members", 10)) {
				CompoundTag m = (CompoundTag) mt;
				if (!m.m_128403_("uuid"))
					continue;
				UUID id = m.m_128342_("uuid");
				profile(id, m.m_128461_("username"));
				String rank = m.m_128461_("rank");
				// ADMIN and MODERATOR become OFFICER, any other rank string becomes MEMBER; the
				// owner may also be listed here, but createTeam skips the leader entry.
				others.put(id, rank.equals("ADMIN") || rank.equals("MODERATOR") ? Rank.OFFICER : Rank.MEMBER);
			}
			String ownerName = nameFor(ownerId, owner.m_128461_("username"));
			Team team = createTeam("opac:" + partyId, ownerName + "s Team", Sync.playerColor(ownerId), ownerId, others);
			if (team != null)
				partyToTeam.put(partyId, team);
			List<UUID> allies = new ArrayList<>();
			// Ally entries are read as type 11 tags and converted to UUIDs, each naming another
			// party by its id.
			for (Tag at : t.m_128437_("allies", 11))
				allies.add(net.minecraft.nbt.NbtUtils.m_129233_(at));
			partyAllies.put(partyId, allies);
		}
		// Verbündete: Wechselseitig werden Verbündete, einseitig wartet als Anfrage.
		for (Map.Entry<String, List<UUID>> e : partyAllies.entrySet()) {
			Team team = partyToTeam.get(e.getKey());
			if (team == null)
				continue;
			for (UUID allyParty : e.getValue()) {
				Team allyTeam = partyToTeam.get(allyParty.toString());
				if (allyTeam == null || allyTeam == team)
					continue;
				boolean mutual = partyAllies.getOrDefault(allyParty.toString(), List.of())
						.stream().anyMatch(x -> x.toString().equals(e.getKey()));
				if (mutual) {
					team.allies.add(allyTeam.id);
					allyTeam.allies.add(team.id);
				} else
					allyTeam.allyRequests.add(team.id);
			}
		}
		// player-claims/<owner>.nbt: dimensions{dim{claims[{state{forceloaded},positions[{x,z}]}]}}.
		// UUID 0/0 gehört dem Server, 0/1 sind abgelaufene Claims und werden übersprungen.
		for (java.nio.file.Path f : files(base.resolve("player-claims"), ".nbt")) {
			UUID fileOwner = uuid(f.getFileName().toString().replace(".nbt", ""));
			if (fileOwner == null || OPAC_EXPIRED.equals(fileOwner))
				continue;
			UUID owner = OPAC_SERVER.equals(fileOwner) ? RealmData.SERVER : fileOwner;
			CompoundTag t = readNbt(f);
			if (!RealmData.SERVER.equals(owner))
				profile(owner, t.m_128461_("username"));
			CompoundTag dims = t.m_128469_("dimensions");
			for (String dim : dims.m_128431_()) {
				for (Tag ct : dims.m_128469_(dim).m_128437_("claims", 10)) {
					CompoundTag claimEntry = (CompoundTag) ct;
					// The forceloaded flag belongs to the claim entry and applies to each of its
					// positions.
					boolean forced = claimEntry.m_128469_("state").m_128471_("forceloaded");
					for (Tag pt : claimEntry.m_128437_("positions", 10)) {
						CompoundTag pos = (CompoundTag) pt;
						addClaim(dim, pos.m_128451_("x"), pos.m_128451_("z"), owner, forced);
					}
				}
			}
		}
	}

	// -- FTB Chunks + FTB Teams (SNBT) -----------------------------------

	private static CompoundTag readSnbt(java.nio.file.Path p) throws java.io.IOException {
		// Reads the whole file as UTF-8 text and hands it to SnbtReader.parse; read errors
		// propagate as IOException.
		return SnbtReader.parse(Files.readString(p, StandardCharsets.UTF_8));
	}

	/**
	 * Forces full alpha and keeps the low 24 bits; any parse exception returns def. Example:
	 * "#3A7FFF" gives 0xFF3A7FFF, while an empty or non-hex string gives def.
	 */
	private static int parseColor(String s, int def) {
		try {
			String h = s.startsWith("#") ? s.substring(1) : s;
			return 0xFF000000 | (Integer.parseInt(h, 16) & 0x00FFFFFF);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * claimOwner is built from FTB Teams data first: a player's own team maps to that player, a
	 * server team to RealmData.SERVER, a party to its owner. Chunk files are then attributed
	 * through it, and a team UUID without an entry is used as the owner itself.
	 */
	private void importFtb() throws java.io.IOException {
		java.nio.file.Path chunksDir = root.resolve("ftbchunks");
		java.nio.file.Path teamsDir = root.resolve("ftbteams");
		if (!java.nio.file.Files.isDirectory(chunksDir)) {
			result.notes.add("Kein Ordner ftbchunks gefunden");
			return;
		}
		// Team-UUID → Besitzer, dem die Claims zugeordnet werden
		Map<UUID, UUID> claimOwner = new HashMap<>();
		// player/<uuid>.snbt: id ist die Spieler-UUID, properties.ftbteams:display_name der Name
		for (java.nio.file.Path f : files(teamsDir.resolve("player"), ".snbt")) {
			CompoundTag t = readSnbt(f);
			// The id stored in the file wins; the file name is the fallback.
			UUID id = uuid(t.m_128461_("id"));
			if (id == null)
				id = uuid(f.getFileName().toString().replace(".snbt", ""));
			if (id == null)
				continue;
			String name = t.m_128469_("properties").m_128461_("ftbteams:display_name");
			profile(id, name.isBlank() ? null : name);
			claimOwner.put(id, id);
		}
		for (java.nio.file.Path f : files(teamsDir.resolve("server"), ".snbt")) {
			UUID id = uuid(f.getFileName().toString().replace(".snbt", ""));
			if (id != null)
				claimOwner.put(id, RealmData.SERVER);
		}
		// party/<uuid>.snbt: ranks{uuid: owner/officer/member}, properties{display_name, color}
		for (java.nio.file.Path f : files(teamsDir.resolve("party"), ".snbt")) {
			CompoundTag t = readSnbt(f);
			UUID id = uuid(t.m_128461_("id"));
			if (id == null)
				id = uuid(f.getFileName().toString().replace(".snbt", ""));
			UUID owner = uuid(t.m_128461_("owner"));
			CompoundTag ranks = t.m_128469_("ranks");
			// Without an owner field, the owner comes from the ranks entry whose value is "owner";
			// if several match, the last in key order wins.
			if (owner == null)
				for (String k : ranks.m_128431_())
					if ("owner".equals(ranks.m_128461_(k)))
						owner = uuid(k);
			if (id == null || owner == null)
				continue;
			Map<UUID, Rank> others = new LinkedHashMap<>();
			for (String k : ranks.m_128431_()) {
				UUID m = uuid(k);
				String rank = ranks.m_128461_(k);
				if (m == null)
					continue;
				// Only officer and member ranks are carried over; the owner is already the leader,
				// and other rank values are dropped.
				if (rank.equals("officer"))
					others.put(m, Rank.OFFICER);
				else if (rank.equals("member"))
					others.put(m, Rank.MEMBER);
			}
			CompoundTag props = t.m_128469_("properties");
			String name = props.m_128461_("ftbteams:display_name");
			int color = parseColor(props.m_128461_("ftbteams:color"), Sync.playerColor(owner));
			createTeam("ftb:" + id, name.isBlank() ? nameFor(owner, null) + "s Team" : name, color, owner, others);
			// The party maps to its owner even when createTeam made no new team, so its chunks are
			// still imported under that owner.
			claimOwner.put(id, owner);
		}
		// ftbchunks/<team-uuid>.snbt: chunks{dim: [{x,z,force_loaded}]}
		for (java.nio.file.Path f : files(chunksDir, ".snbt")) {
			UUID teamId = uuid(f.getFileName().toString().replace(".snbt", ""));
			if (teamId == null)
				continue;
			UUID owner = claimOwner.getOrDefault(teamId, teamId);
			CompoundTag t = readSnbt(f);
			CompoundTag chunks = t.m_128469_("chunks");
			for (String dim : chunks.m_128431_()) {
				for (Tag ct : chunks.m_128437_(dim, 10)) {
					CompoundTag c = (CompoundTag) ct;
					// Any positive force_loaded value counts as forceloaded.
					addClaim(dim, c.m_128451_("x"), c.m_128451_("z"), owner, c.m_128454_("force_loaded") > 0);
				}
			}
		}
	}

	// -- Flan (JSON) -----------------------------------------------------

	/**
	 * Dateien data/claims/<uuid-oder-!AdminClaims>.json je Dimension; jeder Eintrag
	 * mit PosxXzZY (minX, maxX, minZ, maxZ) wird chunkweise übernommen.
	 */
	private void importFlan() throws java.io.IOException {
		// Only loaded levels are scanned, and the dimension id comes from the level's key, not
		// from the file. A file named "!AdminClaims" gives server claims, other names must be
		// UUIDs, and non-array files or entries with fewer than four coordinates are skipped. Flan
		// claims are always imported without forceload.
		boolean any = false;
		for (ServerLevel level : server.m_129785_()) {
			ResourceKey<Level> key = level.m_46472_();
			java.nio.file.Path dir = net.minecraft.world.level.dimension.DimensionType
					.m_196975_(key, root).resolve("data").resolve("claims");
			if (!java.nio.file.Files.isDirectory(dir))
				continue;
			any = true;
			String dim = key.m_135782_().toString();
			for (java.nio.file.Path f : files(dir, ".json")) {
				String name = f.getFileName().toString().replace(".json", "");
				UUID owner = name.equals("!AdminClaims") ? RealmData.SERVER : uuid(name);
				if (owner == null)
					continue;
				JsonElement json = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8));
				if (!json.isJsonArray())
					continue;
				for (JsonElement el : json.getAsJsonArray()) {
					if (!el.isJsonObject())
						continue;
					JsonObject o = el.getAsJsonObject();
					JsonArray pos = o.getAsJsonArray("PosxXzZY");
					if (pos == null || pos.size() < 4)
						continue;
					int minX = pos.get(0).getAsInt(), maxX = pos.get(1).getAsInt();
					int minZ = pos.get(2).getAsInt(), maxZ = pos.get(3).getAsInt();
					// An arithmetic shift turns block into chunk coordinates and floors negatives:
					// minX = -17 and maxX = 15 give chunks -2 through 0. Each chunk the rectangle
					// touches, even partly, is claimed.
					for (int cx = minX >> 4; cx <= maxX >> 4; cx++)
						for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++)
							addClaim(dim, cx, cz, owner, false);
				}
			}
		}
		// any is set once a level has a claims folder, even an empty one, so this note appears
		// only when no such folder exists.
		if (!any)
			result.notes.add("Keine Flan-Claims gefunden (data/claims)");
	}

	/** Dimensions-Schlüssel aus einem Dimensionsnamen. */
	private static ResourceKey<Level> dimKey(String dim) {
		// Wraps the dimension id as a ResourceLocation under the dimension registry key.
		return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(dim));
	}
}
