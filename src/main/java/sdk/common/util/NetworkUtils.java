/*
 * Two network helpers: one asks ConnectivityManager whether the active network is connected, the
 * other splits a URL's raw query into decoded name-value pairs.
 */
package sdk.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class NetworkUtils {
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives a null info, which counts as offline.
        return info != null && info.isConnected();
    }

    // The URL's query as decoded names and values; a name with no value maps to ""
    public static Map<String, String> getQueryParams(URL url) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<>();
        if (url.getQuery() == null) {
            return params;
        }
        for (String pair : url.getQuery().split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            // Only the first '=' splits, so "k=a=b" gives the value "a=b", and "=x" gives the name
            // "".
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // A repeated name keeps its last value; URLDecoder also turns + into a space.
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }
}
