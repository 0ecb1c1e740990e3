package com.norravia.thd.fragment.freeze;

import android.view.View;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.App;
import com.norravia.thd.R;
import com.norravia.thd.activity.FreezeCabinetListActivity;
import com.norravia.thd.adapter.FreezeCabinetBJAdapter;
import com.norravia.thd.dialog.AlertSubmitDialog;
import com.norravia.thd.fragment.BaseFragment;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.FreezeCabinetBJInfo;
import com.lxj.xpopup.XPopup;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 报警记录
 */
public class FreezeCabinetBJFragment extends BaseFragment {
    /**
     * Page number sent as offset. It starts at 1, is reset by refreshData, and is advanced in
     * FreezeCabinetBJFragment$5 only after a full page of 10 rows.
     */
    int offset = 1;
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private String startTime = "";
    private String endTime = "";

    private String alarmState = "";  //报警状态：“未处理”、“已处理”，全部（空字符串）
    private String alarmType = "";   //报警类型：S、B、SHT、T、Z，全部（空字符串）

    private int id;

    FreezeCabinetBJAdapter adapter;
    List<FreezeCabinetBJInfo.ListBean> bjList = new ArrayList<>();
    private Disposable loading;
    RefreshLayout refreshLayout;

    private TimePickerView pickerStart;
    private TimePickerView pickerEnd;

    private Date tempDate;

    @SuppressWarnings("ConstantConditions")
    @Override
    public void initView() {

        FreezeCabinetListActivity.PageData page = (FreezeCabinetListActivity.PageData) getArguments().getSerializable("page");
        id = page.id;

        /*= = = = = = = = = = = = 选择时间 = = = = = = = = = = = = */
        Date endDate = new Date();
        // The default window is the last 24 hours: 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits
        // in an int.
        Date startDate = new Date(endDate.getTime() - 1000 * 60 * 60 * 24);
        this.startTime = simpleDateFormat.format(startDate);
        this.endTime = simpleDateFormat.format(endDate);

        // Zero the seconds, which the pickers cannot choose: "12:34:56" becomes "12:34:00".
        this.startTime = this.startTime.substring(0, this.startTime.length() - 2) + "00";
        this.endTime = this.endTime.substring(0, this.endTime.length() - 2) + "00";

        pickerStart = new TimePickerBuilder(getActivity(), (date, v) -> {
            if (date.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }
            // The start picker only stores its choice and opens the end picker. The query changes
            // only after both are accepted.
            tempDate = date;
            pickerEnd.show();
        }).setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒")
                .build();
        pickerEnd = new TimePickerBuilder(getActivity(), (date, v) -> {
            if (date.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }
            // pickerEnd is shown only from pickerStart's callback, so tempDate is set here. An end
            // equal to the start is rejected too.
            if (date.getTime() <= tempDate.getTime()) {
                ToastUtils.showShort("结束时间不能小于开始时间");
                return;
            }
            startTime = simpleDateFormat.format(tempDate);
            endTime = simpleDateFormat.format(date);

            startTime = startTime.substring(0, startTime.length() - 2) + "00";
            endTime = endTime.substring(0, endTime.length() - 2) + "00";
            refreshData();
        }).setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒")
                .build();
        pickerStart.setTitleText("选择开始时间");
        pickerEnd.setTitleText("选择结束时间");
        getView().findViewById(R.id.pickTimeBtn).setOnClickListener(v -> {
            // Stops a second tap from stacking another start picker.
            if (pickerStart.isShowing()) return;
            pickerStart.show();
        });
        /*= = = = = = = = = = = = 选择时间 = = = = = = = = = = = = */


        RadioGroup oneGroup = (RadioGroup) getView().findViewById(R.id.oneGroup);
        RadioGroup twoGroup = (RadioGroup) getView().findViewById(R.id.twoGroup);

        // An unmatched id leaves the filter as it was but still reloads from page 1.
        oneGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.allRB:
                    alarmState = "";
                    break;
                case R.id.yclRB:
                    alarmState = "已处理";
                    break;
                case R.id.wclRB:
                    alarmState = "未处理";
                    break;
            }
            refreshData();
        });
        twoGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.subAll:
                    alarmType = "";
                    break;
                case R.id.subDD:
                    alarmType = "S";
                    break;
                case R.id.subDL:
                    alarmType = "B";
                    break;
                case R.id.subSD:
                    alarmType = "SHT";
                    break;
                case R.id.subWD:
                    alarmType = "T";
                    break;
                case R.id.subTXZD:
                    alarmType = "Z";
                    break;
            }
            refreshData();
        });

        refreshLayout = (RefreshLayout) getView().findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                refreshData();
            }

            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                loadData();
            }
        });
        RecyclerView list = (RecyclerView) getView().findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setHasFixedSize(true);
        list.setAdapter(adapter = new FreezeCabinetBJAdapter(getActivity(), R.layout.item_recorder_bj, bjList));
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // position indexes bjList directly, which the adapter shares.
                final FreezeCabinetBJInfo.ListBean listBean = bjList.get(position);
                // An item tap only opens the dialog for rows not yet 已处理.
                if ("已处理".equals(listBean.alarmState)) {
                    return;
                }
                AlertSubmitDialog.DataInfo dataInfo = new AlertSubmitDialog.DataInfo();
                dataInfo.devName = listBean.devName;
                dataInfo.devNum = listBean.devNum;
                dataInfo.threshold = listBean.threshold;
                dataInfo.value = listBean.value;

                AlertSubmitDialog submitDialog = new AlertSubmitDialog(getActivity(), dataInfo, 1) {
                    @Override
                    public void onSubmit(boolean isAllAlert, String remark) {
                        // true marks the alarm 已处理, false sends it as 未处理.
                        String state = isAllAlert ? "已处理" : "未处理";
                        updateAlertStatus(state, remark, listBean);
                    }
                };
                new XPopup.Builder(getActivity()).asCustom(submitDialog).show();
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });

        adapter.setOnAlterClick(listBean -> {
            // The alter button is ignored on rows that are 未处理.
            if ("未处理".equals(listBean.alarmState)) {
                return;
            }
            AlertSubmitDialog.DataInfo dataInfo = new AlertSubmitDialog.DataInfo();
            dataInfo.devName = listBean.devName;
            dataInfo.devNum = listBean.devNum;
            dataInfo.threshold = listBean.threshold;
            dataInfo.value = listBean.value;

            AlertSubmitDialog submitDialog = new AlertSubmitDialog(getActivity(), dataInfo, 1) {
                @Override
                public void onSubmit(boolean isAllAlert, String remark) {
                    String state = isAllAlert ? "已处理" : "未处理";
                    updateAlertStatus(state, remark, listBean);
                }
            };
            new XPopup.Builder(getActivity()).asCustom(submitDialog).show();
        });

        // The first load uses the default 24-hour window and empty filters, meaning all states and
        // types.
        loadData();
    }

    private void updateAlertStatus(String state, String remark, final FreezeCabinetBJInfo.ListBean listBean) {
        // Hidden again in FreezeCabinetBJFragment$4, both on success and in onError.
        showProgressDialog();
        HttpHelper.getApi().updateDevAlarmData(remark, state, listBean.alarmType, App.getUserInfo().groupCode, String.valueOf(listBean.devalarmId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new FreezeCabinetBJFragment$4(this, listBean, remark, state));
    }

    @Override
    protected void loadData() {
        // Page size 10 must match the size check in FreezeCabinetBJFragment$5, which uses it to
        // detect the last page.
        HttpHelper.getApi().getCabinetInfoAlarm(
                id,
                App.getUserInfo().groupCode,
                alarmState, alarmType,
                10,
                offset,
                this.startTime,
                this.endTime
        )
                .compose(this.<BaseInfo<FreezeCabinetBJInfo>>bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> loading = d)
                .subscribe(new FreezeCabinetBJFragment$5(this));
    }

    @Override
    protected void refreshData() {
        // The adapter was built on this same list, so it is cleared in place rather than replaced.
        // Notifying right away keeps the view from showing rows that are gone. The request still in
        // flight is dropped first, so its rows do not come back.
        loading.dispose();
        bjList.clear();
        adapter.notifyDataSetChanged();
        offset = 1;
        // Turn load-more back on, since a short page earlier may have switched it off.
        refreshLayout.setNoMoreData(false);

        loadData();
    }


    @Override
    public int getLayoutRes() {
        return R.layout.fragment_freeze_cabinet_bj;
    }
}
