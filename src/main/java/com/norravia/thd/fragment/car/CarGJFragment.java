/*
 * Shows one vehicle's GPS track as markers on a Baidu map for a chosen time window. initView reads
 * the vehicle id and an optional end time from the "page" argument. It sets the window to the 24
 * hours ending at that time, or at now, with seconds zeroed, then makes the first request. The
 * user changes the window through two chained pickers: confirming a start stores it in tempDate
 * and opens the end picker, whose confirmation checks the range, rewrites startTime/endTime and
 * reloads. loadData clears the map and hands the points to drawTrack on a new thread, and the map
 * view's pause, resume and destroy follow the fragment's.
 */
package com.norravia.thd.fragment.car;

import android.text.TextUtils;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.R;
import com.norravia.thd.activity.CarListActivity;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.fragment.BaseFragment;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.CarGpsInfo;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CarGJFragment extends BaseFragment {

    /**
     * Vehicle id taken from the page data; it is sent with every GPS request.
     */
    private int id;
    /**
     * Only gates the "no track in this period" toast, so a hidden tab stays silent when its
     * request returns empty.
     */
    boolean isVisible = true;
    private TextureMapView mMapView;
    BaiduMap baiduMap;
    private TimePickerView pickerStart;
    private TimePickerView pickerEnd;

    /**
     * Start date confirmed in the first picker. The end picker is only shown from that
     * confirmation, so this is set whenever the end picker's range check runs.
     */
    private Date tempDate;
    /**
     * Both strings hold the window in simpleDateFormat's pattern, with the seconds forced to "00".
     * If parsing the page's end time fails, they stay empty, and loadData sends empty strings.
     */
    private String startTime = "";
    private String endTime = "";
    /**
     * The seconds trimming below depends on this pattern ending in two-digit seconds.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_car_gj;
    }

    @Override
    public void initView() {
        // The arguments must carry a "page" entry of type CarListActivity.PageData, or this cast
        // and the next line fail.
        CarListActivity.PageData pageData = (CarListActivity.PageData) getArguments().getSerializable("page");
        id = pageData.id;
        mMapView = getView().findViewById(R.id.map);
        baiduMap = mMapView.getMap();
        baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(18));

        String endTimePage = pageData.endTime;
        if (TextUtils.isEmpty(endTimePage)) {
            Date currentTempDate = new Date();
            // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which still fits in an int.
            Date yesterday = new Date(currentTempDate.getTime() - 1000 * 60 * 60 * 24);
            startTime = simpleDateFormat.format(yesterday);
            endTime = simpleDateFormat.format(currentTempDate);
            // Cuts the last two characters and appends "00", so a time of 10:15:42 becomes
            // 10:15:00.
            startTime = startTime.substring(0, startTime.length() - 2) + "00";
            endTime = endTime.substring(0, endTime.length() - 2) + "00";
        } else {
            try {
                // Unlike the branch above, the end time comes from the caller's string; a
                // ParseException skips the whole block and leaves both fields empty.
                Date currentTempDate = simpleDateFormat.parse(endTimePage);
                Date yesterday = new Date(currentTempDate.getTime() - 1000 * 60 * 60 * 24);
                startTime = simpleDateFormat.format(yesterday);
                endTime = endTimePage;
                startTime = startTime.substring(0, startTime.length() - 2) + "00";
                endTime = endTime.substring(0, endTime.length() - 2) + "00";
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        //开始时间选择器，结束时间选择器依赖于开始时间选择器
        pickerStart = new TimePickerBuilder(getActivity(), (date, v) -> {
            // Future starts are rejected, and nothing changes. The pickers show year to minute
            // only, because setType turns seconds off.
            if (date.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }

            //保存开始时间，用于自动弹出结束时间选择控件
            tempDate = date;

            // Presets the end picker to the current window's end, so reopening keeps the previous
            // choice.
            if (!TextUtils.isEmpty(endTime)) {
                try {
                    //之前有结束时间数据，则此次用作为结束日期默认数据
                    Date tempEndDate = simpleDateFormat.parse(endTime);
                    Calendar calendarEnd = Calendar.getInstance();
                    calendarEnd.setTime(tempEndDate);
                    pickerEnd.setDate(calendarEnd);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // pickerEnd is assigned below, but this callback only runs when the user confirms,
            // after initView has finished, so it is not null here.
            pickerEnd.show();
        }).setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒").build();

        //结束时间选择控件
        pickerEnd = new TimePickerBuilder(getActivity(), (date, v) -> {
            if (date.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }

            // The end must be strictly later than the start, so an equal time is refused too. On
            // any rejection, startTime and endTime keep their old values.
            if (date.getTime() <= tempDate.getTime()) {
                ToastUtils.showShort("结束时间不能小于开始时间");
                return;
            }

            // The window fields change only after both checks pass, so a failed choice never
            // triggers a request.
            startTime = simpleDateFormat.format(tempDate);
            endTime = simpleDateFormat.format(date);


            //去除秒数
            startTime = startTime.substring(0, startTime.length() - 2) + "00";
            endTime = endTime.substring(0, endTime.length() - 2) + "00";


            //发起数据请求
            refreshData();
        }).setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒").build();

        pickerStart.setTitleText("选择开始时间");
        pickerEnd.setTitleText("选择结束时间");

        // The button opens the start picker, preset to the current start time. A second tap while
        // it is open does nothing.
        getView().findViewById(R.id.pickTimeBtn).setOnClickListener(v -> {
            if (pickerStart.isShowing()) {
                return;
            }
            if (!TextUtils.isEmpty(startTime)) {
                //初始化开始时间，如果有开始时间，则开始日期
                try {
                    Date tempStartDate = simpleDateFormat.parse(startTime);
                    Calendar calendarStart = Calendar.getInstance();
                    calendarStart.setTime(tempStartDate);
                    pickerStart.setDate(calendarStart);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            pickerStart.show();
        });

        //初始数据请求
        loadData();
    }


    @Override
    protected void loadData() {
        // bindToLifecycle ties the request to the fragment's lifecycle. The call runs on the io
        // scheduler and its result is handled on the main thread, where baiduMap.clear() below
        // runs.
        HttpHelper.getApi()
                .getCarInfoGps(id, startTime, endTime)
                .compose(this.bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultObserver<BaseInfo<List<CarGpsInfo>>>() {
                    @Override
                    public void onNext(BaseInfo<List<CarGpsInfo>> listBaseInfo) {
                        //登录令牌过期时发出通知
                        try {
                            // Code 1002 posts a TokenExpireEvent. Because 1002 is not 200, the
                            // block below then also sends the response to onError.
                            if (listBaseInfo != null && listBaseInfo.code == 1002) {
                                LogUtils.e("----userTokenExpireAdvice----");
                                EventBus.getDefault().post(new TokenExpireEvent());
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        try {
                            // A null response throws here, and the catch below swallows it, so the
                            // map and toast are left unchanged.
                            if (listBaseInfo.code == 200) {
                                // Old markers are removed before new ones are added, so an empty
                                // result leaves a blank map.
                                baiduMap.clear();
                                List<CarGpsInfo> carGpsInfos = listBaseInfo.data;
                                if (carGpsInfos != null && carGpsInfos.size() > 0) {
                                    // Marker creation runs off the main thread; drawTrack posts
                                    // its dialog and camera work back through mMapView.
                                    new Thread(() -> drawTrack(carGpsInfos)).start();
                                } else {
                                    if (isVisible) {
                                        ToastUtils.showShort("此时间段没有轨迹信息，请重新选择轨迹查询时间");
                                    }
                                }
                            } else {
                                // Any code other than 200 becomes an ApiException carrying the
                                // server's msg and is handled by the same path as network errors.
                                onError(new ApiException(listBaseInfo.msg));
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    // Adds one marker with the same icon for every point, then centres the map on
                    // the first point. The caller only passes a non-empty list, so firstLatLng is
                    // set. UI work is posted through the map view, not the activity, which is gone
                    // once the user leaves the screen; a detached view just never runs the posts.
                    private void drawTrack(List<CarGpsInfo> carGpsInfos) {
                        mMapView.post(() -> showProgressDialog("正在加载，请稍后……"));
                        LogUtils.e("数据数量：" + carGpsInfos.size());
                        LatLng firstLatLng = null;
                        // One descriptor is built once and shared by every marker.
                        BitmapDescriptor bitmapDescriptorCarStart = BitmapDescriptorFactory.fromResource(R.drawable.img_car_gj);
                        for (int i = 0; i < carGpsInfos.size(); i++) {
                            CarGpsInfo carGpsInfo = carGpsInfos.get(i);
                            LatLng latLng = new LatLng(carGpsInfo.lat, carGpsInfo.lng);
                            if (i == 0) {
                                firstLatLng = latLng;
                            }
                            if (i == carGpsInfos.size() - 1) {
                            }

                            MarkerOptions markerOptions = new MarkerOptions().position(latLng).icon(bitmapDescriptorCarStart);
                            baiduMap.addOverlay(markerOptions);
                        }

                        // Copied into an effectively final local so the posted lambda can capture
                        // it.
                        LatLng finalFirstLatLng = firstLatLng;
                        mMapView.post(() -> {
                            MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(finalFirstLatLng);
                            baiduMap.animateMapStatus(mapStatusUpdate);
                            hideProgressDialog();
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Error display and handling are left to BaseFragment.httpError.
                        httpError(e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    protected void refreshData() {
        // Reloads with whatever startTime and endTime hold at the time of the call.
        loadData();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Keeps the toast gate in step when the fragment is used in a pager that drives this hint.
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
        // Forwards pause to the map view so it stops rendering along with the fragment.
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
        // Releases the map view's resources when the fragment is destroyed.
        mMapView.onDestroy();
    }
}
