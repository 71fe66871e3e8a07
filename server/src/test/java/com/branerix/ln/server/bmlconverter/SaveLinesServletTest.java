package com.branerix.ln.server.bmlconverter;

import static org.junit.Assert.assertTrue;

import com.branerix.ln.server.TestServer;

import org.junit.Test;

/**
 * /save-lines checks its parameters, then, as the first conversion since the start, ends at the
 * iText licence refusal.
 */
public class SaveLinesServletTest {
    @Test
    public void saveLinesNeedsFontSizeAndWidthThenEndsAtTheLicenceRefusal() throws Exception {
        try (TestServer server = new TestServer(false, "")) {
            assertTrue(server.send("POST", "/save-lines?width=50", "text").startsWith("400 "));
            assertTrue(server.send("POST", "/save-lines?fontsize=10&width=wide", "text").startsWith("400 "));
            assertTrue(server.send("POST", "/save-lines?fontsize=10&width=50", "text").startsWith("500 "));
        }
    }
}
