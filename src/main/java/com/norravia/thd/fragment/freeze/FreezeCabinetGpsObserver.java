/*
 * Handles a track response for FreezeCabinetGJFragment and draws each returned point as a car
 * marker. A code of 1002 posts a TokenExpireEvent; a code of 200 clears the map and, if this
 * observer is still the fragment's gpsObserver, converts the points on a background thread and
 * posts the marker additions, then a final re-centre, to the UI thread. An empty list shows a
 * toast only when the fragment is visible. Any other code, and any exception in the handling, goes
 * to onError, which passes it to the fragment's httpError.
 */
package com.norravia.thd.fragment.freeze;

import android.app.Activity;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.R;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.FreezeCabinetGpsInfo;

import io.reactivex.observers.DefaultObserver;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

class FreezeCabinetGpsObserver extends DefaultObserver<BaseInfo<List<FreezeCabinetGpsInfo>>> {

    /**
     * The fragment whose map, gpsObserver and isVisible fields this observer reads.
     */
    final FreezeCabinetGJFragment fragment;

    FreezeCabinetGpsObserver(FreezeCabinetGJFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onNext(BaseInfo<List<FreezeCabinetGpsInfo>> listBaseInfo) {
        //用户令牌过期时通知重新登录
        try {
            // A null response passes this check, then fails at the code read below and is passed
            // to onError by the outer catch.
            if (listBaseInfo != null && listBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            if (listBaseInfo.code == 200) {
                // An answer to an older request, or one after the fragment is destroyed, is dropped.
                if (fragment.gpsObserver != this) {
                    return;
                }
                // The map is cleared before the empty check, so an empty result also removes the
                // previous track.
                fragment.baiduMap.clear();
                final List<FreezeCabinetGpsInfo>  data = listBaseInfo.data;
                if (data != null && data.size() > 0) {
                    // The point loop runs on a new thread. The progress dialog and the markers are
                    // changed through runOnUiThread, and only while this is still the fragment's
                    // latest load, so a newer load or the fragment's end stops the drawing.
                    final Activity activity = fragment.getActivity();
                    new Thread(() -> {
                        activity.runOnUiThread(() -> {
                            if (fragment.gpsObserver == this) {
                                fragment.showProgressDialog("正在加载，请稍后……");
                            }
                        });

                        LogUtils.e("数据数量："+data.size());

                        // One icon descriptor is shared by all markers of this load.
                        BitmapDescriptor carIcon = BitmapDescriptorFactory.fromResource(R.drawable.img_car_gj);

                        LatLng startLatLng = null;

                        for (int i = 0; i < data.size(); i++) {
                            FreezeCabinetGpsInfo infoItem = data.get(i);
                            LatLng latLng = new LatLng(infoItem.lat, infoItem.lng);

                            LatLng sourceLatLng = latLng;
                            //坐标转换
                            CoordinateConverter converter = new CoordinateConverter();
                            converter.from(CoordinateConverter.CoordType.GPS);
                            converter.coord(sourceLatLng);
                            latLng = converter.convert();

                            // The first converted point is kept to centre the map on once all
                            // markers are posted.
                            if (i == 0) {
                                startLatLng = latLng;
                            }

                            MarkerOptions markerOptions = new MarkerOptions()
                                    .position(latLng)
                                    .icon(carIcon);
                            // Each marker is posted on its own, so the track appears point by
                            // point and stops appearing as soon as a newer load or onDestroy
                            // replaces gpsObserver.
                            activity.runOnUiThread(() -> {
                                if (fragment.gpsObserver == this) {
                                    fragment.baiduMap.addOverlay(markerOptions);
                                }
                            });
                        }

                        final LatLng finalStartLatLng = startLatLng;
                        // Posted after every marker post from this thread, so it runs after them
                        // in the UI queue, centring the map and closing the dialog opened above.
                        activity.runOnUiThread(() -> {
                            if (fragment.gpsObserver != this) {
                                return;
                            }
                            MapStatusUpdate msu = MapStatusUpdateFactory.newLatLng(finalStartLatLng);
                            fragment.baiduMap.animateMapStatus(msu);
                            fragment.hideProgressDialog();
                        });
                    }).start();
                } else if (fragment.isVisible) {
                    ToastUtils.showShort("此时间段没有轨迹信息，请重新选择轨迹查询时间");
                }
            } else {
                // Codes other than 200, including 1002, reach onError with the server's message.
                onError(new ApiException(listBaseInfo.msg));
            }
        } catch (Throwable e) {
            // Exceptions thrown in this block are printed and passed to onError.
            e.printStackTrace();
            onError(e);
        }
    }

    @Override
    public void onError(Throwable e) {
        // Error handling and display are left to the fragment.
        fragment.httpError(e);
    }

    @Override
    public void onComplete() {

    }
}
