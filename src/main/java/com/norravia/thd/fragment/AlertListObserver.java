/*
 * Applies one page of alarm list results to AlertFragment: it hides the progress dialog, stops the
 * refresh and load-more spinners, appends the page to bjList and decides whether more pages exist.
 * A full page of 10 advances fragment.offset so the next getAlertList fetches the following page,
 * while a shorter page turns load-more off. Non-200 replies and request errors both reach
 * fragment.httpError after the same UI reset.
 */
package com.norravia.thd.fragment;

import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.RecordBJListInfo;

import io.reactivex.observers.DefaultObserver;

import org.greenrobot.eventbus.EventBus;

class AlertListObserver extends DefaultObserver<BaseInfo<RecordBJListInfo>> {
    final AlertFragment fragment;

    AlertListObserver(AlertFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onNext(BaseInfo<RecordBJListInfo> recordBJListInfoBaseInfo) {
        // An expired user token is announced on the event bus before the response is handled
        try {
            if (recordBJListInfoBaseInfo != null && recordBJListInfoBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            fragment.hideProgressDialog();
            // Both finish calls run on every reply because one observer type serves
            // pull-to-refresh and load-more and the fragment does not record which one started the
            // request.
            fragment.refreshLayout.finishRefresh();
            fragment.refreshLayout.finishLoadMore();
            if (recordBJListInfoBaseInfo.code == 200) {
                // Rows are appended; a refresh relies on refreshData having cleared bjList
                // beforehand.
                fragment.bjList.addAll(recordBJListInfoBaseInfo.data.list);
                fragment.adapter.notifyDataSetChanged();
                // An empty search result shows a toast and turns load-more off before returning.
                if (recordBJListInfoBaseInfo.data.list.size() == 0 && !TextUtils.isEmpty(fragment.q)) {
                    ToastUtils.showShort("未搜索到相应的监控仪报警信息");
                    fragment.refreshLayout.setNoMoreData(true);
                    return;
                }
                // 7 rows end paging, 10 rows move offset from 1 to 2; when the last page holds
                // exactly 10, one more empty request is needed before paging stops.
                if (recordBJListInfoBaseInfo.data.list.size() < 10) fragment.refreshLayout.setNoMoreData(true);
                else{
                    fragment.offset ++;
                }
            } else {
                onError(new ApiException(recordBJListInfoBaseInfo.msg));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Throwable e) {
        // Same reset as in onNext, so a failed request does not leave the dialog or spinners
        // showing.
        fragment.hideProgressDialog();
        fragment.refreshLayout.finishRefresh();
        fragment.refreshLayout.finishLoadMore();
        fragment.httpError(e);
    }

    @Override
    public void onComplete() {

    }
}
