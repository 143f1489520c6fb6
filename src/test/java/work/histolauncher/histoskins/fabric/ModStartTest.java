package work.histolauncher.histoskins.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StubTexturesApi;
import work.histolauncher.histoskins.common.TestPngs;

/** Starts the mod the way Fabric does, in a JVM of its own: Mixin's state is global. */
class ModStartTest {
    @TempDir
    Path dir;

    @Test
    void bothSkinHooksAnswerHistolauncherTexturesThroughTheMixins() throws Exception {
        Files.write(dir.resolve("Alex+skin.png"), TestPngs.png(64, 64));
        Files.write(dir.resolve("Alex+cape.png"), TestPngs.png(64, 32));
        Files.writeString(dir.resolve("Alex.json"), "{\"model\": \"slim\"}");
        HttpServer api = StubTexturesApi.start(dir, 0);
        String output;
        try {
            Process game = new ProcessBuilder(
                    Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Duser.home=" + dir.resolve("home"),
                    "-Dhistoskins.textureApi=http://127.0.0.1:" + api.getAddress().getPort(),
                    "-cp", System.getProperty("java.class.path"),
                    "stubs.StubLoader", "Alex", "Nobody")
                    .redirectErrorStream(true)
                    .start();
            output = new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(0, game.waitFor(), output);
        } finally {
            api.stop(0);
        }

        String hook = "(SkinManager\\.get|class_1071\\.fetchSkinTextures)";
        assertEquals(2, count(output, "Alex via " + hook
                + ": skin histoskins:skins/\\w+ \\(64x64\\), cape histoskins:capes/\\w+ \\(64x32\\), model SLIM"), output);
        assertEquals(2, count(output, "Nobody via " + hook
                + ": skin minecraft:textures/entity/player/wide/steve\\.png, cape none, model WIDE"), output);
    }

    private static long count(String output, String regex) {
        return Pattern.compile(regex).matcher(output).results().count();
    }
}
