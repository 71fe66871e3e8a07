package com.calravio.bml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Copies files under the shared-storage prefix into a "fileCache" temp directory and removes them
 * after a period without use. Per-key locks in m_busyFiles stop two threads from writing or
 * deleting the same cached file at once.
 */
public class FileCache
{
	private String m_fileService;
	private HashMap<String, Thread> m_busyFiles = new HashMap<String, Thread>();
	private static FileCache s_fileCache;
	/**
	 * Daemon timer, so pending deletions do not keep the JVM running.
	 */
	private Timer m_timer = new Timer(true);
	private long m_deleteTime = DAY;
	private String m_sharedStorageDir = "c:\\storage\\infor\\";

	/**
	 * 1000*60*60*24 = 86,400,000 ms.
	 */
	private static final long DAY = 1000*60*60*24;

	/**
	 * Create on instance.
	 *
	 * @param fileService the file-service
	 * @return the instance
	 */
	public static synchronized FileCache getInstance(String fileService)
	{
		if (fileService == null)
			fileService = "";

		if (s_fileCache == null)
			s_fileCache = new FileCache(fileService);

		// A different file service replaces the singleton. The old instance's busy locks are not
		// shared with the new one.
		if (!s_fileCache.m_fileService.equals(fileService))
			s_fileCache = new FileCache(fileService);

		return s_fileCache;
	}

	/**
	 * Create on instance.
	 *
	 * @return the instance
	 */
	public static synchronized FileCache getInstance()
	{
		// Returns whatever instance exists, whatever its file service. A new one with an empty
		// service is made only when none exists.
		if (s_fileCache == null)
			s_fileCache = new FileCache(null);

		return s_fileCache;
	}

	/**
	 * Private constructor.
	 *
	 * @param fileService the file-service
	 */
	private FileCache(String fileService)
	{
		if (fileService == null)
			fileService = "";

		m_fileService = fileService;
	}

	/**
	 * Returns whether or not specified the filename is busy loading/downloading.
	 *
	 * @param key the key to the downloading file
	 * @return it's busy
	 */
	private synchronized boolean isBusy(String key)
	{
		return m_busyFiles.containsKey(key);
	}

	/**
	 * Mark the file as busy.
	 *
	 * @param key the key to the downloading file
	 * @param busy whether or not busy
	 */
	private synchronized void setBusy(String key, boolean busy)
	{
		if (!busy)
			m_busyFiles.remove(key);
		else
			m_busyFiles.put(key, Thread.currentThread());
	}

	/**
	 * Returns false if busy, otherwise lock the file.
	 *
	 * @param key the key to the downloading file
	 * @return whether or not you got a lock
	 */
	private synchronized boolean getLock(String key)
	{
		if (isBusy(key))
			return false;

		setBusy(key, true);

		return true;
	}

	/**
	 * Wait until lock.
	 *
	 * @param key the key to the downloading file
	 */
	private void waitAndLock(String key)
	{
		// Polls every 50 ms and ignores interrupts. The lock is not reentrant, so the calling
		// thread must not already hold this key.
		while (!getLock(key))
		{
			try { Thread.sleep(50); } catch (InterruptedException e) { }
		}
	}

	/**
	 * Deletes a file.
	 *
	 * @param key the key to the file to delete
	 * @param file the file to delete
	 * @return whether or not the file was deleted
     */
	private boolean delete(String key, File file)
	{
		waitAndLock(key);

		try
		{
			boolean delete = file.delete();

			if (!delete)
				System.out.println("Could not delete: " + file.getAbsolutePath());
			return delete;
		}
		finally
		{
			setBusy(key, false);
		}
	}

	/**
	 * Returns the shortened key that can be used in the filesystem.
	 *
	 * @param source the original server source filename
	 * @return the key
	 */
	private String getKey(String source)
	{
		// Example: "C:\storage\infor\a.pdf" becomes "c##storage#infor#a.pdf". Paths that differ
		// only in case or separator share one key.
		String key = source.toLowerCase().replaceAll("/", "#").replaceAll("\\\\", "#").replaceAll(":", "#");

		// Keeps the last 255 characters, so the file-name end of the path survives.
		if (key.length() > 255)
			key = key.substring(key.length() - 255);

		// Removes only one trailing '#'.
		if (key.endsWith("#"))
			key = key.substring(0, key.length()-1);

		return key;
	}

	/**
	 * Returns the cache directory. If it doesn't exists then it will be created.
	 *
	 * @return the cache directory
	 */
	private File getCacheDir()
	{
		File dir = new File(System.getProperty("java.io.tmpdir"));
		File fileCache = new File(dir, "fileCache");
		fileCache.mkdirs();
		return fileCache;
	}

	/**
	 * Remove all the files from the cache.
	 */
	public void clearCache()
	{
		File dir = getCacheDir();
		File files[] = dir.listFiles();
		for (int i = 0; i < files.length; i++)
			delete(files[i].getName(), files[i]);
	}

	/**
	 * Returns whether or not the specified file is downloading.
	 *
	 * @return downloading
	 */
	public boolean isDownloading(String source)
	{
		return isBusy(getKey(source));
	}

	/**
	 * Returns the local file by downloading it locally.
	 *
	 * @param source the server source filename
	 * @return the downloaded file
	 */
	public File getLocalFile(String source) throws IOException
	{
		return new File(getLocalFileName(source));
	}

	/**
	 * Returns the local file name downloaded locally.
	 *
	 * @param source the server source filename
	 * @return the filename of the downloaded file
	 */
	public String getLocalFileName(String source) throws IOException
	{
		// With no file service, nothing is cached and the source path is returned unchanged.
		if (m_fileService == null || m_fileService.isEmpty())
			return source;

		if (!isSharedStorage(source))
			return source;

		if (m_fileService.startsWith("file://") && new File(source).isDirectory())
			return source;

		String key = getKey(source);

		File localFile = new File(getCacheDir(), key);

		// Blocks while another thread stores or deletes the same key.
		storeFile(key, source, localFile.getAbsolutePath());

		return localFile.getAbsolutePath();
	}

	/**
	 * Does source start with the local file location indicated by <code>m_sharedStorageDir</code>.
	 *
	 * @param source the server source filename
	 * @return whether or not it is in shared storage
	 */
	private boolean isSharedStorage(String source)
	{
		// Both sides are lowercase. The default prefix is already lowercase, and
		// setSharedStorageDir lowercases its input.
		return new File(source).getPath().toLowerCase().startsWith(m_sharedStorageDir);
	}

	/**
	 * Set the directory that represents the path to shared storage. If a file starts with this prefix, then
	 * it will be copied locally to use it.
	 *
	 * @param dir the local file location to shared storage
	 */
	public void setSharedStorageDir(String dir)
	{
		m_sharedStorageDir = new File(dir).getPath().toLowerCase();
	}

	/**
	 * Sets how long to wait before deleting the local file. By default, the file is removed
	 * after a day.
	 *
	 * @param time the time in milliseconds after which to remove a file that has not been used
	 */
	public void setDeleteTime(long time)
	{
		m_deleteTime = time;
	}

	/**
	 * Make sure to store the server file locally. If it gets file using the file service.
	 *
	 * @param key the key to the downloading file (short name)
	 * @param source the download source
	 * @param localFileName the local filename
	 * @throws IOException if there is a problem
	 */
	private void storeFile(final String key, final String source, final String localFileName) throws IOException
	{
		waitAndLock(key);

		File local = new File(localFileName);

		// An existing file is taken as complete. Touching it postpones deletion by the timer.
		if (local.exists())
		{
			// refresh the last modified time so we don't get deleted
			try { local.setLastModified(new Date().getTime()); } catch (Exception e) { }
			// This return is outside the try, so the lock must be released here.
			setBusy(key, false);
			return;
		}

		FileOutputStream out = null;
		InputStream in = null;

		try
		{
			int b;
			byte[] bytes = new byte[1024];
			boolean remote = true;

			if (m_fileService.startsWith("file://"))
			{
				File file = new File(source);

				// A directory is not copied, but the deletion timer is still scheduled.
				if (file.isDirectory())
					remote = false;

				if (remote)
					in = new FileInputStream(file);
			}
			else
			{
				// call our file service with the path to the file on our server, here the file system.

				if (remote)
				{
					String path = m_fileService + "?file=" + URLEncoder.encode(source, "UTF-8");

					URL url = new URL(path);

					URLConnection conn = url.openConnection();
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					if (conn instanceof HttpURLConnection)
						((HttpURLConnection) conn).setRequestMethod("GET");
					in = conn.getInputStream();

					if (conn instanceof HttpURLConnection)
					{
						HttpURLConnection http = (HttpURLConnection) conn;
						// Catches non-OK statuses that getInputStream did not already throw on.
						int responseCode = http.getResponseCode();
						if (responseCode != HttpURLConnection.HTTP_OK)
							throw new IOException("Cannot get the file from the file service, http error " + responseCode);
					}
				}
			}

			if (remote)
			{
				out = new FileOutputStream(new File(localFileName));

				// copy to the local disk

				while ((b = in.read(bytes)) > 0)
					out.write(bytes, 0, b);

				in.close();
				out.flush();
				out.close();
			}
			else
			{
				if (in != null)
					in.close();
			}

			// Runs after m_deleteTime and deletes the file only if it has not been touched in that
			// time. A touched file, or one that could not be deleted, is checked again after
			// another m_deleteTime, by a new task as a task runs only once.
			m_timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					long now = new Date().getTime();
					File file = new File(localFileName);
					if (file.exists() && (file.lastModified() > now - m_deleteTime || !delete(key, file)))
					{
						final TimerTask check = this;
						m_timer.schedule(new TimerTask()
						{
							@Override
							public void run()
							{
								check.run();
							}
						}, m_deleteTime);
					}
				}
			}, m_deleteTime);
		}
		catch (Exception e)
		{
			// if a problem, cleanup

			if (in != null)
				in.close();
			if (out != null)
			{
				// The partial file is removed so that a later call does not take it as a complete
				// copy through the exists check.
				out.flush();
				out.close();
			}

			File file = new File(localFileName);

			file.delete();

			throw new IOException("Cannot store the file locally", e);
		}
		finally
		{
			// Releases the lock on both success and failure.
			setBusy(key, false);
		}
	}
}
