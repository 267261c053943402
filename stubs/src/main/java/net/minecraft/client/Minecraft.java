// Stand-in for Minecraft's Minecraft: the client singleton with its level, player, screen, options and task queue.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft implements Executor {
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    private static Minecraft instance;

    public final File f_91069_;
    public final Options f_91066_;
    public final Font f_91062_ = new Font();
    public final Gui f_91065_ = new Gui();
    public final GameRenderer f_91063_ = new GameRenderer();
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public Screen f_91080_;

    private final Window window = new Window(854, 480);
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ReloadableResourceManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    private final RenderTarget mainRenderTarget = new TextureTarget(window.m_85441_(), window.m_85442_(), true, f_91002_);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private IntegratedServer singleplayerServer;
    private ServerData currentServer;

    /** Host: makes the client for a game directory; it becomes the instance. */
    public Minecraft(File gameDirectory) {
        this.f_91069_ = gameDirectory;
        f_91066_ = new Options(new File(gameDirectory, "options.txt"));
        window.m_85378_(window.m_85385_(f_91066_.m_231928_().m_231551_(), m_91390_()));
        instance = this;
    }

    public static Minecraft m_91087_() { return instance; }

    /** Queues a task for the client thread; the host runs the queue with runTasks. */
    @Override
    public void execute(Runnable task) { tasks.add(task); }

    public void m_6937_(Runnable task) { tasks.add(task); }

    /** Host: runs every queued task, including ones queued meanwhile. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** Closes the open screen (removed) and opens the new one (init at the scaled window size). */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null) f_91080_.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    public Window m_91268_() { return window; }

    public TextureManager m_91097_() { return textureManager; }

    public ResourceManager m_91098_() { return resourceManager; }

    public RenderBuffers m_91269_() { return renderBuffers; }

    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }

    public ModelManager m_91304_() { return modelManager; }

    public BlockColors m_91298_() { return blockColors; }

    public RenderTarget m_91385_() { return mainRenderTarget; }

    /** The unicode font option is off. */
    public boolean m_91390_() { return false; }

    /** No resource reload is ever in progress, so there is no loading overlay. */
    public Overlay m_91265_() { return null; }

    /** The host renders right after a tick, so no tick has partly passed. */
    public float m_91296_() { return 0f; }

    public ClientPacketListener m_91403_() { return connection; }

    /** Host: the link to the server (null when not connected). */
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }

    public IntegratedServer m_91092_() { return singleplayerServer; }

    /** Host: the integrated server of a single-player game. */
    public void setSingleplayerServer(IntegratedServer server) { this.singleplayerServer = server; }

    public ServerData m_91089_() { return currentServer; }

    /** Host: the multiplayer server entry (null in single player). */
    public void setCurrentServer(ServerData server) { this.currentServer = server; }
}
