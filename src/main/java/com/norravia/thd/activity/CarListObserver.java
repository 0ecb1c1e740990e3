/*
 * Handles each page reply for the vehicle list and merges it into CarListActivity's shared state.
 * onNext broadcasts a TokenExpireEvent for the expired-token code, then processNext stops both
 * refresh indicators and appends the rows. It uses the row count either to advance the page index
 * or to mark the end of the data. Non-200 codes and stream errors both end in the activity's
 * httpError with the indicators already stopped.
 */
package com.norravia.thd.activity;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.CarListInfo;

import io.reactivex.observers.DefaultObserver;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

class CarListObserver extends DefaultObserver<BaseInfo<CarListInfo>> {

    final CarListActivity activity;

    CarListObserver(CarListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNext(BaseInfo<CarListInfo> carListInfoBaseInfo) {
        // code 1002 means the user token has expired
        try {
            if (carListInfoBaseInfo != null && carListInfoBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            processNext(carListInfoBaseInfo);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void processNext(BaseInfo<CarListInfo> carListInfoBaseInfo) {
        // Both indicators are finished because the same observer serves pull-to-refresh and
        // load-more and cannot tell which one started the request. This runs before anything that
        // could throw, so a malformed reply still stops the spinner.
        activity.refreshLayout.finishRefresh();
        activity.refreshLayout.finishLoadMore();
        if (carListInfoBaseInfo.code == 200) {
            List<CarListInfo.ListBean> list = carListInfoBaseInfo.data.list;
            for (CarListInfo.ListBean bean : list) {
                List<CarListInfo.ListBean.DevCurrentStateListBean> devCurrentStateList = bean.devCurrentStateList;
                if (devCurrentStateList != null && devCurrentStateList.size() > 0) {
                    // Only the first device entry of each car gets isOpen set; other entries keep
                    // their value.
                    devCurrentStateList.get(0).isOpen = true;
                }
            }
            activity.carList.addAll(carListInfoBaseInfo.data.list);
            activity.adapter.notifyDataSetChanged();
            // A short page ends paging. With replies of 10, 10 and 3 rows, pageIndex goes from 1
            // to 2 to 3 and then stays at 3 with no more data set, until refreshData resets it.
            if (carListInfoBaseInfo.data.list.size() < 10) {
                activity.refreshLayout.setNoMoreData(true);
            } else {
                activity.pageIndex++;
            }
        } else {
            onError(new ApiException(carListInfoBaseInfo.msg));
        }
    }

    @Override
    public void onError(Throwable e) {
        activity.refreshLayout.finishRefresh();
        activity.refreshLayout.finishLoadMore();
        activity.httpError(e);
    }

    @Override
    public void onComplete() {

    }
}
