/*
 * Appends one page of incubators from the list response to the activity's list and adapter, stops
 * the refresh and load-more indicators, and decides whether more pages exist. It reads and
 * advances the activity's offset, which getBoxList sends as the page number, and a 1002 code posts
 * a TokenExpireEvent.
 */
package com.norravia.thd.activity;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.IncubatorListInfo;

import io.reactivex.observers.DefaultObserver;

import org.greenrobot.eventbus.EventBus;

class BoxListObserver extends DefaultObserver<BaseInfo<IncubatorListInfo>> {

    final IncubatorListActivity activity;

    BoxListObserver(IncubatorListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNext(BaseInfo<IncubatorListInfo> incubatorListInfoBaseInfo) {
        // code 1002 means the user token has expired
        try {
            if (incubatorListInfoBaseInfo != null && incubatorListInfoBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            // Both indicators are stopped whichever gesture started the request, and before the
            // null-list return, so a response without a list still ends the spinner.
            activity.refreshLayout.finishRefresh();
            activity.refreshLayout.finishLoadMore();
            if (incubatorListInfoBaseInfo.code == 200) {
                if (incubatorListInfoBaseInfo.data.list == null) {
                    return;
                }
                activity.boxList.addAll(incubatorListInfoBaseInfo.data.list);
                activity.adapter.notifyDataSetChanged();
                // 10 matches the page size that getBoxList requests: a page of 4 items sets
                // no-more-data and leaves offset unchanged, while a full page of 10 moves offset
                // from 1 to 2 for the next load-more.
                if (incubatorListInfoBaseInfo.data.list.size() < 10) {
                    activity.refreshLayout.setNoMoreData(true);
                } else {
                    activity.offset++;
                }
            }else{
                onError(new ApiException(incubatorListInfoBaseInfo.msg));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Throwable e) {
        // Failures from the stream or from a non-200 code in onNext end both indicators here as
        // well before the activity handles the error.
        activity.refreshLayout.finishRefresh();
        activity.refreshLayout.finishLoadMore();
        activity.httpError(e);
    }

    @Override
    public void onComplete() {

    }

}
