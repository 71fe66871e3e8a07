/*
 * Forwards encrypt, decrypt and init calls by reflection to a utility class that is looked up by
 * name once, in the private constructor of a lazily created single instance. When that class
 * cannot be loaded or a call fails, the methods log and return an empty string or do nothing.
 * Encrypted values carry KMS_PREFIX, which kmsDecrypt requires and strips before forwarding. A
 * one-entry cache keeps the last successful decryption.
 */
package com.calravio.bml;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KmsUtil {

	// this class shouldn't fail even if the "Util.java" is missing
	// it is only used if it exists and can be loaded at run time

	public static final String KMS_PREFIX = "$1AWSKMS$";

	private final static Logger LOG = Logger.getLogger(KmsUtil.class.getName());
	private static KmsUtil s_theInstance = null;

	private Class<?> m_utilClazz;

	// cache
	private String m_lastDecrypt;
	private String m_lastEncrypt;

	public static KmsUtil getInstance() {
		if (s_theInstance == null) {
			s_theInstance = new KmsUtil();
		}
		return s_theInstance;
	}

	public String kmsEncrypt(String plaintext) {
		if (m_utilClazz != null) {
			try {
				Method method = m_utilClazz.getMethod("kmsEncrypt", String.class);
				Object retval = method.invoke(null, plaintext);
				// A null or non-String result gives an empty string, not a prefixed one.
				if (!(retval instanceof String)) {
					return "";
				}
				return KMS_PREFIX + retval;
			} catch (Exception e) {
				LOG.log(Level.SEVERE, "Failed call com.branerix.eln.fips.Util.kmsEncrypt()", e);
			}
		}
		return "";
	}

	public String kmsDecrypt(String encryptedPassword) {
		// The cache starts empty, so equals against the null field is false until a decryption
		// succeeds.
		if (encryptedPassword.equals(m_lastEncrypt)) {
			return m_lastDecrypt;
		}
		if (encryptedPassword.startsWith(KMS_PREFIX)) {
			String base64Encrypted = encryptedPassword.substring(KMS_PREFIX.length());
			if (m_utilClazz != null) {
				try {
					Method method = m_utilClazz.getMethod("kmsDecrypt", String.class);
					Object retval = method.invoke(null, base64Encrypted);
					if (!(retval instanceof String)) {
						return "";
					}
					// cache
					m_lastEncrypt = encryptedPassword;
					m_lastDecrypt = (String) retval;
					return m_lastDecrypt;
				} catch (Exception e) {
					LOG.log(Level.SEVERE, "Failed call com.branerix.eln.fips.Util.kmsDecrypt()", e);
				}
			}
		}
		return "";
	}

	public void init() {
		if (m_utilClazz != null) {
			try {
				Method method = m_utilClazz.getMethod("init");
				method.invoke(null);
			} catch (Exception e) {
				LOG.log(Level.SEVERE, "Failed call com.branerix.eln.fips.Util.init()", e);
			}
		}
	}

	private KmsUtil() {
		try {
			// Lookup failure leaves m_utilClazz null, which every method checks before reflecting.
			m_utilClazz = Class.forName("com.branerix.eln.fips.Util");
		} catch (ClassNotFoundException e) {
			LOG.log(Level.SEVERE, "Class com.branerix.eln.fips.Util not found", e);
		}
	}
}
