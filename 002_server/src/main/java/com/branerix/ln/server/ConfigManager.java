/*
 * Finds or creates a configuration directory for the web application, copies the bundled
 * log4j2.xml resource into it, and reads a multi-tenant flag from the context init parameters.
 * getConfigManager stores a single instance as a servlet context attribute, so this setup runs
 * once per context and later callers share the result. The constructor runs findConfigDir before
 * createFile because the log4j file is written into that directory.
 */
package com.branerix.ln.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletContext;

public class ConfigManager {
    private static final String CONFIG_MANAGER = "configManager";
    private static final String LOG4JFILE = "log4j2.xml";
    private final ServletContext m_context;
    private final File m_configDir;
    private final File m_log4jFile;
    private final boolean m_isMultiTenant;

    /**
     * Returns the instance stored under the "configManager" attribute, and builds and stores a new
     * one when the attribute is absent or holds another type. The constructor's directory creation
     * and file copy therefore run only on that first call for a context.
     */
    public static ConfigManager getConfigManager(ServletContext context) {
        Object configManager = context.getAttribute(CONFIG_MANAGER);
        if (configManager == null || !(configManager instanceof ConfigManager)) {
            configManager = new ConfigManager(context);
            context.setAttribute(CONFIG_MANAGER, configManager);
        }
        return (ConfigManager) configManager;
    }

    public File getConfigDir() {
        return m_configDir;
    }
    
    public boolean isMultiTenant() {
        return m_isMultiTenant;
    }

    File getLog4jFile() {
        return m_log4jFile;
    }
    
    private ConfigManager(ServletContext context) {
        m_context = context;
        // findConfigDir must run first, since the log4j file is created inside the directory it
        // returns.
        m_configDir = findConfigDir();
        m_log4jFile = createFile(m_configDir, LOG4JFILE);
        m_isMultiTenant = checkIsMultiTenant();
    }
    
    private File findConfigDir() {
        File configPath = null;
        // A missing or empty ConfigPath init parameter falls back to a "config" folder under the
        // deployed web application's real path.
        String path = m_context.getInitParameter("ConfigPath");
        if (path != null && !path.isEmpty()) {
            configPath = new File(path);
        }
        if (configPath == null) {
            configPath = new File(getWebAppDir(), "config");
        }
        // Creates the directory and any missing parents so that the file copy below has somewhere
        // to write.
        if (!configPath.exists()) {
            configPath.mkdirs();
        }
        return configPath;
    }

    private File getWebAppDir() {
        String webappDir = m_context.getRealPath("/");
        return new File(webappDir);
    }

    /**
     * The relative resource name is resolved against this class's package. Any existing file of
     * that name is overwritten. On an IOException only a message is printed, and the File is still
     * returned.
     */
    private File createFile(File destinationDirectory, String resourceName) {
        File file = new File(destinationDirectory, resourceName);
        try (InputStream input = getClass().getResourceAsStream(resourceName); OutputStream output = new FileOutputStream(file)) {
            copy(input, output);
        } catch (IOException ex) {
            System.err.println("Cannot create file " + resourceName);
        }
        return file;
    }

    private void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        while ((len = input.read(buffer)) != -1) {
            output.write(buffer, 0, len);
        }
    }

    private boolean checkIsMultiTenant() {
        // parseBoolean yields true only for "true" in any letter case, so a missing parameter
        // means false.
        return Boolean.parseBoolean(m_context.getInitParameter("MultiTenant"));
    }
}
