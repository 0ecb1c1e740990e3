/*
 * Receives one page of temperature records for RoomWDFragment and writes the result straight into
 * the fragment's fields: it stops the refresh and load-more indicators, appends records to wdList
 * and advances page or marks the end of data. Network errors and replies whose code is not 200 end
 * up in the fragment's httpError.
 */
package com.norravia.thd.fragment.room;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.RecordWDListInfo;

import io.reactivex.observers.DefaultObserver;

import org.greenrobot.eventbus.EventBus;

class RoomWDObserver  extends DefaultObserver<BaseInfo<RecordWDListInfo>>{

   final RoomWDFragment fragment;

    @Override
    public void onNext(BaseInfo<RecordWDListInfo> recordWDListInfoBaseInfo) {
        // code 1002 means the user token has expired
        try {
            // A token-expiry reply is announced on the EventBus, then still handled below as a
            // non-200 reply.
            if (recordWDListInfoBaseInfo != null && recordWDListInfoBaseInfo.code == 1002)
            {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            fragment.refreshLayout.finishLoadMore();
            fragment.refreshLayout.finishRefresh();
            if (recordWDListInfoBaseInfo.code == 200)
            {
                fragment.wdList.addAll(recordWDListInfoBaseInfo.data.list);
                fragment.adapter.notifyDataSetChanged();
                // Fewer than 10 rows, the page size used by loadData, means the last page; with
                // exactly 10, page goes from 1 to 2 for the next load-more.
                if (recordWDListInfoBaseInfo.data.list.size()<10)
                {
                    fragment.refreshLayout.setNoMoreData(true);
                }
                else
                {
                    fragment.page++;
                }

            } else {
                // Non-200 replies reuse onError so the indicators and error display follow one
                // path.
                this.onError(new ApiException(recordWDListInfoBaseInfo.msg));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    RoomWDObserver(RoomWDFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onError(Throwable e) {
        fragment.refreshLayout.finishLoadMore();
        fragment.refreshLayout.finishRefresh();
        fragment.httpError(e);
    }

    @Override
    public void onComplete() {
    }
}
