/*
 * Shows the incubators for the group code in the stored login info as a two-column grid with
 * totals above it, paging through the list with pull-to-refresh and load-more. loadData requests
 * the counts and the first page, and BoxCountObserver and BoxListObserver fill the views, boxList,
 * offset and refreshLayout that this class shares with them. A search term typed into boxNameTv or
 * returned by the QR scanner is stored in q and restarts paging through refreshData. Tapping an
 * item asks for location permission and then opens RecorderDescActivity for that item's device.
 */
package com.norravia.thd.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.SDKInitializer;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.App;
import com.norravia.thd.R;
import com.norravia.thd.adapter.BoxListNewAdapter;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.IncubatorCountInfo;
import com.norravia.thd.http.info.IncubatorListInfo;
import com.norravia.thd.http.info.LoginInfo;
import com.norravia.thd.util.GridItemSpace;
import com.norravia.thd.util.YzqPerMissionUtil;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class IncubatorListActivity extends BaseActivity {

    /**
     * Package-visible, as are adapter, boxList and offset, because BoxListObserver updates them
     * directly.
     */
    RefreshLayout refreshLayout;
    private static final int REQ_CODE = 2457;
    private static final int REQ_SEARCH = 2184;
    BoxListNewAdapter adapter;
    List<IncubatorListInfo.ListBean> boxList = new ArrayList<>();
    private EditText boxNameTv;
    /**
     * Page number sent to getBoxList; it starts at 1, is reset to 1 by refreshData and is advanced
     * by BoxListObserver after each full page.
     */
    int offset = 1;
    /**
     * Read from the launching intent's type extra (default 1) and sent with both the list request
     * and the count request.
     */
    private int type = 1;

    /**
     * Search text for the list request; the count request always sends an empty string instead.
     */
    private String q = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incubator_list);
        // initView must run first, because the observers started by loadData use refreshLayout and
        // adapter, which it creates.
        initView();
        loadData();
    }

    @Override
    protected void initView() {
        Intent intent = getIntent();
        type = intent.getIntExtra("type", 1);
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                refreshData();
            }

            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Loads the page at the current offset and appends it, unlike onRefresh, which
                // starts over from page 1.
                getBoxList();
            }
        });
        boxNameTv = findViewById(R.id.boxNameTv);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new GridLayoutManager(this, 2));
        list.setHasFixedSize(true);
        float height = getResources().getDimension(R.dimen.x30);
        list.addItemDecoration(
                new GridItemSpace((int) height).setNoShowSpace(0, 0));
        adapter = new BoxListNewAdapter(this, R.layout.item_box_normal_new,
                boxList);
        list.setAdapter(adapter);
        initTitleBarWithRight("保温箱", "",v -> {
        });
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                IncubatorListInfo.ListBean info = boxList.get(position);
                // Items without a device number cannot be opened, so a toast is shown and nothing
                // is launched.
                if(TextUtils.isEmpty(info.devNum)){
                    ToastUtils.showShort("没有对应的监控仪！");
                    return;
                }
                String lastReportTime = info.lastReportTime;

                String[] pers = {
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
                };
                YzqPerMissionUtil.reqPermission("应用需要位置权限来展示保温箱设备的位置信息", "无法获取位置权限，请开启权限使用",
                        new YzqPerMissionUtil.CallBack() {
                            @SuppressLint("CheckResult")
                            @Override
                            public void onGranted(List<String> permissions) {
                                //获取到权限
                                SDKInitializer.setAgreePrivacy(getApplicationContext(), true);
                                // 使用定位功能之前需要调用该方法
                                SDKInitializer.initialize(getApplicationContext());
                                // The map SDK receives the privacy agreement and is initialized
                                // before the detail screen starts; the time extra is added only
                                // when the item has a non-empty last report time.
                                Intent i = new Intent(IncubatorListActivity.this,RecorderDescActivity.class);
                                i.putExtra("devNum", info.devNum);
                                i.putExtra("imei", info.imei);
                                i.putExtra("name", info.devName);
                                if (!TextUtils.isEmpty(lastReportTime)){
                                    i.putExtra("time",lastReportTime);
                                }
                                startActivity(i);
                            }
                            @Override
                            public void onDenied(List<String> allDenied, List<String> someDenied) {
                                //未获取到权限
                            }
                        }, pers);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        findViewById(R.id.boxSM).setOnClickListener(v -> {
            Intent scanIntent = new Intent(IncubatorListActivity.this,QrCodeScanActivity.class);
            startActivityForResult(scanIntent,REQ_CODE);
        });
        // Only the keyboard search action updates q and reloads; returning false leaves the event
        // unconsumed.
        boxNameTv.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                q = boxNameTv.getText().toString().trim();
                refreshData();
                KeyboardUtils.hideSoftInput(boxNameTv);
            }
            return false;
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored; the scanner's result carries the text in a
        // code extra and the REQ_SEARCH result in a text extra, and either one becomes the new
        // search term.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_CODE) {
                String code = data.getStringExtra("code");
                boxNameTv.setText(code);
                q = code;
                refreshData();
            } else if (requestCode == REQ_SEARCH) {
                String keyWord = data.getStringExtra("text");
                boxNameTv.setText(keyWord);
                q = keyWord;
                refreshData();
            }
        }
    }

    @Override
    protected void refreshData() {
        // Resets the paging state and empties the grid before fetching, so the first page replaces
        // the old rows instead of joining them, and load-more is enabled again after a short last
        // page.
        offset = 1;
        refreshLayout.setNoMoreData(false);
        boxList.clear();
        adapter.notifyDataSetChanged();
        getBoxList();
    }

    @Override
    protected void loadData() {
        getBoxCount();
        getBoxList();
    }

    @SuppressLint("CheckResult")
    private void getBoxList() {
        LoginInfo loginInfo = App.getUserInfo();
        // Asks for 10 items at page offset on an IO thread and delivers them to BoxListObserver on
        // the main thread, with the subscription bound to the activity lifecycle.
        HttpHelper.getApi().getBoxList(type, loginInfo.groupCode, q, 10,
                offset).compose(this.<BaseInfo<IncubatorListInfo>>bindToLifecycle()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BoxListObserver(this));
    }

    private void getBoxCount() {
        LoginInfo loginInfo = App.getUserInfo();
        // Uses the same threading and lifecycle binding as getBoxList but sends no search term, so
        // the totals do not follow the current filter.
        HttpHelper.getApi().getBoxCount(type, loginInfo.groupCode, "").compose(this.<BaseInfo<IncubatorCountInfo>>bindToLifecycle()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BoxCountObserver(this));
    }
}
