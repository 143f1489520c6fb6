/*
 * Carries a texture's source URI, raw bytes, width, height and sha256 string.
 */
package work.histolauncher.histoskins.common;

import java.net.URI;

public record DownloadedTexture(
    URI sourceUrl,
    byte[] bytes,
    int width,
    int height,
    String sha256
) {}
