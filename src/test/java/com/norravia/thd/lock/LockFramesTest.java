/*
 * Checks the frames built by the two lock utilities, comparing their bytes as uppercase hex. The
 * AES utility's key is derived from a MAC, and each frame must match a fixed vector, in an order
 * that changes the key partway through. The plain utility's frames carry the current time and a
 * password at fixed offsets.
 */
package com.norravia.thd.lock;

import static org.junit.Assert.assertEquals;

import com.norravia.thd.AppBase;
import com.norravia.thd.util.BleLockLYQ802Util;
import com.norravia.thd.util.BleLockUtil;
import com.norravia.thd.util.ByteUtil;

import org.junit.Test;

import java.util.Calendar;

/** The lock frames against the worked vectors (AES-128-ECB, MAC AA:BB:CC:DD:EE:FF). */
public class LockFramesTest extends AppBase {

    static String hex(byte[] b) {
        // Uppercasing lets the vectors match whatever hex case ByteUtil produces.
        return ByteUtil.toHexString(b).toUpperCase();
    }

    @Test
    public void aesFramesMatchWorkedVectors() {
        BleLockLYQ802Util.initKey("AA:BB:CC:DD:EE:FF");
        assertEquals("AABBCCDDEEFF112233445566778899AA", hex(BleLockLYQ802Util.key));
        // setTime is built with the key from initKey; putTimeInKey then rewrites only the last six
        // key bytes, and every frame after it uses that new key.
        assertEquals("A1F5141E1D2033C0AA997123313F856B", hex(BleLockLYQ802Util.setTime()));
        BleLockLYQ802Util.putTimeInKey();
        assertEquals("AABBCCDDEEFF11223344010101010101", hex(BleLockLYQ802Util.key));
        assertEquals("058C0E9B681CB1C412FAEF5C8C82FF03", hex(BleLockLYQ802Util.checkPwd("000000")));
        assertEquals("4E2ACD515E990AC2E31AF8D0D0D6D5D5", hex(BleLockLYQ802Util.getState()));
        assertEquals("C32269C9025554A436EB804999C1BBA3", hex(BleLockLYQ802Util.openLock()));
        assertEquals("2623046A70AFCFC5F93CD1AA9E65A31E", hex(BleLockLYQ802Util.closeLock()));
        // Decrypting closeLock's output gives back the plain frame, which checks that userDecrypt
        // reverses the encryption.
        assertEquals("FB055504310136FCFCFCFCFCFCFCFCFC", hex(BleLockLYQ802Util.userDecrypt(BleLockLYQ802Util.closeLock())));
    }

    @Test
    public void plainFramesCarryTimeAndPassword() {
        assertEquals("8002013132333435363030303030301E", hex(BleLockUtil.getUnLockCmds()).substring(0, 32));
        Calendar before = Calendar.getInstance();
        byte[] check = BleLockUtil.getCheckCmds();
        assertEquals(15, check.length);
        // Bytes 2 to 7 hold the year minus 2000, month, day, hour, minute and second; hex
        // characters 16 to 28 are bytes 8 to 13, the password field.
        assertEquals("8001", hex(check).substring(0, 4));
        assertEquals("313233343536", hex(check).substring(16, 28));
        Calendar at = Calendar.getInstance();
        // Calendar months start at 0, hence the minus 1; a one-second tolerance covers a second
        // boundary crossed between the two readings.
        at.set(2000 + check[2], check[3] - 1, check[4], check[5], check[6], check[7]);
        assertEquals(before.getTimeInMillis() / 1000, at.getTimeInMillis() / 1000, 1);
    }
}
