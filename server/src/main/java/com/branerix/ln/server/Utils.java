/*
 * Static helpers the servlets share: headers that forbid caching a response, a stream copy, and an
 * INFO log entry that describes a request. logRequest gathers the protocol, the method, the full
 * URL with its query string, the cookie names and all headers into one string and writes it with a
 * single call. It replaces cookie values, and the values of the Cookie and Authorization headers,
 * with ***.
 */
package com.branerix.ln.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.Logger;

/**
 * Helpers shared by the servlets
 */
public final class Utils {

    /**
     * Private, so the class is used only through its static methods.
     */
    private Utils() {
    }

    public static void setCacheHeaders(HttpServletResponse response) {
        response.addHeader("Cache-Control", "no-cache, no-store, must-revalidate, max-age=0");
        response.addHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
    }

    /**
     * Neither stream is closed here, because the caller owns both.
     */
    public static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        IOUtils.copy(inputStream, outputStream);
    }

    public static void logRequest(Logger log, HttpServletRequest request) {
        // Returns before reading any request data when INFO is off, so the method costs almost
        // nothing then.
        if (!log.isInfoEnabled()) {
            return;
        }
        StringBuilder logBuffer = new StringBuilder();
        logBuffer.append("Protocol: ").append(request.getProtocol()).append('\n');
        // getRequestURL leaves out the query string, so it is appended here; without it the logged
        // URL would lose parameters such as user and tenant.
        StringBuffer url = request.getRequestURL();
        if (request.getQueryString() != null) {
            url.append('?').append(request.getQueryString());
        }
        logBuffer.append(request.getMethod()).append(": ").append(url).append('\n');
        Cookie[] cookies = request.getCookies();
        // getCookies returns null rather than an empty array when the request carries no cookies.
        if (cookies != null) {
            logBuffer.append("Cookies: ");
            for (Cookie cookie : cookies) {
                // Cookie values may hold session tokens, so they are masked
                logBuffer.append(cookie.getName()).append('=').append("***").append("; ");
            }
            logBuffer.append('\n');
        }
        for (Enumeration<String> headerNames = request.getHeaderNames(); headerNames.hasMoreElements();) {
            String name = headerNames.nextElement();
            logBuffer.append("\tHeader ").append(name);
            // Credential-bearing headers are logged without their values
            boolean sensitive = "Cookie".equalsIgnoreCase(name) || "Authorization".equalsIgnoreCase(name);
            Enumeration<String> values = request.getHeaders(name);
            // Each value of a repeated header follows on the same line, so a header with the
            // values a and b is logged as Header name: a: b.
            while (values.hasMoreElements()) {
                String value = values.nextElement();
                logBuffer.append(": ").append(sensitive ? "***" : value);
            }
            logBuffer.append("\n");
        }
        log.info(logBuffer.toString());
    }
}
