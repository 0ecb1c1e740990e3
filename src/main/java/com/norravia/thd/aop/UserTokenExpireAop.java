/*
 * Intercepts every woven execution of RxJava's DefaultObserver.onNext and checks the emitted value
 * before the real onNext runs. If the value is a BaseInfo whose code is 1002, it posts a
 * TokenExpireEvent on the default EventBus, then always proceeds. The class creates its single
 * instance in a static block, and aspectOf hands that instance out.
 */
package com.norravia.thd.aop;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.info.BaseInfo;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.greenrobot.eventbus.EventBus;

/**
 * 用户Token失效
 */
@Aspect
public class UserTokenExpireAop {
    /**
     * Holds whatever the constructor threw, so aspectOf can attach it as the cause when no
     * instance exists.
     */
    private static Throwable initFailureCause;
    private static UserTokenExpireAop instance;

    static {
        try {
            instance = new UserTokenExpireAop();
        } catch (Throwable e) {
            initFailureCause = e;
        }
    }

    /**
     * The aspect's singleton, as the weaver hands it to woven code; the hand-woven observers call it.
     */
    public static UserTokenExpireAop aspectOf() {
        if (instance == null) {
            throw new NoAspectBoundException("com.norravia.thd.aop.UserTokenExpireAop", initFailureCause);
        }
        return instance;
    }

    @Pointcut("execution(* io.reactivex.observers.DefaultObserver.onNext(..))")
    public void httpResponsePoint() {
    }

    @Around("httpResponsePoint()")
    public Object userTokenExpireAdvice(final ProceedingJoinPoint joinPoint) {
        try {
            // onNext takes one argument, so index 0 is the emitted item. Any error while
            // inspecting it is printed and does not stop the call from going on.
            Object object = joinPoint.getArgs()[0];
            if (object instanceof BaseInfo) {
                BaseInfo info = (BaseInfo) object;
                if (info.code == 1002) {
                    LogUtils.e("----userTokenExpireAdvice----");
                    EventBus.getDefault().post(new TokenExpireEvent());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // If the real onNext throws, the error is printed and not rethrown, and the advice returns
        // null.
        Object result = null;
        try {
            result = joinPoint.proceed();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }
}
