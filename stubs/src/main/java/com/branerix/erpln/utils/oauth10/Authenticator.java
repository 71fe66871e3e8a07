// Stand-in for the OAuth 1.0 library, which no registry serves; see README.md.
package com.branerix.erpln.utils.oauth10;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the OAuth 1.0 library that no registry serves: checks the HMAC-SHA1 signature of a
 * request signed with the consumer key and secret, without a token (RFC 5849).
 */
public final class Authenticator {
    private final String m_key;
    private final String m_secret;

    private Authenticator(String key, String secret) {
        m_key = key;
        m_secret = secret;
    }

    public static Authenticator getInstance(String key, String secret) {
        return new Authenticator(key, secret);
    }

    /**
     * @param query the raw query string, or null
     * @param authorizationHeader the value of the Authorization header, "OAuth name="value", ..."
     */
    public AuthorizationStatus verify(String method, String baseUri, String query, String authorizationHeader) {
        try {
            Map<String, String> oauth = parseHeader(authorizationHeader);
            String signature = oauth.remove("oauth_signature");
            if (signature == null || !m_key.equals(oauth.get("oauth_consumer_key"))
                    || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))) {
                return AuthorizationStatus.REFUSED;
            }
            List<String[]> params = new ArrayList<>();
            for (Map.Entry<String, String> entry : oauth.entrySet()) {
                params.add(new String[] { encode(entry.getKey()), encode(entry.getValue()) });
            }
            if (query != null && !query.isEmpty()) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    String name = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    params.add(new String[] { encode(decode(name)), encode(decode(value)) });
                }
            }
            params.sort(Comparator.<String[], String>comparing(p -> p[0]).thenComparing(p -> p[1]));
            StringBuilder normalized = new StringBuilder();
            for (String[] param : params) {
                normalized.append(normalized.length() == 0 ? "" : "&").append(param[0]).append('=').append(param[1]);
            }
            String base = method.toUpperCase() + "&" + encode(baseUri) + "&" + encode(normalized.toString());
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((encode(m_secret) + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] expected = mac.doFinal(base.getBytes(StandardCharsets.UTF_8));
            byte[] given = Base64.getDecoder().decode(signature);
            return MessageDigest.isEqual(expected, given) ? AuthorizationStatus.OK : AuthorizationStatus.REFUSED;
        } catch (IllegalArgumentException | GeneralSecurityException | UnsupportedEncodingException ex) {
            return AuthorizationStatus.REFUSED;
        }
    }

    private static Map<String, String> parseHeader(String header) throws UnsupportedEncodingException {
        if (!header.regionMatches(true, 0, "OAuth ", 0, 6)) {
            throw new IllegalArgumentException("Not an OAuth header");
        }
        Map<String, String> result = new HashMap<>();
        for (String part : header.substring(6).split(",")) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                throw new IllegalArgumentException("No value in " + part);
            }
            String name = part.substring(0, eq).trim();
            String value = part.substring(eq + 1).trim();
            if (value.length() < 2 || !value.startsWith("\"") || !value.endsWith("\"")) {
                throw new IllegalArgumentException("Unquoted value of " + name);
            }
            if (!"realm".equals(name)) {
                result.put(decode(name), decode(value.substring(1, value.length() - 1)));
            }
        }
        return result;
    }

    private static String decode(String value) throws UnsupportedEncodingException {
        return URLDecoder.decode(value, "UTF-8");
    }

    // RFC 3986 percent encoding: everything but ALPHA, DIGIT, '-', '.', '_' and '~'
    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
