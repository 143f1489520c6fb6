/*
 * Turns a JSON body into TextureMetadata by reading the skin, cape and model keys of a top-level
 * object. A null or blank body, or JSON that is not an object, gives metadata with no URIs and
 * CLASSIC, while malformed JSON still throws from Gson's parser.
 */
package work.histolauncher.histoskins.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URISyntaxException;

public final class TextureMetadataParser {
    private TextureMetadataParser() {}

    public static TextureMetadata parse(String body) {
        if (body == null || body.isBlank()) {
            return new TextureMetadata(null, null, PlayerModel.CLASSIC);
        }

        JsonElement root = JsonParser.parseString(body);
        if (!root.isJsonObject()) {
            return new TextureMetadata(null, null, PlayerModel.CLASSIC);
        }

        JsonObject object = root.getAsJsonObject();
        return new TextureMetadata(
            readUri(object, "skin"),
            readUri(object, "cape"),
            PlayerModel.fromApiValue(readString(object, "model"))
        );
    }

    private static URI readUri(JsonObject object, String key) {
        String value = readString(object, key);
        // A missing, null or blank value, or text that the URI constructor rejects, becomes null,
        // so a bad URL reads as no texture.
        if (value == null || value.isBlank()) return null;
        try {
            return new URI(value);
        } catch (URISyntaxException ex) {
            return null;
        }
    }

    private static String readString(JsonObject object, String key) {
        JsonElement value = object.get(key);
        if (value == null || value.isJsonNull()) return null;
        // getAsString throws for a JSON object, while numbers and booleans come back as their
        // text.
        return value.getAsString();
    }
}
