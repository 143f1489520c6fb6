/*
 * Pairs a status code with a typed body; only codes 200 through 299 count as success.
 */
package work.histolauncher.histoskins.common;

public record WebResponse<T>(int statusCode, T body) {
	public boolean isSuccessful() {
		return this.statusCode >= 200 && this.statusCode < 300;
	}
}
