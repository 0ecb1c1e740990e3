/* Stand-in for EasyBluetoothFrame's BleManager (com.allenliu.classicbt): a classic Bluetooth (RFCOMM serial port) link on android.bluetooth. */
package com.allenliu.classicbt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.allenliu.classicbt.listener.ConnectResultlistner;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

public class BleManager {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static BleManager instance;
    private BluetoothAdapter mBluetoothAdapter;
    private volatile Connect connect;

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void init(Context context) {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /** The link runs on a plain worker thread here, with or without a foreground service. */
    public void setForegroundService(boolean foreground) {
    }

    public boolean isSupported() {
        return mBluetoothAdapter != null;
    }

    public Set<BluetoothDevice> getPairedDevices() {
        return mBluetoothAdapter.getBondedDevices();
    }

    /** Opens the serial-port socket on a worker thread; the listener hears back on the main thread. */
    public void connect(BluetoothDevice device, ConnectResultlistner listener) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            BluetoothSocket socket = null;
            try {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                Connect c = new Connect(socket, listener);
                connect = c;
                main.post(() -> listener.connectSuccess(c));
                c.start();
            } catch (Exception e) {
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException ignored) {
                }
                main.post(() -> listener.connectFailed(e));
            }
        }).start();
    }

    public void destory() {
        Connect c = connect;
        connect = null;
        if (c != null) {
            c.close();
        }
    }
}
