/*
 * Shows a device's GPS track for a chosen time window on a Baidu map. initView reads the device
 * number and an optional reference time from the arguments and derives a default 24-hour window
 * ending at that time, or at now, with seconds forced to 00. It then wires two chained time
 * pickers, sets up the map and reverse geocoder, and makes the first request. loadData fetches the
 * track; TrackObserver receives it on the main thread, clears the map and draws the polyline and
 * markers on a worker thread. startTime/endTime, tempDate and baiduMap are the state shared
 * between the pickers, the request and the observer.
 */
package com.norravia.thd.fragment.recorder;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.R;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.fragment.BaseFragment;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.DeviceTrackInfo;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 调度记录--->轨迹信息Fragment
 */

public class RecorderDTFragment extends BaseFragment implements OnGetGeoCoderResultListener {

    /**
     * Copied from the arguments in initView; only devNum is sent with the track request, and time
     * only seeds the default window.
     */
    private String devNum;          //设备号
    private String imei;
    private String time;

    private GeoCoder mSearch;

    /**
     * Query bounds in "yyyy-MM-dd HH:mm:ss" form with seconds always "00"; they also preset the
     * pickers. They stay empty if the reference time fails to parse.
     */
    private String startTime = "";
    private String endTime = "";


    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private TimePickerView pickerStart, pickerEnd;
    /**
     * Holds the start picker's choice until the end picker accepts a later time; startTime is not
     * changed before that.
     */
    private Date tempDate;

    /**
     * Its onResume/onPause/onDestroy are forwarded from the fragment's own lifecycle methods
     * below.
     */
    private TextureMapView mMapView;

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_recorder_dt;
    }

    @Override
    public void initView() {

        //读取上一个界面传递过来的设备号、IMEI号和时间
        Bundle bundle = getArguments();

        devNum = bundle.getString("devNum");
        imei = bundle.getString("imei");
        time = bundle.getString("time");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // With no reference time the window is the 24 hours up to now.
        if (TextUtils.isEmpty(time)) {
            Date date0 = new Date();
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int, so this is exactly
            // one day earlier.
            startTime = format.format(new Date(date0.getTime() - 24 * 60 * 60 * 1000));
            endTime = format.format(date0);

            // Replaces the last two characters, the seconds, with "00", e.g. "...08:15:42" becomes
            // "...08:15:00", because the pickers do not show seconds.
            startTime = startTime.substring(0, startTime.length() - 2) + "00";
            endTime = endTime.substring(0, endTime.length() - 2) + "00";
        } else {
            try {
                // If parsing throws, both bounds remain "" and loadData still sends them.
                Date date0 = format.parse(time);
                startTime = format.format(new Date(date0.getTime() - 24 * 60 * 60 * 1000));
                endTime = time;

                startTime = startTime.substring(0, startTime.length() - 2) + "00";
                endTime = endTime.substring(0, endTime.length() - 2) + "00";
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }

        /**
         * 开始
         */
        pickerStart = new TimePickerBuilder(getActivity(), (date, v) -> {
            // A future choice only shows a toast; tempDate and the end picker are left untouched.
            if (date.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }
            tempDate = date;

            // The end picker opens preset to the current end bound, so the start and end choices
            // happen in one flow.
            if (!TextUtils.isEmpty(endTime)) {
                try {
                    Calendar calendar = Calendar.getInstance();                //设置默认日期
                    calendar.setTime(format.parse(endTime));
                    pickerEnd.setDate(calendar);

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            pickerEnd.show();

        }).setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒").build();

        /**
         * 结束
         */
        pickerEnd = new TimePickerBuilder(getActivity(), (date, v) -> {
            if (date.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }

            // tempDate was set by the start picker before this picker was shown; an end equal to
            // or before the start is rejected.
            if (date.getTime() <= tempDate.getTime()) {
                ToastUtils.showShort("结束时间不能小于开始时间");
                return;
            }

            // Both bounds are committed together only here, and then the track is re-queried with
            // them.
            startTime = format.format(tempDate);
            endTime = format.format(date);


            startTime = startTime.substring(0, startTime.length() - 2) + "00";
            endTime = endTime.substring(0, endTime.length() - 2) + "00";

            refreshData();
        }).setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒").build();

        pickerStart.setTitleText("选择开始时间");
        pickerEnd.setTitleText("选择结束时间");

        getView().findViewById(R.id.pickTimeBtn).setOnClickListener(view -> {

            // Prevents stacking a second start picker while one is already open.
            if (pickerStart.isShowing()) {
                return;
            }
            if (!TextUtils.isEmpty(startTime)) {
                try {
                    //设置默认日期
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(format.parse(startTime));
                    pickerStart.setDate(calendar);

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            pickerStart.show();

        });


        mMapView = getView().findViewById(R.id.map);
        // baiduMap must be set before any response reaches TrackObserver, which is why loadData is
        // called only at the end of initView.
        baiduMap = mMapView.getMap();
        baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // Zoom level 17 is applied once; later track loads only move the centre.
        baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(17));

        // 创建地理编码检索实例
        mSearch = GeoCoder.newInstance();
        // 设置地理编码检索监听者
        mSearch.setOnGetGeoCodeResultListener(this);

        loadData();
    }


    @Override
    protected void loadData() {
        // The request runs on the io scheduler and its result is delivered on the main thread,
        // composed with the fragment's lifecycle binding.
        HttpHelper.getApi().getGPSTrack(devNum, startTime, endTime)
                .compose(this.bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new TrackObserver(this));
    }

    @Override
    protected void refreshData() {
        // Reloads with whatever startTime and endTime currently hold.
        loadData();
    }

    /**
     * Tracks setUserVisibleHint; TrackObserver uses it to show the empty-result toast only when
     * this page is visible. It defaults to false.
     */
    boolean isVisible;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        isVisible = isVisibleToUser;
    }

    BaiduMap baiduMap;

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }


    //更新地图标记
    private void updateMapMarker(double latitude, double longitude) {
        // Adds a location marker without clearing earlier overlays and animates the map to it,
        // then starts a reverse geocode whose result fills the description panel.
        LatLng lng = new LatLng(latitude, longitude);

        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(lng);
        //设置位置图标
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.img_location_normal);
        MarkerOptions markerOptions = new MarkerOptions().position(lng).icon(bitmap);

        baiduMap.addOverlay(markerOptions);
        baiduMap.animateMapStatus(u);

        // The marker and camera move have already been applied; only the panel and geocode are
        // skipped without a view.
        if (getView() == null) {
            return;
        }
        getView().findViewById(R.id.descLayout).setVisibility(View.VISIBLE);

        //发起反向地理编码检索
        LatLng ptCenter = new LatLng(latitude, longitude);

        mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ptCenter));
    }

    /**
     * 地理编码检索结果回调
     */
    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {


    }

    /**
     * 反向地理编码检索结果回调，根据经纬度来获取位置描述
     */
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
        // Failed or null results leave the panel text unchanged.
        if (reverseGeoCodeResult != null && reverseGeoCodeResult.error == SearchResult.ERRORNO.NO_ERROR) {
            if (getView() == null) {
                return;
            }
            try {
                TextView addressTv = getView().findViewById(R.id.addressTv);
                TextView gsNameTv = getView().findViewById(R.id.gsNameTv);

                List<PoiInfo> poiInfoList = reverseGeoCodeResult.getPoiList();
                // The first POI supplies both address and name; without POIs the formatted address
                // is written to both views.
                if (poiInfoList != null && poiInfoList.size() > 0) {
                    PoiInfo poiInfo = poiInfoList.get(0);
                    addressTv.setText(poiInfo.address);
                    gsNameTv.setText(poiInfo.name);
                } else {
                    if (reverseGeoCodeResult.getAddress() != null) {
                        addressTv.setText(reverseGeoCodeResult.getAddress());
                        gsNameTv.setText(reverseGeoCodeResult.getAddress());
                    }
                }


            } catch (Exception e) {
                LogUtils.e(e);
                ToastUtils.showShort("逆地理编码出错，请重试");
            }
        }

    }

    /**
     * Holds the fragment explicitly and reads its baiduMap and isVisible fields directly.
     */
    static class TrackObserver extends DefaultObserver<BaseInfo<List<DeviceTrackInfo>>> {
        final RecorderDTFragment fragment;

        TrackObserver(RecorderDTFragment recorderDTFragment) {
            this.fragment = recorderDTFragment;
        }

        @Override
        public void onNext(BaseInfo<List<DeviceTrackInfo>> listBaseInfo) {
            // 用户token过期时通知重新登录
            try {
                // Code 1002 posts a TokenExpireEvent; since it is not 200, the check below also
                // routes it to onError.
                if (listBaseInfo != null && listBaseInfo.code == 1002) {
                    LogUtils.e("----userTokenExpireAdvice----");
                    EventBus.getDefault().post(new TokenExpireEvent());
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                if (listBaseInfo.code == 200) {
                    List<DeviceTrackInfo> list = listBaseInfo.data;
                    // Clearing happens for both empty and non-empty results, so a new query always
                    // removes the previous track and markers.
                    fragment.baiduMap.clear();

                    if (list != null && list.size() > 0) {
                        // Drawing runs off the main thread. The progress dialog and the final camera
                        // move are posted back with runOnUiThread on the activity taken here, and
                        // skipped once the fragment has left it.
                        FragmentActivity activity = fragment.getActivity();
                        new Thread(() -> drawTrack(activity, list)).start();
                    } else {
                        // An empty result draws nothing; the earlier track was cleared above.
                        if (fragment.isVisible) {
                            ToastUtils.showShort("此时间段没有轨迹信息，请重新选择轨迹查询时间");
                        }
                    }
                } else {
                    // Any non-200 code is turned into an ApiException carrying the server message
                    // and passed to the fragment's httpError.
                    onError(new ApiException(listBaseInfo.msg));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the worker thread started in onNext. It shows the progress dialog, builds the
         * points in list order, adds the polyline and markers, and finally recentres on the last
         * point and hides the dialog.
         */
        private void drawTrack(FragmentActivity activity, List<DeviceTrackInfo> list) {

            activity.runOnUiThread(() -> {
                if (fragment.isAdded()) fragment.showProgressDialog("正在加载，请稍后……");

            });

            LogUtils.e("数据数量：" + list.size());

            // Icons for the first point, the last point and every point in between.
            BitmapDescriptor bdA = BitmapDescriptorFactory.fromResource(R.drawable.dev_gps_marker_start);
            BitmapDescriptor bdC = BitmapDescriptorFactory.fromResource(R.drawable.dev_gps_marker_end);
            BitmapDescriptor bdB = BitmapDescriptorFactory.fromResource(R.drawable.dev_gps_marker);

            // 将经纬度记录存放起来
            List<LatLng> points = new ArrayList<>(10);
            LatLng latLngEnd = null;
            LatLng temp;
            for (int i = 0; i < list.size(); i++) {
                DeviceTrackInfo info = list.get(i);
                temp = new LatLng(info.lat, info.lng);
                points.add(temp);

                if (i == 0 && list.size() > 1) {

                }
                if (i == list.size() - 1 && list.size() > 1) {

                }
                // list is non-empty here, so latLngEnd is always set to the final point.
                if (i == list.size() - 1) {
                    latLngEnd = temp;
                }

            }

            // 增加路线覆盖物
            if (points.size() > 1) {
                OverlayOptions ooPolyline = new PolylineOptions().width(6).color(ActivityCompat.getColor(activity, R.color.colorPrimary)).points(points);
                // 在地图上显示路线覆盖物
                fragment.baiduMap.addOverlay(ooPolyline);
            }

            // 增加标记覆盖物
            for (int i = 0; i < list.size(); i++) {
                DeviceTrackInfo trackInfo = list.get(i);

                LatLng latLng = new LatLng(trackInfo.lat, trackInfo.lng);

                BitmapDescriptor bitmapDescriptor = bdB;

                // With one point neither branch applies and it keeps the middle icon; with three
                // points the icons are start, middle, end.
                if (i == 0 && list.size() > 1) {
                    bitmapDescriptor = bdA;
                }
                if (i == list.size() - 1 && list.size() > 1) {
                    bitmapDescriptor = bdC;
                }


                // The marker title is the address followed by CRLF and the upload time, or just
                // the upload time when the address is null.
                String address = trackInfo.address == null ? "" : trackInfo.address + "\r\n";
                address += trackInfo.upTime;

                // 增加标记一个覆盖物
                OverlayOptions updateOptions = new MarkerOptions().position(latLng).icon(bitmapDescriptor).title(address);
                fragment.baiduMap.addOverlay(updateOptions);
            }

            // Replaced on each draw. A click shows the marker's title in a
            // white-on-translucent-black label 100 pixels above the point and returns true to
            // consume the event.
            fragment.baiduMap.setOnMarkerClickListener(marker -> {

                TextView textView = new TextView(fragment.getActivity());
                textView.setText(marker.getTitle());
                textView.setBackgroundColor(Color.argb(128, 0, 0, 0));
                textView.setTextColor(Color.WHITE);
                InfoWindow infoWindow = new InfoWindow(textView, marker.getPosition(), -100);
                fragment.baiduMap.showInfoWindow(infoWindow);
                return true;
            });

            // Copied into an effectively final local so the lambda can capture it.
            LatLng finalLatLngEnd = latLngEnd;
            activity.runOnUiThread(() -> {
                // If the fragment has been detached, both the camera move and hiding the dialog
                // are skipped.
                if (!fragment.isAdded()) return;

                MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(finalLatLngEnd);
                fragment.baiduMap.animateMapStatus(mapStatusUpdate);

                fragment.hideProgressDialog();
            });

        }

        @Override
        public void onError(Throwable e) {
            // All errors, including non-200 codes from onNext, end up in the fragment's httpError.
            fragment.httpError(e);
        }

        @Override
        public void onComplete() {
        }
    }
}
