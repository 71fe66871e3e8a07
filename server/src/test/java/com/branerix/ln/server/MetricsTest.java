/*
 * Checks that Metrics keeps sending after the receiver answers with an error and no body. A local
 * listener from TestServer answers every POST with status 500. The test starts the sender and
 * sends one measurement for each of two tenants, expects each one to arrive within ten seconds in
 * the shape service,tenant=... duration=N,fields, and then expects no further message.
 */
package com.branerix.ln.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MetricsTest {
    @Test
    public void anErrorAnswerWithoutBodyDoesNotStopTheSender() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        HttpServer listener = TestServer.metricsListener(received, 500);
        Metrics metrics = new Metrics(new URL("http://127.0.0.1:" + listener.getAddress().getPort() + "/write"));
        try {
            for (String tenant : new String[] { "t1", "t2" }) {
                // start is called before each send, so the second measurement follows a failed
                // answer to the first.
                metrics.start();
                metrics.send("svc", tenant, "a=1");
                String measurement = received.poll(10, TimeUnit.SECONDS);
                assertTrue(measurement, String.valueOf(measurement).matches("svc,tenant=" + tenant + " duration=\\d+,a=1"));
            }
            // A one-second wait that receives nothing shows that no measurement was sent twice.
            assertEquals(null, received.poll(1, TimeUnit.SECONDS));
        } finally {
            // shutdown comes before the listener stops, so the sender is stopped while its target
            // can still answer.
            metrics.shutdown();
            listener.stop(0);
        }
    }
}
