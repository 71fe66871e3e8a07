/*
 * Runs the converter commands in child JVMs that use this JVM's java and class path and work in a
 * temporary folder, then checks their exit code, their combined output and the files left behind.
 * run() builds the command line, merges standard error into a log file and returns the exit code
 * followed by that log's text, which each test matches by prefix and content. The PDF test loops
 * over four command variants against one sample file. The BML2BIRT test lays out a template, a
 * report and a data file and runs the command with no arguments.
 */
package com.calravio.bml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The commands that need a JVM of their own, run as their user runs them: each PDF conversion is
 * the first in its JVM and ends at the iText licence refusal; BML2BIRT converts the reports of the
 * folder it runs in.
 */
public class ConverterProcessTest {
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * Using java.home and java.class.path gives the child the same runtime and classes as the
     * test. waitFor blocks until the child ends, so the log is complete when it is read; a
     * successful run returns "0 " followed by its output.
     */
    private String run(String... command) throws IOException, InterruptedException {
        List<String> line = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path")));
        line.addAll(Arrays.asList(command));
        File log = m_folder.newFile();
        Process process = new ProcessBuilder(line).directory(m_folder.getRoot()).redirectErrorStream(true)
                .redirectOutput(log).start();
        int exit = process.waitFor();
        return exit + " " + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void everyPdfConversionEndsAtTheLicenceRefusal() throws Exception {
        Files.write(Paths.get(m_folder.getRoot().getPath(), "sales.bml"), ConverterCommandTest.sales().getBytes(StandardCharsets.UTF_8));
        // The FontSize variants carry one extra argument, 1.5, which is appended after the output
        // path.
        for (String[] args : new String[][] { { "PDF" }, { "PDFL" }, { "PDF_FontSize", "1.5" }, { "PDFL_FontSize", "1.5" } }) {
            List<String> command = new ArrayList<>(Arrays.asList("com.calravio.bml.BMLConverter", args[0], "sales.bml", "sales.pdf"));
            command.addAll(Arrays.asList(args).subList(1, args.length));
            String result = run(command.toArray(new String[0]));
            assertTrue(args[0] + ": " + result, result.startsWith("1 ") && result.contains("Cannot load the license")
                    && result.contains("iText licence refused"));
            // The refusal must come before anything is written, and the same sales.pdf name is
            // checked after every variant.
            assertFalse(new File(m_folder.getRoot(), "sales.pdf").exists());
        }
    }

    @Test
    public void bml2birtConvertsTheReportsOfItsFolder() throws Exception {
        File dir = m_folder.getRoot();
        // The template is read from the module's working directory and copied, so the child, which
        // runs in the temporary folder, finds it there.
        Files.copy(Paths.get("template.rptdesign"), new File(dir, "template.rptdesign").toPath());
        Files.write(new File(dir, "sales.xml").toPath(), ConverterCommandTest.sales().getBytes(StandardCharsets.UTF_8));
        // A file ending in _data does not get a design of its own, as the last assertion checks.
        Files.write(new File(dir, "sales_data.xml").toPath(), "<data/>".getBytes(StandardCharsets.UTF_8));
        String result = run("com.calravio.bml.BML2BIRT");
        // The command must exit with code 0 and print no error text; then the design and the data
        // file named after sales.xml are checked.
        assertTrue(result, result.startsWith("0 ") && !result.contains("Error"));
        assertTrue(new String(Files.readAllBytes(new File(dir, "sales.rptdesign").toPath()), StandardCharsets.UTF_8)
                .contains("<table name=\"tabledata\""));
        assertEquals("pagebreak,emptyline,L1.1,L1.1.1,L1.1.2,", Files.readAllLines(new File(dir, "sales.csv").toPath()).get(0));
        assertFalse(new File(dir, "sales_data.rptdesign").exists());
    }
}
