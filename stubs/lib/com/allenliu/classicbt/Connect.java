/* Stand-in for EasyBluetoothFrame's Connect (com.allenliu.classicbt): one open RFCOMM link. */
package com.allenliu.classicbt;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import com.allenliu.classicbt.listener.ConnectResultlistner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Connect {
    private final BluetoothSocket socket;
    private final ConnectedThread writeThread;

    Connect(BluetoothSocket socket, ConnectResultlistner listener) throws IOException {
        this.socket = socket;
        writeThread = new ConnectedThread(socket.getInputStream(), socket.getOutputStream(), listener);
    }

    void start() {
        writeThread.start();
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        writeThread.interrupt();
    }

    /** Holds the socket's streams: callers write to mmOutStream; the thread reads until the link ends. */
    private class ConnectedThread extends Thread {
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        private final ConnectResultlistner listener;

        ConnectedThread(InputStream in, OutputStream out, ConnectResultlistner listener) {
            mmInStream = in;
            mmOutStream = out;
            this.listener = listener;
            setDaemon(true);
        }

        @Override
        public void run() {
            byte[] buffer = new byte[256];
            try {
                while (mmInStream.read(buffer) >= 0) {
                    // the printer has nothing to say: what it sends is dropped
                }
            } catch (IOException ignored) {
            }
            close();
            new Handler(Looper.getMainLooper()).post(listener::disconnected);
        }
    }
}
