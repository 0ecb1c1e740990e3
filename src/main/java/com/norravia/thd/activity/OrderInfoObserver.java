/*
 * Receives the delivery-order detail reply for MedicineExpressOrderActivity and fills its screen:
 * order number, start and end times and places, device number, customer phone, a status label, the
 * temperature list, and the receipt and end-order buttons. onNext first posts a TokenExpireEvent
 * on code 1002, then passes the reply to handleResult. Code 200 fills the views. Any other code,
 * an exception while filling, or a transport error ends in onError, which reports the error and
 * closes the activity.
 */
package com.norravia.thd.activity;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.R;
import com.norravia.thd.adapter.MedicineExpressOrderAdapter;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.MedicineExpressOrderInfo;
import com.norravia.thd.util.ShapeUtil;

import io.reactivex.observers.DefaultObserver;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

class OrderInfoObserver extends DefaultObserver<BaseInfo<MedicineExpressOrderInfo>> {
    final MedicineExpressOrderActivity activity;

    OrderInfoObserver(MedicineExpressOrderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNext(BaseInfo<MedicineExpressOrderInfo> info) {
        // code 1002 means the user token has expired
        try {
            if (info != null && info.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Kept in its own try so a failure in the token check still lets the screen be filled. An
        // exception thrown while filling views goes to onError like a failed request.
        try {
            // Passing a thrown exception to onError makes a failure while filling behave like a
            // failed request: the error is shown and the screen closes.
            handleResult(info);
        } catch (Throwable e) {
            onError(e);
        }
    }

    /**
     * Expects non-null info. A null here throws, and onNext passes that exception to onError.
     */
    private void handleResult(BaseInfo<MedicineExpressOrderInfo> info) {
        // Code 1002 also lands in the else branch, so after the token event it is reported through
        // onError with the server message and the screen closes.
        if (info.code == 200) {
            MedicineExpressOrderInfo orderInfo = info.data;
            // The x35 dimension goes into the status label's background and the x40 one into the
            // background that qTv and zTv share.
            float corner40 = activity.getResources().getDimension(R.dimen.x40);
            float corner35 = activity.getResources().getDimension(R.dimen.x35);
            GradientDrawable statusBackground = ShapeUtil.getBackgroundDrawable(Color.parseColor("#04A1F9"), Color.parseColor("#04A1F9"), 0, corner35);
            GradientDrawable forwardingBackground = ShapeUtil.getBackgroundDrawable(Color.parseColor("#057DFD"), Color.parseColor("#057DFD"), 0, corner40);
            TextView nameTv = activity.findViewById(R.id.name);
            TextView statusTv = activity.findViewById(R.id.statusTv);
            TextView qTv = activity.findViewById(R.id.qTv);
            TextView zTv = activity.findViewById(R.id.zTv);
            TextView qTimeTv = activity.findViewById(R.id.qTimeTv);
            TextView qAddressTv = activity.findViewById(R.id.qAddressTv);
            TextView zTimeTv = activity.findViewById(R.id.zTimeTv);
            TextView zAddressTv = activity.findViewById(R.id.zAddressTv);
            TextView devNumberTv = activity.findViewById(R.id.devNumberTv);
            TextView telTv = activity.findViewById(R.id.telTv);
            TextView titleTv = activity.findViewById(R.id.titleTv);
            ImageView expandIv = activity.findViewById(R.id.expandIv);

            qTv.setBackground(forwardingBackground);
            zTv.setBackground(forwardingBackground);

            nameTv.setText("订单号：" + orderInfo.orderNo);
            qTimeTv.setText(orderInfo.beginTime);
            qAddressTv.setText(orderInfo.forwardingUnit);
            zTimeTv.setText(orderInfo.endTime);
            zAddressTv.setText(orderInfo.receiveCompany);
            devNumberTv.setText("设备号：" + orderInfo.devNum);
            telTv.setText("客户电话：" + orderInfo.consigneePhone);
            titleTv.setText("温度数据：" + orderInfo.beginTime + " 至 " + orderInfo.endTime);

            statusTv.setBackground(statusBackground);

            // Status codes 0 to 6 each map to their own label, and any other value shows the
            // unknown-status text. Code 4 is also the value endOrder sends and the value that
            // disables the end button below.
            switch (orderInfo.status) {
                case 0: {
                    statusTv.setText("订单生成");
                    break;
                }
                case 1: {
                    statusTv.setText("拣货");
                    break;
                }
                case 2: {
                    statusTv.setText("复核");
                    break;
                }
                case 3: {
                    statusTv.setText("发货");
                    break;
                }
                case 4: {
                    statusTv.setText("收货");
                    break;
                }
                case 5: {
                    statusTv.setText("拒绝发货");
                    break;
                }
                case 6: {
                    statusTv.setText("拒收");
                    break;
                }
                default: {
                    statusTv.setText("状态未知");
                    break;
                }
            }

            RecyclerView recyclerView = activity.findViewById(R.id.list);

            // Reset on each successful load so the flag agrees with the list being made visible on
            // the next line.
            activity.expand = true;
            recyclerView.setVisibility(View.VISIBLE);

            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));

            // A null list in the reply becomes an empty one, so the adapter always receives a
            // list.
            List<MedicineExpressOrderInfo.DevTempDataListBean> list = orderInfo.devTempDataList;
            if (list == null) {
                list = new ArrayList<>();
            }
            MedicineExpressOrderAdapter adapter = new MedicineExpressOrderAdapter(activity, R.layout.layout_order_desc_state, list);
            recyclerView.setAdapter(adapter);

            // Each tap flips expand, then shows the list with the down image or hides it with the
            // top image.
            expandIv.setOnClickListener(v -> {
                activity.expand = !activity.expand;
                if (activity.expand) {
                    expandIv.setImageResource(R.drawable.img_expand_down);
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    expandIv.setImageResource(R.drawable.img_expand_top);
                    recyclerView.setVisibility(View.GONE);
                }
            });

            View replyBtn = activity.findViewById(R.id.replyBtn);
            // The receipt screen gets orderNum from the activity and orderId from the loaded
            // order, and puts both into its form.
            replyBtn.setOnClickListener(v -> {
                Bundle bundle = new Bundle();
                bundle.putString("orderNum", activity.orderNum);
                bundle.putInt("orderId", orderInfo.id);
                ActivityUtils.startActivity(bundle, MedicineReceiptUploadActivity.class);
            });

            TextView endOrderBtn = activity.findViewById(R.id.endOrderBtn);
            // With status 4 the button shows the finished text and its click returns early, so
            // endOrder is reached only for other statuses. The listener captures this orderInfo,
            // so the check uses the status from this load.
            if (orderInfo.status == 4) {
                endOrderBtn.setText("订单已结束");
            }
            endOrderBtn.setOnClickListener(v -> {
                if (orderInfo.status == 4) {
                    return;
                }
                activity.endOrder(orderInfo.id);
            });

        } else {
            onError(new ApiException(info.msg));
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
