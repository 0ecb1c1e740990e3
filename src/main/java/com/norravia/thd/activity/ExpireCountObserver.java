/*
 * Handles the response of the expiry-count request started by ExpireListActivity, on the main
 * thread. A 200 response writes the total, expired and expiring-soon counts onto the three radio
 * buttons that also act as the list filters. Any other code, including 1002 after its
 * TokenExpireEvent is posted, goes to onError, which reports through the activity and then closes
 * it.
 */
package com.norravia.thd.activity;

import android.widget.RadioButton;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.R;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.ExpireCountInfo;

import io.reactivex.observers.DefaultObserver;

import org.greenrobot.eventbus.EventBus;

class ExpireCountObserver extends DefaultObserver<BaseInfo<ExpireCountInfo>> {
    final ExpireListActivity activity;

    ExpireCountObserver(ExpireListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNext(
            BaseInfo<ExpireCountInfo> expireCountInfoBaseInfo) {
        // code 1002 means the user token has expired
        try {
            if (expireCountInfoBaseInfo != null && expireCountInfoBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Runs even after the token-expiry event was posted. A null response throws inside
        // handleNext and the catch only prints it, so neither the labels nor onError run.
        try {
            handleNext(expireCountInfoBaseInfo);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void handleNext(BaseInfo<ExpireCountInfo> expireCountInfoBaseInfo) {
        if (expireCountInfoBaseInfo.code == 200) {
            RadioButton rbAll = activity.findViewById(R.id.rbAll);
            RadioButton rbExpire = activity.findViewById(R.id.rbExpire);
            RadioButton rbWillExpire = activity.findViewById(R.id.rbWillExpire);

            // Each label is the category name, a line break, then the count, e.g. 全部 above 12.
            rbAll.setText("全部\n" + expireCountInfoBaseInfo.data.totalCount);
            rbExpire.setText("已到期\n" + expireCountInfoBaseInfo.data.expireCount);
            rbWillExpire.setText("即将到期\n" + expireCountInfoBaseInfo.data.expireSoonCount);
        } else {
            onError(new ApiException("获取过期数量统计失败: " + expireCountInfoBaseInfo.msg));
        }
    }

    @Override
    public void onError(Throwable e) {
        activity.httpError(e);

        activity.finish();
    }

    @Override
    public void onComplete() {

    }
}
