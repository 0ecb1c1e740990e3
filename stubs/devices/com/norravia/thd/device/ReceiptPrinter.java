/*
 * Stand-in for the receipt printer: a paired classic-Bluetooth 58 mm ESC/POS printer named "anquan365". It takes the
 * app's serial-port link through Robolectric's Bluetooth shadows and turns what it receives (ESC @, ESC 2, ESC 3 n,
 * ESC a n, ESC ! n, GS ! n, GS v 0 raster, GBK text ending in LF) into lines a test can read.
 */
package com.norravia.thd.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.allenliu.classicbt.BleManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReceiptPrinter {
    public static final String NAME = "anquan365";
    private static final Charset GBK = Charset.forName("GBK");
    private static volatile ReceiptPrinter current;
    private final List<String> lines = new ArrayList<>();
    private final ByteArrayOutputStream text = new ByteArrayOutputStream();
    private Object earlier;
    private BluetoothSocket socket;
    private InputStream in;

    /** Turns the phone's Bluetooth on and pairs the printer; it then waits for the app's next link on its own thread. */
    public static ReceiptPrinter pair() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(NAME);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        ReceiptPrinter printer = new ReceiptPrinter();
        try {
            printer.earlier = field(BleManager.getInstance(), "connect");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        current = printer;
        Thread t = new Thread(printer::serve, "receipt-printer");
        t.setDaemon(true);
        t.start();
        return printer;
    }

    /** The lines printed so far ("[image WxH]" for a raster image). */
    public synchronized List<String> lines() {
        return new ArrayList<>(lines);
    }

    private void serve() {
        try {
            while (current == this && socket == null) {
                Object link = field(BleManager.getInstance(), "connect");
                socket = link == null || link == earlier ? null : (BluetoothSocket) field(link, "socket");
                Thread.sleep(5);
            }
            if (socket == null) return;
            in = shadowOf(socket).getOutputStreamSink();
            for (int b; (b = next()) >= 0; ) {
                if (b == 0x1B) {
                    int c = next();
                    if (c == '3' || c == 'a' || c == '!') next();
                } else if (b == 0x1D) {
                    int c = next();
                    if (c == '!') {
                        next();
                    } else if (c == 'v') {
                        next();
                        next();
                        int w = next() | next() << 8, h = next() | next() << 8;
                        for (int i = 0; i < w * h; i++) next();
                        line("[image " + w * 8 + "x" + h + "]");
                    }
                } else if (b == '\n') {
                    line(new String(text.toByteArray(), GBK));
                    text.reset();
                } else if (b != '\r') {
                    text.write(b);
                }
            }
        } catch (Exception e) {
            // the link is gone
        }
    }

    private synchronized void line(String s) {
        lines.add(s);
    }

    /** The next byte the app sent, -1 once the link is closed. */
    private int next() throws IOException, InterruptedException {
        while (in.available() == 0) {
            if (current != this || !socket.isConnected()) return -1;
            Thread.sleep(2);
        }
        int b = in.read();
        // the pipe wakes a blocked writer only on its own timer: wake it now
        synchronized (in) {
            in.notifyAll();
        }
        return b;
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
