/*
 * Holds the web application's configuration in one instance kept in the servlet context. The
 * constructor resolves the config directory, makes sure a log4j2.xml exists there and reads the
 * StrictAuth and MultiTenant init parameters. Afterwards the context listener passes
 * configuration.properties to setAuthenticator and setMetricsUrl, which install the OAuth
 * authenticator into AuthFilter and an optional Metrics object. shutdown releases that Metrics
 * object when the application stops.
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

public class ConfigManager {
    private static final String CONFIG_MANAGER = "configManager";
    private static final String LOG4JFILE = "log4j2.xml";

    private static final Logger LOG = LogManager.getLogger(ConfigManager.class);
    
    private final ServletContext m_context;
    
    private final File m_configDir;
    private final URI m_log4jFile;
    private final boolean m_isMultiTenant;
    private final boolean m_strictAuth;
    private Metrics m_metrics; // optional resource
    
    /**
     * Creates the instance on the first call and stores it under the context attribute; later
     * calls, including the one made on context destruction, return that same object.
     */
    public static ConfigManager getConfigManager(ServletContext context) {
        Object configManager = context.getAttribute(CONFIG_MANAGER);
        if (!(configManager instanceof ConfigManager)) {
            configManager = new ConfigManager(context);
            context.setAttribute(CONFIG_MANAGER, configManager);
        }
        return (ConfigManager)configManager;
    }
    
    public void shutdown() {
        if(m_metrics != null) {
        	m_metrics.shutdown();
        }
    }
    
    public File getConfigDir() {
        return m_configDir;
    }
    
    public boolean isMultiTenant() {
        return m_isMultiTenant;
    }     
    
    /**
     * Reads oauth10key and oauth10secret from the file; a secret beginning with KmsUtil.KMS_PREFIX
     * is replaced by the result of kmsDecrypt. A missing or unreadable file, FileNotFoundException
     * included, reaches createAuthentication together with its exception so strict mode can report
     * the cause.
     */
    public void setAuthenticator(File file) {
        try (InputStream input = new FileInputStream(file)) {
            Properties configuration = new Properties();
            configuration.load(input);
            String key = configuration.getProperty("oauth10key");
            String secret = configuration.getProperty("oauth10secret");
            if (secret!=null && secret.startsWith(KmsUtil.KMS_PREFIX)) {
                secret = KmsUtil.getInstance().kmsDecrypt(secret);
            }
            createAuthentication(key, secret, null);
        } catch (IOException ex) {
            createAuthentication(null, null, ex);
        }    	
    }
    
    boolean isStrictAuth() {
        return m_strictAuth;
    }    
    
    URI getLog4jFile() {
        return m_log4jFile;
    }
    
    /**
     * m_configDir must be set first because createFile puts log4j2.xml inside it.
     */
    private ConfigManager(ServletContext context) {
        m_context = context;
        m_configDir = findConfigDir();
        m_log4jFile = createFile(new File(m_configDir, LOG4JFILE), "/com/branerix/ln/server/log4j2.xml");
        m_isMultiTenant = checkIsMultiTenant();
        // parseBoolean yields true only for "true" in any letter case, so an absent parameter
        // means non-strict.
        m_strictAuth = Boolean.parseBoolean(context.getInitParameter("StrictAuth"));
    }
    
    /**
     * Uses the ConfigPath init parameter when it is non-empty, otherwise the config folder under
     * the web application's real path.
     */
    private File findConfigDir() {
        File configPath = null;
        
        String path = m_context.getInitParameter("ConfigPath");
        if (path != null && !path.isEmpty()) {
            // optionaly override default directory
            configPath = new File(path);
        }
        
        if (configPath == null) {
            configPath = new File(getWebAppDir(), "config");
        }
            
        if (!configPath.exists()) {
            // make folder because log file will be created or copied there
            configPath.mkdirs();
        }
        
        return configPath;
    }
    
    private File getWebAppDir() {
        String webappDir = m_context.getRealPath("/");
        return new File(webappDir);
    }    
    
    /**
     * When the target is missing, the bundled resource is copied into it; if that copy throws an
     * IOException, the returned URI points at the bundled resource instead, so log4j still gets a
     * configuration. An existing file is never overwritten, which keeps local edits.
     */
    private URI createFile(File targetFile, String resourceName) {
        URI result = targetFile.toURI();
        
        if (!targetFile.exists()) {
            try (InputStream input = this.getClass().getResourceAsStream(resourceName)){
                Files.copy(input, targetFile.toPath());
            } catch (IOException ex) {
                result = getResourceURI(resourceName);
            }
        }
        return result;
    }
    
    private URI getResourceURI(String resourceName) {
        // the resource could not be copied, refer to the bundled resource directly
        try {
            return this.getClass().getResource(resourceName).toURI();
        } catch (URISyntaxException ex) {
            return URI.create(resourceName);
        }
    }
    
    private boolean checkIsMultiTenant() {
        return Boolean.parseBoolean(m_context.getInitParameter("MultiTenant"));
    }    
    
    /**
     * A real authenticator is installed only when key and secret are both non-empty. Otherwise
     * strict mode throws IllegalStateException, which propagates out of setAuthenticator and the
     * listener's startup. Non-strict mode installs a wrapper with empty key and secret, so the
     * filter still finds one and unsigned requests get through.
     */
    private void createAuthentication(String key, String secret, Exception exception) {
        if (key!=null && !key.isEmpty() && secret!=null && !secret.isEmpty()) {
        	AuthFilter.setAuthenticator(m_context, m_strictAuth, key, secret);
        } else {
            if (m_strictAuth) {
                if (exception==null) {
                    LOG.error("Mandatory OAuth 1.0 key and/or secret missing");
                    throw new IllegalStateException("Mandatory OAuth 1.0 key and/or secret missing");
                } else {
                    LOG.error("Exception reading mandatory OAuth 1.0 configuration", exception);
                    throw new IllegalStateException("Exception reading mandatory OAuth 1.0 configuration", exception);
                }
            } else {
            	AuthFilter.setAuthenticator(m_context, m_strictAuth, "", "");
            }
        }        
    }    
    
    /**
     * A malformed URL raises MalformedURLException, an IOException, so it lands in the catch and
     * m_metrics stays null; shutdown and getMetrics then see null.
     */
    public void setMetricsUrl(File file) {
        try (InputStream input = new FileInputStream(file)) {
            Properties configuration = new Properties();
            configuration.load(input);
            String url = configuration.getProperty("metricsUrl");
            if(url != null && !url.isEmpty()) {
            	//metricsUrl propery exists. Init Metrics class.
            	m_metrics = new Metrics(new URL(url));
            }
            else {
            	LOG.info("Propery metricsUrl is not present");
            }
        } catch (IOException ex) {
        	LOG.error("Cannot read metricsUrl from " + file, ex);
        	m_metrics = null;
        }   	
    }
    
    public Metrics getMetrics() {
    	return m_metrics;
    }
}
