package com.branerix.ln.server.bmlconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branerix.ln.server.TestServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The first conversion since the start: method convertBML fetches its input through the file
 * service that the request names, signed with the key of fileCache.properties, then ends at the
 * iText licence refusal; the metric is sent all the same.
 */
public class ConvertBmlRequestTest {
    @Test
    public void convertBmlEndsAtTheLicenceRefusalAndSendsItsMetric() throws Exception {
        BlockingQueue<String> metrics = new LinkedBlockingQueue<>();
        BlockingQueue<String> fetched = new LinkedBlockingQueue<>();
        HttpServer listener = TestServer.metricsListener(metrics, 204);
        listener.createContext("/files/", exchange -> {
            fetched.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] bml = "<report id=\"R1\" pwidth=\"80\"/>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bml.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bml);
            }
        });
        try (TestServer server = new TestServer(false, TestServer.metricsUrl(listener))) {
            TestServer.write(new File(server.configDir, "fileCache.properties"), "key=fc-key\nsecret=fc-secret\n");
            String userDir = "user" + System.nanoTime();
            String fileService = "http%3A%2F%2F127.0.0.1%3A" + listener.getAddress().getPort() + "%2Ffiles%2F";
            String body = "{\"method\":\"convertBML\",\"args\":[\"PDF\",\"report.bml\",\"" + File.createTempFile("report", ".pdf") + "\"]}";
            String answer = server.send("POST", "/?tenant=t1&fileservice=" + fileService + "&user.dir=" + userDir + "&shared.dir=%2Fshared", body);
            assertTrue(answer, answer.startsWith("500 "));

            String fetch = fetched.poll(10, TimeUnit.SECONDS);
            assertTrue(fetch, fetch.startsWith("/files/" + userDir + "/report.bml OAuth ") && fetch.contains("oauth_consumer_key=\"fc-key\""));
            String metric = metrics.poll(10, TimeUnit.SECONDS);
            assertTrue(metric, metric.matches("pdfws,tenant=t1 duration=\\d+,reportid=\"<unknown>\""));
            assertEquals(null, metrics.poll(1, TimeUnit.SECONDS));
        } finally {
            listener.stop(0);
        }
    }
}
