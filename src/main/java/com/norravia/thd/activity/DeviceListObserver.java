/*
 * Handles one page of the device status list. It appends the rows to the activity's shared
 * devList, redraws the adapter and decides whether load-more stays enabled or the page counter
 * advances. Both the refresh and load-more indicators are stopped on success and in onError, so
 * whichever gesture started the request ends its animation.
 */
package com.norravia.thd.activity;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.DevStatusListInfo;

import io.reactivex.observers.DefaultObserver;

import org.greenrobot.eventbus.EventBus;

class DeviceListObserver extends DefaultObserver<BaseInfo<DevStatusListInfo>> {
    final DeviceStatusListActivity activity;

    DeviceListObserver(DeviceStatusListActivity activity){
        this.activity = activity;
    }@Override public void onError(Throwable t) {
        activity.refreshLayout.finishRefresh();
        activity.refreshLayout.finishLoadMore();
        activity.httpError(t);
    }@Override public void onComplete() { }

    @Override public void onNext(BaseInfo<DevStatusListInfo> devStatusListInfoBaseInfo) {
        // token 过期时通知重新登录
        try {
            if(devStatusListInfoBaseInfo != null && devStatusListInfoBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            // Both indicators are finished because the same observer serves pull-to-refresh and
            // load-more, and it cannot tell which one started the request.
            activity.refreshLayout.finishRefresh();
            activity.refreshLayout.finishLoadMore();

            if(devStatusListInfoBaseInfo.code == 200) {
                // Rows are appended, not replaced; refreshData clears devList before page one, so
                // later pages accumulate below it.
                activity.devList.addAll(devStatusListInfoBaseInfo.data.list);
                activity.adapter.notifyDataSetChanged();

                // This tests the whole list, not the page, so the toast appears only when the
                // first page comes back empty.
                if(activity.devList.size() == 0) ToastUtils.showShort("没有找到设备信息！");

                // Page size 10 matches the limit sent by getDevList. A page of 7 rows is taken as
                // the last one, while a full page of 10 raises offset so the next loadData asks
                // for the following page.
                if(devStatusListInfoBaseInfo.data.list.size() < 10) activity.refreshLayout.setNoMoreData(true); // 禁用加载更多
                else activity.offset++;
            }else {
                // Calling onError stops the indicators again, which is harmless, and shows the
                // server's msg.
                onError(new ApiException(devStatusListInfoBaseInfo.msg));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
