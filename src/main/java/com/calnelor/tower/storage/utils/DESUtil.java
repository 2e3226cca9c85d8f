/*
 * Holds one DES key for its whole life and runs each stream through a new Cipher per call, so
 * encrypt and decrypt can follow each other on one instance. Each call reads the input to its end,
 * writes cipher output as blocks complete, then writes the final padded block and flushes.
 */
package com.calnelor.tower.storage.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Encrypts and decrypts streams with DES under a key made from the given text (the first 8 bytes
 * of its SHA-256 digest), so a key of any length works.
 */
public class DESUtil {

    private final Key key;

    public DESUtil(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            this.key = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(digest));
        } catch (GeneralSecurityException e) {
            // Checked key and algorithm failures come out as IllegalArgumentException, so callers
            // need no throws clause.
            throw new IllegalArgumentException(e);
        }
    }

    public void encrypt(InputStream in, OutputStream out) throws GeneralSecurityException, IOException {
        crypt(Cipher.ENCRYPT_MODE, in, out);
    }

    public void decrypt(InputStream in, OutputStream out) throws GeneralSecurityException, IOException {
        crypt(Cipher.DECRYPT_MODE, in, out);
    }

    private void crypt(int mode, InputStream in, OutputStream out) throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, key);
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            byte[] part = cipher.update(buffer, 0, read);
            // update answers null while fewer than 8 bytes are buffered and no block is ready.
            if (part != null) {
                out.write(part);
            }
        }
        // On encrypt, doFinal adds PKCS5 padding, so 20 bytes in gives 24 out and 48 gives 56; on
        // decrypt with another key the padding check fails with a GeneralSecurityException, as the
        // "key-two" test expects.
        out.write(cipher.doFinal());
        out.flush();
    }
}
