/*
 * Shows a device's recorded temperature (and optionally humidity) data for a time range, prints it
 * to a paired Bluetooth printer, and downloads a PDF report. The range and device number come from
 * intent extras and are sent to one of two query endpoints, chosen by isDriver. A non-empty reply
 * is stored in printWSDInfo and grouped by day into the list view. bleInit must connect a printer
 * and hand its output stream to PrintUtils before testPrint can send anything. The config fields
 * are read when the query is made, and onRestart checks them again.
 */
package com.norravia.thd.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allenliu.classicbt.BleManager;
import com.allenliu.classicbt.Connect;
import com.allenliu.classicbt.listener.ConnectResultlistner;
import com.blankj.utilcode.util.CacheMemoryStaticUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ReflectUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.R;
import com.norravia.thd.adapter.PrintPreviewAdapter;
import com.norravia.thd.bean.PrintConfigModel;
import com.norravia.thd.bean.PrintProductModel;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.Urls;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.EquipViewShowVo;
import com.norravia.thd.http.info.PrintWSDInfo;
import com.norravia.thd.util.ByteUtil;
import com.norravia.thd.util.ChartImageDownloadUtil;
import com.norravia.thd.util.PDFDownUtil;
import com.norravia.thd.util.PrintConfigUtil;
import com.norravia.thd.util.PrintModelUtil;
import com.norravia.thd.util.PrintUtils;
import com.lxj.xpopup.XPopup;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 打印结果预览
 * 打印PDF
 */
public class PrintPreviewActivity extends BaseActivity {

    /**
     * Print settings from PrintConfigUtil, loaded in initView and reloaded in onRestart; they
     * supply the query interval and sort order, the receipt title and which optional sections get
     * printed.
     */
    private PrintConfigModel config;
    /**
     * Product entries printed under the product section of the receipt; reloaded in onRestart so
     * edits made on the settings screen reach the next print.
     */
    private List<PrintProductModel> modelList;
    /**
     * Interval used for the current query; onRestart compares it with the reloaded config to
     * detect that the shown data no longer matches the settings.
     */
    private int jg;
    /**
     * Sort order used for the current query, kept for the same onRestart comparison as jg.
     */
    private int sort;
    /**
     * Non-null only between connectSuccess and a later connectFailed or disconnected callback; the
     * print button and bleInit both test it.
     */
    private Connect blueConnect;
    /**
     * Picks driverPrintTemp instead of printTemp in getSearchData.
     */
    private boolean isDriver;

    /**
     * Set only after the query returns a non-empty list; initData, testPrint and the PDF download
     * all read it.
     */
    PrintWSDInfo printWSDInfo;

    /**
     * loadData is empty, so all loading starts from initView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_preview);
        initView();
        loadData();
    }

    @Override
    protected void initView() {
        // These three extras pass unchanged into the data query, the PDF URL, the chart URL and
        // the upload screen.
        String startTime = getIntent().getStringExtra("st");
        String endTime = getIntent().getStringExtra("et");
        String devNum = getIntent().getStringExtra("devNum");
        isDriver = getIntent().getBooleanExtra("isDriver",false);
        // The menu has two entries: position 0 opens the settings screen, and any other position
        // starts the report download.
        initTitleBarWithRight("打印结果预览", "菜单", v -> {
            new XPopup.Builder(this)
                    .atView(v)
                    .asAttachList(new String[]{"打印设置", "生成报告"}, null, (position, text) -> {
                        if (position == 0) {
                            startActivity(new Intent(this, PrintConfigActivity.class));
                        } else {
                            // Storage permission is requested on every download; the URL is built
                            // only inside onGranted.
                            PermissionUtils.permission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).callback(new PermissionUtils.SimpleCallback() {
                                @Override
                                public void onGranted() {
                                    //下载PDF
                                    String devNo = printWSDInfo.devNum;

                                    // Reads the live config, which onRestart may have reloaded,
                                    // rather than the jg snapshot.
                                    int interval = config.printJG;
                                    // The server gets 1 when group titles are enabled and 0
                                    // otherwise.
                                    int groupNameFlag = config.withGroupTitle ? 1 : 0;
                                    String title = config.groupTitle == null ? "" : config.groupTitle;
                                    //防中文乱码
                                    try {
                                        // Only the title is URL-encoded: a space becomes "+" and
                                        // each non-ASCII character becomes its UTF-8 bytes as %XX
                                        // escapes. The dates and device number are appended as
                                        // they are.
                                        title = URLEncoder.encode(title,"UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    showProgressDialog();
                                    // PDFDownUtil receives the full query URL plus devNo, and
                                    // reports either the saved path or an error on the callbacks
                                    // below.
                                    PDFDownUtil.download(Urls.BASE_URL + "app/tempReportDownloadPdf?devNo=" + devNo + "&endTime=" + endTime + "&interval=" + interval + "&startTime=" + startTime + "&title="+title+"&groupNameFlag="+groupNameFlag,
                                            devNo, new PDFDownUtil.DownloadCallback() {
                                                @Override
                                                public void onFinish(String filePath) {
                                                    hideProgressDialog();
                                                    // A zero-length file is treated as "no report": it
                                                    // is deleted, a toast is shown and the viewer is not
                                                    // opened. A file that does not exist falls through
                                                    // and the viewer is still started.
                                                    File file = new File(filePath);
                                                    if (file.exists()) {
                                                        if (file.length() == 0) {
                                                            file.delete();
                                                            ToastUtils.showShort("没有对应报告！！");
                                                            return;
                                                        }
                                                    }
                                                    // The viewer is started before the copy below, so
                                                    // the copy runs while the new screen opens.
                                                    startActivity(new Intent(PrintPreviewActivity.this, PDFLoadActivity.class).putExtra("pdf", filePath));
                                                    //生成thd中
                                                    try {
                                                        // getExternalFilesDir returns null when shared
                                                        // storage is unavailable; in that case nothing is
                                                        // copied.
                                                        File exDir = getExternalFilesDir(null);
                                                        if (exDir == null) {
                                                            ToastUtils.showShort("无法获取存储目录");
                                                            return;
                                                        } else {
                                                            File thdDir = new File(exDir, "thd");
                                                            if (!thdDir.exists()) {
                                                                thdDir.mkdirs();
                                                            }
                                                            //删除该设备的旧文件
                                                            List<File> files = FileUtils.listFilesInDir(thdDir);
                                                            if (files.size() > 0) {
                                                                for (File oldFile : files) {
                                                                    if (oldFile.exists() && oldFile.isFile()) {
                                                                        //文件名称包含设备编号，删除
                                                                        if (oldFile.getName().contains(devNo)) {
                                                                            oldFile.delete();
                                                                            break;
                                                                        }
                                                                    }
                                                                }
                                                            }

                                                            // The copy keeps the downloaded file's name, placed
                                                            // inside the thd folder.
                                                            File saveFile = new File(filePath);
                                                            File destFile = new File(thdDir, saveFile.getName());
                                                            FileUtils.copy(saveFile, destFile);
                                                            ToastUtils.showShort("文件成功存入：" + destFile.getParent());
                                                        }
                                                    } catch (Throwable e) {
                                                        e.printStackTrace();
                                                        ToastUtils.showShort("保存文件失败");
                                                    }
                                                }

                                                @Override
                                                public void onError(Exception e) {
                                                    // The progress dialog is hidden before httpError, so
                                                    // the screen stays usable after a failed download.
                                                    hideProgressDialog();
                                                    httpError(e);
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

        // The status label doubles as the connect button: each tap runs bleInit, which returns at
        // once while a connection exists.
        printStatusTv = findViewById(R.id.printStatusTv);
        printStatusTv.setOnClickListener(v -> {
            bleInit();
        });
        // Printing asks for confirmation first, then refuses unless bleInit has stored a
        // connection.
        findViewById(R.id.okBtn).setOnClickListener(v -> {
            new XPopup.Builder(this)
                    .asConfirm("确定打印？", null, () -> {
                        if (blueConnect == null) {
                            ToastUtils.showShort("蓝牙打印机未连接！！！");
                            return;
                        }
                        testPrint();
                    })
                    .show();
        });


        // Config must be loaded before getSearchData, because the query reads config.printJG and
        // config.dataSortAscending.
        config = PrintConfigUtil.getConfig();
        modelList = PrintModelUtil.get();
        // Snapshot of the settings used by this query, compared against the reloaded config in
        // onRestart.
        jg = config.printJG;
        sort = config.dataSortAscending;


        // Asynchronous: initView continues and returns before the data arrives, and initData runs
        // later from onNext.
        getSearchData(startTime, endTime, devNum);

        //检查蓝牙权限
        BleManager.getInstance().init(this.getApplicationContext());
        // BleManager is initialised with the application context; connecting is deferred until the
        // user taps the status label.
        BleManager.getInstance().setForegroundService(true);

        // When Bluetooth is unsupported, only a toast is shown; the upload-button request below
        // does not depend on Bluetooth.
        if (BleManager.getInstance().isSupported()) {
            // From Android 12 (API S) Bluetooth needs the runtime CONNECT and SCAN permissions;
            // older versions ask for BLUETOOTH and BLUETOOTH_ADMIN. onGranted does nothing, since
            // bleInit asks again if a call later fails.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PermissionUtils.permission(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN).callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                    }

                    @Override
                    public void onDenied() {
                        ToastUtils.showShort("无法获取蓝牙权限，不能使用蓝牙打印机");
                    }
                }).request();
            } else {
                PermissionUtils.permission(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN).callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                    }

                    @Override
                    public void onDenied() {
                        ToastUtils.showShort("无法获取蓝牙权限，不能使用蓝牙打印机");
                    }
                }).request();
            }
        } else {
            ToastUtils.showShort("不支持蓝牙！");
        }


        // bindToLifecycle ties this request to the activity's lifecycle. Only a 200 reply changes
        // the button; any other code leaves its layout visibility as it is.
        HttpHelper.getApi().isShowUploadProvinceButton()
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultObserver<BaseInfo<Boolean>>() {
                    @Override
                    public void onNext(BaseInfo<Boolean> info) {
                        if (info.code == 200) {
                            View btnUpload = findViewById(R.id.btnUpload);
                            // info.data is a Boolean that is unboxed here; true shows the button
                            // and wires it to the upload screen.
                            if (info.data){
                                //显示
                                btnUpload.setVisibility(View.VISIBLE);
                                btnUpload.setOnClickListener(v -> {
                                    // Passes the same device number and time range this screen was
                                    // opened with, under the extra names the upload screen reads.
                                    startActivity(new Intent(PrintPreviewActivity.this, UploadDataToProvinceActivity.class).putExtra("devNum",devNum).putExtra("timeStart",startTime).putExtra("timeEnd",endTime));
                                });
                            }else {
                                btnUpload.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        httpError(e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * Chooses the endpoint by isDriver and sends the interval and sort order from config. Every
     * outcome hides the progress dialog, and any failure finishes the activity.
     */
    private void getSearchData(String startTime, String endTime, String devNum) {
        showProgressDialog();
        Observable<BaseInfo<PrintWSDInfo>> observable;
        if (isDriver){
            observable = HttpHelper.getApi().driverPrintTemp(devNum, startTime, endTime, config.printJG,config.dataSortAscending);
        }else {
            observable = HttpHelper.getApi().printTemp(devNum, startTime, endTime, config.printJG,config.dataSortAscending);
        }
        observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultObserver<BaseInfo<PrintWSDInfo>>() {
                    @Override
                    public void onNext(BaseInfo<PrintWSDInfo> info) {
                        // The dialog is hidden before the code is checked, so it disappears on
                        // success as well as on a failed code.
                        hideProgressDialog();

                        if (info.code == 200) {
                            PrintWSDInfo wsdInfo = info.data;
                            List<PrintWSDInfo.ListBean> list = wsdInfo.list;

                            // An empty or missing list closes the screen with a toast, so
                            // printWSDInfo is never set to an empty result.
                            if (list == null || list.size() <= 0) {
                                finish();
                                ToastUtils.showShort("没有搜索到数据");
                                return;
                            }
                            // Assigned only after the list check, so initData and testPrint can
                            // rely on a non-empty list.
                            printWSDInfo = wsdInfo;


                            initData();
                        } else {
                            // Non-200 codes are sent to onError, which shows the message and
                            // finishes the activity.
                            onError(new ApiException(info.msg));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgressDialog();
                        httpError(e);
                        finish();
                    }

                    @Override
                    public void onComplete() {

                    }
                });


    }

    private PrintPreviewAdapter adapter;

    private TextView printStatusTv;

    /**
     * Fills the header views from printWSDInfo, groups the records by day and hands one list per
     * day to the adapter. It must run only after printWSDInfo is set.
     */
    final void initData() {
        List<PrintWSDInfo.ListBean> list = printWSDInfo.list;
        EquipViewShowVo vo = printWSDInfo.equipViewShowVo;
        TextView devNumberTv = findViewById(R.id.devNumberTv);
        TextView imeiTV = findViewById(R.id.imeiTV);
        TextView devNameTv = findViewById(R.id.devNameTv);
        TextView wdRangeTv = findViewById(R.id.wdRange);
        TextView maxTv = findViewById(R.id.maxTv);
        TextView minTv = findViewById(R.id.minTv);
        TextView avTv = findViewById(R.id.avTv);

        devNumberTv.setText(printWSDInfo.devNum);
        devNameTv.setText(printWSDInfo.devName);
        ImageView qualifiedIV = findViewById(R.id.qualifiedIV);
        // Each bound is followed by the unit. For example, lower "2", upper "8" and unit "C" give
        // "2C-8C".
        wdRangeTv.setText(printWSDInfo.tempLower + vo.currentTempDataUnit + "-" + printWSDInfo.tempHight + vo.currentTempDataUnit);
        maxTv.setText(printWSDInfo.tempMax + vo.currentTempDataUnit);
        minTv.setText(printWSDInfo.tempMin + vo.currentTempDataUnit);
        avTv.setText(printWSDInfo.tempAve + vo.currentTempDataUnit);
        imeiTV.setText(printWSDInfo.imei);

        //分组
        Map<String, List<PrintWSDInfo.ListBean>> map = new LinkedHashMap<>(20);
        String date = "";
        for (PrintWSDInfo.ListBean model : list) {

            date = model.devTempDateTime;
            try {
                // The first ten characters act as the day key when devTempDateTime starts with a
                // yyyy-MM-dd date. A null or shorter value throws, is caught, and that record is
                // left out of every group.
                date = date.substring(0, 10);
                if (map.containsKey(date)) {
                    map.get(date).add(model);
                } else {
                    List<PrintWSDInfo.ListBean> dayList = new ArrayList<>(10);
                    dayList.add(model);
                    map.put(date, dayList);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // One inner list per day, in the map's order.
        List<List<PrintWSDInfo.ListBean>> datas = new ArrayList<>(5);
        if (map.size() > 0) {
            for (Map.Entry<String, List<PrintWSDInfo.ListBean>> entry : map.entrySet()) {
                LogUtils.e(entry.getKey());
                datas.add(entry.getValue());
            }
        }
        // Clearing the map drops only its entries; the day lists stay referenced by datas.
        map.clear();

        RecyclerView recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        // The adapter receives the per-day lists plus vo, which carries the display titles and
        // units.
        adapter = new PrintPreviewAdapter(this, R.layout.item_print_list, datas, vo);
        recyclerView.setAdapter(adapter);


        // INVISIBLE rather than GONE keeps the badge's space in the layout.
        if (printWSDInfo.qualified) {
            qualifiedIV.setVisibility(View.VISIBLE);
        } else {
            qualifiedIV.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Regroups the records by day the same way initData does, then builds the whole receipt on a
     * worker thread through sequential PrintUtils calls. It relies on bleInit having passed an
     * output stream to PrintUtils.
     */
    private void testPrint() {
        EquipViewShowVo vo = printWSDInfo.equipViewShowVo;
        // The time range is read again from the intent because the chart URL below needs it.
        String startTime = getIntent().getStringExtra("st");
        String endTime = getIntent().getStringExtra("et");

        //分组
        Map<String, List<PrintWSDInfo.ListBean>> map = new LinkedHashMap<>(20);
        String date = "";
        for (PrintWSDInfo.ListBean model : printWSDInfo.list) {

            date = model.devTempDateTime;
            try {
                date = date.substring(0, 10);
                if (map.containsKey(date)) {
                    map.get(date).add(model);
                } else {
                    List<PrintWSDInfo.ListBean> dayList = new ArrayList<>(10);
                    dayList.add(model);
                    map.put(date, dayList);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The PrintUtils calls and the synchronous chart download run on this thread; the progress
        // dialog is shown and hidden through runOnUiThread.
        new Thread(() -> {
            runOnUiThread(() -> showProgressDialog("正在传输打印数据"));
            // The printer is reset and set to default line spacing and centred alignment before
            // the title, so earlier state does not carry over.
            PrintUtils.selectCommand(PrintUtils.RESET);
            PrintUtils.selectCommand(PrintUtils.LINE_SPACING_DEFAULT);
            PrintUtils.selectCommand(PrintUtils.ALIGN_CENTER);

            // An empty configured title falls back to the built-in receipt title.
            if (TextUtils.isEmpty(config.title)) {
                PrintUtils.printText("冷链记录确认单\n" + "\n");
            } else {
                PrintUtils.printText(config.title + "\n" + "\n");
            }
            PrintUtils.printText("--------------------------------\n");
            PrintUtils.selectCommand(PrintUtils.ALIGN_LEFT);
            if (config.printName) {
                PrintUtils.printText("标识名：" + printWSDInfo.devName + "\n");
            }
            PrintUtils.printText("IMEI：" + printWSDInfo.imei + "\n");
            PrintUtils.printText("设备编号：" + printWSDInfo.devNum + "\n");
            // The threshold line is printed only when both bounds are non-empty.
            if (!TextUtils.isEmpty(printWSDInfo.tempHight) && !TextUtils.isEmpty(printWSDInfo.tempLower)) {
                PrintUtils.printText(vo.currentTempTitle + "阈值：" + printWSDInfo.tempLower + vo.currentTempDataUnit + " -- " + printWSDInfo.tempHight + vo.currentTempDataUnit + "\n");
            }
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

            // Prints a header row and a value row in three columns. The newline is appended to the
            // last column text, so each row ends with it.
            if (config.showAvg) {
                PrintUtils.printText(PrintUtils.printThreeDataNew("最大值", "最小值", "平均值" + "\n"));
                PrintUtils.printText(PrintUtils.printThreeDataNew(printWSDInfo.tempMax, printWSDInfo.tempMin, printWSDInfo.tempAve + "\n"));
            }


            //打印产品信息
            if (modelList != null && modelList.size() > 0) {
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
            // The chart is fetched synchronously on this worker thread.
            if (config.printChart) {
                try {
                    String devNum = printWSDInfo.devNum;
                    String url = Urls.BASE_URL + "app/printTempEchartsImg?devNo=" + devNum + "&endTime=" + endTime + "&startTime=" + startTime;
                    File file = ChartImageDownloadUtil.downloadImageSync(url);
                    if (FileUtils.isFileExists(file)) {
                        LogUtils.e("char file", file.getAbsolutePath());
                    } else {
                        LogUtils.e("下载文件出错");
                        ToastUtils.showShort("下载文件出错");
                    }
                    // If the download failed, the file or bitmap can be null here. The exception
                    // is caught below, the chart is skipped and printing carries on.
                    Bitmap bitmap = ImageUtils.getBitmap(file.getAbsolutePath());
                    // Images wider than 360 are scaled down evenly. For example, width 720 gives
                    // scale 0.5, so the image becomes 360 wide at half its height; narrower images
                    // are left as they are.
                    if (bitmap.getWidth() > 360) {
                        float scale = 360.0f / bitmap.getWidth();
                        bitmap = ImageUtils.scale(bitmap, scale, scale, true);
                    }

                    // The reset comes before the raster bytes that draw2PxPoint builds from the
                    // bitmap, and those bytes are sent through selectCommand.
                    PrintUtils.selectCommand(PrintUtils.RESET);
                    byte[] dataPic = PrintUtils.draw2PxPoint(bitmap);
                    LogUtils.e((Object) dataPic);
                    PrintUtils.selectCommand(dataPic);

                    PrintUtils.printText("--------------------------------\n");
                    // The temporary chart file is deleted and the bitmap recycled only after the
                    // image bytes have been sent.
                    FileUtils.delete(file);
                    bitmap.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // The table rows start from NORMAL mode, whatever the chart step left set.
            PrintUtils.selectCommand(PrintUtils.NORMAL);
            // One block per day: date, separator, header row and data rows, in the same order as
            // the preview.
            for (Map.Entry<String, List<PrintWSDInfo.ListBean>> entry : map.entrySet()) {
                PrintUtils.printText(entry.getKey() + "\n");
                PrintUtils.printText("--------------------------------\n");
                // With humidity enabled each row holds one record in three columns; otherwise each
                // row holds two records side by side in four columns.
                if (config.printRH) {
                    PrintUtils.printText(PrintUtils.printThreeDataNew("时间", vo.currentTempTitle + vo.currentTempDataUnit, vo.currentRhTitle + vo.currentRhDataUnit + "\n"));
                } else {
                    PrintUtils.printText(PrintUtils.printFourData("时间", vo.currentTempTitle + vo.currentTempDataUnit, "时间", vo.currentTempTitle + vo.currentTempDataUnit + "\n"));
                }
                List<PrintWSDInfo.ListBean> models = entry.getValue();
                if (config.printRH) {
                    for (int i = 0; i < models.size(); i++) {
                        PrintWSDInfo.ListBean model = models.get(i);
                        // "00:00" is kept when devTempDateTime has no part after a space, or that
                        // part is shorter than five characters.
                        String leftTime = "00:00";
                        try {
                            String[] temps = model.devTempDateTime.split(" ");
                            // For a value shaped "yyyy-MM-dd HH:mm:ss", the part after the space
                            // is cut to "HH:mm".
                            leftTime = temps[1].substring(0, 5);
                        } catch (Exception ignored) {
                        }
                        PrintUtils.printText(PrintUtils.printThreeDataNew(leftTime, model.temp, model.rh + "\n"));
                    }
                } else {
                    // Steps by two. For 5 records the rows pair 0-1, 2-3 and 4 with nothing; for
                    // the odd last record the right time and temperature stay empty strings.
                    for (int i = 0; i < models.size(); i += 2) {
                        PrintWSDInfo.ListBean model = models.get(i);
                        String leftTime = "00:00";
                        try {
                            String[] temps = model.devTempDateTime.split(" ");
                            leftTime = temps[1].substring(0, 5);
                        } catch (Exception ignored) {
                        }

                        PrintWSDInfo.ListBean model1;
                        String rightTemp = "", rightTime = "";
                        if (i + 1 < models.size()) {
                            model1 = models.get(i + 1);
                            rightTemp = model1.temp;
                            rightTime = "00:00";
                            try {
                                String[] temps = model1.devTempDateTime.split(" ");
                                rightTime = temps[1].substring(0, 5);
                            } catch (Exception ignored) {
                            }
                        }

                        PrintUtils.printText(PrintUtils.printFourData(leftTime, model.temp, rightTime, rightTemp + "\n"));
                    }

                }


                PrintUtils.printText("\n");

            }

            PrintUtils.printText("--------------------------------\n");
            // The footer prints the valid start and end times, then blank lines to sign for the
            // sender and the receiver.
            PrintUtils.printText("有效开始时间:" + printWSDInfo.validStartTime + "\n");
            PrintUtils.printText("有效结束时间:" + printWSDInfo.validEndTime + "\n");
            PrintUtils.printText("--------------------------------\n");
            PrintUtils.printText("\n");
            PrintUtils.printText("送货人:_________________________\n");
            PrintUtils.printText("\n");
            PrintUtils.printText("收货人:_________________________\n");
            PrintUtils.printText("\n");
            PrintUtils.printText("--------------------------------\n");
            // The print timestamp is optional and is formatted by ByteUtil.
            if (config.printTime) {
                PrintUtils.printText("打印时间:" + ByteUtil.toDateFormat(new Date()) + "\n");
            }
            // The trailing blank lines follow the final text; the dialog is hidden once the last
            // write call returns.
            PrintUtils.printText("打印完成" + "\n" + "\n" + "\n");
            runOnUiThread(() -> hideProgressDialog());
        }).start();
    }

    /**
     * 初始化蓝牙，并且检查连接情况
     */
    private void bleInit() {
        /*
        检查蓝牙是否已开启，并且连接
         */
        //判断是否已连接
        if (blueConnect != null) {
            // An existing connection makes this a no-op, so repeated taps do not open a second
            // connection.
            return;
        }
        // Chooses which permission pair to request if listing paired devices throws.
        boolean permissionNew = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionNew = true;
        }

        Set<BluetoothDevice> boundedDevices = null;
        try {
            // Listing paired devices throws SecurityException when the Bluetooth permissions are
            // missing. The permission is then requested, and onGranted calls bleInit again from
            // the start.
            boundedDevices = BleManager.getInstance().getPairedDevices();
        } catch (SecurityException e) {
            if (permissionNew) {
                PermissionUtils.permission(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN).callback(new PermissionUtils.SimpleCallback() {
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
                PermissionUtils.permission(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN).callback(new PermissionUtils.SimpleCallback() {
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
            // Returning here keeps the rest of the method from running with boundedDevices still
            // null.
            return;
        }

        /*
        蓝牙是否已打开
         */
        BluetoothAdapter adapter;
        try {
            // The enabled check uses BleManager's private mBluetoothAdapter field through
            // reflection. Any failure, such as a missing field or a null adapter, is caught, shows
            // a toast and stops the connection attempt.
            adapter = ReflectUtils.reflect(BleManager.getInstance())
                    .field("mBluetoothAdapter").get();
            if (!adapter.isEnabled()){
                ToastUtils.showShort("请先开启蓝牙！");
                // The dialog only informs: its confirm action is empty and nothing turns Bluetooth
                // on.
                new XPopup.Builder(this)
                        .asConfirm("请先开启蓝牙！","", () -> {

                        },null,true)
                        .show();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShort("初始化蓝牙失败！请退出重试");
            return;
        }
        List<BluetoothDevice> list = new ArrayList<>();
        // The first loop only checks whether any paired device carries one of the two accepted
        // names.
        if (boundedDevices.size() > 0) {
            for (BluetoothDevice device : boundedDevices) {
                if ("anquan365".equals(device.getName()) || "ble_anquan365".equals(device.getName())) {
                    list.add(device);
                    break;
                }
            }
            if (list.size() > 0) {
                for (BluetoothDevice device : boundedDevices) {
                    LogUtils.e(device.getName());
                }
                //优先选用 anquan365，其次 ble_anquan365
                BluetoothDevice device = null;
                // No loop breaks early, so the last paired device with the first name wins. The
                // second name is used only when no device has the first.
                for (BluetoothDevice object : boundedDevices) {
                    if ("anquan365".equals(object.getName())) {
                        device = object;
                    }
                }

                if (device == null) {
                    for (BluetoothDevice object : boundedDevices) {
                        if ("ble_anquan365".equals(object.getName())) {
                            device = object;
                        }
                    }
                }

                // device cannot be null here, because list being non-empty proves a paired device
                // had one of the two names.
                LogUtils.e(device.getName());

                showProgressDialog("正在尝试连接" + device.getName());
                // The effectively final copy is needed for use inside the anonymous listener.
                BluetoothDevice finalDevice = device;
                BleManager.getInstance().connect(device, new ConnectResultlistner() {
                    @Override
                    public void connectSuccess(Connect connect) {
                        hideProgressDialog();
                        // The connection and status label are set before the stream lookup below,
                        // so they stay set even if that lookup fails.
                        blueConnect = connect;
                        printStatusTv.setText("已连接打印机：" + finalDevice.getName());
                        printStatusTv.setTextColor(Color.parseColor("#49A300"));

                        try {
                            // The socket's output stream is taken from the connection's
                            // writeThread.mmOutStream through reflection and handed to PrintUtils.
                            // A null stream is turned into an exception and only logged.
                            OutputStream outPutStream = ReflectUtils.reflect(connect)
                                    .field("writeThread").field("mmOutStream").get();
                            if (outPutStream == null) {
                                throw new RuntimeException("OutputStream==null !!!");
                            }
                            PrintUtils.setOutputStream(outPutStream);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void connectFailed(Exception e) {
                        hideProgressDialog();
                        // Clearing blueConnect makes the print button refuse and lets the next tap
                        // on the label try again.
                        blueConnect = null;
                        printStatusTv.setTextColor(Color.RED);
                        printStatusTv.setText("连接蓝牙打印机失败,点击重试");
                        LogUtils.e(e);

                    }

                    @Override
                    public void disconnected() {
                        // A dropped link is treated like a failure: the next tap reconnects.
                        blueConnect = null;
                        printStatusTv.setTextColor(Color.RED);
                        printStatusTv.setText("已断开打印机，点击连接");
                    }
                });
            } else {
                // Paired devices exist, but none has an accepted name; the user is offered the
                // system Bluetooth settings to pair a printer.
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
            // No paired devices at all; the same settings prompt is shown.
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

    /**
     * Empty: data is loaded from initView through getSearchData.
     */
    @Override
    protected void loadData() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.e("清除缓存");
        // Removes a shared in-memory cache entry under a fixed key.
        CacheMemoryStaticUtils.remove("PrintFragment-DATA");
        // The adapter's day lists are cleared before the reference is dropped.
        if (adapter != null && adapter.getDatas() != null) {
            adapter.getDatas().clear();
            adapter = null;
            System.gc();
        }
        // Detaches the stream handed over in connectSuccess before BleManager is shut down.
        PrintUtils.setOutputStream(null);
        BleManager.getInstance().destory();
    }

    /**
     * Returning from the settings screen reloads config and products. A changed interval or sort
     * order shows a non-dismissable dialog whose only action closes this screen, because the shown
     * data came from the old values. When both change, two dialogs are stacked.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        config = PrintConfigUtil.getConfig();
        modelList = PrintModelUtil.get();
        // Compared against the snapshot taken in initView; the PDF and print paths read the
        // reloaded config directly.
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
}
