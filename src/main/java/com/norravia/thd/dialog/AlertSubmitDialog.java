/*
 * Popup for recording how an alarm was handled. It shows a device's number, name, threshold and
 * value from DataInfo, then lets the user pick one of two radio states and type the handling text
 * or choose it from a preset list. OK with non-empty text closes the dialog and passes the state
 * and text to the subclass's onSubmit; Cancel only closes it. The radio state lives in the type
 * field and is turned into a boolean only at submit.
 */
package com.norravia.thd.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.R;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.CenterPopupView;

public abstract class AlertSubmitDialog extends CenterPopupView {
    private DataInfo dataInfo;
    /**
     * Starting value only picks the checked button: 0 checks wclRB, any other value checks yclRB.
     * User clicks set it to 0 or 1.
     */
    private int type;

    public AlertSubmitDialog(Context context, DataInfo dataInfo, int type) {
        super(context);
        this.dataInfo = dataInfo;
        this.type = type;
    }

    @Override
    protected int getMaxHeight() {
        // Caps the popup at 75% of screen height, e.g. a 1920 px screen gives 1440 px.
        return (int) (ScreenUtils.getScreenHeight() * 0.75);
    }

    @Override
    protected int getMaxWidth() {
        // Same 75% cap for width, e.g. 1080 px gives 810 px.
        return (int) (ScreenUtils.getScreenWidth() * 0.75);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_alert_submit;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        TextView devNumberTv = findViewById(R.id.devNumberTv);
        TextView devNameTv = findViewById(R.id.devNameTv);
        TextView rangeTv = findViewById(R.id.rangeTv);
        TextView valueTv = findViewById(R.id.valueTv);
        EditText edit = findViewById(R.id.edit);
        RadioGroup radioGroup = findViewById(R.id.radioGroup);
        // The check runs before the listener is attached, so it does not fire the listener. A
        // starting type of 5 stays 5 until the user clicks.
        radioGroup.check(type == 0 ? R.id.wclRB : R.id.yclRB);
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.wclRB:
                    type = 0;
                    break;
                case R.id.yclRB:
                    type = 1;
                    break;
            }
        });

        // dataInfo is read without a null check and must be supplied.
        devNumberTv.setText(dataInfo.devNum);
        devNameTv.setText(dataInfo.devName);
        rangeTv.setText(dataInfo.threshold);
        valueTv.setText(dataInfo.value);

        findViewById(R.id.okBtn).setOnClickListener(v -> {
            String content = edit.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                ToastUtils.showShort("处理内容不能为空！");
                return;
            }

            // The dialog is dismissed first, then the subclass is told the result.
            dismiss();

            // Any nonzero type counts as processed, e.g. the untouched starting value 5 gives
            // true.
            onSubmit(type != 0, content);
        });

        findViewById(R.id.cancelBtn).setOnClickListener(v -> dismiss());

        findViewById(R.id.showMenuBtn).setOnClickListener(v -> {
            // Choosing a preset replaces the box's text, and the user can still edit it before
            // pressing OK.
            String[] data = {"作业导致超温", "药品摆放导致空气循环不畅", "冰箱探头贴后壁", "操作人员误碰探头", "空调温度设置不合理", "监测设备故障", "其它"};
            new XPopup.Builder(getContext())
                    .asBottomList("请选择处理内容", data,
                            (position, text) -> edit.setText(text)).show();
        });
    }

    /**
     * Plain text fields for the four labels, shown exactly as given.
     */
    public static class DataInfo {
        public String devNum;
        public String devName;
        public String threshold;
        public String value;
    }

    public abstract void onSubmit(boolean isProcessed, String content);
}
