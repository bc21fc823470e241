/*
 * Encrypts strings to URL-safe Base64 text and decrypts such text back. Each instance holds two
 * DES ciphers, one for each direction, and both are set up with the same key. Text from
 * encryptBase64 therefore comes back through decryptBase64 on any instance with that key. Strings
 * become UTF-8 bytes before encryption and are rebuilt from UTF-8 after decryption.
 */
package com.selvanor.mrn.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class CryptString {
    private Cipher encryptCipher = null;
    private Cipher decryptCipher = null;

    public CryptString(String password) throws Exception {
        // DESKeySpec takes the first 8 bytes of the password in the platform default charset, and
        // throws InvalidKeyException if there are fewer than 8.
        DESKeySpec keySpec = new DESKeySpec(password.getBytes());
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        encryptCipher = Cipher.getInstance("DES");
        decryptCipher = Cipher.getInstance("DES");

        SecretKey key = keyFactory.generateSecret(keySpec);

        encryptCipher.init(Cipher.ENCRYPT_MODE, key);
        decryptCipher.init(Cipher.DECRYPT_MODE, key);
    }

    public CryptString(SecretKey key) throws Exception {
        encryptCipher = Cipher.getInstance("DES");
        decryptCipher = Cipher.getInstance("DES");

        encryptCipher.init(Cipher.ENCRYPT_MODE, key);
        decryptCipher.init(Cipher.DECRYPT_MODE, key);
    }

    public String encryptBase64(String unencryptedString) throws Exception {
        byte[] unencryptedByteArray = unencryptedString.getBytes("UTF8");
        byte[] encodedBytes =  Base64.encode(encryptCipher.doFinal(unencryptedByteArray), Base64.URL_SAFE);

        return new String(encodedBytes);
    }

    public String decryptBase64(String encryptedString) throws  Exception {
        byte[] decodedBytes =  Base64.decode(encryptedString.getBytes(), Base64.URL_SAFE);
        byte[] unencryptedByteArray = decryptCipher.doFinal(decodedBytes);

        return new String(unencryptedByteArray, "UTF8");
    }
}
