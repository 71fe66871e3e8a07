/*
 * Times requests and posts one text measurement per request to a fixed URL without blocking the
 * caller. A thread calls start, then send on the same thread; send turns the elapsed milliseconds
 * into a line and offers it to a bounded queue. A daemon thread started in the constructor takes
 * lines from that queue one at a time and POSTs each on a new connection, logging failures;
 * shutdown interrupts that thread.
 */
package com.branerix.ln.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Metrics implements Runnable {
    private static final Logger LOG = LogManager.getLogger(Metrics.class);

    private final URL m_url;
    /**
     * Holds each calling thread's own start time, so concurrent requests on different threads are
     * timed separately.
     */
    private final ThreadLocal<Long> m_start;
    private final BlockingQueue<String> m_queue;
    private final Thread m_handler;

    public Metrics(URL url) {
        m_url = url;
        m_start = new ThreadLocal<>();
        // Bounded at 100 pending lines; when it is full, new measurements are dropped and logged
        // rather than blocking the sender.
        m_queue = new ArrayBlockingQueue<>(100);
        m_handler = new Thread(this);
        m_handler.setName(getClass().getSimpleName());
        m_handler.setDaemon(true);
        m_handler.start();
    }

    public void start() {
        m_start.set(System.currentTimeMillis());
    }

    public void shutdown() {
        m_handler.interrupt();
    }

    public void send(String serviceName, String tenantId, String fields) {
        // Requires a prior start on this thread: with no stored value, get returns null and
        // unboxing throws NullPointerException. The value is removed so a reused thread does not
        // pick up an old start time.
        long duration = (System.currentTimeMillis() - m_start.get());
        m_start.remove();
        handleMetric(serviceName, tenantId, duration, fields);
    }

    private void handleMetric(String serviceName, String tenantId, long duration, String fields) {
        // For example, send("api", "t1", "rows=3") 42 ms after start gives "api,tenant=t1
        // duration=42,rows=3"; a null or empty tenant or fields part is left out together with its
        // separator.
        StringBuilder s = new StringBuilder();
        s.append(serviceName);
        if (tenantId != null && !tenantId.isEmpty()) {
            s.append(",tenant=").append(tenantId);
        }
        s.append(" ");
        s.append("duration=");
        s.append(duration);
        if (fields != null && !fields.isEmpty()) {
            s.append(",");
            s.append(fields);
        }
        handle(s.toString());
    }

    private HttpURLConnection getConnection() throws IOException {
        HttpURLConnection connection = (HttpURLConnection)m_url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.connect();
        return connection;
    }

    private void handle(String measurement) {
        boolean success = m_queue.offer(measurement);
        if (! success) {
            LOG.error("No space available");
        }
    }

    @Override
    public void run() {
        // The interrupt flag is checked on each round; an interrupt while blocked in take arrives
        // as InterruptedException, which restores the flag and leaves the loop.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                String item = m_queue.take();
                HttpURLConnection connection = getConnection();
                try (OutputStream out = connection.getOutputStream()) {
                    IOUtils.write(item, out, StandardCharsets.UTF_8);

                    int httpStatus = connection.getResponseCode();
                    // the answer is read and closed, so the connection can be reused; an error
                    // answer may have no body
                    try (InputStream in = httpStatus >= 300 ? connection.getErrorStream() : connection.getInputStream()) {
                        String answer = (in == null) ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
                        if (httpStatus >= 300) {
                            LOG.error("HTTP status {} sending measurement to {}: {}", httpStatus, m_url, answer);
                        }
                    }
                }
            }
            catch (IOException e) {
                // An I/O failure drops only the current measurement; the loop goes on with the
                // next one.
                LOG.error("Exception sending measurement to {}", m_url, e);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
}
