/*
 * Holds optional skin and cape URIs plus a player model, where a null URI means that texture is
 * absent.
 */
package work.histolauncher.histoskins.common;

import java.net.URI;

public record TextureMetadata(
    URI skinUrl,
    URI capeUrl,
    PlayerModel model
) {
    /**
     * A null model is replaced with CLASSIC, so model() never returns null.
     */
    public TextureMetadata {
        if (model == null) {
            model = PlayerModel.CLASSIC;
        }
    }

    public boolean hasSkin() {
        return skinUrl != null;
    }

    public boolean hasCape() {
        return capeUrl != null;
    }

    public boolean hasAnyTexture() {
        return hasSkin() || hasCape();
    }
}
