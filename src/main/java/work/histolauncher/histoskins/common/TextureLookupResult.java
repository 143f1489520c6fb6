/*
 * Pairs texture metadata with a resolved source string.
 */
package work.histolauncher.histoskins.common;

public record TextureLookupResult(String resolvedSource, TextureMetadata metadata) {}
