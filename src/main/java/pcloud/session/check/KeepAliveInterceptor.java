/*
 * Apache HttpClient interceptor that, before each request it is registered on, calls
 * notifyParentThread on the UploadThread passed to its constructor.
 */
package pcloud.session.check;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

final class KeepAliveInterceptor implements HttpRequestInterceptor {
    private UploadThread sessionManager;

    KeepAliveInterceptor(UploadThread sessionManager) {
        this.sessionManager = sessionManager;
    }

    public final void process(HttpRequest request, HttpContext context) {
        this.sessionManager.notifyParentThread();
    }
}
