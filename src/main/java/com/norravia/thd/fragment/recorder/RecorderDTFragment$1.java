package com.norravia.thd.fragment.recorder;

import android.graphics.Color;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.R;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.DeviceTrackInfo;

import io.reactivex.observers.DefaultObserver;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Handles the getGPSTrack response and draws onto the fragment's baiduMap.
 */
class RecorderDTFragment$1 extends DefaultObserver<BaseInfo<List<DeviceTrackInfo>>> {
    final RecorderDTFragment fragment;

    RecorderDTFragment$1(RecorderDTFragment recorderDTFragment) {
        this.fragment = recorderDTFragment;
    }

    @Override
    public void onNext(BaseInfo<List<DeviceTrackInfo>> listBaseInfo) {
        // 用户token过期时通知重新登录
        try {
            // Code 1002 posts the expiry event, then falls through: it is not 200, so onError runs
            // too.
            if (listBaseInfo != null && listBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            // A null response throws here; the exception is caught below and only printed.
            if (listBaseInfo.code == 200) {
                List<DeviceTrackInfo> list = listBaseInfo.data;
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
                onError(new ApiException(listBaseInfo.msg));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void drawTrack(FragmentActivity activity, List<DeviceTrackInfo> list) {

        activity.runOnUiThread(() -> {
            if (fragment.isAdded()) fragment.showProgressDialog("正在加载，请稍后……");

        });

        LogUtils.e("数据数量：" + list.size());

        // A marks the start, C the end, and B every point in between.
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

            // A single point keeps the plain marker. With two points, the first is the start and
            // the second is the end.
            if (i == 0 && list.size() > 1) {
                bitmapDescriptor = bdA;
            }
            if (i == list.size() - 1 && list.size() > 1) {
                bitmapDescriptor = bdC;
            }


            // Marker title is the address line followed by upTime. A null address leaves only
            // upTime.
            String address = trackInfo.address == null ? "" : trackInfo.address + "\r\n";
            address += trackInfo.upTime;

            // 增加标记一个覆盖物
            OverlayOptions updateOptions = new MarkerOptions().position(latLng).icon(bitmapDescriptor).title(address);
            fragment.baiduMap.addOverlay(updateOptions);
        }

        // Each draw replaces the click listener. The info window sits 100 px above the marker.
        fragment.baiduMap.setOnMarkerClickListener(marker -> {

            TextView textView = new TextView(fragment.getActivity());
            textView.setText(marker.getTitle());
            textView.setBackgroundColor(Color.argb(128, 0, 0, 0));
            textView.setTextColor(Color.WHITE);
            InfoWindow infoWindow = new InfoWindow(textView, marker.getPosition(), -100);
            fragment.baiduMap.showInfoWindow(infoWindow);
            return true;
        });

        // The list is non-empty here, so the last point is set and the camera moves to it.
        LatLng finalLatLngEnd = latLngEnd;
        activity.runOnUiThread(() -> {
            if (!fragment.isAdded()) return;

            MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(finalLatLngEnd);
            fragment.baiduMap.animateMapStatus(mapStatusUpdate);

            fragment.hideProgressDialog();
        });

    }

    @Override
    public void onError(Throwable e) {
        fragment.httpError(e);
    }

    @Override
    public void onComplete() {
    }
}
