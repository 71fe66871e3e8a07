/*
 * Keeps local copies of files fetched over HTTP from a file service, in a fileCache folder under
 * the system temp directory. A thread first calls getInstance with a pipe-separated settings
 * string, which stores the service URL, user dir, shared storage dir and config path in thread
 * locals of the one shared instance. getLocalFileName then maps a shared-storage path to a cache
 * file and downloads it through storeFile if it is absent. Per-key busy marks make downloads and
 * deletes of the same key run one at a time across threads. A daemon timer deletes each stored
 * file after an expiry chosen by its extension, unless the file was used again and the service
 * still answers 304.
 */
package com.calravio.bml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Cache files locally. <br/>
 * <br/>
 * There is one shared instance; the file service settings are kept in thread locals. It uses an
 * in-memory cache of which files are downloading and a disk cache for the actual files.
 * It will use the file name to lock so many threads with the same file argument won't put
 * the same file in the cache.
 */
public class FileCache {
	
	/**
	 * Per-thread settings written by getInstance(String) and removed by ready; on a thread that
	 * never set them they read as null.
	 */
	private ThreadLocal<String> m_fileService = new ThreadLocal<String>();
	private ThreadLocal<String> m_sharedStorageDir = new ThreadLocal<String>();
	private ThreadLocal<String> m_userDir = new ThreadLocal<String>();
	private ThreadLocal<String> m_configPath = new ThreadLocal<String>();
	/**
	 * Maps a cache key to the thread holding it; only the presence of the key is checked, so the
	 * stored thread is informational.
	 */
	private HashMap<String, Thread> m_busyFiles = new HashMap<String, Thread>();
	
	private static FileCache s_fileCache;
	
	/**
	 * Durations in milliseconds.
	 */
	private static long MINUTE = 1000 * 60;
	private static long HOUR = 60 * MINUTE;
	private static long DAY = 24 * HOUR;
	private static long WEEK = 7 * DAY;
	
	/**
	 * Extension to expiry in milliseconds; static, so every caller shares it, and filled by
	 * resetExpiries when the class loads.
	 */
	private static HashMap<String, Long> s_expiries = new HashMap<String, Long>();
	static {
		resetExpiries();
	}
	/**
	 * A daemon timer, so pending deletes do not keep the JVM alive; one timer thread runs every
	 * scheduled delete.
	 */
	private Timer m_deleteTimer = new Timer(true);
	/**
	 * Keys requested again since their last timer check; isTouched consumes the mark.
	 */
	private HashSet<String> m_touched = new HashSet<String>();
	
	private PrintStream m_out;
	private Object m_consumer; // oauth.signpost.basic.DefaultOAuthConsumer

	private static final String DIRECTORY_FILE = "html.directory";

	public static synchronized FileCache getInstance(String fileService) {
		if(fileService == null)
			fileService = "";
		
		String[] s_params = fileService.split("\\|");
		String userDir = "", sharedDir = "c:/storage/shared/", configPath = null;
		if(s_params.length >= 4) {
			fileService = s_params[0];
			userDir = s_params[1];
			sharedDir = s_params[2];
			configPath = s_params[3];
		}
		if(s_fileCache == null)
			s_fileCache = new FileCache();
		s_fileCache.m_sharedStorageDir.set(getFileName(sharedDir, true));
		s_fileCache.m_userDir.set(getFileName(userDir, true));
		s_fileCache.m_fileService.set(fileService);
		s_fileCache.m_configPath.set(configPath);
		return s_fileCache;
	}
	
	/**
	 * Leaves the thread-local settings as this thread last set them.
	 */
	public static synchronized FileCache getInstance(){
		if(s_fileCache == null){
			s_fileCache = new FileCache();
		}
		
		return s_fileCache;
	}
	
	/**
	 * Clears this thread's settings so a pooled thread does not carry them into its next task.
	 */
	public void ready(){
		if (s_fileCache != null){
			s_fileCache.m_sharedStorageDir.remove();
			s_fileCache.m_userDir.remove();
			s_fileCache.m_fileService.remove();
			s_fileCache.m_configPath.remove();
		}
	}
	
	/**
	 * Sweeps out expired files already on disk when the instance is first created.
	 */
	private FileCache() {
		clearExpiredCache();
	}

	private synchronized boolean isBusy(String name) {
		return m_busyFiles.containsKey(name);
	}

	private synchronized void setBusy(String name, boolean busy) {
		if (!busy) {
			m_busyFiles.remove(name);
		} else {
			m_busyFiles.put(name, Thread.currentThread());
		}
	}

	private synchronized void touched(String name) {
		m_touched.add(name);
	}

	private synchronized boolean isTouched(String name) {
		if (m_touched.contains(name)) {
			m_touched.remove(name);
			return true;
		}
		return false;
	}
	
	/**
	 * Check and set happen under the instance monitor, so only one thread can win a key.
	 */
	private synchronized boolean getLock(String name) {
		if(!isBusy(name)) {
			setBusy(name, true);
			return true;
		}
		return false;
	}
	
	/**
	 * Polls every 50 ms with no timeout and does not give up on interrupt: it restores the flag
	 * and keeps polling. It must not be called for a key the same thread already holds, or it
	 * waits forever.
	 */
	private void waitAndLock(String name) {
		while(!getLock(name)) {
			try {
				Thread.sleep(50);
			} catch(InterruptedException e2) {
				Thread.currentThread().interrupt();
			}
		}
	}
	
	/**
	 * Deletes the file under its key lock (its path in the cache), then removes its parent if that
	 * became empty. This walks upward and stops at the cache directory itself.
	 */
	private void delete(File file) {
		// The key is the path relative to the cache dir with forward slashes, e.g.
		// <tmp>/fileCache/u1/a.png gives "u1/a.png"; the file must lie inside the cache dir.
		String fileKey = file.getAbsolutePath().substring(getCacheDir().getAbsolutePath().length() + 1).replace('\\', '/');
		
		File parent = file.getParentFile();
		// Drops any pending touch mark for this key.
		isTouched(fileKey);
		waitAndLock(fileKey);
		try {
			log("Delete " + file.getName());
			if(!file.delete()) {
				log("Could not delete " + file.getName());
			}
		} finally {
			setBusy(fileKey, false);
		}
		// Recursing on the emptied parent deletes it and then checks the grandparent, stopping at
		// the cache dir.
		if(parent != null && !parent.equals(getCacheDir())) {
			if(parent.list() != null && parent.list().length == 0) {
				delete(file.getParentFile());
			}
		}
	}
	
	/**
	 * Strips the shared storage prefix and lowercases, e.g. "c:/storage/shared/u1/A.PNG" gives
	 * "u1/a.png"; names that differ only in case share one key and one cache file.
	 */
	private String getKey(String realFileName) {
		return realFileName.replaceFirst(m_sharedStorageDir.get(), "").toLowerCase().replace("\\\\", "/");
	}

	public File getCacheDir() {
		File fileCacheDir = new File(System.getProperty("java.io.tmpdir"));
		File cacheDir = new File(fileCacheDir, "fileCache");
		mkdirs(cacheDir);
		
		return cacheDir;
	}

	/**
	 * Synchronized so two threads creating the same directory do not make mkdirs report a false
	 * failure.
	 */
	private synchronized void mkdirs(File dir) {
		if(dir.exists())
			return;
		
		if(!dir.mkdirs()) {
			throw new RuntimeException("Cannot create directory: " + dir.getAbsolutePath());
		}
	}

	public void clearCache() {
		clearCache(getCacheDir());
	}
	
	/**
	 * Children go first, so each directory is already empty when it is deleted.
	 */
	private void clearCache(File dir) {
		File[] files = dir.listFiles(); 
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				clearCache(files[i]);
				delete(files[i]);
			} else {
				delete(files[i]);
			}
		}
	}
	

	public void clearExpiredCache() {
		clearExpiredCache(getCacheDir());
	}

	/**
	 * Depth first, so a directory's own expiry, taken from the "directory" entry and its
	 * last-modified time, is checked after its expired children are removed.
	 */
	public void clearExpiredCache(File dir){
		if (dir == null) {
			return;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			if (files[i] != null) {
				if (files[i].isDirectory()) {
					clearExpiredCache(files[i]);
					if (isExpired(files[i])) {
						delete(files[i]);
					}
				} else {
					if (isExpired(files[i])) {
						delete(files[i]);
					}
				}
			}
		}
	}

	/**
	 * The name is normalized but not prefixed with the shared or user dir, so it must be given as
	 * the full shared-storage path to match the key that a download holds.
	 */
	public boolean isDownloading(String fileName) {
		return isBusy(getKey(getFileName(fileName, false)));
	}

	public File getLocalFile(String fileName) throws IOException{
		return new File(getLocalFileName(fileName));
	}
	
	/**
	 * Example: shared "c:/storage/shared/", user "u1/", name "docs/A.bml" is relative (it has no
	 * leading "/" and no ":" at index 1), so it becomes "c:/storage/shared/u1/docs/A.bml", key
	 * "u1/docs/a.bml", cache file <tmp>/fileCache/u1/docs/a.bml. Without a file service the name
	 * comes back unchanged; paths outside shared storage come back normalized and are not
	 * downloaded.
	 */
	public String getLocalFileName(String fileName) throws IOException {
		if(m_fileService.get() == null || m_fileService.get().isEmpty()) {
			return fileName;
		}
		fileName = getFileName(fileName, false);
		if (!fileName.startsWith("/") && !fileName.startsWith(":", 1)) {
			fileName = m_sharedStorageDir.get() + m_userDir.get() + fileName;
		}
		if (!isSharedStorage(fileName))
			return fileName;

		String key = getKey(fileName);
		File cache = new File(getCacheDir(), key);
		storeFile(key, fileName, cache.getAbsolutePath());
		return cache.getAbsolutePath();
	}

	/**
	 * Turns backslashes into slashes and folds "//" into "/"; dir forces a trailing slash and !dir
	 * strips one, e.g. "a\b\" with dir false gives "a/b".
	 */
	private static String getFileName(String fileName, boolean dir){
		fileName = fileName.replaceAll("\\\\", "/").replace("//", "/");
		if (dir && !fileName.endsWith("/")){
			fileName += "/";
		}
		if (!dir && fileName.endsWith("/")){
			fileName = fileName.substring(0, fileName.length() - 1);
		}
		return fileName;
	}

	private boolean isSharedStorage(String fileName) {
		return fileName.startsWith(m_sharedStorageDir.get());
	}

	/**
	 * Sends a conditional GET with If-Modified-Since set to the cache file's time; only 304 counts
	 * as current, and any exception or non-HTTP connection yields false, which makes the timer
	 * delete the file.
	 */
	private boolean isUpToDate(String key, String realFileName, File cache,
			String sharedStorageDir, String fileService) {
		try {
			if(cache.isDirectory())
				return false;
			
			if(!cache.exists())
				return false;
			
			String relativeName = realFileName.replace(sharedStorageDir, "");
			String url = fileService + relativeName;
			URL uri = new URL(url);
			URLConnection connection;
			connection = uri.openConnection();
			connection.setIfModifiedSince(cache.lastModified());
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			if(!(connection instanceof HttpURLConnection)) 
				return false;
			
			HttpURLConnection httpConnection = (HttpURLConnection) connection;
			httpConnection.setRequestMethod("GET");
			sign(httpConnection);
			int responseCode = httpConnection.getResponseCode();
			if(responseCode != 304) {
				return false;
			}
			return true;
		} catch (Exception e) {
			// File service probably unavailable; treat the file as not up-to-date.
			return false;
		}
	}

	/**
	 * Holds the key lock for the whole download, so a second thread waits, then finds the file
	 * present and only marks it touched.
	 */
	private void storeFile(String key, String realFileName, String cacheFileName)
			throws IOException {		
		// Canonical paths stop keys containing ".." from writing outside the cache dir.
		if(!isInCacheDir(new File(cacheFileName))) {
			throw new IOException("Cannot store the file " + realFileName + " outside the file cache");
		}
		String fileKey = key;
		waitAndLock(fileKey);
		
		FileOutputStream out = null;
		boolean writeFile = true;
		boolean isDirectory = false;
		String url = null;
		try {
			File cache = new File(cacheFileName);
			if(cache.exists()) {
				// Touch the cache file because it has recently been used
				// in this thread.
				touched(key);
				return;
			}
			
			mkdirs(cache.getParentFile());
			
			String relativeName = realFileName.replace(m_sharedStorageDir.get(), "");
			url = m_fileService.get() + relativeName;
			URL uri = new URL(url);
			URLConnection connection;
			connection = uri.openConnection();
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			if(connection instanceof HttpURLConnection) 
			{
				HttpURLConnection httpConnection = (HttpURLConnection) connection;
				httpConnection.setRequestMethod("GET");
				sign(httpConnection);
				int responseCode = httpConnection.getResponseCode();
				// Supposing that an URL that ends with a slash is a directory listing. 
				if(httpConnection.getURL().toString().endsWith("/")) {
					// It is a directory listing; create a directory.
					mkdirs(cache);
					// A listing is saved as DIRECTORY_FILE inside a directory named for the key,
					// and key, name and path all get that suffix so the timer and fillCache act on
					// the listing file; the response code is not checked in this branch.
					isDirectory = true;
					
					key += "/" + DIRECTORY_FILE;
					realFileName += "/" + DIRECTORY_FILE;
					cacheFileName += "/" + DIRECTORY_FILE;
					cache = new File(cacheFileName);
				}
				else if(responseCode != 200) {
					writeFile = false;
					throw new IOException("Cannot get the file from the file service, http error " + responseCode);
				}
			}
			if(writeFile) {
				// The input stream closes through try-with-resources; the output is closed
				// explicitly just after.
				try (InputStream in = connection.getInputStream()) {
					out = new FileOutputStream(new File(cacheFileName));
					final byte[] buffer = new byte[1024];
					int size;
					while ((size = in.read(buffer)) > 0) {
						out.write(buffer, 0, size);
					}
				}
				out.flush();
				out.close();
				out = null;
				log("File put in cache " + cache.getName());
				
				// The settings are passed in because the timer thread cannot see this thread's
				// thread locals.
				scheduleDelete(key, realFileName, cache, m_sharedStorageDir.get(), m_fileService.get());
				
				if(isDirectory) {
					// Put all sub files into the cache.
					fillCache(key, realFileName, cacheFileName);
				}
			}
		} catch (Exception e) {
			// The partial file is removed, because a leftover file would pass the exists check and
			// be served as complete.
			if(out != null) {
				out.flush();
				out.close();
				out = null;
			}
			new File(cacheFileName).delete();
			throw new IOException("Cannot store the file " + realFileName + " in the file cache with url " + url, e);
		} finally {
			setBusy(fileKey, false);
		}
	}
	
	/**
	 * The separator check makes base /tmp/fileCache reject /tmp/fileCacheX/a.
	 */
	private boolean isInCacheDir(File file) throws IOException {
		String base = getCacheDir().getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.equals(base) || path.startsWith(base + File.separator);
	}

	/**
	 * Cutting DIRECTORY_FILE off each argument leaves the directory prefix with its slash, e.g.
	 * "u1/docs/html.directory" gives "u1/docs/". Each href not ending in "/" is stored by its last
	 * path segment; those keys differ from the one the caller holds, so there is no self-wait.
	 */
	private void fillCache(String key, String realFileName, String cacheFileName) throws IOException {
		String dirKey = key.substring(0, key.length() - DIRECTORY_FILE.length());
		String dirRealFileName = realFileName.substring(0, realFileName.length() - DIRECTORY_FILE.length());
		String dirCacheFileName = cacheFileName.substring(0, cacheFileName.length() - DIRECTORY_FILE.length());
		InputStream in = new FileInputStream(cacheFileName);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[1024];
			int size;
			while((size = in.read(buffer)) > 0) {
				out.write(buffer, 0, size);
			}
			String listing = out.toString();
			// Each pass drops text up to and including the href marker, so the loop advances even
			// after continue.
			while(listing.indexOf("href=\"") != -1) {
				int start = listing.indexOf("href=\"");
				listing = listing.substring(start + "href=\"".length());
				String href = listing.substring(0, listing.indexOf('"'));
				if(href.endsWith("/"))
					continue;
				
				int slash = href.lastIndexOf('/');
				String fileName = href.substring(slash + 1);
				storeFile(dirKey + fileName, dirRealFileName + fileName, dirCacheFileName + fileName);
			}
		} finally {
			in.close();			
		}
	}

	/**
	 * Sets the file's time to now so that isExpired, run at startup, measures age from this point,
	 * then arms one task after the extension's expiry.
	 */
	private void scheduleDelete(final String key, 
			final String realFileName, 
			final File cache, 
			final String sharedStorageDir, 
			final String fileService) {
		
		log("Schedule delete " + cache.getName());
		cache.setLastModified(new Date().getTime());
		long expiry = getExpiry(cache);

		m_deleteTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Untouched since the last check means unused, so the file is deleted; touched and
				// unchanged reschedules, which resets its time; touched but changed or unreachable
				// deletes, so the next request downloads it again.
				if(!isTouched(key)) {
					log("File is expired and not touched " + cache.getName());
					delete(cache);
					return;
				}
				// if on shared storage we must check for modifications on FileService.
				if(isUpToDate(key, realFileName, cache, sharedStorageDir, fileService)) {
					log("File is touched and still up-to-date " + cache.getName());
					// Not deleted and still busy; schedule delete again
					scheduleDelete(key, realFileName, cache, sharedStorageDir, fileService);
					return;
				}
				log("File is touched and modified " + cache.getName());
				// The file service says that the file is modified and it is busy
				// so it's better to delete it.
				delete(cache);
			}
		}, expiry);			
	}

	/**
	 * A missing file counts as expired; e.g. a png modified 25 hours ago with a DAY expiry is
	 * expired.
	 */
	private boolean isExpired(File f) {
		if(f.exists()) {
			long expiry = getExpiry(f);
			if((new Date().getTime() - f.lastModified()) < expiry)
				return false;
		}
		return true;
	}

	/**
	 * Uses the text after the last dot, or "directory" for directories; an unknown or zero entry
	 * falls back to "default", e.g. "a.tar.gz" looks up "gz" and gets DAY.
	 */
	private long getExpiry(File f) {
		String ext = "";
		String name = f.getName();
		int l = name.lastIndexOf(".");
		if(l != -1)
			ext = name.substring(l+1);
		
		if(f.isDirectory()){
			ext = "directory";
		}
		
		Long expiry = s_expiries.get(ext); 
		if(expiry == null || expiry == 0)
			expiry = s_expiries.get("default");
		return expiry;
	}
	
	private void log(String msg) {
		if(m_out != null)
			m_out.println(msg);
	}

	/**
	 * The consumer is built once, lazily, from the first caller's config and then shared by all
	 * threads. If the signpost class is absent, Class.forName throws: isUpToDate turns that into
	 * false, storeFile into an IOException.
	 */
	private void sign(HttpURLConnection connection)throws Exception {
		Class<?> defaultOAuthConsumer = Class.forName("oauth.signpost.basic.DefaultOAuthConsumer");
		if(m_consumer == null) {
			Constructor<?> constructor = defaultOAuthConsumer.getConstructor(String.class, String.class);
			try {
				Properties config = getFileCacheProperties();
				String key = config.getProperty("key");
				String secret = config.getProperty("secret");
				// A secret starting with this marker is replaced by the result of KmsUtil's
				// kmsDecrypt.
				if(secret != null && secret.startsWith("$1AWSKMS$"))
					secret = KmsUtil.getInstance().kmsDecrypt(secret);
				m_consumer = constructor.newInstance(key, secret);
			} catch(Exception ex) {
				// Any failure reading the config builds the consumer from fixed literal values
				// instead.
				m_consumer = constructor.newInstance("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
			}
		}
		Method signMethod = defaultOAuthConsumer.getMethod("sign", Object.class);
		signMethod.invoke(m_consumer, connection);
	}
	
	/**
	 * Reads fileCache.properties from this thread's config path and throws when no path is set.
	 */
	private Properties getFileCacheProperties() throws Exception {
		if(m_configPath.get() == null || m_configPath.get().trim().isEmpty())
			throw new IOException("No ConfigPath given");
		
		return getPropertiesForFile(new File(m_configPath.get(), "fileCache.properties"));
	}

	private static Properties getPropertiesForFile(File file) throws Exception {
		try (FileInputStream fis = new FileInputStream(file)) {
			Properties prop = new Properties();
			prop.load(fis);
			return prop;
		}
	}
	
	/**
	 * Affects all threads; ext has no dot and is case-sensitive, and a zero time falls back to the
	 * default.
	 */
	public static void setExpiry(String ext, long time) {
		s_expiries.put(ext, time);
	}
	
	/**
	 * Clears any custom entries before reloading the built-in ones.
	 */
	public static void resetExpiries() {
		s_expiries.clear();
		s_expiries.put("otf", WEEK);
		s_expiries.put("ttf", WEEK);
		
		s_expiries.put("png", DAY);
		s_expiries.put("jpg", DAY);
		
		s_expiries.put("bml", HOUR);
		s_expiries.put("xml", HOUR);
		
		s_expiries.put("properties", MINUTE);
		s_expiries.put("directory", WEEK);

		s_expiries.put("default", DAY);
	}

	/**
	 * A null stream turns logging off.
	 */
	public void setPrintStream(PrintStream out) {
		this.m_out = out;
	}
}
