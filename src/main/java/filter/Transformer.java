/*
 * Turns an OkHttp Request into a Response, and may throw IOException.
 */
package filter;

import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public interface Transformer {
    Response transform(Request request) throws IOException;
}
