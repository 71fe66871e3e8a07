package com.branerix.ln.server.bmlconverter;

import static org.junit.Assert.assertEquals;

import com.branerix.ln.server.TestServer;

import java.io.File;

import org.junit.Test;

/**
 * The first conversion since the start: method saveLines answers the line count of the refusal.
 */
public class SaveLinesRequestTest {
    @Test
    public void saveLinesAnswersMinusOneAtTheLicenceRefusal() throws Exception {
        try (TestServer server = new TestServer(false, "")) {
            File in = File.createTempFile("lines", ".txt");
            TestServer.write(in, "one line of text");
            String body = "{\"method\":\"saveLines\",\"fileIn\":\"" + in.getAbsolutePath() + "\",\"fileOut\":\"out.txt\","
                    + "\"fontSize\":\"10\",\"width\":\"50\"}";
            assertEquals("200 -1", server.send("POST", "/", body));
        }
    }
}
