/*
 * Holds the web application's configuration, created once per servlet context and cached there as
 * an attribute by getConfigManager. Construction resolves the configuration directory from the
 * ConfigPath init parameter or a config folder under the web app root, places a log4j2.xml there
 * from the classpath when absent, and reads the MultiTenant and StrictAuth init parameters. After
 * that, setAuthenticator and setMetricsUrl each read a properties file. The first hands OAuth 1.0
 * credentials to AuthFilter and fails hard only under strict auth; the second builds the Metrics
 * sender returned by getMetrics.
 */
package com.branerix.ln.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class with configuration data for the application.
 *
 */
public class ConfigManager {

    /**
     * Attribute name under which the single instance is stored in the servlet context.
     */
    private static final String CONFIG_MANAGER = "configManager";
    private static final String LOG4JFILE = "log4j2.xml";

    private static final Logger LOG = LogManager.getLogger(ConfigManager.class);

    private final ServletContext m_context;

    private final File m_configDir;

    private final URI m_log4jFile;

    private final boolean m_isMultiTenant;

    private final boolean m_strictAuth;

    /**
     * Not final because setMetricsUrl assigns it after construction; it stays null until a usable
     * metricsUrl has been read.
     */
    private Metrics m_metrics;

    /**
     * Get the config manager of this application
     *
     * @param context
     *            The servlet context
     * @return The config manager
     */
    public static ConfigManager getConfigManager(final ServletContext context) {
        Object configManager = context.getAttribute(CONFIG_MANAGER);

        // The instanceof test also covers a missing attribute (null), so the first call creates
        // and stores the instance and later calls on the same context return the stored one.
        if (!(configManager instanceof ConfigManager)) {
            configManager = new ConfigManager(context);
            context.setAttribute(CONFIG_MANAGER, configManager);
        }
        return (ConfigManager) configManager;
    }

    /**
     * @return the configuration directory in which all resources are stored
     */
    public File getConfigDir() {
        return m_configDir;
    }

    /**
     * @return if the application must be used in multi tenant.
     */
    public boolean isMultiTenant() {
        return m_isMultiTenant;
    }

    /**
     * Sets the authenticator info read from a configuration file
     *
     * @param file
     *            The file containing authenticator info
     */
    public void setAuthenticator(final File file) {
        try (InputStream input = new FileInputStream(file)) {
            final Properties configuration = new Properties();
            configuration.load(input);
            final String key = configuration.getProperty("oauth10key");
            String secret = configuration.getProperty("oauth10secret");

            // A secret carrying the KMS prefix is decrypted before use; a plain secret passes
            // through unchanged.
            if (secret != null && secret.startsWith(KmsUtil.KMS_PREFIX)) {
                secret = KmsUtil.getInstance().kmsDecrypt(secret);
            }

            createAuthentication(key, secret, null);
        } catch (final IOException e) {
            // A read failure is treated like missing credentials, and the exception is passed
            // along so strict mode can report it as the cause.
            createAuthentication(null, null, e);
        }
    }

    /**
     * @return if strict auth is used
     */
    boolean isStrictAuth() {
        return m_strictAuth;
    }

    /**
     * @return the URI of the log4j configuration file
     */
    URI getLog4jFile() {
        return m_log4jFile;
    }

    private ConfigManager(final ServletContext context) {
        // Must be assigned first, because findConfigDir and checkIsMultiTenant read init
        // parameters through it.
        m_context = context;
        m_configDir = findConfigDir();
        // The result is the file in the config directory, or the bundled classpath resource when
        // the file cannot be copied there.
        m_log4jFile = createFile(new File(m_configDir, LOG4JFILE), "/com/branerix/ln/server/" + LOG4JFILE);
        m_isMultiTenant = checkIsMultiTenant();
        // When not strict we use empty strings as credentials
        m_strictAuth = Boolean.parseBoolean(context.getInitParameter("StrictAuth"));
    }

    private File findConfigDir() {
        File configPath = null;

        final String path = m_context.getInitParameter("ConfigPath");

        // An empty ConfigPath counts as unset and falls through to the default folder.
        if (path != null && !path.isEmpty()) {
            configPath = new File(path);
        }

        if (configPath == null) {
            configPath = new File(getWebAppDir(), "config");
        }

        if (!configPath.exists()) {
            configPath.mkdirs();
        }

        return configPath;
    }

    private File getWebAppDir() {
        final String webappDir = m_context.getRealPath("/");
        return new File(webappDir);
    }

    private URI createFile(final File targetFile, final String resourceName) {
        URI result = targetFile.toURI();
        // An existing file is never overwritten, so local edits to the copy survive restarts.
        if (!targetFile.exists()) {
            try (InputStream input = getClass().getResourceAsStream(resourceName)) {
                Files.copy(input, targetFile.toPath());
            } catch (final IOException e) {
                // When copying fails, log4j is pointed at the packaged resource itself instead of
                // the missing file.
                result = getResourceURI(resourceName);
            }
        }
        return result;
    }

    private URI getResourceURI(final String resourceName) {
        try {
            return getClass().getResource(resourceName).toURI();
        } catch (final URISyntaxException e) {
            // If the resource URL cannot be converted, the resource path string itself becomes the
            // URI.
            return URI.create(resourceName);
        }
    }

    private boolean checkIsMultiTenant() {
        return Boolean.parseBoolean(m_context.getInitParameter("MultiTenant"));
    }

    private void createAuthentication(final String key, final String secret, final Exception exception) {
        if (key == null || key.isEmpty() || secret == null || secret.isEmpty()) {
            if (m_strictAuth) {
                if (exception == null) {
                    LOG.error("Mandatory OAuth 1.0 key and/or secret missing");
                    throw new IllegalStateException("Mandatory OAuth 1.0 key and/or secret missing");
                }
                LOG.error("Exception reading mandatory OAuth 1.0 configuration", exception);
                throw new IllegalStateException("Exception reading mandatory OAuth 1.0 configuration", exception);
            }
            // Non-strict mode still installs an authenticator, using empty strings for both key
            // and secret.
            AuthFilter.setAuthenticator(m_context, m_strictAuth, "", "");
        } else {
            AuthFilter.setAuthenticator(m_context, m_strictAuth, key, secret);
        }
    }

    /**
     * Reads the configuration file to get info about where to sent the metrics to.
     *
     * @param file
     *            The configuration file.
     */
    public void setMetricsUrl(final File file) {
        try (InputStream input = new FileInputStream(file)) {
            final Properties configuration = new Properties();
            configuration.load(input);
            final String metricsUrl = configuration.getProperty("metricsUrl");

            // Each call with a value creates a new Metrics, which starts its own sender thread;
            // without a value the previous instance is kept.
            if (metricsUrl != null && !metricsUrl.isEmpty()) {
                m_metrics = new Metrics(new URL(metricsUrl));
            } else {
                LOG.info("Propery metricsUrl is not present");
            }
        } catch (final IOException e) {
            // A malformed metricsUrl raises MalformedURLException, which is an IOException, so it
            // also lands here and disables metrics.
            LOG.error("Cannot read metricsUrl from " + file, e);
            m_metrics = null;
        }
    }

    /**
     * @return The metrics instance to which measurements must be sent, or null.
     */
    public Metrics getMetrics() {
        return m_metrics;
    }
}
