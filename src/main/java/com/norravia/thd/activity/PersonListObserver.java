/*
 * Fills in contacts after a shipper (type 1) or receiver (type 2) is chosen in AddOrderActivity.
 * The first contact returned is written into the field, and the full list becomes that field's
 * dropdown. Type 1 writes the name and telephone and refreshes personList and personNameList. Type
 * 2 writes only the consignee name and refreshes consigneeList and consigneeNameList. Each name
 * list is built in the same order as its bean list, which the personEdit click handler relies on.
 */
package com.norravia.thd.activity;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.R;
import com.norravia.thd.adapter.DevFilterAdapter;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.PrintCompanyInfo;

import io.reactivex.observers.DefaultObserver;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

class PersonListObserver extends DefaultObserver<BaseInfo<List<PrintCompanyInfo>>> {
    final AddOrderActivity activity;
    /**
     * 1 or 2, as passed by getPersonList; any other value changes nothing.
     */
    final int type;

    PersonListObserver(AddOrderActivity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void onNext(BaseInfo<List<PrintCompanyInfo>> listBaseInfo) {
        // an expired user token is announced before the result is handled
        try {
            if (listBaseInfo != null && listBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            if (listBaseInfo.code == 200) {
                // An empty contact list leaves the previous contact fields and dropdown as they
                // are.
                if (listBaseInfo.data.size() == 0) return;
                try {
                    PrintCompanyInfo info;
                    List<PrintCompanyInfo> dataArray = listBaseInfo.data;
                    switch (type) {
                        case 1:
                            info = listBaseInfo.data.get(0);
                            // The text set here is not empty, so an attached PersonTextWatcher
                            // does not open the dropdown.
                            activity.personEdit.setText(info.name);
                            activity.personMobileEdit.setText(info.telephone);
                            activity.personList.clear();
                            activity.personList.addAll(dataArray);
                            activity.personNameList.clear();
                            for (PrintCompanyInfo companyInfo : dataArray) {
                                activity.personNameList.add(companyInfo.name);
                            }

                            DevFilterAdapter<String> personAdapter = new DevFilterAdapter<>(activity, R.layout.self_list_item_line, activity.personNameList);
                            // Reopens the dropdown whenever the field is emptied; added with the
                            // first list only (no adapter yet), so later loads do not stack it.
                            if (activity.personEdit.getAdapter() == null) activity.personEdit.addTextChangedListener(new PersonTextWatcher(this));
                            activity.personEdit.setAdapter(personAdapter);

                            break;
                        case 2:
                            info = listBaseInfo.data.get(0);
                            // The consignee has no phone field, so only the name is used.
                            activity.consigneeEdit.setText(info.name);
                            activity.consigneeList.clear();
                            activity.consigneeList.addAll(dataArray);
                            activity.consigneeNameList.clear();
                            for (PrintCompanyInfo companyInfo : dataArray) {
                                activity.consigneeNameList.add(companyInfo.name);
                            }

                            DevFilterAdapter<String> consigneeAdapter = new DevFilterAdapter<>(activity, R.layout.self_list_item_line, activity.consigneeNameList);
                            if (activity.consigneeEdit.getAdapter() == null) activity.consigneeEdit.addTextChangedListener(new ConsigneeTextWatcher(this));
                            activity.consigneeEdit.setAdapter(consigneeAdapter);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // This request shows no progress dialog, so onError only passes the error to the
                // activity.
                onError(new ApiException("获取人员信息失败"));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Throwable e) {
        activity.httpError(e);
    }

    @Override
    public void onComplete() {

    }
}
