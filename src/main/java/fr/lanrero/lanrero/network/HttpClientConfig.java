package fr.lanrero.lanrero.network;

import java.io.IOException;

import fr.lanrero.lanrero.ThumbnailProviders;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Transport setting read by ApiClient when it builds its HTTP client. With the system property
 * "lanrero.api.url" set to a base URL (for example http://127.0.0.1:8080), every request to the
 * API hosts is sent there instead; the original host travels in the X-Original-Host header, since
 * the request signature covers it. Without the setting, the shared provider's transport hook
 * (null by default) is used.
 */
public final class HttpClientConfig {

    public static final String SETTING = "lanrero.api.url";
    private static final String API_DOMAIN = ".health-records.example";

    private static final Interceptor redirect = new Interceptor() {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            String base = System.getProperty(SETTING);
            String host = request.url().host();
            if (base != null && host.endsWith(API_DOMAIN)) {
                HttpUrl target = HttpUrl.parse(base);
                HttpUrl url = request.url().newBuilder()
                        .scheme(target.scheme()).host(target.host()).port(target.port()).build();
                request = request.newBuilder().url(url).header("X-Original-Host", host).build();
            }
            return chain.proceed(request);
        }
    };

    private HttpClientConfig() {
    }

    public static Interceptor get() {
        if (System.getProperty(SETTING) != null) {
            return redirect;
        }
        return ThumbnailProviders.httpProvider.getTransport();
    }
}
