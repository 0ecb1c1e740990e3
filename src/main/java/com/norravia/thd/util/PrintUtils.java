/*
 * Sends ESC/POS commands and text to a 58 mm Bluetooth receipt printer through one shared stream
 * that setOutputStream sets. Text is GBK-encoded, so a Chinese character takes two of the 32
 * columns, and the column helpers pad lines by that byte count. draw2PxPoint turns a bitmap into a
 * raster command, which the caller writes with selectCommand.
 */
package com.norravia.thd.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * 58mm蓝牙小票打印机（ESC/POS，每行32列，汉字占2列）
 */
public class PrintUtils {

    public static final byte[] RESET = {0x1b, 0x40};
    public static final byte[] LINE_SPACING_DEFAULT = {0x1b, 0x32};
    public static final byte[] ALIGN_LEFT = {0x1b, 0x61, 0x00};
    public static final byte[] ALIGN_CENTER = {0x1b, 0x61, 0x01};
    public static final byte[] NORMAL = {0x1b, 0x21, 0x00};

    private static final Charset GBK = Charset.forName("GBK");
    /**
     * 蓝牙连接的输出流，断开时为null，写入时什么也不做
     */
    private static volatile OutputStream outputStream;

    public static void setOutputStream(OutputStream stream) {
        outputStream = stream;
    }

    public static void selectCommand(byte[] command) {
        // The stream is read once into a local, so a concurrent setOutputStream(null) cannot clear
        // it between the check and the write. Write errors are only printed.
        OutputStream stream = outputStream;
        if (stream == null) return;
        try {
            stream.write(command);
            stream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void printText(String text) {
        selectCommand(text.getBytes(GBK));
    }

    /**
     * 三列：各列从第0、11、22列开始，换行由调用者加在最后一列
     */
    public static String printThreeDataNew(String left, String middle, String right) {
        return columns(new int[]{0, 11, 22}, left, middle, right);
    }

    /**
     * 四列：每列8个字符宽，换行由调用者加在最后一列
     */
    public static String printFourData(String one, String two, String three, String four) {
        return columns(new int[]{0, 8, 16, 24}, one, two, three, four);
    }

    private static String columns(int[] starts, String... texts) {
        StringBuilder builder = new StringBuilder();
        int used = 0;
        for (int i = 0; i < texts.length; i++) {
            if (i > 0) {
                // Pads to the next column's start by GBK byte count. The do-while always adds at
                // least one space, so an overlong column pushes the rest right.
                // printThreeDataNew("温度", "25.0", "正常") gives 4 bytes, then 7 spaces to column 11,
                // then "25.0", then 7 spaces to column 22.
                do {
                    builder.append(' ');
                    used++;
                } while (used < starts[i]);
            }
            // A null text prints as an empty column.
            String text = texts[i] == null ? "" : texts[i];
            builder.append(text);
            used += text.getBytes(GBK).length;
        }
        return builder.toString();
    }

    /**
     * 整张位图的光栅打印指令（GS v 0），亮度低于128的像素打黑点
     */
    public static byte[] draw2PxPoint(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Each row is padded to whole bytes, e.g. width 10 takes 2 bytes and width 384 takes 48.
        int widthBytes = (width + 7) / 8;
        byte[] data = new byte[8 + widthBytes * height];
        data[0] = 0x1d;
        data[1] = 0x76;
        data[2] = 0x30;
        data[3] = 0x00;
        // Width in bytes and height in dots follow, each as low byte then high byte.
        data[4] = (byte) widthBytes;
        data[5] = (byte) (widthBytes >> 8);
        data[6] = (byte) height;
        data[7] = (byte) (height >> 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                // Integer luma with weights 299, 587 and 114 per thousand. Pixels with alpha below
                // 128 stay blank.
                int gray = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) >= 128 && gray < 128) {
                    // The leftmost pixel of each byte is its top bit, e.g. x=9 sets 0x40 in byte 1
                    // of its row.
                    data[8 + y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }
}
