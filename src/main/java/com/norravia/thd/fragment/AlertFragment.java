/*
 * Shows a pageable, filterable list of device alarms with summary counts, lets the user mark an
 * alarm processed or unprocessed, and suggests devices while a search term is typed. Filters held
 * in fields (time window, alarmState, alarmType, search text q) are read by getAlertList and
 * getAlertCount, and changing any filter calls refreshData, which empties bjList, resets offset to
 * 1 and fetches both again. Replies come back on the main thread to AlertListObserver,
 * AlertCountObserver, AlertStatusObserver and DevQueryObserver, which write straight into this
 * fragment's package-visible fields such as bjList, offset, adapter, strList and isQuery.
 */
package com.norravia.thd.fragment;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.App;
import com.norravia.thd.R;
import com.norravia.thd.adapter.RecordBJAdapter;
import com.norravia.thd.dialog.AlertSubmitDialog;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.RecordBJListInfo;
import com.lxj.xpopup.XPopup;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlertFragment extends BaseFragment {

    private String devNum = "";
    private String imei = "";

    RefreshLayout refreshLayout;
    AppCompatAutoCompleteTextView searchEdit;
    RecordBJAdapter adapter;

    /**
     * Backing list shared with RecordBJAdapter; the observers append to it or change its beans in
     * place and then call notifyDataSetChanged.
     */
    List<RecordBJListInfo.ListBean> bjList = new ArrayList<>();

    /**
     * One formatter serves the request times and AlertStatusObserver's processed timestamp;
     * SimpleDateFormat is not thread-safe, and each use here runs on the main thread.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private String alarmState = "";
    private String alarmType = "";

    /**
     * q is the search text sent to the list request; offset is the 1-based page number, advanced
     * by AlertListObserver after each full page of 10.
     */
    String q = "";
    int offset = 1;

    private String devName = "";

    private String startTime = "";
    private String endTime = "";

    /**
     * Suggestion strings of the form devNum[/imei][/devName], filled by DevQueryObserver; a
     * dropdown position indexes straight into this list.
     */
    List<String> strList = new ArrayList<>();

    private final static int REQ_SEARCH = 0x2222;
    /**
     * True while a device suggestion request is pending so typing does not start another;
     * DevQueryObserver clears it in onNext on code 200 and in onError.
     */
    boolean isQuery = false;

    @Override
    public int getLayoutRes() {
        return R.layout.alert_fragment;
    }

    private TimePickerView pickerStart, pickerEnd;

    /**
     * Start time chosen in pickerStart, held until pickerEnd is confirmed so both ends can be
     * checked together.
     */
    private Date tempDate;

    @Override
    public void initView() {
        // Default window is the last 24 hours: 24 * 60 * 60 * 1000 = 86,400,000 ms before now.
        Date date = new Date();
        Date startDate = new Date(date.getTime() - 24 * 60 * 60 * 1000);

        startTime = simpleDateFormat.format(startDate);
        endTime = simpleDateFormat.format(date);

        // Replaces the two seconds digits with "00", so a time ending "12:34:56" is sent as
        // "12:34:00".
        startTime = startTime.substring(0, startTime.length() - 2) + "00";
        endTime = endTime.substring(0, endTime.length() - 2) + "00";

        // Choosing a start time queries nothing; it only opens pickerEnd, and only a valid end
        // choice changes startTime and endTime and refreshes.
        pickerStart = new TimePickerBuilder(getActivity(), (pickedDate, v) -> {

            if (pickedDate.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }
            tempDate = pickedDate;
            pickerEnd.show();
        }).setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分","秒")
                .build();

        pickerEnd = new TimePickerBuilder(getActivity(), (pickedDate, v) -> {
            if (pickedDate.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }
            // tempDate is always set here, because pickerEnd is shown only from pickerStart's
            // callback after it assigns tempDate.
            if (pickedDate.getTime() <= tempDate.getTime()){
                ToastUtils.showShort("结束时间不能小于开始时间");
                return;
            }
            // Ends exactly 86,400,000 ms apart are still accepted because the test is strictly
            // greater than one day.
            if (pickedDate.getTime() - tempDate.getTime() > 24 * 60 * 60 * 1000){
                ToastUtils.showShort("开始时间和结束时间间隔不能大于1天");
                return;
            }
            startTime = simpleDateFormat.format(tempDate);
            endTime = simpleDateFormat.format(pickedDate);

            startTime = startTime.substring(0, startTime.length() - 2) + "00";
            endTime = endTime.substring(0, endTime.length() - 2) + "00";
            refreshData();
        }).setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分","秒")
                .build();

        pickerStart.setTitleText("选择开始时间");
        pickerEnd.setTitleText("选择结束时间");

        getView().findViewById(R.id.pickTimeBtn).setOnClickListener(v -> {
            // Stops repeated taps from opening a second start picker over the first.
            if (pickerStart.isShowing()) return;
            pickerStart.show();
        });

        RadioGroup oneGroup = getView().findViewById(R.id.oneGroup);
        RadioGroup twoGroup = getView().findViewById(R.id.twoGroup);
        // Each radio change refetches from page 1; alarmState "" is sent as an empty string,
        // meaning no state filter.
        oneGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.allRB:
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
        // The type codes are passed to the list request as they stand; the count request does not
        // take alarmType, so the totals ignore this filter.
        twoGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.subAll:
                    alarmType = "";
                    break;
                case R.id.subDL:
                    alarmType = "B";
                    break;
                case R.id.subDD:
                    alarmType = "S";
                    break;
                case R.id.subWD:
                    alarmType = "T";
                    break;
                case R.id.subSD:
                    alarmType = "SHT";
                    break;
                case R.id.subTXZD:
                    alarmType = "Z";
                    break;
            }
            refreshData();
        });

        refreshLayout = getView().findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Load-more requests the page at the current offset without clearing bjList, so
                // new rows are appended.
                getAlertList();
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                refreshData();
            }
        });
        searchEdit = getView().findViewById(R.id.searchBtn);
        RecyclerView recyclerView = getView().findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        adapter = new RecordBJAdapter(getActivity(), R.layout.item_recorder_bj, bjList);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // position indexes bjList directly because the adapter was built on this same
                // list.
                RecordBJListInfo.ListBean bean = bjList.get(position);
                // A row tap opens the dialog only for alarms not yet "已处理"; the alter button below
                // covers rows in the other states.
                if ("已处理".equals(bean.alarmState)) return;
                AlertSubmitDialog.DataInfo dataX = new AlertSubmitDialog.DataInfo();
                dataX.devName = bean.devName;
                dataX.devNum = bean.devNum;
                dataX.threshold = bean.threshold;
                dataX.value = bean.value;
                AlertSubmitDialog dialog = new AlertSubmitDialog(getActivity(), dataX, 1) {
                    @Override
                    public void onSubmit(boolean isProcessed, String content) {
                        updateAlertStatus(isProcessed ? "已处理" : "未处理", content, bean);
                    }
                };
                new XPopup.Builder(getActivity())
                        .asCustom(dialog).show();
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        // The alter button returns for "未处理" rows, so it opens the same dialog for any other state
        // and lets an already handled alarm be edited again.
        adapter.setOnAlterClick(bean -> {
            if ("未处理".equals(bean.alarmState)) return;
            AlertSubmitDialog.DataInfo dataX = new AlertSubmitDialog.DataInfo();
            dataX.devName = bean.devName;
            dataX.devNum = bean.devNum;
            dataX.threshold = bean.threshold;
            dataX.value = bean.value;
            AlertSubmitDialog dialog = new AlertSubmitDialog(getActivity(), dataX, 1) {
                @Override
                public void onSubmit(boolean isProcessed, String content) {
                    updateAlertStatus(isProcessed ? "已处理" : "未处理", content, bean);
                }
            };
            new XPopup.Builder(getActivity())
                    .asCustom(dialog).show();
        });
        // Unlike refreshData, loadData neither clears bjList nor resets offset; here the list is
        // still empty and offset is 1.
        loadData();

        searchEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH){
                // Search is committed only on the keyboard search action; returning false leaves
                // the event to the default handling.
                q = searchEdit.getText().toString().trim();
                refreshData();
                KeyboardUtils.hideSoftInput(searchEdit);
            }
            return false;
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString().trim();
                if (!TextUtils.isEmpty(str)){
                    // Suggestions are fetched only for 5 or more characters after trimming and
                    // only when none is pending: "1011" does nothing, "10110" queries, and text
                    // typed during a request is not queried.
                    if (str.length() < 5)return;
                    if (isQuery)return;
                    getQueryDevList(str);
                }
            }
        });
        searchEdit.setOnItemClickListener((parent, view, position, id) -> {
            try {
                String str = strList.get(position);
                String[] arr = str.split("/");
                // Only the text before the first "/", the devNum, goes into the box; that text
                // change can start a new suggestion query, but the alarm search runs only on the
                // search action.
                searchEdit.setText(arr[0]);
                searchEdit.setSelection(arr[0].length());
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
        // Preloads suggestions for a fixed prefix so the dropdown has entries before the user
        // types.
        getQueryDevList("10110");
    }


    private void updateAlertStatus(String status, String content, RecordBJListInfo.ListBean bean) {
        // The progress dialog is hidden by AlertStatusObserver on reply or error; this request,
        // unlike the others, is not bound to the fragment lifecycle.
        showProgressDialog();
        // devalarmId is sent as text, and groupCode comes from the logged-in user held by App.
        HttpHelper.getApi().updateDevAlarmData(content, status, bean.alarmType, App.getUserInfo().groupCode, String.valueOf(bean.devalarmId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AlertStatusObserver(AlertFragment.this, bean, content, status));
    }

    @Override
    protected void loadData() {
        getAlertCount();
        getAlertList();
    }

    private void getAlertList() {
        showProgressDialog();
        // Page size 10 must match AlertListObserver's "< 10" end-of-data test; the two empty
        // strings are sent as blank filters.
        HttpHelper.getApi().getDevAlarmDataList(alarmState, alarmType, "", "", q, App.getUserInfo().groupCode,startTime, endTime, 10, offset)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AlertListObserver(AlertFragment.this));
    }

    private void getAlertCount() {
        // Counts use the same time window as the list but not alarmState, alarmType or q.
        HttpHelper.getApi().getDevInfoAlarmDataCount("", devNum, imei, App.getUserInfo().groupCode, startTime, endTime)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AlertCountObserver(AlertFragment.this));
    }

    @Override
    protected void refreshData() {
        // Clearing and notifying before the request removes stale rows while page 1 loads;
        // setNoMoreData(false) turns load-more back on after an earlier short page switched it
        // off.
        bjList.clear();
        adapter.notifyDataSetChanged();
        offset = 1;
        refreshLayout.setNoMoreData(false);
        getAlertCount();
        getAlertList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to REQ_SEARCH changes q, taking the "text" extra as the new
        // search term.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQ_SEARCH:
                    q = data.getStringExtra("text");
                    refreshData();
                    break;
            }
        }
    }

    private void getQueryDevList(String strNum) {
        // Set before subscribing so the text watcher skips further queries until DevQueryObserver
        // resets it.
        isQuery = true;
        HttpHelper.getApi().getDevList(App.getUserInfo().groupCode, strNum)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DevQueryObserver(AlertFragment.this));
    }
}
