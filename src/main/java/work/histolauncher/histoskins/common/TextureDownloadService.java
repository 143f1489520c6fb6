/*
 * Fetches skin and cape images by URI, reading local file URIs straight from disk and sending
 * other URIs through the WebClient. A texture is returned only after its bytes decode as an image
 * and pass a pixel-size check. Each request first consults the TextureCache. On a miss, concurrent
 * requests for the same URI share one pending future in inFlightDownloads, which is removed once
 * it settles. Bytes reach the cache only after validation succeeds, and each returned texture
 * carries a SHA-256 hex digest of its bytes.
 */
package work.histolauncher.histoskins.common;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class TextureDownloadService {
    private final WebClient webClient;
    private final TextureCache cache;
    /**
     * Holds at most one pending future per URI. Callers that share an entry get the result
     * validated under the kind of the request that started it.
     */
    private final Map<URI, CompletableFuture<DownloadedTexture>> inFlightDownloads = new ConcurrentHashMap<>();

    public TextureDownloadService(WebClient webClient, TextureCache cache) {
        this.webClient = webClient;
        this.cache = cache;
    }

    public CompletableFuture<DownloadedTexture> downloadSkin(URI uri) {
        return download(uri, TextureKind.SKIN);
    }

    public CompletableFuture<DownloadedTexture> downloadCape(URI uri) {
        return download(uri, TextureKind.CAPE);
    }

    private CompletableFuture<DownloadedTexture> download(URI uri, TextureKind kind) {
        if (uri == null) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Texture URI must not be null."));
        }

        Optional<byte[]> cached = cache.getTextureBytes(uri);
        if (cached.isPresent()) {
            // Cached bytes are decoded and size-checked again on every hit rather than used as
            // stored.
            return CompletableFuture.completedFuture(validate(uri, cached.get(), kind));
        }

        // Share one pending download per URI; the entry is dropped once it completes.
        inFlightDownloads.computeIfPresent(uri, (key, existing) -> existing.isDone() ? null : existing);
        return inFlightDownloads.computeIfAbsent(uri, ignored -> {
            CompletableFuture<DownloadedTexture> future = fetchTexture(uri, kind);
            // Removal happens only while the mapping is still this future, so an older download
            // finishing never evicts a newer one for the same URI.
            future.whenComplete((result, throwable) -> inFlightDownloads.remove(uri, future));
            return future;
        });
    }

    private CompletableFuture<DownloadedTexture> fetchTexture(URI uri, TextureKind kind) {
        if (isLocalFileUri(uri)) {
            try {
                byte[] bytes = Files.readAllBytes(Path.of(uri));
                DownloadedTexture texture = validate(uri, bytes, kind);
                cache.putTextureBytes(uri, bytes);
                return CompletableFuture.completedFuture(texture);
            } catch (IOException | RuntimeException ex) {
                return CompletableFuture.failedFuture(
                    new IllegalStateException("Failed to read local texture " + uri + ".", ex)
                );
            }
        }

        return webClient.getBytes(uri)
            .thenApply(response -> {
                if (!response.isSuccessful()) {
                    throw new IllegalStateException("Texture API returned HTTP " + response.statusCode() + " for " + uri + ".");
                }
                // Validating before caching keeps undecodable or wrongly sized bodies out of the
                // cache.
                DownloadedTexture texture = validate(uri, response.body(), kind);
                cache.putTextureBytes(uri, response.body());
                return texture;
            });
    }

    private DownloadedTexture validate(URI uri, byte[] bytes, TextureKind kind) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            // ImageIO.read returns null when no installed reader recognises the data.
            if (image == null) {
                throw new IllegalStateException("Texture API returned a non-image response for " + uri + ".");
            }

            int width = image.getWidth();
            int height = image.getHeight();
            if (kind == TextureKind.SKIN) {
                // Width must be 64 for both kinds; skins may be 64 or 32 pixels high, capes only
                // 32. So a 64x48 or 128x64 skin is rejected.
                if (width != 64 || (height != 64 && height != 32)) {
                    throw new IllegalStateException("Skin must be 64x64 or 64x32, got " + width + "x" + height + ".");
                }
            } else {
                if (width != 64 || height != 32) {
                    throw new IllegalStateException("Cape must be 64x32, got " + width + "x" + height + ".");
                }
            }

            return new DownloadedTexture(uri, bytes, width, height, sha256(bytes));
        } catch (IOException ex) {
            throw new IllegalStateException("Failed to decode texture " + uri + ".", ex);
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(bytes);
            StringBuilder out = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                out.append(Character.forDigit((b >> 4) & 0xF, 16));
                out.append(Character.forDigit(b & 0xF, 16));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 unavailable", ex);
        }
    }

    private static boolean isLocalFileUri(URI uri) {
        // Compared case-insensitively. A URI with no scheme gives null here, so it goes to the web
        // client.
        return "file".equalsIgnoreCase(uri.getScheme());
    }

    private enum TextureKind {
        SKIN,
        CAPE
    }
}
