/*
 * Collects log events into a temporary file that can be read back as a stream and later deleted.
 * append formats events with the given layout and writes those at or above the configured level.
 * getInputStream reads from the file's start. cleanup closes and deletes the file, after which
 * appends are skipped and reads return an empty stream. The write in append, reading and cleanup
 * all synchronize on the instance.
 */
package com.branerix.ln.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;

public class UserEventLog {

    /**
     * Starts at OFF, so ordinary events are filtered out until setLevel is called.
     */
    private transient Level m_level = Level.OFF;
    private final Layout<? extends Serializable> m_layout;
    private CustomAppender.TimerCleanupTask m_cleanupTask;
    private File m_file;
    private OutputStream m_outStream;

    public UserEventLog(Layout<? extends Serializable> layout) {
        m_layout = layout;
        try {
            // If creating the file fails, both fields stay null; append then writes nothing and
            // getInputStream returns an empty stream.
            m_file = File.createTempFile("javaws-",".log");
            m_outStream = new FileOutputStream(m_file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void append(LogEvent event) {
        Level level = event.getLevel();
        if (level.isMoreSpecificThan(m_level)) {
            byte[] bytes = m_layout.toByteArray(event);
            try {
                synchronized (this) {
                    if (m_outStream != null)
                        m_outStream.write(bytes);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setLevel(String level) {
        // An unrecognized level name falls back to ERROR.
        m_level = Level.toLevel(level, Level.ERROR);
    }

    public synchronized InputStream getInputStream() {
        if (m_file != null) {
            try {
                // Each call opens a new stream at the start of the file, which the caller must
                // close.
                return new FileInputStream(m_file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return new InputStream() {
            @Override
            public int read() {
                return -1;
            }
        };
    }

    public synchronized void cleanup() {
        if (m_outStream != null) {
            try {
                m_outStream.close();
                m_outStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (m_file != null) {
            m_file.delete();
            m_file = null;
        }
    }
    public void setCleanupTask(CustomAppender.TimerCleanupTask task) {
        m_cleanupTask = task;
    }

    public CustomAppender.TimerCleanupTask getCleanupTask() {
        return m_cleanupTask;
    }
}
