/*
 * Handles the reply to the print data request that PrintFragment.loadData sends. It announces
 * token expiry on EventBus, hides the progress dialog and warns when a code 200 reply has no
 * records. Any other code goes to onError with the server's msg, and the fragment's httpError
 * reports it there.
 */
package com.norravia.thd.fragment;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.PrintWSDInfo;

import io.reactivex.observers.DefaultObserver;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

class PrintResultObserver  extends DefaultObserver<BaseInfo<PrintWSDInfo>> {
        final PrintFragment fragment;

        PrintResultObserver(PrintFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onNext(@io.reactivex.annotations.NonNull BaseInfo<PrintWSDInfo> printWSDInfoBaseInfo) {
            //token过期时通知
            try {
                // This only announces the expiry. A 1002 reply still goes on to the non-200 branch
                // below.
                if (printWSDInfoBaseInfo != null && printWSDInfoBaseInfo.code == 1002){
                    LogUtils.e("----userTokenExpireAdvice----");
                    EventBus.getDefault().post(new TokenExpireEvent());
                }
            }catch (Throwable e){
                e.printStackTrace();
            }

            try {
                // The dialog is hidden first, so it closes whichever branch follows, including one
                // that throws.
                fragment.hideProgressDialog();
                if (printWSDInfoBaseInfo.code == 200){
                    PrintWSDInfo wsdResults = printWSDInfoBaseInfo.data;
                    List<PrintWSDInfo.ListBean> list = wsdResults.list;
                    // A null or empty list is reported as no data found rather than as an error.
                    if (list == null || list.size() <= 0){
                        ToastUtils.showShort("没有搜索到数据");
                        return;
                    }


                }else{
                    onError(new ApiException(printWSDInfoBaseInfo.msg));
                }
            }catch (Throwable e){
                // Exceptions thrown while handling the reply are only printed and do not reach
                // onError.
                e.printStackTrace();
            }
        }

        @Override
        public void onError(@io.reactivex.annotations.NonNull Throwable e) {
            fragment.hideProgressDialog();
            fragment.httpError(e);
        }

        @Override
        public void onComplete() {

        }
    }
