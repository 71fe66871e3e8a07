// Stand-in for the OAuth 1.0 library, which no registry serves; see README.md.
package com.branerix.erpln.utils.oauth10;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the OAuth 1.0 library that no registry serves: the base string URI of a request
 * (RFC 5849, 3.4.1.2): scheme and host in lower case, the port only when it is not the default.
 */
public final class BaseUriUtil {
    private BaseUriUtil() {
    }

    public static String getBaseUri(HttpServletRequest request) {
        String scheme = request.getScheme().toLowerCase(Locale.ROOT);
        int port = request.getServerPort();
        boolean defaultPort = ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
        return scheme + "://" + request.getServerName().toLowerCase(Locale.ROOT) + (defaultPort ? "" : ":" + port)
                + request.getRequestURI();
    }
}
