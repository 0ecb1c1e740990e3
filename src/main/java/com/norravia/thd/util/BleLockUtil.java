/*
 * Builds two unencrypted lock command frames and keeps no state; each ends with a
 * CRCEncoder.makeCRC byte computed over all bytes before it.
 */
package com.norravia.thd.util;

import java.util.Arrays;
import java.util.Calendar;

public class BleLockUtil {

    /**
     * Stamps the device's current local time into bytes 2 to 7. The year is stored as an offset
     * from 2000, so 2025 gives 25. Calendar's zero-based month is shifted by one, so March is 3.
     */
    public static byte[] getCheckCmds() {
        byte[] checkCmds = new byte[15];
        checkCmds[0] = ByteUtil.parseIntToByte(0x80);
        checkCmds[1] = ByteUtil.parseIntToByte(0x01);
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        checkCmds[2] = ByteUtil.parseIntToByte(year - 2000);
        checkCmds[3] = ByteUtil.parseIntToByte(month);
        checkCmds[4] = ByteUtil.parseIntToByte(day);
        checkCmds[5] = ByteUtil.parseIntToByte(hour);
        checkCmds[6] = ByteUtil.parseIntToByte(minute);
        checkCmds[7] = ByteUtil.parseIntToByte(second);
        // Six fixed bytes follow the time; the CRC at index 14 covers indices 0 to 13, header
        // included.
        checkCmds[8] = ByteUtil.parseIntToByte(0x31);
        checkCmds[9] = ByteUtil.parseIntToByte(0x32);
        checkCmds[10] = ByteUtil.parseIntToByte(0x33);
        checkCmds[11] = ByteUtil.parseIntToByte(0x34);
        checkCmds[12] = ByteUtil.parseIntToByte(0x35);
        checkCmds[13] = ByteUtil.parseIntToByte(0x36);
        checkCmds[14] = CRCEncoder.makeCRC(Arrays.copyOfRange(checkCmds, 0, 14));
        return checkCmds;
    }

    /**
     * A 17-byte frame made only of fixed bytes, so every call returns the same contents; the CRC
     * at index 16 covers indices 0 to 15.
     */
    public static byte[] getUnLockCmds() {
        byte[] openLockCmds = new byte[17];
        openLockCmds[0] = ByteUtil.parseIntToByte(0x80);
        openLockCmds[1] = ByteUtil.parseIntToByte(0x02);
        openLockCmds[2] = ByteUtil.parseIntToByte(0x01);
        openLockCmds[3] = ByteUtil.parseIntToByte(0x31);
        openLockCmds[4] = ByteUtil.parseIntToByte(0x32);
        openLockCmds[5] = ByteUtil.parseIntToByte(0x33);
        openLockCmds[6] = ByteUtil.parseIntToByte(0x34);
        openLockCmds[7] = ByteUtil.parseIntToByte(0x35);
        openLockCmds[8] = ByteUtil.parseIntToByte(0x36);
        openLockCmds[9] = ByteUtil.parseIntToByte(0x30);
        openLockCmds[10] = ByteUtil.parseIntToByte(0x30);
        openLockCmds[11] = ByteUtil.parseIntToByte(0x30);
        openLockCmds[12] = ByteUtil.parseIntToByte(0x30);
        openLockCmds[13] = ByteUtil.parseIntToByte(0x30);
        openLockCmds[14] = ByteUtil.parseIntToByte(0x30);
        openLockCmds[15] = ByteUtil.parseIntToByte(0x1e);
        openLockCmds[16] = CRCEncoder.makeCRC(Arrays.copyOfRange(openLockCmds, 0, 16));
        return openLockCmds;
    }
}
