/*
 * Collects a monitor number and a time range, then opens PrintPreviewActivity with them. initView
 * sets the default range, from midnight today to the current minute, and builds two linked time
 * pickers. Choosing a start stores it in tempDate and opens the end picker, and only a valid end
 * commits both times to the fields and text boxes. The search button checks the number and calls
 * refreshData, which passes the number and both times to the preview. onResume reloads the print
 * settings, which the settings screen opened from the title bar can change.
 */
package com.norravia.thd.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.R;
import com.norravia.thd.bean.PrintConfigModel;
import com.norravia.thd.util.PrintConfigUtil;
import com.norravia.thd.util.ShapeUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SJDevPrintSearchActivity extends BaseActivity {

    private EditText devNumEdit;
    private EditText startTimeEdit;
    private EditText endTimeEdit;
    private TextView printStatusTv;

    /**
     * Times are kept as "yyyy-MM-dd HH:mm:ss" strings with the seconds forced to 00; this is the
     * form sent to the preview.
     */
    private String startTime = "";
    private String endTime = "";
    private String devNum;

    private static final int REQ_SCAN_CODE = 0x111;
    /**
     * Reloaded in each onResume, so changes made on PrintConfigActivity are picked up on return.
     */
    private PrintConfigModel config;

    private TimePickerView pickerStart;
    private TimePickerView pickerEnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sjdev_print_search);
        initView();
    }

    @Override
    protected void initView() {
        initTitleBarWithRight("配送打印查询", "打印设置", view -> startActivity(new Intent(this, PrintConfigActivity.class)));
        devNumEdit = findViewById(R.id.devNumEdit);
        startTimeEdit = findViewById(R.id.startTimeEdit);
        endTimeEdit = findViewById(R.id.endTimeEdit);
        printStatusTv = findViewById(R.id.printStatusTv);

        float radius = getResources().getDimension(R.dimen.x16);
        GradientDrawable drawable = ShapeUtil.getBackgroundDrawable(Color.parseColor("#FFFFEED0"), Color.parseColor("#FFFFEED0"), 0, radius);
        printStatusTv.setBackground(drawable);

        findViewById(R.id.searchBtn).setOnClickListener(v -> {
            String devNum = devNumEdit.getText().toString().trim();
            // An empty number stops the search with a toast; the trimmed value is saved to devNum
            // only once it passes this check.
            if (TextUtils.isEmpty(devNum)) {
                ToastUtils.showShort("监控仪编号不能为空！");
                return;
            }
            this.devNum = devNum;
            refreshData();
        });

        Date now = new Date();
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        startTime = dateFormat.format(now);
        endTime = format.format(date);

        // Default range runs from midnight today to now with its seconds replaced by 00, so
        // 14:37:52 becomes 14:37:00.
        startTime = dateFormat.format(now) + " 00:00:00";
        endTime = format.format(date);
        endTime = endTime.substring(0, endTime.length() - 2) + "00";

        // A date after the current moment is rejected with a toast and leaves the picker state
        // unchanged. The type flags show year through minute and hide seconds.
        pickerStart = new TimePickerBuilder(this, (date2, v2) -> {
            if (date2.getTime() > (new Date().getTime())) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }
            tempDate = date2;
            pickerEnd.show();//开始时间选完之后直接弹结束
        }).setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒").build();
        pickerEnd = new TimePickerBuilder(this, (date2, v2) -> {
            if (date2.getTime() > (new Date().getTime())) {
                ToastUtils.showShort("不能选择未来时间");
                return;
            }
            if (tempDate==null) {
                ToastUtils.showShort("请先选择开始时间");
                return;
            }
            // The end must be strictly later than the start kept in tempDate, so an equal time is
            // rejected as well.
            if (date2.getTime() <= tempDate.getTime()) {
                ToastUtils.showShort("结束时间不能小于开始时间");
                return;
            }
            // Only a valid end commits both values, so cancelling partway keeps the previous range
            // in the fields.
            startTime = format.format(tempDate);
            endTime = format.format(date2);

            // Seconds are zeroed here too, matching the default range.
            startTime = startTime.substring(0, startTime.length() - 2) + "00";
            endTime = endTime.substring(0, endTime.length() - 2) + "00";

            startTimeEdit.setText(startTime);
            endTimeEdit.setText(endTime);
        }).setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒").build();

        pickerStart.setTitleText("选择开始时间");
        pickerEnd.setTitleText("选择结束时间");

        // Seeds both pickers with the default range, so they open on the times already shown.
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(TimeUtils.string2Date(startTime));
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(TimeUtils.string2Date(endTime));
        pickerStart.setDate(startCalendar);
        pickerEnd.setDate(endCalendar);

        findViewById(R.id.startTimeRL).setOnClickListener(v -> {
            // Skipping show while the picker is open prevents stacking the dialog; hiding the
            // keyboard keeps it from covering the picker.
            if (pickerStart.isShowing()) return;
            pickerStart.show();
            KeyboardUtils.hideSoftInput(this);
        });
        findViewById(R.id.endTimeRL).setOnClickListener(v -> {
            if (pickerEnd.isShowing()) return;
            pickerEnd.show();
            KeyboardUtils.hideSoftInput(this);
        });

        startTimeEdit.setText(startTime);
        endTimeEdit.setText(endTime);

        findViewById(R.id.devNumSM).setOnClickListener(view -> startActivityForResult(new Intent(this, QrCodeScanActivity.class), REQ_SCAN_CODE));

        // A number passed in the "dev" extra prefills the field but does not start a search.
        String dev = getIntent().getStringExtra("dev");
        devNumEdit.setText(dev);
    }

    private Date tempDate;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQ_SCAN_CODE:
                    // A scanned code only fills the field; the search still needs the button.
                    String code = data.getStringExtra("code");
                    devNumEdit.setText(code);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        config = PrintConfigUtil.getConfig();
    }

    @Override
    protected void refreshData() {
        // Sends the times under "st" and "et", the number under "devNum", and "isDriver" as true
        // from this screen.
        Intent intent = new Intent(this, PrintPreviewActivity.class);
        intent.putExtra("st", startTime);
        intent.putExtra("et", endTime);
        intent.putExtra("devNum", devNum);
        intent.putExtra("isDriver", true);
        startActivity(intent);
    }

}
