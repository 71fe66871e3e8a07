/*
 * Rejects HTTP requests that fail OAuth 1.0 signature checks before they reach the servlets.
 * During startup ConfigManager calls setAuthenticator, which stores an AuthenticatorWrapper in the
 * servlet context. doFilter reads it back on every request and answers 500 if it is absent. It
 * then verifies any Authorization header, and in strict mode it also demands one except on the
 * paths that skipAuthorization exempts. Requests that are not HttpServletRequest, and requests
 * that pass, go on down the chain unchanged.
 */
package com.branerix.ln.server;

import com.branerix.erpln.utils.oauth10.Authenticator;
import com.branerix.erpln.utils.oauth10.AuthorizationStatus;
import com.branerix.erpln.utils.oauth10.BaseUriUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Filter, checks all incoming requests with the configured OAuth 1.0 authenticator
 */
public class AuthFilter implements Filter {
    /**
     * Servlet-context attribute key shared by setAuthenticator and doFilter; the value stored
     * under it is always an AuthenticatorWrapper.
     */
    private static final String ATTR_AUTH = "Authenticator";
    private static final Logger LOG = LogManager.getLogger(AuthFilter.class);
    
    /**
     * Overwrites any wrapper already in the context, so the latest call governs all later
     * requests.
     */
    public static void setAuthenticator(ServletContext context, boolean strict, String key, String secret) {
        AuthenticatorWrapper wrapper = new AuthenticatorWrapper(strict, key, secret);
        context.setAttribute(ATTR_AUTH, wrapper);
    }
    
    public AuthFilter() {
                
    }
    
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (request instanceof HttpServletRequest) {
            AuthenticatorWrapper wrapper = (AuthenticatorWrapper)request.getServletContext().getAttribute(ATTR_AUTH);
            if (wrapper == null) {
                ((HttpServletResponse)response).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Authenticator not configured");
                return;
            }
            
            HttpServletRequest httpRequest = (HttpServletRequest)request;
            String authHeader = httpRequest.getHeader("Authorization");
            // With no header the request passes in non-strict mode; in strict mode it passes only
            // when skipAuthorization exempts it.
            if (authHeader == null) {
                if (wrapper.isStrict() && !skipAuthorization(httpRequest)) {
                    LOG.debug("Signature missing");
                    ((HttpServletResponse)response).sendError(HttpServletResponse.SC_UNAUTHORIZED, "Signature missing");
                    return;
                }
            } else {
                // A header that is present is always verified, strict or not, against the method,
                // the base URI and the raw query string, so a bad signature is rejected in both
                // modes.
                AuthorizationStatus status = wrapper.getAuthenticator().verify(httpRequest.getMethod(), BaseUriUtil.getBaseUri(httpRequest), httpRequest.getQueryString(), authHeader);
                if (!status.isOk()) {
                    ((HttpServletResponse)response).sendError(HttpServletResponse.SC_UNAUTHORIZED, "Signature verification error");
                    return;
                }
            }
        }
        chain.doFilter(request, response);
    }

    /**
     * These are the only exemptions from the strict header rule. For example, a POST to /ping, or
     * a /log call from a non-loopback address, still needs a signature.
     */
    private boolean skipAuthorization(HttpServletRequest request) {
        // the log servlet may be called unsigned from localhost, the ping (a GET) always; the path
        // is the one the container maps to a servlet
        String servletPath = request.getServletPath();
        boolean skip;
        if (servletPath.equals("/log")) {
            skip = isLoopback(request.getRemoteAddr());
        } else if(servletPath.equals("/ping") && "GET".equals(request.getMethod())){
        	skip = true;
        }
        else {
            skip = false;
        }
        return skip;
    }

    private static boolean isLoopback(String address) {
        if (address == null || address.isEmpty()) {
            return false;
        }
        try {
            return InetAddress.getByName(address).isLoopbackAddress();
        } catch (UnknownHostException ex) {
            return false;
        }
    }
    
    /**
     * Carries the authenticator built from key and secret together with the strict flag, so one
     * context attribute holds both.
     */
    private static class AuthenticatorWrapper {
        private final Authenticator m_authenticator;
        private final boolean m_strict;
        
        AuthenticatorWrapper(boolean strict, String key, String secret) {
            m_authenticator = Authenticator.getInstance(key, secret);
            m_strict = strict;
        }
        
        Authenticator getAuthenticator() {
            return m_authenticator;
        }
        
        boolean isStrict() {
            return m_strict;
        }
    }
    
}
