package com.branerix.ln.server.bmlconverter;

import static org.junit.Assert.assertTrue;

import com.branerix.ln.server.TestServer;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The first conversion since the start: /create-pdf ends at the iText licence refusal, and the
 * metric is sent all the same.
 */
public class CreatePdfRequestTest {
    @Test
    public void createPdfEndsAtTheLicenceRefusalAndSendsItsMetric() throws Exception {
        BlockingQueue<String> metrics = new LinkedBlockingQueue<>();
        HttpServer listener = TestServer.metricsListener(metrics, 204);
        try (TestServer server = new TestServer(false, TestServer.metricsUrl(listener))) {
            String bml = "<report id=\"R1\" desc=\"Test\" pwidth=\"80\"><body/></report>";
            assertTrue(server.send("POST", "/create-pdf?tenant=t2", bml).startsWith("500 "));
            String metric = metrics.poll(10, TimeUnit.SECONDS);
            assertTrue(metric, metric.matches("pdfws,tenant=t2 duration=\\d+,reportid=\"<unknown>\""));
        } finally {
            listener.stop(0);
        }
    }
}
