/*
 * Shows a vehicle's cached temperature records in a list and prints them as a text receipt on a
 * paired classic Bluetooth printer. initView pulls the records from the in-memory cache under
 * PRINT_DATA_KEY, loads the saved print config and product list, and wires the buttons. Tapping
 * the status text runs bleInit, which needs Bluetooth permission and an enabled adapter, connects,
 * and hands the connection's output stream to PrintUtils. testPrint runs only once blueConnect is
 * set; it groups records by day and writes the receipt from a background thread through that
 * shared stream. onRestart closes the screen when the interval or sort order was changed, and
 * onDestroy drops the stream and tears down the Bluetooth manager.
 */
package com.norravia.thd.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allenliu.classicbt.BleManager;
import com.allenliu.classicbt.Connect;
import com.allenliu.classicbt.listener.ConnectResultlistner;
import com.blankj.utilcode.util.CacheMemoryStaticUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ReflectUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.R;
import com.norravia.thd.adapter.PrintDataAdapter;
import com.norravia.thd.bean.PrintConfigModel;
import com.norravia.thd.bean.PrintProductModel;
import com.norravia.thd.util.ByteUtil;
import com.norravia.thd.util.PrintConfigUtil;
import com.norravia.thd.util.PrintModelUtil;
import com.norravia.thd.util.PrintUtils;
import com.lxj.xpopup.XPopup;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PrintDataActivity extends BaseActivity {

    /**
     * Key of the List<Data> expected in CacheMemoryStaticUtils; onPause removes that entry only
     * once the activity is finishing.
     */
    public static final String PRINT_DATA_KEY = "PrintDataActivity-KEY";

    /**
     * Holds the records in cached order; the same list instance backs the adapter, and testPrint
     * takes its first and last entries as the ends of the time range.
     */
    private List<Data> dataList = new ArrayList<>();
    private String carName;//车辆名称
    private String carNumber;//车牌号
    private PrintConfigModel config;
    private List<PrintProductModel> modelList;
    /**
     * Captured once in initView and never refreshed, so onRestart can tell whether the saved
     * interval was edited meanwhile.
     */
    private int jg;//打印间隔
    /**
     * Captured once like jg; when it equals 1, testPrint treats the last record as the start time
     * and the first as the end time.
     */
    private int sort;//数据排序
    private TextView printStatusTv;
    /**
     * Non-null only between connectSuccess and connectFailed or disconnected; it gates printing
     * and stops bleInit from connecting twice.
     */
    private Connect blueConnect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_data);
        initView();
    }

    @Override
    protected void initView() {
        // A null or empty cache shows a toast and closes the screen; the early return leaves the
        // list, buttons and labels unset, so nothing can be printed.
        List<Data> cacheDataList = CacheMemoryStaticUtils.get(PRINT_DATA_KEY);
        if (cacheDataList == null || cacheDataList.size() == 0) {
            ToastUtils.showShort("无打印数据");
            // The 500 ms delay lets the toast appear before the activity finishes.
            getWindow().getDecorView().postDelayed(() -> finish(), 500);
            return;
        }
        dataList.addAll(cacheDataList);
        initTitleBarWithRight("打印数据", "打印设置", view -> {
            startActivity(new Intent(this, PrintConfigActivity.class));
        });
        printStatusTv = findViewById(R.id.printStatusTv);
        // Must run before isSupported here and before getPairedDevices in bleInit, which both use
        // the shared manager.
        BleManager.getInstance().init(getApplicationContext());
        BleManager.getInstance().setForegroundService(true);
        if (!BleManager.getInstance().isSupported()) {
            ToastUtils.showShort("不支持蓝牙！");
        }
        // Connecting is started only by this tap; bleInit returns at once when a connection
        // already exists.
        printStatusTv.setOnClickListener(v -> {
            bleInit();
        });
        config = PrintConfigUtil.getConfig();
        modelList = PrintModelUtil.get();
        jg = config.printJG;
        sort = config.dataSortAscending;
        findViewById(R.id.okBtn).setOnClickListener(v -> {
            new XPopup.Builder(this)
                    .asConfirm("确定打印？", null, () -> {
                        // The connection is checked only after the user confirms, so the dialog
                        // appears even with no printer connected.
                        if (blueConnect == null) {
                            ToastUtils.showShort("蓝牙打印机未连接！！！");
                            return;
                        }
                        testPrint();
                    })
                    .show();
        });
        RecyclerView dataListRv = findViewById(R.id.list);
        dataListRv.setHasFixedSize(true);
        dataListRv.setLayoutManager(new LinearLayoutManager(this));
        dataListRv.setAdapter(new PrintDataAdapter(this, R.layout.layout_order_desc_state, dataList));

        // If an extra is absent, getStringExtra returns null and string concatenation shows the
        // word null in both the labels and the receipt.
        carName = getIntent().getStringExtra("carName");
        carNumber = getIntent().getStringExtra("carNumber");
        TextView nameTv = findViewById(R.id.nameTv);
        TextView numberTv = findViewById(R.id.numberTv);
        nameTv.setText("名称：" + carName);
        numberTv.setText("车牌号：" + carNumber);
    }

    /**
     * 打印数据
     */
    private void testPrint() {
        // Groups records by the first 10 characters of their timestamp; LinkedHashMap keeps the
        // groups in the order each key first appears. A null or shorter timestamp throws in
        // substring, and that record is skipped from the rows but still counts for the start and
        // end times.
        Map<String, List<Data>> dateMap = new LinkedHashMap<>(20);
        for (Data data : dataList) {
            String time = data.dateTimeStr;
            try {
                String date = time.substring(0, 10);
                if (dateMap.containsKey(date)) {
                    dateMap.get(date).add(data);
                } else {
                    List<Data> list = new ArrayList<>(10);
                    list.add(data);
                    dateMap.put(date, list);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // All printer writes happen on this worker thread, and the progress dialog is shown and
        // hidden through runOnUiThread.
        new Thread(() -> {
            runOnUiThread(() -> showProgressDialog("正在传输打印数据"));
            //初始化
            PrintUtils.selectCommand(PrintUtils.RESET);
            //默认行距
            PrintUtils.selectCommand(PrintUtils.LINE_SPACING_DEFAULT);
            //居中
            PrintUtils.selectCommand(PrintUtils.ALIGN_CENTER);

            // An empty or null config title falls back to the fixed default heading.
            if (TextUtils.isEmpty(config.title)) {
                PrintUtils.printText("冷链记录确认单\n\n");
            } else {
                PrintUtils.printText(config.title + "\n\n");
            }

            PrintUtils.printText("--------------------------------\n");

            PrintUtils.selectCommand(PrintUtils.ALIGN_LEFT);
            // Each header field is printed only when it is non-empty, so unset fields leave no
            // blank line.
            if (!TextUtils.isEmpty(config.receiveDW)) {
                PrintUtils.printText("收货单位：" + config.receiveDW + "\n");
            }
            if (!TextUtils.isEmpty(config.postDW)) {
                PrintUtils.printText("送货单位：" + config.postDW + "\n");
            }
            if (!TextUtils.isEmpty(config.postNumber)) {
                PrintUtils.printText("送货单号：" + config.postNumber + "\n");
            }
            if (!TextUtils.isEmpty(config.carNumber)) {
                PrintUtils.printText("车牌号：" + config.carNumber + "\n");
            }
            if (!TextUtils.isEmpty(config.remark)) {
                PrintUtils.printText("备注：" + config.remark + "\n");
            }

            //产品信息
            if (modelList != null && modelList.size() > 0) {
                // The product section with its separator is printed only when at least one product
                // model exists.
                PrintUtils.printText("--------------------------------\n");

                PrintUtils.printText("产品信息：\n");
                PrintUtils.printText("\n");
                for (PrintProductModel model : modelList) {
                    PrintUtils.printText("产品名称：" + model.name + "\n");
                    PrintUtils.printText("产品批号：" + model.pickNumber + "\n");
                    PrintUtils.printText("产品数量：" + model.count + "\n");
                    PrintUtils.printText("\n");
                }
            }

            PrintUtils.printText("--------------------------------\n");
            PrintUtils.printText("名称：" + carName + "\n");
            PrintUtils.printText("车牌号：" + carNumber + "\n");

            // Switches back to normal text mode before the table, after the centered and
            // left-aligned header.
            PrintUtils.selectCommand(PrintUtils.NORMAL);
            // The column count comes from the first record only; initView guarantees the list is
            // non-empty. For example, "3.2,4.1" splits into 2 parts and prints the t1 t2 header;
            // more than 4 parts prints no header at all. Java's split drops trailing empty parts,
            // so "3.2," counts as 1.
            String temp = dataList.get(0).temp;
            switch (temp.split(",").length) {
                case 4:
                    PrintUtils.printText("时间    t1    t2    t3    t4\n");
                    break;
                case 3:
                    PrintUtils.printText("时间    t1    t2    t3\n");
                    break;
                case 2:
                    PrintUtils.printText("时间    t1    t2\n");
                    break;
                case 1:
                    // The single-probe header repeats the time and t1 pair because each row below
                    // holds two records.
                    PrintUtils.printText("时间    t1     时间    t1\n");
                    break;
            }
            // Both stay "--" when reading the first or last timestamp throws below.
            String minTime = "--";
            String maxTime = "--";
            Iterator<Map.Entry<String, List<Data>>> iterator = dateMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, List<Data>> next = iterator.next();
                List<Data> dayList = next.getValue();
                PrintUtils.printText(next.getKey() + "\n");
                // The layout chosen from the first record applies to every day, even if later
                // records carry a different number of readings.
                if (temp.split(",").length > 1) {
                    for (int i = 0; i < dayList.size(); i++) {
                        Data record = dayList.get(i);
                        String time = "00:00";
                        try {
                            // Takes the text after the first space and keeps its first 5
                            // characters, so "08:30:15" gives "08:30"; any failure keeps "00:00".
                            time = record.dateTimeStr.split(" ")[1].substring(0, 5);
                        } catch (Exception ea) {
                        }
                        // Pads the time to an 8-character column; a 5-character time gets 3
                        // spaces, and anything longer gets no padding rather than being cut.
                        int timePad = 8 - time.length();
                        if (timePad < 0) {
                            timePad = 0;
                        }
                        StringBuilder row = new StringBuilder(16);
                        row.append(time);
                        for (int j = 0; j < timePad; j++) {
                            row.append(" ");
                        }
                        String[] temps = record.temp.split(",");
                        for (String s : temps) {
                            // Empty readings and the literal text null both print as "--".
                            if (TextUtils.isEmpty(s) || "null".equals(s)) {
                                s = "--";
                            }
                            // Each reading is padded to 6 characters, so "-12.5" gets one space;
                            // longer values push later columns to the right instead of being
                            // truncated.
                            int tempPad = 6 - s.length();
                            if (tempPad < 0) {
                                tempPad = 0;
                            }
                            row.append(s);
                            for (int k = 0; k < tempPad; k++) {
                                row.append(" ");
                            }
                        }
                        PrintUtils.printText(row.toString() + "\n");
                    }
                } else {
                    // 单探头时每行打印两条记录
                    for (int i = 0; i < dayList.size(); i++) {
                        // Same time and reading formatting as the multi-probe branch, applied to
                        // the left half of the row.
                        Data record = dayList.get(i);
                        String time = "00:00";
                        try {
                            time = record.dateTimeStr.split(" ")[1].substring(0, 5);
                        } catch (Exception ea) {
                        }
                        int timePad = 8 - time.length();
                        if (timePad < 0) {
                            timePad = 0;
                        }
                        StringBuilder row = new StringBuilder(16);
                        row.append(time);
                        for (int j = 0; j < timePad; j++) {
                            row.append(" ");
                        }
                        String[] temps = record.temp.split(",");
                        for (String s : temps) {
                            if (TextUtils.isEmpty(s) || "null".equals(s)) {
                                s = "--";
                            }
                            int tempPad = 6 - s.length();
                            if (tempPad < 0) {
                                tempPad = 0;
                            }
                            row.append(s);
                            for (int k = 0; k < tempPad; k++) {
                                row.append(" ");
                            }
                        }
                        // Advances to the next record so it shares this line, and the loop's own
                        // increment then skips past it; five records print as pairs (0,1), (2,3)
                        // and then 4 alone.
                        i++;
                        if (i < dayList.size()) {
                            Data secondRecord = dayList.get(i);
                            String secondTime = "00:00";
                            try {
                                secondTime = secondRecord.dateTimeStr.split(" ")[1].substring(0, 5);
                            } catch (Exception ea) {
                            }
                            int secondTimePad = 8 - secondTime.length();
                            if (secondTimePad < 0) {
                                secondTimePad = 0;
                            }
                            StringBuilder secondHalf = new StringBuilder(16);
                            secondHalf.append(secondTime);
                            for (int j = 0; j < secondTimePad; j++) {
                                secondHalf.append(" ");
                            }
                            String[] secondTemps = secondRecord.temp.split(",");
                            for (String s : secondTemps) {
                                if (TextUtils.isEmpty(s) || "null".equals(s)) {
                                    s = "--";
                                }
                                int tempPad = 6 - s.length();
                                if (tempPad < 0) {
                                    tempPad = 0;
                                }
                                secondHalf.append(s);
                                for (int k = 0; k < tempPad; k++) {
                                    secondHalf.append(" ");
                                }
                            }
                            // A single space separates the two halves of the row.
                            row.append(" " + secondHalf.toString());
                        }
                        PrintUtils.printText(row.toString() + "\n");
                    }
                }
            }
            // The range uses the first and last entries of the whole list, not of the day groups.
            // With sort 1 and a list of 10:00, 09:00, 08:00, the start is 08:00 and the end is
            // 10:00.
            if (dataList.size() > 0) {
                try {
                    String firstTime = dataList.get(0).dateTimeStr;
                    String lastTime = dataList.get(dataList.size() - 1).dateTimeStr;
                    if (sort == 1) {
                        minTime = lastTime;
                        maxTime = firstTime;
                    } else {
                        minTime = firstTime;
                        maxTime = lastTime;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            PrintUtils.printText("--------------------------------\n");
            PrintUtils.printText("有效开始时间:" + minTime + "\n");
            PrintUtils.printText("有效结束时间:" + maxTime + "\n");
            PrintUtils.printText("--------------------------------\n");
            PrintUtils.printText("\n");
            PrintUtils.printText("送货人:_________________________\n");
            PrintUtils.printText("\n");
            PrintUtils.printText("收货人:_________________________\n");
            PrintUtils.printText("\n");
            PrintUtils.printText("--------------------------------\n");

            // The print timestamp line is optional and controlled by the saved config.
            if (config.printTime) {
                PrintUtils.printText("打印时间:" + ByteUtil.toDateFormat(new Date()) + "\n");
            }
            PrintUtils.printText("打印完成\n\n\n");
            dateMap.clear();

            // Hidden once every write call has returned, whether or not the printer finished
            // printing.
            runOnUiThread(() -> hideProgressDialog());
        }).start();
    }

    /**
     * 蓝牙初始化及连接打印机
     */
    @SuppressLint("MissingPermission")
    private void bleInit() {
        // A disconnect or failed connect clears blueConnect, so a later tap runs the full connect
        // path again.
        if (blueConnect != null) {
            return;
        }

        // From Android 12 (API 31) Bluetooth access needs the runtime BLUETOOTH_CONNECT and
        // BLUETOOTH_SCAN permissions; older releases use BLUETOOTH and BLUETOOTH_ADMIN.
        boolean permissionNew = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;

        Set<BluetoothDevice> bondedDevices;
        // A SecurityException while listing paired devices is the sign that permission is missing.
        // Granting reruns bleInit from the start, and denial only shows a toast.
        try {
            bondedDevices = BleManager.getInstance().getPairedDevices();
        } catch (SecurityException e) {
            if (permissionNew) {
                PermissionUtils.permission(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
                        .callback(new PermissionUtils.SimpleCallback() {
                            @Override
                            public void onGranted() {
                                bleInit();
                            }

                            @Override
                            public void onDenied() {
                                ToastUtils.showShort("无法获取蓝牙连接权限，不能使用蓝牙打印机");
                            }
                        })
                        .request();
            } else {
                PermissionUtils.permission(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
                        .callback(new PermissionUtils.SimpleCallback() {
                            @Override
                            public void onGranted() {
                                bleInit();
                            }

                            @Override
                            public void onDenied() {
                                ToastUtils.showShort("无法获取蓝牙权限，不能使用蓝牙打印机");
                            }
                        })
                        .request();
            }
            return;
        }
        try {
            // The adapter is read by reflection from the manager's private field. A missing field
            // or a null adapter throws here, which aborts the connect with a toast.
            BluetoothAdapter mAdapter = ReflectUtils.reflect(BleManager.getInstance()).field("mBluetoothAdapter")
                    .get();
            if (!mAdapter.isEnabled()) {
                ToastUtils.showShort("请先开启蓝牙！");
                // The confirm action is empty; the user must enable Bluetooth and tap the status
                // text again.
                new XPopup.Builder(this)
                        .asConfirm("请先开启蓝牙！", "", () -> {

                        }, null, true)
                        .show();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShort("初始化蓝牙失败！请退出重试");
            return;
        }

        // Used only to record whether any paired device matches; the loop stops at the first
        // match.
        List<BluetoothDevice> printerList = new ArrayList<>();
        int size = bondedDevices.size();
        if (size > 0) {
            for (BluetoothDevice device : bondedDevices) {
                // Only an already paired device with one of these names is used. If none is
                // paired, the user is offered the system Bluetooth settings.
                if ("anquan365".equals(device.getName()) || "ble_anquan365".equals(device.getName())) {
                    printerList.add(device);
                    break;
                }
            }
            if (printerList.size() > 0) {
                BluetoothDevice targetDevice = null;
                // A device with the first name wins over the second; neither loop breaks, so among
                // several devices with the same name the last one in set order is chosen.
                for (BluetoothDevice device : bondedDevices) {
                    if ("anquan365".equals(device.getName())) {
                        targetDevice = device;
                    }
                }
                if (targetDevice == null) {
                    for (BluetoothDevice device : bondedDevices) {
                        if ("ble_anquan365".equals(device.getName())) {
                            targetDevice = device;
                        }
                    }
                }
                // Cannot be null here, because printerList found at least one device with one of
                // the two names.
                LogUtils.e(targetDevice.getName());
                showProgressDialog("正在尝试连接 anquan365");

                // An effectively final copy that the anonymous listener can capture.
                BluetoothDevice finalTargetDevice = targetDevice;
                BleManager.getInstance().connect(targetDevice, new ConnectResultlistner() {
                    @Override
                    public void connectSuccess(Connect connect) {
                        //连接蓝牙成功
                        hideProgressDialog();
                        blueConnect = connect;
                        printStatusTv.setText("已连接打印机：" + finalTargetDevice.getName());
                        printStatusTv.setTextColor(Color.parseColor("#49A300"));
                        try {
                            // PrintUtils writes to a raw OutputStream taken by reflection from the
                            // connection's write thread. blueConnect and the status text are set
                            // before this lookup, so they stay connected even when it throws and
                            // is only logged.
                            Object writeThread = ReflectUtils.reflect(connect).field("writeThread").get();
                            OutputStream mOutputStream = ReflectUtils.reflect(writeThread).field("mmOutStream")
                                    .get();
                            if (mOutputStream == null) {
                                throw new RuntimeException("OutputStream==null !!!");
                            }
                            PrintUtils.setOutputStream(mOutputStream);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void connectFailed(Exception e) {
                        hideProgressDialog();
                        // Clearing the connection lets the next tap on the status text try again.
                        blueConnect = null;
                        printStatusTv.setTextColor(Color.RED);
                        printStatusTv.setText("连接蓝牙打印机失败,点击重试");
                        LogUtils.e(e);
                    }

                    @Override
                    public void disconnected() {
                        // Resets the state so printing is refused and a tap reconnects.
                        blueConnect = null;
                        printStatusTv.setTextColor(Color.RED);
                        printStatusTv.setText("已断开打印机，点击连接");
                    }
                });

            } else {
                // Reached when devices are paired but none has a printer name; the dialog opens
                // the system Bluetooth settings for pairing.
                ToastUtils.showShort("请先连接打印机");
                printStatusTv.setTextColor(Color.RED);
                printStatusTv.setText("未连接打印机,点击连接");
                new XPopup.Builder(this)
                        .asConfirm("是否现在去连接打印机？", null, () -> {
                            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                        })
                        .show();
            }
        } else {
            // Reached when nothing is paired at all; same prompt as the unmatched case.
            ToastUtils.showShort("请先连接打印机");
            printStatusTv.setTextColor(Color.RED);
            printStatusTv.setText("未连接打印机,点击连接");
            new XPopup.Builder(this)
                    .asConfirm("是否现在去连接打印机？", null, () -> {
                        startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                    })
                    .show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Configuration changes do not finish the activity, so the cached records stay available
        // to a recreated instance and are removed only on a real exit.
        if (isFinishing()) {
            try {
                CacheMemoryStaticUtils.remove(PRINT_DATA_KEY);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static stream in PrintUtils so it no longer refers to this connection, then
        // shuts down the shared Bluetooth manager.
        PrintUtils.setOutputStream(null);
        BleManager.getInstance().destory();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloaded so the next print uses header fields and products edited in the settings
        // screen.
        config = PrintConfigUtil.getConfig();
        modelList = PrintModelUtil.get();
        // A changed interval means the cached records no longer match the settings. The dialog
        // cannot be dismissed and its confirm closes the screen; if both values changed, two such
        // dialogs appear.
        if (jg != config.printJG) {
            new XPopup.Builder(this)
                    .autoDismiss(false)
                    .dismissOnBackPressed(false)
                    .dismissOnTouchOutside(false)
                    .asConfirm("提示", "由于修改了打印间隔需要重新搜索数据！", () -> {
                        finish();
                    }, null, true)
                    .show();
        }
        if (sort != config.dataSortAscending) {
            new XPopup.Builder(this)
                    .autoDismiss(false)
                    .dismissOnBackPressed(false)
                    .dismissOnTouchOutside(false)
                    .asConfirm("提示", "由于修改了数据排序需要重新搜索数据！", () -> {
                        finish();
                    }, null, true)
                    .show();
        }
    }

    /**
     * One record: a timestamp string and a comma-separated list of readings, one per probe, which
     * testPrint splits into columns.
     */
    public static class Data {
        public String dateTimeStr;
        public String temp;
    }
}
