/*
 * Shows a paged, pull-to-refresh list of orders for the current user's group, filtered by an order
 * number that is typed in or scanned. initView wires up the list, the refresh layout, the add
 * button, the search box and the scan button, then loads the first page. loadData fetches the page
 * at offset with 10 rows per page, appends the rows, and advances offset while full pages arrive.
 * refreshData clears the list, resets offset to 1 and reloads. Results from the add and scan
 * screens come back through onActivityResult and trigger a refresh. A scanned code also becomes
 * the search filter.
 */
package com.norravia.thd.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.App;
import com.norravia.thd.R;
import com.norravia.thd.activity.AddOrderActivity;
import com.norravia.thd.activity.OrderDescActivity;
import com.norravia.thd.activity.QrCodeScanActivity;
import com.norravia.thd.adapter.OrderListAdapter;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.OrderListInfo;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class OrderMainFragment extends BaseFragment {


    /**
     * Request codes let onActivityResult tell which launched screen returned.
     */
    private static final int REQ_ADD_ORDER = 0x1111;
    private static final int REQ_SCAN_CODE = 0x999;
    OrderListAdapter adapter;
    /**
     * The adapter renders this same list, which is changed in place, so every change must be
     * followed by a notify call.
     */
    List<OrderListInfo.ListBean> orderList = new ArrayList<>();
    private EditText orderSearchEdit;
    /**
     * Sent as the order-number filter on every page request; it changes only on a search action or
     * a scan result.
     */
    private String orderNo = "";

    @Override
    public void initView() {
        RecyclerView rv = getView().findViewById(R.id.list);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));


        rv.setAdapter(adapter = new OrderListAdapter(getActivity(), R.layout.item_order_info, orderList));
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // The position indexes orderList directly because the adapter shows that list. The
                // row's id is passed to the detail screen under the key "id".
                OrderListInfo.ListBean listBean = orderList.get(position);
                Intent intent = new Intent(getActivity(), OrderDescActivity.class);
                intent.putExtra("id", listBean.id);
                startActivity(intent);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {

                // Returning false leaves long presses unhandled.
                return false;
            }
        });


        refreshLayout = getView().findViewById(R.id.refreshLayout);
        // Load-more fetches the page at the current offset without clearing. Refresh restarts from
        // page 1.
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

        getView().findViewById(R.id.addBtn).setOnClickListener(v -> {
            startActivityForResult(new Intent(getActivity(), AddOrderActivity.class), REQ_ADD_ORDER);
        });

        orderSearchEdit = getView().findViewById(R.id.orderSearchEdit);
        orderSearchEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The trimmed text is written back so the box shows exactly the filter that was
                // sent.
                orderNo = orderSearchEdit.getText().toString().trim();
                orderSearchEdit.setText(orderNo);
                refreshData();
                KeyboardUtils.hideSoftInput(orderSearchEdit);
            }
            // Returning false lets the editor's default handling of the action continue.
            return false;
        });

        getView().findViewById(R.id.orderSM).setOnClickListener(v -> {
            startActivityForResult(new Intent(getActivity(), QrCodeScanActivity.class), REQ_SCAN_CODE);
        });

        // The initial load uses offset 1 and the starting orderNo.
        loadData();
    }

    @Override
    protected void loadData() {
        // The call passes a page size of 10 and the page number in offset. The subscription is
        // tied to the fragment lifecycle, and the network work runs on the io scheduler.
        HttpHelper.getApi().getDevOrderInfoPage("", App.getUserInfo().groupCode, orderNo, 10, offset)
                .compose(this.bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultObserver<BaseInfo<OrderListInfo>>() {
                    @Override
                    public void onNext(BaseInfo<OrderListInfo> infoBaseInfo) {
                        // code 1002 means the user token has expired
                        try {
                            if (infoBaseInfo instanceof BaseInfo) {
                                if (infoBaseInfo.code == 1002) {
                                    LogUtils.e("----userTokenExpireAdvice----");
                                    EventBus.getDefault().post(new TokenExpireEvent());
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        try {
                            // Both indicators are stopped whichever gesture started the load.
                            refreshLayout.finishLoadMore();
                            refreshLayout.finishRefresh();
                            if (infoBaseInfo.code == 200) {
                                orderList.addAll(infoBaseInfo.data.list);
                                adapter.notifyDataSetChanged();
                                // For example, a full page of 10 rows moves offset from 1 to 2. A
                                // page of 7 rows sets no-more-data instead, so offset stays put
                                // and load-more stops.
                                if (infoBaseInfo.data.list.size() < 10) {
                                    refreshLayout.setNoMoreData(true);
                                } else {
                                    offset++;
                                }

                            } else {
                                // Any code other than 200, including 1002, goes through onError,
                                // so the indicators stop and httpError reports the message.
                                onError(new ApiException(infoBaseInfo.msg));
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        refreshLayout.finishLoadMore();
                        refreshLayout.finishRefresh();
                        httpError(e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    @Override
    protected void refreshData() {
        // The list is cleared before reloading so that page 1 isn't appended after old rows.
        // Clearing no-more-data turns load-more back on after an earlier short page.
        orderList.clear();
        adapter.notifyDataSetChanged();
        offset = 1;
        refreshLayout.setNoMoreData(false);
        loadData();

    }

    RefreshLayout refreshLayout;
    /**
     * Page number starting at 1; it advances only after a full page.
     */
    int offset = 1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Cancelled results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_ADD_ORDER) {
                refreshData();
            } else if (requestCode == REQ_SCAN_CODE) {
                // The scanned value comes from the "code" extra. It replaces the filter and is
                // shown in the search box before the reload.
                orderNo = data.getStringExtra("code");
                orderSearchEdit.setText(orderNo);
                refreshData();
            }
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.order_main_fragment;
    }
}
