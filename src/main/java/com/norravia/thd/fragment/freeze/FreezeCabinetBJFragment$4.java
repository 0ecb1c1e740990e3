package com.norravia.thd.fragment.freeze;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.aop.UserTokenExpireAop;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.FreezeCabinetBJInfo;

import io.reactivex.observers.DefaultObserver;

import java.util.Date;
import java.util.HashMap;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.greenrobot.eventbus.EventBus;

/**
 * Handles the reply to updateAlertStatus for one row. text is the remark and status the state that
 * was sent.
 */
class FreezeCabinetBJFragment$4 extends DefaultObserver<BaseInfo<HashMap>> {
    final FreezeCabinetBJFragment fragment;
    final FreezeCabinetBJInfo.ListBean bean;
    final String text;
    final String status;

    FreezeCabinetBJFragment$4(FreezeCabinetBJFragment fragment, FreezeCabinetBJInfo.ListBean bean, String text, String status) {
        this.fragment = fragment;
        this.bean = bean;
        this.text = text;
        this.status = status;
    }

    private static final void onNextBody(FreezeCabinetBJFragment$4 that, BaseInfo<HashMap> hashMapBaseInfo, JoinPoint joinPoint) {
        that.fragment.hideProgressDialog();
        if (hashMapBaseInfo.code == 200) {
            // A refresh may have cleared the list in the meantime. The row is patched only while
            // the list still holds it; otherwise the reply is dropped.
            int index = that.fragment.bjList.indexOf(that.bean);
            if (index != -1) {
                // The handling time is the device's current time, not a value from the server.
                that.bean.alarmCtrlDatetime = that.fragment.simpleDateFormat.format(new Date());
                that.bean.alarmClqk = that.text;
                that.bean.alarmState = that.status;
                that.fragment.adapter.notifyDataSetChanged();
            }
        } else {
            // Any code other than 200 goes through onError, which hides the dialog and reports
            // msg.
            that.onError(new ApiException(hashMapBaseInfo.msg));
        }
    }


    private static JoinPoint.StaticPart joinPoint;

    static {
        initJoinPoints();
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("FreezeCabinetBJFragment.java", FreezeCabinetBJFragment$4.class);
        joinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onNext", "com.norravia.thd.fragment.freeze.FreezeCabinetBJFragment$4", "com.norravia.thd.http.info.BaseInfo", "hashMapBaseInfo", "", "void"), 244);
    }

    @Override
    public void onNext(BaseInfo<HashMap> hashMapBaseInfo) {
        // The join point carries the reply, which the advice reads as getArgs()[0].
        JoinPoint joinPoint = Factory.makeJP(FreezeCabinetBJFragment$4.joinPoint, this, this, hashMapBaseInfo);
        onNextAdvice(this, hashMapBaseInfo, joinPoint, UserTokenExpireAop.aspectOf(), (ProceedingJoinPoint) joinPoint);
    }


    // Token-expiry check woven around onNext: code 1002 posts a TokenExpireEvent before the body runs
    private static final Object onNextAdvice(FreezeCabinetBJFragment$4 that, BaseInfo<HashMap> hashMapBaseInfo, JoinPoint joinPoint, UserTokenExpireAop aspectOf, ProceedingJoinPoint joinPoint2) {
        // Code 1002 posts TokenExpireEvent, yet the body still runs. A failure in this check does
        // not stop it either.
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
            // Exceptions thrown by the body are printed, not passed to onError.
            onNextBody(that, hashMapBaseInfo, joinPoint2);
        } catch (Throwable e1) {
            e1.printStackTrace();
        }
        return null;
    }

    @Override
    public void onError(Throwable e) {
        fragment.hideProgressDialog();
        fragment.httpError(e);
    }

    @Override
    public void onComplete() {

    }
}
