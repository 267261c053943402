// Stand-in for the game's start: a small host that loads the mod, runs an integrated server on flat worlds and takes a player's commands one a line.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

public class Main {
    /** Chunks loaded around a player, each way. */
    static final int VIEW = 4;

    /** The mod is constructed once per game process, as the loader does. */
    private static String modId;

    private final Path gameDir;
    private final String worldName;
    private final String playerName;
    private final PrintStream out;

    private Minecraft mc;
    private IntegratedServer server;
    private final List<KeyMapping> keys = new ArrayList<>();
    private final Map<String, IGuiOverlay> overlays = new LinkedHashMap<>();
    private final Map<UUID, Set<Long>> loaded = new LinkedHashMap<>();
    private ServerPlayer local;
    private double mouseX = -1, mouseY = -1;
    /** Mobs on the server; items dropped by break; fire and fluid sources that spread on the next tick. */
    private final List<Mob> mobs = new ArrayList<>();
    private final Map<ItemEntity, String> drops = new LinkedHashMap<>();
    private final Set<Spread> spreading = new java.util.LinkedHashSet<>();
    private boolean ticking;

    private record Spread(ServerLevel level, BlockPos pos) {}

    public Main(Path gameDir, String worldName, String playerName, PrintStream out) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
        this.worldName = worldName;
        this.playerName = playerName;
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        Path gameDir = Path.of("run");
        Path script = null;
        String world = "world", name = "Dev";
        // Options are read in pairs, so a trailing option with no value is ignored. An unknown
        // option throws, whereas the game's own launcher skips options it does not know.
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = Path.of(args[i + 1]);
                case "--script" -> script = Path.of(args[i + 1]);
                case "--world" -> world = args[i + 1];
                case "--username" -> name = args[i + 1];
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        Main host = new Main(gameDir, world, name, System.out);
        host.start();
        try (BufferedReader in = script != null ? Files.newBufferedReader(script)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!host.run(line)) break;
            }
        }
        host.quit();
    }

    // ── start ───────────────────────────────────────────────────────────────

    /** Loads the mod, its client config and registrations, starts the server and logs in. */
    public void start() {
        // Each chat or action-bar line that a player receives is printed; for example, the default
        // player saying hi gives [chat Dev] <Dev> hi.
        Player.messageSink = (p, m, bar) -> out.println("[" + (bar ? "bar " : "chat ") + p.m_36316_().getName() + "] " + m.getString());
        mc = new Minecraft(gameDir.toFile());
        loadMod();
        loadConfigs(ModConfig.Type.CLIENT, gameDir.resolve("config"));
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.post(new RegisterKeyMappingsEvent(keys));
        modBus.post(new EntityRenderersEvent.AddLayers(mc.m_91290_().playerRenderers));
        modBus.post(new RegisterGuiOverlaysEvent(overlays));
        FMLClientSetupEvent setup = new FMLClientSetupEvent();
        modBus.post(setup);
        setup.runQueued();
        startServer();
        login(playerName, 0, 0, true);
        pump();
    }

    private static void loadMod() {
        if (modId != null) return;
        try {
            Enumeration<URL> tomls = Main.class.getClassLoader().getResources("META-INF/mods.toml");
            while (tomls.hasMoreElements()) {
                URL url = tomls.nextElement();
                String toml;
                try (InputStream in = url.openStream()) {
                    toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                // Only the first modId entry in each mods.toml is used.
                Matcher m = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"").matcher(toml);
                if (!m.find()) continue;
                String id = m.group(1);
                // The toml sits in META-INF, so two parents up is the class root that gets
                // scanned. That root must be a folder on disk, because the scan walks it as files.
                Path root = Path.of(url.toURI()).getParent().getParent();
                for (String cls : modClasses(root)) {
                    Class<?> c = Class.forName(cls);
                    Mod mod = c.getAnnotation(Mod.class);
                    if (mod == null || !mod.value().equals(id)) continue;
                    ModLoadingContext.get().setActiveModId(id);
                    ModList.get().add(id);
                    c.getConstructor().newInstance();
                    modId = id;
                }
            }
        } catch (ReflectiveOperationException | IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Mod loading failed", e);
        }
        if (modId == null) throw new IllegalStateException("No @Mod class named by META-INF/mods.toml");
    }

    /** Classes under a mod's class folder whose bytes name the @Mod annotation (none is loaded to look). */
    private static List<String> modClasses(Path root) throws IOException {
        // The annotation's type descriptor appears in the bytes of any class that refers to @Mod.
        // A class that only mentions it also matches, and loadMod then keeps only the class whose
        // annotation value equals the id.
        byte[] mark = "Lnet/minecraftforge/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
        List<String> found = new ArrayList<>();
        try (var files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                if (p.toString().endsWith(".class") && contains(Files.readAllBytes(p), mark))
                    found.add(className(root.relativize(p).toString()));
            }
        }
        return found;
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.').replace('\\', '.');
    }

    private static boolean contains(byte[] data, byte[] mark) {
        outer:
        for (int i = 0; i + mark.length <= data.length; i++) {
            for (int j = 0; j < mark.length; j++) if (data[i + j] != mark[j]) continue outer;
            return true;
        }
        return false;
    }

    private static void loadConfigs(ModConfig.Type type, Path dir) {
        for (ModConfig c : ModLoadingContext.get().getConfigs())
            if (c.getType() == type) c.getSpec().load(dir.resolve(c.getFileName()));
    }

    private void startServer() {
        Path worldDir = gameDir.resolve("saves").resolve(worldName);
        server = new IntegratedServer(worldDir);
        for (ResourceKey<Level> dim : List.of(Level.f_46428_, Level.f_46429_, Level.f_46430_)) {
            ServerLevel level = new ServerLevel(server, dim);
            // Changes on the server reach the client's copy of the same dimension.
            level.onBlockChanged = (pos, state) -> {
                if (mc.f_91073_ != null && mc.f_91073_.m_46472_() == dim) mc.f_91073_.m_7731_(pos, state, 3);
                // Fire, or any fluid source set by a command, the mod or a world action, is queued
                // here and spreads one step on the next tick.
                if (state.m_60734_() instanceof BaseFireBlock || state.m_60819_().m_76170_()) spreading.add(new Spread(level, pos));
                if (ticking) out.println("block " + at(pos) + " " + state);
            };
            server.addLevel(dim, level);
        }
        loadConfigs(ModConfig.Type.SERVER, worldDir.resolve("serverconfig"));
        ServerLifecycleHooks.setCurrentServer(server);
        mc.setSingleplayerServer(server);
        // Teleports made by commands go through teleport below, so they also load chunks and, for
        // the local player, move the client player and change the client level.
        net.minecraft.commands.Commands.teleporter = (p, x, y, z) -> teleport(p, x, y, z, null);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        spawn(new Mob(EntityType.f_20557_, server.m_129783_()), 4, 4);
        spawn(new Monster(EntityType.f_20501_, server.m_129783_()), -4, 4);
    }

    private void spawn(Mob mob, int x, int z) {
        mob.setPos(x + 0.5, mob.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z), z + 0.5);
        mobs.add(mob);
    }

    /** A player joins; the local one also gets the client side (level, player, connection). */
    void login(String name, int x, int z, boolean withClient) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerLevel level = server.m_129783_();
        ServerPlayer sp = new ServerPlayer(server, level, profile);
        sp.setPos(x + 0.5, level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z), z + 0.5);
        Set<ResourceLocation> channels = NetworkRegistry.CHANNELS;
        Connection toClient = new Connection(withClient ? mc : null, channels, null);
        sp.f_8906_ = new ServerGamePacketListenerImpl(toClient, sp);
        if (withClient) {
            local = sp;
            sp.setPermissionLevel(4);
        }
        server.m_6846_().add(sp);
        loadChunks(sp, false);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(sp));
        if (mc.m_91403_() != null) mc.m_91403_().addPlayer(profile);
        if (!withClient) return;
        Connection toServer = new Connection(server, channels, sp);
        ClientPacketListener listener = new ClientPacketListener(toServer,
                cmd -> server.execute(() -> server.getCommands().performPrefixedCommand(new CommandSourceStack(sp), cmd)),
                msg -> server.execute(() -> chat(sp, msg)));
        for (ServerPlayer p : server.m_6846_().m_11314_()) listener.addPlayer(p.m_36316_());
        mc.setConnection(listener);
        enterClientLevel(sp);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(toServer));
        loadChunks(sp, true);
    }

    private void chat(ServerPlayer from, String msg) {
        server.m_6846_().m_240416_(Component.m_237113_("<" + from.m_36316_().getName() + "> " + msg), false);
    }

    private void enterClientLevel(ServerPlayer sp) {
        ClientLevel cl = new ClientLevel(sp.m_9236_().m_46472_());
        LocalPlayer lp = new LocalPlayer(cl, sp.m_36316_(), mc.m_91403_());
        lp.setPos(sp.m_20185_(), sp.m_20186_(), sp.m_20189_());
        int level = 0;
        while (level < 4 && sp.m_20310_(level + 1)) level++;
        lp.setPermissionLevel(level);
        cl.addEntity(lp);
        for (Mob m : mobs) {
            if (m.m_9236_().m_46472_() != cl.m_46472_()) continue;
            Mob copy = m instanceof Enemy ? new Monster(m.m_6095_(), cl) : new Mob(m.m_6095_(), cl);
            copy.setPos(m.m_20185_(), m.m_20186_(), m.m_20189_());
            cl.addEntity(copy);
        }
        mc.f_91073_ = cl;
        mc.f_91074_ = lp;
    }

    /** Loads the chunks around a player on the server, or on the client, posting a load event for each new one. */
    private void loadChunks(ServerPlayer sp, boolean client) {
        Level level = client ? mc.f_91073_ : sp.m_9236_();
        // The client's chunk set is keyed by the nil UUID, which nameUUIDFromBytes never returns,
        // so it cannot clash with a player's set. Logout and dimension changes drop these sets, so
        // the chunks load again.
        UUID key = client ? new UUID(0, 0) : sp.m_20148_();
        Set<Long> done = loaded.computeIfAbsent(key, k -> new HashSet<>());
        ChunkPos c = new ChunkPos(sp.m_20183_());
        for (int dx = -VIEW; dx <= VIEW; dx++) {
            for (int dz = -VIEW; dz <= VIEW; dz++) {
                long id = ChunkPos.m_45589_(c.f_45578_ + dx, c.f_45579_ + dz);
                if (!done.add(id)) continue;
                var chunk = level.m_7726_().m_7587_(c.f_45578_ + dx, c.f_45579_ + dz, ChunkStatus.f_62326_, true);
                MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level));
            }
        }
    }

    // ── commands ────────────────────────────────────────────────────────────

    /** Runs one input line; false once the host should stop. */
    public boolean run(String line) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return true;
        try {
            if (!act(local, line)) return false;
        } catch (RuntimeException e) {
            out.println("error: " + e);
        }
        pump();
        return true;
    }

    private boolean act(ServerPlayer actor, String line) {
        if (line.startsWith("/")) {
            // The local player's slash lines go through the client connection, as if typed in
            // chat. Another player's lines run straight on the server's queue as that player.
            if (actor == local) mc.m_91403_().m_246623_(line.substring(1));
            else server.execute(() -> server.getCommands().performPrefixedCommand(new CommandSourceStack(actor), line.substring(1)));
            return true;
        }
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "quit" -> { return false; }
            case "say" -> {
                String msg = line.substring(4).strip();
                if (actor == local) mc.m_91403_().m_246175_(msg);
                else server.execute(() -> chat(actor, msg));
            }
            case "as" -> {
                ServerPlayer p = player(a[1]);
                // The rest of the line starts after the name. For example, "as Alex say hi" runs
                // "say hi" as Alex; the search starts at 2 so that the word "as" itself is
                // skipped.
                String rest = line.substring(line.indexOf(a[1], 2) + a[1].length()).strip();
                act(p, rest);
            }
            case "login" -> login(a[1], a.length > 3 ? Integer.parseInt(a[2]) : 0, a.length > 3 ? Integer.parseInt(a[3]) : 0, false);
            case "logout" -> logout(player(a[1]));
            case "op" -> {
                ServerPlayer p = player(a[1]);
                p.setPermissionLevel(Integer.parseInt(a[2]));
                // The server tells the client its own player's level, as the game does.
                if (p == local) mc.f_91074_.setPermissionLevel(Integer.parseInt(a[2]));
            }
            case "tp" -> teleport(actor, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), a.length > 4 ? a[4] : null);
            case "tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                long ms = a.length > 2 ? Long.parseLong(a[2]) : 0; // real time per tick, as the game's 50 ms
                for (int i = 0; i < n; i++) {
                    tick();
                    java.util.concurrent.locks.LockSupport.parkNanos(ms * 1_000_000);
                }
            }
            case "key" -> {
                KeyMapping k = keys.stream().filter(m -> m.m_90860_().equals(a[1])).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("No key mapping " + a[1]));
                // "down" keeps the key held (as for the radial menu) until "up" lets it go.
                int code = k.getKey().m_84873_();
                if (a.length > 2 && a[2].equals("up")) InputConstants.HELD.remove(code);
                else k.click();
                if (a.length > 2 && a[2].equals("down")) InputConstants.HELD.add(code);
                tick();
            }
            case "press" -> press(keyCode(a[1]));
            case "type" -> {
                Screen s = screen();
                for (char ch : line.substring(5).toCharArray()) s.m_5534_(ch, 0);
            }
            case "click" -> {
                double x = Double.parseDouble(a[1]), y = Double.parseDouble(a[2]);
                int b = a.length > 3 ? Integer.parseInt(a[3]) : 0;
                moveMouse(x, y);
                screen().m_6375_(x, y, b);
                if (mc.f_91080_ != null) mc.f_91080_.m_6348_(x, y, b);
            }
            case "drag" -> drag(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]),
                    Double.parseDouble(a[4]), a.length > 5 ? Integer.parseInt(a[5]) : 0);
            case "scroll" -> {
                moveMouse(Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                screen().m_6050_(mouseX, mouseY, Double.parseDouble(a[3]));
            }
            case "setblock" -> fill(actor, a[1], a[2], a[3], a[1], a[2], a[3], a[4]);
            case "fill" -> fill(actor, a[1], a[2], a[3], a[4], a[5], a[6], a[7]);
            case "screen" -> {
                if (a.length > 2) moveMouse(Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                printScreen();
            }
            case "hud" -> printHud();
            case "break" -> breakBlock(actor, pos(a, 1));
            case "place" -> place(actor, pos(a, 1), a[4]);
            case "use" -> use(actor, pos(a, 1), a.length > 4 ? a[4] : null);
            case "attack" -> attack(actor, a[1]);
            case "explode" -> explode(actor, pos(a, 1), Integer.parseInt(a[4]));
            case "die" -> die(actor);
            default -> out.println("Unknown host command: " + a[0]);
        }
        return true;
    }

    /** setblock/fill: sets each block of the box in the actor's level (mirrored to the client). */
    private void fill(ServerPlayer actor, String... v) {
        net.minecraft.world.level.block.state.BlockState state = net.minecraft.world.level.block.Blocks.parse(v[6]);
        if (state == null) throw new IllegalArgumentException("Unknown block " + v[6]);
        int[] n = new int[6];
        for (int i = 0; i < 6; i++) n[i] = Integer.parseInt(v[i]);
        int changed = 0;
        // The box includes both corners, given in any order. For example, 0 0 0 to 2 0 -1 covers 3
        // by 1 by 2, which is 6 blocks.
        for (int x = Math.min(n[0], n[3]); x <= Math.max(n[0], n[3]); x++)
            for (int y = Math.min(n[1], n[4]); y <= Math.max(n[1], n[4]); y++)
                for (int z = Math.min(n[2], n[5]); z <= Math.max(n[2], n[5]); z++)
                    if (actor.m_9236_().m_7731_(new BlockPos(x, y, z), state, 3)) changed++;
        out.println("changed " + changed + " blocks");
    }

    private ServerPlayer player(String name) {
        ServerPlayer p = server.m_6846_().m_11255_(name);
        if (p == null) throw new IllegalArgumentException("No player " + name + " online");
        return p;
    }

    private Screen screen() {
        if (mc.f_91080_ == null) throw new IllegalStateException("No screen is open");
        return mc.f_91080_;
    }

    private void logout(ServerPlayer p) {
        if (p == local) throw new IllegalArgumentException("Use quit to leave");
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        server.m_6846_().remove(p);
        loaded.remove(p.m_20148_());
        if (mc.m_91403_() != null) mc.m_91403_().removePlayer(p.m_20148_());
    }

    private void teleport(ServerPlayer p, double x, double y, double z, String dimName) {
        if (dimName != null) {
            ResourceKey<Level> dim = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(dimName));
            ServerLevel target = server.m_129880_(dim);
            if (target == null) throw new IllegalArgumentException("No dimension " + dimName);
            if (target != p.m_9236_()) {
                p.setLevel(target);
                loaded.remove(p.m_20148_());
                if (p == local) {
                    loaded.remove(new UUID(0, 0));
                    p.setPos(x, y, z);
                    enterClientLevel(p);
                }
            }
        }
        p.setPos(x, y, z);
        if (p == local) mc.f_91074_.setPos(x, y, z);
        loadChunks(p, false);
        if (p == local) loadChunks(p, true);
    }

    /** One game tick: the server's, then the client's. */
    public void tick() {
        // While ticking is set, block changes are printed. The server half runs fully before the
        // client half, one after the other on this thread; in the game the integrated server runs
        // on a thread of its own.
        ticking = true;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        server.tick();
        for (ServerLevel l : server.m_129785_()) l.tickTime();
        server.runQueuedTasks();
        worldTick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        ticking = false;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        mc.runTasks();
        if (mc.f_91080_ != null) mc.f_91080_.m_86600_();
        if (mc.f_91073_ != null) mc.f_91073_.tickTime();
        if (mc.f_91074_ != null) mc.f_91074_.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        // A frame after the tick, as in the game: the open screen draws (and asks for its map tiles).
        if (mc.f_91080_ != null) mc.f_91080_.m_88315_(graphics(), (int) mouseX, (int) mouseY, 0f);
    }

    /** Runs what both sides have queued (network messages and their replies), as between two frames. */
    private void pump() {
        // Several rounds let replies, and replies to those replies, arrive within one pump. Longer
        // chains finish on a later pump.
        for (int i = 0; i < 4; i++) {
            server.runQueuedTasks();
            mc.runTasks();
        }
        showOthers();
    }

    /** The client level shows the other players of its dimension where the server has them. */
    private void showOthers() {
        ClientLevel cl = mc.f_91073_;
        if (cl == null) return;
        Map<UUID, RemotePlayer> shown = new LinkedHashMap<>();
        for (var e : cl.m_104735_()) if (e instanceof RemotePlayer r) shown.put(r.m_20148_(), r);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p == local || p.m_9236_().m_46472_() != cl.m_46472_()) continue;
            RemotePlayer r = shown.remove(p.m_20148_());
            if (r == null) cl.addEntity(r = new RemotePlayer(cl, p.m_36316_()));
            if (r.m_20185_() != p.m_20185_() || r.m_20186_() != p.m_20186_() || r.m_20189_() != p.m_20189_())
                r.setPos(p.m_20185_(), p.m_20186_(), p.m_20189_());
        }
        shown.values().forEach(cl::removeEntity);
    }

    // ── input and output ────────────────────────────────────────────────────

    private static int keyCode(String name) {
        if (name.matches("-?\\d+")) return Integer.parseInt(name);
        try {
            Field f = GLFW.class.getField("GLFW_KEY_" + name.toUpperCase(java.util.Locale.ROOT));
            return f.getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Unknown key " + name);
        }
    }

    /** A key goes to the open screen, or else clicks each key mapping bound to it. */
    private void press(int code) {
        if (mc.f_91080_ != null) {
            mc.f_91080_.m_7933_(code, 0, 0);
            return;
        }
        // With no screen open, every key mapping bound to the code is clicked, and then a tick
        // runs so the mod sees the click. When a screen is open it gets the key, and no tick runs.
        for (KeyMapping k : keys) if (k.m_90832_(code, 0)) k.click();
        tick();
    }

    /** The mouse moves to a point and a frame is drawn there, so hover is current before the input, as in the game. */
    private void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
        if (mc.f_91080_ != null) mc.f_91080_.m_88315_(graphics(), (int) x, (int) y, 0f);
    }

    private void drag(double x1, double y1, double x2, double y2, int button) {
        Screen s = screen();
        moveMouse(x1, y1);
        s.m_6375_(x1, y1, button);
        // The drag is split into 8 equal moves, each passing the change since the previous point.
        // For example, going from 0,0 to 16,8 sends steps of 2,1.
        int steps = 8;
        double px = x1, py = y1;
        for (int i = 1; i <= steps; i++) {
            double x = x1 + (x2 - x1) * i / steps, y = y1 + (y2 - y1) * i / steps;
            s.m_7979_(x, y, button, x - px, y - py);
            px = x;
            py = y;
        }
        s.m_6348_(x2, y2, button);
        mouseX = x2;
        mouseY = y2;
    }

    private GuiGraphics graphics() {
        // Each call makes a new GuiGraphics, which becomes the one that Font records into. A print
        // therefore lists only the texts of its own frame.
        return new GuiGraphics(mc, mc.m_91269_().m_110104_());
    }

    private void printScreen() {
        Screen s = mc.f_91080_;
        if (s == null) {
            out.println("screen: none");
            return;
        }
        GuiGraphics g = graphics();
        s.m_88315_(g, (int) mouseX, (int) mouseY, 0f);
        out.println("screen: " + s.getClass().getSimpleName() + " " + s.f_96543_ + "x" + s.f_96544_);
        for (GuiEventListener l : s.m_6702_()) {
            if (!(l instanceof AbstractWidget w) || !w.f_93624_) continue;
            out.printf("  widget %s \"%s\" x=%d y=%d w=%d h=%d%s%s%n", w.getClass().getSimpleName(), widgetText(w),
                    w.m_252754_(), w.m_252907_(), w.m_5711_(), w.m_93694_(), w.f_93623_ ? "" : " inactive",
                    w.tooltip() == null ? "" : " tip \"" + w.tooltip().message().getString() + "\"");
        }
        for (GuiGraphics.Text t : g.texts()) out.printf("  text \"%s\" at %d,%d%n", t.text(), t.x(), t.y());
    }

    private static String widgetText(AbstractWidget w) {
        return w instanceof net.minecraft.client.gui.components.EditBox e ? e.m_94155_() : w.m_6035_().getString();
    }

    /** One frame of the world view: the level stages, then the HUD overlays in their order. */
    private void printHud() {
        var cam = mc.f_91063_.m_109153_();
        cam.m_90584_(mc.f_91074_.m_146892_());
        cam.m_90572_(mc.f_91074_.m_146908_(), mc.f_91074_.m_146909_());
        Matrix4f proj = new Matrix4f().perspective((float) Math.toRadians(70), 854f / 480f, 0.05f, 1024f);
        PoseStack pose = new PoseStack();
        // The view turns the world by the camera's pitch and yaw (yaw 0 looks south, +z).
        pose.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(mc.f_91074_.m_146909_()));
        pose.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(mc.f_91074_.m_146908_() + 180f));
        Frustum frustum = new Frustum(pose.m_85850_().m_252922_(), proj);
        frustum.m_113002_(cam.m_90583_().f_82479_, cam.m_90583_().f_82480_, cam.m_90583_().f_82481_);
        for (RenderLevelStageEvent.Stage st : List.of(RenderLevelStageEvent.Stage.AFTER_SKY,
                RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS))
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(st, pose, proj, 0f, cam, frustum));
        GuiGraphics g = graphics();
        int w = mc.m_91268_().m_85445_(), h = mc.m_91268_().m_85446_();
        ForgeGui gui = new ForgeGui();
        for (IGuiOverlay o : overlays.values()) o.render(gui, g, 0f, w, h);
        out.println("hud:");
        for (GuiGraphics.Text t : g.texts()) out.printf("  text \"%s\" at %d,%d%n", t.text(), t.x(), t.y());
    }

    // ── world actions: each posts the game's Forge event; a cancelled one leaves the world as it is ──

    private static BlockPos pos(String[] a, int i) {
        return new BlockPos(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
    }

    private static String at(BlockPos p) { return p.m_123341_() + " " + p.m_123342_() + " " + p.m_123343_(); }

    private void report(Player p, String what, boolean cancelled) {
        out.println(p.m_36316_().getName() + " " + what + (cancelled ? ": cancelled" : ""));
    }

    private void breakBlock(ServerPlayer p, BlockPos pos) {
        ServerLevel level = p.m_284548_();
        BlockState state = level.m_8055_(pos);
        boolean cancelled = MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, p));
        report(p, "breaks " + state + " at " + at(pos), cancelled);
        // A cancelled break, or a break on air, leaves the block as it is and drops nothing.
        // Otherwise the block becomes air and an item named after the old state waits to be picked
        // up; the game would choose the drop from the block's loot table instead.
        if (cancelled || state.m_60795_()) return;
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        ItemEntity item = new ItemEntity(EntityType.f_20461_, level);
        item.setPos(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        drops.put(item, state.toString());
    }

    private void place(ServerPlayer p, BlockPos pos, String id) {
        BlockState state = Blocks.parse(id);
        if (state == null) throw new IllegalArgumentException("Unknown block " + id);
        ServerLevel level = p.m_284548_();
        boolean cancelled = MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, level.m_8055_(pos), state, p));
        report(p, "places " + state + " at " + at(pos), cancelled);
        if (!cancelled) level.m_7731_(pos, state, 3);
    }

    /** Right click on a block with an empty hand, a water or lava bucket; or an ender pearl or chorus fruit that takes the player to the block. */
    private void use(ServerPlayer p, BlockPos pos, String item) {
        ServerLevel level = p.m_284548_();
        Item held = item == null ? Items.f_41852_ : switch (item) {
            case "water_bucket" -> Items.f_42447_;
            case "lava_bucket" -> Items.f_42448_;
            case "ender_pearl" -> Items.f_42584_;
            case "chorus_fruit" -> Items.f_42730_;
            default -> throw new IllegalArgumentException("Unknown item " + item);
        };
        // The item is held only for this one use. The finally block puts an empty stack back even
        // when a handler throws or the use is cancelled.
        p.setMainHandItem(new ItemStack(held, 1));
        try {
            if (held == Items.f_42584_ || held == Items.f_42730_) {
                boolean pearl = held == Items.f_42584_;
                boolean cancelled = MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(p));
                report(p, pearl ? "throws an ender pearl" : "eats a chorus fruit", cancelled);
                if (cancelled) return;
                double x = pos.m_123341_() + 0.5, y = pos.m_123342_(), z = pos.m_123343_() + 0.5;
                cancelled = MinecraftForge.EVENT_BUS.post(pearl ? new EntityTeleportEvent.EnderPearl(p, x, y, z)
                        : new EntityTeleportEvent.ChorusFruit(p, x, y, z));
                report(p, "teleports to " + at(pos), cancelled);
                if (!cancelled) teleport(p, x, y, z, null);
                return;
            }
            BlockState state = level.m_8055_(pos);
            boolean cancelled = MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, pos, Direction.UP));
            report(p, "uses " + state + " at " + at(pos) + (item == null ? "" : " with " + item), cancelled);
            if (cancelled) return;
            if (held instanceof BucketItem) level.m_7731_(pos.m_7494_(), (held == Items.f_42447_ ? Blocks.f_49990_ : Blocks.LAVA).m_49966_(), 3);
            else if (state.m_60734_() instanceof LeverBlock) pushPistons(level, pos);
        } finally {
            p.setMainHandItem(ItemStack.f_41583_);
        }
    }

    /** A lever powers each piston next to it; the piston pushes away from the lever. */
    private void pushPistons(ServerLevel level, BlockPos lever) {
        for (Direction d : Direction.values()) {
            BlockPos piston = lever.m_121945_(d);
            // The piston is pushed in the direction from the lever to the piston, whichever way
            // the piston faces. In the game, a piston always extends toward its own facing.
            if (level.m_8055_(piston) != Blocks.parse("piston")) continue;
            boolean cancelled = MinecraftForge.EVENT_BUS.post(new PistonEvent.Pre(level, piston, d, PistonEvent.PistonMoveType.EXTEND));
            PistonStructureResolver move = new PistonStructureResolver(level, piston, d, true);
            boolean moves = !cancelled && move.m_60422_();
            out.println("piston at " + at(piston) + (cancelled ? ": cancelled" : moves ? " extends" : " is blocked"));
            if (!moves) continue;
            for (BlockPos b : move.m_60437_()) level.m_7731_(b, Blocks.f_50016_.m_49966_(), 3);
            List<BlockPos> push = move.m_60436_();
            for (int i = push.size() - 1; i >= 0; i--) level.m_7731_(push.get(i).m_121945_(d), level.m_8055_(push.get(i)), 3);
            level.m_7731_(piston.m_121945_(d), Blocks.parse("piston_head"), 3);
        }
    }

    /** NAME is an online player, or the type of the mob nearest to the attacker (cow, zombie). */
    private void attack(ServerPlayer p, String name) {
        ServerPlayer victim = server.m_6846_().m_11255_(name);
        Entity target = victim != null ? victim : mobs.stream()
                .filter(m -> m.m_9236_() == p.m_9236_() && EntityType.m_20613_(m.m_6095_()).m_135815_().equals(name))
                .min(java.util.Comparator.comparingDouble(m -> m.m_20275_(p.m_20185_(), p.m_20186_(), p.m_20189_())))
                .orElseThrow(() -> new IllegalArgumentException("No " + name + " here"));
        boolean cancelled = MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(p, target));
        if (!cancelled && victim != null) cancelled = MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(victim, new DamageSource(p)));
        report(p, "attacks " + name, cancelled);
    }

    /** A creeper explodes: mob griefing is asked first, then Detonate gets the blocks within radius r. */
    private void explode(ServerPlayer p, BlockPos at, int r) {
        ServerLevel level = p.m_284548_();
        Monster creeper = new Monster(EntityType.f_20558_, level);
        creeper.setPos(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        EntityMobGriefingEvent grief = new EntityMobGriefingEvent(creeper);
        MinecraftForge.EVENT_BUS.post(grief);
        boolean keep = grief.getResult() == Event.Result.DENY;
        List<BlockPos> blocks = new ArrayList<>();
        // When mob griefing is denied, this loop does not run and no block is destroyed. Otherwise
        // the box is cut to a sphere; for example, r 1 gives the centre and its six neighbours,
        // leaving out air and bedrock. The game instead casts rays weighted by blast resistance.
        for (int dx = -r; dx <= r && !keep; dx++)
            for (int dy = -r; dy <= r; dy++)
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos b = new BlockPos(at.m_123341_() + dx, at.m_123342_() + dy, at.m_123343_() + dz);
                    BlockState s = level.m_8055_(b);
                    if (dx * dx + dy * dy + dz * dz <= r * r && !s.m_60795_() && s.m_60734_() != Blocks.BEDROCK) blocks.add(b);
                }
        // The count is taken before Detonate handlers remove positions from the list, so the
        // difference afterwards is the number of blocks kept.
        int all = blocks.size();
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, blocks));
        for (BlockPos b : blocks) level.m_7731_(b, Blocks.f_50016_.m_49966_(), 3);
        out.println("explosion at " + at(at) + (keep ? ": mob griefing denied, no block destroyed"
                : ": " + blocks.size() + " blocks destroyed, " + (all - blocks.size()) + " kept"));
    }

    /** The death event, then the death (counted in the stats); one tick later the player respawns at the world spawn. */
    private void die(ServerPlayer p) {
        DamageSource source = new DamageSource(null);
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(p, source));
        p.die(source);
        out.println(p.m_36316_().getName() + " died");
        if (p == local) mc.f_91074_.setHealth(0);
        // The player respawns by itself one tick later, at the overworld surface at 0,0. There is
        // no death screen, unlike the game, where the player must ask to respawn.
        pump();
        tick();
        p.setHealth(20);
        if (p == local) mc.f_91074_.setHealth(20);
        ServerLevel overworld = server.m_129783_();
        teleport(p, 0.5, overworld.m_6924_(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5,
                p.m_9236_() == overworld ? null : "minecraft:overworld");
    }

    /** The world's own tick: fire and fluid sources spread one step; a player near a dropped item tries to pick it up. */
    private void worldTick() {
        // The queue is copied and cleared first, so blocks set during this pass are queued again
        // and spread on the next tick, not in this one.
        List<Spread> now = new ArrayList<>(spreading);
        spreading.clear();
        for (Spread s : now) {
            BlockState state = s.level.m_8055_(s.pos);
            boolean fire = state.m_60734_() instanceof BaseFireBlock;
            if (!fire && !state.m_60819_().m_76170_()) continue;
            for (Direction d : Direction.values()) {
                BlockPos n = s.pos.m_121945_(d);
                if (!s.level.m_8055_(n).m_60795_()) continue;
                // Fire takes every air neighbour next to logs, planks or leaves on every tick,
                // where the game's fire spreads at random. Fluids go sideways only, at level 1,
                // and never flow down.
                if (fire && flammableNear(s.level, n)) s.level.m_7731_(n, state, 3);
                else if (!fire && d != Direction.UP && d != Direction.DOWN)
                    s.level.m_7731_(n, Blocks.parse(state.m_60734_().id + "[level=1]"), 3);
            }
        }
        for (var it = drops.entrySet().iterator(); it.hasNext(); ) {
            var drop = it.next();
            ItemEntity item = drop.getKey();
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                // A player takes an item within 1.5 blocks, by comparing the squared distance with
                // 2.25. A cancelled pickup leaves the item for the next player or the next tick,
                // and the first player who succeeds takes it.
                if (p.m_9236_() != item.m_9236_() || p.m_20275_(item.m_20185_(), item.m_20186_(), item.m_20189_()) > 1.5 * 1.5
                        || MinecraftForge.EVENT_BUS.post(new EntityItemPickupEvent(p, item))) continue;
                out.println(p.m_36316_().getName() + " picks up " + drop.getValue());
                it.remove();
                break;
            }
        }
    }

    private static boolean flammableNear(Level level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            String id = level.m_8055_(pos.m_121945_(d)).m_60734_().id;
            if (id.endsWith("_log") || id.endsWith("_planks") || id.endsWith("_leaves")) return true;
        }
        return false;
    }

    // ── quit ────────────────────────────────────────────────────────────────

    /** Logs the local player out on both sides, saves the world and stops the server. */
    public void quit() {
        if (mc.f_91080_ != null) mc.m_91152_(null);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.m_91403_().m_104910_()));
        for (ServerPlayer p : new ArrayList<>(server.m_6846_().m_11314_())) {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
            server.m_6846_().remove(p);
        }
        pump();
        for (ServerLevel l : server.m_129785_()) {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Save(l));
            l.m_8895_().m_78151_();
        }
        server.m_6846_().saveAll();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
        for (ModConfig c : ModLoadingContext.get().getConfigs()) c.getSpec().unload();
        mc.f_91073_ = null;
        mc.f_91074_ = null;
        mc.setConnection(null);
        loaded.clear();
        out.println("saved and stopped");
    }
}
