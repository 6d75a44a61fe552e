package filter;

import http.HttpRequest;
import http.HttpResponse;

import java.io.IOException;

public interface Transformer {
    /**
     * Builds a response for the given request and may throw IOException.
     */
    HttpResponse transform(HttpRequest request) throws IOException;
}
