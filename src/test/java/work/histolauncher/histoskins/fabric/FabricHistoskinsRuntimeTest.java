package work.histolauncher.histoskins.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.authlib.GameProfile;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StubTexturesApi;
import work.histolauncher.histoskins.common.TestPngs;

class FabricHistoskinsRuntimeTest {
    private static final Optional<PlayerSkin> DEFAULT = Optional.of(SkinManager.DEFAULT_SKIN);
    private static final PlayerSkin REAL_SKIN = new PlayerSkin(
            new ClientAsset.DownloadedTexture(Identifier.fromNamespaceAndPath("minecraft", "skins/real"), "http://127.0.0.1/real.png"),
            null, null, PlayerModelType.WIDE, true);

    @TempDir
    static Path dir;
    private static HttpServer api;

    @BeforeAll
    static void startApi() throws Exception {
        Files.write(dir.resolve("Alex+skin.png"), TestPngs.png(64, 64));
        Files.write(dir.resolve("Alex+cape.png"), TestPngs.png(64, 32));
        Files.writeString(dir.resolve("Alex.json"), "{\"model\": \"slim\"}");
        Files.write(dir.resolve("Broken+skin.png"), TestPngs.png(16, 16));
        api = StubTexturesApi.start(dir, 0);
        System.setProperty("user.home", dir.resolve("home").toString());
        System.setProperty("histoskins.textureApi", "http://127.0.0.1:" + api.getAddress().getPort());
        new FabricHistoskinsClient().onInitializeClient();
    }

    @AfterAll
    static void stopApi() {
        api.stop(0);
        System.clearProperty("histoskins.textureApi");
    }

    @Test
    void defaultSkinGetsHistolauncherSkinCapeAndModel() throws Exception {
        PlayerSkin skin = (PlayerSkin) ((Optional<?>) fallback("Alex", DEFAULT)).orElseThrow();

        assertEquals("histoskins", skin.body().texturePath().namespace());
        assertEquals(PlayerModelType.SLIM, skin.model());
        assertEquals(32, Minecraft.getInstance().getTextureManager().getTexture(skin.cape().texturePath()).getPixels().getHeight());
    }

    @Test
    void realSkinKeepsItselfAndGetsOnlyAMissingCape() throws Exception {
        PlayerSkin skin = (PlayerSkin) fallback("Alex", REAL_SKIN);
        assertEquals(new PlayerSkin(REAL_SKIN.body(), skin.cape(), null, PlayerModelType.WIDE, true), skin);
        assertEquals("histoskins", skin.cape().texturePath().namespace());

        PlayerSkin withCape = new PlayerSkin(REAL_SKIN.body(), REAL_SKIN.body(), null, PlayerModelType.WIDE, true);
        assertSame(withCape, fallback("Alex", withCape));
    }

    @Test
    void unknownPlayerOrBadImageOrApiDownKeepsVanilla() throws Exception {
        assertSame(DEFAULT, fallback("Nobody", DEFAULT));
        assertSame(DEFAULT, fallback("Broken", DEFAULT));

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("histoskins.textureApi", "http://127.0.0.1:" + closedPort);
        System.setProperty("user.home", dir.resolve("other-home").toString());
        FabricHistoskinsRuntime down = new FabricHistoskinsRuntime();
        down.initialize();
        assertSame(DEFAULT, down.applyFallbackResolved(new GameProfile(UUID.randomUUID(), "Alex"), DEFAULT).get());
    }

    private static Object fallback(String name, Object resolved) throws Exception {
        return FabricHistoskinsClient.runtime().applyFallbackResolved(new GameProfile(UUID.randomUUID(), name), resolved).get();
    }
}
