/*
 * Shows one car's records in a paged list, with one tab per device and a start/end time range as
 * the filter, and can send the same range to a print request. initView reads the fragment
 * arguments, then builds the tabs, the list, the two time pickers and the print button, and loads
 * the first device's records. loadData fetches one page at a time through RecordInfoObserver,
 * which appends rows to wdList and advances page. Switching tabs and confirming a new range both
 * go through refreshData, which starts again at page 1. Printing goes through
 * PrintPermissionCallback, which reads id, startTime and endTime from this fragment.
 */
package com.norravia.thd.fragment.car;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.android.material.tabs.TabLayout;
import com.norravia.thd.App;
import com.norravia.thd.R;
import com.norravia.thd.activity.CarListActivity;
import com.norravia.thd.adapter.RecorderWDAdapter;
import com.norravia.thd.fragment.BaseFragment;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.RecordWDListInfo;
import com.norravia.thd.util.ShapeUtil;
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

public class CarWDFragment extends BaseFragment {
    RecorderWDAdapter adapter;
    private TimePickerView pickerEnd;
    private TimePickerView pickerStart;
    /**
     * The adapter is given this same list, and RecordInfoObserver appends each page to it, so rows
     * are only added or cleared in place and the list object is never replaced.
     */
    List<RecordWDListInfo.ListBean> wdList = new ArrayList<>();
    /**
     * Holds the start the user picked until the end picker confirms. Only then are both times
     * written to startTime and endTime.
     */
    private Date tempDate;
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Both bounds use simpleDateFormat with the seconds forced to "00", and stay empty when no
     * range could be worked out.
     */
    String startTime = "";
    String endTime = "";
    private String imeiStr;
    RefreshLayout refreshLayout;
    /**
     * The next page to request. RecordInfoObserver increments it after a full page, and
     * refreshData resets it to 1.
     */
    int page = 1;
    /**
     * Set in doOnSubscribe for each list request, so refreshData can cancel the one still running.
     */
    private Disposable loading;
    /**
     * Device of the selected tab. Together with its IMEI from imeiStr, it picks which records
     * loadData asks for.
     */
    private String devNum;
    int id;

    @Override
    protected void refreshData() {
        // Drop the request still in flight, restart from page 1 and empty the list before loading,
        // so old rows are not mixed in. The no-more-data flag is cleared so load-more works again
        // after the last page was reached.
        loading.dispose();
        page = 1;
        wdList.clear();
        adapter.notifyDataSetChanged();
        refreshLayout.setNoMoreData(false);
        loadData();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_car_wd;
    }

    @Override
    public void initView() {
        refreshLayout = getView().findViewById(R.id.refreshLayout);
        TabLayout tabs = getView().findViewById(R.id.tabs);
        tabs.setBackgroundColor(Color.parseColor("#EEF3FB"));
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        ArrayList<String> devList = getArguments().getStringArrayList("devList");
        // With no devices, the method returns here, so the listeners, adapter, pickers and first
        // load below are never set up.
        if (devList == null || devList.size() == 0) {
            return;
        }
        imeiStr = getArguments().getString("str");
        for (String dev : devList) {
            tabs.addTab(tabs.newTab().setText(dev));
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
        // The RecyclerView and the adapter share wdList, so notifyDataSetChanged calls elsewhere
        // are enough to redraw after rows are appended or cleared.
        RecyclerView list = getView().findViewById(R.id.list);
        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter = new RecorderWDAdapter(getActivity(), R.layout.item_recorder_wd, wdList));
        // The listener is added after the tabs. TabLayout selects the first added tab on its own,
        // and attaching the listener later keeps that from starting a load; the first load happens
        // explicitly at the end of this method.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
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
        // The "page" argument supplies the car id used for printing, plus the name and number that
        // PrintInfoObserver passes on to the print screen.
        CarListActivity.PageData carListInfo = (CarListActivity.PageData) getArguments().getSerializable("page");
        id = carListInfo.id;
        ((TextView) getView().findViewById(R.id.name)).setText(carListInfo.name);
        carName = carListInfo.name;
        carNumber = carListInfo.number;
        View printBtn = getView().findViewById(R.id.printBtn);
        int color = Color.parseColor("#FF6CFF00");
            printBtn.setBackground(ShapeUtil.getBackgroundDrawable(color, color, 0, getResources().getDimension(R.dimen.x80)));
        String endTimeFromHome = carListInfo.endTime;
        // With no end time supplied, the range is the last 24 hours up to now; otherwise it is the
        // 24 hours before the given end. 1000*60*60*24 = 86,400,000 ms.
        if (TextUtils.isEmpty(endTimeFromHome)) {
            Date endDate = new Date();
            long startDateTime = endDate.getTime() - (1000 * 60 * 60 * 24);
            Date startDate = new Date(startDateTime);
            startTime = simpleDateFormat.format(startDate);
            endTime = simpleDateFormat.format(endDate);
            // Replaces the last two characters, the seconds, with "00", so "14:30:27" becomes
            // "14:30:00". This matches the pickers, which offer only up to minutes.
            startTime = startTime.substring(0, startTime.length() - 2) + "00";
            endTime = endTime.substring(0, endTime.length() - 2) + "00";
        } else {
            try {
                Date endDate = simpleDateFormat.parse(endTimeFromHome);
                long startDateTime = endDate.getTime() - (1000 * 60 * 60 * 24);
                Date startDate = new Date(startDateTime);
                startTime = simpleDateFormat.format(startDate);
                endTime = endTimeFromHome;
                startTime = startTime.substring(0, startTime.length() - 2) + "00";
                endTime = endTime.substring(0, endTime.length() - 2) + "00";
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Choosing a start does not apply it yet. A future time is rejected with a toast;
        // otherwise the start is kept in tempDate and the end picker opens, preset to the current
        // endTime.
        pickerStart = new TimePickerBuilder(getActivity(), (date, v) -> {
            if (date.getTime() > (new Date()).getTime()){
                ToastUtils.showShort("不能选择未来时间");
                return;
            }
            tempDate = date;
            if (!TextUtils.isEmpty(endTime)) {
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(simpleDateFormat.parse(endTime));
                    pickerEnd.setDate(calendar);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            pickerEnd.show();
        })
                .setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒")
                .build();
        // Confirms the range. It rejects a future end, and an end at or before tempDate. Only a
        // valid pair replaces startTime and endTime, with seconds zeroed, and reloads from page 1.
        pickerEnd =  new TimePickerBuilder(getActivity(), (date, v) -> {
            if (date.getTime() > (new Date()).getTime()){
                ToastUtils.showShort("不能选择未来时间");
                return;
            }
            if (date.getTime() <= tempDate.getTime()){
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
        // Ignores taps while the start picker is already open. It presets the picker with the
        // current startTime when one exists.
        getView().findViewById(R.id.pickTimeBtn).setOnClickListener(e -> {
            if (pickerStart.isShowing()) return;
            if (!TextUtils.isEmpty(startTime)) {
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(simpleDateFormat.parse(startTime));
                    pickerStart.setDate(calendar);
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
            }pickerStart.show();
        });
        // Bluetooth permission is asked for before printing. PrintPermissionCallback makes the
        // print request only once it is granted.
        printBtn.setOnClickListener(v -> PermissionUtils.permission("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN")
                .callback(new PrintPermissionCallback(this)).request());
        devNum = devList.get(0);
        loadData();
    }
    @Override
    protected void loadData() {
        // Asks for page `page` of 10 rows for the selected device, its IMEI, the user's group code
        // and the current range. bindToLifecycle ties the request to the fragment's lifecycle.
        HttpHelper.getApi().getDevInfoTempDataList(devNum, getImei(devNum),
                App.getUserInfo().groupCode, startTime, endTime, 10, page)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> loading = d)
                .subscribe(new RecordInfoObserver(this));
    }

    /**
     * imeiStr holds comma-separated "dev=imei" entries, and the text after "dev=" is returned.
     * Returns null when no entry starts with "devNum=".
     */
    private String getImei(String devNum) {
        // Example: with imeiStr "A1=123,B2=456" and devNum "B2", the second entry matches and
        // "456" is returned.
        String[] split = imeiStr.split(",");
        for (String s : split) {
            if (s.startsWith(devNum + "=")){
                return s.replace(devNum + "=","");
            }
        }
        return null;
    }

    /**
     * Read by PrintInfoObserver and put into the print screen's intent.
     */
    String carName, carNumber;
}
