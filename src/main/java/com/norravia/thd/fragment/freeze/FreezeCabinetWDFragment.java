/*
 * Shows a paged, pull-to-refresh list of records for one device, fetched through
 * getDevInfoTempDataList for a chosen time range. initView reads the device numbers, the
 * number-to-imei string and the page data from the fragment arguments. It builds one tab per
 * device and sets a default range of the 24 hours ending at the page's end time, or at now.
 * Changing tabs, or confirming a range with the start-then-end picker pair, calls refreshData,
 * which restarts at page 1; load-more calls loadData for the next page. The selected device,
 * range, page and list are shared fields that loadData reads on every call.
 */
package com.norravia.thd.fragment.freeze;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.android.material.tabs.TabLayout;
import com.norravia.thd.App;
import com.norravia.thd.R;
import com.norravia.thd.activity.FreezeCabinetListActivity;
import com.norravia.thd.adapter.RecorderWDAdapter;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.fragment.BaseFragment;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.RecordWDListInfo;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FreezeCabinetWDFragment extends BaseFragment {
    private TimePickerView pickerStart;
    private TimePickerView pickerEnd;
    /**
     * Comma-separated "number=imei" string from the "str" argument, read only by getImei.
     */
    private String imeiStr;

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_freeze_cabinet_wd;
    }

    RecorderWDAdapter adapter;
    /**
     * Backing list of the adapter: loadData appends each page to it and refreshData empties it.
     */
    List<RecordWDListInfo.ListBean> wdList = new ArrayList<>();

    /**
     * Seconds are always replaced with "00" before a time is stored, so stored times fall on whole
     * minutes.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    RefreshLayout refreshLayout;

    private int id;
    private String carName;
    private String carNumber;
    private String devNum;
    /**
     * Start and end of the requested range in the format above; they stay empty until initView
     * sets them.
     */
    private String startTime = "";
    private String endTime = "";

    @Override
    public void initView() {
        refreshLayout = getView().findViewById(R.id.refreshLayout);

        TabLayout tabLayout = getView().findViewById(R.id.tabs);
        tabLayout.setBackgroundColor(Color.parseColor("#EEF3FB"));
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        ArrayList<String> devList = getArguments().getStringArrayList("devList");
        // With no devices, initView returns before listeners, adapter, pickers and the first
        // request are set up, leaving an empty screen.
        if (devList == null || devList.size() == 0) {
            return;
        }
        imeiStr = getArguments().getString("str");
        for (String s : devList) {
            TabLayout.Tab tab = tabLayout.newTab().setText(s);
            tabLayout.addTab(tab);
        }


        // Load-more asks for the page already advanced by the previous response, while
        // pull-to-refresh starts again from page 1.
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


        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new RecorderWDAdapter(getActivity(), R.layout.item_recorder_wd, wdList);
        recyclerView.setAdapter(adapter);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // Tabs were added in devList order, so the tab position indexes straight into
                // devList.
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

        // The page data supplies the name shown at the top and the end time that anchors the
        // default range.
        FreezeCabinetListActivity.PageData pageData = (FreezeCabinetListActivity.PageData) getArguments().getSerializable("page");
        id = pageData.id;
        TextView nameTv = getView().findViewById(R.id.name);
        nameTv.setText(pageData.name);
        carName = pageData.name;
        carNumber = pageData.number;

        String endDate = pageData.endTime;
        if (TextUtils.isEmpty(endDate)) {
            Date date = new Date();
            // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day, which still fits in an int.
            Date oldDate = new Date(date.getTime() - 1000 * 60 * 60 * 24);
            startTime = simpleDateFormat.format(oldDate);
            endTime = simpleDateFormat.format(date);
            // A time ending in ":37:52" becomes ":37:00", and the start is the same minute one day
            // earlier.
            startTime = startTime.substring(0, startTime.length() - 2) + "00";
            endTime = endTime.substring(0, endTime.length() - 2) + "00";
        } else {
            try {
                Date date = simpleDateFormat.parse(endDate);
                Date oldDate = new Date(date.getTime() - 1000 * 60 * 60 * 24);
                startTime = simpleDateFormat.format(oldDate);
                endTime = endDate;
                startTime = startTime.substring(0, startTime.length() - 2) + "00";
                endTime = endTime.substring(0, endTime.length() - 2) + "00";
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // The start picker shows year to minute without seconds, refuses future times and only
        // keeps its choice in tempDate. It then opens the end picker preset to the current end, so
        // nothing changes until the end is confirmed.
        pickerStart = new TimePickerBuilder(getActivity(), (date, v) -> {
            if (date.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }
            tempDate = date;
            if (!TextUtils.isEmpty(endTime)) {
                try {
                    Calendar endDate1 = Calendar.getInstance();
                    endDate1.setTime(simpleDateFormat.parse(endTime));
                    pickerEnd.setDate(endDate1);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            pickerEnd.show();
        })

                .setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒")
                .build();


        // The end picker refuses a future time or one not after tempDate. Only here are both times
        // committed, with seconds set to "00", followed by a refresh.
        pickerEnd = new TimePickerBuilder(getActivity(), (date, v) -> {
            if (date.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }

            // tempDate is set by the start picker, which is the only code shown that opens this
            // picker.
            if (date.getTime() <= tempDate.getTime()) {
                ToastUtils.showShort("结束时间不能小于开始时间");
                return;
            }

            startTime = simpleDateFormat.format(tempDate);
            endTime = simpleDateFormat.format(date);
            startTime = startTime.substring(0, startTime.length() - 2) + "00";
            endTime = endTime.substring(0, endTime.length() - 2) + "00";
            refreshData();
        })
                .setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒")
                .build();


        pickerStart.setTitleText("选择开始时间");
        pickerEnd.setTitleText("选择结束时间");
        View pickTimeBtn = getView().findViewById(R.id.pickTimeBtn);
        // A tap while the start picker is open is ignored; otherwise the picker opens preset to
        // the current start time.
        pickTimeBtn.setOnClickListener(view -> {
            if (pickerStart.isShowing()) {
                return;
            }

            if (!TextUtils.isEmpty(startTime)) {
                try {
                    Calendar startDate = Calendar.getInstance();
                    startDate.setTime(simpleDateFormat.parse(startTime));
                    pickerStart.setDate(startDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            pickerStart.show();
        });


        // The first device is the default and is loaded directly, which also sets loading before
        // any refresh can dispose it.
        devNum = devList.get(0);
        loadData();


    }

    /**
     * Start time picked but not yet confirmed, kept until the end picker accepts a valid end.
     */
    Date tempDate;


    /**
     * 1-based number of the next page to request.
     */
    int page = 1;

    /**
     * Subscription of the latest request, captured in doOnSubscribe so refreshData can cancel it.
     */
    private Disposable loading;

    @Override
    protected void loadData() {
        // Requests 10 rows per page for the selected device and its imei, under the user's group
        // code. bindToLifecycle ties the request to this fragment's lifecycle.
        HttpHelper.getApi().getDevInfoTempDataList(devNum, getImei(devNum), App.getUserInfo().groupCode, startTime, endTime, 10, page)
                .compose(this.<BaseInfo<RecordWDListInfo>>bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> loading = d)
                .subscribe(new DefaultObserver<BaseInfo<RecordWDListInfo>>() {
                    @Override
                    public void onNext(BaseInfo<RecordWDListInfo> recordWdInfo) {
                        // code 1002 means the user token has expired
                        try {
                            // Posting the event does not stop processing, so a 1002 reply also
                            // fails the 200 check below and reaches onError.
                            if (recordWdInfo != null && recordWdInfo.code == 1002) {
                                LogUtils.e("----userTokenExpireAdvice----");
                                EventBus.getDefault().post(new TokenExpireEvent());
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        try {
                            // Both indicators are finished because either a refresh or a load-more
                            // may have started this request.
                            refreshLayout.finishLoadMore();
                            refreshLayout.finishRefresh();
                            if (recordWdInfo.code == 200) {
                                wdList.addAll(recordWdInfo.data.list);
                                adapter.notifyDataSetChanged();
                                // A short page is the last one. For example, 10 rows on page 1
                                // move page to 2, while 4 rows turn off load-more and leave page
                                // unchanged.
                                if (recordWdInfo.data.list.size() < 10) {
                                    refreshLayout.setNoMoreData(true);
                                } else {
                                    page++;
                                }
                            } else {
                                // Any code other than 200 goes through onError, so it shares the
                                // indicator reset and httpError handling.
                                onError(new ApiException(recordWdInfo.msg));
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Stops the spinners on failure too, so the list does not stay in a
                        // loading state.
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
        // Drops the request in flight, resets paging, empties the list and re-enables load-more
        // before fetching page 1. Otherwise new rows would be appended to the old device's or
        // range's rows.
        loading.dispose();
        page = 1;
        wdList.clear();
        adapter.notifyDataSetChanged();
        refreshLayout.setNoMoreData(false);
        loadData();
    }

    /**
     * imeiStr is a comma-separated list of "number=imei" pairs. For "A1=111,B2=222", getImei("B2")
     * returns "222". The first entry starting with "number=" wins, and null is returned when none
     * matches.
     */
    private String getImei(String number) {
        // Entries are not trimmed, so "A1=111, B2=222" leaves " B2=222", which does not match
        // "B2".
        String[] split = imeiStr.split(",");
        for (String s : split) {
            if (s.startsWith(number + "=")) {
                return s.replace(number + "=", "");
            }
        }
        return null;
    }
}
