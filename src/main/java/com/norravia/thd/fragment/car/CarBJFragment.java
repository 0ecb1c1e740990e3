/*
 * Shows a paged list of alarm records for one vehicle, filtered by a time window, a handling state
 * and an alarm type. initView reads the vehicle id, sets a default window of the last 24 hours,
 * and wires the pickers, radio groups, refresh layout and list before the first loadData. Filter
 * changes, pull-to-refresh and a confirmed time window all go through refreshData, which resets
 * paging and reloads. Load-more calls loadData to append the next page of 10. Submitting the row
 * dialog calls updateAlertStatus, which patches the local row once the server accepts the change.
 */
package com.norravia.thd.fragment.car;

import android.view.View;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.App;
import com.norravia.thd.R;
import com.norravia.thd.activity.CarListActivity;
import com.norravia.thd.adapter.CarBJAdapter;
import com.norravia.thd.dialog.AlertSubmitDialog;
import com.norravia.thd.fragment.BaseFragment;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.CarBJInfo;
import com.lxj.xpopup.XPopup;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CarBJFragment extends BaseFragment {
    /**
     * Builds the query window strings and stamps the local update time. After formatting, the
     * seconds are replaced with "00".
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private TimePickerView pickerStart;
    private TimePickerView pickerEnd;
    RefreshLayout refreshLayout;
    CarBJAdapter adapter;
    /**
     * Vehicle id taken from the "page" argument and sent with every list request.
     */
    private int id;
    /**
     * Page number starting at 1. It advances only after a full page of 10 arrives, and refreshData
     * resets it to 1.
     */
    int offset = 1;
    private String startTime = "";
    private String endTime = "";
    /**
     * Start time chosen in pickerStart, held until pickerEnd confirms so the window is only
     * committed as a pair.
     */
    private Date tempDate;

    /**
     * An empty string here and in alarmType means no filter on that field.
     */
    private String alarmState = "";
    private String alarmType = "";

    /**
     * Backing list shared with the adapter. It is mutated in place, followed by
     * notifyDataSetChanged.
     */
    List<CarBJInfo.ListBean> bjList = new ArrayList<>();
    /**
     * Handle of the latest list request, captured on subscribe so refreshData can cancel it.
     */
    private Disposable loading;

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_car_bj;
    }

    @Override
    public void initView() {
        // The arguments must carry a serializable PageData under "page"; without them this line
        // throws.
        CarListActivity.PageData pageData = (CarListActivity.PageData) getArguments().getSerializable("page");
        id = pageData.id;
        Date date = new Date();
        // 24*60*60*1000 is 86,400,000 ms, which fits in an int. Opened at 14:37:52, the window
        // ends at 14:37:00 and starts at the same minute one day earlier.
        Date startDate = new Date(date.getTime() - 24 * 60 * 60 * 1000);
        startTime = simpleDateFormat.format(startDate);
        endTime = simpleDateFormat.format(date);
        // The pattern ends in two-digit seconds, so dropping the last two characters and appending
        // "00" truncates the time to the minute.
        startTime = startTime.substring(0, startTime.length() - 2) + "00";
        endTime = endTime.substring(0, endTime.length() - 2) + "00";

        // The start callback rejects future times, keeps the pick and opens the end picker;
        // nothing is queried yet. The type flags show year through minute and hide seconds.
        pickerStart = new TimePickerBuilder(getActivity(), (pickedDate, v) -> {//选中事件回调
            if (pickedDate.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }
            tempDate = pickedDate;
            pickerEnd.show();
        }).setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒")
                .build();
        pickerEnd = new TimePickerBuilder(getActivity(), (pickedDate, v) -> {//选中事件回调
            if (pickedDate.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }
            // tempDate was set by pickerStart before it opened this picker. The end must be
            // strictly later, so an end equal to the start is rejected too.
            if (pickedDate.getTime() <= tempDate.getTime()) {
                ToastUtils.showShort("结束时间不能小于开始时间");
                return;
            }
            // Both ends are truncated to the minute like the defaults, and then refreshData
            // reloads from page 1.
            startTime = simpleDateFormat.format(tempDate);
            endTime = simpleDateFormat.format(pickedDate);
            startTime = startTime.substring(0, startTime.length() - 2) + "00";
            endTime = endTime.substring(0, endTime.length() - 2) + "00";
            refreshData();
        }).setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒")
                .build();
        pickerStart.setTitleText("选择开始时间");
        pickerEnd.setTitleText("选择结束时间");
        // Ignores the button while the start picker is already open, so it is not shown twice.
        getView().findViewById(R.id.pickTimeBtn).setOnClickListener((v) -> {
            if (pickerStart.isShowing()) {
                return;
            }
            pickerStart.show();
        });

        RadioGroup group1 = getView().findViewById(R.id.oneGroup);
        RadioGroup group2 = getView().findViewById(R.id.twoGroup);
        // Each change sets the state filter and reloads from page 1. An id outside the switch
        // leaves the value unchanged but still reloads.
        group1.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.allRB:
                    alarmState = "";
                    break;
                case R.id.wclRB:
                    alarmState = "未处理";
                    break;
                case R.id.yclRB:
                    alarmState = "已处理";
                    break;
            }
            refreshData();
        });
        // The type codes are passed to the API as stored here.
        group2.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.subAll:
                    alarmType = "";
                    break;
                case R.id.subSD:
                    alarmType = "SHT";
                    break;
                case R.id.subWD:
                    alarmType = "T";
                    break;
                case R.id.subDD:
                    alarmType = "S";
                    break;
                case R.id.subDL:
                    alarmType = "B";
                    break;
                case R.id.subTXZD:
                    alarmType = "Z";
                    break;
            }
            refreshData();
        });

        refreshLayout = getView().findViewById(R.id.refreshLayout);
        // Load-more appends the next page, while refresh clears the list and starts over.
        refreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {

            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                loadData();
            }

            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                refreshData();
            }
        });
        RecyclerView list = getView().findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setHasFixedSize(true);
        list.setAdapter(adapter = new CarBJAdapter(getActivity(), R.layout.item_recorder_bj, bjList));
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Tapping a row whose state is "已处理" does nothing. Other rows open the dialog with
                // the device name, number, threshold and value.
                CarBJInfo.ListBean listBean = bjList.get(position);
                if ("已处理".equals(listBean.alarmState)) {
                    return;
                }
                AlertSubmitDialog.DataInfo dataInfo = new AlertSubmitDialog.DataInfo();
                dataInfo.devName = listBean.devName;
                dataInfo.devNum = listBean.devNum;
                dataInfo.threshold = listBean.threshold;
                dataInfo.value = listBean.value;
                AlertSubmitDialog dialog = new AlertSubmitDialog(getActivity(), dataInfo, 1) {
                    @Override
                    public void onSubmit(boolean isProcessed, String disposalText) {
                        // The dialog's boolean is mapped to one of the two state strings the
                        // server receives.
                        updateAlertStatus(isProcessed ? "已处理" : "未处理", disposalText, listBean);
                    }
                };
                new XPopup.Builder(getActivity()).asCustom(dialog).show();
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        // The alter button acts the other way round: it ignores "未处理" rows and opens the same
        // dialog for all others.
        adapter.setOnAlterClick((listBean) -> {
            if ("未处理".equals(listBean.alarmState)) {
                return;
            }
            AlertSubmitDialog.DataInfo dataInfo = new AlertSubmitDialog.DataInfo();
            dataInfo.devName = listBean.devName;
            dataInfo.devNum = listBean.devNum;
            dataInfo.threshold = listBean.threshold;
            dataInfo.value = listBean.value;
            AlertSubmitDialog dialog = new AlertSubmitDialog(getActivity(), dataInfo, 1) {
                @Override
                public void onSubmit(boolean isProcessed, String disposalText) {
                    updateAlertStatus(isProcessed ? "已处理" : "未处理", disposalText, listBean);
                }
            };
            new XPopup.Builder(getActivity()).asCustom(dialog).show();
        });
        loadData();
    }

    /**
     * Sends the new state and note together with the row's alarm type, the user's group code and
     * devalarmId. A progress dialog stays up until a reply or an error.
     */
    private void updateAlertStatus(String alarmState, String alarmMsg, CarBJInfo.ListBean listBean) {
        showProgressDialog();
        HttpHelper.getApi().updateDevAlarmData(alarmMsg, alarmState, listBean.alarmType, App.getUserInfo().groupCode, String.valueOf(listBean.devalarmId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultObserver<BaseInfo<HashMap>>() {

                    @Override
                    public void onNext(BaseInfo<HashMap> hashMapBaseInfo) {
                        hideProgressDialog();
                        if (hashMapBaseInfo.code == 200) {
                            // The row is patched only if it is still in bjList, since a refresh
                            // may have replaced the list while the request ran.
                            int index = bjList.indexOf(listBean);
                            if (index != -1) {
                                // Local fields are updated instead of reloading; the handling time
                                // is the device clock with seconds included.
                                listBean.alarmCtrlDatetime = simpleDateFormat.format(new Date());
                                listBean.alarmClqk = alarmMsg;
                                listBean.alarmState = alarmState;
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            // A non-200 code goes through onError, so the progress dialog is
                            // hidden and httpError reports the message.
                            onError(new ApiException(hashMapBaseInfo.msg));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgressDialog();
                        httpError(e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    protected void loadData() {
        // Asks for 10 rows at page offset within the current filters. bindToLifecycle ties the
        // request to the fragment's lifecycle.
        HttpHelper.getApi().getCarInfoAlarm(id, App.getUserInfo().groupCode, alarmState, alarmType, 10, offset, startTime, endTime)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> loading = d)
                .subscribe(new DefaultObserver<BaseInfo<CarBJInfo>>() {
                    @Override
                    public void onNext(BaseInfo<CarBJInfo> carBJInfoBaseInfo) {
                        // Both finish calls are made because this one method serves both the
                        // refresh and the load-more gestures.
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                        if (carBJInfoBaseInfo.code == 200) {
                            bjList.addAll(carBJInfoBaseInfo.data.list);
                            adapter.notifyDataSetChanged();
                            // A short page marks the end. With 23 rows, pages 1 and 2 return 10
                            // each and offset reaches 3, then 3 rows set no-more-data. A final
                            // page of exactly 10 rows costs one extra empty request.
                            if (carBJInfoBaseInfo.data.list.size() < 10) {
                                refreshLayout.setNoMoreData(true);
                            } else {
                                offset++;
                            }
                        } else {
                            onError(new ApiException(carBJInfoBaseInfo.msg));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Stops both spinners on failure too, so the layout is not left in a
                        // loading state.
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                        httpError(e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Called by filter changes, pull-to-refresh and a confirmed end time.
     */
    @Override
    protected void refreshData() {
        // Drops the request still in flight and clears the list before the reload, so rows from
        // the old filter never mix with new ones. Resetting no-more-data lets load-more work again.
        loading.dispose();
        bjList.clear();
        adapter.notifyDataSetChanged();
        // Matches the initial page number, so the reload starts from the first page.
        offset = 1;
        refreshLayout.setNoMoreData(false);
        loadData();
    }
}
