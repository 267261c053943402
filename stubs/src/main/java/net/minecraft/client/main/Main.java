// Stand-in for the game's start: a small host that loads the mod, runs an integrated server on flat worlds and takes a player's commands one a line.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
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
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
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
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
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
                Matcher m = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"").matcher(toml);
                if (!m.find()) continue;
                String id = m.group(1);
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
            };
            server.addLevel(dim, level);
        }
        loadConfigs(ModConfig.Type.SERVER, worldDir.resolve("serverconfig"));
        ServerLifecycleHooks.setCurrentServer(server);
        mc.setSingleplayerServer(server);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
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
        cl.addEntity(lp);
        mc.f_91073_ = cl;
        mc.f_91074_ = lp;
    }

    /** Loads the chunks around a player on the server, or on the client, posting a load event for each new one. */
    private void loadChunks(ServerPlayer sp, boolean client) {
        Level level = client ? mc.f_91073_ : sp.m_9236_();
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
                String rest = line.substring(line.indexOf(a[1], 2) + a[1].length()).strip();
                act(p, rest);
            }
            case "login" -> login(a[1], a.length > 3 ? Integer.parseInt(a[2]) : 0, a.length > 3 ? Integer.parseInt(a[3]) : 0, false);
            case "logout" -> logout(player(a[1]));
            case "op" -> player(a[1]).setPermissionLevel(Integer.parseInt(a[2]));
            case "tp" -> teleport(actor, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), a.length > 4 ? a[4] : null);
            case "tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n; i++) tick();
            }
            case "key" -> {
                KeyMapping k = keys.stream().filter(m -> m.m_90860_().equals(a[1])).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("No key mapping " + a[1]));
                k.click();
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
                mouseX = x;
                mouseY = y;
                screen().m_6375_(x, y, b);
                if (mc.f_91080_ != null) mc.f_91080_.m_6348_(x, y, b);
            }
            case "drag" -> drag(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]),
                    Double.parseDouble(a[4]), a.length > 5 ? Integer.parseInt(a[5]) : 0);
            case "scroll" -> screen().m_6050_(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
            case "screen" -> printScreen();
            case "hud" -> printHud();
            default -> out.println("Unknown host command: " + a[0]);
        }
        return true;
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
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        server.tick();
        for (ServerLevel l : server.m_129785_()) l.tickTime();
        server.runQueuedTasks();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        mc.runTasks();
        if (mc.f_91080_ != null) mc.f_91080_.m_86600_();
        if (mc.f_91073_ != null) mc.f_91073_.tickTime();
        if (mc.f_91074_ != null) mc.f_91074_.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** Runs what both sides have queued (network messages and their replies), as between two frames. */
    private void pump() {
        for (int i = 0; i < 4; i++) {
            server.runQueuedTasks();
            mc.runTasks();
        }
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
        for (KeyMapping k : keys) if (k.m_90832_(code, 0)) k.click();
        tick();
    }

    private void drag(double x1, double y1, double x2, double y2, int button) {
        Screen s = screen();
        s.m_6375_(x1, y1, button);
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
        out.println("screen: " + s.getClass().getSimpleName());
        for (GuiEventListener l : s.m_6702_()) {
            if (!(l instanceof AbstractWidget w) || !w.f_93624_) continue;
            out.printf("  widget %s \"%s\" x=%d y=%d w=%d h=%d%s%n", w.getClass().getSimpleName(), widgetText(w),
                    w.m_252754_(), w.m_252907_(), w.m_5711_(), w.m_93694_(), w.f_93623_ ? "" : " inactive");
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
        Frustum frustum = new Frustum(pose.m_85850_().m_252922_(), proj);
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
