/*
 * Looks up com.branerix.eln.fips.Util once, when the single instance is made, and forwards
 * encryption, decryption and initialization to that class's static methods by reflection.
 * Encrypted values are marked with KMS_PREFIX: kmsEncrypt adds it to the result, and kmsDecrypt
 * acts only on values that start with it and passes on the rest. When the class is absent, or a
 * call throws or returns something other than a String, the error is logged and the method returns
 * an empty string or, for init, does nothing.
 */
package com.branerix.ln.server;

import java.lang.reflect.Method;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dynamically links with the class com.branerix.eln.fips.Util, if available,
 * for KMS encryption, decryption and initialization.
 */
public class KmsUtil {
    /**
     * kmsDecrypt recognises an encrypted value only by this prefix, so any change here stops
     * earlier output of kmsEncrypt from decrypting.
     */
    public static final String KMS_PREFIX = "$1AWSKMS$";
    
    /**
     * Created on the first getInstance call; the class lookup runs in the constructor, so it
     * happens only once per JVM.
     */
    private static KmsUtil s_theInstance;
    private static final Logger LOG = LogManager.getLogger(KmsUtil.class);
    
    /**
     * Stays null when the class was not found, and every method then skips the reflective call.
     */
    private Class<?> m_utilClazz;
    
    public static KmsUtil getInstance() {
        if (s_theInstance == null) {
            s_theInstance = new KmsUtil();
        }
        return s_theInstance;
    }
    
    /**
     * If the helper returns abc, the result is KMS_PREFIX followed by abc; any failure yields an
     * empty string instead of an exception.
     */
    public String kmsEncrypt(String plaintext) {
        String encrypted = "";
        if (m_utilClazz != null) {
            try {
                // Because invoke is given a null receiver, kmsEncrypt must be static on the helper
                // class.
                Method method = m_utilClazz.getMethod("kmsEncrypt", String.class);
                Object retval = method.invoke(null, plaintext);
                if (retval instanceof String) {
                    encrypted = KMS_PREFIX + retval;
                }
            } catch (Exception ex) {
                LOG.error("Exception calling com.branerix.eln.fips.Util.kmsEncrypt()", ex);
            }
        }
        return encrypted;
    }
    
    // decrypts a value carrying the KMS prefix, returns an empty string otherwise
    public String kmsDecrypt(String encryptedPassword) {
        String decrypted = "";
        if (encryptedPassword.startsWith(KMS_PREFIX)) {
            // Only the part after the prefix reaches the helper, so a value made by kmsEncrypt
            // round-trips.
            String base64Encrypted = encryptedPassword.substring(KMS_PREFIX.length());
            if (m_utilClazz != null) {
                try {
                    Method method = m_utilClazz.getMethod("kmsDecrypt", String.class);
                    Object retval = method.invoke(null, base64Encrypted);
                    if (retval instanceof String) {
                        decrypted = (String)retval;
                    }
                } catch (Exception ex) {
                    LOG.error("Exception calling com.branerix.eln.fips.Util.kmsDecrypt()", ex);
                }
            }
        }
        
        return decrypted;
    }

    public void init() {
        if (m_utilClazz != null) {
            try {
                // The method is looked up with no parameter types, so the helper must have a
                // static init that takes no arguments.
                Method method = m_utilClazz.getMethod("init");
                method.invoke(null);
                LOG.info("Completed com.branerix.eln.fips.Util.init()");
            } catch (Exception ex) {
                LOG.error("Exception calling com.branerix.eln.fips.Util.init()", ex);
            }
        }
    }
    
    /**
     * A missing class is logged and leaves the handle null, instead of making construction fail.
     */
    private KmsUtil() {
        try {
            m_utilClazz = Class.forName("com.branerix.eln.fips.Util");
        } catch (ClassNotFoundException ex) {
            LOG.error("Class com.branerix.eln.fips.Util not found", ex);
        }
    }
}
