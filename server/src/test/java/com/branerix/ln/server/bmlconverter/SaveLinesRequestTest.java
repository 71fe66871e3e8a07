package com.branerix.ln.server.bmlconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branerix.ln.server.TestServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The first conversion since the start: method saveLines answers the line count of the refusal.
 * Its files are taken in the user's folder.
 */
public class SaveLinesRequestTest {
    @Test
    public void saveLinesAnswersMinusOneAtTheLicenceRefusal() throws Exception {
        try (TestServer server = new TestServer(false, "")) {
            File shared = Files.createTempDirectory("shared").toFile();
            new File(shared, "ann").mkdir();
            TestServer.write(new File(shared, "ann/in.txt"), "one line of text");
            String path = "/?user.dir=ann&shared.dir=" + shared.getAbsolutePath();
            String body = "{\"method\":\"saveLines\",\"fileIn\":\"%s\",\"fileOut\":\"%s\",\"fontSize\":\"10\",\"width\":\"50\"}";
            assertTrue(server.send("POST", path, String.format(body, "../in.txt", "out.txt")).startsWith("500 "));
            assertTrue(server.send("POST", path, String.format(body, "in.txt", "/tmp/out.txt")).startsWith("500 "));
            assertEquals("200 -1", server.send("POST", path, String.format(body, "in.txt", "out.txt")));
        }
    }
}
