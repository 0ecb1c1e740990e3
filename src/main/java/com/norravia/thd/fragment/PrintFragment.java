/*
 * A screen where the user picks a device number and a time range, then opens a print preview for
 * them. Typing five or more characters into devNumEdit starts a device search, and DevListObserver
 * fills strList and the drop-down from its reply. The isQuery flag allows only one search at a
 * time. Two chained time pickers set startTime and endTime to whole minutes. The search button or
 * the keyboard's search action passes devNum and the range to PrintPreviewActivity. Device numbers
 * can also arrive from the scanner or from EventBus. When queryParamData is set, a back button
 * leads to the device detail screen.
 */
package com.norravia.thd.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.App;
import com.norravia.thd.R;
import com.norravia.thd.activity.PrintConfigActivity;
import com.norravia.thd.activity.PrintPreviewActivity;
import com.norravia.thd.activity.QrCodeScanActivity;
import com.norravia.thd.activity.RecorderDescActivity;
import com.norravia.thd.bean.PrintConfigModel;
import com.norravia.thd.event.SendDevNumberPrintEvent;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.util.PrintConfigUtil;
import com.norravia.thd.util.ShapeUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 打印Fragment
 */
public class PrintFragment extends BaseFragment {

    /**
     * Checked in onActivityResult to recognise the scanner's reply.
     */
    private static final int REQ_SCAN_CODE = 0x111;

    public static final String DATA_KEY = "PrintFragment-DATA";

    //设备编码
    AppCompatAutoCompleteTextView devNumEdit;

    private EditText startTimeEdit,endTimeEdit;

    private TextView printStatusTv;

    private TimePickerView pickerStart , pickerEnd;

    /**
     * 配置
     */
    private PrintConfigModel config;

    /**
     * Shared with DevListObserver, which clears and refills it. The item click listener reads it
     * by position, so its order must match the adapter built from it.
     */
    List<String> strList = new ArrayList<>();
    /**
     * The start picked in pickerStart, held until pickerEnd confirms the range. It is null until
     * the first start pick.
     */
    private Date tempDate;
    /**
     * Set only by the search button or the keyboard search action, so typing alone does not change
     * what is sent to the preview.
     */
    private String devNum;

    private ImageView backIv;

    private RecorderDescActivity.QueryParamData queryParamData;

    @Override
    public int getLayoutRes() {
        return R.layout.print_fragment;
    }

    /**
     * True while a device search is running. getQueryDevList sets it, and DevListObserver clears
     * it on every reply or error.
     */
    boolean isQuery = false;

    /**
     * Always in the form yyyy-MM-dd HH:mm:ss, with the seconds forced to 00 wherever they are set.
     */
    private String startTime="",endTime = "";

    @Override
    public void initView() {
        // Paired with the unregister in onDestroyView, so onDevNumSend receives events only
        // between the two.
        EventBus.getDefault().register(this);
        devNumEdit = getView().findViewById(R.id.devNumEdit);
        startTimeEdit = getView().findViewById(R.id.startTimeEdit);
        endTimeEdit = getView().findViewById(R.id.endTimeEdit);
        printStatusTv = getView().findViewById(R.id.printStatusTv);
        backIv = getView().findViewById(R.id.backIv);
        backIv.setOnClickListener(view -> backDeviceDetail());
        float cor = getResources().getDimension(R.dimen.x16);
        GradientDrawable drawable = ShapeUtil.getBackgroundDrawable(Color.parseColor("#FFFFEED0"), Color.parseColor("#FFFFEED0"), 0, cor);
        printStatusTv.setBackground(drawable);

        // A blank or whitespace-only entry is refused before devNum is stored, so an empty number
        // never reaches the preview.
        getView().findViewById(R.id.searchBtn).setOnClickListener(view ->{
            String inputStr = devNumEdit.getText().toString().trim();
            if (TextUtils.isEmpty(inputStr)){
                ToastUtils.showShort("监控仪编号不能为空！");
                return;
            }
            devNum = inputStr;
            refreshData();
        });
        Date startDate = new Date(); // 当前时间
        Date endDate = new Date(); // 当前时间
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        String st = dayFormat.format(startDate);
        // The default range runs from today's midnight up to the current minute. The last two
        // characters, the seconds, are replaced with 00, so 14:05:37 becomes 14:05:00.
        startTime = st + " 00:00:00";
        endTime = timeFormat.format(endDate);
        endTime = endTime.substring(0, endTime.length()-2) + "00";
        // A start pick does not change the range by itself. It is kept in tempDate and the end
        // picker opens at once, so both ends are confirmed together. Both pickers show year to
        // minute and hide seconds.
        pickerStart = new TimePickerBuilder(getActivity(), (date, v) -> {
            if (date.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }

            tempDate = date;
            pickerEnd.show();
        }).setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒").build();

        pickerEnd =new TimePickerBuilder(getActivity(), (date, v) -> {

            if (date.getTime() > new Date().getTime()) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }

            if (tempDate == null){
                ToastUtils.showShort("请先选择开始时间");
                return;
            }
            // The end must be strictly later than the start, so an equal time is refused as well.
            if (date.getTime() <= tempDate.getTime()) {
                ToastUtils.showShort("结束时间不能小于开始时间");
                return;
            }

            startTime = timeFormat.format(tempDate) ;
            endTime = timeFormat.format(date);
            // The seconds are zeroed again so picked times match the default form; 09:30 is stored
            // as 09:30:00.
            startTime = startTime.substring(0,startTime.length()-2) + "00";
            endTime = endTime.substring(0, endTime.length()-2) + "00";
            startTimeEdit.setText(startTime);
            endTimeEdit.setText(endTime);

        }).setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒").build();

        pickerStart.setTitleText("选择开始时间");
        pickerEnd.setTitleText("选择结束时间");
        // Seeds both pickers with the default range, so they first open on midnight and on the
        // current minute.
        Date startD =TimeUtils.string2Date(startTime);
        Calendar start = Calendar.getInstance();
        start.setTime(startD);

        Date endD =TimeUtils.string2Date(endTime);
        Calendar end = Calendar.getInstance();
        end.setTime(endD);
        pickerStart.setDate(start);
        pickerEnd.setDate(end);

        // Keeps a second dialog from opening when the icon is tapped while the picker is showing.
        getView().findViewById(R.id.startTimeSM).setOnClickListener(view -> {
            if (pickerStart.isShowing()){
               return;
            }
            pickerStart.show();
            KeyboardUtils.hideSoftInput(getActivity());
        });

        getView().findViewById(R.id.endTimeSM).setOnClickListener(view -> {
            if (pickerEnd.isShowing()){
               return;
            }
            pickerEnd.show();
            KeyboardUtils.hideSoftInput(getActivity());
        });
        startTimeEdit.setText(startTime);
        endTimeEdit.setText(endTime);

        getView().findViewById(R.id.topMenu).setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), PrintConfigActivity.class);
            startActivity(intent);
        });

        //扫一扫
        getView().findViewById(R.id.devNumSM).setOnClickListener(view -> {
            //扫描设备
            Intent intent = new Intent(getActivity(), QrCodeScanActivity.class);
            // The scanned code comes back in onActivityResult under REQ_SCAN_CODE.
            startActivityForResult(intent,REQ_SCAN_CODE);
        });


        // Only the search action is consumed. Returning false for other actions lets the field
        // handle them as usual.
        devNumEdit.setOnEditorActionListener((view, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String inputStr = devNumEdit.getText().toString().trim();
                if (TextUtils.isEmpty(inputStr)){
                    ToastUtils.showShort("监控仪编号不能为空！");
                    return true;
                }
                devNum = inputStr;

                KeyboardUtils.hideSoftInput(devNumEdit);
                refreshData();
                return true;
            }
            return false;
        });
        devNumEdit.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {


        }
        @Override
        public void afterTextChanged(Editable s) {
            String content = s.toString().trim();
            // A search starts only when the trimmed text has five or more characters and no search
            // is running. Text typed during a search is not queued, so the suggestions can come
            // from an earlier prefix.
            if (!TextUtils.isEmpty(content) && content.length() >= 5){
                if (isQuery){
                    return;
                }
                getQueryDevList(content);
            }

        }
    });
        // Puts back only the text before the first slash, the device number, and moves the cursor
        // to its end. Setting the text fires the watcher above, which may start a search for that
        // number.
        devNumEdit.setOnItemClickListener((parent, view, position, id) -> {
            try {
                String str = strList.get(position).split("/")[0];
                devNumEdit.setText(str);
                devNumEdit.setSelection(str.length());
            }catch (Exception e){
                e.printStackTrace();
            }
        });
    }

    //返回到设备详情界面
    public void backDeviceDetail(){
        //返回到设备详情界面
        if (queryParamData == null) return;
        // Location permission is needed before the detail screen opens. If it is denied, only a
        // toast is shown and queryParamData is kept, so the back button stays visible.
        PermissionUtils.permission("android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION").callback(new PermissionUtils.SimpleCallback() {
            @Override
            public void onGranted() {
                Intent intent = new Intent(getActivity(), RecorderDescActivity.class);
                intent.putExtra("devNum",queryParamData.devNum);
                intent.putExtra("imei",queryParamData.imei);
                intent.putExtra("name",queryParamData.name);
                intent.putExtra("time",queryParamData.time);
                intent.putExtra("form_print",true);
                startActivity(intent);
                // Clearing the data also hides backIv, until setQueryParamData supplies new data.
                setQueryParamData(null);
            }

            @Override
            public void onDenied() {
                ToastUtils.showShort("无法获取位置权限，请开启权限使用");
            }
        }).request();
    }


    private void getQueryDevList(String content) {
        // Set before the request goes out, so the text watcher ignores further typing until
        // DevListObserver clears the flag.
        isQuery = true;
        // The search is limited to the logged-in user's groupCode and uses the typed text as the
        // query.
        HttpHelper.getApi().getDevList(App.getUserInfo().groupCode,content)
                .compose(bindToLifecycle())
               .subscribeOn(Schedulers.io())
               .observeOn(AndroidSchedulers.mainThread())
               .subscribe(new DevListObserver(
                       PrintFragment.this
               ));

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Setting the scanned code fires the text watcher too, so a code of five or more
        // characters starts a suggestion search.
        if (resultCode == Activity.RESULT_OK && requestCode == REQ_SCAN_CODE){
            String code = data.getStringExtra("code");
            devNumEdit.setText(code);
        }
    }


    @Override
    protected void loadData() {
        // Needs config, which onResume loads, and devNum. PrintResultObserver hides this dialog
        // again on every outcome.
        showProgressDialog();
        HttpHelper.getApi().printTemp(devNum,
                startTime,endTime,
                config.printJG,
                config.dataSortAscending)
               .subscribeOn(Schedulers.io())
               .observeOn(AndroidSchedulers.mainThread())
               .subscribe(new PrintResultObserver(PrintFragment.this));
    }

    @Override
    protected void refreshData() {

        //前往预览界面
        Intent intent = new Intent(getActivity(), PrintPreviewActivity.class);
        intent.putExtra("st",startTime);
        intent.putExtra("et",endTime);
        intent.putExtra("devNum",devNum);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume, so changes made in PrintConfigActivity, which opens from
        // topMenu, apply to the next loadData.
        config = PrintConfigUtil.getConfig();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDevNumSend(SendDevNumberPrintEvent event) {
        // An empty number is ignored. A non-empty one goes into the field and fires the text
        // watcher like typed input.
        if (TextUtils.isEmpty(event.getDevNum())) return;
        //发送了设备编号过来
        String devNum = event.getDevNum();
        //设置到输入框即可
        devNumEdit.setText(devNum);
    }

    /**
     * backIv is shown only while there is data for backDeviceDetail to return with.
     */
    public void setQueryParamData(RecorderDescActivity.QueryParamData queryParamData) {
        this.queryParamData = queryParamData;
        if (queryParamData != null){
            backIv.setVisibility(View.VISIBLE);
        }else {
            backIv.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the range and both pickers to today's midnight through the current minute, as
     * initView does. Any failure is only printed.
     */
    public void reLunchPage(){
        try {
            Date startDate = new Date(); // 当前时间
            Date endDate = new Date(); // 当前时间
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
            String st = dayFormat.format(startDate);
            startTime = st + " 00:00:00";
            // Formats with TimeUtils' default pattern rather than timeFormat, then zeroes the
            // seconds the same way.
            endTime = TimeUtils.date2String(endDate);
            endTime = endTime.substring(0, endTime.length()-2) + "00";
            Date startD =TimeUtils.string2Date(startTime);
            Calendar start = Calendar.getInstance();
            start.setTime(startD);
            Date endD =TimeUtils.string2Date(endTime);
            Calendar end = Calendar.getInstance();
            end.setTime(endD);
            pickerStart.setDate(start);
            pickerEnd.setDate(end);
            startTimeEdit.setText(startTime);
            endTimeEdit.setText(endTime);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public RecorderDescActivity.QueryParamData getQueryParamData() {
        return queryParamData;
    }
}
