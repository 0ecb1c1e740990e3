/*
 * Shows a paged, searchable list of vehicles with header totals, and opens a vehicle's detail
 * screen once location permission is granted. onCreate builds the views and requests the totals
 * and the first page. CarCountObserver and CarListObserver receive the replies on the main thread
 * and write back into this activity's list, adapter, page index and refresh layout.
 * Pull-to-refresh, a keyboard search and a scanned code all go through refreshData, which resets
 * paging before loading again, while pulling up loads the next page with the current query.
 */
package com.norravia.thd.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.SDKInitializer;
import com.blankj.utilcode.util.KeyboardUtils;
import com.norravia.thd.App;
import com.norravia.thd.R;
import com.norravia.thd.adapter.CarListNewAdapter;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.CarListInfo;
import com.norravia.thd.util.LinearItemSpace;
import com.norravia.thd.util.YzqPerMissionUtil;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CarListActivity extends BaseActivity {
    /**
     * Request code that marks a result as coming from the QR scan screen in onActivityResult.
     */
    private static final int REQ_CODE = 0x999;
    List<CarListInfo.ListBean> carList = new ArrayList<>();
    /**
     * One-based page number sent with each list request; CarListObserver increments it only after
     * a full page, and refreshData sets it back to 1.
     */
    int pageIndex = 1;
    /**
     * Handle of the most recent list request, captured in doOnSubscribe so refreshData can drop a
     * reply still in flight.
     */
    private Disposable loading;
    CarListNewAdapter adapter;
    RefreshLayout refreshLayout;
    private EditText carSearchEdit;
    /**
     * Search term sent with every page request; it starts empty and is replaced by the keyboard
     * search or a scanned code.
     */
    private String q = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_list);
        initView();
        // The totals are requested only here, so a pull-to-refresh or a new search reloads the
        // list but not the header counts.
        getCarCount();
        loadData();
    }

    @Override
    protected void initView() {
        initTitleBar("车载");
        refreshLayout = findViewById(R.id.refreshLayout);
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

        carSearchEdit = findViewById(R.id.carSearchEdit);
        RecyclerView listView = findViewById(R.id.list);
        listView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);
        listView.addItemDecoration(new LinearItemSpace(this, LinearLayoutManager.VERTICAL, (int) getResources().getDimension(R.dimen.x20), Color.parseColor("#f2f4f7")));
        // The adapter shares the carList instance, so the observers change rows by editing that
        // list and calling notifyDataSetChanged, and click positions index into the same list.
        adapter = new CarListNewAdapter(this, this.carList);
        listView.setAdapter(adapter);

        carSearchEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The trimmed text becomes the new query, so an empty box sends an empty term.
                // Returning false below leaves the action unconsumed.
                q = carSearchEdit.getText().toString().trim();
                refreshData();
                KeyboardUtils.hideSoftInput(carSearchEdit);
            }
            return false;
        });

        findViewById(R.id.boxSM).setOnClickListener(v -> {
            Intent intent = new Intent(this, QrCodeScanActivity.class);
            startActivityForResult(intent, REQ_CODE);
        });

        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                CarListInfo.ListBean bean = CarListActivity.this.carList.get(position);
                int carId = bean.id;
                YzqPerMissionUtil.reqPermission("应用需要位置权限来展示车辆的轨迹信息", "无法获取位置权限，请开启权限使用", new YzqPerMissionUtil.CallBack() {
                    @Override
                    public void onGranted(List<String> grantedPermissions) {
                        // Privacy consent is set before the map SDK is initialized, and both
                        // happen only after the permissions are granted, right before the detail
                        // screen opens.
                        SDKInitializer.setAgreePrivacy(getApplicationContext(), true);
                        SDKInitializer.initialize(getApplicationContext());
                        Intent intent = new Intent(CarListActivity.this, CarDescActivity.class);
                        PageData pageData = new PageData();
                        pageData.id = carId;
                        pageData.name = bean.name;
                        pageData.number = bean.number;
                        ArrayList<String> devList = new ArrayList<>();
                        List<CarListInfo.ListBean.DevCurrentStateListBean> list = bean.devCurrentStateList;
                        StringBuilder builder = new StringBuilder(256);
                        if (list != null && list.size() > 0) {
                            // Only the first device's last report time becomes the end time, and
                            // only when it is non-empty; otherwise endTime stays null.
                            String date = list.get(0).lastReportTime;
                            if (!TextUtils.isEmpty(date)) {
                                pageData.endTime = date;
                            }
                            for (CarListInfo.ListBean.DevCurrentStateListBean info : list) {
                                devList.add(info.devNum);
                                // Devices D1 and D2 with IMEIs 861 and 862 give D1=861,D2=862 once
                                // the trailing comma is cut below. With no devices the string
                                // stays empty and devList is empty.
                                builder.append(info.devNum).append("=").append(info.imei).append(",");
                            }
                        }
                        String temp = "";
                        if (builder.length() > 0) {
                            // 去掉最后一个逗号
                            temp = builder.substring(0, builder.length() - 1);
                        }
                        intent.putExtra("devList", devList);
                        intent.putExtra("str", temp);
                        intent.putExtra("page", pageData);
                        startActivity(intent);
                    }

                    @Override
                    public void onDenied(List<String> deniedPermissions, List<String> deniedForeverPermissions) {

                    }
                }, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
    }

    @Override
    protected void loadData() {
        // The page size of 10 must match the threshold in CarListObserver, which treats a shorter
        // page as the last one. The request runs on the IO scheduler, and its reply is delivered
        // on the main thread because the observer updates views.
        HttpHelper.getApi()
                .getCarList(2, App.getUserInfo().groupCode, 10, pageIndex, q)
                .compose(this.bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> loading = d)
                .subscribe(new CarListObserver(this));

    }

    @Override
    protected void refreshData() {
        // Dropping the request in flight, resetting the page, clearing the no-more-data flag and
        // emptying the list must all happen before loading. Otherwise the new first page would be
        // appended after stale rows.
        this.loading.dispose();
        this.pageIndex = 1;
        this.refreshLayout.setNoMoreData(false);
        this.carList.clear();
        this.adapter.notifyDataSetChanged();
        loadData();
    }

    private void getCarCount() {
        // This request is not stored in loading, so refreshData never cancels it.
        HttpHelper.getApi()
                .getCarCount(2, App.getUserInfo().groupCode)
                .compose(this.bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CarCountObserver(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == REQ_CODE) {
            // The scan screen returns its text under the key code; it fills the search box and
            // becomes the query before the list is reloaded from page 1.
            String result = data.getStringExtra("code");
            carSearchEdit.setText(result);
            q = result;
            refreshData();
        }
    }

    /**
     * Serializable so it can travel as the page extra of the Intent to CarDescActivity; the click
     * handler fills id, name, number and, when known, endTime.
     */
    public static class PageData implements Serializable {
        public int id;
        public String number;
        public String name;
        public String endTime;

        public PageData(int id, String endTime) {
            this.id = id;
            this.endTime = endTime;
        }

        public PageData() {
        }
    }
}
