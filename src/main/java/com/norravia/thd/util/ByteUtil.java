/*
 * Converts device data between bytes and text: bytes to hex and back, two bytes to a signed short,
 * bytes to ASCII, and a date to text.
 */
package com.norravia.thd.util;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ByteUtil {

    /**
     * Keeps only the low 8 bits, e.g. 300 becomes 44.
     */
    public static byte parseIntToByte(int value) {
        return (byte) value;
    }

    /**
     * 字节数组转小写十六进制字符串
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking stops negative bytes from sign-extending, so (byte)0xFF prints "ff" and not
            // "ffffffff".
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * 十六进制字符串转字节数组，如"AA"转为{0xAA}
     */
    public static byte[] hexToBytes(String hex) {
        // An odd-length string drops its last character, and a non-hex pair throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * 两个字节按高位在前转为short
     */
    public static short parseBytesToShort(byte[] bytes) {
        // Needs at least two bytes. {0x01, 0x02} gives 258, and {0xFF, 0xFF} gives -1.
        return (short) (((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
    }

    public static String bytes2ascii(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, StandardCharsets.US_ASCII);
    }

    public static String toDateFormat(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(date);
    }
}
