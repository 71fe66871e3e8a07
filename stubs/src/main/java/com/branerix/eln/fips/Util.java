// Stand-in for the cloud key service (KMS) client, which no registry serves; see README.md.
package com.branerix.eln.fips;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the cloud key service (KMS) client, which is not rebuilt here. It encrypts with
 * AES-GCM under one local key, kept in the file that the system property fips.kms.keyfile names
 * (default: .fips-kms.key in the user's home), made on first use. Values are Base64 of IV and
 * ciphertext, as KmsUtil expects after its prefix.
 */
public final class Util {
    private static final int IV_LENGTH = 12;
    private static SecretKey s_key;

    private Util() {
    }

    public static synchronized void init() throws IOException, GeneralSecurityException {
        if (s_key != null) {
            return;
        }
        Path file = Paths.get(System.getProperty("fips.kms.keyfile", System.getProperty("user.home") + "/.fips-kms.key"));
        if (!Files.exists(file)) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            Files.write(file, Base64.getEncoder().encode(generator.generateKey().getEncoded()));
        }
        s_key = new SecretKeySpec(Base64.getDecoder().decode(Files.readAllBytes(file)), "AES");
    }

    public static String kmsEncrypt(String plaintext) throws IOException, GeneralSecurityException {
        init();
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, s_key, new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        byte[] all = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, all, IV_LENGTH, encrypted.length);
        return Base64.getEncoder().encodeToString(all);
    }

    public static String kmsDecrypt(String base64Encrypted) throws IOException, GeneralSecurityException {
        init();
        byte[] all = Base64.getDecoder().decode(base64Encrypted);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, s_key, new GCMParameterSpec(128, all, 0, IV_LENGTH));
        return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
