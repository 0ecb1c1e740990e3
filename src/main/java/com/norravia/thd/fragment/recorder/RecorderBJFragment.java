/*
 * Shows a paged list of alarm records for one device, named by the devNum and imei arguments,
 * inside a start-to-end time window, with a count summary for that window. The time pickers and
 * the two radio groups write the shared fields startTime, endTime, alarmState and alarmType. Each
 * change calls refreshData, which empties bjList, resets offset to 1 and turns load-more back on
 * before loadData fetches the counts and the first page. Pull-up loads the next page with the same
 * filters. Tapping a record, or its alter control, opens a submit dialog. The dialog's result goes
 * to the server and, on success, is written back into that record in place.
 */
package com.norravia.thd.fragment.recorder;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.App;
import com.norravia.thd.R;
import com.norravia.thd.adapter.RecordBJAdapter;
import com.norravia.thd.dialog.AlertSubmitDialog;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.fragment.BaseFragment;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.RecordBJCountInfo;
import com.norravia.thd.http.info.RecordBJListInfo;
import com.lxj.xpopup.XPopup;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds one device's alarm list, with its filters, time window and paging state, in fields shared
 * by the listeners set up in initView.
 */
public class RecorderBJFragment extends BaseFragment {

    /**
     * Rows currently on screen. The adapter is built over this list, pages are appended to it in
     * order, and each change here is followed by notifyDataSetChanged.
     */
    List<RecordBJListInfo.ListBean> bjList = new ArrayList<>();
    /**
     * Stamps the handling time into a record after a successful status update.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Sent only as the status filter of the list request. The count request does not use it.
     */
    private String alarmState = "";//状态查询
    private String alarmType = "";//类型
    /**
     * Device number and IMEI from the arguments. Both go into the list and count requests
     * unchanged.
     */
    private String devNum;
    private String imei;
    RefreshLayout refreshLayout;
    RecordBJAdapter adapter;
    /**
     * Page number for the next list request. It starts at 1, grows only after a full page of 10
     * arrives, and refreshData sets it back to 1.
     */
    int offset = 1;
    private String devName = "";
    /**
     * Window bounds in yyyy-MM-dd HH:mm:ss with the seconds forced to 00. They stay empty if the
     * time argument fails to parse.
     */
    private String startTime = "";
    private String endTime = "";
    /**
     * Optional end-of-window argument. When present, the window ends here instead of at the
     * current moment.
     */
    private String time;
    private TimePickerView pickerStart;
    private TimePickerView pickerEnd;
    /**
     * Start date picked in pickerStart, held until pickerEnd confirms. The end picker is opened
     * only from the start picker's callback, after this is set.
     */
    private Date tempDate;


    /**
     * Reads the arguments, sets a one-day window, builds the two pickers and the filter listeners,
     * and wires refresh and paging before the first load. It calls getView, so it needs the
     * fragment's view to exist already.
     */
    @Override
    public void initView() {
        // The bundle is used without a null check, so the fragment must be created with arguments
        // holding these keys.
        Bundle bundle = getArguments();
        devNum = bundle.getString("devNum");
        imei = bundle.getString("imei");
        time = bundle.getString("time");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if(TextUtils.isEmpty(time)){
            Date date = new Date();
            // 24*60*60*1000 is 86,400,000 ms, so the default window covers the 24 hours ending
            // now.
            startTime = formatter.format(new Date(date.getTime()-24*60*60*1000));
            endTime = formatter.format(date);
            //秒数置为00
            startTime = startTime.substring(0, startTime.length() - 2) + "00";
            endTime = endTime.substring(0, endTime.length() - 2) + "00";
        }else{
            try {
                Date date = formatter.parse(time);
                startTime = formatter.format(new Date(date.getTime()-24*60*60*1000));
                // The passed time becomes the window end, and the start is exactly one day before
                // it.
                endTime = time;
                //秒数置为00
                startTime = startTime.substring(0, startTime.length() - 2) + "00";
                endTime = endTime.substring(0, endTime.length() - 2) + "00";
            } catch (ParseException e) {
                // On a parse failure both bounds keep their previous values, which on first
                // creation are empty strings, and the requests still go out with them.
                e.printStackTrace();
            }

        }
        //初始化时间选择器
        pickerStart = new TimePickerBuilder(getActivity(), (date, v) -> {
            // Start picker confirm: a future time is rejected with a toast. Otherwise nothing is
            // applied yet, because the choice only waits in tempDate while the end picker opens.
            if (date.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }
            tempDate = date;
            // Seeds the end picker with the current window end, so it opens on the existing value
            // rather than the picker's default.
            if (!TextUtils.isEmpty(endTime)) {
                try {
                    Calendar calendar = Calendar.getInstance();
                    Date d = formatter.parse(endTime);
                    calendar.setTime(d);
                    pickerEnd.setDate(calendar);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            pickerEnd.show();
        })
                .setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒")
                .build();
        // End picker confirm: the end must not be in the future and must be strictly after
        // tempDate. For example, a start of 10:00 with an end of 10:00 is refused.
        pickerEnd = new TimePickerBuilder(getActivity(), (date, v) -> {
            if (date.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }
            if (date.getTime() <= tempDate.getTime()) {
                ToastUtils.showShort("结束时间不能小于开始时间");
                return;
            }
            // Both bounds are committed together only here, so backing out of the end picker
            // leaves the previous window untouched.
            startTime = formatter.format(tempDate);
            endTime = formatter.format(date);
            //秒数置为00
            startTime = startTime.substring(0, startTime.length() - 2) + "00";
            endTime = endTime.substring(0, endTime.length() - 2) + "00";
            // A new window restarts paging from page 1 and refetches the counts.
            refreshData();
        })
                .setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒")
                .build();

        pickerStart.setTitleText("选择开始时间");
        pickerEnd.setTitleText("选择结束时间");

        // Opens the start picker preset to the current startTime. A tap while it is already
        // showing is ignored, so it is not shown twice.
        getView().findViewById(R.id.pickTimeBtn).setOnClickListener(v -> {
            if (pickerStart.isShowing()) {
                return;
            }
            if (!TextUtils.isEmpty(startTime)) {
                try {
                    Calendar calendar = Calendar.getInstance();
                    Date d = formatter.parse(startTime);
                    calendar.setTime(d);
                    pickerStart.setDate(calendar);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            pickerStart.show();
        });

        RadioGroup oneGroup = getView().findViewById(R.id.oneGroup);
        RadioGroup twoGroup = getView().findViewById(R.id.twoGroup);

        // Each status choice replaces alarmState and reloads from page 1. An id not listed leaves
        // the filter as it was but still reloads.
        oneGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            //全部、未处理、已处理
            switch (checkedId) {
                case R.id.allRB:
                    // The all option clears the filter to an empty string.
                    alarmState = "";
                    break;
                case R.id.wclRB:
                    alarmState = "未处理";
                    break;
                case R.id.yclRB:
                    alarmState = "已处理";
                    break;
            }
            refreshData();
        });
        // Maps each type button to the code sent as alarmType, then reloads from page 1 the same
        // way as the status group.
        twoGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            switch (checkedId) {
                case R.id.subAll:
                    alarmType = "";
                    break;
                case R.id.subSD:
                    alarmType = "SHT";
                    break;
                case R.id.subWD:
                    alarmType = "T";
                    break;
                case R.id.subDL:
                    alarmType = "B";
                    break;
                case R.id.subDD:
                    alarmType = "S";
                    break;
                case R.id.subTXZD:
                    alarmType = "Z";
                    break;
            }
            refreshData();
        });
        // Pull-down reloads from page 1. Pull-up requests the page at offset and appends it to
        // bjList.
        refreshLayout = getView().findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                //加载更多
                getAlertList();
            }

            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                //刷新
                refreshData();
            }
        });
        RecyclerView list = getView().findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setHasFixedSize(true);
        adapter = new RecordBJAdapter(getActivity(), R.layout.item_recorder_bj, bjList);
        list.setAdapter(adapter);
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // The position indexes bjList directly, since the adapter was built over it. Rows
                // already marked 已处理 open no dialog.
                RecordBJListInfo.ListBean bean = bjList.get(position);
                if ("已处理".equals(bean.alarmState)) {
                    return;
                }
                // The dialog is filled with the row's device name, number, threshold and value.
                AlertSubmitDialog.DataInfo dataInfo = new AlertSubmitDialog.DataInfo();
                dataInfo.devName = bean.devName;
                dataInfo.devNum = bean.devNum;
                dataInfo.threshold = bean.threshold;
                dataInfo.value = bean.value;
                AlertSubmitDialog dialog = new AlertSubmitDialog(getActivity(), dataInfo, 1) {
                    @Override
                    public void onSubmit(boolean isProcessed, String content) {
                        // The dialog's yes/no result maps to the same two state strings that the
                        // status filter sends.
                        String alter = isProcessed ? "已处理" : "未处理";
                        updateAlertStatus(alter, content, bean);
                    }
                };
                new XPopup.Builder(getActivity())
                        .asCustom(dialog)
                        .show();
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        // The alter callback opens the same dialog, but it returns early for rows in the 未处理
        // state, while the item click returns early for 已处理.
        adapter.setOnAlterClick(bean -> {
            if ("未处理".equals(bean.alarmState)) {
                return;
            }
            AlertSubmitDialog.DataInfo dataInfo = new AlertSubmitDialog.DataInfo();
            dataInfo.devName = bean.devName;
            dataInfo.devNum = bean.devNum;
            dataInfo.threshold = bean.threshold;
            dataInfo.value = bean.value;
            AlertSubmitDialog dialog = new AlertSubmitDialog(getActivity(), dataInfo, 1) {
                @Override
                public void onSubmit(boolean isProcessed, String content) {
                    String alter = isProcessed ? "已处理" : "未处理";
                    updateAlertStatus(alter, content, bean);
                }
            };
            new XPopup.Builder(getActivity())
                    .asCustom(dialog)
                    .show();
        });
        // The first load uses the window set above with the status and type filters still empty.
        loadData();
    }

    /**
     * Sends the new state, the handling note, the row's alarm type, the user's group code and the
     * row id, with a progress dialog shown until the reply or error arrives.
     */
    private void updateAlertStatus(String alter, String content, RecordBJListInfo.ListBean bean) {
        showProgressDialog();
        HttpHelper.getApi().updateDevAlarmData(content, alter, bean.alarmType, App.getUserInfo().groupCode, String.valueOf(bean.devalarmId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultObserver<BaseInfo<HashMap>>() {
                               @Override
                               public void onNext(BaseInfo<HashMap> hashMapBaseInfo) {
                                   try {
                                       // Code 1002 posts TokenExpireEvent. Because it is not 200,
                                       // it then also falls through to the error branch below.
                                       if (hashMapBaseInfo.code == 1002) {
                                           //登录状态过期
                                           LogUtils.e("----userTokenExpireAdvice----");
                                           EventBus.getDefault().post(new TokenExpireEvent());
                                       }
                                   } catch (Throwable e) {
                                       e.printStackTrace();
                                   }
                                   try {
                                       hideProgressDialog();
                                       if (hashMapBaseInfo.code == 200) {
                                           //更新数据
                                           int i = bjList.indexOf(bean);
                                           if (i != -1) {
                                               // The row is updated in place with the current time,
                                               // the note and the new state instead of reloading
                                               // the page.
                                               bean.alarmCtrlDatetime = simpleDateFormat.format(new Date());
                                               bean.alarmClqk = content;
                                               bean.alarmState = alter;
                                               adapter.notifyDataSetChanged();
                                           }
                                       } else {
                                           // Non-200 replies go through onError, so the progress
                                           // dialog is hidden and httpError reports the server
                                           // message.
                                           onError(new ApiException(hashMapBaseInfo.msg));
                                       }
                                   } catch (Throwable e) {
                                       e.printStackTrace();
                                   }
                               }

                               @Override
                               public void onError(Throwable e) {
                                   hideProgressDialog();
                                   httpError(e);
                               }

                               @Override
                               public void onComplete() {

                               }
                           }
                );
    }


    /**
     * Starts the count and list requests one after the other. They run independently and either
     * may finish first.
     */
    @Override
    protected void loadData() {
        //获取告警数量条数
        getAlertCount();
        getAlertList();
    }

    /**
     * Requests page offset with a page size of 10, using the current status, type and time
     * filters. bindToLifecycle ties the request to the fragment's lifecycle.
     */
    private void getAlertList() {
        showProgressDialog();
        HttpHelper.getApi().getDevInfoAlarmDataList(
                        alarmState,//状态
                        alarmType,//类型
                        "",
                        devNum,
                        imei,
                        App.getUserInfo().groupCode,
                        startTime,
                        endTime,
                        10,
                        offset)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultObserver<BaseInfo<RecordBJListInfo>>() {
                               @Override
                               public void onNext(BaseInfo<RecordBJListInfo> recordBJListInfoBaseInfo) {
                                   try {
                                       // Code 1002 posts TokenExpireEvent and then still reaches
                                       // the error branch below, like any other non-200 reply.
                                       if (recordBJListInfoBaseInfo.code == 1002) {
                                           //登录状态过期
                                           LogUtils.e("----userTokenExpireAdvice----");
                                           EventBus.getDefault().post(new TokenExpireEvent());
                                       }
                                   } catch (Throwable e) {
                                       e.printStackTrace();
                                   }
                                   try {
                                       hideProgressDialog();
                                       // Both spinners are finished, because this one request
                                       // serves pull-to-refresh as well as load-more.
                                       refreshLayout.finishRefresh();
                                       refreshLayout.finishLoadMore();
                                       if (recordBJListInfoBaseInfo.code == 200) {
                                           // Rows are appended, so a reload has to clear bjList
                                           // first, as refreshData does, or pages would repeat.
                                           bjList.addAll(recordBJListInfoBaseInfo.data.list);
                                           adapter.notifyDataSetChanged();
                                           // A short page ends paging. For example, with 25
                                           // matches, pages 1 and 2 return 10 each and move offset
                                           // to 3, then page 3 returns 5 and sets no more data. An
                                           // exact multiple of 10 needs one more empty fetch
                                           // before paging stops.
                                           if (recordBJListInfoBaseInfo.data.list.size() < 10) {
                                               //没有更多数据了
                                               refreshLayout.setNoMoreData(true);
                                           } else {
                                               offset++;
                                           }
                                       } else {
                                           onError(new ApiException(recordBJListInfoBaseInfo.msg));
                                       }
                                   } catch (Throwable e) {
                                       e.printStackTrace();
                                   }
                               }

                               @Override
                               public void onError(Throwable e) {
                                   // A failure stops both spinners but leaves offset unchanged, so
                                   // the next pull-up asks for the same page again.
                                   hideProgressDialog();
                                   refreshLayout.finishRefresh();
                                   refreshLayout.finishLoadMore();
                                   httpError(e);
                               }

                               @Override
                               public void onComplete() {

                               }
                           }
                );
    }

    /**
     * Requests totals for the device, the group and the time window only. The status and type
     * filters are not sent, so the counts do not change with the radio buttons.
     */
    private void getAlertCount() {
        HttpHelper.getApi().getDevInfoAlarmDataCount(
                        "",
                        devNum,
                        imei,
                        App.getUserInfo().groupCode,
                        startTime,
                        endTime
                )
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultObserver<BaseInfo<RecordBJCountInfo>>() {
                               @Override
                               public void onNext(BaseInfo<RecordBJCountInfo> recordBJCountInfoBaseInfo) {
                                   try {
                                       if (recordBJCountInfoBaseInfo.code == 1002) {
                                           //登录状态过期
                                           LogUtils.e("----userTokenExpireAdvice----");
                                           EventBus.getDefault().post(new TokenExpireEvent());
                                       }
                                   } catch (Throwable e) {
                                       e.printStackTrace();
                                   }
                                   try {
                                       if (recordBJCountInfoBaseInfo.code == 200) {
                                           // Writes totalCount, tcount and shtCount into the three
                                           // summary views. getView is read at reply time, so the
                                           // view must still exist then.
                                           TextView dayCountTv =  getView().findViewById(R.id.dayCountTv);
                                           TextView wdCountTv =  getView().findViewById(R.id.wdCountTv);
                                           TextView sdCountTv =  getView().findViewById(R.id.sdCountTv);
                                           dayCountTv.setText(String.valueOf(recordBJCountInfoBaseInfo.data.totalCount));
                                           wdCountTv.setText(String.valueOf(recordBJCountInfoBaseInfo.data.tcount));
                                           sdCountTv.setText(String.valueOf(recordBJCountInfoBaseInfo.data.shtCount));
                                       } else {
                                           onError(new ApiException(recordBJCountInfoBaseInfo.msg));
                                       }
                                   } catch (Throwable e) {
                                       e.printStackTrace();
                                   }
                               }

                               @Override
                               public void onError(Throwable e) {
                                   // Only httpError runs here, because this request never shows
                                   // the progress dialog.
                                   httpError(e);
                               }

                               @Override
                               public void onComplete() {

                               }
                           }
                );
    }

    /**
     * Clears the rows, puts offset back to 1 and turns load-more back on, since a short last page
     * may have turned it off, then loads again. Every filter or window change ends up here.
     */
    @Override
    protected void refreshData() {
        bjList.clear();
        adapter.notifyDataSetChanged();
        offset = 1;
        refreshLayout.setNoMoreData(false);
        loadData();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_recorder_bj;
    }
}
