/*
 * Computes two one-byte checksums over a whole array: a bitwise CRC-8 and the low byte of the
 * plain sum.
 */
package com.norravia.thd.util;

public class CRCEncoder {

    /**
     * CRC-8（多项式0x07，初值0）
     */
    public static byte makeCRC(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                // Each round shifts one bit left and XORs in the polynomial when the top bit falls
                // out. {0x01} ends as 0x07, and an empty array gives 0.
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return (byte) crc;
    }

    /**
     * 累加和的低8位
     */
    public static byte makeSum(byte[] bytes) {
        int sum = 0;
        for (byte b : bytes) {
            // For example, {0xFF, 0x02} sums to 0x101, and the cast keeps 0x01.
            sum += b & 0xFF;
        }
        return (byte) sum;
    }
}
