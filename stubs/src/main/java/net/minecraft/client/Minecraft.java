// Stand-in for Minecraft's Minecraft client: written from the mod's calls, not the game's code.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.HitResult;

/** The client: its world and player while joined, the open screen, input, and the client-thread task queue. */
public final class Minecraft {
    private static Minecraft instance;

    public final Path gameDirectory;
    public volatile LocalPlayer player;
    public volatile ClientLevel level;
    /** What the crosshair points at: a block or an entity within reach, else a miss. */
    public volatile HitResult hitResult;
    public final Gui gui = new Gui(this);
    public final MouseHandler mouseHandler = new MouseHandler();
    public final Font font = new Font();
    public final Options options = new Options();
    private final Window window = new Window(1280, 720, 2);
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile MinecraftServer singleplayerServer;
    private boolean controlDown;

    public Minecraft(Path gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    /** Queues a task for the client thread. */
    public void execute(Runnable task) {
        // Always queues, even on the client thread; the game's execute runs the task at once
        // there.
        tasks.add(task);
    }

    /** Runs the queued tasks on the calling (client) thread. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(MinecraftServer server) {
        this.singleplayerServer = server;
    }

    public boolean hasControlDown() {
        return controlDown;
    }

    public void setControlDown(boolean down) {
        this.controlDown = down;
    }
}
