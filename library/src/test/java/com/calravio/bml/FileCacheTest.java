/*
 * Checks how FileCache maps names to local file names without any network access. An instance made
 * from an empty configuration returns a name unchanged. An instance made from a pipe-separated
 * configuration keeps names that lie outside shared storage and refuses, with an IOException, a
 * path that climbs out of the cache.
 */
package com.calravio.bml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

/**
 * Which names the file cache hands back as they are, and which it refuses, before any download.
 */
public class FileCacheTest {
    @Test
    public void namesOutsideSharedStorageStayAndNamesLeavingTheCacheAreRefused() throws Exception {
        assertEquals("reports/a.bml", FileCache.getInstance("").getLocalFileName("reports/a.bml"));

        // The server part points at port 9 on the loopback address; only the name mapping is
        // exercised, so nothing is fetched from it.
        FileCache cache = FileCache.getInstance("http://127.0.0.1:9/files/|user|/shared|/config");
        // Backslashes become forward slashes, and the name is otherwise left as it is.
        assertEquals("/elsewhere/a.bml", cache.getLocalFileName("\\elsewhere\\a.bml"));
        try {
            cache.getLocalFileName("../../../../../../etc/passwd");
            fail("stored outside the cache");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("outside the file cache"));
        }
        cache.ready();
    }
}
