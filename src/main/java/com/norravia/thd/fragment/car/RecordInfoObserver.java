/*
 * Handles each page of the record list that CarWDFragment.loadData requests. It ends both the
 * refresh and load-more animations, appends the page to the fragment's wdList and redraws the
 * adapter. A page shorter than 10 rows marks the end of the data; a full page advances the
 * fragment's page counter. Any other reply code goes to onError, which hands the error to the
 * fragment.
 */
package com.norravia.thd.fragment.car;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.RecordWDListInfo;

import io.reactivex.observers.DefaultObserver;

import org.greenrobot.eventbus.EventBus;

class RecordInfoObserver extends DefaultObserver<BaseInfo<RecordWDListInfo>> {
    final CarWDFragment fragment;

    RecordInfoObserver(CarWDFragment carWDFragment) {
        this.fragment = carWDFragment;
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onNext(BaseInfo<RecordWDListInfo> recordWDListInfoBaseInfo) {
        // Announce an expired user token before the response itself is handled
        try {
            if (recordWDListInfoBaseInfo != null && recordWDListInfoBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            handleNext(recordWDListInfoBaseInfo);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void handleNext(BaseInfo<RecordWDListInfo> recordWDListInfoBaseInfo) {
        // Both calls are made whichever gesture started the load, since a load can come from
        // pull-to-refresh, load-more, a tab switch or a new time range.
        fragment.refreshLayout.finishLoadMore();
        fragment.refreshLayout.finishRefresh();
        if (recordWDListInfoBaseInfo.code == 200) {
            fragment.wdList.addAll(recordWDListInfoBaseInfo.data.list);
            fragment.adapter.notifyDataSetChanged();
            // 10 matches the page size requested in loadData. Example: 10 rows on page 1 set page
            // to 2 for the next load-more; 7 rows set no-more-data and leave page unchanged.
            if (recordWDListInfoBaseInfo.data.list.size() < 10) {
                fragment.refreshLayout.setNoMoreData(true);
                return;
            }
            fragment.page++;
        } else {
            onError(new ApiException(recordWDListInfoBaseInfo.msg));
        }
    }

    @Override
    public void onError(Throwable e) {
        fragment.refreshLayout.finishLoadMore();
        fragment.refreshLayout.finishRefresh();
        fragment.httpError(e);

    }
}
