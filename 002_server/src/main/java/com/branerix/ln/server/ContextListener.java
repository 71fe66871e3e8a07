/*
 * Wraps Log4j's web context listener so that logging starts from the log4j2.xml that ConfigManager
 * copies out. On startup it sets that file's URI as the log4jConfiguration parameter, and shutdown
 * is passed straight through.
 */
package com.branerix.ln.server;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.logging.log4j.web.Log4jServletContextListener;

public class ContextListener implements ServletContextListener {
    private Log4jServletContextListener m_listener;
    
    public ContextListener() {
        m_listener = new Log4jServletContextListener();
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        m_listener.contextDestroyed(event);
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {
        ServletContext context = event.getServletContext();
        String loggerPath = ConfigManager.getConfigManager(context).getLog4jFile().toURI().toString();
        // This must come before the delegate call, which reads the parameter when it configures
        // logging.
        context.setInitParameter("log4jConfiguration", loggerPath);
        m_listener.contextInitialized(event);
    }
}
