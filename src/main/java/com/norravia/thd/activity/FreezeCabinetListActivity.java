/*
 * Shows a paged, pull-to-refresh list of refrigerated cabinets for the user's group, filtered by a
 * device number typed into the search box or returned from the QR scanner. loadData fetches one
 * page of 10 into the shared dataList and advances pageIndex. refreshData cancels the request held
 * in loading, resets pageIndex to 1 and clears the list before loading again. Both read devNum, so
 * it must be set before refreshData runs. The loading, empty and error views change only for page
 * 1, and a tapped row asks for location permission before opening FreezeCabinetDescActivity with
 * the row's details.
 */
package com.norravia.thd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.SDKInitializer;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.App;
import com.norravia.thd.R;
import com.norravia.thd.adapter.FreezeCabinetListAdapter;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.FreezeCabinetLisInfo;
import com.norravia.thd.util.LinearItemSpace;
import com.norravia.thd.util.YzqPerMissionUtil;
import com.mylhyl.pagestate.PageState;
import com.mylhyl.pagestate.PageStateLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FreezeCabinetListActivity extends BaseActivity {

    /**
     * Request code handled in onActivityResult; a RESULT_OK reply carries the filter text under
     * the "text" extra.
     */
    private static final int REQ_SEARCH = 2457;
    /**
     * Request code for the QR scanner started from devSM; its result carries the scanned value
     * under "code".
     */
    private static final int REQ_CODE = 2184;
    RefreshLayout refreshLayout;
    FreezeCabinetListAdapter adapter;
    PageState pageState;
    private AppCompatAutoCompleteTextView devSearch;
    /**
     * devNum is the device-number filter sent with every list request; state is sent too, but in
     * this class it only ever holds the empty string.
     */
    private String devNum = "",state="";

    /**
     * Backing list shared with the adapter: loadData appends to it in place and refreshData clears
     * it, so the adapter must be notified after each change.
     */
    List<FreezeCabinetLisInfo.ListBean> dataList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_freeze_cabinet_list);
        // initView must run first because loadData uses pageState, refreshLayout and adapter,
        // which initView creates.
        initView();
        loadData();
    }

    @Override
    protected void initView() {
        initTitleBar("冷藏柜");
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setHasFixedSize(true);
        float space = getResources().getDimension(R.dimen.x20);
        list.addItemDecoration(new LinearItemSpace(this, LinearLayoutManager.VERTICAL, (int) space, ActivityCompat.getColor(this, R.color.winBg)));
        list.setAdapter(adapter = new FreezeCabinetListAdapter(this, R.layout.item_freeze_cabinet, dataList));

        refreshLayout = findViewById(R.id.refreshLayout);
        // Pull-down restarts from page 1, while pull-up fetches the next pageIndex without
        // clearing the list.
        refreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                loadData();
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                refreshData();
            }
        });

        // Wraps the refresh layout so loading, empty and error views can replace it; tapping the
        // empty or error view retries from page 1.
        pageState = PageStateLayout.wrap(this, R.id.refreshLayout);
        pageState.getEmptyView().setOnClickListener(v -> {
            refreshData();
        });
        pageState.getErrorView().setOnClickListener(v -> {
            refreshData();
        });

        devSearch = findViewById(R.id.devSearch);
        findViewById(R.id.devSM).setOnClickListener(v -> {
            Intent intent = new Intent(FreezeCabinetListActivity.this, QrCodeScanActivity.class);
            startActivityForResult(intent, REQ_CODE);

        });
        // Returns false so the editor action is not consumed; only the search action applies the
        // trimmed text as the filter.
        devSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                devNum = devSearch.getText().toString().trim();
                refreshData();
                KeyboardUtils.hideSoftInput(devSearch);
            }
            return false;
        });

        devSearch.setText(devNum);

        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                FreezeCabinetLisInfo.ListBean data = dataList.get(position);
                String id = data.id;

                // The detail screen is opened only from onGranted, after both location permissions
                // are granted.
                YzqPerMissionUtil.reqPermission("应用需要位置权限来展示冷藏柜设备的位置信息", "无法获取位置权限，请开启权限使用", new YzqPerMissionUtil.CallBack() {
                    @Override
                    public void onGranted(List<String> list) {
                        // The map SDK is told the privacy agreement is accepted before it is
                        // initialised, and both happen before the detail screen starts.
                        SDKInitializer.setAgreePrivacy(getApplicationContext(), true);
                        SDKInitializer.initialize(getApplicationContext());
                        Intent intent = new Intent(FreezeCabinetListActivity.this, FreezeCabinetDescActivity.class);
                        PageData pageData = new PageData();
                        // The row id arrives as a string and must be a decimal integer, because
                        // Integer.parseInt throws otherwise.
                        pageData.id = Integer.parseInt(id);
                        pageData.name = data.name;
                        pageData.number = data.number;
                        ArrayList<String> devList = new ArrayList<>();

                        StringBuilder sb = new StringBuilder(256);

                        List<FreezeCabinetLisInfo.ListBean.DevCurrentStatesBean> devCurrentStates = data.devCurrentStates;
                        if (devCurrentStates != null && devCurrentStates.size() > 0) {
                            // Only the first device's last report time is passed on; an empty one
                            // leaves endTime null.
                            String lastReportTime = devCurrentStates.get(0).lastReportTime;
                            if (!TextUtils.isEmpty(lastReportTime)) {
                                pageData.endTime = lastReportTime;
                            }
                            // builds "devNum=imei" pairs separated by commas
                            for (FreezeCabinetLisInfo.ListBean.DevCurrentStatesBean bean : devCurrentStates) {
                                devList.add(bean.devNum);
                                sb.append(bean.devNum);
                                sb.append("=");
                                sb.append(bean.imei);
                                sb.append(",");
                            }

                        }
                        String str="";
                        // Drops the trailing comma. Two devices A/ia and B/ib build "A=ia,B=ib,",
                        // which becomes "A=ia,B=ib"; with no devices str stays empty.
                        if (sb.length() > 0) {
                            str=sb.substring(0,sb.length() - 1);
                        }
                        intent.putExtra("devList", devList);
                        intent.putExtra("str", str);
                        intent.putExtra("page", pageData);
                        startActivity(intent);
                    }

                    @Override
                    public void onDenied(List<String> denied, List<String> deniedForever) {

                    }
                }, "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");

            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });

    }

    /**
     * Next page to request, starting at 1; it advances only after a full page of 10 arrives.
     */
    int pageIndex = 1;

    /**
     * Set in doOnSubscribe so refreshData can cancel the request in flight.
     */
    private Disposable loading;

    @Override
    protected void loadData() {
        // Only the first page swaps in the full-screen loading view; later pages show the refresh
        // layout's load-more footer instead.
        if (pageIndex == 1) {
            pageState.showLoadingView();
        }
        // Requests page pageIndex with a page size of 10, using the logged-in user's group code
        // and the current devNum and state filters. The call is composed with bindToLifecycle,
        // runs on the io scheduler and delivers results on the main thread.
        HttpHelper.getApi()
                .getCabinetList(4, App.getUserInfo().groupCode, devNum,state, pageIndex, 10)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> loading = d)
                .subscribe(new DefaultObserver<BaseInfo<FreezeCabinetLisInfo>>() {
                    @Override
                    public void onNext(@NonNull BaseInfo<FreezeCabinetLisInfo> freezeCabinetLisInfoBaseInfo) {
                        // Empty versus content is decided on the first page only, so an empty
                        // later page does not hide rows already shown.
                        if (pageIndex == 1) {
                            if (freezeCabinetLisInfoBaseInfo.data.list.size() == 0) {
                                pageState.showEmptyView();
                            } else {
                                pageState.showContentView();
                            }
                            LogUtils.e(pageState.getLoadingMsgView(), "LOADING VIEW");
                            LogUtils.e(pageState.getLoadingProgressView(), "LOADING anim");
                        }
                        // Both finish calls run whichever gesture started the load, so the header
                        // or footer spinner stops either way.
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                        dataList.addAll(freezeCabinetLisInfoBaseInfo.data.list);
                        adapter.notifyDataSetChanged();
                        // A short page ends paging. With 23 results, pages 1 and 2 return 10 each
                        // and move pageIndex to 3, and page 3 returns 3 and sets no more data. If
                        // the total is a multiple of 10, an empty extra page ends it.
                        if (freezeCabinetLisInfoBaseInfo.data.list.size() < 10) {
                            refreshLayout.setNoMoreData(true);
                        } else {
                            pageIndex++;
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // On failure pageIndex is left unchanged, so the next load-more retries
                        // the same page.
                        if (pageIndex == 1) {
                            pageState.showErrorView();
                        }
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
        // Order matters. The request in flight is dropped, and the no-more flag, page and list are
        // reset and the adapter notified before loading, so page 1 starts from an empty list and
        // load-more works again.
        loading.dispose();
        refreshLayout.setNoMoreData(false);
        pageIndex = 1;
        dataList.clear();
        adapter.notifyDataSetChanged();
        loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result, such as a cancelled scan, leaves the filter and the list untouched.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQ_SEARCH) {
                devNum = data.getStringExtra("text");
                refreshData();
            } else if (requestCode == REQ_CODE) {
                devNum = data.getStringExtra("code");
                // The scanned code is also written into the search box, so later searches from the
                // keyboard start from it.
                devSearch.setText(devNum);
                refreshData();
            }
        }
    }



    /**
     * Serializable so it can travel to the detail screen as the "page" intent extra.
     */
    public static class PageData implements Serializable {
        /**
         * Leaves name and number null.
         */
        public PageData(int id, String endTime){
            this.id = id;
            this.endTime = endTime;
        }

        public PageData(){

        }

        public int id;
        public String name;
        public String number;
        public String endTime;
    }
}
