/*
 * Shows a paged list of alarm records for one room, filtered by alarm state, alarm type and a time
 * window, and lets the user record how an alarm was handled. initView sets a default window of the
 * last 24 hours, wires two chained time pickers, two filter radio groups, pull-to-refresh and the
 * list, then calls loadData for the first page. loadData appends pages of 10 rows to bjList, which
 * the adapter renders directly; refreshData drops the pending request, empties the list and
 * restarts at page 1. A dialog submission goes through updateAlertStatus, which patches the
 * matching row in place.
 */
package com.norravia.thd.fragment.room;

import android.view.View;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.App;
import com.norravia.thd.R;
import com.norravia.thd.activity.RoomListActivity;
import com.norravia.thd.adapter.RoomBJAdapter;
import com.norravia.thd.dialog.AlertSubmitDialog;
import com.norravia.thd.fragment.BaseFragment;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.RoomBJInfo;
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

public class RoomBJFragment extends BaseFragment {

    /**
     * pickerStart only stores its date in tempDate and then opens pickerEnd; the window is applied
     * only once the end time is accepted.
     */
    private TimePickerView pickerEnd, pickerStart;
    /**
     * Formats both query times and the local handled time; for the query strings the seconds are
     * later overwritten with "00".
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    RefreshLayout refreshLayout;

    /**
     * Page number sent with each request, starting at 1; it advances only after a full page of 10
     * arrives.
     */
    int offset = 1;
    private String startTime = "";
    private String endTime = "";
    private int id;
    /**
     * Start time held between the two picker callbacks and read by the pickerEnd callback.
     */
    private Date tempDate;
    /**
     * An empty string is sent when no state filter is chosen, and likewise for alarmType.
     */
    private String alarmState = "";
    private String alarmType = "";
    RoomBJAdapter adapter;

    List<RoomBJInfo.ListBean> bjList = new ArrayList<>();
    /**
     * Subscription of the latest loadData request, captured in doOnSubscribe so that refreshData
     * can cancel it.
     */
    private Disposable loading;

    @Override
    protected void loadData() {
        // Page size is fixed at 10 and must match the size check in onNext; bindToLifecycle ties
        // the request to the fragment lifecycle.
        HttpHelper.getApi().getRoomInfoAlarm(id, App.getUserInfo().groupCode, alarmState, alarmType, 10, offset, startTime, endTime).compose(this.<BaseInfo<RoomBJInfo>>bindToLifecycle()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(d -> loading = d).subscribe(new DefaultObserver<BaseInfo<RoomBJInfo>>() {
            @Override
            public void onNext(BaseInfo<RoomBJInfo> roomBJInfoBaseInfo) {
                // Both finish calls are made because the same observer serves pull-to-refresh and
                // load-more.
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
                if (roomBJInfoBaseInfo.code == 200) {
                    // Rows are appended, never replaced, so a new filter depends on refreshData
                    // clearing the list first.
                    bjList.addAll(roomBJInfoBaseInfo.data.list);
                    adapter.notifyDataSetChanged();
                    // A short page marks the end: 7 rows turn load-more off and leave offset
                    // unchanged, while 10 rows move offset from 1 to 2. If the last page holds
                    // exactly 10 rows, one more request returns 0 rows and then stops.
                    if (roomBJInfoBaseInfo.data.list.size() < 10) {
                        refreshLayout.setNoMoreData(true);
                    } else {
                        offset++;
                    }
                } else {
                    // A non-200 reply goes to onError so the spinners stop and httpError reports
                    // the server message.
                    onError(new ApiException(roomBJInfoBaseInfo.msg));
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
        // The request still in flight is dropped, and the list is cleared and offset reset before
        // loading, so the first page is not appended to old rows; setNoMoreData(false) re-enables
        // load-more after the previous filter reached its end.
        loading.dispose();
        bjList.clear();
        adapter.notifyDataSetChanged();
        offset = 1;
        refreshLayout.setNoMoreData(false);
        loadData();
    }

    @Override
    public void initView() {

        Date date = new Date();
        // One day is 86,400,000 ms, which still fits in an int.
        Date startDate = new Date(date.getTime() - 1000 * 60 * 60 * 24);
        startTime = simpleDateFormat.format(startDate);
        endTime = simpleDateFormat.format(date);
        // Replaces the last two characters, the seconds, so "12:34:56" becomes "12:34:00".
        startTime = startTime.substring(0, startTime.length() - 2) + "00";
        endTime = endTime.substring(0, endTime.length() - 2) + "00";


        // The room id comes from the "page" argument and must be set before the first loadData
        // call at the end of this method.
        id = ((RoomListActivity.PageData) getArguments().getSerializable("page")).id;
        pickerStart = new TimePickerBuilder(getActivity(), (pickedDate, v) -> {
            if (pickedDate.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }
            // Nothing is applied yet; a cancelled end picker leaves the current window unchanged.
            tempDate = pickedDate;
            pickerEnd.show();
        })
                .setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒")
                .build();

        pickerEnd = new TimePickerBuilder(getActivity(), (pickedDate, v) -> {
            if (pickedDate.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }
            // The end must be strictly later than the start; an equal time is rejected too.
            if (pickedDate.getTime() <= tempDate.getTime()) {
                ToastUtils.showShort("结束时间不能小于开始时间");
                return;
            }
            startTime = simpleDateFormat.format(tempDate);
            endTime = simpleDateFormat.format(pickedDate);
            startTime = startTime.substring(0, startTime.length() - 2) + "00";
            endTime = endTime.substring(0, endTime.length() - 2) + "00";
            // The new window reloads from page 1 with the current state and type filters.
            refreshData();

        })
                .setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒")
                .build();

        pickerStart.setTitleText("选择开始时间");
        pickerEnd.setTitleText("选择结束时间");

        getView().findViewById(R.id.pickTimeBtn).setOnClickListener(v -> {
            // Prevents a second press from reopening the chain while the start picker is already
            // showing.
            if (pickerStart.isShowing()) return;
            pickerStart.show();

        });

        RadioGroup oneGroup = getView().findViewById(R.id.oneGroup);
        RadioGroup twoGroup = getView().findViewById(R.id.twoGroup);

        oneGroup.setOnCheckedChangeListener((group, checkedId) -> {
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
            // Any change of state filter resets paging through refreshData.
            refreshData();
        });
        twoGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Each button maps to a code string sent as alarmType; an id not listed keeps the
            // previous value but still triggers a reload.
            switch (checkedId) {
                case R.id.subSD:
                    alarmType = "SHT";
                    break;
                case R.id.subDD:
                    alarmType = "S";
                    break;
                case R.id.subWD:
                    alarmType = "T";
                    break;
                case R.id.subTXZD:
                    alarmType = "Z";
                    break;
                case R.id.subDL:
                    alarmType = "B";
                    break;
                case R.id.subAll:
                    alarmType = "";
                    break;
            }
            refreshData();
        });

        // The loadData callbacks use this field, so it must be assigned before loadData first
        // runs.
        refreshLayout = getView().findViewById(R.id.refreshLayout);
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

        RecyclerView recyclerView = getView().findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        // The adapter is given bjList itself, so clearing or appending to bjList followed by
        // notifyDataSetChanged updates the view.
        recyclerView.setAdapter(adapter = new RoomBJAdapter(getActivity(), R.layout.item_recorder_bj, bjList));
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                final RoomBJInfo.ListBean listBean = bjList.get(position);
                // A tap opens the dialog only for rows whose state is not "已处理"; the separate
                // alter button at setOnAlterClick opens it only for rows whose state is not "未处理".
                if ("已处理".equals(listBean.alarmState)) return;

                AlertSubmitDialog.DataInfo info = new AlertSubmitDialog.DataInfo();
                info.devName = listBean.devName;
                info.devNum = listBean.devNum;
                info.threshold = listBean.threshold;
                info.value = listBean.value;

                final AlertSubmitDialog alterSubmitDialog = new AlertSubmitDialog(getActivity(), info, 1) {
                    @Override
                    public void onSubmit(boolean isProcessed, String processResult) {
                        // The dialog's boolean is turned into one of the two state strings sent to
                        // the server.
                        updateAlertStatus(isProcessed ? "已处理" : "未处理", processResult, listBean);
                    }
                };
                new XPopup.Builder(getActivity()).asCustom(alterSubmitDialog).show();
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Returning false leaves long presses unconsumed.
                return false;
            }
        });
        adapter.setOnAlterClick(listBean -> {
            if ("未处理".equals(listBean.alarmState)) return;
            AlertSubmitDialog.DataInfo info = new AlertSubmitDialog.DataInfo();
            info.devName = listBean.devName;
            info.devNum = listBean.devNum;
            info.threshold = listBean.threshold;
            info.value = listBean.value;

            final AlertSubmitDialog alterSubmitDialog = new AlertSubmitDialog(getActivity(), info, 1) {
                @Override
                public void onSubmit(boolean isProcessed, String processResult) {
                    updateAlertStatus(isProcessed ? "已处理" : "未处理", processResult, listBean);
                }
            };
            new XPopup.Builder(getActivity()).asCustom(alterSubmitDialog).show();
        });

        // The first page uses the default 24-hour window and empty filters.
        loadData();
    }

    /**
     * 更新报警处理状态
     */
    private void updateAlertStatus(final String alarmState, final String eliminateComments, final RoomBJInfo.ListBean listBean) {
        showProgressDialog();
        // The record is identified by devalarmId as a string, with its own alarmType and the
        // user's groupCode.
        HttpHelper.getApi().updateDevAlarmData(eliminateComments, alarmState, listBean.alarmType, App.getUserInfo().groupCode, String.valueOf(listBean.devalarmId)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DefaultObserver<BaseInfo<HashMap>>() {
            @Override
            public void onNext(BaseInfo<HashMap> hashMapBaseInfo) {
                hideProgressDialog();
                if (hashMapBaseInfo.code == 200) {
                    // The row may have been dropped by a refresh while the request ran; in that
                    // case nothing is changed.
                    int index = bjList.indexOf(listBean);
                    if (index != -1) {
                        // The bean is edited in place with the local time, the comment and the new
                        // state, so the row updates without reloading the list.
                        listBean.alarmCtrlDatetime = simpleDateFormat.format(new Date());
                        listBean.alarmClqk = eliminateComments;
                        listBean.alarmState = alarmState;
                        adapter.notifyDataSetChanged();
                    }
                } else {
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
    public int getLayoutRes() {
        // The layout must contain every view id that initView looks up.
        return R.layout.fragment_room_bj;
    }
}
