/*
 * Times requests per thread and posts each result as one text line to a fixed URL without blocking
 * the caller. A request thread calls start and later send. Send formats the measurement and offers
 * it to a bounded queue shared with a daemon thread, started in the constructor, which takes one
 * item at a time and posts it over a fresh HTTP connection. Full-queue drops and send failures are
 * only logged, so measurements can be lost but callers never wait on the network.
 */
package com.branerix.ln.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends metrics to a URL.
 *
 */
public class Metrics implements Runnable {
    private static final Logger LOG = LogManager.getLogger(Metrics.class);

    private final URL m_url;

    /**
     * Start time in epoch milliseconds for the current thread, set by start and cleared by send.
     */
    private final ThreadLocal<Long> m_start;

    private final BlockingQueue<String> m_queue;

    /**
     * A new metrics instance
     *
     * @param url
     *            The url to post metrics to.
     */
    public Metrics(final URL url) {
        m_url = url;
        m_start = new ThreadLocal<>();
        // With 100 measurements waiting unsent, further ones are dropped by handle.
        m_queue = new ArrayBlockingQueue<>(100);
        final Thread handler = new Thread(this);
        handler.setName(getClass().getSimpleName());
        handler.setDaemon(true);
        handler.start();
    }

    /**
     * Start recording metrics.
     */
    public void start() {
        m_start.set(new Date().getTime());
    }

    /**
     * Sends the metric of the current request.
     *
     * @param serviceName
     *            The name of the called service operation.
     * @param tenantId
     *            Tenant id of this request.
     * @param fields
     *            Optional extra information
     */
    public void send(final String serviceName, final String tenantId, final String fields) {
        // Needs a prior start on the same thread, otherwise get returns null and unboxing it
        // throws. Removing the value lets a pooled thread begin clean on its next request.
        final long duration = new Date().getTime() - m_start.get();
        m_start.remove();
        handleMetric(serviceName, tenantId, duration, fields);
    }

    private void handleMetric(final String serviceName, final String tenantId, final long duration,
            final String fields) {
        // Example: service getUser, tenant t1, 42 ms and fields rows=3 give getUser,tenant=t1
        // duration=42,rows=3; without tenant and fields the line is getUser duration=42.
        final StringBuilder s = new StringBuilder();
        s.append(serviceName);
        if (tenantId != null && !tenantId.isEmpty()) {
            s.append(",tenant=").append(tenantId);
        }
        s.append(" duration=");
        s.append(duration);

        if (fields != null && !fields.isEmpty()) {
            s.append(",");
            s.append(fields);
        }
        handle(s.toString());
    }

    private HttpURLConnection getConnection() throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) m_url.openConnection();
        // The 5000 ms timeouts bound how long one measurement can hold up the sender thread.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.connect();
        return connection;
    }

    private void handle(final String measurement) {
        // offer returns at once instead of waiting, so a full queue drops the measurement rather
        // than stalling the request thread.
        final boolean success = m_queue.offer(measurement);
        if (!success) {
            LOG.error("No space available");
        }
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Blocks until a measurement is queued; an interrupt here ends the loop through
                // the catch below.
                final String item = m_queue.take();
                final HttpURLConnection connection = getConnection();
                try (OutputStream out = connection.getOutputStream()) {
                    IOUtils.write(item, out, StandardCharsets.UTF_8);
                    final int httpStatus = connection.getResponseCode();
                    // Any status of 300 or above counts as a failure, and the error body, if any,
                    // is logged. The answer is read and closed, so the connection can be reused.
                    try (InputStream in = httpStatus >= 300 ? connection.getErrorStream() : connection.getInputStream()) {
                        final String answer = (in == null) ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
                        if (httpStatus >= 300) {
                            LOG.error("HTTP status {} sending measurement to {}: {}", httpStatus, m_url, answer);
                        }
                    }
                }
            } catch (final IOException e) {
                // The failed measurement is discarded and the loop continues with the next one.
                LOG.error("Exception sending measurement to {}", m_url, e);
            } catch (final InterruptedException e) {
                // Restores the interrupt flag so the while condition sees it and the thread stops.
                Thread.currentThread().interrupt();
            }
        }
    }
}
