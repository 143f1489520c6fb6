/*
 * Adapts the JDK's asynchronous HttpClient to the WebClient interface, sending GET requests that
 * return UTF-8 text or raw bytes along with the HTTP status. Both fetch methods build on the
 * shared request template in baseRequest and share the same failure handling through wrap. Any
 * status, including error codes, arrives as an ordinary WebResponse, while transport failures
 * complete the future exceptionally.
 */
package work.histolauncher.histoskins.common;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public final class JdkWebClient implements WebClient {
    private final HttpClient httpClient;
    /**
     * One duration limits both connecting, set on the client, and each whole request, set per
     * request in baseRequest.
     */
    private final Duration timeout;
    private final String userAgent;

    public JdkWebClient(Duration timeout, String userAgent) {
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(timeout)
            .build();
        this.timeout = timeout;
        this.userAgent = userAgent;
    }

    @Override
    public CompletableFuture<WebResponse<String>> getText(URI uri) {
        HttpRequest request = baseRequest(uri)
            .build();
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
            .handle((response, throwable) -> {
                if (throwable != null) throw wrap(uri, throwable);
                // Non-2xx statuses are not failures here; callers must check the status code
                // themselves.
                return new WebResponse<>(response.statusCode(), response.body());
            });
    }

    @Override
    public CompletableFuture<WebResponse<byte[]>> getBytes(URI uri) {
        HttpRequest request = baseRequest(uri)
            .build();
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
            .handle((response, throwable) -> {
                if (throwable != null) throw wrap(uri, throwable);
                return new WebResponse<>(response.statusCode(), response.body());
            });
    }

    private HttpRequest.Builder baseRequest(URI uri) {
        return HttpRequest.newBuilder(uri)
            .timeout(timeout)
            .header("User-Agent", userAgent)
            .GET();
    }

    private static CompletionException wrap(URI uri, Throwable throwable) {
        // Removes one level of wrapping when a cause exists, so a CompletionException from
        // sendAsync is not nested inside the new one. A throwable with no cause is used as it is.
        Throwable cause = throwable.getCause() == null ? throwable : throwable.getCause();
        return new CompletionException("Failed to fetch " + uri + ".", cause);
    }
}
