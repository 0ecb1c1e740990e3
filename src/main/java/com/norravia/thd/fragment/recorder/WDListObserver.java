/*
 * Appends each page of records to the fragment's list and moves the paging forward.
 * RecorderWDFragment's getWDList sends the request; refreshData clears the list and sets offset to
 * 1 beforehand. The refresh and load-more spinners are stopped on success and on error alike, and
 * a page shorter than 10 turns off further loading.
 */
package com.norravia.thd.fragment.recorder;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.RecordWDListInfo;

import io.reactivex.observers.DefaultObserver;

import org.greenrobot.eventbus.EventBus;

class WDListObserver extends DefaultObserver<BaseInfo<RecordWDListInfo>> {

    final RecorderWDFragment fragment;

    WDListObserver(RecorderWDFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onNext(@NonNull BaseInfo<RecordWDListInfo> recordWDListInfoBaseInfo) {
        //登录失效时发送通知
        try {
            if (recordWDListInfoBaseInfo != null && recordWDListInfoBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            // Both spinners are stopped whichever action started the request, so neither stays
            // spinning after the reply.
            fragment.refreshLayout.finishLoadMore();
            fragment.refreshLayout.finishRefresh();
            if (recordWDListInfoBaseInfo.code == 200) {
                fragment.wdList.addAll(recordWDListInfoBaseInfo.data.list);
                // Stamps the fragment's name on every row, earlier pages included, and not only on
                // the rows just added.
                for (RecordWDListInfo.ListBean listBean : fragment.wdList) {
                    listBean.devName = fragment.name;
                }
                fragment.adapter.notifyDataSetChanged();
                // A page of 10 moves offset from 1 to 2 for the next load; a page of 7 keeps
                // offset and ends loading. An empty page is also shorter than 10.
                if (recordWDListInfoBaseInfo.data.list.size() < 10) {
                    fragment.refreshLayout.setNoMoreData(true);
                } else {
                    fragment.offset++;
                }
            } else {
                onError(new ApiException(recordWDListInfoBaseInfo.msg));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(@NonNull Throwable e) {
        // Stops the spinners here as well, because a non-200 reply also comes through this method.
        fragment.refreshLayout.finishLoadMore();
        fragment.refreshLayout.finishRefresh();
        fragment.httpError(e);
    }

    @Override
    public void onComplete() {

    }
}
