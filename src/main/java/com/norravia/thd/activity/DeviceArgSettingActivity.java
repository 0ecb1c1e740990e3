/*
 * Screen for editing one device's parameters. initView fetches the current values for the device
 * number passed in the intent, and DeviceArgObserver builds the form from them with addOne and
 * reads edits back with getValue. Rows are located by their label tag, so each label serves as
 * both display text and lookup key.
 */
package com.norravia.thd.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norravia.thd.R;
import com.norravia.thd.http.HttpHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class DeviceArgSettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_arg_setting);
        initView();
    }

    @Override
    protected void initView() {
        initTitleBar("设备参数修改");
        // The device number comes from the launching intent's "devNum" extra. bindToLifecycle ties
        // this fetch to the activity's lifecycle.
        String devNum = getIntent().getStringExtra("devNum");
        HttpHelper.getApi().getUpdateDeviceInfo(devNum)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DeviceArgObserver(this));
    }

    final void addOne(LinearLayout ll, String name, String value, int inputType) {
        // The row is inflated without attaching, so it takes its layout params from ll. The
        // addView call below performs the attach.
        View inflate = getLayoutInflater().inflate(R.layout.item_alter_device_arg, ll, false);
        TextView nameTV = inflate.findViewById(R.id.nameTV);
        EditText valueET = inflate.findViewById(R.id.valueET);
        // The device-number row is disabled and greyed out because its value keys the update
        // request and is never read back.
        if ("设备号".equals(name)) {
            valueET.setEnabled(false);
            valueET.setTextColor(Color.GRAY);
        }
        nameTV.setText(name);
        valueET.setInputType(inputType);
        valueET.setText(value);
        // Rows are tagged with their name so getValue can find them
        inflate.setTag(name);
        ll.addView(inflate);
    }

    final String getValue(LinearLayout ll, String name) {
        View view = ll.findViewWithTag(name);
        // Returns null when no row carries this label, for example if it is called before the
        // fetch has built the form.
        if (view == null) return null;
        EditText valueET = view.findViewById(R.id.valueET);
        // The text is trimmed, so a value made only of spaces comes back empty.
        return valueET.getText().toString().trim();
    }
}
