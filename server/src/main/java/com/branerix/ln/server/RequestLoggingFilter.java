/*
 * Puts the request's user and tenant parameters into the log4j thread context while the rest of
 * the filter chain runs, so log lines written on that thread can carry them; absent parameters are
 * not put.
 */
package com.branerix.ln.server;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.logging.log4j.ThreadContext;

public class RequestLoggingFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException
    {
        try {
            threadContextInject(request, "user");
            threadContextInject(request, "tenant");
            chain.doFilter(request, response);
        }
        finally {
            // Clears the whole context, not just these two keys, so values do not carry over to a
            // later request served by the same thread.
            ThreadContext.clearAll();
        }
    }

    private static void threadContextInject(ServletRequest request, String key) {
        String value = request.getParameter(key);
        if (value != null) {
            ThreadContext.put(key, value);
        }
    }
}
