/*
 * Shows one delivery order, fetched by the order number passed in the launching intent, and lets
 * the user end that order after a confirmation. onCreate runs initView before loadData because the
 * request needs orderNum set. OrderInfoObserver fills the views from the reply and reads and
 * writes this activity's orderNum and expand fields. OrderStatusObserver handles the reply to the
 * end-order update.
 */
package com.norravia.thd.activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.R;
import com.norravia.thd.bean.MedicineReceiptFormModel;
import com.norravia.thd.http.HttpHelper;
import com.lxj.xpopup.XPopup;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class MedicineExpressOrderActivity extends BaseActivity {

    String orderNum;
    /**
     * Whether the temperature list is shown. OrderInfoObserver resets it to true on each
     * successful load and flips it on each tap of the expand icon.
     */
    boolean expand = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_medicine_express_order);

        initView();

        // initView finishes the screen when the order number is missing; nothing to load then.
        if (!isFinishing()) {
            loadData();
        }
    }

    @Override
    protected void initView() {
        initTitleBar("配送单详情");

        orderNum = getIntent().getStringExtra("orderNum");
        if (TextUtils.isEmpty(orderNum)) {
            ToastUtils.showShort("订单号为空");
            finish();
            return;
        } else {
            LogUtils.e("MedicineExpressOrderActivity", orderNum);
        }
    }

    @Override
    protected void loadData() {
        // bindToLifecycle ties the request to this screen's lifecycle. The reply is observed on
        // the main thread because OrderInfoObserver writes to views.
        HttpHelper.getApi().getDeliveryOrderInfo(orderNum)
                .compose(this.bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new OrderInfoObserver(this));
    }

    private int orderId;

    /**
     * Sends status 4 for the given order once the dialog is confirmed. OrderStatusObserver hides
     * the progress dialog shown here on both success and failure.
     */
    final void endOrder(int orderId) {
        new XPopup.Builder(this).asConfirm("提示", "确认结束订单？", () -> {
            MedicineReceiptFormModel model = new MedicineReceiptFormModel();
            model.orderId = orderId;
            model.orderStatus = 4;

            showProgressDialog();

            HttpHelper.getApi().updateDeliveryOrderStatus(model)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new OrderStatusObserver(this));
        }).show();
    }
}
