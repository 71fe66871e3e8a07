/*
 * HTTP front end for the per-user logs kept by CustomAppender. GET streams a user's collected log
 * as UTF-8 plain text, and POST changes that user's log level or switches it off. Both require a
 * user parameter and accept an optional tenant. Both locate the appender named "custom" in the
 * current log4j configuration. Failures come back as a one-line message body with a matching
 * status code.
 */
package com.branerix.ln.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;

/**
 * This servlet manages log level settings.
 * Returns the content of a user's log, and allows to change the Log Level for a user
 */
public class LogServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LogManager.getLogger(LogServlet.class);

    private static final String LOGGING_NOT_ACTIVE = "Logging not active";
    private static final String APPENDER_NOT_FOUND = "Custom appender not found";
    private static final String MISSING_USER = "Missing user parameter";

    /**
     * @see HttpServlet#HttpServlet()
     */
    public LogServlet() {
        super();
    }

    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String user = request.getParameter("user");
        String tenant = request.getParameter("tenant");

        // Set before any branch, so error replies also carry these headers and the plain-text
        // type.
        Utils.setCacheHeaders(response);
        response.setContentType("text/plain; charset=utf-8");

        if (user != null) {
            CustomAppender customAppender = getCustomAppender();
            if (customAppender != null) {
                // getInputStream returns null when no log is active for this user and tenant;
                // try-with-resources skips closing a null resource, so the null check inside the
                // block decides between 404 and streaming.
                try (InputStream inputStream = customAppender.getInputStream(user, tenant)) {
                    if (inputStream == null) {
                        sendError(LOGGING_NOT_ACTIVE, HttpServletResponse.SC_NOT_FOUND, response); 
                    } else {
                        try (OutputStream outputStream = response.getOutputStream()) {
                            Utils.copy(inputStream, outputStream);
                        }
                    }
                }
            } else {
                LOG.error(APPENDER_NOT_FOUND);
                sendError(APPENDER_NOT_FOUND, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
            }
        } else {
            sendError(MISSING_USER, HttpServletResponse.SC_BAD_REQUEST, response);
        }
    }

    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String user = request.getParameter("user");
        String tenant = request.getParameter("tenant");
        // A missing level is passed on as null, which CustomAppender treats as OFF, so the user's
        // log is removed. On success no body is written and the status stays at the container
        // default.
        String level = request.getParameter("level");
        if (user != null) {
            boolean ok = changeUserLogLevel(user, tenant, level);
            if (!ok) {
                LOG.error(APPENDER_NOT_FOUND);
                sendError(APPENDER_NOT_FOUND, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);                
            }
        } else {
            sendError(MISSING_USER, HttpServletResponse.SC_BAD_REQUEST, response);
        }
    }

    /**
     * The status is set before the writer is fetched and written to, since writing can commit the
     * response; closing the writer ends the body.
     */
    private void sendError(String message, int statusCode, HttpServletResponse response) throws IOException {
        response.setStatus(statusCode);
        try (PrintWriter writer = response.getWriter()) {
            writer.println(message);
        }        
    }
    
    private boolean changeUserLogLevel(String user, String tenant, String level) {
        boolean ok = false;
        CustomAppender customAppender = getCustomAppender();
        if (customAppender != null) {
            customAppender.setUserLogLevel(user, tenant, level);
            ok = true;
        }
        return ok;
    }

    /**
     * The appender name must match the one declared in the log4j configuration. Null is returned
     * when it is absent or of another type, and callers turn that into a 500.
     */
    private CustomAppender getCustomAppender() {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();
        Appender appender = config.getAppender("custom");
        if (appender instanceof CustomAppender) {
            return (CustomAppender) appender;
        }
        return null;
    }
}
