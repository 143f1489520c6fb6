/*
 * Resolves a player's skin URL, cape URL and model, first from files in a local textures directory
 * (by default `.histolauncher/skins` under the user's home) and then from an HTTP endpoint reached
 * through `WebClient`. `lookup` queries the UUID and falls back to the username, merging the two
 * results. Each source passes through `lookupSource`, which checks local files, then the
 * `TextureCache`, then a per-source failure cooldown, and only then starts a remote fetch.
 * Concurrent callers asking for the same source share one pending future held in
 * `inFlightLookups`. `fetchMetadata` writes to both the cache and `failedLookupsUntil`, and
 * `lookupSource` reads both.
 */
package work.histolauncher.histoskins.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public final class TextureMetadataService {
	/**
	 * After a transport error or a non-404 error status, remote fetches for that source are
	 * skipped for this long, and callers get only the local result.
	 */
	private static final Duration DEFAULT_FAILURE_COOLDOWN = Duration.ofSeconds(30);
	/**
	 * Stands for "nothing found": no skin, no cape, classic model.
	 */
	private static final TextureMetadata EMPTY_METADATA = new TextureMetadata(null, null, PlayerModel.CLASSIC);
	private static final Path DEFAULT_LOCAL_TEXTURES_DIR = defaultLocalTexturesDir();

	private final URI baseUri;
	private final Duration ttl;
	private final Duration failureCooldown;
	private final Clock clock;
	private final WebClient webClient;
	private final TextureCache cache;
	private final Path localTexturesDir;
	/**
	 * Keyed by the raw source string; an entry lives only while its fetch is pending, so duplicate
	 * requests join it instead of issuing another HTTP call.
	 */
	private final Map<String, CompletableFuture<Optional<TextureLookupResult>>> inFlightLookups = new ConcurrentHashMap<>();
	/**
	 * Per source, the instant before which `isCoolingDown` reports true and no network request is
	 * made.
	 */
	private final Map<String, Instant> failedLookupsUntil = new ConcurrentHashMap<>();

	public TextureMetadataService(URI baseUri, Duration ttl, WebClient webClient, TextureCache cache) {
		this(baseUri, ttl, DEFAULT_FAILURE_COOLDOWN, Clock.systemUTC(), webClient, cache, DEFAULT_LOCAL_TEXTURES_DIR);
	}

	TextureMetadataService(URI baseUri, Duration ttl, Duration failureCooldown, Clock clock, WebClient webClient, TextureCache cache) {
		this(baseUri, ttl, failureCooldown, clock, webClient, cache, DEFAULT_LOCAL_TEXTURES_DIR);
	}

	/**
	 * Lets tests supply the cooldown, the clock and the local directory.
	 */
	TextureMetadataService(URI baseUri, Duration ttl, Duration failureCooldown, Clock clock, WebClient webClient, TextureCache cache, Path localTexturesDir) {
		this.baseUri = baseUri;
		this.ttl = ttl;
		this.failureCooldown = failureCooldown;
		this.clock = clock;
		this.webClient = webClient;
		this.cache = cache;
		this.localTexturesDir = localTexturesDir;
	}

	/**
	 * Completes with the UUID result alone when it has both skin and cape; otherwise the username
	 * is looked up and any missing pieces are filled from it, with UUID values winning.
	 */
	public CompletableFuture<Optional<TextureLookupResult>> lookup(UUID uuid, String username) {
		String uuidSource = uuid == null ? null : uuid.toString();
		CompletableFuture<Optional<TextureLookupResult>> uuidLookup = lookupSource(uuidSource);
		// A username equal to the UUID text (ignoring case) is skipped, since looking it up would
		// repeat the same source.
		if (username == null || username.isBlank() || username.equalsIgnoreCase(uuidSource)) {
			return uuidLookup;
		}

		return uuidLookup.thenCompose(uuidResult -> {
			if (hasCompleteTextures(uuidResult)) {
				return CompletableFuture.completedFuture(uuidResult);
			}
			return lookupSource(username).thenApply(usernameResult -> mergeLookupResults(uuidResult, usernameResult));
		});
	}

	/**
	 * Steps run in order: complete local files end the lookup with no network use; a cache hit is
	 * overlaid with local files; a cooling-down source returns local files only; otherwise the
	 * call joins or starts a fetch.
	 */
	private CompletableFuture<Optional<TextureLookupResult>> lookupSource(String source) {
		if (source == null || source.isBlank()) {
			return CompletableFuture.completedFuture(Optional.empty());
		}

		LocalTextureLookup localLookup = resolveLocalLookup(source);
		if (localLookup.hasCompleteTextures()) {
			return CompletableFuture.completedFuture(toLookupResult(source, localLookup.asMetadata()));
		}

		Instant now = this.clock.instant();
		Optional<TextureMetadata> cached = this.cache.getMetadata(source, now);
		if (cached.isPresent()) {
			return CompletableFuture.completedFuture(toLookupResult(source, mergeMetadata(localLookup, cached.get())));
		}
		if (isCoolingDown(source, now)) {
			return CompletableFuture.completedFuture(toLookupResult(source, localLookup.asMetadata()));
		}

		CompletableFuture<Optional<TextureLookupResult>> existing = this.inFlightLookups.get(source);
		if (existing != null) {
			// A future that is already done but not yet removed is dropped here, so a fresh fetch
			// is started rather than replaying a stale result. The two-argument `remove` leaves a
			// newer future in place.
			if (!existing.isDone()) {
				return existing;
			}
			this.inFlightLookups.remove(source, existing);
		}

		// `computeIfAbsent` makes two racing callers end up with the same future. The completion
		// hook removes only this exact future.
		return this.inFlightLookups.computeIfAbsent(source, ignored -> {
			CompletableFuture<Optional<TextureLookupResult>> future = fetchMetadata(source)
				.thenApply(remoteMetadata -> toLookupResult(source, mergeMetadata(localLookup, remoteMetadata)));
			future.whenComplete((result, throwable) -> this.inFlightLookups.remove(source, future));
			return future;
		});
	}

	/**
	 * Strips one trailing slash from the base so the path never holds "//". For example, base "x/"
	 * and source "Alex" give "x/model/Alex". `URLEncoder` turns spaces into "+".
	 */
	private URI buildMetadataUri(String source) {
		String normalizedBase = this.baseUri.toString().endsWith("/")
			? this.baseUri.toString().substring(0, this.baseUri.toString().length() - 1)
			: this.baseUri.toString();
		return URI.create(normalizedBase + "/model/" + URLEncoder.encode(source, StandardCharsets.UTF_8));
	}

	private CompletableFuture<TextureMetadata> fetchMetadata(String source) {
		URI uri = buildMetadataUri(source);
		// A 404 is cached as empty for the full TTL and clears any cooldown. A thrown error or
		// another non-success status starts a cooldown but caches nothing, so the source is
		// retried once the cooldown passes.
		return this.webClient.getText(uri).handle((response, throwable) -> {
			if (throwable != null) {
				this.failedLookupsUntil.put(source, this.clock.instant().plus(this.failureCooldown));
				return EMPTY_METADATA;
			}

			if (response.statusCode() == 404) {
				this.failedLookupsUntil.remove(source);
				this.cache.putMetadata(source, EMPTY_METADATA, this.clock.instant().plus(this.ttl));
				return EMPTY_METADATA;
			}

			if (!response.isSuccessful()) {
				this.failedLookupsUntil.put(source, this.clock.instant().plus(this.failureCooldown));
				return EMPTY_METADATA;
			}

			TextureMetadata metadata = TextureMetadataParser.parse(response.body());
			this.failedLookupsUntil.remove(source);
			this.cache.putMetadata(source, metadata, this.clock.instant().plus(this.ttl));
			return metadata;
		});
	}

	/**
	 * Expired entries are removed lazily. Passing the seen value to `remove` keeps a newer
	 * deadline written by a concurrent failure.
	 */
	private boolean isCoolingDown(String source, Instant now) {
		Instant retryAt = this.failedLookupsUntil.get(source);
		if (retryAt == null) {
			return false;
		}
		if (retryAt.isAfter(now)) {
			return true;
		}
		this.failedLookupsUntil.remove(source, retryAt);
		return false;
	}

	private static Optional<TextureLookupResult> toLookupResult(String source, TextureMetadata metadata) {
		return metadata.hasAnyTexture() ? Optional.of(new TextureLookupResult(source, metadata)) : Optional.empty();
	}

	/**
	 * Walks the name variants in order. For each of skin, cape and model, the first variant with a
	 * usable file wins and later variants only fill gaps.
	 */
	private LocalTextureLookup resolveLocalLookup(String source) {
		if (!Files.isDirectory(this.localTexturesDir)) {
			return LocalTextureLookup.empty();
		}

		URI skinUrl = null;
		URI capeUrl = null;
		PlayerModel model = PlayerModel.CLASSIC;
		boolean modelKnown = false;

		for (String candidate : sourceCandidates(source)) {
			if (skinUrl == null) {
				Path skinPath = resolveLocalEntry(candidate + "+skin.png");
				if (skinPath != null) {
					skinUrl = skinPath.toUri();
				}
			}

			if (capeUrl == null) {
				Path capePath = resolveLocalEntry(candidate + "+cape.png");
				if (capePath != null) {
					capeUrl = capePath.toUri();
				}
			}

			if (!modelKnown) {
				Path metadataPath = resolveLocalEntry(candidate + ".json");
				if (metadataPath != null) {
					Optional<PlayerModel> parsedModel = readLocalModel(metadataPath);
					if (parsedModel.isPresent()) {
						model = parsedModel.get();
						modelKnown = true;
					}
				}
			}
		}

		return new LocalTextureLookup(skinUrl, capeUrl, model, modelKnown);
	}

	/**
	 * Tries the exact name first, then scans the directory for a case-insensitive match, returning
	 * the first regular file in stream order. A read error yields null, which means "not found".
	 */
	private Path resolveLocalEntry(String fileName) {
		if (!isSafeFileName(fileName)) {
			return null;
		}

		Path direct = this.localTexturesDir.resolve(fileName);
		if (Files.isRegularFile(direct)) {
			return direct;
		}

		try (DirectoryStream<Path> entries = Files.newDirectoryStream(this.localTexturesDir)) {
			for (Path entry : entries) {
				if (!Files.isRegularFile(entry) || !entry.getFileName().toString().equalsIgnoreCase(fileName)) {
					continue;
				}
				return entry;
			}
		} catch (IOException ignored) {
			return null;
		}
		return null;
	}

	/**
	 * "skin_model" takes precedence over "model". Unreadable files, malformed JSON, non-string
	 * values or an unrecognised model all give empty, so the caller moves on to the next
	 * candidate.
	 */
	private Optional<PlayerModel> readLocalModel(Path metadataPath) {
		try {
			String body = Files.readString(metadataPath, StandardCharsets.UTF_8);
			JsonElement root = JsonParser.parseString(body);
			if (!root.isJsonObject()) {
				return Optional.empty();
			}
			JsonObject object = root.getAsJsonObject();
			String modelValue = readString(object, "skin_model");
			if (modelValue == null || modelValue.isBlank()) {
				modelValue = readString(object, "model");
			}
			if (modelValue == null || modelValue.isBlank()) {
				return Optional.empty();
			}
			return Optional.of(PlayerModel.fromApiValue(modelValue));
		} catch (IOException | RuntimeException ignored) {
			return Optional.empty();
		}
	}

	private static String readString(JsonObject object, String key) {
		JsonElement value = object.get(key);
		if (value == null || value.isJsonNull()) {
			return null;
		}
		return value.getAsString();
	}

	/**
	 * A `LinkedHashSet` keeps trial order and drops repeats. For example,
	 * "0123456789ABCDEF0123456789ABCDEF" yields itself, its lowercase form, and
	 * "01234567-89ab-cdef-0123-456789abcdef".
	 */
	private static Set<String> sourceCandidates(String source) {
		LinkedHashSet<String> candidates = new LinkedHashSet<>();
		String normalizedSource = source == null ? "" : source.trim();
		// A token containing a path separator, a colon or ".." yields no candidates, so no local
		// files are read for it.
		if (normalizedSource.isEmpty() || !isSafeSourceToken(normalizedSource)) {
			return candidates;
		}

		candidates.add(normalizedSource);
		if (isDashedUuid(normalizedSource)) {
			String lowercaseUuid = normalizedSource.toLowerCase(Locale.ROOT);
			candidates.add(lowercaseUuid);
			String compactUuid = lowercaseUuid.replace("-", "");
			candidates.add(compactUuid);
		} else if (isCompactUuid(normalizedSource)) {
			String compactUuid = normalizedSource.toLowerCase(Locale.ROOT);
			candidates.add(compactUuid);
			candidates.add(toDashedUuid(compactUuid));
		}
		return candidates;
	}

	private static boolean isSafeSourceToken(String value) {
		return value.indexOf('/') < 0
			&& value.indexOf('\\') < 0
			&& value.indexOf(':') < 0
			&& !value.contains("..");
	}

	private static boolean isSafeFileName(String value) {
		return value != null
			&& !value.isBlank()
			&& value.indexOf('/') < 0
			&& value.indexOf('\\') < 0
			&& value.indexOf(':') < 0
			&& !value.contains("..");
	}

	private static boolean isDashedUuid(String source) {
		try {
			UUID.fromString(source);
			return source.indexOf('-') >= 0;
		} catch (IllegalArgumentException ex) {
			return false;
		}
	}

	/**
	 * Accepts exactly 32 hexadecimal characters in either case.
	 */
	private static boolean isCompactUuid(String source) {
		if (source.length() != 32) {
			return false;
		}
		for (int i = 0; i < source.length(); i++) {
			char current = source.charAt(i);
			boolean isHexDigit = (current >= '0' && current <= '9')
				|| (current >= 'a' && current <= 'f')
				|| (current >= 'A' && current <= 'F');
			if (!isHexDigit) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Splits into the 8-4-4-4-12 groups of the standard UUID text form.
	 */
	private static String toDashedUuid(String compactUuid) {
		return compactUuid.substring(0, 8)
			+ "-" + compactUuid.substring(8, 12)
			+ "-" + compactUuid.substring(12, 16)
			+ "-" + compactUuid.substring(16, 20)
			+ "-" + compactUuid.substring(20);
	}

	/**
	 * When both results are present, fields from the primary result win and the primary's resolved
	 * source is kept.
	 */
	private static Optional<TextureLookupResult> mergeLookupResults(Optional<TextureLookupResult> primary, Optional<TextureLookupResult> secondary) {
		if (primary.isEmpty()) {
			return secondary;
		}
		if (secondary.isEmpty()) {
			return primary;
		}

		TextureLookupResult preferredResult = primary.get();
		TextureLookupResult fallbackResult = secondary.get();
		TextureMetadata merged = mergeMetadata(preferredResult.metadata(), fallbackResult.metadata());
		return toLookupResult(preferredResult.resolvedSource(), merged);
	}

	private static boolean hasCompleteTextures(Optional<TextureLookupResult> result) {
		return result.isPresent() && result.get().metadata().hasSkin() && result.get().metadata().hasCape();
	}

	/**
	 * Local skin and cape each override the remote value separately. The model comes from local
	 * data only when the skin is local and a local JSON gave a model, so a remote model is never
	 * paired with a local skin whose model is unknown unless no local model exists.
	 */
	private static TextureMetadata mergeMetadata(LocalTextureLookup localLookup, TextureMetadata remoteMetadata) {
		URI skinUrl = localLookup.skinUrl() == null ? remoteMetadata.skinUrl() : localLookup.skinUrl();
		URI capeUrl = localLookup.capeUrl() == null ? remoteMetadata.capeUrl() : localLookup.capeUrl();
		PlayerModel model;
		if (localLookup.skinUrl() == null) {
			model = remoteMetadata.model();
		} else {
			model = localLookup.modelKnown() ? localLookup.model() : remoteMetadata.model();
		}
		return new TextureMetadata(skinUrl, capeUrl, model);
	}

	private static TextureMetadata mergeMetadata(TextureMetadata preferredMetadata, TextureMetadata fallbackMetadata) {
		URI skinUrl = preferredMetadata.skinUrl() == null ? fallbackMetadata.skinUrl() : preferredMetadata.skinUrl();
		URI capeUrl = preferredMetadata.capeUrl() == null ? fallbackMetadata.capeUrl() : preferredMetadata.capeUrl();
		// The model follows the preferred side only when that side has a skin.
		PlayerModel model = preferredMetadata.hasSkin() ? preferredMetadata.model() : fallbackMetadata.model();
		return new TextureMetadata(skinUrl, capeUrl, model);
	}

	private static Path defaultLocalTexturesDir() {
		String userHome = System.getProperty("user.home");
		if (userHome == null || userHome.isBlank()) {
			// When `user.home` is unset or blank, the path is relative to the working directory.
			return Path.of(".histolauncher", "skins");
		}
		return Path.of(userHome, ".histolauncher", "skins");
	}

	/**
	 * `modelKnown` separates a CLASSIC model read from a JSON file from the CLASSIC default used
	 * when no file gave one.
	 */
	private record LocalTextureLookup(URI skinUrl, URI capeUrl, PlayerModel model, boolean modelKnown) {
		static LocalTextureLookup empty() {
			return new LocalTextureLookup(null, null, PlayerModel.CLASSIC, false);
		}

		/**
		 * Complete means both a skin and a cape were found; the model need not be known.
		 */
		boolean hasCompleteTextures() {
			return this.skinUrl != null && this.capeUrl != null;
		}

		TextureMetadata asMetadata() {
			return new TextureMetadata(this.skinUrl, this.capeUrl, this.model);
		}
	}
}
