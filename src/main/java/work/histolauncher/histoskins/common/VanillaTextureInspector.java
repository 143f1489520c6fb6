/*
 * Static checks that decide whether skin, cape or any texture fallback is needed by asking the
 * given VanillaTextureState for its own flags; a null state always yields false.
 */
package work.histolauncher.histoskins.common;

public final class VanillaTextureInspector {
	private VanillaTextureInspector() {
	}

	public static boolean needsSkinFallback(VanillaTextureState state) {
		return state != null && state.skinDefaultOrMissing();
	}

	public static boolean needsCapeFallback(VanillaTextureState state) {
		return state != null && state.capeDefaultOrMissing();
	}

	public static boolean needsAnyFallback(VanillaTextureState state) {
		return state != null && state.needsAnyFallback();
	}
}
