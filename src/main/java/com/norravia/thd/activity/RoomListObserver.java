/*
 * Handles the reply to one room-list page request from RoomListActivity, updating that activity's
 * list, page counter and refresh layout on the main thread. onNext first posts a TokenExpireEvent
 * on the EventBus for code 1002. It then treats code 200 as success and routes any other code
 * through onError. onError stops both refresh indicators and passes the failure to the activity's
 * httpError.
 */
package com.norravia.thd.activity;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.PageInfo;
import com.norravia.thd.http.info.RoomListInfo;

import io.reactivex.observers.DefaultObserver;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

class RoomListObserver extends DefaultObserver<BaseInfo<PageInfo<RoomListInfo>>> {
    final RoomListActivity roomListActivity;

    RoomListObserver(RoomListActivity activity) {
        this.roomListActivity = activity;
    }

    @Override
    public void onNext( BaseInfo<PageInfo<RoomListInfo>> pageInfoBaseInfo) {
        // code 1002 means the user token has expired
        try {
            if (pageInfoBaseInfo != null && pageInfoBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            // Both indicators are stopped whatever the outcome, because this reply could answer
            // either a refresh or a load-more.
            roomListActivity.refreshLayout.finishRefresh();
            roomListActivity.refreshLayout.finishLoadMore();
            if (pageInfoBaseInfo.code == 200) {
                List<RoomListInfo> list = pageInfoBaseInfo.data.list;
                for (RoomListInfo info : list) {
                    List<RoomListInfo.DevCurrentStateListBean> devCurrentStateList = info.devCurrentStateList;
                    // Marks the first device of each room with isOpen set to true before the rows
                    // reach the adapter.
                    if (devCurrentStateList != null && devCurrentStateList.size() > 0) {
                        devCurrentStateList.get(0).isOpen = true;
                    }
                }
                roomListActivity.roomList.addAll(list);
                roomListActivity.adapter.notifyDataSetChanged();
                // A short page means there are no more rows. With 7 rows, load-more is turned off
                // and pageIndex stays where it is; with 10 rows after page 1, pageIndex becomes 2
                // and the next load-more asks for page 2.
                if (list.size() < 10) {
                    roomListActivity.refreshLayout.setNoMoreData(true);
                } else {
                    roomListActivity.pageIndex += 1;
                }
            } else {
                // Any non-200 reply, including 1002, ends up in onError with a generic
                // ApiException.
                onError(new ApiException("请求失败"));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError( Throwable e) {
        roomListActivity.refreshLayout.finishRefresh();
        roomListActivity.refreshLayout.finishLoadMore();
        roomListActivity.httpError(e);
    }

    @Override
    public void onComplete() {

    }
}
