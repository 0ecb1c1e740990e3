/*
 * Shows one device's temperature records for a time range: a count header and a list that is paged
 * 10 at a time. The fragment holds the shared state, meaning the range strings, the page offset,
 * the list, the adapter and the follow flag. WDCountObserver and WDListObserver write into this
 * state as replies arrive. The range comes from the "time" argument, from two chained pickers
 * (start, then end), or is cleared by pull-to-refresh. Each change calls refreshData, which resets
 * paging before it fetches again.
 */
package com.norravia.thd.fragment.recorder;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.App;
import com.norravia.thd.R;
import com.norravia.thd.adapter.RecorderWDAdapter;
import com.norravia.thd.fragment.BaseFragment;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.RecordWDListInfo;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RecorderWDFragment extends BaseFragment{

    /**
     * Backing list owned by the adapter; WDListObserver appends each page here, so it must be
     * cleared before a new range is loaded.
     */
    List<RecordWDListInfo.ListBean> wdList = new ArrayList<>();

    RecorderWDAdapter adapter;
    RefreshLayout refreshLayout;

    private String devNum;
    private String imei;
    private String time;
    private String devName = "";
    private String startTime = "";
    private String endTime = "";

    ImageView gzIv;
    boolean isGZ;

    /**
     * Page number sent to the list API, starting at 1; WDListObserver increments it only after a
     * full page of 10 arrives.
     */
    int offset = 1;
    String name;


    @Override
    public void initView() {
        // getArguments() is read without a null check, so the fragment must be created with a
        // Bundle.
        Bundle arguments = getArguments();
         devNum = arguments.getString("devNum");
         imei = arguments.getString("imei");
         time = arguments.getString("time");
         name = arguments.getString("name");

        refreshLayout = getView().findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                getWDList();
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Pull-to-refresh drops the chosen range and sends empty start and end strings to
                // both requests.
                startTime = "";
                endTime = "";

                refreshData();
            }
        });

        RecyclerView list = getView().findViewById(R.id.list);
        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new RecorderWDAdapter(getActivity(), R.layout.item_recorder_wd, wdList);
        list.setAdapter(adapter);

        //设置时间
        getView().findViewById(R.id.pickTimeBtn).setOnClickListener(view -> {
            // Both pickers hide the seconds column, so the seconds of each chosen time are forced
            // to "00" below.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            TimePickerView startPicker = new TimePickerBuilder(getActivity(), (date, v) -> {
                String startTimeStr = format.format(date);

                TimePickerView endPicker = new TimePickerBuilder(getActivity(), (endDate, v2) -> {
                    // The start date is captured from the outer callback; an end that is equal to
                    // the start is also rejected, and nothing is reloaded.
                    if (endDate.getTime() - date.getTime() <= 0) {
                        ToastUtils.showShort("结束时间不能小于开始时间！");
                    } else {
                        String endTimeStr = format.format(endDate);
                        startTime = startTimeStr;
                        endTime = endTimeStr;
                        // Replaces the last two characters, the seconds, with "00", so "08:30:47"
                        // becomes "08:30:00".
                        startTime = startTime.substring(0, startTime.length() - 2) + "00";
                        endTime = endTime.substring(0, endTime.length() - 2) + "00";
                        refreshData();
                    }
                }).setType(new boolean[] { true, true, true, true, true, false })
                        .setLabel("年", "月", "日", "时", "分", "秒")
                        .build();
                endPicker.setTitleText("选择结束时间");
                // Preselects the current end of the range; endTime is set during initialization,
                // so the picker normally opens on it.
                if (!TextUtils.isEmpty(endTime)) {
                    try {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(format.parse(endTime));
                        endPicker.setDate(calendar);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                endPicker.show();
            }).setType(new boolean[] { true, true, true, true, true, false })
                    .setLabel("年", "月", "日", "时", "分", "秒")
                    .build();
            startPicker.setTitleText("选择开始时间");
            if (!TextUtils.isEmpty(startTime)) {
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(format.parse(startTime));
                    startPicker.setDate(calendar);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            startPicker.show();
        });


        //初始化时间：未传入时间则取当前时间之前24小时，否则取传入时间之前24小时，秒数置为00
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // 24 * 60 * 60 * 1000 = 86,400,000 ms still fits in an int and is subtracted from a long,
        // so the start is one day before the end.
        if (TextUtils.isEmpty(time)) {
            Date first = new Date();
            startTime = format.format(new Date(first.getTime() - 24 * 60 * 60 * 1000));
            endTime = format.format(first);
            startTime = startTime.substring(0, startTime.length() - 2) + "00";
            endTime = endTime.substring(0, endTime.length() - 2) + "00";
        } else {
            try {
                // If "time" does not parse, startTime and endTime keep their initial empty values.
                Date date = format.parse(time);
                startTime = format.format(new Date(date.getTime() - 24 * 60 * 60 * 1000));
                endTime = time;
                startTime = startTime.substring(0, startTime.length() - 2) + "00";
                endTime = endTime.substring(0, endTime.length() - 2) + "00";
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        gzIv = getView().findViewById(R.id.gzIv);
        gzIv.setOnClickListener(view -> {
            // isGZ comes from the last count reply; before that reply arrives it is false, so a
            // tap sends a follow request.
            if (!isGZ) {
                showProgressDialog();
                HttpHelper.getApi().addFocuse(devNum, App.getUserInfo().userId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new AddFocuseObserver(this));
            } else {
                showProgressDialog();
                HttpHelper.getApi().deleteFocuse(devNum, App.getUserInfo().userId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new DeleteFocuseObserver(this));
            }
        });

        // Runs only after the range strings are set, because both requests read startTime and
        // endTime.
        loadData();
    }

    @Override
    protected void loadData() {
        getWDCount();
        getWDList();
    }

    final void getWDCount() {
        // The first argument is always an empty string; the reply updates the header and the
        // follow icon.
        HttpHelper.getApi().getDevInfoTempDataDayCount("", devNum, imei, App.getUserInfo().groupCode, startTime, endTime, App.getUserInfo().userId)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new WDCountObserver(this));
    }

    private void getWDList() {
        // Requests page `offset` with a page size of 10; this size must match the size check in
        // WDListObserver.
        HttpHelper.getApi().getDevInfoTempDataList(devNum, imei, App.getUserInfo().groupCode, startTime, endTime, 10, offset)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new WDListObserver(this));
    }

    @Override
    protected void refreshData() {
        getWDCount();

        // The state is reset before the fetch; otherwise the new range's first page would be added
        // after old rows at a stale offset.
        offset = 1;
        wdList.clear();
        adapter.notifyDataSetChanged();
        // Turns load-more back on after a short page has turned it off.
        refreshLayout.setNoMoreData(false);
        getWDList();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_recorder_wd;
    }
}
