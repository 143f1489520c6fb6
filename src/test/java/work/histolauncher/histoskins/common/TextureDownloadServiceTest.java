package work.histolauncher.histoskins.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextureDownloadServiceTest {
    @TempDir
    Path dir;

    @Test
    void acceptsOnlySkinAndCapeSizes() throws Exception {
        TextureDownloadService service = new TextureDownloadService(null, new TextureCache(dir.resolve("cache")));

        assertEquals(64, service.downloadSkin(file("wide.png", TestPngs.png(64, 64))).get().height());
        assertEquals(32, service.downloadSkin(file("legacy.png", TestPngs.png(64, 32))).get().height());
        assertEquals(32, service.downloadCape(file("cape.png", TestPngs.png(64, 32))).get().height());

        assertThrows(ExecutionException.class, () -> service.downloadSkin(file("small.png", TestPngs.png(32, 32))).get());
        assertThrows(ExecutionException.class, () -> service.downloadCape(file("tall.png", TestPngs.png(64, 64))).get());
        assertThrows(ExecutionException.class, () -> service.downloadSkin(file("text.png", "not an image".getBytes())).get());
        assertEquals(64, service.downloadSkin(file("text.png", TestPngs.png(64, 64))).get().height(), "a bad texture is not kept");
    }

    @Test
    void downloadsEachUriOnceAndKeepsItOnDisk() throws Exception {
        AtomicReference<CompletableFuture<WebResponse<byte[]>>> pending = new AtomicReference<>(new CompletableFuture<>());
        AtomicInteger requests = new AtomicInteger();
        WebClient web = new WebClient() {
            @Override
            public CompletableFuture<WebResponse<String>> getText(URI uri) {
                throw new UnsupportedOperationException();
            }

            @Override
            public CompletableFuture<WebResponse<byte[]>> getBytes(URI uri) {
                requests.incrementAndGet();
                return pending.get();
            }
        };
        URI uri = URI.create("http://127.0.0.1/skin.png");
        TextureDownloadService service = new TextureDownloadService(web, new TextureCache(dir));

        CompletableFuture<DownloadedTexture> first = service.downloadSkin(uri);
        assertSame(first, service.downloadSkin(uri));
        byte[] skin = TestPngs.png(64, 64);
        pending.get().complete(new WebResponse<>(200, skin));
        assertEquals(1, requests.get());

        TextureDownloadService restarted = new TextureDownloadService(web, new TextureCache(dir));
        assertArrayEquals(skin, restarted.downloadSkin(uri).get().bytes());
        assertEquals(1, requests.get());

        URI bad = URI.create("http://127.0.0.1/bad.png");
        pending.set(CompletableFuture.completedFuture(new WebResponse<>(200, "not an image".getBytes())));
        assertThrows(ExecutionException.class, () -> restarted.downloadSkin(bad).get());
        pending.set(CompletableFuture.completedFuture(new WebResponse<>(200, skin)));
        assertArrayEquals(skin, restarted.downloadSkin(bad).get().bytes(), "a bad body is not kept");
    }

    private URI file(String name, byte[] bytes) throws IOException {
        return Files.write(dir.resolve(name), bytes).toUri();
    }
}
