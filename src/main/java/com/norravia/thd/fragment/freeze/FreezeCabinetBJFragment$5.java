package com.norravia.thd.fragment.freeze;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.aop.UserTokenExpireAop;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.FreezeCabinetBJInfo;

import io.reactivex.observers.DefaultObserver;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.greenrobot.eventbus.EventBus;

/**
 * Handles one page from loadData, appending it to bjList.
 */
class FreezeCabinetBJFragment$5 extends DefaultObserver<BaseInfo<FreezeCabinetBJInfo>> {
    final FreezeCabinetBJFragment fragment;

    FreezeCabinetBJFragment$5(FreezeCabinetBJFragment fragment) {
        this.fragment = fragment;
    }

    private static final void onNextBody(FreezeCabinetBJFragment$5 that, BaseInfo<FreezeCabinetBJInfo> carBJInfoBaseInfo, JoinPoint joinPoint) {
        // Both indicators are finished first, whichever gesture started the load and whatever the
        // code.
        that.fragment.refreshLayout.finishRefresh();
        that.fragment.refreshLayout.finishLoadMore();
        if (carBJInfoBaseInfo.code == 200) {
            that.fragment.bjList.addAll(carBJInfoBaseInfo.data.list);
            that.fragment.adapter.notifyDataSetChanged();

            // A short page ends paging; a full one moves offset on. Pages of 10, 10 and 3 request
            // offsets 1, 2 and 3, leaving offset at 3 with no more data.
            if (carBJInfoBaseInfo.data.list.size() < 10) {
                that.fragment.refreshLayout.setNoMoreData(true);
            } else
                that.fragment.offset++;
        } else {
            // Non-200 codes end up in onError and httpError with msg.
            that.onError(new ApiException(carBJInfoBaseInfo.msg));
        }
    }


    private static JoinPoint.StaticPart joinPoint;

    static {
        initJoinPoints();
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("FreezeCabinetBJFragment.java", FreezeCabinetBJFragment$5.class);
        joinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onNext", "com.norravia.thd.fragment.freeze.FreezeCabinetBJFragment$5", "com.norravia.thd.http.info.BaseInfo", "carBJInfoBaseInfo", "", "void"), 280);
    }

    @Override
    public void onNext(BaseInfo<FreezeCabinetBJInfo> carBJInfoBaseInfo) {
        JoinPoint joinPoint = Factory.makeJP(FreezeCabinetBJFragment$5.joinPoint, this, this, carBJInfoBaseInfo);
        onNextAdvice(this, carBJInfoBaseInfo, joinPoint, UserTokenExpireAop.aspectOf(), (ProceedingJoinPoint) joinPoint);
    }


    // Token-expiry check woven around onNext: code 1002 posts a TokenExpireEvent before the body runs
    private static final Object onNextAdvice(FreezeCabinetBJFragment$5 that, BaseInfo<FreezeCabinetBJInfo> carBJInfoBaseInfo, JoinPoint joinPoint, UserTokenExpireAop aspectOf, ProceedingJoinPoint joinPoint2) {
        try {
            Object result = joinPoint2.getArgs()[0];
            if (result instanceof BaseInfo) {
                if (((BaseInfo) result).code == 1002) {
                    LogUtils.e("----userTokenExpireAdvice----");
                    EventBus.getDefault().post(new TokenExpireEvent());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            // Exceptions from the body, such as a missing data or list, are printed and not passed
            // to onError.
            onNextBody(that, carBJInfoBaseInfo, joinPoint2);
        } catch (Throwable e1) {
            e1.printStackTrace();
        }
        return null;
    }

    @Override
    public void onError(Throwable e) {
        // The indicators are finished here as well, so a failed load does not leave them spinning.
        fragment.refreshLayout.finishRefresh();
        fragment.refreshLayout.finishLoadMore();
        fragment.httpError(e);
    }

    @Override
    public void onComplete() {

    }
}
