/*
 * Turns the end time picked in the dialog into an end-order request. The date is formatted with
 * the supplied formatter and a progress dialog is shown. modifyOrderStatus then runs on an IO
 * thread, and its reply reaches EndOrderObserver on the main thread.
 */
package com.norravia.thd.activity;

import android.view.View;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.norravia.thd.http.HttpHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Date;

class EndTimeSelectListener implements OnTimeSelectListener {
    final OrderDescActivity activity;
    final SimpleDateFormat format;
    /**
     * Comma-separated stage ids, built by the end-order button handler.
     */
    final String ids;
    EndTimeSelectListener(OrderDescActivity activity, SimpleDateFormat sdf, String ids){
        this.activity=activity;
        this.format=sdf;
        this.ids=ids;
    }
    @Override
    public void onTimeSelect(Date date, View v) {
        String dateStr = format.format(date);
        activity.showProgressDialog();
        HttpHelper.getApi().modifyOrderStatus(dateStr, ids)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new EndOrderObserver(this));
    }
}
