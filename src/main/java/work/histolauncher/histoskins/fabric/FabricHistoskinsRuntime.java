/*
 * Patches a player skin that the game has already resolved, using textures from a Histolauncher
 * texture API when vanilla gave the built-in default skin or no cape. initialize must run before
 * applyFallbackResolved, because it builds the shared cache, web client and both services that the
 * lookup and downloads use. The lookup result feeds two parallel fetches, one for the skin and one
 * for the cape. Each fetch downloads its image and registers it with the game's texture manager
 * through Minecraft.submit. The results are merged into a new PlayerSkin, and any failure falls
 * back to the unchanged input.
 */
package work.histolauncher.histoskins.fabric;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

import work.histolauncher.histoskins.common.DownloadedTexture;
import work.histolauncher.histoskins.common.JdkWebClient;
import work.histolauncher.histoskins.common.PlayerModel;
import work.histolauncher.histoskins.common.TextureCache;
import work.histolauncher.histoskins.common.TextureDownloadService;
import work.histolauncher.histoskins.common.TextureMetadata;
import work.histolauncher.histoskins.common.TextureMetadataService;
import work.histolauncher.histoskins.common.VanillaTextureInspector;
import work.histolauncher.histoskins.common.VanillaTextureState;

/**
 * Joins the common services to Minecraft: decides whether a resolved vanilla skin
 * needs the Histolauncher fallback, and registers the fallback textures with the game.
 */
public final class FabricHistoskinsRuntime {
    private static final System.Logger LOGGER = System.getLogger(FabricHistoskinsRuntime.class.getName());
    private static final String DEFAULT_TEXTURE_API = "https://textures.histolauncher.org";
    private static final Duration METADATA_TTL = Duration.ofMinutes(5);
    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(10);

    /**
     * Both fields stay null until initialize runs, so calling applyFallbackResolved earlier fails
     * with a NullPointerException on metadataService.
     */
    private TextureMetadataService metadataService;
    private TextureDownloadService downloadService;

    public synchronized void initialize() {
        // A second call returns here, and because the method is synchronized, two threads cannot
        // both build the services.
        if (metadataService != null) {
            return;
        }

        Path cacheDir = Path.of(System.getProperty("user.home"), ".histolauncher", "cache", "histoskins");
        TextureCache cache = new TextureCache(cacheDir);
        JdkWebClient webClient = new JdkWebClient(HTTP_TIMEOUT, "Histoskins");
        // The system property histoskins.textureApi replaces the default API base, and a malformed
        // value makes URI.create throw IllegalArgumentException.
        URI textureApi = URI.create(System.getProperty("histoskins.textureApi", DEFAULT_TEXTURE_API));
        metadataService = new TextureMetadataService(textureApi, METADATA_TTL, webClient, cache);
        downloadService = new TextureDownloadService(webClient, cache);
    }

    /**
     * Answers the resolved vanilla skin (an Optional of PlayerSkin or a PlayerSkin), with the
     * Histolauncher skin, arm model and cape in place of the default or missing ones.
     */
    public CompletableFuture<Object> applyFallbackResolved(GameProfile profile, Object resolved) {
        // Accepts either shape the caller passes in; an empty Optional or null becomes a null
        // vanilla, which counts as needing both fallbacks, and any other type throws
        // ClassCastException.
        PlayerSkin vanilla = (PlayerSkin) (resolved instanceof Optional<?> optional ? optional.orElse(null) : resolved);
        // The skin counts as default when its body is a ResourceTexture, the kind the default skin
        // uses, rather than a downloaded texture; the cape counts as missing when it is null.
        VanillaTextureState state = new VanillaTextureState(
                vanilla == null || vanilla.body() instanceof ClientAsset.ResourceTexture,
                vanilla == null || vanilla.cape() == null);
        // When nothing needs replacing, the input goes back unchanged without any network call.
        if (!VanillaTextureInspector.needsAnyFallback(state)) {
            return CompletableFuture.completedFuture(resolved);
        }

        return metadataService.lookup(profile.id(), profile.name())
                .thenCompose(result -> {
                    if (result.isEmpty()) {
                        LOGGER.log(System.Logger.Level.DEBUG, "No Histolauncher textures for {0}.", profile.name());
                        return CompletableFuture.completedFuture(resolved);
                    }

                    TextureMetadata metadata = result.get().metadata();
                    // Both fetches start before either finishes, and each completes with null
                    // instead of failing, so thenCombine waits for both and one failed download
                    // never discards the other.
                    CompletableFuture<ClientAsset.Texture> skin = fetch(
                            VanillaTextureInspector.needsSkinFallback(state), metadata.skinUrl(), "skins", downloadService::downloadSkin);
                    CompletableFuture<ClientAsset.Texture> cape = fetch(
                            VanillaTextureInspector.needsCapeFallback(state), metadata.capeUrl(), "capes", downloadService::downloadCape);
                    return skin.thenCombine(cape, (body, capeTexture) ->
                            withTextures(resolved, vanilla, body, capeTexture, metadata.model()));
                })
                .exceptionally(throwable -> {
                    LOGGER.log(System.Logger.Level.WARNING, "Histoskins fallback failed for " + profile.name() + ".", throwable);
                    return resolved;
                });
    }

    private static CompletableFuture<ClientAsset.Texture> fetch(
            boolean needed,
            URI uri,
            String kind,
            Function<URI, CompletableFuture<DownloadedTexture>> download
    ) {
        // A part that is not needed or has no URL completes with null, which withTextures reads as
        // keeping vanilla's.
        if (!needed || uri == null) {
            return CompletableFuture.completedFuture(null);
        }

        // Starting from a completed future means that an exception thrown directly by download,
        // and not only a failed future, reaches exceptionally below.
        return CompletableFuture.completedFuture(uri)
                .thenCompose(download)
                .thenCompose(texture -> register(kind, texture))
                .exceptionally(throwable -> {
                    LOGGER.log(System.Logger.Level.WARNING, "Histoskins could not use " + uri + ", keeping vanilla.", throwable);
                    return null;
                });
    }

    private static CompletableFuture<ClientAsset.Texture> register(String kind, DownloadedTexture texture) {
        // The id comes from the content hash, for example histoskins:capes/ followed by the
        // digest, so the same image always gets the same id.
        Identifier id = Identifier.fromNamespaceAndPath("histoskins", kind + "/" + texture.sha256());
        Minecraft minecraft = Minecraft.getInstance();
        // An image that NativeImage cannot read throws inside the task and fails the returned
        // future, which fetch then turns into null.
        return minecraft.submit(() -> {
            try {
                minecraft.getTextureManager().register(id, new DynamicTexture(id::toString, NativeImage.read(texture.bytes())));
            } catch (IOException ex) {
                // Runnable cannot throw checked exceptions, so the IOException is wrapped in order
                // to fail the future.
                throw new UncheckedIOException(ex);
            }
        }).thenApply(ignored -> new ClientAsset.DownloadedTexture(id, texture.sourceUrl().toString()));
    }

    private static Object withTextures(
            Object resolved,
            PlayerSkin vanilla,
            ClientAsset.Texture skin,
            ClientAsset.Texture cape,
            PlayerModel model
    ) {
        // A new cape without a new skin needs a vanilla skin to supply the body and model. For
        // example, with vanilla null, skin null and a downloaded cape, the input is returned
        // unchanged.
        if (skin == null && (cape == null || vanilla == null)) {
            return resolved;
        }

        // The arm model follows the new skin: SLIM gives slim, and any other value, including
        // null, gives wide. With no new skin, vanilla's model is kept, and vanilla is known to be
        // non-null at that point. Secure is false when there was no vanilla skin.
        PlayerSkin patched = new PlayerSkin(
                skin != null ? skin : vanilla.body(),
                cape != null ? cape : vanilla == null ? null : vanilla.cape(),
                vanilla == null ? null : vanilla.elytra(),
                skin == null ? vanilla.model() : model == PlayerModel.SLIM ? PlayerModelType.SLIM : PlayerModelType.WIDE,
                vanilla != null && vanilla.secure());
        // The patched skin is returned in the same shape as the input.
        return resolved instanceof Optional<?> ? Optional.of(patched) : patched;
    }
}
