/*
 * Builds AES-encrypted command frames for a BLE lock. initKey fills the shared static key from a
 * MAC address, and setTime, checkPwd, openLock, closeLock and getState each pass a plain frame
 * through userEncrypt under that key, so initKey has to run first. userDecrypt opens a reply with
 * the same key, and putTimeInKey changes that key from the static time fields.
 */
package com.norravia.thd.util;

import com.blankj.utilcode.util.LogUtils;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BleLockLYQ802Util {

    // 初始密钥：mac前六位+0x11+递增数列
    public static byte[] key = new byte[16];

    /**
     * Expects a colon-separated MAC with at least six parts, or this throws
     * ArrayIndexOutOfBoundsException. The first hex byte of each part fills key[0..5], then
     * key[6]=0x11 and each later byte adds 0x11, so key[7]=0x22 up to key[15]=0xAA.
     */
    public static void initKey(String macAddr) {
        String[] macParts = macAddr.split(":");
        byte[] macArr = new byte[macParts.length];
        for (int i = 0; i < macParts.length; i++) {
            macArr[i] = ByteUtil.hexToBytes(macParts[i])[0];
        }
        LogUtils.e("macArr=" + ByteUtil.toHexString(macArr).toUpperCase());
        for (int i = 0; i < 6; i++) {
            key[i] = macArr[i];
        }
        key[6] = (byte) 0x11;
        for (int i = 0; i < 9; i++) {
            key[i + 7] = (byte) (key[i + 6] + 0x11);
        }
    }

    /**
     * Time fields shared by setTime and putTimeInKey; each is cast to one byte, so values above
     * 255 wrap.
     */
    public static int year, month, day, hour, min, second;
    /**
     * Overwrites key[10..15], which initKey set to the 0x11 sequence, with the six time fields;
     * frames built afterwards are encrypted under the changed key.
     */
    public static void putTimeInKey() {
        key[key.length - 6] = (byte) year;
        key[key.length - 5] = (byte) month;
        key[key.length - 4] = (byte) day;
        key[key.length - 3] = (byte) hour;
        key[key.length - 2] = (byte) min;
        key[key.length - 1] = (byte) second;
    }

    /**
     * Packs a payload of at most 14 bytes into one block: 0xFB, the length, the payload, then 0xFC
     * up to 16 bytes. For a 5-byte frame, bytes 7 to 15 are 0xFC. Longer payloads or a cipher
     * failure return null.
     */
    public static byte[] userEncrypt(byte[] pack) {
        byte[] rawdata = new byte[16];
        byte[] result = null;
        try {
            int validLen = pack.length;
            if (validLen < 15) {
                rawdata[0] = (byte) 0xFB;
                rawdata[1] = (byte) validLen;
                for (int i = 0; i < validLen; i++) {
                    rawdata[i + 2] = pack[i];
                }
                for (int i = validLen + 2; i < 16; i++) {
                    rawdata[i] = (byte) 0xFC;
                }
                result = encrypt(key, rawdata);// 返回加密数据
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static byte[] encrypt(byte[] keyBytes, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(clear);
    }

    /**
     * Returns the whole decrypted block, header included, when its length byte is below 15, else
     * null; input whose length is not a multiple of 16 makes doFinal throw and also gives null.
     */
    public static byte[] userDecrypt(byte[] pack) { // aes解码
        try {
            byte[] dpack = decrypt(key, pack);
            int validLen = dpack[1];
            if (validLen < 15) {
                return dpack;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    private static byte[] decrypt(byte[] keyBytes, byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(encrypted);
    }

    /**
     * Builds a 10-byte frame from the shared time fields, closed by CRCEncoder.makeSum over bytes
     * 1 to 8, so the 0x55 header is left out; the key itself is not touched here.
     */
    public static byte[] setTime() {
        // 时间固定为1
        BleLockLYQ802Util.year = 1;
        BleLockLYQ802Util.month = 1;
        BleLockLYQ802Util.day = 1;
        BleLockLYQ802Util.hour = 1;
        BleLockLYQ802Util.min = 1;
        BleLockLYQ802Util.second = 1;

        byte sync[] = new byte[10];
        sync[0] = ByteUtil.parseIntToByte(0x55);
        sync[1] = ByteUtil.parseIntToByte(0x01);
        sync[2] = ByteUtil.parseIntToByte(0x10);
        sync[3] = ByteUtil.parseIntToByte(year);
        sync[4] = ByteUtil.parseIntToByte(month);
        sync[5] = ByteUtil.parseIntToByte(day);
        sync[6] = ByteUtil.parseIntToByte(hour);
        sync[7] = ByteUtil.parseIntToByte(min);
        sync[8] = ByteUtil.parseIntToByte(second);
        sync[9] = CRCEncoder.makeSum(Arrays.copyOfRange(sync, 1, 9));
        LogUtils.e("setTimeCmdHex=" + ByteUtil.toHexString(sync).toUpperCase());
        byte[] data = userEncrypt(sync);
        LogUtils.e("setTimeCmdHexEncrypt=" + ByteUtil.toHexString(data));
        return data;
    }

    /**
     * Needs at least six characters, each a decimal digit, stored as its numeric value, so
     * "123456" becomes bytes 01 to 06. A shorter string throws ArrayIndexOutOfBoundsException, a
     * non-digit throws NumberFormatException, and characters past the sixth are ignored.
     */
    public static byte[] checkPwd(String pwd) {
        char[] charArray = pwd.toCharArray();
        byte[] sync = new byte[10];
        sync[0] = ByteUtil.parseIntToByte(0x55);
        sync[1] = ByteUtil.parseIntToByte(0x02);
        sync[2] = ByteUtil.parseIntToByte(0x20);
        sync[3] = Byte.parseByte(String.valueOf(charArray[0]));
        sync[4] = Byte.parseByte(String.valueOf(charArray[1]));
        sync[5] = Byte.parseByte(String.valueOf(charArray[2]));
        sync[6] = Byte.parseByte(String.valueOf(charArray[3]));
        sync[7] = Byte.parseByte(String.valueOf(charArray[4]));
        sync[8] = Byte.parseByte(String.valueOf(charArray[5]));
        sync[9] = CRCEncoder.makeSum(Arrays.copyOfRange(sync, 1, 9));
        byte[] data = userEncrypt(sync);
        LogUtils.e("checkPwdCmdHexEncrypt=" + ByteUtil.toHexString(data));
        return data;
    }

    /**
     * Fixed 5-byte frame whose last byte is the sum of bytes 1 to 3: 0x04+0x30+0x01=0x35.
     */
    public static byte[] openLock() {
        byte sync[] = new byte[5];
        sync[0] = ByteUtil.parseIntToByte(0x55);
        sync[1] = ByteUtil.parseIntToByte(0x04);
        sync[2] = ByteUtil.parseIntToByte(0x30);
        sync[3] = ByteUtil.parseIntToByte(0x01);
        sync[4] = ByteUtil.parseIntToByte(0x35);
        LogUtils.e("openLockCmdHex=" + ByteUtil.toHexString(sync).toUpperCase());
        byte data[] = userEncrypt(sync);
        LogUtils.e("openLockCmdHexEncrypt=" + ByteUtil.toHexString(data));
        return data;
    }

    /**
     * Same layout as openLock with 0x31 in place of 0x30, so the final byte becomes 0x36.
     */
    public static byte[] closeLock() {
        byte sync[] = new byte[5];
        sync[0] = ByteUtil.parseIntToByte(0x55);
        sync[1] = ByteUtil.parseIntToByte(0x04);
        sync[2] = ByteUtil.parseIntToByte(0x31);
        sync[3] = ByteUtil.parseIntToByte(0x01);
        sync[4] = ByteUtil.parseIntToByte(0x36);
        LogUtils.e("closeLockCmdHex=" + ByteUtil.toHexString(sync).toUpperCase());
        byte[] data = userEncrypt(sync);
        LogUtils.e("closeLockCmdHexEncrypt=" + ByteUtil.toHexString(data));
        return data;
    }

    /**
     * Fixed frame; its last byte, 0x46, is 0x05+0x40+0x01.
     */
    public static byte[] getState() {
        byte sync[] = new byte[5];
        sync[0] = ByteUtil.parseIntToByte(0x55);
        sync[1] = ByteUtil.parseIntToByte(0x05);
        sync[2] = ByteUtil.parseIntToByte(0x40);
        sync[3] = ByteUtil.parseIntToByte(0x01);
        sync[4] = ByteUtil.parseIntToByte(0x46);
        LogUtils.e("getStateCmdHex=" + ByteUtil.toHexString(sync).toUpperCase());
        byte[] data = userEncrypt(sync);
        LogUtils.e("getStateCmdHexEncrypt=" + ByteUtil.toHexString(data));
        return data;
    }

}
