/*
 * Drives application startup and shutdown. On start it creates the ConfigManager, points log4j at
 * the chosen configuration file, starts log4j and then loads the authenticator and metrics
 * settings. On stop it shuts down metrics before log4j.
 */
package com.branerix.ln.server;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.logging.log4j.web.Log4jServletContextListener;

/**
 * Listener that sets up log4j and the configuration on start and shuts them down on destroy
 */
public class ContextListener implements ServletContextListener {
    private Log4jServletContextListener m_listener;
    
    public ContextListener() {
        m_listener = new Log4jServletContextListener();
    }
    
    @Override
    public void contextDestroyed(ServletContextEvent event) {
        ConfigManager configManager = ConfigManager.getConfigManager(event.getServletContext());
        // Metrics is shut down while log4j is still running, before the log4j listener stops it.
        configManager.shutdown();
    	m_listener.contextDestroyed(event);
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {
        ServletContext context = event.getServletContext();
        
        ConfigManager configManager = ConfigManager.getConfigManager(context);
        String loggerPath = configManager.getLog4jFile().toString();
        // This must happen before the log4j listener starts, because that listener reads the
        // log4jConfiguration parameter to find its configuration.
        context.setInitParameter("log4jConfiguration", loggerPath);
        
    	m_listener.contextInitialized(event);
        
    	// the properties are read after log4j has been initialized
        File props = new File(configManager.getConfigDir(), "configuration.properties");
        configManager.setAuthenticator(props);
        configManager.setMetricsUrl(props);
    }
}
