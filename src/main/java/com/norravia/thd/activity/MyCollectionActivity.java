/*
 * Shows a paged list of the devices the user follows, narrowed by a device number that comes from
 * an intent extra, the search box or a QR scan result. getDevList requests pages of 10 at the
 * current offset and appends them to devList. refreshData resets the offset, the no-more-data flag
 * and the list before calling the same fetch, so pull-to-refresh and load-more share one request
 * path. A separate query fills strList with slash-joined suggestion strings for the autocomplete
 * box, guarded by isQuery. Tapping a row asks for location permission, initializes the Baidu map
 * SDK and opens RecorderDescActivity with that device's extras.
 */
package com.norravia.thd.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;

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
import com.norravia.thd.adapter.DevFilterAdapter;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.DevListInfo;
import com.norravia.thd.http.info.DevStatusListInfo;
import com.norravia.thd.util.LinearItemSpace;
import com.norravia.thd.util.YzqPerMissionUtil;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MyCollectionActivity extends BaseActivity {
    DeviceStatusNewAdapter adapter;
    /**
     * The adapter holds this same list, so it is only changed in place (addAll, clear) and each
     * change is followed by notifyDataSetChanged instead of assigning a new list.
     */
    List<DevStatusListInfo.ListBean> devList = new ArrayList<>();
    RefreshLayout refreshLayout;
    /**
     * Page number sent to the server, starting at 1 (also after any refresh); it only advances
     * when a full page of 10 comes back.
     */
    int offset = 1;
    /**
     * Sent as the devNum filter of every list request; initView turns a missing intent extra into
     * an empty string, and the search action or a scan result replace it later.
     */
    private String devNum = "";
    /**
     * No code in this class assigns it, so every list request sends the empty string.
     */
    private String monitorState = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, which looks up every view with findViewById.
        setContentView(R.layout.activity_my_collection);
        initView();
        // Runs after initView because the reply handler uses refreshLayout and adapter, which
        // initView creates.
        loadData();
    }

    @Override
    protected void initView() {
        devNum = getIntent().getStringExtra("dev");
        if (devNum == null) devNum = "";
        initTitleBar("我的关注");
        RecyclerView listView = findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setHasFixedSize(true);
        float rightSpace = getResources().getDimension(R.dimen.x20);
        // Rows are separated by a vertical gap of the x20 dimension, converted from float to int,
        // drawn in the winBg colour.
        listView.addItemDecoration(new LinearItemSpace(this, LinearLayoutManager.VERTICAL, (int) rightSpace, ActivityCompat.getColor(this, R.color.winBg)));
        adapter = new DeviceStatusNewAdapter(this, R.layout.item_dev_status_new, devList, false);
        listView.setAdapter(adapter);
        refreshLayout = findViewById(R.id.refreshLayout);
        // Load-more fetches the page at the current offset and appends it; refresh starts over
        // from page 1.
        refreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                loadData();
            }

            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                refreshData();
            }
        });
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // The position indexes devList directly, which lines up because the adapter was
                // built on this same list.
                DevStatusListInfo.ListBean devInfo = devList.get(position);
                if (TextUtils.isEmpty(devInfo.devNum)) {
                    ToastUtils.showShort("监控仪编号为空！");
                    return;
                }
                // Read before the permission request, so the callback that runs later uses this
                // row's value; the time extra is added only when it is non-empty.
                String time = devInfo.lastReportTime;
                String[] needPerMissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
                String rationale = "应用需要位置权限来展示监控设备的位置信息";
                String denyMessage = "无法获取位置权限，请开启权限使用";
                YzqPerMissionUtil.reqPermission(rationale, denyMessage, new YzqPerMissionUtil.CallBack() {
                    @Override
                    public void onGranted(List<String> granted) {
                        // On each grant the privacy agreement is set first and the SDK initialized
                        // second, then the detail screen opens.
                        SDKInitializer.setAgreePrivacy(getApplicationContext(), true);
                        SDKInitializer.initialize(getApplicationContext());
                        Intent intent = new Intent(MyCollectionActivity.this, RecorderDescActivity.class);
                        intent.putExtra("devNum", devInfo.devNum);
                        intent.putExtra("imei", devInfo.imei);
                        intent.putExtra("name", devInfo.devName);
                        if (!TextUtils.isEmpty(time))
                            intent.putExtra("time", time);
                        startActivity(intent);
                    }

                    @Override
                    public void onDenied(List<String> denied, List<String> forever) {

                    }
                }, needPerMissions);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        devSearch = findViewById(R.id.devSearch);
        View devSM = findViewById(R.id.devSM);
        // Opens the scanner with REQ_CODE; the scanned code comes back through onActivityResult.
        devSM.setOnClickListener(v -> {
            Intent intent = new Intent(this, QrCodeScanActivity.class);
            startActivityForResult(intent, REQ_CODE);
        });
        // Returning false leaves the action unconsumed, so the keyboard's default handling still
        // runs after the list refresh.
        devSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                devNum = devSearch.getText().toString().trim();
                refreshData();
                KeyboardUtils.hideSoftInput(devSearch);
            }
            return false;
        });
        // Set before the watcher is attached, so showing the initial value does not start a
        // suggestion query.
        devSearch.setText(devNum);
        devSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String name = s.toString().trim();
                // Queries start from five characters: "abcd" does nothing, "abcde" sends a query.
                if(!TextUtils.isEmpty(name) && name.length()>=5){
                    // Edits made while a query is in flight are dropped; no query follows them
                    // until the text changes again.
                    if(isQuery){
                        return;
                    }
                    getQueryDevList(name);
                }
            }
        });
        devSearch.setOnItemClickListener((parent, view, position, id) -> {
            try{
                // Suggestions look like "devNum/imei/name", so the first segment is the device
                // number; for "D1/866/Pump" the box gets "D1". That setText fires afterTextChanged
                // again and can start another query if it is five or more characters.
                String temp = strList.get(position);
                String nums[] = temp.split("/");
                devSearch.setText(nums[0]);
                devSearch.setSelection(nums[0].length()); //让输入框的光标跳到文本末尾的位置
            }catch(Exception e){
                e.printStackTrace();
            }
        });
        // Loads suggestions once at startup with a fixed parameter, independent of the box's text;
        // isQuery is still false here, so the call always goes out.
        getQueryDevList("10110");
    }

    @Override
    protected void loadData() {
        getDevList();
    }

    private void getDevList() {
        // Asks for 10 rows per page with offset as the page number, filtered by devNum and
        // monitorState for the current user's group.
        HttpHelper.getApi().getDevCurrentFocuseList(App.getUserInfo().groupCode, App.getUserInfo().userId, devNum, 10, offset, monitorState)
                .compose(this.<BaseInfo<DevStatusListInfo>>bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultObserver<BaseInfo<DevStatusListInfo>>() {
                    @Override
                    public void onNext(BaseInfo<DevStatusListInfo> info) {
                        try {
                            // Posting the token event does not stop processing; a 1002 reply also
                            // fails the 200 check below and goes through onError.
                            if(info.code == 1002){
                                LogUtils.e("----userTokenExpireAdvice----");
                                EventBus.getDefault().post(new TokenExpireEvent());
                            }
                        }catch(Throwable e){
                            e.printStackTrace();
                        }
                        try {
                            // Both indicators are stopped whichever gesture started the load.
                            refreshLayout.finishRefresh();
                            refreshLayout.finishLoadMore();
                            if (info.code == 200) {
                                // Appends to whatever is already listed; refreshData empties the
                                // list first, so after a refresh it starts from page 1 only.
                                devList.addAll(info.data.list);
                                adapter.notifyDataSetChanged();
                                // Checked after appending, so the toast appears only when the
                                // whole list is still empty, for example a first page with zero
                                // rows.
                                if (devList.size() == 0) {
                                    ToastUtils.showShort("没有收藏设备信息！");
                                }
                                // A short page of 7 turns load-more off until refreshData clears
                                // the flag; a full page of 10 moves offset from 1 to 2.
                                if (info.data.list.size() < 10) {
                                    refreshLayout.setNoMoreData(true);
                                }
                                else {
                                    offset++;
                                }
                            }
                            else {
                                // Routed through onError so the indicators stop and httpError
                                // reports the server's message.
                                onError(new ApiException(info.msg));
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                        httpError(e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    @Override
    protected void refreshData() {
        // All resets happen before loadData, so the reply lands in an empty list with load-more
        // enabled and the adapter shows no stale rows meanwhile.
        offset = 1;
        refreshLayout.setNoMoreData(false);
        devList.clear();
        adapter.notifyDataSetChanged();
        loadData();
    }

    private static final int REQ_CODE = 2184;
    private static final int REQ_SEARCH = 2457;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results change the filter; a cancelled scan leaves devNum and the list
        // as they were.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQ_SEARCH) {
                // This branch changes the filter without updating the search box, unlike the scan
                // branch below.
                String text = data.getStringExtra("text");
                devNum = text;
                refreshData();
            }
            else if (requestCode == REQ_CODE) {
                String code = data.getStringExtra("code");
                devNum = code;
                // This setText also fires the text watcher, so a code of five or more characters
                // starts a suggestion query as well.
                devSearch.setText(code);
                refreshData();
            }
        }
    }

    AppCompatAutoCompleteTextView devSearch;
    /**
     * Filled by getQueryDevList and read by both the dropdown adapter and the suggestion click
     * handler, so positions in the dropdown index this list.
     */
    List<String> strList = new ArrayList<>();
    boolean isQuery = false;
    /**
     * Fetches the devices of the user's group that match param and rebuilds the suggestion list
     * from the reply.
     */
    private void getQueryDevList(String param) {
        // Cleared on a 200 reply and in onError, which also takes a reply that cannot be handled.
        // While set, typing does not start another query.
        isQuery = true;
        HttpHelper.getApi().getDevList(App.getUserInfo().groupCode, param)
                .compose(this.<BaseInfo<List<DevListInfo>>>bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultObserver<BaseInfo<List<DevListInfo>>>() {
                    @Override
                    public void onNext(BaseInfo<List<DevListInfo>> info) {
                        try {
                            if(info.code == 1002){
                                LogUtils.e("----userTokenExpireAdvice----");
                                EventBus.getDefault().post(new TokenExpireEvent());
                            }
                        }catch(Throwable e){
                            e.printStackTrace();
                        }
                        try {
                            if (info.code == 200) {
                                // An empty result keeps the previous suggestions and adapter;
                                // isQuery is still cleared below.
                                if(info.data.size()>0){
                                    strList.clear();
                                    for(DevListInfo dev:info.data){
                                        // This local devNum shadows the field, so building
                                        // suggestions never changes the list filter.
                                        String devNum = dev.devNum;
                                        String imei = dev.imei;
                                        String devName = dev.devName;
                                        // Empty parts are skipped together with their separator:
                                        // devNum "D1", empty imei and name "Pump" give "D1/Pump".
                                        StringBuilder sb = new StringBuilder(64);
                                        sb.append(devNum);
                                        if(!TextUtils.isEmpty(imei)){
                                            sb.append("/").append(imei);
                                        }
                                        if(!TextUtils.isEmpty(devName)){
                                            sb.append("/").append(devName);
                                        }
                                        strList.add(sb.toString());
                                    }
                                    // A new adapter is installed each time, over the same strList
                                    // instance that the click handler reads.
                                    DevFilterAdapter adapter = new DevFilterAdapter(
                                            MyCollectionActivity.this, android.R.layout.simple_list_item_1, strList);
                                    devSearch.setAdapter(adapter);
                                    // The dropdown opens only when the box has text, so the
                                    // startup query with an empty box just installs the adapter.
                                    if(!TextUtils.isEmpty(devSearch.getText().toString())){
                                        devSearch.showDropDown();
                                    }
                                }
                                isQuery = false;
                            } else {
                                onError(new ApiException("查询失败"));
                            }
                        } catch (Throwable e) {
                            // Any failure while handling the reply, such as missing data, goes to
                            // onError, which also clears isQuery so later typing can query again.
                            onError(e);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        httpError(e);
                        isQuery = false;
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
