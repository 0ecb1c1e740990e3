/*
 * Shows a paged list of temperature records for one device of a room, with a tab per device and a
 * start-to-end time window. initView builds the tabs, the list and two chained time pickers, sets
 * a default 24-hour window, then calls loadData for the first device. loadData requests one page
 * of 10 records for devNum, startTime and endTime and hands the reply to RoomWDObserver, which
 * appends to wdList, advances page and stops the refresh indicators. Changing tab, pulling to
 * refresh or confirming a new window all go through refreshData, which cancels the pending request
 * and restarts from page 1.
 */
package com.norravia.thd.fragment.room;

import android.graphics.Color;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.blankj.utilcode.util.ToastUtils;
import com.google.android.material.tabs.TabLayout;
import com.norravia.thd.App;
import com.norravia.thd.R;
import com.norravia.thd.activity.RoomListActivity;
import com.norravia.thd.adapter.RecorderWDAdapter;
import com.norravia.thd.fragment.BaseFragment;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.RecordWDListInfo;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 仓库界面 温度
 */

public class RoomWDFragment extends BaseFragment {

    /**
     * Backing list shared with the adapter; RoomWDObserver appends each page to it, and
     * refreshData empties it.
     */
    List<RecordWDListInfo.ListBean> wdList = new ArrayList<>();
    RecorderWDAdapter adapter;
    RefreshLayout refreshLayout;
    /**
     * Device shown by the selected tab; read by loadData and getImei.
     */
    private String devNum;

    /**
     * Both timestamps are kept in this format with seconds forced to 00, and the pickers parse
     * them back through it.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private String startTime="";
    private String endTime="";

    private TimePickerView pickerStart;
    private TimePickerView pickerEnd;
    /**
     * Start time chosen in the first picker, held until the end picker confirms a later time.
     */
    private Date tempDate;

    private String roomNumber;
    private int id;
    private String roomName;

    @Override
    public void initView() {

        refreshLayout = getView().findViewById(R.id.refreshLayout);
        TabLayout tabLayout = getView().findViewById(R.id.tabs);
        tabLayout.setBackgroundColor(Color.parseColor("#EEF3FB"));
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        // With no devices nothing further is set up and no request is made.
        ArrayList<String> devList = getArguments().getStringArrayList("devList");
        if (devList==null||devList.size()==0)
        {
            return;
        }

        // Comma-separated dev=value pairs, read later by getImei.
        imeiStr = getArguments().getString("str");

        // Tabs are added before the selection listener is attached, so the first tab becoming
        // selected here triggers no refresh; the first load is the loadData call at the end.
        for (String dev : devList) {
            tabLayout.addTab(tabLayout.newTab().setText(dev));
        }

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

        RecyclerView list = getView().findViewById(R.id.list);
        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter = new RecorderWDAdapter(getActivity(),R.layout.item_recorder_wd,wdList));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                devNum = devList.get(position);
                refreshData();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        RoomListActivity.PageData pageData = (RoomListActivity.PageData) getArguments().getSerializable("page");
        id = pageData.id;
        TextView name = getView().findViewById(R.id.name);
        name.setText(pageData.name);
        roomName = pageData.name;
        roomNumber =  pageData.number;

        String endTimeOrigin = pageData.endTime;
        // Without a given end time the window is the last 24 hours up to now.
        if (TextUtils.isEmpty(endTimeOrigin))
        {
            Date dateEdit = new Date();
            // 24*3600*1000 = 86,400,000 ms, one day, which still fits in an int.
            Date dateStart = new Date(dateEdit.getTime()-(24*3600*1000));
            startTime = simpleDateFormat.format(dateStart);
            endTime = simpleDateFormat.format(dateEdit);
            // Dropping the last two characters removes the seconds, so 14:05:37 becomes 14:05:00.
            startTime = startTime.substring(0,startTime.length()-2)+"00";
            endTime = endTime.substring(0,endTime.length()-2)+"00";
        }else {
            try {
                Date parse = simpleDateFormat.parse(endTimeOrigin);
                Date dateStart = new Date(parse.getTime()-(24*3600*1000));
                startTime = simpleDateFormat.format(dateStart);
                endTime = endTimeOrigin;
                startTime = startTime.substring(0,startTime.length()-2)+"00";
                endTime = endTime.substring(0,endTime.length()-2)+"00";
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

         // Confirming a start time only stores it and opens the end picker, preset to the current
         // end time; nothing is committed yet.
         pickerStart = new TimePickerBuilder(getActivity(), (date, v) -> {

            if (date.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }
            tempDate = date;

             if (!TextUtils.isEmpty(endTime))
             {
                 try {
                     Calendar calendar = Calendar.getInstance();
                     calendar.setTime(simpleDateFormat.parse(endTime));
                     pickerEnd.setDate(calendar);
                 } catch (ParseException e) {
                     e.printStackTrace();
                 }
             }

            pickerEnd.show();
        }).setType(new boolean[]{true, true, true, true, true, false}).setLabel("年", "月", "日", "时", "分", "秒").build();

        pickerEnd = new TimePickerBuilder(getActivity(), (date, v) -> {
            if (date.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }

            // The end must be strictly after the stored start; equal times are rejected too.
            if (date.getTime()<=tempDate.getTime())
            {
                ToastUtils.showShort("结束时间不能小于开始时间");
                return;
            }

            // Only here are both times committed, rounded to the minute, and the list reloaded.
            startTime = simpleDateFormat.format(tempDate);
            endTime = simpleDateFormat.format(date);
            startTime = startTime.substring(0,startTime.length()-2)+"00";
            endTime = endTime.substring(0,endTime.length()-2)+"00";
            refreshData();
        }).setType(new boolean[]{true, true, true, true, true, false}).setLabel("年", "月", "日", "时", "分", "秒").build();

        pickerStart.setTitleText("选择开始时间");
        pickerEnd.setTitleText("选择结束时间");

        // Taps are ignored while the start picker is open; otherwise it opens at the current start
        // time.
        getView().findViewById(R.id.pickTimeBtn).setOnClickListener(v->{
            if (pickerStart.isShowing())
            {
                return;
            }

            if (!TextUtils.isEmpty(startTime))
            {
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(simpleDateFormat.parse(startTime));
                    pickerStart.setDate(calendar);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            pickerStart.show();
        });

        // The first device is loaded by default, matching the tab selected when the tabs were
        // added.
        devNum = devList.get(0);

        loadData();

    }

    private String imeiStr;

    /**
     * One-based page number for the next request; RoomWDObserver advances it after a full page.
     */
    int page = 1;
    /**
     * Subscription of the latest request, kept so refreshData can cancel it.
     */
    private Disposable loading;
    @Override
    protected void loadData() {
        // Requests page number page with 10 records per page; the observer treats fewer than 10 as
        // the last page, so both sizes must agree.
        HttpHelper.getApi()
                .getDevInfoTempDataList(devNum,getImei(devNum), App.getUserInfo().groupCode, startTime,endTime,10,page)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> loading = d)
                .subscribe(new RoomWDObserver(RoomWDFragment.this));
    }

    @Override
    protected void refreshData() {
        // The reply still in flight belongs to the old device or window, so it is dropped.
        loading.dispose();
        // Resets paging and clears shown rows before reloading, and re-enables load-more that the
        // observer may have switched off.
        page = 1;
        wdList.clear();
        adapter.notifyDataSetChanged();
        refreshLayout.setNoMoreData(false);
        loadData();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_room_wd;
    }

    /**
     * Finds the value paired with devNum in imeiStr; for "A1=123,B2=456" and A1 it returns 123,
     * and null when no entry starts with devNum followed by "=".
     */
    private String getImei(String devNum)
    {
        String[] devs = imeiStr.split(",");
        for (String dev : devs) {
            if (dev.startsWith(devNum + "="))
            {
                return dev.replace(devNum+"=","");
            }
        }
        return null;
    }

}
