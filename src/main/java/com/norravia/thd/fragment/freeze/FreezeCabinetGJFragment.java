/*
 * Shows the GPS track of one freezer cabinet on a Baidu map for a chosen time window. initView
 * reads the cabinet id and an optional end time from the "page" argument, sets a default 24-hour
 * window and builds two chained time pickers: picking a start opens the end picker, and a valid
 * end sets the window and reloads. Each loadData subscribes a new FreezeCabinetGpsObserver and
 * stores it in gpsObserver, and that observer draws only while it is still the stored one.
 * isVisible is shared with the observer, and the map view's pause, resume and destroy follow the
 * fragment's.
 */
package com.norravia.thd.fragment.freeze;

import android.text.TextUtils;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.TextureMapView;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.R;
import com.norravia.thd.activity.FreezeCabinetListActivity;
import com.norravia.thd.fragment.BaseFragment;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.FreezeCabinetGpsInfo;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FreezeCabinetGJFragment extends BaseFragment {

    /**
     * Cabinet id taken from the page argument and sent with every track request.
     */
    private int id;
    private TextureMapView mMapView;
    /**
     * Read by the observer, which shows the "no track" toast only while this is true.
     */
    boolean isVisible = true;
    BaiduMap baiduMap;
    // The observer of the latest request, or null once the fragment is destroyed. The observer
    // draws only while it is this one.
    FreezeCabinetGpsObserver gpsObserver;
    /**
     * Start time picked in the start picker, held until the end picker accepts an end after it.
     */
    private Date tempDate;
    /**
     * Both bounds are kept as formatted strings with seconds forced to "00"; they are sent to the
     * server and used to preset the pickers.
     */
    private String startTime = "";
    private String endTime = "";
    /**
     * The last two characters of this pattern are the seconds, which the substring steps below
     * replace.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private TimePickerView pickerStart;
    private TimePickerView pickerEnd;

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_freeze_cabinet_gj;
    }

    @Override
    public void initView() {

        // The arguments must hold a FreezeCabinetListActivity.PageData under "page"; its endTime
        // may be empty.
        FreezeCabinetListActivity.PageData pageData = (FreezeCabinetListActivity.PageData) getArguments().getSerializable("page");
        id = pageData.id;

        mMapView = getView().findViewById(R.id.map);
        baiduMap = mMapView.getMap();
        baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);

        baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(18f));

        String lastEndTime = pageData.endTime;
        if (TextUtils.isEmpty(lastEndTime)) {
            Date date = new Date();
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int, so the window is
            // exactly one day back from now.
            Date beforeDate = new Date(date.getTime() - 24 * 60 * 60 * 1000);
            startTime = simpleDateFormat.format(beforeDate);
            endTime = simpleDateFormat.format(date);

            // Seconds are zeroed, e.g. "12:34:56" becomes "12:34:00", to match the pickers, which
            // show no seconds column.
            startTime = startTime.substring(0, startTime.length() - 2) + "00";
            endTime = endTime.substring(0, endTime.length() - 2) + "00";
        } else {
            try {
                // If lastEndTime does not parse, both bounds stay empty strings and the first
                // request is sent with them.
                Date date = simpleDateFormat.parse(lastEndTime);
                Date beforeDate = new Date(date.getTime() - 24 * 60 * 60 * 1000);
                startTime = simpleDateFormat.format(beforeDate);
                endTime = lastEndTime;

                startTime = startTime.substring(0, startTime.length() - 2) + "00";
                endTime = endTime.substring(0, endTime.length() - 2) + "00";
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // The start callback rejects future times, otherwise stores the pick in tempDate and opens
        // the end picker preset to the current end.
        pickerStart = new TimePickerBuilder(getActivity(), (date, v) -> {
            if (date.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
            } else {
                tempDate = date;
                //弹出结束时间选择器
                if (!TextUtils.isEmpty(endTime)) {
                    try {
                        Date endDate = simpleDateFormat.parse(endTime);
                        Calendar calendarEndTime = Calendar.getInstance();
                        calendarEndTime.setTime(endDate);
                        pickerEnd.setDate(calendarEndTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                pickerEnd.show();
            }
        }).setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒")
                .build();

        pickerEnd = new TimePickerBuilder(getActivity(), (date, v) -> {
            if (date.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
            } else if (date.getTime() <= tempDate.getTime()) {
                ToastUtils.showShort("结束时间不能小于开始时间");
            } else {
                // The window changes only after both checks pass, so a rejected end leaves the
                // shown track and its bounds unchanged.
                startTime = simpleDateFormat.format(tempDate);
                endTime = simpleDateFormat.format(date);

                startTime = startTime.substring(0, startTime.length() - 2) + "00";
                endTime = endTime.substring(0, endTime.length() - 2) + "00";
                refreshData();
            }
        }).setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒")
                .build();

        pickerStart.setTitleText("选择开始时间");
        pickerEnd.setTitleText("选择结束时间");

        getView().findViewById(R.id.pickTimeBtn).setOnClickListener((v) -> {
            // A click while the start picker is open is ignored so it is not shown twice.
            if (pickerStart.isShowing())
                return;

            if (!TextUtils.isEmpty(startTime)) {
                try {
                    Date startDate = simpleDateFormat.parse(startTime);
                    Calendar calendarStartTime = Calendar.getInstance();
                    calendarStartTime.setTime(startDate);
                    pickerStart.setDate(calendarStartTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            pickerStart.show();
        });

        // First load uses the default or passed-in window built above.
        loadData();
    }

    @Override
    protected void loadData() {
        // Assigning gpsObserver at subscribe time marks this request as the latest, so an earlier
        // observer that answers later finds it is no longer stored and draws nothing;
        // bindToLifecycle ties the subscription to the fragment's lifecycle.
        HttpHelper.getApi().getCabinetInfoGps(id, startTime, endTime)
                .compose(this.<BaseInfo<List<FreezeCabinetGpsInfo>>>bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(gpsObserver = new FreezeCabinetGpsObserver(this));
    }

    @Override
    protected void refreshData() {
        loadData();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The activity switches tabs with show/hide, which never calls setUserVisibleHint; a tab
        // added shown gets no call here, so isVisible starts true.
        isVisible = !hidden;
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the field makes every pending observer and queued UI step see it is no longer
        // current and skip drawing.
        gpsObserver = null;
        mMapView.onDestroy();
    }

}
