/* Stand-in for FastBle's BleManager (com.clj.fastble): scan, GATT connect, notify and write on Android's BLE API; callbacks reach the app on the main thread. */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PACKET_SIZE = 20;
    private static BleManager instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Gatt> gatts = new HashMap<>();
    private Context context;
    private BluetoothAdapter adapter;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private long connectOverTime = 10000;
    private long operateTimeout = 5000;
    private ScanCallback scanning;

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void init(Application app) {
        context = app;
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /** Nothing is logged here. */
    public BleManager enableLog(boolean enable) {
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int time) {
        operateTimeout = time;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        if (adapter != null) {
            adapter.enable();
        }
    }

    /** Reports each device once (by MAC) while scanning, then the list when the rule's time-out ends the scan. */
    public void scan(BleScanCallback callback) {
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null || scanning != null) {
            callback.onScanStarted(false);
            return;
        }
        List<BleDevice> found = new ArrayList<>();
        ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                handler.post(() -> {
                    if (scanning != this) {
                        return;
                    }
                    for (BleDevice device : found) {
                        if (device.getMac().equals(result.getDevice().getAddress())) {
                            return;
                        }
                    }
                    BleDevice device = new BleDevice(result.getDevice());
                    found.add(device);
                    callback.onScanning(device);
                });
            }
        };
        scanning = scanCallback;
        scanner.startScan(scanCallback);
        callback.onScanStarted(true);
        // Only the rule's time-out is applied, whereas FastBle also filters results by the rule's
        // service UUIDs, names and MAC.
        handler.postDelayed(() -> {
            stopScan();
            callback.onScanFinished(found);
        }, scanRule.getScanTimeOut());
    }

    private void stopScan() {
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanning != null && scanner != null) {
            scanner.stopScan(scanning);
        }
        scanning = null;
    }

    /** Connects, discovers the services, then reports success; a connection not made in time fails. */
    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        callback.onStartConnect();
        Gatt old = gatts.get(bleDevice.getMac());
        if (old != null) {
            old.close();
        }
        Gatt gatt = new Gatt(bleDevice, callback);
        gatts.put(bleDevice.getMac(), gatt);
        handler.postDelayed(gatt.connectTimeout, connectOverTime);
        gatt.gatt = bleDevice.getDevice().connectGatt(context, false, gatt);
    }

    public List<BluetoothGattService> getBluetoothGattServices(BleDevice bleDevice) {
        Gatt gatt = gatts.get(bleDevice.getMac());
        return gatt == null ? null : gatt.gatt.getServices();
    }

    /** Enables notifications: the characteristic locally and its client configuration descriptor on the device. */
    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        Gatt gatt = gatts.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = gatt == null ? null : gatt.characteristic(uuidService, uuidNotify);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null || gatt.pendingNotify != null || !gatt.gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onNotifyFailure(new BleException("cannot enable notifications of " + uuidNotify));
            return;
        }
        gatt.notifies.put(characteristic.getUuid(), callback);
        gatt.pendingNotify = callback;
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        handler.postDelayed(gatt.notifyTimeout, operateTimeout);
        if (!gatt.gatt.writeDescriptor(descriptor)) {
            gatt.notifyFailed("descriptor write refused");
        }
    }

    /** Writes the data in packets of 20 bytes, one after the other, reporting each one written. */
    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        Gatt gatt = gatts.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = gatt == null ? null : gatt.characteristic(uuidService, uuidWrite);
        if (characteristic == null || gatt.pendingWrite != null) {
            callback.onWriteFailure(new BleException(characteristic == null ? "no characteristic " + uuidWrite : "busy writing"));
            return;
        }
        gatt.packets.clear();
        for (int i = 0; i < data.length; i += PACKET_SIZE) {
            gatt.packets.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + PACKET_SIZE)));
        }
        gatt.sent = 0;
        gatt.pendingWrite = callback;
        gatt.writeCharacteristic = characteristic;
        gatt.writeNext();
    }

    public void disconnectAllDevice() {
        for (Gatt gatt : new ArrayList<>(gatts.values())) {
            gatt.active = true;
            gatt.gatt.disconnect();
        }
    }

    /** Stops scanning and closes every connection; no callback is made after this. */
    public void destroy() {
        stopScan();
        for (Gatt gatt : gatts.values()) {
            gatt.gatt.close();
        }
        gatts.clear();
        handler.removeCallbacksAndMessages(null);
    }

    /** One device's connection; Android's callbacks are handed to the main thread. */
    private class Gatt extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifies = new HashMap<>();
        final List<byte[]> packets = new ArrayList<>();
        final Runnable connectTimeout = () -> fail("connect timeout");
        final Runnable notifyTimeout = () -> notifyFailed("notify timeout");
        final Runnable writeTimeout = () -> writeFailed("write timeout");
        BluetoothGatt gatt;
        boolean connected, active;
        BleNotifyCallback pendingNotify;
        BleWriteCallback pendingWrite;
        BluetoothGattCharacteristic writeCharacteristic;
        int sent;

        Gatt(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        BluetoothGattCharacteristic characteristic(String uuidService, String uuid) {
            BluetoothGattService service = gatt.getService(UUID.fromString(uuidService));
            return service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
        }

        void close() {
            handler.removeCallbacks(connectTimeout);
            handler.removeCallbacks(notifyTimeout);
            handler.removeCallbacks(writeTimeout);
            if (gatts.get(device.getMac()) == this) {
                gatts.remove(device.getMac());
            }
            gatt.close();
        }

        void fail(String why) {
            close();
            callback.onConnectFail(device, new BleException(why));
        }

        void notifyFailed(String why) {
            handler.removeCallbacks(notifyTimeout);
            BleNotifyCallback notifyCallback = pendingNotify;
            pendingNotify = null;
            notifies.values().remove(notifyCallback);
            notifyCallback.onNotifyFailure(new BleException(why));
        }

        void writeNext() {
            writeCharacteristic.setValue(packets.get(sent));
            handler.postDelayed(writeTimeout, operateTimeout);
            if (!gatt.writeCharacteristic(writeCharacteristic)) {
                writeFailed("write refused");
            }
        }

        void writeFailed(String why) {
            handler.removeCallbacks(writeTimeout);
            BleWriteCallback writeCallback = pendingWrite;
            pendingWrite = null;
            writeCallback.onWriteFailure(new BleException(why));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                if (gatts.get(device.getMac()) != this) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED && !connected) {
                    if (!g.discoverServices()) {
                        fail("service discovery refused");
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (connected) {
                        close();
                        callback.onDisConnected(active, device, g, status);
                    } else {
                        fail("connect failed, status " + status);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (gatts.get(device.getMac()) != this || connected) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail("service discovery failed, status " + status);
                    return;
                }
                handler.removeCallbacks(connectTimeout);
                connected = true;
                callback.onConnectSuccess(device, g, status);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> {
                if (pendingNotify == null) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    notifyFailed("descriptor write failed, status " + status);
                    return;
                }
                handler.removeCallbacks(notifyTimeout);
                BleNotifyCallback notifyCallback = pendingNotify;
                pendingNotify = null;
                notifyCallback.onNotifySuccess();
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> {
                if (pendingWrite == null) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    writeFailed("write failed, status " + status);
                    return;
                }
                handler.removeCallbacks(writeTimeout);
                BleWriteCallback writeCallback = pendingWrite;
                boolean more = ++sent < packets.size();
                if (!more) {
                    pendingWrite = null;
                }
                writeCallback.onWriteSuccess(sent, packets.size(), packets.get(sent - 1));
                if (more) {
                    writeNext();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            handler.post(() -> {
                BleNotifyCallback notifyCallback = notifies.get(characteristic.getUuid());
                if (notifyCallback != null) {
                    notifyCallback.onCharacteristicChanged(value);
                }
            });
        }
    }
}
