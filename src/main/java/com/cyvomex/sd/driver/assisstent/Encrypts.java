/*
 * Encrypts and decrypts text with triple DES, exchanging the ciphertext as Base64. Both methods
 * build the same 24-byte key from the MD5 digest of the key string and use CBC mode, PKCS5 padding
 * and an eight-byte zero IV. A value encrypted with one key decrypts only with that same key. Any
 * exception is printed and turns into a null return.
 */
package com.cyvomex.sd.driver.assisstent;

import android.content.Context;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.codec.binary.Base64;

public class Encrypts {

    Context mContext;
    public Encrypts(Context context){
        mContext=context;
    }

    public String Encrypt(String key, String value) {

        try {
            MessageDigest md = MessageDigest.getInstance("md5");
            final byte[] digestOfPassword = md.digest(key.getBytes("UTF-8"));

            // MD5 yields 16 bytes, and copyOf pads them with zeros to 24. The loop then copies
            // bytes 0–7 into 16–23, so a digest d0..d15 becomes d0..d15,d0..d7: two DES keys with
            // the first one repeated.
            byte[] keyBytes = Arrays.copyOf(digestOfPassword, 24);
            for (int j = 0, k = 16; j < 8; ) {
                keyBytes[k++] = keyBytes[j++];
            }
            DESedeKeySpec keySpec = new DESedeKeySpec(keyBytes);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
            SecretKey Key = keyFactory.generateSecret(keySpec);
            // The IV is eight zero bytes, and Decrypt uses the same IV; both sides must agree on
            // it.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, Key, iv);
            byte[] plainTextBytes = value.getBytes("UTF-8");
            byte[] buf = cipher.doFinal(plainTextBytes);
            byte[] base64Bytes = Base64.encodeBase64(buf);
            // Base64 output is ASCII, so reading it as UTF-8 gives exactly those characters.
            String base64EncryptedString = new String(base64Bytes, "UTF-8");

            return base64EncryptedString;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached only after an exception, so callers must handle null.
        return null;
    }

    public String Decrypt(String key, String message) {
        try {


            MessageDigest md = MessageDigest.getInstance("md5");
            final byte[] digestOfPassword = md.digest(key.getBytes("UTF-8"));

            // This key derivation must stay identical to the one in Encrypt, or nothing will
            // decrypt.
            byte[] keyBytes = Arrays.copyOf(digestOfPassword, 24);
            for (int j = 0, k = 16; j < 8; ) {
                keyBytes[k++] = keyBytes[j++];
            }
            DESedeKeySpec keySpec = new DESedeKeySpec(keyBytes);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
            SecretKey Key = keyFactory.generateSecret(keySpec);

            // Base64 text is ASCII, so the platform charset of getBytes does not change the bytes.
            byte[] message1 = Base64.decodeBase64(message.getBytes());
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            Cipher decipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            decipher.init(Cipher.DECRYPT_MODE, Key, iv);
            // A wrong key or altered ciphertext that breaks the padding check throws here and ends
            // in a null return.
            byte[] plainText = decipher.doFinal(message1);

            return new String(plainText, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }

}
