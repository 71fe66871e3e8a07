/*
 * Starts one TestServer for the whole class, with StrictAuth on and an OAuth key and secret in
 * configuration.properties, the secret first encrypted with KmsUtil. Over HTTP it checks the
 * unsigned ping, per-user logging through /log, the signature checks, and conversion requests that
 * lack fields. The last test builds a second server without a secret and expects its start to
 * fail. The tests share the first server, so the per-user log levels set in one test stay on it.
 */
package com.branerix.ln.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web service under StrictAuth, its OAuth 1.0 secret stored KMS-encrypted. No request here
 * converts a report.
 */
public class WebServiceTest {
    private static final String KEY = "demo";
    private static final String SECRET = "demo secret";
    /**
     * Shared by all tests in the class: started once in start() and closed in stop().
     */
    private static TestServer s_server;

    @BeforeClass
    public static void start() throws Exception {
        // Works only when the fips Util class is on the class path; otherwise kmsEncrypt returns
        // an empty string and the prefix check fails.
        String encrypted = KmsUtil.getInstance().kmsEncrypt(SECRET);
        assertTrue(encrypted.startsWith(KmsUtil.KMS_PREFIX));
        // Each property goes on its own line, and the secret is written with its KMS prefix.
        s_server = new TestServer(true, "oauth10key=" + KEY + "\noauth10secret=" + encrypted + "\n");
        // the first start copies the logging configuration into the config folder
        assertTrue(new File(s_server.configDir, "log4j2.xml").isFile());
    }

    @AfterClass
    public static void stop() throws Exception {
        s_server.close();
    }

    @Test
    public void pingAnswersUnsigned() throws Exception {
        // "200 " with nothing after it is an OK answer with an empty body.
        assertEquals("200 ", s_server.send("GET", "/ping", null));
    }

    @Test
    public void userLogLivesFromLevelToOff() throws Exception {
        // Logging is switched on per user and tenant: ann at INFO, cy at WARN, and bob not at all.
        assertEquals("200 ", s_server.send("POST", "/log?user=ann&tenant=t1&level=INFO", null));
        assertEquals("200 ", s_server.send("POST", "/log?user=cy&tenant=t1&level=WARN", null));
        s_server.send("GET", "/ping?user=ann&tenant=t1", null);
        s_server.send("GET", "/ping?user=bob&tenant=t1", null);
        s_server.send("GET", "/ping?user=cy&tenant=t1", null);
        // the Ping lines are INFO, below cy's level
        assertEquals("200 ", s_server.send("GET", "/log?user=cy&tenant=t1", null));
        String log = s_server.send("GET", "/log?user=ann&tenant=t1", null);
        // The request line comes from Utils.logRequest, which logs the method, a colon and the
        // full URL with its query string.
        assertTrue(log, log.startsWith("200 ") && log.contains("Ping") && log.contains("GET: " + s_server.url("/ping?user=ann")));
        assertTrue(log, !log.contains("user=bob"));

        // A request without user gets 400, and a user whose logging was never switched on gets
        // 404.
        assertEquals("400 Missing user parameter\n", s_server.send("GET", "/log", null));
        assertEquals("404 Logging not active\n", s_server.send("GET", "/log?user=bob&tenant=t1", null));
        // Level OFF ends ann's logging, so her log is no longer available.
        assertEquals("200 ", s_server.send("POST", "/log?user=ann&tenant=t1&level=OFF", null));
        assertEquals("404 Logging not active\n", s_server.send("GET", "/log?user=ann&tenant=t1", null));
    }

    @Test
    public void signaturesAreChecked() throws Exception {
        // Under StrictAuth an unsigned conversion request is refused with 401.
        assertTrue(s_server.send("POST", "/create-pdf", "<bml/>").startsWith("401 "));
        // only a GET of the ping itself goes unsigned; a conversion does not
        assertTrue(s_server.send("POST", "/ping", "{}").startsWith("401 "));
        assertTrue(s_server.send("POST", "/convert/ping", "{}").startsWith("401 "));
        // A wrong secret is refused, and so is an unknown key on the next line.
        assertTrue(s_server.send("GET", "/report?user=ann", null, KEY, "wrong").startsWith("401 "));
        assertTrue(s_server.send("GET", "/report?user=ann", null, "other", SECRET).startsWith("401 "));
        // a valid signature passes the filter, and the servlet answers
        assertTrue(s_server.send("GET", "/report?user=ann", null, KEY, SECRET).startsWith("404 "));
        // a signed /log is checked as well
        assertTrue(s_server.send("GET", "/log?user=ann", null, KEY, "wrong").startsWith("401 "));
    }

    @Test
    public void conversionRequestsWithoutTheirFieldsFail() throws Exception {
        // Each body lacks a required field, names an unknown method, or is not JSON, and every one
        // must end in status 500.
        for (String body : new String[] { "{}", "{\"method\":\"other\"}", "{\"method\":\"convertBML\"}",
                "{\"method\":\"saveLines\",\"fontSize\":\"10\",\"width\":\"50\"}", "not json" }) {
            assertTrue(body, s_server.send("POST", "/", body, KEY, SECRET).startsWith("500 "));
        }
    }

    @Test
    public void strictAuthWithoutSecretStopsTheStart() throws Exception {
        // The constructor throws before the try body runs, so fail is reached only if the server
        // starts, and no resource is left to close.
        try (TestServer server = new TestServer(true, "oauth10key=" + KEY + "\n")) {
            fail("started");
        } catch (IllegalStateException e) {
            assertEquals("Mandatory OAuth 1.0 key and/or secret missing", e.getMessage());
        }
    }
}
