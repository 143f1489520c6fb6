/*
 * Asynchronous fetch contract whose futures carry a status code together with a text or byte body.
 */
package work.histolauncher.histoskins.common;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

public interface WebClient {
	CompletableFuture<WebResponse<String>> getText(URI uri);

	CompletableFuture<WebResponse<byte[]>> getBytes(URI uri);
}
