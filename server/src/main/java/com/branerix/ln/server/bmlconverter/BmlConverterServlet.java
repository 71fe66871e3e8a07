/*
 * Serves a GET health check on paths ending in /ping, and a POST whose JSON body has a "method"
 * field that picks one of two jobs: saving the lines of a file through BML2PDF, or converting BML
 * through BMLConverter. doPost parses the body and the URL-decoded query parameters. handleRequest
 * then builds the combined file-service string and dispatches, and the result text is written back
 * as plain UTF-8. Metrics come from the ConfigManager at init and may be null, so each use checks
 * for null first.
 */
package com.branerix.ln.server.bmlconverter;

import com.branerix.ln.server.ConfigManager;
import com.branerix.ln.server.Metrics;
import com.branerix.ln.server.Utils;
import com.calravio.bml.BML2PDF;
import com.calravio.bml.BMLConverter;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The servlet that answers a ping on GET, and on POST converts a BML file to PDF or saves the lines of a file
 *
 */
public class BmlConverterServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;
  private static final Logger LOG = LogManager.getLogger(BmlConverterServlet.class);

  /**
   * Set once in init and left null when no ConfigManager is found; conversions then run without
   * metrics.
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
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    Utils.logRequest(LOG, request);

    // Any other GET path gets a 404; a ping replies 200 with no body.
    if (request.getRequestURI().endsWith("/ping")) {
      Utils.setCacheHeaders(response);
      response.setStatus(HttpServletResponse.SC_OK);

      LOG.info("Ping");
    }
    else response.sendError(HttpServletResponse.SC_NOT_FOUND);
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    Utils.logRequest(LOG, request);

    try {
      JSONParser parser = new JSONParser();
      // The body must be a JSON object; malformed text makes the parse throw and a JSON array
      // makes the cast throw, and the catch below turns either into a 500.
      JSONObject jsonObject = (JSONObject)parser.parse(request.getReader());

      // These four values come from the request parameters, not the JSON body, and any of them may
      // be null.
      String fileService = getParameter(request, "fileservice");
      String userDir = getParameter(request, "user.dir");
      String sharedDir = getParameter(request, "shared.dir");
      String tenant  = getParameter(request, "tenant");

      String answer = handleRequest(fileService, userDir, sharedDir, jsonObject, tenant);

      Utils.setCacheHeaders(response);
      response.setContentType("text/plain; charset=utf-8");

      response.getWriter().write(answer);

      LOG.info("Convert done, method={}", getValue(jsonObject, "method"));
    }
    catch (Exception e) {
      // Every failure, including bad input rejected by getValue or inUserDir, ends as a 500, with
      // the details only in the log.
      LOG.error("doPost failed", e);
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Returns null for a missing parameter; otherwise it decodes the value as UTF-8 once more, so a
   * value that reaches here as "a%2Fb" is returned as "a/b". PdfServlet reuses this method.
   */
  static String getParameter(HttpServletRequest request, String param) throws UnsupportedEncodingException {
    String value = request.getParameter(param);
    if (value != null)
      value = URLDecoder.decode(value, "UTF-8");

    return value;
  }

  private String handleRequest(String fileService, String userDir, String sharedDir,
                              JSONObject jsonObject, String tenant) throws Exception
  {
    File configDir = ConfigManager.getConfigManager(getServletContext()).getConfigDir();
    // With no config dir, the fourth field is a single space. Null parameters are joined as the
    // text "null"; for example fs, u1, /shared and /conf give "fs|u1|/shared|/conf".
    String configPath = (configDir == null) ? " " : configDir.getAbsolutePath();

    // combine fileservice, userDir, sharedDir and configPath
    fileService = fileService + "|" + userDir + "|" + sharedDir + "|" + configPath;

    // The method name is required and is matched without regard to case below; an unknown name
    // falls through to the exception at the end.
    String method = getValue(jsonObject, "method");

    // Save the lines of the input file
    if ("saveLines".equalsIgnoreCase(method)) {
      // Both file names are resolved against shared dir plus user dir and checked to stay inside
      // it before they reach saveLines.
      String fileIn = inUserDir(sharedDir, userDir, getValue(jsonObject, "fileIn"));
      String fileOut = inUserDir(sharedDir, userDir, getValue(jsonObject, "fileOut"));
      // fontPath is optional and may be null or empty. fontSize and width must parse as doubles,
      // so "12" gives 12.0; anything else throws a NumberFormatException that ends as a 500.
      String fontPath = getValue(jsonObject, "fontPath", false);
      double fontSize = Double.parseDouble(getValue(jsonObject, "fontSize"));
      double width = Double.parseDouble(getValue(jsonObject, "width"));

      int n = saveLines(fileService, fileIn, fileOut, fontPath, fontSize, width);
      // The answer is just the line count as text, for example "42".
      return "" + n;
    }

    // Convert a BML file to PDF
    if ("convertBML".equalsIgnoreCase(method)) {
      if (m_metrics != null)
        m_metrics.start();

      String reportId = "<unknown>";
      try {
        // args must be a JSON array of strings; a missing array or a non-string item throws before
        // the conversion starts.
        JSONArray array = (JSONArray) jsonObject.get("args");
        String[] args = new String[array.size()];
        for (int i = 0; i < args.length; i++)
          args[i] = (String) array.get(i);

        reportId = BMLConverter.convertBML(fileService, args);
      }
      finally {
        // After a failed conversion, reportId is still "<unknown>" when it is sent.
        if (m_metrics != null)
          m_metrics.send("pdfws", tenant, "reportid=\"" + reportId + "\"");    // send the metrics anyway
      }

      return "OK";
    }

    throw new IllegalArgumentException("No method found");
  }

  // A file name is taken relative to the user's folder (shared dir + user dir) and must stay inside it
  private static String inUserDir(String sharedDir, String userDir, String fileName) {
    // For example, shared dir /data and user dir u1 give /data/u1. The name "a/../b.txt" resolves
    // to /data/u1/b.txt and passes, while "../u2/x.txt" gives /data/u2/x.txt and is rejected. An
    // absolute name replaces the base in resolve, so it passes only if it lies under /data/u1.
    Path dir = Paths.get(sharedDir, userDir).normalize();
    Path file = dir.resolve(fileName).normalize();
    if (!file.startsWith(dir))
      throw new IllegalArgumentException("File outside the user folder: " + fileName);

    return file.toString();
  }

  private int saveLines(String fileService, String fileIn, String fileOut, String fontPath, double fontSize, double width) {
    return BML2PDF.saveLines(fileService, fileIn, fileOut, fontPath, fontSize, width);
  }

  private String getValue(JSONObject jsonObject, String name) {
    return getValue(jsonObject, name, true);
  }

  private String getValue(JSONObject jsonObject, String name, boolean throwException) {
    // A non-string value makes the cast throw; with throwException false, a missing key just
    // returns null.
    String value = (String)jsonObject.get(name);
    if (throwException) {
      if ((value == null) || (value.isEmpty()))
        throw new IllegalArgumentException("Cannot find " + name + " in the request");
    }

    return value;
  }
}
