// Stand-in for the Histolauncher textures API: on 127.0.0.1, GET /model/<source> answers
// {"skin": url, "cape": url, "model": ...} from <source>+skin.png, <source>+cape.png and the
// "model" of <source>.json in a folder, and GET /textures/<file> serves those PNGs.
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class StubTexturesApi {
    private StubTexturesApi() {}

    /** Arguments: the folder, the port. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("Textures API on http://127.0.0.1:" + server.getAddress().getPort() + " over " + args[0]);
    }

    public static HttpServer start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String texturesUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/textures/";
            byte[] body = null;
            String contentType = "image/png";
            if (path.startsWith("/model/")) {
                String source = path.substring("/model/".length());
                JsonObject answer = new JsonObject();
                for (String kind : new String[] {"skin", "cape"}) {
                    String file = source + "+" + kind + ".png";
                    if (Files.isRegularFile(folder.resolve(file))) {
                        answer.addProperty(kind, texturesUrl + file);
                    }
                }
                Path modelFile = folder.resolve(source + ".json");
                if (Files.isRegularFile(modelFile)) {
                    answer.add("model", JsonParser.parseString(Files.readString(modelFile)).getAsJsonObject().get("model"));
                }
                if (answer.size() > 0) {
                    body = answer.toString().getBytes(StandardCharsets.UTF_8);
                    contentType = "application/json";
                }
            } else if (path.startsWith("/textures/") && Files.isRegularFile(folder.resolve(path.substring("/textures/".length())))) {
                body = Files.readAllBytes(folder.resolve(path.substring("/textures/".length())));
            }

            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", contentType);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
