package work.histolauncher.histoskins.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextureMetadataServiceTest {
	private static final URI API = URI.create("http://127.0.0.1:1");
	private static final Duration TTL = Duration.ofMinutes(5);
	private static final UUID ID = UUID.fromString("0f0e0d0c-0b0a-0908-0706-050403020100");

	@TempDir
	Path dir;

	private final FakeApi api = new FakeApi();
	private final MutableClock clock = new MutableClock();

	@Test
	void localFolderComesFirstAndIsMergedWithTheApi() throws Exception {
		Path local = Files.createDirectories(this.dir.resolve("skins"));
		Path localSkin = Files.write(local.resolve("alex+skin.png"), TestPngs.png(64, 64));
		Files.writeString(local.resolve("Alex.json"), "{\"skin_model\": \"slim\"}");
		this.api.answer("Alex", 200, "{\"skin\": \"http://127.0.0.1/remote.png\", \"cape\": \"http://127.0.0.1/cape.png\", \"model\": \"classic\"}");

		TextureMetadata merged = lookup(service(local), null, "Alex");
		assertEquals(new TextureMetadata(localSkin.toUri(), URI.create("http://127.0.0.1/cape.png"), PlayerModel.SLIM), merged);

		Files.write(local.resolve("Alex+cape.png"), TestPngs.png(64, 32));
		this.api.asked.clear();
		assertEquals(local.resolve("Alex+cape.png").toUri(), lookup(service(local), null, "Alex").capeUrl());
		assertTrue(this.api.asked.isEmpty(), "complete local textures need no API call");
	}

	@Test
	void uuidResultIsCompletedFromNameResult() throws Exception {
		this.api.answer(ID.toString(), 200, "{\"skin\": \"http://127.0.0.1/by-uuid.png\", \"model\": \"slim\"}");
		this.api.answer("Steve", 200, "{\"skin\": \"http://127.0.0.1/by-name.png\", \"cape\": \"http://127.0.0.1/cape.png\"}");

		Optional<TextureLookupResult> result = service(this.dir.resolve("none")).lookup(ID, "Steve").get();
		assertEquals(ID.toString(), result.get().resolvedSource());
		assertEquals(new TextureMetadata(URI.create("http://127.0.0.1/by-uuid.png"), URI.create("http://127.0.0.1/cape.png"), PlayerModel.SLIM), result.get().metadata());
	}

	@Test
	void answersAreCachedOnDiskAndExpireAfterTtl() throws Exception {
		this.api.answer("Steve", 200, "{\"skin\": \"http://127.0.0.1/skin.png\"}");
		TextureMetadata first = lookup(service(this.dir.resolve("none")), null, "Steve");

		TextureMetadataService restarted = new TextureMetadataService(API, TTL, Duration.ofSeconds(30), this.clock, this.api, new TextureCache(this.dir.resolve("cache")), this.dir.resolve("none"));
		assertEquals(first, lookup(restarted, null, "Steve"));
		assertEquals(1, this.api.asked.size());

		this.clock.now = this.clock.now.plus(TTL).plusSeconds(1);
		lookup(restarted, null, "Steve");
		assertEquals(2, this.api.asked.size());

		try (var files = Files.list(this.dir.resolve("cache").resolve("metadata"))) {
			for (Path file : files.toList()) Files.writeString(file, "{\"skinUrl\": \"http");
		}
		assertEquals(first, lookup(service(this.dir.resolve("none")), null, "Steve"));
		assertEquals(3, this.api.asked.size(), "a corrupt cache file is asked again");
	}

	@Test
	void notFoundIsCachedAndErrorsCoolDownForThirtySeconds() throws Exception {
		TextureMetadataService service = service(this.dir.resolve("none"));
		this.api.answer("Ghost", 404, "");
		assertTrue(service.lookup(null, "Ghost").get().isEmpty());
		assertTrue(service.lookup(null, "Ghost").get().isEmpty());
		assertEquals(1, this.api.asked.size(), "a 404 is cached");

		this.api.answer("Busy", 503, "");
		assertTrue(service.lookup(null, "Busy").get().isEmpty());
		assertTrue(service.lookup(null, "Down").get().isEmpty());
		this.clock.now = this.clock.now.plusSeconds(29);
		service.lookup(null, "Busy").get();
		service.lookup(null, "Down").get();
		assertEquals(3, this.api.asked.size(), "errors are not asked again within 30 s");

		this.clock.now = this.clock.now.plusSeconds(2);
		service.lookup(null, "Busy").get();
		service.lookup(null, "Down").get();
		assertEquals(5, this.api.asked.size());
	}

	private TextureMetadataService service(Path localDir) {
		return new TextureMetadataService(API, TTL, Duration.ofSeconds(30), this.clock, this.api, new TextureCache(this.dir.resolve("cache")), localDir);
	}

	private static TextureMetadata lookup(TextureMetadataService service, UUID uuid, String name) throws Exception {
		return service.lookup(uuid, name).get().orElseThrow().metadata();
	}

	/** Answers /model/<source> from a map; a source it doesn't know fails like an unreachable API. */
	private static final class FakeApi implements WebClient {
		private final Map<String, WebResponse<String>> answers = new HashMap<String, WebResponse<String>>();
		private final List<String> asked = new ArrayList<String>();

		void answer(String source, int status, String body) {
			this.answers.put("/model/" + source, new WebResponse<String>(status, body));
		}

		@Override
		public CompletableFuture<WebResponse<String>> getText(URI uri) {
			this.asked.add(uri.getPath());
			WebResponse<String> answer = this.answers.get(uri.getPath());
			return answer == null ? CompletableFuture.failedFuture(new IOException("unreachable")) : CompletableFuture.completedFuture(answer);
		}

		@Override
		public CompletableFuture<WebResponse<byte[]>> getBytes(URI uri) {
			throw new UnsupportedOperationException();
		}
	}

	private static final class MutableClock extends Clock {
		private Instant now = Instant.parse("2026-01-01T00:00:00Z");

		@Override
		public Instant instant() {
			return this.now;
		}

		@Override
		public java.time.ZoneId getZone() {
			return ZoneOffset.UTC;
		}

		@Override
		public Clock withZone(java.time.ZoneId zone) {
			return this;
		}
	}
}
