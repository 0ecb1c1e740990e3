/*
 * Shows a paged list of devices whose service has expired or will expire, filtered by category and
 * an optional device number. onCreate builds the views, then starts two independent requests: the
 * category counts, answered by ExpireCountObserver, and the first page, answered by
 * ExpireListObserver. ExpireListObserver appends rows to expireList and advances offset. Every
 * filter change, search or pull-to-refresh goes through refreshData, which resets paging and
 * clears the list before loading again; load-more calls loadData directly so the next page is
 * appended.
 */
package com.norravia.thd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.KeyboardUtils;
import com.norravia.thd.App;
import com.norravia.thd.R;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.ExpireListInfo;
import com.norravia.thd.util.LinearItemSpace;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ExpireListActivity extends BaseActivity {
    /**
     * Request codes that tell the QR scanner result apart from a search result in
     * onActivityResult.
     */
    private static final int REQ_CODE = 0x888;
    private static final int REQ_SEARCH = 0x999;

    ExpireAdapter adapter;
    /**
     * Backing list shared with the adapter; refreshData clears it and ExpireListObserver appends
     * to it.
     */
    List<ExpireListInfo.ListBean> expireList = new ArrayList<>();
    RefreshLayout refreshLayout;

    private EditText devSearch;

    private String devNum = "";
    /**
     * One-based page index sent with each list request; ExpireListObserver increments it after a
     * full page of 10.
     */
    int offset = 1;
    //0全部 1已到期 2即将到期
    private int flag = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expire_list);
        initView();

        getExpireCount();
        loadData();
    }

    /**
     * Counts depend only on the user's group code, so they are not fetched again when the filter
     * or search changes.
     */
    private void getExpireCount() {
        HttpHelper
                .getApi()
                .getExpireCount(App.getUserInfo().groupCode)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ExpireCountObserver(this));
    }

    @Override
    protected void initView() {
        initTitleBar("服务到期");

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

        RecyclerView list = findViewById(R.id.list);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        list.setLayoutManager(manager);
        list.setHasFixedSize(true);

        float dividerHeight = getResources().getDimension(R.dimen.x20);
        LinearItemSpace space = new LinearItemSpace(
                this,
                LinearLayoutManager.VERTICAL,
                (int) dividerHeight,
                ActivityCompat.getColor(this, R.color.winBg)
        );
        list.addItemDecoration(space);
        list.setAdapter(adapter = new ExpireAdapter(this, R.layout.item_expire, expireList));

        devSearch = findViewById(R.id.devSearch);
        findViewById(R.id.devSM).setOnClickListener(v -> {
            Intent intent = new Intent(this, QrCodeScanActivity.class);
            startActivityForResult(intent, REQ_CODE);
        });

        // Returning false leaves the IME action to its default handling after the search has run.
        devSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The trimmed text is written back so the field shows exactly the value sent as
                // devNum.
                devNum = devSearch.getText().toString().trim();
                devSearch.setText(devNum);
                refreshData();
                KeyboardUtils.hideSoftInput(devSearch);
            }
            return false;
        });

        RadioGroup radioGroup = findViewById(R.id.radioGroup);
        // Each button sets the server filter (0 all, 1 expired, 2 expiring soon) and reloads from
        // the first page; other ids are ignored.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rbAll:
                    flag = 0;
                    refreshData();
                    break;
                case R.id.rbExpire:
                    flag = 1;
                    refreshData();
                    break;
                case R.id.rbWillExpire:
                    flag = 2;
                    refreshData();
                    break;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQ_SEARCH) {
                // Unlike the scan result, this value is not copied into the search field.
                devNum = data.getStringExtra("text");
                refreshData();
            } else if (requestCode == REQ_CODE) {
                devNum = data.getStringExtra("code");
                devSearch.setText(devNum);
                refreshData();
            }
        }
    }

    @Override
    protected void loadData() {
        showProgressDialog();

        // Asks for 10 rows per page, the same size ExpireListObserver uses to detect the last
        // page. The request runs on the IO scheduler and its results arrive on the main thread, so
        // the observer can touch views.
        HttpHelper
                .getApi()
                .getExpireList(devNum, flag, App.getUserInfo().groupCode, 10, offset)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ExpireListObserver(this));
    }

    @Override
    protected void refreshData() {
        // Offset and the no-more-data flag are reset and the old rows cleared before loading.
        // Otherwise a new filter's first page would be requested at an old offset or appended
        // after stale rows.
        offset = 1;
        refreshLayout.setNoMoreData(false);
        expireList.clear();
        adapter.notifyDataSetChanged();

        loadData();
    }
}
