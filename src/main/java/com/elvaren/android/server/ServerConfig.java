package com.elvaren.android.server;

/**
 * The one setting that points the server addresses named in the code (the shop, token and image hosts) at
 * another server: the system property {@value #PROPERTY} holds a base URL such as http://127.0.0.1:8080, which
 * replaces the scheme and host of each address and keeps its path. Unset, the addresses stay as written.
 */
public class ServerConfig {
    public static final String PROPERTY = "gpulumera.server";

    public static String url(String url) {
        String base = System.getProperty(PROPERTY);
        int host = url.indexOf("://");
        if (base == null || base.isEmpty() || host < 0) {
            return url;
        }
        int path = url.indexOf('/', host + 3);
        return base + (path < 0 ? "" : url.substring(path));
    }
}
