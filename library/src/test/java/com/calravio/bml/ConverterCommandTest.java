/*
 * Drives the converter command in this JVM for the TXT, HTML, BIRTDesign and BIRTData types and
 * checks the files it writes. Each test writes the sample BML from src/test/resources into a
 * per-test temporary folder with file(), names the output with out(), calls BMLConverter and reads
 * the output back as UTF-8. The last test swaps System.out for a buffer to count the usage texts
 * printed by failing conversions, and puts the original stream back in a finally block before
 * asserting.
 */
package com.calravio.bml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The converter command, BMLConverter TYPE args, for the types that need no licence.
 */
public class ConverterCommandTest {
    /**
     * JUnit makes a fresh folder before each test and deletes it after, so the outputs of one test
     * never meet another's.
     */
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * Package-visible and static so ConverterProcessTest reuses the same sample; the path is
     * relative, so the tests must run with the library module as working directory.
     */
    static String sales() throws IOException {
        return new String(Files.readAllBytes(Paths.get("src/test/resources/sales.bml")), StandardCharsets.UTF_8);
    }

    /**
     * Returns the absolute path because the converter receives it as a command argument and
     * resolves it on its own.
     */
    private String file(String name, String content) throws IOException {
        File file = new File(m_folder.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.getAbsolutePath();
    }

    /**
     * Only builds the path and creates nothing, so the file exists afterwards only if the
     * converter wrote it.
     */
    private String out(String name) {
        return new File(m_folder.getRoot(), name).getAbsolutePath();
    }

    private static String read(String file) throws IOException {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    @Test
    public void txtWritesTheTextReportAndReturnsTheShortReportId() throws Exception {
        String out = out("sales.txt");
        // The arguments are TYPE, input and output, and the returned id is compared as a literal.
        assertEquals("BCNOPQ", BMLConverter.convertAndReturnReportId(new String[] { "TXT", file("sales.bml", sales()), out }));
        // Each field is padded to a fixed width, lines end with CRLF on every platform, a blank
        // line separates the orders, and the ampersand stays unescaped in plain text.
        assertEquals("Order  SO1001      Amount  125.50    \r\n\r\n"
                + "Order  SO1002 & co Amount  99.00     \r\n\r\n"
                + "Order  SO1003      Amount  7.25      \r\n", read(out));
    }

    @Test
    public void txtConvertsEveryDocumentOfAFile() throws Exception {
        // The second document differs in its last order number and its id, so its text can be told
        // apart once both documents are joined into one file.
        String second = sales().replace("SO1003", "SO2001").replace("ABCDEFGHIJKLMNOPQ", "R2");
        String out = out("two.txt");
        BMLConverter.main(new String[] { "TXT", file("two.bml", sales() + second), out });
        String text = read(out);
        // Each order number must appear exactly once, which shows that no document is written
        // twice or dropped, and the first document's text must come before the second's.
        assertTrue(text, text.indexOf("SO1003") == text.lastIndexOf("SO1003") && text.indexOf("SO2001") == text.lastIndexOf("SO2001")
                && text.indexOf("SO1003") >= 0 && text.indexOf("SO1003") < text.indexOf("SO2001"));
    }

    @Test
    public void htmlWritesThePage() throws Exception {
        String out = out("sales.html");
        BMLConverter.main(new String[] { "HTML", file("sales.bml", sales()), out });
        String html = read(out);
        // Unlike the TXT output, the ampersand is escaped here, and the page is checked down to
        // its closing tag, so a truncated write fails.
        assertTrue(html, html.contains("<title>Sales orders</title>") && html.contains(">SO1002 &amp; co</td>")
                && html.contains("<span>7.25</span>") && html.contains("<div id=\"2\" class=\"newpage") && html.endsWith("</html>"));
        // a report that sets a font size and no font name
        BMLConverter.main(new String[] { "HTML", file("sized.bml", sales().replace("font=\"Courier New\">\n  <head>", "fontsize=\"9\">\n  <head>")), out });
        assertTrue(read(out).contains(">SO1003</td>"));
    }

    @Test
    public void birtDesignWritesADesignFromTheTemplate() throws Exception {
        String out = out("sales.rptdesign");
        // BIRTDesign takes a version before the input and a bare template name after the output;
        // ConverterProcessTest copies the same template into the folder where its command runs.
        BMLConverter.main(new String[] { "BIRTDesign", "1.0", file("sales.bml", sales()), out, "template.rptdesign" });
        String design = read(out);
        assertTrue(design, design.contains("<table name=\"tabledata\"") && design.contains("dataSetRow[\"L1.1.2\"]")
                && design.contains("<![CDATA[Sales orders]]>") && design.contains("row[\"L1.1\"]!=\"L1.1\""));
    }

    @Test
    public void birtDataWritesTheDataFile() throws Exception {
        String out = out("sales.csv");
        // BIRTData takes a user and a version before the input and the output.
        BMLConverter.main(new String[] { "BIRTData", "user", "1.0", file("sales.bml", sales()), out });
        String nl = System.lineSeparator();
        // The first row names the columns, and each later row gives the pagebreak and emptyline
        // flags, then the values, then a trailing comma. Rows end with the platform line
        // separator, not with the fixed CRLF of the TXT output.
        assertEquals("pagebreak,emptyline,L1.1,L1.1.1,L1.1.2," + nl + ",,L1.1,SO1001,125.50," + nl
                + ",emptyline,L1.1,SO1002 & co,99.00," + nl + "pagebreak,,L1.1,SO1003,7.25," + nl, read(out));
    }

    @Test
    public void aWrongTypeOrAMissingFileEndsWithTheUsageAndTheError() throws Exception {
        // The usage text goes to System.out, so it is captured here, and the original stream is
        // put back in the finally block.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            // The type is turned into a class name, so an unknown type ends in a
            // ClassNotFoundException for com.calravio.bml.BML2XYZ, thrown out of main.
            BMLConverter.main(new String[] { "XYZ", file("sales.bml", sales()), out("x") });
            fail("converted");
        } catch (ClassNotFoundException e) {
            assertEquals("com.calravio.bml.BML2XYZ", e.getMessage());
        }
        try {
            BMLConverter.main(new String[] { "HTML", out("missing.bml"), out("missing.html") });
            fail("converted");
        } catch (FileNotFoundException e) {
            assertTrue(e.getMessage().contains("missing.bml"));
        }
        try {
            // Called directly, the HTML converter reports the missing input as a RuntimeException
            // that wraps the FileNotFoundException, not as the checked exception that main throws.
            BML2HTML.convertToHTML(out("missing.bml"), out("missing.html"), false, false, "", "", false);
            fail("converted");
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof FileNotFoundException);
        } finally {
            System.setOut(stdout);
        }
        String usage = printed.toString("UTF-8");
        // Splitting on the marker gives one piece more than it has occurrences, as long as text
        // follows each one: two usages give three pieces, so exactly two of the three failures
        // print the usage.
        assertEquals(2, usage.split("Example usage: ").length - 1);
        assertTrue(usage.contains("Supported conversions: HTML, BIRT, BIRTData, BIRTDesign, PDF"));
    }
}
