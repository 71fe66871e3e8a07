/*
 * Sets up the web application when the servlet context starts. It obtains the ConfigManager,
 * points Log4j at the resolved configuration file and starts Log4j's own context listener. It then
 * loads authentication and metrics settings from configuration.properties in the config directory.
 * Shutdown is delegated to the Log4j listener.
 */
package com.branerix.ln.server;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.logging.log4j.web.Log4jServletContextListener;

/**
 * The context listener which initializes the context.
 *
 */
public class ContextListener implements ServletContextListener {

    private Log4jServletContextListener m_listener = new Log4jServletContextListener();

    @Override
    public void contextDestroyed(final ServletContextEvent event) {
        m_listener.contextDestroyed(event);
    }

    @Override
    public void contextInitialized(final ServletContextEvent event) {
        final ServletContext context = event.getServletContext();
        final ConfigManager configManager = ConfigManager.getConfigManager(context);
        final String loggerPath = configManager.getLog4jFile().toString();
        // Set before the Log4j listener initializes, so that Log4j reads this file instead of
        // using its default lookup.
        context.setInitParameter("log4jConfiguration", loggerPath);
        m_listener.contextInitialized(event);
        final File props = new File(configManager.getConfigDir(), "configuration.properties");
        // Under strict auth with missing credentials this throws IllegalStateException, which
        // leaves contextInitialized before the metrics setup.
        configManager.setAuthenticator(props);
        configManager.setMetricsUrl(props);
    }

}
