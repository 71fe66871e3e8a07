/*
 * Exposes two POST endpoints chosen by the URI suffix. /create-pdf turns a BML request body into a
 * PDF via BMLConverter, and /save-lines passes a text body with font settings to BML2PDF and
 * returns the resulting text. Each handler copies the body to a temp input file, gets an empty
 * temp output file, runs the library on their paths, streams the output back, and deletes both
 * files in a finally block. getFileService builds the same pipe-joined file-service string as
 * BmlConverterServlet; IllegalArgumentException maps to 400 and other failures map to 500.
 */
package com.branerix.ln.server.bmlconverter;

import com.branerix.ln.server.ConfigManager;
import com.branerix.ln.server.Metrics;
import com.branerix.ln.server.Utils;
import com.calravio.bml.BML2PDF;
import com.calravio.bml.BMLConverter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PdfServlet extends HttpServlet {
    private static final Logger LOG = LogManager.getLogger(PdfServlet.class);

    /**
     * Null when no ConfigManager exists at init; each use checks it.
     */
    private Metrics m_metrics;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        ConfigManager configManager = ConfigManager.getConfigManager(config.getServletContext());
        if (configManager != null)
            m_metrics = configManager.getMetrics();
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Utils.logRequest(LOG, request);

        String requestUri = request.getRequestURI();
        try {
            // Only the URI suffix is checked, so any path ending in /create-pdf or /save-lines
            // reaches its handler.
            if (requestUri.endsWith("/create-pdf"))
                doCreatePdf(request, response);
            else if (requestUri.endsWith("/save-lines"))
                doSaveLines(request, response);
        } catch (IllegalArgumentException e) {
            // Missing or non-numeric fontsize and width arrive here as IllegalArgumentException
            // and give a 400.
            LOG.error("doPost failed", e);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        } catch (Exception e) {
            LOG.error("doPost failed", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    private void doCreatePdf(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String fileService = getFileService(request);

        // Declared outside the try so the finally block can remove whichever temp files were
        // created; deleteFile skips a null one.
        File inBML = null;
        File outPDF = null;
        // Stays "<unknown>" in the metrics if the conversion throws.
        String reportId = "<unknown>";

        try {
            if (m_metrics != null)
                m_metrics.start();

            // build up the arguments for BMLConverter.convertAndReturnReportId
            List<String> args = new ArrayList<>();
            // The arguments go in this order: type, input path, output path, optional pdfprops,
            // file service. An example is ["PDF", "/tmp/a.bml", "/tmp/b.pdf",
            // "fileservice=fs|u1|/shared|/conf"]. type defaults to PDF when it is missing or
            // empty.
            args.add(getString(request, "type", "PDF"));

            inBML = createInputFile(request.getInputStream(), ".bml");
            args.add(inBML.getAbsolutePath());

            outPDF = createOutputFile(".pdf");
            args.add(outPDF.getAbsolutePath());

            // properties is URL-decoded like the file-service fields and is left out of the
            // arguments when absent.
            String pdfProperties = getParameter(request, "properties");
            if (pdfProperties != null)
                args.add("pdfprops=" + pdfProperties);

            args.add("fileservice=" + fileService);

            reportId = BMLConverter.convertAndReturnReportId(args.toArray(new String[0]));

            // Headers and content type are set before the copy, because writing to the output
            // stream commits the response.
            Utils.setCacheHeaders(response);
            response.setContentType("application/pdf");

            Files.copy(outPDF.toPath(), response.getOutputStream());

            LOG.info("PDF document {} created", reportId);
        } finally {
            // The tenant here is the raw parameter, without the extra URL decoding that
            // getParameter applies.
            if (m_metrics != null)
                m_metrics.send("pdfws", request.getParameter("tenant"), "reportid=\"" + reportId + "\"");

            deleteFile(inBML);
            deleteFile(outPDF);
        }
    }

    private void doSaveLines(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String fileService = getFileService(request);

        File inTXT = null;
        File outTXT = null;
        try {
            // fontpath defaults to an empty string, while fontsize and width are required.
            String fontPath = getString(request, "fontpath", "");
            Double fontSize = getDouble(request, "fontsize");
            Double width = getDouble(request, "width");

            inTXT = createInputFile(request.getInputStream(), ".txt");
            outTXT = createOutputFile(".txt");

            int nLines = BML2PDF.saveLinesOrThrows(fileService, inTXT.getAbsolutePath(), outTXT.getAbsolutePath(), fontPath, fontSize, width);

            Utils.setCacheHeaders(response);
            response.setContentType("text/plain; charset=utf-8");
            // The line count travels in a response header because the body carries the output
            // text.
            response.setHeader("X-Infor-LineCount", String.valueOf(nLines));

            Files.copy(outTXT.toPath(), response.getOutputStream());

            LOG.info("Save lines done: {}", nLines);
        } finally {
            deleteFile(inTXT);
            deleteFile(outTXT);
        }
    }

    private String getFileService(HttpServletRequest request) {
        File configDir = ConfigManager.getConfigManager(getServletContext()).getConfigDir();
        // A missing config dir becomes a single space as the fourth field, and null parameters are
        // joined as "null".
        String configPath = (configDir == null) ? " " : configDir.getAbsolutePath();

        String fileService = getParameter(request, "fileservice");
        String userDir = getParameter(request, "user.dir");
        String sharedDir = getParameter(request, "shared.dir");

        // combine fileservice, userDir, sharedDir and configPath
        return fileService + "|" + userDir + "|" + sharedDir + "|" + configPath;
    }

    /**
     * An IOException while deleting is logged rather than thrown, so cleanup in a finally block
     * does not replace the handler's own outcome.
     */
    private void deleteFile(File file) {
        try {
            if (file != null)
                Files.delete(file.toPath());
        } catch (IOException e) {
            LOG.error("Exception deleting file", e);
        }
    }

    private String getString(HttpServletRequest request, String key, String defaultValue) {
        String value = request.getParameter(key);
        if ((value == null) || value.isEmpty())
            value = defaultValue;

        return value;
    }

    /**
     * A missing key and text such as "abc" both end as IllegalArgumentException, which doPost maps
     * to 400; "12.5" gives 12.5.
     */
    private Double getDouble(HttpServletRequest request, String key) {
        String stringValue = request.getParameter(key);
        if (stringValue == null)
            throw new IllegalArgumentException("Missing parameter: " + key);
        try {
            return Double.valueOf(stringValue);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private String getParameter(HttpServletRequest request, String param) {
        // The raw value is kept as a fallback if decoding throws; otherwise the decoded value
        // replaces it.
        String value = request.getParameter(param);
        try {
            value = BmlConverterServlet.getParameter(request, param);
        } catch (UnsupportedEncodingException e) {
            // ignore as it should never happen as UTF-8 is a valid encoding
        }

        return value;
    }

    private File createInputFile(InputStream stream, String suffix) throws IOException {
        // A null prefix lets the JDK pick the name. The file already exists after this call, so
        // the copy must replace it or it would fail.
        Path infile = Files.createTempFile(null, suffix);
        try {
            Files.copy(stream, infile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // On a failed copy, the temp file is removed before rethrowing, since the caller never
            // gets a reference it could clean up.
            Files.delete(infile);
            throw e;
        }
        // The stream is closed only after a successful copy.
        stream.close();
        return infile.toFile();
    }

    private File createOutputFile(String suffix) throws IOException {
        // Only an empty file is created here, giving the library a path to write to; the caller
        // deletes it afterwards.
        Path outfile = Files.createTempFile(null, suffix);
        return outfile.toFile();
    }
}
