/*
 * Encrypts and decrypts data with DES in CBC mode with PKCS5 padding, taking the key as Base64
 * text and carrying ciphertext as Base64. encryptDes and decryptDes do the raw cipher work and let
 * every exception escape. encryptString, encryptBytes, decryptString and decryptBytes wrap them
 * with Base64 encoding or decoding, print any exception and fall back to an empty result. The
 * Base64 helpers use Android's Base64 class, with NO_WRAP when encoding so the output has no line
 * breaks.
 */
package com.cyvabex.im.library.crypto;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * @brief: DES工具类
 */
public class DesUtil {
    final static SecureRandom random = new SecureRandom();

    // 全零IV
    private static byte[] iv = new byte[8];

    /**
     * @brief: Base64解码
     */
    public static byte[] decodeBase64(String data) throws Exception {
        // Android's Base64.decode throws IllegalArgumentException when the padding is malformed,
        // so a bad key or input string fails here, before any cipher work.
        return Base64.decode(data.getBytes("UTF-8"), Base64.DEFAULT);
    }
    public static byte[] decodeBase64(byte[] data) throws Exception {
        return Base64.decode(data, android.util.Base64.DEFAULT);
    }

    public static String encodeBase64String(byte[] data) throws Exception {
        try {
            // NO_WRAP gives one line of four characters for every three input bytes, rounded up
            // with padding: an 8-byte ciphertext becomes 12 characters.
            return new String(Base64.encode(data, Base64.NO_WRAP),"UTF-8");
        }catch (UnsupportedEncodingException e){
            return "";
        }
    }


    public static byte[] encodeBase64(byte[] data) throws Exception {
        return Base64.encode(data, Base64.NO_WRAP);
    }



    /**
     * @brief: DES密钥格式转换
     */
    private static Key makeDesKey(byte[] desKey) throws Exception {
        // DESKeySpec reads the first 8 bytes of the decoded key and ignores any extra bytes; it
        // throws InvalidKeyException if fewer than 8 are given.
        DESKeySpec spec = new DESKeySpec(desKey);
        SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
        return skf.generateSecret(spec);
    }


    // 加密，desKey为Base64编码的密钥
    public static byte[] encryptDes(byte[] buf, String desKey) throws Exception {
        // encryptDes and decryptDes build the IV from the same static array, which is what lets
        // ciphertext from one be read back by the other.
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        byte[] base64Key = decodeBase64(desKey);
        Key key = makeDesKey(base64Key);

        // A new Cipher is made on each call, so no cipher state is shared between calls. PKCS5
        // padding rounds up to the next multiple of 8 and always adds at least one byte: 5 bytes
        // give 8, and 8 bytes give 16.
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

        byte[] ciphertext = cipher.doFinal(buf);
        return ciphertext;
    }

    // 解密，desKey为Base64编码的密钥
    public static byte[] decryptDes(byte[] buf, String desKey) throws Exception {
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        byte[] base64Key = decodeBase64(desKey);
        Key key = makeDesKey(base64Key);

        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

        // doFinal throws IllegalBlockSizeException when the input length is not a multiple of 8,
        // and usually BadPaddingException when the key does not match.
        byte[] ciphertext = cipher.doFinal(buf);
        return ciphertext;
    }

    public static String encryptString(String input, String desKey) {
        String output = "";
        // Null or empty input returns an empty string before the key is read. Failures also end in
        // an empty string, so callers cannot tell the two cases apart.
        if (TextUtils.isEmpty(input)) {
            return "";
        }
        try {
            byte[] buf = input.getBytes("UTF-8");

            // encrypte the data, output base64 format
            byte[] tmp = encryptDes(buf, desKey);
            // For the input "hello", the 5 UTF-8 bytes pad to 8 cipher bytes, which encode to 12
            // Base64 characters.
            output = encodeBase64String(tmp);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return output;
    }

    /**
     * Returns the Base64 text as bytes, not raw ciphertext. Only null is returned early: an empty
     * array still encrypts to 8 padding bytes, and so to 12 Base64 bytes.
     */
    public static byte[] encryptBytes(byte[] input, String desKey) {
        if (input == null) {
            return new byte[0];
        }
        byte[] output = new byte[0];
        try {
            // encrypte the data, output base64 format
            byte[] tmp = encryptDes(input, desKey);
            output = encodeBase64(tmp);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return output;
    }


    public static String decryptString(String input, String desKey) {
        if (TextUtils.isEmpty(input)) {
            return "";
        }
        byte[] plaintext = new byte[0];
        try {
            // decode the base64 input, then decrypt the cipher data
            plaintext = decryptDes(DesUtil.decodeBase64(input), desKey);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Builds the text from the plaintext bytes with the platform default charset. After any
        // failure, the empty array gives an empty string.
        return new String(plaintext);
    }

    public static byte[] decryptBytes(byte[] input, String desKey) {
        if (input == null) {
            return new byte[0];
        }
        byte[] plaintext = new byte[0];
        try {
            // decode the base64 input, then decrypt the cipher data
            plaintext = decryptDes(DesUtil.decodeBase64(input), desKey);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return plaintext;
    }


}
