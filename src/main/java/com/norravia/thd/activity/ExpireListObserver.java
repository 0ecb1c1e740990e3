/*
 * Receives each page of the expiry list on the main thread and merges it into ExpireListActivity's
 * shared list, adapter and paging state. Success and failure both first stop the progress dialog
 * and the refresh and load-more animations. A 200 response appends rows. Any other code, including
 * 1002 after TokenExpireEvent is posted, is reported through onError without closing the activity.
 */
package com.norravia.thd.activity;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.ExpireListInfo;

import io.reactivex.observers.DefaultObserver;

import org.greenrobot.eventbus.EventBus;

class ExpireListObserver extends DefaultObserver<BaseInfo<ExpireListInfo>> {
    final ExpireListActivity activity;

    ExpireListObserver(ExpireListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNext(BaseInfo<ExpireListInfo> expireListInfoBaseInfo) {
        // code 1002 means the user token has expired
        try {
            if (expireListInfoBaseInfo != null && expireListInfoBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            // A null response gets past the dialog and animation calls, then throws at the code
            // check and is only printed.
            handleNext(expireListInfoBaseInfo);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void handleNext(BaseInfo<ExpireListInfo> expireListInfoBaseInfo) {
        activity.hideProgressDialog();
        activity.refreshLayout.finishRefresh();
        activity.refreshLayout.finishLoadMore();

        if (expireListInfoBaseInfo.code == 200) {

            activity.expireList.addAll(expireListInfoBaseInfo.data.list);
            activity.adapter.notifyDataSetChanged();

            // A short page ends paging. With offset 1 returning 10 rows, the next load asks for
            // page 2; if that returns 4 rows, load-more stays disabled until refreshData resets
            // it.
            if (expireListInfoBaseInfo.data.list.size() < 10) {
                activity.refreshLayout.setNoMoreData(true);
            } else {
                activity.offset++;
            }
        } else {

            onError(new ApiException(expireListInfoBaseInfo.msg));
        }
    }

    @Override
    public void onError(Throwable e) {
        activity.hideProgressDialog();
        activity.refreshLayout.finishRefresh();
        activity.refreshLayout.finishLoadMore();

        activity.httpError(e);
    }

    @Override
    public void onComplete() {

    }
}
