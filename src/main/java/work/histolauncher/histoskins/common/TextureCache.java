/*
 * Caches texture metadata and texture image bytes in two tiers: a concurrent in-memory map in
 * front of files under a root directory, with every file named by the SHA-256 hex of its key.
 * Metadata lookups check memory first, then fall back to a JSON file; entries past their expiry
 * are dropped, and valid disk entries are copied back into memory. Texture bytes never expire.
 * Writes update memory first and then disk, and disk write failures are swallowed, so the memory
 * copy still serves lookups for the life of this object.
 */
package work.histolauncher.histoskins.common;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class TextureCache {
    private static final Gson GSON = new Gson();

    private final Path metadataDir;
    private final Path texturesDir;
    private final Map<String, CachedMetadataEntry> metadataMemory = new ConcurrentHashMap<>();
    /**
     * Keyed by the hash of the URI string; stored arrays are returned as they are on lookup.
     */
    private final Map<String, byte[]> textureMemory = new ConcurrentHashMap<>();

    public TextureCache(Path rootDir) {
        this.metadataDir = rootDir.resolve("metadata");
        this.texturesDir = rootDir.resolve("textures");
        createDirectories(metadataDir);
        createDirectories(texturesDir);
    }

    public Optional<TextureMetadata> getMetadata(String source, Instant now) {
        CachedMetadataEntry inMemory = metadataMemory.get(source);
        // An entry expiring exactly at now still counts as live, because isExpired uses a strict
        // isBefore. An expired memory entry falls through to the disk file.
        if (inMemory != null && !inMemory.isExpired(now)) {
            return Optional.of(inMemory.metadata());
        }

        Path path = metadataPath(source);
        if (!Files.isRegularFile(path)) return Optional.empty();

        try {
            CachedMetadataDiskEntry entry = GSON.fromJson(Files.readString(path), CachedMetadataDiskEntry.class);
            // Gson yields null for an empty file. Such a file is deleted, as is an entry whose
            // expiry millisecond lies before now, so a stale file is read at most once.
            if (entry == null || entry.expiresAtEpochMs() < now.toEpochMilli()) {
                Files.deleteIfExists(path);
                return Optional.empty();
            }

            TextureMetadata metadata = new TextureMetadata(entry.skinUrl(), entry.capeUrl(), entry.model());
            metadataMemory.put(source, new CachedMetadataEntry(metadata, Instant.ofEpochMilli(entry.expiresAtEpochMs())));
            return Optional.of(metadata);
        } catch (IOException | JsonParseException ex) {
            // An unreadable or malformed file is deleted, so later lookups do not try to parse it
            // again.
            path.toFile().delete();
            return Optional.empty();
        }
    }

    public void putMetadata(String source, TextureMetadata metadata, Instant expiresAt) {
        metadataMemory.put(source, new CachedMetadataEntry(metadata, expiresAt));
        CachedMetadataDiskEntry diskEntry = new CachedMetadataDiskEntry(
            metadata.skinUrl(),
            metadata.capeUrl(),
            metadata.model(),
            expiresAt.toEpochMilli()
        );
        writeString(metadataPath(source), GSON.toJson(diskEntry));
    }

    public Optional<byte[]> getTextureBytes(URI uri) {
        String key = key(uri.toString());
        byte[] inMemory = textureMemory.get(key);
        // Texture bytes have no expiry; once loaded, they stay in memory for the life of this
        // cache.
        if (inMemory != null) return Optional.of(inMemory);

        Path path = texturePath(uri);
        if (!Files.isRegularFile(path)) return Optional.empty();

        try {
            byte[] bytes = Files.readAllBytes(path);
            textureMemory.put(key, bytes);
            return Optional.of(bytes);
        } catch (IOException ex) {
            return Optional.empty();
        }
    }

    public void putTextureBytes(URI uri, byte[] bytes) {
        String key = key(uri.toString());
        textureMemory.put(key, bytes);
        try {
            // If this write fails, the texture stays cached in memory only.
            Files.write(texturePath(uri), bytes);
        } catch (IOException ignored) {}
    }

    private Path metadataPath(String source) {
        return metadataDir.resolve(key(source) + ".json");
    }

    private Path texturePath(URI uri) {
        return texturesDir.resolve(key(uri.toString()) + ".png");
    }

    private static void createDirectories(Path path) {
        try {
            Files.createDirectories(path);
        } catch (IOException ex) {
            throw new IllegalStateException("Failed to create cache directory " + path, ex);
        }
    }

    private static void writeString(Path path, String value) {
        try {
            Files.writeString(path, value, StandardCharsets.UTF_8);
        } catch (IOException ignored) {}
    }

    // Hex SHA-256 of the value, used as a file-system-safe cache key.
    private static String key(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // The shift sign-extends negative bytes, and the mask keeps only the high nibble.
                // For byte -1 (0xFF), both digits are 15, giving "ff". Character.forDigit gives
                // lowercase, and 32 hash bytes yield 64 characters.
                out.append(Character.forDigit((b >> 4) & 0xF, 16));
                out.append(Character.forDigit(b & 0xF, 16));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 unavailable", ex);
        }
    }

    private record CachedMetadataEntry(TextureMetadata metadata, Instant expiresAt) {
        private boolean isExpired(Instant now) {
            return expiresAt.isBefore(now);
        }
    }

    /**
     * Flat JSON shape of a metadata file. The expiry is stored as epoch milliseconds and compared
     * with now at millisecond precision.
     */
    private record CachedMetadataDiskEntry(
        URI skinUrl,
        URI capeUrl,
        PlayerModel model,
        long expiresAtEpochMs
    ) {}
}
