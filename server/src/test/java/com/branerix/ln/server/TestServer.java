/*
 * Runs the web application from src/main/webapp in an embedded Jetty bound to a free loopback
 * port, with a fresh temporary config folder. The constructor writes configuration.properties when
 * text is given, writes an override descriptor that sets the ConfigPath and StrictAuth context
 * parameters, builds the web app's class path and starts the server. url() and send() then reach
 * the server over HTTP, with optional OAuth signing. metricsListener and metricsUrl add a separate
 * JDK HTTP server that queues the bodies posted to it, and close() stops Jetty.
 */
package com.branerix.ln.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;

import com.sun.net.httpserver.HttpServer;

import oauth.signpost.basic.DefaultOAuthConsumer;

import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application as web.xml joins it, in Jetty on a free loopback port, with its own config
 * folder; a second descriptor sets ConfigPath and StrictAuth.
 */
public final class TestServer implements AutoCloseable {
    /**
     * Port 0 lets the operating system pick a free port, and url() reads the bound port back from
     * the first connector.
     */
    private final Server m_server = new Server(new InetSocketAddress("127.0.0.1", 0));
    public final File configDir;
    /**
     * The path is relative, so the server must start from the server module's directory.
     */
    public final WebAppContext context = new WebAppContext("src/main/webapp", "/");

    public TestServer(boolean strictAuth, String configuration) throws Exception {
        // Each instance gets its own folder, so two servers in one JVM never share their
        // configuration.
        configDir = Files.createTempDirectory("config").toFile();
        if (configuration != null) {
            write(new File(configDir, "configuration.properties"), configuration);
        }
        File override = new File(configDir, "override-web.xml");
        write(override, "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"4.0\">"
                + param("ConfigPath", configDir.getAbsolutePath()) + param("StrictAuth", "" + strictAuth) + "</web-app>");
        // Jetty applies the override descriptor after web.xml, so its ConfigPath and StrictAuth
        // values take effect.
        context.setOverrideDescriptor(override.getAbsolutePath());
        // the web application loads its own classes and libraries, as from the war's WEB-INF
        StringBuilder classpath = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            // Entries that the test or Jetty itself supplies are left out, so the web app does not
            // load a second copy of the servlet API or the server classes.
            if (!entry.matches(".*(test-classes|jetty|junit|hamcrest|servlet-api).*")) {
                classpath.append(entry).append(',');
            }
        }
        context.setExtraClasspath(classpath.toString());
        // Makes a failed start of the web app throw out of the constructor instead of only being
        // logged; WebServiceTest relies on this when the secret is missing.
        context.setThrowUnavailableOnStartupException(true);
        m_server.setHandler(context);
        m_server.start();
    }

    private static String param(String name, String value) {
        // The name and value are inserted as they are, so they must not contain XML special
        // characters.
        return "<context-param><param-name>" + name + "</param-name><param-value>" + value + "</param-value></context-param>";
    }

    public static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + ((NetworkConnector) m_server.getConnectors()[0]).getLocalPort() + path;
    }

    /** Sends the request, signed with key and secret when a key is given; returns "status body". */
    public String send(String method, String path, String body, String key, String secret) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url(path)).openConnection();
        connection.setRequestMethod(method);
        // Signing happens before the body is written, because the connection accepts headers only
        // until then.
        if (key != null) {
            new DefaultOAuthConsumer(key, secret).sign(connection);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // From status 400 on, getInputStream throws, so the error stream is used instead. That
        // stream can be null when the answer has no body, which gives the status and a space with
        // nothing after them.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return status + " " + (in == null ? "" : read(in));
    }

    /**
     * The unsigned form, used for requests that the filter lets through or must refuse.
     */
    public String send(String method, String path, String body) throws Exception {
        return send(method, path, body, null, null);
    }

    private static String read(InputStream in) throws IOException {
        // The given stream is closed here, including when reading fails.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Utils.copy(input, out);
            return out.toString("UTF-8");
        }
    }

    /** A listener on this machine that keeps each body POSTed to it and answers status, for metricsUrl. */
    public static HttpServer metricsListener(BlockingQueue<String> received, int status) throws IOException {
        HttpServer listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request's body is queued before the answer is sent, so a test polling the queue
        // sees the body whatever the sender does with the status.
        listener.createContext("/", exchange -> {
            received.add(read(exchange.getRequestBody()));
            // A length of -1 sends the status with no body, the case that MetricsTest needs.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        listener.start();
        return listener;
    }

    public static String metricsUrl(HttpServer listener) {
        // Returns a whole configuration.properties line, trailing newline included, ready to join
        // into the text passed to the constructor.
        return "metricsUrl=http://127.0.0.1:" + listener.getAddress().getPort() + "/write\n";
    }

    @Override
    public void close() throws Exception {
        m_server.stop();
    }
}
