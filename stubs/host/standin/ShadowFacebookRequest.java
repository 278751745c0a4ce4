package standin;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Facebook SDK 3.x calls setChunkedStreamingMode(0) on every connection, GETs included. Android's
 * HttpURLConnection ignores that for GET, but the JDK's one then fails getInputStream() with
 * "ProtocolException: cannot write to a URLConnection if doOutput=false". Same code minus that call.
 * Needs @Config(instrumentedPackages = "com.facebook") so Robolectric can shadow a non-Android class.
 */
@Implements(className = "com.facebook.Request", isInAndroidSdk = false)
public class ShadowFacebookRequest {
    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", userAgent());
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }

    private static String userAgent() {
        try {
            Method m = Class.forName("com.facebook.Request").getDeclaredMethod("getUserAgent");
            m.setAccessible(true);
            return (String) m.invoke(null);
        } catch (ReflectiveOperationException e) {
            return "FBAndroidSDK";
        }
    }
}
