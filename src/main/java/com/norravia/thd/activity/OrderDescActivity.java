/*
 * Shows one order as a list of stages with their temperature samples. The order is loaded from one
 * of two endpoints, depending on whether the screen was opened as the recipient (the "sj" extra)
 * or by order id. The loaded stages and goods land in dataList and goodsList. NormalOrderObserver
 * and OrderDescInfoObserver fill these lists in place, and testPrint, the end-order button and the
 * report menu read them. Printing needs a Bluetooth connection, which bleInit starts when the
 * status text is tapped; testPrint then streams the receipt through PrintUtils on a worker thread
 * and reports the print to the server. onCreate must run initView before loadData, because loading
 * reads isSJ, orderNo and config, which initView sets.
 */
package com.norravia.thd.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.allenliu.classicbt.BleManager;
import com.allenliu.classicbt.Connect;
import com.allenliu.classicbt.listener.ConnectResultlistner;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ReflectUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.R;
import com.norravia.thd.adapter.OrderDescNewAdapter;
import com.norravia.thd.bean.PrintConfigModel;
import com.norravia.thd.bean.PrintProductModel;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.Urls;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.OrderDescInfo;
import com.norravia.thd.util.ByteUtil;
import com.norravia.thd.util.PDFDownUtil;
import com.norravia.thd.util.PrintConfigUtil;
import com.norravia.thd.util.PrintModelUtil;
import com.norravia.thd.util.PrintUtils;
import com.norravia.thd.util.StrNullUtil;
import com.lxj.xpopup.XPopup;
import com.trello.rxlifecycle2.android.ActivityEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class OrderDescActivity extends BaseActivity {

    /**
     * Package-visible so the observers can call notifyDataSetChanged after refilling dataList.
     */
    OrderDescNewAdapter adapter;
    private TextView printStatusTv;
    /**
     * Set only by connectSuccess, and cleared on a failed connection or a disconnect. While it is
     * non-null, bleInit returns at once and the print button may start testPrint.
     */
    private Connect blueConnect;
    /**
     * Print settings, read in initView and again in onRestart. Its interval, sort flag, titles and
     * header fields feed the order requests, the PDF URL and the printed receipt.
     */
    private PrintConfigModel config;
    /**
     * Interval sent with the last order request; onRestart compares it with the current setting to
     * decide whether to reload.
     */
    private int printInterval;
    /**
     * Sort flag sent with the last request; testPrint swaps the effective start and end times when
     * it is 1.
     */
    private int sort;
    /**
     * Order id from the "id" extra, 0 when absent; only getOrderNormal uses it.
     */
    private int orderId;
    /**
     * Package-visible so EndOrderObserver and OrderDescInfoObserver can switch its text to the
     * ended state.
     */
    TextView endOrderBtn;
    private boolean isSJ = false;//是否收件人
    /**
     * In the recipient view this comes from the "no" extra; otherwise it comes from the first
     * stage of a normal load. While it is empty, the report menu refuses to run.
     */
    String orderNo;
    /**
     * Product entries stored locally by PrintModelUtil. They are printed alongside the server's
     * goods and reloaded in onRestart.
     */
    private List<PrintProductModel>modelList;

    /**
     * Stages of the current order. The adapter is built with this list, so the observers clear and
     * refill it instead of assigning a new one, and then call notifyDataSetChanged.
     */
    List<OrderDescInfo.DevOrderAndTempDataVoListBean> dataList = new ArrayList<>();
    /**
     * Goods returned with the order, refilled by the observers on each successful load and printed
     * by testPrint.
     */
    List<OrderDescInfo.GoodsListBean> goodsList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_desc);
        initView();
        loadData();
    }

    @Override
    protected void initView() {
        printStatusTv = findViewById(R.id.printStatusTv);
        // Tapping the status text is the only way a printer connection is started; it also serves
        // as the retry after a failure or disconnect.
        printStatusTv.setOnClickListener(v -> {
            bleInit();
        });
        modelList = PrintModelUtil.get();
        initTitleBarWithRight("订单详情", "菜单", view -> {
            new XPopup.Builder(OrderDescActivity.this)
                    .atView(view)
                    .asAttachList(new String[]{"打印设置", "生成报告"}, null,
                            (position, text) -> {
                                // Menu position 0 opens the print settings, and the other entry
                                // downloads the PDF report.
                                if (position == 0) {
                                    startActivity(new Intent(OrderDescActivity.this, PrintConfigActivity.class));
                                }
                                else{
                                    // The report request is keyed by order number, so the download
                                    // is refused until one is known.
                                    if(TextUtils.isEmpty(orderNo)){
                                        ToastUtils.showShort("订单号为空");
                                        return;
                                    }
                                    PermissionUtils.permission("android.permission.WRITE_EXTERNAL_STORAGE",
                                            "android.permission.READ_EXTERNAL_STORAGE").callback(new PermissionUtils.SimpleCallback() {
                                        @Override
                                        public void onGranted() {
                                            showProgressDialog();
                                            // The group-title switch is sent as 1 or 0, and a null
                                            // title becomes an empty string before it is
                                            // URL-encoded as UTF-8.
                                            int groupNameFlag=config.withGroupTitle?1:0;
                                            String title=config.groupTitle!=null?config.groupTitle:"";
                                            try {
                                                //中文需要转码
                                                title= URLEncoder.encode(title,"UTF-8");
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                            // The query carries the order number, the configured
                                            // print interval, the encoded title and the group
                                            // flag; onFinish receives the saved file's path.
                                            PDFDownUtil.download(Urls.BASE_URL + "app/orderReportDownloadPdf?orderNo="+
                                                    orderNo+"&interval="+config.printJG+"&title="+title+"&groupNameFlag="+groupNameFlag, orderNo, new PDFDownUtil.DownloadCallback() {
                                                @Override
                                                public void onError(Exception e) {
                                                    hideProgressDialog();
                                                    httpError(e);
                                                }
                                                @Override
                                                public void onFinish(String s) {
                                                    hideProgressDialog();
                                                    File file = new File(s);
                                                    // A zero-length download is treated as no report: it
                                                    // is deleted and neither shown nor copied.
                                                    if (file.exists() && file.length() == 0) {
                                                        file.delete();
                                                        ToastUtils.showShort("没有对应报告！！");
                                                        return;
                                                    }
                                                    // The viewer is opened with the downloaded path
                                                    // before the copy below, so a failed copy still
                                                    // leaves the report displayed.
                                                    Intent intent = new Intent(OrderDescActivity.this, PDFLoadActivity.class);
                                                    intent.putExtra("pdf", s);
                                                    startActivity(intent);
                                                    //保存到目录
                                                    try {
                                                        File dir = getExternalFilesDir(null);
                                                        if (dir == null) {
                                                            ToastUtils.showShort("无法获取存储目录");
                                                            return;
                                                        }
                                                        // Reports are kept in a "thd" folder under the
                                                        // app-specific external files directory, created on
                                                        // first use.
                                                        File reportDir = new File(dir, "thd");
                                                        if (!reportDir.exists()) {
                                                            reportDir.mkdirs();
                                                        }
                                                        // Only the first older file whose name contains
                                                        // orderNo is removed, because the loop breaks after
                                                        // one delete. The new download is then copied in
                                                        // under its own name.
                                                        List<File> files = FileUtils.listFilesInDir(reportDir);
                                                        if (files.size() > 0) {
                                                            for (File f : files) {
                                                                if (f.exists() && f.isFile() && f.getName().contains(orderNo)) {
                                                                    //删除原来存在的报告
                                                                    f.delete();
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        File src = new File(s);
                                                        File targetFile = new File(reportDir, src.getName());
                                                        FileUtils.copy(src, targetFile);
                                                        ToastUtils.showShort("文件成功存入：" + targetFile.getParent());
                                                    } catch (Throwable e) {
                                                        e.printStackTrace();
                                                        ToastUtils.showShort("保存文件失败");
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void onDenied() {
                                            ToastUtils.showShort("无法获取存储权限，不能进行文件下载！");
                                        }
                                    }).request();
                                }
                            })
                    .show();
        });

        Intent intent = getIntent();
        orderId = intent.getIntExtra("id", 0);
        isSJ = getIntent().getBooleanExtra("sj", false);//是否是收件人
        endOrderBtn = findViewById(R.id.endOrderBtn);
        // Only the recipient view takes its order number from the intent and shows the end-order
        // button; otherwise orderNo waits for NormalOrderObserver.
        if (isSJ) {
            orderNo = getIntent().getStringExtra("no");
            endOrderBtn.setVisibility(View.VISIBLE);
        } else {
            endOrderBtn.setVisibility(View.GONE);
        }
        endOrderBtn.setOnClickListener(v -> {
            // Nothing happens when no stages are loaded or the first stage has status 3, the
            // status OrderDescInfoObserver shows as an ended order.
            if (this.dataList.isEmpty() || this.dataList.get(0).status == 3) {
                return;
            }

            // Joins every stage id with commas; for example, stages with ids 12, 15 and 20 give
            // "12,15,20", which is what modifyOrderStatus receives.
            StringBuilder sb=new StringBuilder(32);
            for(int i=0;i<this.dataList.size();i++){
               sb.append(this.dataList.get(i).id);
               if(i!=this.dataList.size()-1){
                   sb.append(",");
               }
            }
            String ids=sb.toString();
            new XPopup.Builder(OrderDescActivity.this)
                    .asConfirm("确定结束订单？", null, () -> {
                        // The picker shows year to minute with the seconds column hidden, and this
                        // formatter turns the chosen Date into the text sent to the server.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        TimePickerView pickerView = new TimePickerBuilder(OrderDescActivity.this,
                                new EndTimeSelectListener(OrderDescActivity.this, sdf, ids))
                                .setType(new boolean[]{true, true, true, true, true, false})
                                .setLabel("年", "月", "日", "时", "分", "秒").build();
                        pickerView.setTitleText("请选择订单结束时间");
                        pickerView.show();
                    }).show();
        });
        findViewById(R.id.printBtn).setOnClickListener(v -> {
            new XPopup.Builder(OrderDescActivity.this)
                    .asConfirm("确定打印？", null, () -> {
                        // blueConnect is set only after a successful connection, so printing is
                        // refused until the status text has been tapped and a printer connected.
                        if (blueConnect == null) {
                            ToastUtils.showShort("蓝牙打印机未连接！！！");
                            return;
                        }
                        testPrint();
                    }).show();
        });
        ExpandableListView exlv = findViewById(R.id.expandListView);
        adapter = new OrderDescNewAdapter(this, dataList);
        exlv.setAdapter(adapter);
        // config has to be loaded before loadData, because both request methods read its interval
        // and sort flag.
        config = PrintConfigUtil.getConfig();
        View replyBtn = findViewById(R.id.replyBtn);
        // Like the end-order button, the reply button is limited to the recipient view; it passes
        // orderNo on to OrderReplyUploadActivity.
        replyBtn.setVisibility(isSJ ? View.VISIBLE : View.GONE);
        replyBtn.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString("orderNo", orderNo);
            ActivityUtils.startActivity(bundle, OrderReplyUploadActivity.class);
        });
        //蓝牙初始化
        BleManager.getInstance().init(getApplicationContext());
        BleManager.getInstance().setForegroundService(true);
        if (!BleManager.getInstance().isSupported()) {
            ToastUtils.showShort("不支持蓝牙！");
            // Returning here also skips the permission requests below.
            return;
        }
        // Android 12 (API 31) and later need BLUETOOTH_CONNECT and BLUETOOTH_SCAN at runtime,
        // while older releases use BLUETOOTH and BLUETOOTH_ADMIN. Granting does nothing here, so
        // the connection still waits for a tap on the status text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PermissionUtils.permission("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN").callback(new PermissionUtils.SimpleCallback() {
                @Override
                public void onGranted() {

                }

                @Override
                public void onDenied() {
                    ToastUtils.showShort("无法获取蓝牙权限，不能使用蓝牙打印机");
                }
            }).request();
        } else {
            PermissionUtils.permission("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN").callback(new PermissionUtils.SimpleCallback() {
                @Override
                public void onGranted() {

                }

                @Override
                public void onDenied() {
                    ToastUtils.showShort("无法获取蓝牙权限，不能使用蓝牙打印机");
                }
            }).request();
        }
    }

    //初始化蓝牙打印机连接
    private void bleInit() {

        // When already connected, a further tap does nothing until connectFailed or disconnected
        // clears blueConnect.
        if (blueConnect != null) {
            return;
        }
        boolean permissionNew = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
        Set<BluetoothDevice> pairedDevices;
        // Reading paired devices throws SecurityException without Bluetooth permission. The
        // handler then requests the permission set for this Android release and calls bleInit
        // again once it is granted.
        try {
            pairedDevices = BleManager.getInstance().getPairedDevices();
        } catch (SecurityException e) {
            //没有蓝牙权限
            if (permissionNew) {
                PermissionUtils.permission("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN").callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        bleInit();
                    }

                    @Override
                    public void onDenied() {
                        ToastUtils.showShort("无法获取蓝牙连接权限，不能使用蓝牙打印机");
                    }
                }).request();
            } else {
                PermissionUtils.permission("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN").callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        bleInit();
                    }

                    @Override
                    public void onDenied() {
                        ToastUtils.showShort("无法获取蓝牙权限，不能使用蓝牙打印机");
                    }
                }).request();
            }
            return;
        }
        //判断本地设备是否开启蓝牙
        BluetoothAdapter bluetoothAdapter;
        try {
            // The adapter is read from BleManager's private mBluetoothAdapter field by reflection;
            // any exception from that lookup or from isEnabled ends the attempt with an error
            // toast.
            bluetoothAdapter = ReflectUtils.reflect(BleManager.getInstance()).field("mBluetoothAdapter").get();
            if (!bluetoothAdapter.isEnabled()) {
                ToastUtils.showShort("请先开启蓝牙！");
                // The dialog only repeats the request to turn Bluetooth on; its confirm action is
                // empty and nothing retries afterwards.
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
        BluetoothDevice bluetoothDevice = null;
        List<BluetoothDevice> pairedDeviceList = new ArrayList<>();
        // The first loop only checks that a printer named "anquan365" or "ble_anquan365" is
        // paired; the second keeps the last "anquan365", and the third falls back to the other.
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if ("anquan365".equals(device.getName()) || "ble_anquan365".equals(device.getName())) {
                    pairedDeviceList.add(device);
                    break;
                }
            }
            // When none of the expected printer names is paired, the user is pointed to the system
            // Bluetooth settings and no connection is tried.
            if (pairedDeviceList.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    if ("anquan365".equals(device.getName())) {
                        bluetoothDevice = device;
                    }
                }
            } else {
                ToastUtils.showShort("请先连接打印机");
                printStatusTv.setTextColor(Color.RED);
                printStatusTv.setText("请先连接打印机: 名称：anquan365 密码：1234");
                new XPopup.Builder(this)
                        .asConfirm("是否现在去连接打印机？", null, () -> {
                            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                        }).show();
                return;
            }
            if (bluetoothDevice == null) {
                for (BluetoothDevice device : pairedDevices) {
                    if ("ble_anquan365".equals(device.getName())) {
                        bluetoothDevice = device;
                    }
                }
            }

            // Copied into an effectively final local because the anonymous listener below captures
            // it.
            BluetoothDevice finalBluetoothDevice = bluetoothDevice;
            showProgressDialog("正在尝试连接 anquan365");
            BleManager.getInstance().connect(finalBluetoothDevice, new ConnectResultlistner() {
                @Override
                public void connectSuccess(Connect connect) {
                    hideProgressDialog();
                    blueConnect = connect;
                    printStatusTv.setText("已连接打印机：" + finalBluetoothDevice.getName());
                    printStatusTv.setTextColor(Color.parseColor("#49A300"));
                    try {
                        // The connection's output stream is pulled out by reflection, through its
                        // writeThread and mmOutStream fields, and handed to PrintUtils for
                        // testPrint to write to. A failure here is only logged, and blueConnect
                        // stays set.
                        Object writeThreadObj = ReflectUtils.reflect(connect).field("writeThread").get();
                        OutputStream outputStream = ReflectUtils.reflect(writeThreadObj).field("mmOutStream").get();
                        if (outputStream == null) {
                            throw new RuntimeException("OutputStream==null !!!");
                        }
                        PrintUtils.setOutputStream(outputStream);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void connectFailed(Exception e) {
                    hideProgressDialog();
                    // Clearing blueConnect lets the next tap on the status text retry, and makes
                    // the print button refuse until then.
                    blueConnect = null;
                    printStatusTv.setTextColor(Color.RED);
                    printStatusTv.setText("连接蓝牙打印机失败,点击重试");
                    LogUtils.e(e);
                }

                @Override
                public void disconnected() {
                    // Same reset as after a failed connection, so a tap on the status text
                    // reconnects.
                    blueConnect = null;
                    printStatusTv.setTextColor(Color.RED);
                    printStatusTv.setText("已断开打印机，点击连接");
                }
            });
        } else {
            // With no paired devices at all, the same prompt is shown as when no expected name is
            // found.
            ToastUtils.showShort("请先连接打印机");
            printStatusTv.setTextColor(Color.RED);
            printStatusTv.setText("未连接打印机,点击连接");
            new XPopup.Builder(this)
                    .asConfirm("是否现在去连接打印机？", null, () -> {
                        startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                    }).show();
        }
    }

    @Override
    protected void loadData() {
        // The recipient view loads by order number and any other view by order id; both requests
        // show the progress dialog, which their observers hide.
        if (isSJ) {
            getOrderInfo(orderNo);
        } else {
            getOrderNormal();
        }
    }

    private void getOrderNormal() {
        // The interval and sort flag are stored before the request so that onRestart and testPrint
        // see the values the shown data was loaded with.
        this.printInterval = config.printJG;
        this.sort = config.dataSortAscending;
        showProgressDialog();
        // Bound to the activity lifecycle through RxLifecycle, so the observer is not called once
        // the matching end event has passed.
        HttpHelper.getApi().devOrderInfo(this.orderId, printInterval, sort)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NormalOrderObserver(this));
    }

    /**
     * Package-visible and final because EndOrderObserver calls it to reload after ending the
     * order. Its reply goes to OrderDescInfoObserver, which closes the screen on failure.
     */
    final void getOrderInfo(String orderNo) {
        this.printInterval = config.printJG;
        this.sort = config.dataSortAscending;
        showProgressDialog();
        // Bound until DESTROY, so a reply arriving after the activity is destroyed is not
        // delivered.
        HttpHelper.getApi().getOrderInfo(orderNo, printInterval, sort)
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new OrderDescInfoObserver(this));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        //用于判断间隔是不是发生变化
        config = PrintConfigUtil.getConfig();
        modelList=PrintModelUtil.get();
        // Only a changed interval triggers a reload. The new config and product models are used by
        // the next print straight away, while sort keeps its last requested value until a reload.
        if (printInterval != config.printJG) {
            loadData();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Bluetooth resources are released only when the activity is finishing, so pausing for
        // another screen keeps the printer connection.
        if (isFinishing()) {
            PrintUtils.setOutputStream(null);
            BleManager.getInstance().destory();
        }
    }

    private void testPrint() {
        // Printing needs at least one loaded stage.
        if (dataList == null || dataList.size() == 0) {
            ToastUtils.showShort("没有温度数据");
            return;
        }
        // Writing to the printer stream happens on a new thread, and every dialog change is posted
        // back with runOnUiThread.
        new Thread(() -> {
            runOnUiThread(() -> {
                showProgressDialog("正在传输打印数据");
            });
            // Each print starts with a reset, default line spacing and centred alignment, so
            // settings left by an earlier job do not carry over.
            PrintUtils.selectCommand(PrintUtils.RESET);//重设打印机
            PrintUtils.selectCommand(PrintUtils.LINE_SPACING_DEFAULT);
            PrintUtils.selectCommand(PrintUtils.ALIGN_CENTER);
            // Without a configured title, a default heading is printed.
            if (TextUtils.isEmpty(config.title)) {
                PrintUtils.printText("冷链订单数据单" + "\n" + "\n");
            } else {
                PrintUtils.printText(config.title + "\n" + "\n");
            }
            PrintUtils.printText("--------------------------------" + "\n");
            PrintUtils.selectCommand(PrintUtils.ALIGN_LEFT);
            // Header fields from the print settings are printed only when filled in.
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
            // Locally stored products and the goods returned by the server are printed as two
            // separate blocks with their own headings, so both can appear on one receipt.
            if(modelList!=null&&modelList.size()>0){
                PrintUtils.printText("--------------------------------" + "\n");
                PrintUtils.printText("产品信息：" + "\n");
                PrintUtils.printText("\n");
                for(PrintProductModel item:modelList){
                    PrintUtils.printText("产品名称：" + item.name + "\n");
                    PrintUtils.printText("产品批号：" + item.pickNumber + "\n");
                    PrintUtils.printText("产品数量：" + item.count + "\n");
                }
            }
            if (goodsList.size() > 0) {
                PrintUtils.printText("--------------------------------" + "\n");
                PrintUtils.printText("产品信息：" + "\n");
                PrintUtils.printText("\n");
                for (OrderDescInfo.GoodsListBean item : goodsList) {
                    PrintUtils.printText("产品名称：" + item.goodsName + "\n");
                    PrintUtils.printText("产品批号：" + item.batchNo + "\n");
                    PrintUtils.printText("产品数量：" + item.goodsNum + "\n");
                }
            }
            PrintUtils.printText("--------------------------------" + "\n");
            PrintUtils.selectCommand(PrintUtils.NORMAL);
            // stageIndex marks the first stage, which also prints the order header, and the last,
            // whose endTime becomes the arrival time. The times stay "--" if nothing sets them.
            int stageIndex = 0;
            String arrivalTime = "";
            String endTime = "--";
            String startTime = "--";
            for (OrderDescInfo.DevOrderAndTempDataVoListBean item : dataList) {
                // Extra device numbers are appended with commas only when not empty; for example,
                // A1 and A2 with the other two empty give "A1,A2".
                String devNum = StrNullUtil.ifNullReturnTarget(item.devNum, "--") +
                        (StrNullUtil.isEmpty(item.devNum2) ? "" : "," + item.devNum2) +
                        (StrNullUtil.isEmpty(item.devNum3) ? "" : "," + item.devNum3) +
                        (StrNullUtil.isEmpty(item.devNum4) ? "" : "," + item.devNum4);
                if (stageIndex == 0) {
                    //第一个阶段打印订单信息
                    PrintUtils.printText("订单信息： " + "\n");
                    PrintUtils.printText("订单号:" + StrNullUtil.ifNullReturnTarget(item.orderNo, "--") + "\n");
                    PrintUtils.printText("出库单号:" + StrNullUtil.ifNullReturnTarget(item.deliveryOrderNo, "--") + "\n");
                    PrintUtils.printText("保温箱号:" + StrNullUtil.ifNullReturnTarget(item.incubatorNo, "--") + "\n");
                    PrintUtils.printText("阶段:" + StrNullUtil.ifNullReturnTarget(item.orderTypeName, "--") + "\n");
                    PrintUtils.printText("送货方:" + StrNullUtil.ifNullReturnTarget(item.deliveryCompany, "--") + "\n");
                    PrintUtils.printText("收货方:" + StrNullUtil.ifNullReturnTarget(item.receiveCompany, "--") + "\n");
                    PrintUtils.printText("设备号:" + devNum + "\n");
                    PrintUtils.printText("起运时间:" + StrNullUtil.ifNullReturnTarget(item.beginTime, "--") + "\n");
                    PrintUtils.printText("起运温度:" + StrNullUtil.ifNullReturnTarget(item.shipmentTemp, "--") + "\n");
                    PrintUtils.printText("发货人:" + StrNullUtil.ifNullReturnTarget(item.person, "--") + "\n");
                    PrintUtils.printText("联系电话:" + StrNullUtil.ifNullReturnTarget(item.personMobile, "--") + "\n");
                    PrintUtils.printText("备注:" + StrNullUtil.ifNullReturnTarget(item.remark, "--") + "\n");
                    PrintUtils.printText("温度数据:" + "\n");
                }
                List<OrderDescInfo.DevOrderAndTempDataVoListBean.DevDateAndTempVoListBean> data = item.devDateAndTempVoList;
                // A stage without samples prints no table, only a log line.
                if (data == null || data.size() <= 0) {
                    LogUtils.e("此阶段无数据");
                } else {
                    // The column count comes from the first sample's comma-separated temp; for
                    // example, "-18.2,-17.9" gives 2 and the t1/t2 header. A single column
                    // switches to two readings per row. Counts above 4 print no header but still
                    // print rows.
                    int tSize = data.get(0).temp.split(",").length;
                    //打印表格头部
                    switch (tSize) {
                        case 4:
                            PrintUtils.printText("时间    t1℃  t2℃  t3℃  t4℃" + "\n");
                            break;
                        case 3:
                            PrintUtils.printText("时间    t1℃  t2℃  t3℃" + "\n");
                            break;
                        case 2:
                            PrintUtils.printText("时间    t1℃  t2℃" + "\n");
                            break;
                        case 1:
                            PrintUtils.printText("时间    t1℃   时间    t1℃" + "\n");
                            break;
                    }
                    // Samples are grouped by the first 10 characters of dateTime, the yyyy-MM-dd
                    // part. LinkedHashMap keeps the days in first-seen order, which follows the
                    // requested sort. A sample whose dateTime is null or too short throws and is
                    // left out.
                    Map<String, List<OrderDescInfo.DevOrderAndTempDataVoListBean.DevDateAndTempVoListBean>> dateMap = new LinkedHashMap<>();
                    for (OrderDescInfo.DevOrderAndTempDataVoListBean.DevDateAndTempVoListBean bean : data) {
                        try {
                            String date = bean.dateTime.substring(0, 10);
                            if (dateMap.containsKey(date)) {
                                List<OrderDescInfo.DevOrderAndTempDataVoListBean.DevDateAndTempVoListBean> list = dateMap.get(date);
                                if (list != null) {
                                    list.add(bean);
                                }
                            } else {
                                List<OrderDescInfo.DevOrderAndTempDataVoListBean.DevDateAndTempVoListBean> list = new ArrayList<>(10);
                                list.add(bean);
                                dateMap.put(date, list);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    for (Map.Entry<String, List<OrderDescInfo.DevOrderAndTempDataVoListBean.DevDateAndTempVoListBean>> entry : dateMap.entrySet()) {
                        // Each day is printed as its own line, followed by its rows in one of two
                        // layouts.
                        PrintUtils.printText(entry.getKey() + "\n");
                        List<OrderDescInfo.DevOrderAndTempDataVoListBean.DevDateAndTempVoListBean> list = entry.getValue();
                        if (tSize > 1) {
                            //多温度
                            for (int index = 0; index < list.size(); index++) {
                                OrderDescInfo.DevOrderAndTempDataVoListBean.DevDateAndTempVoListBean bean = list.get(index);
                                //数组第2个是时间
                                String timeStr = bean.dateTime;
                                try {
                                    //格式 yyyy-MM-dd HH:mm:ss
                                    timeStr = timeStr.split(" ")[1];
                                    // Keeps HH:mm, so "08:30:15" becomes "08:30"; any parse
                                    // failure prints "00:00".
                                    timeStr = timeStr.substring(0, 5);
                                } catch (Exception e) {
                                    timeStr = "00:00";
                                }
                                // The time is padded to 8 characters and each reading to 6, so
                                // "08:30" with readings "-18.2" and "3" gives "08:30   -18.2 3
                                // ". Longer values get no padding.
                                int sPadSize = 8 - timeStr.length();
                                sPadSize = sPadSize < 0 ? 0 : sPadSize;
                                StringBuilder sb = new StringBuilder(16);
                                sb.append(timeStr);
                                for (int i = 0; i < sPadSize; i++) {
                                    sb.append(" ");
                                }
                                String[] oneStr = bean.temp.split(",");
                                for (String str : oneStr) {
                                    // Empty or literal "null" readings print as "--".
                                    if (TextUtils.isEmpty(str) || "null".equals(str)) {
                                        str = "--";
                                    }
                                    sPadSize = 6 - str.length();
                                    sPadSize = sPadSize < 0 ? 0 : sPadSize;
                                    sb.append(str);
                                    for (int i = 0; i < sPadSize; i++) {
                                        sb.append(" ");
                                    }
                                }
                                PrintUtils.printText(sb.toString() + "\n");
                            }
                        } else {
                            //时间    t1℃    时间    t1℃
                            int size = list.size();
                            // Single-reading rows take two samples at a time; for example, 5
                            // samples give rows (0,1), (2,3) and (4), with the last second half
                            // empty.
                            for (int index = 0; index < size; index += 2) {
                                OrderDescInfo.DevOrderAndTempDataVoListBean.DevDateAndTempVoListBean bean = list.get(index);
                                String timeStr = "00:00";
                                String dateTime = bean.dateTime;
                                try {
                                    timeStr = dateTime.split(" ")[1].substring(0, 5);
                                } catch (Exception e) {

                                }
                                int sPadSize = 8 - timeStr.length();
                                sPadSize = sPadSize < 0 ? 0 : sPadSize;
                                StringBuilder sb = new StringBuilder(16);
                                sb.append(timeStr);
                                for (int i = 0; i < sPadSize; i++) {
                                    sb.append(" ");
                                }
                                String[] oneStr = bean.temp.split(",");
                                for (String str : oneStr) {
                                    if (TextUtils.isEmpty(str) || "null".equals(str)) {
                                        str = "--";
                                    }
                                    sPadSize = 6 - str.length();
                                    sPadSize = sPadSize < 0 ? 0 : sPadSize;
                                    sb.append(str);
                                    for (int i = 0; i < sPadSize; i++) {
                                        sb.append(" ");
                                    }
                                }
                                if (index + 1 < size) {
                                    OrderDescInfo.DevOrderAndTempDataVoListBean.DevDateAndTempVoListBean secondBean = list.get(index + 1);
                                    //数组第2个是时间
                                    String secondTimeStr = secondBean.dateTime;
                                    try {
                                        //格式 yyyy-MM-dd HH:mm:ss
                                        secondTimeStr = secondTimeStr.split(" ")[1];
                                        secondTimeStr = secondTimeStr.substring(0, 5);
                                    } catch (Exception e) {
                                        secondTimeStr = "00:00";
                                    }
                                    sPadSize = 8 - secondTimeStr.length();
                                    sPadSize = sPadSize < 0 ? 0 : sPadSize;
                                    StringBuilder secondHalf = new StringBuilder(16);
                                    secondHalf.append(secondTimeStr);
                                    for (int i = 0; i < sPadSize; i++) {
                                        secondHalf.append(" ");
                                    }
                                    String[] secondTemps = secondBean.temp.split(",");
                                    for (String str : secondTemps) {
                                        if (TextUtils.isEmpty(str) || "null".equals(str)) {
                                            str = "--";
                                        }
                                        sPadSize = 6 - str.length();
                                        sPadSize = sPadSize < 0 ? 0 : sPadSize;
                                        secondHalf.append(str);
                                        for (int i = 0; i < sPadSize; i++) {
                                            secondHalf.append(" ");
                                        }
                                    }
                                    // The two halves of a row are joined with one extra space.
                                    sb.append(" " + secondHalf.toString());
                                }
                                PrintUtils.printText(sb.toString() + "\n");
                            }
                        }
                    }
                    dateMap.clear();
                }
                // The arrival time comes from the last stage's endTime only.
                if (stageIndex == dataList.size() - 1) {
                    arrivalTime = StrNullUtil.ifNullReturnTarget(item.endTime, "--");
                }
                stageIndex++;
            }
            //有效开始时间、有效结束时间
            if (dataList.size() > 0) {
                try {
                    // The effective times are the first sample of the first stage and the last
                    // sample of the last stage. An empty stage or sample list throws before either
                    // is assigned, leaving both as "--".
                    String firstDateTime = dataList.get(0).devDateAndTempVoList.get(0).dateTime;
                    OrderDescInfo.DevOrderAndTempDataVoListBean lastBean = dataList.get(dataList.size() - 1);
                    String endDateTime = lastBean.devDateAndTempVoList.get(lastBean.devDateAndTempVoList.size() - 1).dateTime;
                    endTime = endDateTime;
                    startTime = firstDateTime;
                    // With sort 1 the samples run newest first, so the two ends are swapped.
                    if (sort == 1) {
                        //降序
                        endTime = dataList.get(0).devDateAndTempVoList.get(0).dateTime;
                        startTime = lastBean.devDateAndTempVoList.get(lastBean.devDateAndTempVoList.size() - 1).dateTime;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            PrintUtils.printText("--------------------------------" + "\n");
            PrintUtils.printText("有效开始时间:" + startTime + "\n");
            PrintUtils.printText("有效结束时间:" + endTime + "\n");
            PrintUtils.printText("--------------------------------" + "\n");
            PrintUtils.printText("到达时间:" + arrivalTime + "\n");
            PrintUtils.printText("\n");
            PrintUtils.printText("到达温度:____________________℃" + "\n");
            PrintUtils.printText("\n");
            PrintUtils.printText("送货人:_________________________" + "\n");
            PrintUtils.printText("\n");
            PrintUtils.printText("收货人:_________________________" + "\n");
            PrintUtils.printText("\n");
            PrintUtils.printText("--------------------------------" + "\n");
            if (config.printTime) {
                PrintUtils.printText("打印时间:" + ByteUtil.toDateFormat(new Date()) + "\n");
            }

            PrintUtils.printText("打印完成" + "\n" + "\n\n");
            // Once the data is written, the dialog is hidden and the print is reported with
            // printOrderSuccess. Its reply is only logged after the token-expiry check, and errors
            // are ignored.
            runOnUiThread(() -> {
                hideProgressDialog();
                HttpHelper.getApi().printOrderSuccess(orderNo)
                        .compose(bindToLifecycle())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new DefaultObserver<BaseInfo<HashMap>>() {
                            @Override
                            public void onNext(@io.reactivex.annotations.NonNull BaseInfo<HashMap> hashMapBaseInfo) {
                                //登录已过期时发出通知
                                try {
                                    // Same code 1002 check as in the order observers.
                                    if (hashMapBaseInfo != null && hashMapBaseInfo.code == 1002) {
                                        LogUtils.e("----userTokenExpireAdvice----");
                                        EventBus.getDefault().post(new TokenExpireEvent());
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                try {
                                    LogUtils.e(hashMapBaseInfo, "打印订单完成！！");
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(@io.reactivex.annotations.NonNull Throwable e) {

                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            });
        }).start();
    }
}
