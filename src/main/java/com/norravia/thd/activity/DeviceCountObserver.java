/*
 * Takes the device status count reply on the main thread and writes the totals onto the three
 * filter tabs of DeviceStatusListActivity. A reply with code 1002 posts a TokenExpireEvent. Any
 * code other than 200 is wrapped in an ApiException and passed to onError, which hands it to the
 * activity's httpError.
 */
package com.norravia.thd.activity;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.DeviceStatusCountInfo;

import io.reactivex.observers.DefaultObserver;

import org.greenrobot.eventbus.EventBus;

class DeviceCountObserver extends DefaultObserver<BaseInfo<DeviceStatusCountInfo>> {
    /**
     * The activity whose tab views receive the counts and whose httpError shows failures.
     */
    final DeviceStatusListActivity activity;

    DeviceCountObserver(DeviceStatusListActivity activity){
        this.activity = activity;
    }@Override public void onError(Throwable t) {
        activity.httpError(t);
    }@Override public void onComplete() { }

    @Override public void onNext(BaseInfo<DeviceStatusCountInfo> deviceStatusCountInfoBaseInfo) {
        // token 过期时通知重新登录
        try {
            if(deviceStatusCountInfoBaseInfo != null && deviceStatusCountInfoBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            if(deviceStatusCountInfoBaseInfo.code == 200) {
                activity.rbAll.setSubTitle( String.valueOf(deviceStatusCountInfoBaseInfo.data.allCount) );
                activity.rbJKZ.setSubTitle( String.valueOf(deviceStatusCountInfoBaseInfo.data.isMonitorCount) );
                // The "未监控" tab shows noMonitorCount plus breakMonitorCount, so 3 and 2 display as
                // 5.
                activity.rbWJK.setSubTitle( String.valueOf(deviceStatusCountInfoBaseInfo.data.noMonitorCount+deviceStatusCountInfoBaseInfo.data.breakMonitorCount) );
            }else {
                // A 1002 reply also lands here because it is not 200, so the error is reported as
                // well as the token event.
                onError(new ApiException(deviceStatusCountInfoBaseInfo.msg));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
