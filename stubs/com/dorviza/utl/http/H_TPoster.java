// Stand-in for the maker's HTTP helper library (not served by any registry): only the members
// that wcrwf calls, written from its callers.
package com.dorviza.utl.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class H_TPoster {

    private final URL iURL;

    public H_TPoster(URL aURL) {
        iURL = aURL;
    }

    /**
     * Opens the URL for a GET. The caller reads the stream, so a 404 reaches it as a
     * FileNotFoundException.
     */
    public HttpURLConnection GetConnForGet(boolean aFollowRedirects) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) iURL.openConnection();
        connection.setRequestMethod("GET");
        connection.setInstanceFollowRedirects(aFollowRedirects);
        return connection;
    }
}
