/*
 * Shows a paged list of monitoring devices for the user's group, filtered by a monitor-state tab
 * and a device number. When started with the "form_lock" extra, it changes the title, passes
 * fromLock to every request and ignores row clicks. Its fields are package-visible so the three
 * observer classes can write results back into them. refreshData resets offset to 1, clears the
 * list and loads the first page, and load-more fetches the page that DeviceListObserver moved
 * offset to. Typing five or more characters queries matching devices for autocomplete. The search
 * key or a QR scan result turns the box text into the devNum filter and reloads.
 */
package com.norravia.thd.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.SDKInitializer;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.App;
import com.norravia.thd.R;
import com.norravia.thd.adapter.DeviceStatusNewAdapter;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.DevListInfo;
import com.norravia.thd.http.info.DevStatusListInfo;
import com.norravia.thd.http.info.DeviceStatusCountInfo;
import com.norravia.thd.util.LinearItemSpace;
import com.norravia.thd.util.ShapeUtil;
import com.norravia.thd.util.YzqPerMissionUtil;
import com.norravia.thd.view.CheckTitle;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * desc：监控设备状态列表
 */
public class DeviceStatusListActivity extends BaseActivity {
    RefreshLayout refreshLayout;
    AppCompatAutoCompleteTextView devSearch;

    CheckTitle rbAll;
    CheckTitle rbJKZ;
    CheckTitle rbWJK;

    DeviceStatusNewAdapter adapter;
    /**
     * Backing list of the adapter. DeviceListObserver appends to it, and the row click handler
     * indexes it by adapter position.
     */
    List<DevStatusListInfo.ListBean> devList = new ArrayList<>();

    private boolean fromLock = false;
    /**
     * Page number sent to the server. It is 1 after refreshData and is raised by
     * DeviceListObserver after each full page.
     */
    int offset; // 初始页

    private String devNum = "";//监控仪编号
    /**
     * "" means no state filter; toggleAll sets it from the checked tab.
     */
    private String monitorState = "";//0 未监控，1 监控中

    /**
     * Suggestion strings shared with DeviceQueryObserver, which refills them, and with the
     * suggestion click handler, which splits them.
     */
    List<String> strList = new ArrayList<>();
    /**
     * True while a device query is in flight; it is cleared by DeviceQueryObserver.
     */
    boolean isQuery = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_status_list);
        initView();
    }

    @Override protected void initView() {
        Intent intent = getIntent();
        if(intent != null) fromLock = intent.getBooleanExtra("form_lock", false);
        // The "dev" extra pre-fills both the filter and the search box; a missing extra becomes ""
        // so requests send an empty filter.
        devNum = getIntent().getStringExtra("dev");
        if(devNum==null) devNum = "";

        initTitleBar(fromLock ? "智能开锁" : "监控设备信息");

        RecyclerView recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        // The dimension is converted to pixels and truncated to an int for the item spacing.
        int dimen = (int) getResources().getDimension(R.dimen.x20);
        recyclerView.addItemDecoration(new LinearItemSpace(this, LinearLayout.VERTICAL, dimen,
                ActivityCompat.getColor(this, R.color.winBg)));

        // The adapter holds devList itself, not a copy, which is why the observers only need
        // notifyDataSetChanged after changing it.
        adapter = new DeviceStatusNewAdapter(this, R.layout.item_dev_status_new, devList, fromLock);

        recyclerView.setAdapter(adapter);

        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override public void onLoadMore(RefreshLayout refreshLayout) {
                loadData();
            }
            @Override public void onRefresh(RefreshLayout refreshLayout) {
                refreshData();
            }
        });
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Lock mode ignores row clicks here; the adapter also receives fromLock.
                if(fromLock) return;

                // Position maps straight into devList, which stays in step with the adapter
                // because every change to the list is followed by notifyDataSetChanged.
                DevStatusListInfo.ListBean listBean = devList.get(position);
                if(TextUtils.isEmpty(listBean.devNum)) {
                    ToastUtils.showShort("监控仪编号为空！");
                    return;
                }
                String lastReportTime = listBean.lastReportTime;

                // The detail screen opens only after both location permissions are granted; on
                // denial nothing happens.
                YzqPerMissionUtil.reqPermission("应用需要位置权限来展示监控设备的位置信息"
                        , "无法获取位置权限，请开启权限使用"
                        , new YzqPerMissionUtil.CallBack() {
                            @Override
                            public void onGranted(List<String> permissions) {
                                // The privacy agreement is set before initialize, the order the
                                // Baidu map SDK expects, and both use the application context.
                                SDKInitializer.setAgreePrivacy(DeviceStatusListActivity.this.getApplicationContext(), true);
                                SDKInitializer.initialize(DeviceStatusListActivity.this.getApplicationContext());

                                Intent intent = new Intent(DeviceStatusListActivity.this, RecorderDescActivity.class);
                                intent.putExtra("devNum", listBean.devNum);
                                intent.putExtra("imei", listBean.imei);
                                intent.putExtra("name", listBean.devName);
                                // The time extra is added only when non-empty, so the receiver
                                // sees no extra rather than an empty string.
                                if(!TextUtils.isEmpty(lastReportTime))
                                    intent.putExtra("time", lastReportTime);
                                startActivity(intent);
                            }

                            @Override
                            public void onDenied(List<String> denied, List<String> deniedForever) {

                            }
                        },
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION);
            }

            @Override public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        devSearch = findViewById(R.id.devSearch);
        findViewById(R.id.devSM).setOnClickListener(v -> {
            // The scanned code comes back through onActivityResult under REQ_CODE.
            startActivityForResult(new Intent(this, QrCodeScanActivity.class), REQ_CODE);
        });

        rbAll = findViewById(R.id.rbAll);
        rbJKZ = findViewById(R.id.rbJKZ);
        rbWJK = findViewById(R.id.rbWJK);
        rbAll.setTitle("全部"); rbJKZ.setTitle("监控中"); rbWJK.setTitle("未监控");
        rbAll.setOnClickListener(v -> {
            // Clicking the tab that is already checked does nothing, so it does not reload the
            // same data.
            if(!rbAll.isChecked()) toggleAll(true, false, false);
        });
        rbJKZ.setOnClickListener(v -> {
            if(!rbJKZ.isChecked()) toggleAll(false, true, false);
        });
        rbWJK.setOnClickListener(v -> {
            if(!rbWJK.isChecked()) toggleAll(false, false, true);
        });
        // Must run after refreshLayout and adapter are assigned, because toggleAll ends in
        // refreshData, which uses both.
        toggleAll(true, false, false);

        // 监听输入框回车搜索事件
        devSearch.setOnEditorActionListener((vsearch, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The current box text, trimmed, replaces the filter, and the list reloads from
                // page one; returning false leaves the event unconsumed.
                devNum = devSearch.getText().toString().trim();
                refreshData();

                KeyboardUtils.hideSoftInput(devSearch);
            }
            return false;
        });

        // The text is set before the watcher is attached, so pre-filling from the intent does not
        // send a suggestion query.
        devSearch.setText(devNum);
        devSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                String searchText = s.toString().trim();
                if(!TextUtils.isEmpty(searchText)) {
                    // For example "1011" sends nothing while "10110" queries; empty text is
                    // skipped entirely.
                    if(searchText.length()<5) return;
                    // Keystrokes that arrive during a query are dropped, not queued.
                    if(isQuery) return;
                    getQueryDevList(searchText);
                }
            }
        });
        devSearch.setOnItemClickListener((parent, view, position, id) -> {
            try {
                String text = strList.get(position);
                String[] textList = text.split("/");
                // Only the devNum part goes into the box; this change fires the watcher, which
                // queries again if the text is long enough and no query is running.
                devSearch.setText(textList[0]);
                devSearch.setSelection(textList[0].length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // The counts and one suggestion query are requested once on startup; the list itself was
        // already loaded by toggleAll.
        getDevCount();
        getQueryDevList("10110");
    }

    /**
     * Checks only the tabs passed as true and paints checked tabs with a primary-colour fill and
     * white title, the others white with a grey title. It then maps the flags to monitorState and
     * reloads from page one. Callers pass exactly one true: all gives "", jkz gives "1" and wjk
     * gives "0".
     */
    private void toggleAll(boolean all, boolean jkz, boolean wjk){
        int colorChecked = ActivityCompat.getColor(this, R.color.colorPrimary);
        int colorUnchecked = Color.parseColor("#9C9C9C");
        float radius = getResources().getDimension(R.dimen.x16);
        final GradientDrawable backgroundChecked = ShapeUtil.getBackgroundDrawable(colorChecked, colorChecked, 0, radius);
        final GradientDrawable backgroundUnchecked = ShapeUtil.getBackgroundDrawable(Color.WHITE, Color.WHITE, 0, radius);

        rbAll.setChecked(all); rbJKZ.setChecked(jkz); rbWJK.setChecked(wjk);

        rbAll.setBackground(rbAll.isChecked() ? backgroundChecked : backgroundUnchecked);
        rbAll.setTitleColor(rbAll.isChecked() ? Color.WHITE : colorUnchecked);

        rbJKZ.setBackground(rbJKZ.isChecked() ? backgroundChecked : backgroundUnchecked);
        rbJKZ.setTitleColor(rbJKZ.isChecked() ? Color.WHITE : colorUnchecked);

        rbWJK.setBackground(rbWJK.isChecked() ? backgroundChecked : backgroundUnchecked);
        rbWJK.setTitleColor(rbWJK.isChecked() ? Color.WHITE : colorUnchecked);

        if(all) monitorState = "";
        else if(jkz) monitorState = "1";
        else monitorState = "0";
        refreshData();
    }
    /**
     * 加载数据
     */
    @Override protected void loadData() {
        // Requests the page at the current offset; it is reached both from refreshData and from
        // load-more.
        getDevList();
    }

    private void getDevCount() {
        // Counts are not requested again on refresh or on a tab change, so the tab subtitles keep
        // their startup values.
        HttpHelper.getApi().getDevCurrentCount(App.getUserInfo().groupCode, fromLock)
                .compose(this.<BaseInfo<DeviceStatusCountInfo>>bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DeviceCountObserver(this));
    }
    private void getDevList() {
        String groupCode = App.getUserInfo().groupCode;
        // Must match the page-size check in DeviceListObserver, which treats fewer than 10 rows as
        // the last page.
        int limit = 10;
        HttpHelper.getApi().getDevCurrentList(groupCode, devNum, limit, offset, monitorState, fromLock)
                .compose(this.<BaseInfo<DevStatusListInfo>>bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DeviceListObserver(this));
    }

    @Override protected void refreshData() {
        // Load-more is re-enabled here because a short page from the previous filter may have
        // disabled it.
        offset = 1;
        refreshLayout.setNoMoreData(false);
        devList.clear(); // 刷新先清除之前的数据
        // Old rows are removed from view at once, before the new request returns.
        adapter.notifyDataSetChanged();
        loadData();
    }

    ////////////////////////////////////////////////////////////////////
    private static final int REQ_CODE = 2184; // 0x0888
    private static final int REQ_SEARCH = 2457; // 0x0999
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results, such as an aborted scan, leave the filter unchanged.
        if(resultCode != RESULT_OK) return;
        if(requestCode == REQ_SEARCH) {
            String key = data.getStringExtra("text");
            devNum = key;
            refreshData();
        }
        else if(requestCode == REQ_CODE) { // 扫一扫
            String code = data.getStringExtra("code");
            devNum = code;
            // The scanned code is both the filter and the box text; setting the text also fires
            // the suggestion watcher.
            devSearch.setText(code);
            refreshData();
        }
    }

    //监控仪或设备查询设备
    private void getQueryDevList(String strdev){
        // The flag is raised before subscribing, so keystrokes during the request are ignored
        // until DeviceQueryObserver clears it.
        isQuery = true;
        HttpHelper.getApi().getDevList(App.getUserInfo().groupCode, strdev, fromLock)
                .compose(this.<BaseInfo<List<DevListInfo>>>bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DeviceQueryObserver(this));
    }

    /**
     * Asks for confirmation, then sends status 40 when isChecked is true and 41 when it is false;
     * devNum here is the parameter, not the filter field.
     */
    public void showConfirmDialog(Context ctx, String opt, boolean isChecked, String devNum, String imei) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("提示")
                .setMessage("确定要" + opt + "吗？")
                .setPositiveButton("确定", (dlg, which) -> {
                    int ct2Status = isChecked ? 40 : 41;
                    rjWriteCmdIntoCt2(devNum, imei, ct2Status);
                })
                .setNegativeButton("取消", (dlg, which) -> {
                    dlg.dismiss();
                })
                .create()
                .show();
    }
    private void rjWriteCmdIntoCt2(String devNum, String imei, int ct2Status) {
        HttpHelper.getApi().rjWriteCmdIntoCt2(devNum, imei, ct2Status )
                .compose(this.<BaseInfo<Object>>bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultObserver<BaseInfo<Object>>() {
                    @Override public void onError(Throwable t) {
                        // Failures here only show a toast; httpError is not called.
                        ToastUtils.showShort("网络错误：" + t.getMessage());
                    }@Override public void onComplete() { }
                    @Override public void onNext(BaseInfo<Object> response) {
                        // token 过期时通知重新登录
                        try {
                            if(response != null && response.code == 1002) {
                                LogUtils.e("----userTokenExpireAdvice----");
                                EventBus.getDefault().post(new TokenExpireEvent());
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        try {
                            // The server message is shown whatever the code, including on success.
                            ToastUtils.showShort(response.msg);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

}
