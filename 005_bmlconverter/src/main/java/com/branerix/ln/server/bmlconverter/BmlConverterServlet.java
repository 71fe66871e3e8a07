/*
 * Takes a JSON command from a POST body, runs one of two conversion library calls and returns a
 * plain-text result, while GET just answers "OK". doPost parses the body, reads and URL-decodes
 * three query parameters and passes them to handleRequest. handleRequest joins those parameters
 * with the config directory into a pipe-separated service string and hands it to the library. For
 * "saveLines", the input and output names are first resolved inside the folder made from the
 * shared and user directories. Any failure in POST is logged and rethrown as a ServletException.
 */
package com.branerix.ln.server.bmlconverter;

import com.branerix.ln.server.ConfigManager;
import com.calravio.bml.BML2PDF;
import com.calravio.bml.BMLConverter;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class BmlConverterServlet extends HttpServlet
{

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LogManager.getLogger(BmlConverterServlet.class);

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // The guard means the multi-line log text is only built when info logging is on.
        if (LOG.isInfoEnabled())
        {
            logRequest(request);
        }
        PrintWriter pw = response.getWriter();
        response.setStatus(HttpServletResponse.SC_OK);
        pw.println("OK");
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        if (LOG.isInfoEnabled())
        {
            logRequest(request);
        }
        addNoCacheHeaders(response);

        // Set response content type
        response.setContentType("text/plain; charset=utf-8");

        try
        {
            JSONParser parser = new JSONParser();

            // The body must be a JSON object. Bad JSON or a JSON array or scalar throws here, and
            // the catch below turns that into a ServletException.
            JSONObject jsonObject = (JSONObject) parser.parse(request.getReader());

            String fileService = getParameter(request, "fileservice");

            String userDir = getParameter(request, "user.dir");
            String sharedDir = getParameter(request, "shared.dir");

            String answer = handleRequest(fileService, userDir, sharedDir, jsonObject);
            PrintWriter pw = response.getWriter();
            pw.write(answer);
        }
        catch (Exception e)
        {
            LOG.error("doPost failed", e);
            throw new ServletException("Cannot handle request: " + e.getMessage());
        }
    }

    private String getParameter(HttpServletRequest request, String param) throws UnsupportedEncodingException
    {
        String value = request.getParameter(param);
        if (value != null)
        {
            // This decodes the value a second time, on top of the container's own decoding. For
            // example, a value sent as %2520 reaches this line as %20 and comes back as a space.
            value = URLDecoder.decode(value, "UTF-8");
        }
        return value;
    }

    private String handleRequest(String fileService, String userDir, String sharedDir, JSONObject jsonObject) throws Exception
    {
        File configDir = ConfigManager.getConfigManager(getServletContext()).getConfigDir();
        // When there is no config directory, a single space fills the fourth field, so the service
        // string still has four parts.
        String configPath = (configDir == null) ? " " : configDir.getAbsolutePath();
        // Example: fileservice "fs", user.dir "u1", shared.dir "/data" and config "/etc/app" give
        // "fs|u1|/data|/etc/app". A missing parameter appears as the text "null".
        String service = fileService + "|" + userDir + "|" + sharedDir + "|" + configPath;

        // getValue throws if "method" is missing or empty, so the final throw is reached only for
        // a non-empty name that matches neither branch.
        String method = getValue(jsonObject, "method");
        if ("saveLines".equalsIgnoreCase(method))
        {
            String fileIn = inUserDir(sharedDir, userDir, getValue(jsonObject, "fileIn"));
            String fileOut = inUserDir(sharedDir, userDir, getValue(jsonObject, "fileOut"));
            // fontPath is optional and may be null or empty here.
            String fontPath = getValue(jsonObject, "fontPath", false);
            // A non-numeric fontSize or width throws NumberFormatException, which doPost reports
            // as a ServletException.
            double fontSize = Double.parseDouble(getValue(jsonObject, "fontSize"));
            double width = Double.parseDouble(getValue(jsonObject, "width"));
            int n = saveLines(service, fileIn, fileOut, fontPath, fontSize, width);
            // The library's count goes back to the client as decimal text.
            return "" + n;
        }
        else if ("convertBML".equalsIgnoreCase(method))
        {
            // "args" must be a JSON array of strings. If it is absent, size() throws a
            // NullPointerException, and a non-string element fails the cast on the next line.
            JSONArray array = (JSONArray) jsonObject.get("args");
            String[] args = new String[array.size()];
            for (int i = 0; i < args.length; i++) args[i] = (String) array.get(i);
            BMLConverter.convertBML(service, args);
            return "OK";
        }
        throw new IllegalArgumentException("No method found");
    }

    // A file name is taken relative to the user's folder (shared dir + user dir) and must stay inside it
    private static String inUserDir(String sharedDir, String userDir, String fileName)
    {
        // Example: shared "/data", user "u1" and file "../u2/a.bml" normalize to /data/u2/a.bml,
        // which is not under /data/u1, so the name is rejected. startsWith compares whole path
        // elements, so /data/u10 does not count as inside /data/u1.
        Path dir = Paths.get(sharedDir, userDir).normalize();
        // An absolute fileName replaces dir entirely in resolve, so only the startsWith check
        // decides whether it is accepted.
        Path file = dir.resolve(fileName).normalize();
        if (!file.startsWith(dir))
        {
            throw new IllegalArgumentException("File outside the user folder: " + fileName);
        }
        return file.toString();
    }

    private int saveLines(String fileService, String fileIn, String fileOut, String fontPath, double fontSize, double width)
    {
        return BML2PDF.saveLines(fileService, fileIn, fileOut, fontPath, fontSize, width);
    }

    private String getValue(JSONObject jsonObject, String name)
    {
        return getValue(jsonObject, name, true);
    }

    private String getValue(JSONObject jsonObject, String name, boolean throwException)
    {
        // A value that is not a JSON string fails this cast with ClassCastException.
        String value = (String) jsonObject.get(name);
        // When the value is required, an empty string is rejected the same way as a missing key.
        if (throwException && (value == null || value.isEmpty()))
        {
            throw new IllegalArgumentException("Cannot find " + name + " in the request");
        }
        return value;
    }

    private void addNoCacheHeaders(HttpServletResponse response)
    {
        response.addHeader("Cache-Control", "no-cache, no-store, must-revalidate, max-age=0");
        response.addHeader("Pragma", "no-cache");
        // Expires set to 0 is the epoch date, so caches treat the response as already stale.
        response.setDateHeader("Expires", 0);
    }

    public static void logRequest(HttpServletRequest request)
    {
        StringBuilder logBuffer = new StringBuilder();
        logBuffer.append("Protocol: ").append(request.getProtocol()).append('\n');
        StringBuffer url = request.getRequestURL();
        if (request.getQueryString() != null)
        {
            // getRequestURL returns a new buffer, so appending the query string does not change
            // the request.
            url.append('?').append(request.getQueryString());
        }
        logBuffer.append(request.getMethod()).append(": ").append(url).append('\n');
        Cookie[] cookies = request.getCookies();
        if (cookies != null)
        {
            logBuffer.append("Cookies: ");
            for (Cookie cookie : cookies)
            {
                // Cookie values may hold session tokens, so they are masked
                logBuffer.append(cookie.getName()).append('=').append("***").append("; ");
            }
            logBuffer.append('\n');
        }
        for (Enumeration<String> headerNames = request.getHeaderNames(); headerNames.hasMoreElements();)
        {
            String name = headerNames.nextElement();
            logBuffer.append("\tHeader ").append(name);
            // Credential-bearing headers are logged without their values
            boolean sensitive = "Cookie".equalsIgnoreCase(name) || "Authorization".equalsIgnoreCase(name);
            Enumeration<String> values = request.getHeaders(name);
            while (values.hasMoreElements())
            {
                String value = values.nextElement();
                // Each value of a repeated header gets its own ": " prefix on the same line.
                logBuffer.append(": ").append(sensitive ? "***" : value);
            }
            logBuffer.append("\n");
        }
        // The whole request goes out as one multi-line info entry.
        LOG.info(logBuffer.toString());     
    }
}
