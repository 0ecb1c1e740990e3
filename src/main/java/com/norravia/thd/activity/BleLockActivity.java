/*
 * Scans for BLE locks, connects to one, and works out its protocol by matching the device's GATT
 * services against modelList. It then drives an open, close and status exchange over the matched
 * notify and write characteristics. The type field is set on connect and selects both the UUID set
 * and the command builder: BleLockUtil for index 0 and BleLockLYQ802Util for index 1. Device
 * notifications arrive in unpackData, which updates the views and reports state changes through
 * updateLockState, using the location last fetched in initBle. Server lookups by MAC fill devNum
 * and devName through GetDevInfoObserver, or a scan-list label through ChangeDevNameObserver.
 */
package com.norravia.thd.activity;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.location.BDLocation;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.norravia.thd.R;
import com.norravia.thd.adapter.BleLockListAdapter;
import com.norravia.thd.bean.BleLockConfigModel;
import com.norravia.thd.bean.BleLockDevice;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.util.BdLocationUtil;
import com.norravia.thd.util.BleLockLYQ802Util;
import com.norravia.thd.util.BleLockUtil;
import com.norravia.thd.util.ByteUtil;
import com.norravia.thd.util.LinearItemSpace;
import com.norravia.thd.util.LockSPUtil;
import com.norravia.thd.util.YzqPerMissionUtil;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BleLockActivity extends BaseActivity {

    /**
     * The position of an entry in this list is the value stored in type, and every type 0 / type 1
     * branch in this class depends on that order, so entries must not be reordered. The list is
     * static, so all instances share it.
     */
    private static final List<BleLockConfigModel> modelList = new ArrayList<>(2);
    static {
        // 锁类型0
        modelList.add(new BleLockConfigModel( "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff6-0000-1000-8000-00805f9b34fb", "0000fff7-0000-1000-8000-00805f9b34fb"));
        // 锁类型1
        modelList.add(new BleLockConfigModel( "6e40000a-b5a3-f393-e0a9-e50e24dcca9e", "6e40000b-b5a3-f393-e0a9-e50e24dcca9e", "6e40000c-b5a3-f393-e0a9-e50e24dcca9e"));
    }

    /**
     * This is the same list instance handed to the adapter. ChangeDevNameObserver reads and edits
     * it through package access, so it must not be replaced.
     */
    List<BleLockDevice> dataList = new ArrayList<>();
    BleLockListAdapter adapter;
    private RecyclerView recyclerView;
    private TextView nameTV, connectStateTV, lockStateTV, dlTV;
    //锁状态图片
    private ImageView lockIv;
    //连接设备
    private BleDevice mBleDevice;

    /**
     * Filled by GetDevInfoObserver for type 1 only. Every type 1 server update sends devNum, so it
     * is null until that lookup succeeds.
     */
    String devName, devNum;
    /**
     * Keeps "lastDevNum" across app runs, so the close button can report a closed state without a
     * live connection.
     */
    SPUtils lockSP = SPUtils.getInstance("ble-lock-sp");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because initView looks up views from it.
        setContentView(R.layout.activity_ble_lock);

        initView();
    }

    @Override
    protected void initView() {
        initTitleBar("蓝牙锁");

        // BLE setup and the location request in initBle run only once the permissions are granted.
        // The screen closes if any permission is refused, whether once or permanently.
        YzqPerMissionUtil.reqPermission("应用需要蓝牙权限和位置权限来使用蓝牙锁功能", "无法获得蓝牙权限和位置权限，请开启权限后使用", new YzqPerMissionUtil.CallBack() {
            @Override
            public void onGranted(List<String> granted) {
                initBle();
            }

            @Override
            public void onDenied(List<String> denied, List<String> forever) {
                if (denied.size() != 0 || forever.size() != 0) {
                    finish();
                }
            }
        }, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        nameTV = findViewById(R.id.nameTV);
        connectStateTV = findViewById(R.id.connectStateTV);
        lockStateTV = findViewById(R.id.lockStateTV);
        dlTV = findViewById(R.id.dlTV);
        lockIv = findViewById(R.id.lockIv);

        recyclerView = findViewById(R.id.devList);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        float space = getResources().getDimension(R.dimen.x10);
        recyclerView.addItemDecoration(new LinearItemSpace(this, LinearLayoutManager.VERTICAL, (int) space, ActivityCompat.getColor(this, R.color.winBg)));

        adapter = new BleLockListAdapter(this, dataList);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Tapping the already connected device (MACs compared ignoring case) only shows a
                // toast. Any other device goes through connectBle, which drops existing
                // connections first.
                BleDevice bleDevice = dataList.get(position).bleDevice;

                if (mBleDevice != null && mBleDevice.getMac().equalsIgnoreCase(bleDevice.getMac())) {
                    ToastUtils.showShort("设备已链接");
                    return;
                }

                connectBle(bleDevice);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });

        //关锁
        findViewById(R.id.closeLockBtn).setOnClickListener(v -> {
            // Sends no BLE command. It only reports state 0 to the server with the device number
            // saved by GetDevInfoObserver, and does nothing if none has been saved yet.
            String lastDevNum = lockSP.getString("lastDevNum");

            if(TextUtils.isEmpty(lastDevNum)){
                return;
            }

            updateLockState(0, lastDevNum);
        });

        //开锁按钮
        findViewById(R.id.openLockBtn).setOnClickListener(v -> {
            if (mBleDevice == null) {
                ToastUtils.showShort("请先连接设备");
                return;
            }

            // -1 means no service matched on the last connect, so there is no UUID set to write
            // to.
            if(type == -1){
                ToastUtils.showShort("请重新连接设备");
                return;
            }

            byte[] dataByte = null;
            // Type 0 sends the unlock command unconditionally. Type 1 refuses while isLockOpen is
            // true; that flag is kept up to date by the 0x30, 0x31 and 0x40 notifications.
            if(type == 0){
                dataByte = BleLockUtil.getUnLockCmds();
            }else if (type == 1){
                if(isLockOpen){
                    ToastUtils.showShort("请先关锁");
                    return;
                }
                dataByte = BleLockLYQ802Util.openLock();
            }else {
                return;
            }

            // The callback only confirms the write. The lock's answer arrives later through the
            // notify subscription and is handled in unpackData.
            BleManager.getInstance().write(
                    mBleDevice,
                    modelList.get(type).serviceID,
                    modelList.get(type).characteristicWriteID,
                    dataByte,
                    new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            // 发送数据到设备成功(分包发送的情况下，可以通过方法中返回的参数可以查看发送进度)
                            LogUtils.e("onWriteSuccess-----------", total, justWrite, ByteUtil.toHexString(justWrite));
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            // 发送数据到设备失败
                            LogUtils.e("onWriteFailure-----------", exception);
                            ToastUtils.showShort("锁操作失败");
                        }
                    });
        });

        //扫描设备按钮
        findViewById(R.id.searchDevBtn).setOnClickListener(v -> {
            boolean blueEnabled = BleManager.getInstance().isBlueEnable();

            // When Bluetooth is off, the handler only asks to enable it and returns, so the user
            // must tap again to scan.
            if (!blueEnabled) {
                try {
                    ToastUtils.showShort("蓝牙未开启！将自动开启蓝牙");
                    BleManager.getInstance().enableBluetooth();
                } catch (Exception e) {
                    LogUtils.e(e);
                }

                return;
            }
            try {
                //断开所有连接
                BleManager.getInstance().disconnectAllDevice();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            // The list is cleared here and again in onScanStarted, so entries from an earlier scan
            // never mix in.
            showProgressDialog();

            dataList.clear();
            adapter.notifyDataSetChanged();

            // The scan stops after the 5 second timeout set in initBle, and then onScanFinished
            // closes the dialog.
            BleManager.getInstance().scan(new BleScanCallback() {
                @Override
                public void onScanFinished(List<BleDevice> scanResultList) {
                    // 扫描结束，结果即时扫描结果
                    hideProgressDialog();
                    LogUtils.e("onScanFinished--------------------");
                    if (dataList.size() == 0) {
                        ToastUtils.showShort("没有搜索到设备");
                    }
                }

                @Override
                public void onScanStarted(boolean success) {
                    if (success) {
                        showProgressDialog();
                        dataList.clear();
                        adapter.notifyDataSetChanged();
                    }

                    // 开始扫描（主线程）
                    LogUtils.e("onScanStarted--------------------" + success);
                }

                @Override
                public void onScanning(BleDevice result) {
                    // 扫描到一个符合扫描规则的BLE设备（主线程）
                    if (result.getName() == null) {
                        return;
                    }

                    // Keeps only names starting with "RD" or "LOCK", and skips any MAC already
                    // listed. For example, "LOCK01" is added and triggers a server lookup for its
                    // label; "RD7" is added with no lookup; a second "LOCK01" report with the same
                    // MAC is dropped.
                    if ((result.getName().startsWith("RD") || result.getName().startsWith("LOCK")) && !containsLock(result.getMac())) {
                        BleLockDevice device = new BleLockDevice();
                        device.bleDevice = result;
                        dataList.add(device);
                        adapter.notifyDataSetChanged();

                        if (result.getName().startsWith("LOCK")) {
                            changeDevName(result.getMac());
                        }
                    }
                }
            });
        });
    }

    /**
     * Linear search of dataList by MAC, ignoring case. It is used to drop repeated scan reports of
     * the same device.
     */
    private boolean containsLock(String mac) {
        for (BleLockDevice lockDevice : dataList) {
            if (lockDevice.bleDevice.getMac().equalsIgnoreCase(mac)) {
                return true;
            }
        }

        return false;
    }

    //链接蓝牙
    private void connectBle(BleDevice bleDevice) {
        try {
            //断开所有连接
            BleManager.getInstance().disconnectAllDevice();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                showProgressDialog();
                LogUtils.e("onStartConnect--------------------");
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                // 连接失败
                LogUtils.e("onConnectFail:", exception);
                hideProgressDialog();
                setLockState(false, 0);
                ToastUtils.showShort("连接失败: " + exception.toString());
                // Cleared so the open button reports that no device is connected.
                mBleDevice = null;
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                LogUtils.e("onConnectSuccess:", gatt);
                // 连接成功
                hideProgressDialog();
                List<BluetoothGattService> bluetoothGattServices = BleManager.getInstance().getBluetoothGattServices(bleDevice);
                // A null or empty service list ends the connect without setting mBleDevice, so the
                // device counts as not connected.
                if(bluetoothGattServices == null || bluetoothGattServices.size() == 0){
                    setLockState(false, 0);
                    //获取服务列表失败
                    ToastUtils.showShort("无法获取服务列表");
                    return;
                }

                // type is reset before matching, so a result from a previous device cannot leak
                // into this one. The break only leaves the inner loop, so when several services
                // match, the last matching service in the device's list decides type.
                type = -1;
                for (BluetoothGattService service : bluetoothGattServices) {
                    UUID uuid = service.getUuid();

                    for (int i = 0; i < modelList.size(); i++) {
                        BleLockConfigModel configModel = modelList.get(i);
                        if (uuid.toString().equalsIgnoreCase(configModel.serviceID)) {
                            type = i;
                            LogUtils.e("匹配服务成功！", uuid.toString(), type);
                            break;
                        }
                    }
                }

                if (type == -1) {
                    setLockState(false, 0);
                    //匹配服务失败
                    ToastUtils.showShort("匹配服务失败！");
                    return;
                }

                // Stored only after a successful match, so devices with unknown services never
                // enable the open button.
                mBleDevice = bleDevice;
                String mac = mBleDevice.getMac();

                getDevNumByMac(mac);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                LogUtils.e("onDisConnected--------------------");
                //连接断开
                mBleDevice = null;
                setLockState(false, 0);
                isLockOpen = false;
                if(type == 1){
                    findViewById(R.id.openLockBtn).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Valid values run from -1 up to modelList.size() - 1.
     */
    private int type = -1;//modelList中匹配的下标，未匹配为-1
    /**
     * Filled asynchronously by the location callback in initBle. Until that callback fires they
     * stay 0.0, 0.0 and null, and those values are what updateLockState sends.
     */
    private double lon, lat;
    private String addressStr;

    /**
     * Type 0 skips the server: it initialises the key from the MAC, starts sendData at once and
     * shows only the open button. Other types show the close button and fetch device info by the
     * MAC with its colons removed, for example "AA:BB:CC" becomes "AABBCC". GetDevInfoObserver
     * then calls sendData.
     */
    private void getDevNumByMac(String mac) {
        if(type == 0){
            BleLockLYQ802Util.initKey(mac);
            sendData();
            findViewById(R.id.closeLockBtn).setVisibility(View.GONE);
            findViewById(R.id.openLockBtn).setVisibility(View.VISIBLE);
            return;
        }

        findViewById(R.id.closeLockBtn).setVisibility(View.VISIBLE);

        showProgressDialog();
        HttpHelper.getApi().getRD300Info(mac.replace(":", ""))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new GetDevInfoObserver(this, mac));
    }

    /**
     * Subscribes to the matched notify characteristic, so every reply reaches unpackData. 300 ms
     * later it writes the first command: the check command for type 0, or the set-time command for
     * type 1. The method is package-private so GetDevInfoObserver can call it.
     */
    final void sendData() {
        //开启蓝牙锁通道
        BleManager.getInstance().notify(
                mBleDevice,
                modelList.get(type).serviceID,
                modelList.get(type).characteristicNotifyID,
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {
                        // 打开通知操作成功
                        LogUtils.e("注册通知成功--------------------");
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        // 打开通知操作失败
                        LogUtils.e("注册通知失败--------------------", exception);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // 设备返回的数据
                        LogUtils.e("收到通知数据", data);
                        unpackData(data);
                    }
                });

        getWindow().getDecorView().postDelayed(() -> {
            // type is read when the delayed task runs, not when it is posted.
            if(type == 0){
                byte[] dataByte = BleLockUtil.getCheckCmds();
                LogUtils.e("开始写入数据", dataByte);

                BleManager.getInstance().write(
                        mBleDevice,
                        modelList.get(type).serviceID,
                        modelList.get(type).characteristicWriteID,
                        dataByte,
                        new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                // 发送数据到设备成功(分包发送的情况下，可以通过方法中返回的参数可以查看发送进度)
                                LogUtils.e("onWriteSuccess-----------", total, justWrite, ByteUtil.toHexString(dataByte));
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                // 发送数据到设备失败
                                LogUtils.e("onWriteFailure-----------", exception);
                            }
                        });
            }else if(type == 1){
                byte[] dataByte = BleLockLYQ802Util.setTime();
                LogUtils.e("开始写入数据,发送时间指令", dataByte);

                BleManager.getInstance().write(
                        mBleDevice,
                        modelList.get(type).serviceID,
                        modelList.get(type).characteristicWriteID,
                        dataByte,
                        new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                // 发送数据到设备成功(分包发送的情况下，可以通过方法中返回的参数可以查看发送进度)
                                LogUtils.e("onWriteSuccess-----------", total, justWrite, ByteUtil.toHexString(justWrite));
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                // 发送数据到设备失败
                                LogUtils.e("onWriteFailure-----------", exception);
                            }
                        });
            }

        },300);
    }

    /**
     * Set true only when the status query written after a password success has gone through. The
     * next 0x40 notification uses it to tell a queried status from one the lock sent unasked.
     */
    private boolean lastSend = false;
    /**
     * Local copy of the type 1 lock state. It blocks opening while true and is reset on
     * disconnect.
     */
    private boolean isLockOpen = false;
    /**
     * Last type 0 operation reply. An identical repeat notification is ignored, so each distinct
     * reply updates the server only once.
     */
    private byte[] lastSendData;
    /**
     * Type 0 frames are read raw, with bytes 0 and 1 parsed as the kind. Type 1 frames are first
     * decrypted; byte 4 is the kind and the payload starts at byte 5. Any exception, such as an
     * index past the end of a short frame, is caught and shown in a toast.
     */
    private void unpackData(byte[] data) {
        try{
            if(type == 0){
                byte[] kindBytes = new byte[]{data[0], data[1]};

                short kind = ByteUtil.parseBytesToShort(kindBytes);
                // Kind 1 is the connect-check reply. Byte 10 is shown as the battery value, bytes
                // 2 to 9 are the ID, and a zero at byte 14 marks the lock as connected. Bytes 17
                // and 18 are only logged.
                if (kind == 1) {
                    byte battery = data[10];
                    LogUtils.e("连接验证回复", data);
                    LogUtils.e("电量：", battery);
                    //获取设备ID
                    byte[] idBytes = Arrays.copyOfRange(data, 2, 10);
                    LogUtils.e("设备id：", ByteUtil.bytes2ascii(idBytes, 0, idBytes.length), idBytes, ByteUtil.toHexString(idBytes));

                    LogUtils.e("授权结果：", data[14]);
                    if (data[14] == 0) {
                        setLockState(true, battery);
                    }

                    byte[] shortBytes = new byte[]{data[17], data[18]};
                    short dl = ByteUtil.parseBytesToShort(shortBytes);
                    LogUtils.e("电压：", dl);
                } else if (kind == 2) {
                    LogUtils.e("锁操作指令回复", data);
                    // Status 1 means opened and status 2 means locked. The server gets the device
                    // name with "RD" removed after trimming, so " RD1234" is reported as "1234".
                    short state = ByteUtil.parseBytesToShort(new byte[]{data[2], data[3]});
                    LogUtils.e("状态码：", state);
                    if(lastSendData != null && Arrays.equals(lastSendData, data)){
                        LogUtils.e("与上次相同，忽略！");
                        return;
                    }
                    lastSendData = data;

                    if (state == 1) {
                        ToastUtils.showShort("开锁成功");
                        lockStateTV.setText("已开锁");
                        updateLockState(1, mBleDevice.getName().trim().replace("RD", ""));
                    } else if (state == 2) {
                        ToastUtils.showShort("上锁成功");
                        updateLockState(0, mBleDevice.getName().trim().replace("RD", ""));
                        lockStateTV.setText("已关锁");
                    }

                    LogUtils.e("操作结果", data[7]);
                }

                return;
            }

            if(type == 1){
                // Every type 1 field index below refers to the decrypted array, not to the raw
                // notification.
                byte[] bytes = BleLockLYQ802Util.userDecrypt(data);

                byte dataType = bytes[4];

                LogUtils.e("收到新锁通知数据", dataType, bytes);

                switch (dataType){
                    case 0x10 ://初始化密钥并验证密码
                        // putTimeInKey runs before the password check is written 300 ms later.
                        BleLockLYQ802Util.putTimeInKey();
                        getWindow().getDecorView().postDelayed(() -> {
                            byte[] dataByte = BleLockLYQ802Util.checkPwd("000000");
                            BleManager.getInstance().write(
                                    mBleDevice,
                                    modelList.get(type).serviceID,
                                    modelList.get(type).characteristicWriteID,
                                    dataByte,
                                    new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            LogUtils.e("写入密码验证指令成功" + ByteUtil.toHexString(justWrite).toUpperCase());
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                            LogUtils.e("写入密码验证指令异常", exception);
                                            ToastUtils.showShort("写入密码验证指令异常");
                                        }
                                    });
                        }, 300);
                        break;

                    case 0x20 ://密码验证结果
                        // A zero at byte 5 means the password was accepted, and the status query
                        // is then written 300 ms later. lastSend is cleared before that write and
                        // set on its success, so a 0x40 that arrives before the write completes
                        // counts as unasked. A rejected password drops every connection, which
                        // runs onDisConnected.
                        if(bytes[5] == 0){
                            LogUtils.e("验证密码成功");
                            getWindow().getDecorView().postDelayed(() -> {
                                lastSend = false;
                                byte[] dataByte = BleLockLYQ802Util.getState();
                                LogUtils.e("开始写入数据,查询蓝牙锁状态", ByteUtil.toHexString(dataByte));
                                BleManager.getInstance().write(
                                        mBleDevice,
                                        modelList.get(type).serviceID,
                                        modelList.get(type).characteristicWriteID,
                                        dataByte,
                                        new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                lastSend = true;
                                                LogUtils.e("onWriteSuccess-----------", total, justWrite, ByteUtil.toHexString(justWrite));
                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {
                                                LogUtils.e("onWriteFailure-----------", exception);
                                                ToastUtils.showShort("写入查询蓝牙锁状态指令异常");
                                            }
                                        });
                            }, 300);
                        }else {
                            ToastUtils.showShort("验证蓝牙锁密码失败");
                            BleManager.getInstance().disconnectAllDevice();
                        }
                        break;

                    case 0x30 ://开锁
                        // A zero at byte 5 means success. Byte 6 is shown through dlTV, state 1 is
                        // reported with devNum, and the close button replaces the open button.
                        byte openState = bytes[5];
                        if(openState == 0){
                            byte openDl = bytes[6];
                            byte openCode = bytes[7];
                            lockStateTV.setText("已开锁");
                            isLockOpen = true;
                            updateLockState(1, devNum);
                            findViewById(R.id.openLockBtn).setVisibility(View.GONE);
                            findViewById(R.id.closeLockBtn).setVisibility(View.VISIBLE);
                            dlTV.setText("电量：" + openDl);
                        }else {
                            ToastUtils.showShort("开锁失败");
                        }
                        break;
                    case 0x31 ://关锁
                        // Mirrors the open case: zero means success, state 0 is reported with
                        // devNum, and the open button comes back.
                        byte closeState = bytes[5];
                        if(closeState == 0){
                            byte closeDl = bytes[6];
                            byte closeCode = bytes[7];
                            lockStateTV.setText("已关锁");
                            isLockOpen = false;
                            updateLockState(0,  devNum);
                            findViewById(R.id.openLockBtn).setVisibility(View.VISIBLE);
                            findViewById(R.id.closeLockBtn).setVisibility(View.GONE);
                            dlTV.setText("电量：" + closeDl);
                        }else {
                            ToastUtils.showShort("关锁失败");
                        }
                        break;
                    case 0x40 ://锁状态
                        // The flag is captured before it is cleared, so a single query covers
                        // exactly one status reply.
                        boolean wasSent = lastSend;
                        if(lastSend){
                            lastSend = false;
                        }

                        // Byte 5 is the value shown through dlTV, byte 6 is the lock state, and
                        // byte 7 is an extra state byte used in the check below.
                        byte connectDl = bytes[5];
                        byte lockState = bytes[6];
                        byte opState = bytes[7];

                        dlTV.setText("电量：" + connectDl);

                        // Any nonzero lock state counts as open.
                        if(lockState == 0){
                            isLockOpen = false;
                            lockStateTV.setText("已关锁");
                            findViewById(R.id.openLockBtn).setVisibility(View.VISIBLE);
                            findViewById(R.id.closeLockBtn).setVisibility(View.GONE);
                        }else {
                            isLockOpen = true;
                            lockStateTV.setText("已开锁");
                            findViewById(R.id.openLockBtn).setVisibility(View.GONE);
                            findViewById(R.id.closeLockBtn).setVisibility(View.VISIBLE);
                        }

                        setLockState(true, connectDl);

                        // 未经本程序查询而收到的状态，直接上报关锁
                        if(!wasSent){
                            LogUtils.e("直接关锁--");
                            updateLockState(0, devNum);
                            // Returning here also skips the automatic close below.
                            return;
                        }

                        // The close command is sent only for a queried reply in which bytes 6 and
                        // 7 are both 1. For example, (…, 1, 1) writes closeLock 300 ms later,
                        // while (…, 1, 0) or (…, 0, 1) stops here.
                        if (lockState != 1 || opState != 1) {
                            break;
                        }

                        getWindow().getDecorView().postDelayed(() -> {
                            byte[] dataByte = BleLockLYQ802Util.closeLock();
                            LogUtils.e("开始写入数据,查询蓝牙锁状态", ByteUtil.toHexString(dataByte));
                            BleManager.getInstance().write(
                                    mBleDevice,
                                    modelList.get(type).serviceID,
                                    modelList.get(type).characteristicWriteID,
                                    dataByte,
                                    new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功(分包发送的情况下，可以通过方法中返回的参数可以查看发送进度)
                                            LogUtils.e("onWriteSuccess-----------", total, justWrite, ByteUtil.toHexString(justWrite));
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                            // 发送数据到设备失败
                                            LogUtils.e("onWriteFailure-----------", exception);
                                            ToastUtils.showShort("写入关锁指令异常");
                                        }
                                    });

                        }, 300);

                        break;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            ToastUtils.showShort("蓝牙锁数据解包异常：" + e);
        }
    }

    /**
     * Shows the progress dialog and posts the stored address, latitude, longitude, the phone from
     * LockSPUtil, the device number and the state as "0" or "1". UpdateLockStateObserver closes
     * the dialog when the call returns.
     */
    private void updateLockState(int lockState, String devNum) {
        showProgressDialog();

        LogUtils.e("执行开锁状态接口--------------------", lockState == 1);

        HttpHelper.getApi().updateRD300Status(addressStr, String.valueOf(lat), String.valueOf(lon), LockSPUtil.getLockTel(), devNum, String.valueOf(lockState))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new UpdateLockStateObserver(this, lockState));
    }

    /**
     * The connected branch reads mBleDevice, so it is only called after mBleDevice has been set.
     * For type 1 the label is "devNum    devName" once devNum is known, otherwise the trimmed
     * device name. The disconnected branch also resets every view to its closed state.
     */
    private void setLockState(boolean isConnect, int dl) {
        if (isConnect) {
            if(type == 1){
                nameTV.setText(devNum == null ? mBleDevice.getName().trim() : devNum + "    " + devName);
            }else {
                nameTV.setText(mBleDevice.getName().trim());
            }
            lockIv.setImageResource(R.drawable.img_ble_lock_ic_p);
            dlTV.setText("电量：" + dl);
            connectStateTV.setText("已连接");
        } else {
            lockIv.setImageResource(R.drawable.img_ble_lock_n);
            nameTV.setText("--");
            dlTV.setText("电量：" + 0);
            connectStateTV.setText("未连接");
            lockStateTV.setText("已关锁");
        }
    }

    /**
     * Clears the list, disconnects every device and releases the BleManager resources when the
     * screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        dataList.clear();
        adapter.notifyDataSetChanged();
        //断开所有连接
        BleManager.getInstance().disconnectAllDevice();
        //释放所有资源
        BleManager.getInstance().destroy();
    }

    /**
     * Makes one location request, whose callback fills lat, lon and addressStr. Then it
     * initialises BleManager with the application context, sets connect and operation timeouts of
     * 5 seconds, turns on BLE logging only when LogUtils logging is on, and sets a 5 second scan
     * timeout.
     */
    private void initBle() {
        BdLocationUtil.getInstance().requestLocation((BDLocation location) -> {
            lat = location.getLatitude();
            lon = location.getLongitude();
            addressStr = location.getAddrStr();

            LogUtils.e("获取位置", lat, lon, addressStr);
        });

        //初始化
        BleManager.getInstance().init(getApplication());

        //配置日志
        BleManager.getInstance().enableLog(LogUtils.getConfig().isLogSwitch()).setConnectOverTime(5 * 1000).setOperateTimeout(5 * 1000);

        //设置扫描规则
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setScanTimeOut(5 * 1000)              // 扫描超时时间
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    /**
     * Unlike getDevNumByMac, this lookup shows no progress dialog. Its result only changes the
     * label of the matching scan entry.
     */
    private void changeDevName(String mac) {
        HttpHelper.getApi().getRD300Info(mac.replace(":", ""))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ChangeDevNameObserver(this, mac));
    }
}
