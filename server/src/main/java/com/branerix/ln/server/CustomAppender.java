/*
 * Log4j appender that keeps separate in-memory event logs per user and tenant, switched on and off
 * at runtime. setUserLogLevel creates or removes a UserEventLog keyed by user and tenant, and
 * schedules its removal four hours later on a shared daemon Timer. append routes each event to the
 * log matching the thread's "user" and "tenant" ThreadContext values. getInputStream exposes a
 * log's content to LogServlet.
 */
package com.branerix.ln.server;

import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

@Plugin(name = "Custom", category = "Core", elementType = "appender", printObject = true)
public class CustomAppender extends AbstractAppender {

    /**
     * Scheduled by getAndSet; when it fires it removes the log for its key, unless a later
     * getAndSet has cancelled it first.
     */
    public class TimerCleanupTask extends TimerTask {
        private final String m_key;
        
        public TimerCleanupTask(String key) {
            m_key = key;
        }
        
        @Override
        public void run() {
            cleanupEventLog(m_key);
        }
    }
    
    private Map<String, UserEventLog> m_eventLogs;
    private Timer m_cleanupTimer;
    /**
     * 4 × 60 × 60 × 1000 = 14,400,000 milliseconds, the delay after the latest level change before
     * a user log is dropped.
     */
    private static final int CLEANUP_DELAY = 4 * 60 * 60 * 1000; // 4 hours

    private CustomAppender(String name, Filter filter, Layout<? extends Serializable> layout, boolean ignoreExceptions, Property[] properties) {
        super(name, filter, layout, ignoreExceptions, properties);
        m_eventLogs = new HashMap<>();
    }

    @Override
    public void append(LogEvent event) {
        // An event is stored only if a log exists under the key built from the thread's user and
        // tenant; otherwise it is discarded.
        String user = ThreadContext.get("user");
        String tenant = ThreadContext.get("tenant");
        
        UserEventLog eventLog = getUserEventLog(user, tenant);
        if (eventLog != null) {
            eventLog.append(event);
        }
    }
    
    public InputStream getInputStream(String user, String tenant) {
        InputStream result = null;
        UserEventLog eventLog = getUserEventLog(user, tenant);
        if (eventLog != null) {
            result = eventLog.getInputStream();
        }
        return result;
    }
    
    /**
     * Level.toLevel falls back to OFF for null or unrecognised names. So "DEBUG" creates or
     * refreshes the log and restarts its four-hour timer, while "OFF", an unknown name or a
     * missing level removes it.
     */
    public void setUserLogLevel(String user, String tenant, String levelStr) {
        String key = getKey(user, tenant);
        Level level = Level.toLevel(levelStr, Level.OFF);
        if (level.equals(Level.OFF)) {
            cleanupEventLog(key);
        } else {
            UserEventLog eventLog = getAndSet(key); // create if needed
            eventLog.setLevel(levelStr);
        }
    }
    
    private synchronized UserEventLog getUserEventLog(String user, String tenant) {
        String key = getKey(user, tenant);
        return m_eventLogs.get(key);
    }
    
    /**
     * The entry is removed under the lock, then cleaned up and its task cancelled outside it. The
     * task is never null here, because getAndSet sets one before returning.
     */
    private void cleanupEventLog(String key) {
        UserEventLog eventLog = getAndRemove(key);
        if (eventLog != null) {
            eventLog.cleanup();
            TimerCleanupTask task = eventLog.getCleanupTask();
            task.cancel();
        }
    }
    
    /**
     * Each call replaces the pending cleanup task, so a log lives until four hours after its last
     * non-OFF level change.
     */
    private synchronized UserEventLog getAndSet(String key) {
        UserEventLog eventLog = m_eventLogs.get(key);
        if (eventLog == null) {
            // create
            eventLog = new UserEventLog(this.getLayout());
            m_eventLogs.put(key,  eventLog);
            LOGGER.debug("CustomAppender created for {}", key);
        } else {
            // cancel current
            eventLog.getCleanupTask().cancel();
        }
        
        TimerCleanupTask task = new TimerCleanupTask(key);
        eventLog.setCleanupTask(task);
        getCleanupTimer().schedule(task, CLEANUP_DELAY);
        
        return eventLog;
    }
    
    private synchronized UserEventLog getAndRemove(String key) {
        return m_eventLogs.remove(key);
    }
    
    /**
     * For example, user "u1" with tenant "t1" gives "u1:t1", user "u1" alone gives "u1", and a
     * null user gives an empty key whatever the tenant is.
     */
    private String getKey(String user, String tenant) {
        String key = "";
        if (user != null) {
            key = user;
            if (tenant != null) {
                key += ":" + tenant;
            }
        }
        return key;
    }
    
    /**
     * The Timer is created on first use as a daemon, so its thread does not keep the JVM alive.
     */
    public synchronized Timer getCleanupTimer() {
        if (m_cleanupTimer == null) {
            m_cleanupTimer = new Timer("cleanupTimer", true);
        }
        return m_cleanupTimer;
    }    
    
    // Factory Method
    @PluginFactory
    public static CustomAppender createAppender(@PluginAttribute("name") String name, @PluginAttribute("ignoreExceptions") boolean ignoreExceptions, @PluginElement("Layout") Layout<?> layout, @PluginElement("Filters") Filter filter) {

        if (name == null) {
            LOGGER.error("No name provided for CustomAppender");
            return null;
        }

        if (layout == null) {
            layout = PatternLayout.createDefaultLayout();
        }

        Property[] properties = new Property[0];

        return new CustomAppender(name, filter, layout, ignoreExceptions, properties);
    }
    
    /**
     * Cancelling the timer discards all pending cleanup tasks; the remaining user logs are only
     * listed by key, and the method always returns true.
     */
    @Override
    public boolean stop(long timeout, TimeUnit timeUnit) {
    	setStopping();
        LOGGER.debug("Shutting down CustomAppender, active logs for {}", m_eventLogs.keySet());
        if (m_cleanupTimer != null) {
            m_cleanupTimer.cancel();
        }
        super.stop(timeout, timeUnit, false);
        setStopped();
        return true;
    }    
    
}
