/*
 * Shows a paged list of alarm records for one freeze cabinet, filtered by time range, handling
 * state and alarm type, and lets the user change an alarm's handling state. initView reads the
 * cabinet id from the "page" argument and sets a default range of the last 24 hours. It then wires
 * the two time pickers, the two radio groups, pull-to-refresh and the list, and calls loadData.
 * Every filter change goes through refreshData, which clears the shared bjList and resets offset
 * before loadData fetches page 1, and AlertListObserver appends each page. A row action opens
 * AlertSubmitDialog, whose submit calls updateAlertStatus, and on success AlertStatusObserver
 * edits that row in place.
 */
package com.norravia.thd.fragment.freeze;

import android.view.View;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.App;
import com.norravia.thd.R;
import com.norravia.thd.activity.FreezeCabinetListActivity;
import com.norravia.thd.adapter.FreezeCabinetBJAdapter;
import com.norravia.thd.aop.UserTokenExpireAop;
import com.norravia.thd.dialog.AlertSubmitDialog;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.fragment.BaseFragment;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.FreezeCabinetBJInfo;
import com.lxj.xpopup.XPopup;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.greenrobot.eventbus.EventBus;

/**
 * 报警记录
 */
public class FreezeCabinetBJFragment extends BaseFragment {
    /**
     * Page number sent as offset. It starts at 1, is reset by refreshData, and is advanced in
     * AlertListObserver only after a full page of 10 rows.
     */
    int offset = 1;
    /**
     * Shared by the default range, both pickers and AlertStatusObserver. SimpleDateFormat is not
     * thread-safe, and each use here runs on the main thread.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Range bounds sent to getCabinetInfoAlarm in yyyy-MM-dd HH:mm:ss form with the seconds forced
     * to 00. They are set in initView and replaced only when the end picker accepts a new range.
     */
    private String startTime = "";
    private String endTime = "";

    /**
     * Changed only by oneGroup's listener, which then reloads from page 1.
     */
    private String alarmState = "";  //报警状态：“未处理”、“已处理”，全部（空字符串）
    /**
     * Changed only by twoGroup's listener; the codes are sent to the server as they stand.
     */
    private String alarmType = "";   //报警类型：S、B、SHT、T、Z，全部（空字符串）

    /**
     * Cabinet id taken from the "page" argument and sent as the first parameter of every list
     * request.
     */
    private int id;

    FreezeCabinetBJAdapter adapter;
    /**
     * Backing list handed to the adapter in initView. The observers append to it and edit it, and
     * refreshData clears it, so it must never be reassigned.
     */
    List<FreezeCabinetBJInfo.ListBean> bjList = new ArrayList<>();
    /**
     * Subscription of the latest list request, captured in doOnSubscribe so that refreshData can
     * cancel it.
     */
    private Disposable loading;
    RefreshLayout refreshLayout;

    private TimePickerView pickerStart;
    private TimePickerView pickerEnd;

    /**
     * Start time chosen in pickerStart, held until pickerEnd confirms. The range is only committed
     * once both ends pass their checks.
     */
    private Date tempDate;

    @SuppressWarnings("ConstantConditions")
    @Override
    public void initView() {

        // If the "page" key is missing, page is null and reading its id throws.
        FreezeCabinetListActivity.PageData page = (FreezeCabinetListActivity.PageData) getArguments().getSerializable("page");
        id = page.id;

        /*= = = = = = = = = = = = 选择时间 = = = = = = = = = = = = */
        Date endDate = new Date();
        // Default start is 24 hours before now: 1000*60*60*24 = 86,400,000 ms, which fits in an
        // int.
        Date startDate = new Date(endDate.getTime() - 1000 * 60 * 60 * 24);
        this.startTime = simpleDateFormat.format(startDate);
        this.endTime = simpleDateFormat.format(endDate);

        // Drops the two seconds digits and writes 00, so a time ending in :37 is sent ending in
        // :00. This matches the pickers, whose seconds column is turned off in setType.
        this.startTime = this.startTime.substring(0, this.startTime.length() - 2) + "00";
        this.endTime = this.endTime.substring(0, this.endTime.length() - 2) + "00";

        // A future start is rejected with a toast and nothing changes. Otherwise the date is
        // parked in tempDate and the end picker opens, so a range is always picked start first.
        pickerStart = new TimePickerBuilder(getActivity(), (date, v) -> {
            if (date.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }
            tempDate = date;
            pickerEnd.show();
        }).setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒")
                .build();
        // Only this callback commits a range, after both checks pass; it then zeroes the seconds
        // and reloads from page 1.
        pickerEnd = new TimePickerBuilder(getActivity(), (date, v) -> {
            if (date.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }
            // An end equal to the start is rejected as well, because the check is <=. tempDate is
            // already set, since only the start callback ever shows this picker.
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
        // The isShowing guard keeps repeated taps from opening a second start picker on top of the
        // first.
        getView().findViewById(R.id.pickTimeBtn).setOnClickListener(v -> {
            if (pickerStart.isShowing()) return;
            pickerStart.show();
        });
        /*= = = = = = = = = = = = 选择时间 = = = = = = = = = = = = */


        RadioGroup oneGroup = getView().findViewById(R.id.oneGroup);
        RadioGroup twoGroup = getView().findViewById(R.id.twoGroup);

        // Each check change sets alarmState and reloads from page 1. An id not covered by the
        // switch leaves the state unchanged but still reloads.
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
        // Maps each button to the alarm type code sent to the server, then reloads from page 1.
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

        refreshLayout = getView().findViewById(R.id.refreshLayout);
        // Pull-down restarts from page 1. Pull-up fetches the page at the current offset, which
        // AlertListObserver advanced after the last full page.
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
        RecyclerView list = getView().findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setHasFixedSize(true);
        // The adapter is built on bjList itself, so rows change only when the list is edited and
        // notifyDataSetChanged is called.
        list.setAdapter(adapter = new FreezeCabinetBJAdapter(getActivity(), R.layout.item_recorder_bj, bjList));
        // position indexes bjList directly, because the adapter shows that list. A tap on a row
        // already marked 已处理 does nothing.
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                final FreezeCabinetBJInfo.ListBean listBean = bjList.get(position);
                if ("已处理".equals(listBean.alarmState)) {
                    return;
                }
                AlertSubmitDialog.DataInfo dataInfo = new AlertSubmitDialog.DataInfo();
                dataInfo.devName = listBean.devName;
                dataInfo.devNum = listBean.devNum;
                dataInfo.threshold = listBean.threshold;
                dataInfo.value = listBean.value;

                // Submitting sends 已处理 or 未处理, depending on the dialog's choice, together with the
                // remark for this row.
                AlertSubmitDialog submitDialog = new AlertSubmitDialog(getActivity(), dataInfo, 1) {
                    @Override
                    public void onSubmit(boolean isProcessed, String remark) {
                        String state = isProcessed ? "已处理" : "未处理";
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

        // The alter action applies the opposite check to the row tap. It skips rows still marked
        // 未处理, so it opens the dialog only for rows marked 已处理.
        adapter.setOnAlterClick(listBean -> {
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
                public void onSubmit(boolean isProcessed, String remark) {
                    String state = isProcessed ? "已处理" : "未处理";
                    updateAlertStatus(state, remark, listBean);
                }
            };
            new XPopup.Builder(getActivity()).asCustom(submitDialog).show();
        });

        // First load uses the default 24-hour range with no state or type filter.
        loadData();
    }

    /**
     * Sends the remark, new state, the row's alarm type, the group code and the row's devalarmId
     * as a string. The row object goes to the observer so that it can be edited after success.
     */
    private void updateAlertStatus(String state, String remark, final FreezeCabinetBJInfo.ListBean listBean) {
        // Hidden again in AlertStatusObserver, both on success and in onError.
        showProgressDialog();
        HttpHelper.getApi().updateDevAlarmData(remark, state, listBean.alarmType, App.getUserInfo().groupCode, String.valueOf(listBean.devalarmId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AlertStatusObserver(this, listBean, remark, state));
    }

    /**
     * Requests the page at offset with the current filters. The reply is handled by
     * AlertListObserver on the main thread, and the stream is first passed through
     * bindToLifecycle.
     */
    @Override
    protected void loadData() {
        // Page size 10 must match the size check in AlertListObserver, which uses it to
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
                .subscribe(new AlertListObserver(this));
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
        // Turns load-more back on, since AlertListObserver switches it off after a short page.
        refreshLayout.setNoMoreData(false);

        loadData();
    }


    @Override
    public int getLayoutRes() {
        return R.layout.fragment_freeze_cabinet_bj;
    }

    /**
     * Handles the reply to one status update. It holds the fragment, the row being edited, the
     * remark (text) and the new state (status).
     */
    static class AlertStatusObserver extends DefaultObserver<BaseInfo<HashMap>> {
        final FreezeCabinetBJFragment fragment;
        final FreezeCabinetBJInfo.ListBean bean;
        final String text;
        final String status;

        AlertStatusObserver(FreezeCabinetBJFragment fragment, FreezeCabinetBJInfo.ListBean bean, String text, String status) {
            this.fragment = fragment;
            this.bean = bean;
            this.text = text;
            this.status = status;
        }

        /**
         * On code 200 the row is first looked up in bjList, because a refresh may have cleared the
         * list in the meantime. Only if it is still there are its handled time (now), remark and
         * state set and the list redrawn. Any other code becomes an ApiException passed to
         * onError, which hides the progress dialog again.
         */
        private static final void onNextBody(AlertStatusObserver that, BaseInfo<HashMap> hashMapBaseInfo, JoinPoint joinPoint) {
            that.fragment.hideProgressDialog();
            if (hashMapBaseInfo.code == 200) {
                int index = that.fragment.bjList.indexOf(that.bean);
                if (index != -1) {
                    that.bean.alarmCtrlDatetime = that.fragment.simpleDateFormat.format(new Date());
                    that.bean.alarmClqk = that.text;
                    that.bean.alarmState = that.status;
                    that.fragment.adapter.notifyDataSetChanged();
                }
            } else {
                that.onError(new ApiException(hashMapBaseInfo.msg));
            }
        }


        /**
         * Static description of onNext, built once when the class loads and reused for the join
         * point of every call.
         */
        private static JoinPoint.StaticPart joinPoint;

        static {
            initJoinPoints();
        }

        private static void initJoinPoints() {
            Factory factory = new Factory("FreezeCabinetBJFragment.java", AlertStatusObserver.class);
            joinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onNext", "com.norravia.thd.fragment.freeze.FreezeCabinetBJFragment$AlertStatusObserver", "com.norravia.thd.http.info.BaseInfo", "hashMapBaseInfo", "", "void"), 244);
        }

        /**
         * Wraps each reply in a join point and hands it to onNextAdvice, which runs the
         * UserTokenExpireAop check and then onNextBody.
         */
        @Override
        public void onNext(BaseInfo<HashMap> hashMapBaseInfo) {
            JoinPoint joinPoint = Factory.makeJP(AlertStatusObserver.joinPoint, this, this, hashMapBaseInfo);
            onNextAdvice(this, hashMapBaseInfo, joinPoint, UserTokenExpireAop.aspectOf(), (ProceedingJoinPoint) joinPoint);
        }


        // Token-expiry check woven around onNext: code 1002 posts a TokenExpireEvent before the body runs
        private static final Object onNextAdvice(AlertStatusObserver that, BaseInfo<HashMap> hashMapBaseInfo, JoinPoint joinPoint, UserTokenExpireAop aspectOf, ProceedingJoinPoint joinPoint2) {
            // The check reads the reply back from the join point's arguments. Any exception thrown
            // in it is printed and swallowed, so the body still runs.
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
            // A 1002 reply posts TokenExpireEvent above and still comes here. Since 1002 is not
            // 200, the body also sends it to onError. Exceptions from the body are printed and not
            // passed on, so they never reach onError.
            try {
                onNextBody(that, hashMapBaseInfo, joinPoint2);
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
            return null;
        }

        /**
         * Runs for transport failures and for non-200 replies forwarded by onNextBody. It hides
         * the dialog shown by updateAlertStatus and passes the error to the fragment's httpError.
         */
        @Override
        public void onError(Throwable e) {
            fragment.hideProgressDialog();
            fragment.httpError(e);
        }

        /**
         * Nothing happens on completion; all the work is done in onNext and onError.
         */
        @Override
        public void onComplete() {

        }
    }

    /**
     * Handles one page of the alarm list: it appends rows to the fragment's bjList and advances
     * the paging state.
     */
    static class AlertListObserver extends DefaultObserver<BaseInfo<FreezeCabinetBJInfo>> {
        final FreezeCabinetBJFragment fragment;

        AlertListObserver(FreezeCabinetBJFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Both the refresh and load-more spinners are stopped, whichever gesture started the
         * request, so neither stays running.
         */
        private static final void onNextBody(AlertListObserver that, BaseInfo<FreezeCabinetBJInfo> carBJInfoBaseInfo, JoinPoint joinPoint) {
            that.fragment.refreshLayout.finishRefresh();
            that.fragment.refreshLayout.finishLoadMore();
            if (carBJInfoBaseInfo.code == 200) {
                that.fragment.bjList.addAll(carBJInfoBaseInfo.data.list);
                that.fragment.adapter.notifyDataSetChanged();

                // With 7 rows, load-more is turned off and offset stays as it is. With exactly 10
                // rows, offset goes from 1 to 2. If that was the last page, the next pull returns
                // 0 rows, and only then does load-more switch off.
                if (carBJInfoBaseInfo.data.list.size() < 10) {
                    that.fragment.refreshLayout.setNoMoreData(true);
                } else
                    that.fragment.offset++;
            } else {
                that.onError(new ApiException(carBJInfoBaseInfo.msg));
            }
        }


        private static JoinPoint.StaticPart joinPoint;

        static {
            initJoinPoints();
        }

        private static void initJoinPoints() {
            Factory factory = new Factory("FreezeCabinetBJFragment.java", AlertListObserver.class);
            joinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onNext", "com.norravia.thd.fragment.freeze.FreezeCabinetBJFragment$AlertListObserver", "com.norravia.thd.http.info.BaseInfo", "carBJInfoBaseInfo", "", "void"), 280);
        }

        /**
         * Same wrapping as in AlertStatusObserver: it builds the join point and runs the token
         * check before onNextBody.
         */
        @Override
        public void onNext(BaseInfo<FreezeCabinetBJInfo> carBJInfoBaseInfo) {
            JoinPoint joinPoint = Factory.makeJP(AlertListObserver.joinPoint, this, this, carBJInfoBaseInfo);
            onNextAdvice(this, carBJInfoBaseInfo, joinPoint, UserTokenExpireAop.aspectOf(), (ProceedingJoinPoint) joinPoint);
        }


        // Token-expiry check woven around onNext: code 1002 posts a TokenExpireEvent before the body runs
        private static final Object onNextAdvice(AlertListObserver that, BaseInfo<FreezeCabinetBJInfo> carBJInfoBaseInfo, JoinPoint joinPoint, UserTokenExpireAop aspectOf, ProceedingJoinPoint joinPoint2) {
            // As in AlertStatusObserver, code 1002 posts TokenExpireEvent. The body then sends the
            // same reply to onError, because its code is not 200.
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
                onNextBody(that, carBJInfoBaseInfo, joinPoint2);
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
            return null;
        }

        /**
         * Stops both spinners so the layout does not stay stuck after a failure. offset is left
         * alone, so the next load-more asks for the same page again.
         */
        @Override
        public void onError(Throwable e) {
            fragment.refreshLayout.finishRefresh();
            fragment.refreshLayout.finishLoadMore();
            fragment.httpError(e);
        }

        @Override
        public void onComplete() {

        }
    }
}
