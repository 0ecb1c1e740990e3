/*
 * Shows a paged, searchable list of rooms and opens a detail screen for the room that is tapped.
 * initView wires pull-to-refresh, load-more, the search box and the scan button, and each of them
 * ends in getRoomList. getRoomList requests the page at pageIndex and hands the reply to
 * RoomListObserver. The observer appends rows to roomList, which is the same list the adapter
 * draws, and advances pageIndex, so both classes share that state. refreshData resets that state
 * before fetching, so a new query or scan starts again from page 1.
 */
package com.norravia.thd.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.KeyboardUtils;
import com.norravia.thd.App;
import com.norravia.thd.R;
import com.norravia.thd.adapter.RoomListAdapter;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.RoomListInfo;
import com.norravia.thd.util.LinearItemSpace;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RoomListActivity extends BaseActivity{

    /**
     * These fields have package access because RoomListObserver reads and updates them directly
     * after each reply.
     */
    RefreshLayout refreshLayout;
    RoomListAdapter adapter;
    /**
     * The adapter's backing list: only refreshData clears it, and the observer grows it by whole
     * pages.
     */
    List<RoomListInfo> roomList = new ArrayList<>();
    /**
     * The 1-based page to request next; the observer moves it forward only after a full page of 10
     * rows.
     */
    int pageIndex = 1;
    /**
     * Handle of the latest request, stored by doOnSubscribe so that refreshData can cancel it.
     */
    private Disposable loading;

    /**
     * Search text sent with every request; it stays null until a search or scan sets it, and the
     * last value keeps applying to load-more pages.
     */
    private String q;
    private EditText searchEdit;
    private static final int REQ_CODE = 0x1111;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_list);
        initView();
        loadData();
    }

    @Override
    protected void initView() {
        initTitleBar("库房");
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setEnableRefresh(true);
        refreshLayout.setEnableLoadMore(true);
        // Load-more asks for the current pageIndex, which the previous full page already advanced,
        // so it appends rows instead of reloading them.
        refreshLayout.setOnLoadMoreListener(refreshLayout1 -> getRoomList());
        refreshLayout.setOnRefreshListener(refreshLayout1 -> refreshData());

        RecyclerView list = findViewById(R.id.list);
        list.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        list.setLayoutManager(manager);
        float space = getResources().getDimension(R.dimen.x20);
        list.addItemDecoration(new LinearItemSpace(RoomListActivity.this, LinearLayoutManager.VERTICAL, (int) space, Color.parseColor("#f2f4f7")));
        adapter = new RoomListAdapter(RoomListActivity.this, roomList);
        list.setAdapter(adapter);

        searchEdit = findViewById(R.id.devSearch);
        searchEdit.setOnEditorActionListener((v, actionId, event) -> {
            // Only the keyboard's search action runs a query; returning false leaves any other
            // handling of the action to the system.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                q = searchEdit.getText().toString().trim();
                refreshData();
                KeyboardUtils.hideSoftInput(searchEdit);
            }
            return false;
        });
        // The scanned result comes back in onActivityResult under REQ_CODE.
        findViewById(R.id.devSM).setOnClickListener(v -> {
            startActivityForResult(new Intent(RoomListActivity.this, QrCodeScanActivity.class), REQ_CODE);
        });

        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // position indexes roomList directly, which holds because the adapter was built on
                // this same list.
                RoomListInfo item = roomList.get(position);
                Intent intent = new Intent(RoomListActivity.this, RoomDescActivity.class);
                PageData data = new PageData();
                data.id = item.id;
                data.name = item.name;
                data.number = item.number;
                ArrayList<String> devList = new ArrayList<>();

                List<RoomListInfo.DevCurrentStateListBean> devCurrentStateList = item.devCurrentStateList;
                StringBuilder sb = new StringBuilder(256);

                // A room without devices still opens the detail screen, with an empty device list,
                // an empty pair string and no end time.
                if (devCurrentStateList != null && devCurrentStateList.size() > 0) {
                    // Only the first device's last report time becomes the end time, and an empty
                    // value leaves endTime unset.
                    String lastReportTime = devCurrentStateList.get(0).lastReportTime;
                    if (!TextUtils.isEmpty(lastReportTime)) {
                        data.endTime = lastReportTime;
                    }

                    // Builds devNum=imei pairs with a comma after each; devices D1 (imei 11) and
                    // D2 (imei 22) give "D1=11,D2=22,".
                    for (RoomListInfo.DevCurrentStateListBean bean : devCurrentStateList) {
                        devList.add(bean.devNum);
                        sb.append(bean.devNum);
                        sb.append("=");
                        sb.append(bean.imei);
                        sb.append(",");
                    }
                }

                String temp = "";
                // Drops the final comma, so the example becomes "D1=11,D2=22"; with no devices,
                // temp stays empty.
                if (sb.length() > 0) {
                    temp = sb.substring(0, sb.length() - 1);
                }
                intent.putExtra("devList", devList);
                intent.putExtra("str", temp);
                intent.putExtra("page", data);
                startActivity(intent);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
    }

    @Override
    protected void refreshData() {
        // The order matters: drop the request in flight, reset the page, re-enable load-more, and
        // empty the adapter before the fetch, so the page-1 results are the only rows.
        loading.dispose();
        pageIndex = 1;
        refreshLayout.setNoMoreData(false);
        roomList.clear();
        adapter.notifyDataSetChanged();
        getRoomList();
    }

    @Override
    protected void loadData() {
        getRoomList();
    }

    /**
     * Requests pageIndex with a page size of 10, the size the observer compares against to detect
     * the last page. The work runs on the io scheduler and results arrive on the main thread,
     * where the observer touches views; the lifecycle transformer ties the request to this
     * activity.
     */
    private void getRoomList() {
        HttpHelper.getApi().getRoomList(2,
                App.getUserInfo().groupCode, pageIndex, 10, q)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> loading = d)
                .subscribe(new RoomListObserver(this));
    }

    @Override
    protected void onActivityResult( int requestCode,  int resultCode,  Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQ_CODE:
                    // The scanned code replaces the search text both on screen and in q before
                    // refreshing, so the new list is filtered by it.
                    String q = data.getStringExtra("code");
                    searchEdit.setText(q);
                    this.q = q;
                    refreshData();
                    break;
            }
        }
    }


    /**
     * Serializable so that it can travel to RoomDescActivity as the "page" Intent extra.
     */
    public static class PageData implements Serializable{
        public String name;
        public String number;
        public int id;
        public String endTime;

        public PageData(int id, String endTime) {
            this.id = id;
            this.endTime = endTime;
        }

        public PageData() {
        }
    }

}
