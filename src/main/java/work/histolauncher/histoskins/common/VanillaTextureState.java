package work.histolauncher.histoskins.common;

/** Whether the vanilla skin and cape are default or missing. */
public record VanillaTextureState(boolean skinDefaultOrMissing, boolean capeDefaultOrMissing) {
	public boolean needsAnyFallback() {
		return this.skinDefaultOrMissing || this.capeDefaultOrMissing;
	}
}
