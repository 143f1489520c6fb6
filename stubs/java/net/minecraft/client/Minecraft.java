// Stand-in for the Minecraft client: the game instance, its texture manager and its render thread.
package net.minecraft.client;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.renderer.texture.TextureManager;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    private final TextureManager textureManager = new TextureManager();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    /** Runs the task on the render thread; the stand-in has none, so it runs at once. */
    public CompletableFuture<Void> submit(Runnable task) {
        return CompletableFuture.runAsync(task, Runnable::run);
    }
}
