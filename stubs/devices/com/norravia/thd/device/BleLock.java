/*
 * Stand-in for a Bluetooth padlock of the AES kind (service 6e40000a-…, one AES-128 block per frame, key from
 * its MAC): it advertises under its name, takes the phone's GATT connection through Robolectric's Bluetooth
 * shadows, answers the time, password, state, open and close frames with its notifications, and keeps its own
 * shackle state and battery level.
 */
package com.norravia.thd.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BleLock {
    static final UUID SERVICE = UUID.fromString("6e40000a-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID NOTIFY = UUID.fromString("6e40000b-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID WRITE = UUID.fromString("6e40000c-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final BluetoothDevice device;
    /** The shackle is released; opened by an open command (the state report's operation byte). */
    public boolean open, byCommand;
    public int battery = 86;
    public String password = "000000";
    private final byte[] key = new byte[16];
    private boolean authorised;
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic notify;

    /** mac "AA:BB:CC:DD:EE:FF"; the phone's Bluetooth must be on before it can see the lock. */
    public BleLock(String mac, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /** Starts advertising: from its next scan on, the phone finds the lock. */
    public void advertise() {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
    }

    /** The user pushes the shackle home by hand: the lock reports its state unasked. */
    public void shut() {
        open = byCommand = false;
        state();
    }

    /** Offers the service on the new connection, sees the phone's writes through its GATT callback, then connects. */
    private void connected(BluetoothGatt g) {
        ShadowBluetoothGatt shadow = shadowOf(g);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        gatt = g;
        phone = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                phone.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                phone.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                phone.onCharacteristicWrite(g, characteristic, status);
                receive(characteristic.getValue());
            }
        });
        String[] mac = device.getAddress().split(":");
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) (i < 6 ? Integer.parseInt(mac[i], 16) : 0x11 * (i - 5));
        }
        authorised = false;
        shadow.notifyConnection(device.getAddress());
    }

    /** One frame FB len [55 seq cmd args… sum] FC…; frames that do not decrypt to that shape are ignored. */
    private void receive(byte[] frame) {
        byte[] p = aes(Cipher.DECRYPT_MODE, frame);
        if (p == null || p[0] != (byte) 0xFB || p[1] < 3 || p[1] > 14 || p[2] != 0x55) {
            return;
        }
        switch (p[4]) {
            case 0x10:
                reply(0x01, 0x10);
                System.arraycopy(p, 5, key, 10, 6);
                break;
            case 0x20:
                authorised = true;
                for (int i = 0; i < 6; i++) {
                    authorised &= p[5 + i] == password.charAt(i) - '0';
                }
                reply(0x02, 0x20, authorised ? 0 : 1);
                break;
            case 0x40:
                if (authorised) state();
                break;
            case 0x30:
            case 0x31:
                if (authorised) {
                    open = byCommand = p[4] == 0x30;
                    reply(0x04, p[4], 0, battery, 1);
                }
                break;
        }
    }

    private void state() {
        reply(0x05, 0x40, battery, open ? 1 : 0, byCommand ? 1 : 0);
    }

    /** Notifies the phone of the pack 55 seq cmd args… sum, encrypted under the current key. */
    private void reply(int seq, int cmd, int... args) {
        byte[] p = new byte[16];
        Arrays.fill(p, (byte) 0xFC);
        p[0] = (byte) 0xFB;
        p[1] = (byte) (args.length + 4);
        p[2] = 0x55;
        p[3] = (byte) seq;
        p[4] = (byte) cmd;
        int sum = seq + cmd;
        for (int i = 0; i < args.length; i++) {
            p[5 + i] = (byte) args[i];
            sum += args[i];
        }
        p[5 + args.length] = (byte) sum;
        notify.setValue(aes(Cipher.ENCRYPT_MODE, p));
        phone.onCharacteristicChanged(gatt, notify);
    }

    private byte[] aes(int mode, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            return null;
        }
    }
}
