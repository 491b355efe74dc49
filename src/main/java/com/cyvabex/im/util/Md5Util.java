/*
 * Hashes a string with MD5 and writes the 16 digest bytes as 32 lowercase hex characters.
 */
package com.cyvabex.im.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    /**
     * 字节转化为十六进制
     */
    private static String byteToHex(byte b) {
        // Turns the signed byte into 0..255: -1 gives 127 + 128 = 255, written "ff"; 5 gives "05"
        // because of the zero padding below.
        int n = (b & 0x7F) + (b < 0 ? (1 << 7) : 0);
        StringBuilder sb = new StringBuilder();
        sb.append((n < 0x10) ? "0" : "");
        sb.append(Integer.toHexString(n).toLowerCase());
        return sb.toString();
    }

    /**
     * 计算字符串的 MD5 值，以十六进制字符串返回
     */
    public static String md5(String strForEncryption) {
        MessageDigest message;
        try {
            message = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Null is returned when MD5 is not available.
            return null;
        }
        StringBuffer md5StrBuff = new StringBuffer();
        // The bytes use the platform default charset; a null input throws.
        message.update(strForEncryption.getBytes(), 0, strForEncryption.getBytes().length);
        byte[] array = message.digest();

        for (int i = 0; i < array.length; ++i) {
            md5StrBuff.append(byteToHex(array[i]));
        }

        return md5StrBuff.toString();
    }
}
