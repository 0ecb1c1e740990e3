/*
 * Collects a delivery receipt for one order: a picked photo, the signer's name and phone, the sign
 * time and the operator. initView wires every control to one MedicineReceiptFormModel that the
 * listeners capture. onActivityResult stores the picked photo path, and the submit button requires
 * it. On submit the photo is compressed and uploaded on a background thread. Only when that upload
 * reports success is the form, now carrying the uploaded path, posted from the main thread, with
 * ReceiptUploadObserver handling the reply.
 */
package com.norravia.thd.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.norravia.thd.R;
import com.norravia.thd.bean.MedicineReceiptFormModel;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.util.FileUploadUtil;
import com.norravia.thd.util.GlideImageLoader;
import com.norravia.thd.util.YzqPerMissionUtil;
import com.lcw.library.imagepicker.ImagePicker;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Date;
import java.util.List;

import top.zibin.luban.Luban;

public class MedicineReceiptUploadActivity extends BaseActivity {

    /**
     * Request code that onActivityResult matches to recognise the image picker's result.
     */
    private static final int TAKE_PICK_IMAGE = 0x1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicine_receipt_upload);
        initView();
    }

    /**
     * Set only in onActivityResult after the picker returns an image. While it is null, submitting
     * stops at the first check.
     */
    private String localImagePath;

    @Override
    protected void initView() {

        initTitleBar("配送单回单上传");

        String orderNum = getIntent().getStringExtra("orderNum");
        // Defaults to 0 when the launching intent carries no orderId.
        int orderId = getIntent().getIntExtra("orderId", 0);

        LogUtils.e("MedicineReceiptUploadActivity", orderNum);

        ((TextView) findViewById(R.id.ddh)).setText(orderNum);

        final MedicineReceiptFormModel receiptFormModel = new MedicineReceiptFormModel();

        RadioGroup radioGroup = findViewById(R.id.radioGroup);
        // noRB sets selfReceive to 1 and yesRB sets it to 0. Other ids leave the value unchanged.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.noRB: {
                    receiptFormModel.selfReceive = 1;
                    break;
                }
                case R.id.yesRB: {
                    receiptFormModel.selfReceive = 0;
                    break;
                }
            }
        });

        receiptFormModel.orderId = orderId;
        // Starts at 0, so an untouched radio group submits the same value as checking yesRB.
        receiptFormModel.selfReceive = 0;

        EditText nameEdit = findViewById(R.id.nameEdit);
        EditText phoneEdit = findViewById(R.id.phoneEdit);
        EditText timeEdit = findViewById(R.id.timeEdit);
        EditText optEdit = findViewById(R.id.optEdit);

        View submitBtn = findViewById(R.id.okBtn);
        submitBtn.setOnClickListener(v -> {
            // Checks run in the order photo, name, phone, time, operator. The first one missing
            // shows its toast and ends this tap.
            if (localImagePath == null) {
                ToastUtils.showShort("请选择上传图片");
                return;
            }

            String name = nameEdit.getText().toString().trim();
            String phone = phoneEdit.getText().toString().trim();
            String time = timeEdit.getText().toString().trim();
            String opt = optEdit.getText().toString().trim();

            if (TextUtils.isEmpty(name)) {
                ToastUtils.showShort("请填写签收人");
                return;
            }

            if (TextUtils.isEmpty(phone)) {
                ToastUtils.showShort("请填写签收人电话");
                return;
            }

            if (TextUtils.isEmpty(time)) {
                ToastUtils.showShort("请选择签收时间");
                return;
            }

            if (TextUtils.isEmpty(opt)) {
                ToastUtils.showShort("请填写操作人");
                return;
            }

            // Values are copied into the shared model only after every check passes, so a rejected
            // tap leaves the model as it was.
            receiptFormModel.operUser = opt;
            receiptFormModel.receiveName = name;
            receiptFormModel.receivePhone = phone;
            receiptFormModel.receiveTime = time;

            showProgressDialog();

            // Compression and the upload block, so they run on a plain thread. The insert request
            // is then started from the UI thread through runOnUiThread.
            new Thread(() -> {
                try {
                    FileUploadUtil.UploadResult uploadResult = FileUploadUtil.uploadMedicineExpressOrderImageSync(
                            Luban.with(getApplicationContext()).load(new File(localImagePath)).get().get(0));
                    if (uploadResult.result) {
                        // The path returned by the upload is stored in the form, so
                        // insertDeliveryOrderReceipt sends that path rather than the local file
                        // path.
                        receiptFormModel.receiptPath = uploadResult.path;

                        runOnUiThread(() -> {

                            HttpHelper.getApi().insertDeliveryOrderReceipt(receiptFormModel)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new ReceiptUploadObserver(this));

                        });
                    } else {
                        // When the upload reports failure, or any exception is thrown, the dialog
                        // is hidden and nothing is posted, so the user can tap submit again.
                        runOnUiThread(this::hideProgressDialog);
                        ToastUtils.showShort("上传图片失败");
                    }
                } catch (Exception e) {
                    runOnUiThread(this::hideProgressDialog);
                    e.printStackTrace();
                    ToastUtils.showShort("上传图片失败");
                }
            }).start();

            // Runs right after the thread starts, not after the upload, so the logged JSON may not
            // yet contain receiptPath.
            LogUtils.e("upload receipt", GsonUtils.toJson(receiptFormModel));
        });

        View getImageBtn = findViewById(R.id.getImageBtn);
        getImageBtn.setOnClickListener(v -> {
            KeyboardUtils.hideSoftInput(this);
            // Storage permissions are requested first. The picker opens only in onGranted, and
            // denial does nothing.
            YzqPerMissionUtil.reqPermission("应用需要存储权限来选择图片",
                    "请开启存储权限来使用选择图片",
                    new YzqPerMissionUtil.CallBack() {
                        @Override
                        public void onGranted(List<String> grantedList) {
                            // A single-type picker with camera, images only and a maximum of one,
                            // so the result is read as one path under TAKE_PICK_IMAGE.
                            ImagePicker.getInstance()
                                    .setTitle("选择图片")
                                    .showCamera(true)
                                    .showImage(true)
                                    .showVideo(false)
                                    .setSingleType(true)
                                    .setMaxCount(1)
                                    .setImageLoader(new GlideImageLoader())
                                    .start(MedicineReceiptUploadActivity.this, TAKE_PICK_IMAGE);
                        }

                        @Override
                        public void onDenied(List<String> deniedList, List<String> alwaysDeniedList) {
                        }
                    }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        });

        // The picker shows year through second. A date later than now is refused with a toast;
        // otherwise it is written to timeEdit with TimeUtils' default format, and that text is
        // what gets sent as receiveTime.
        TimePickerView timePickerView = new TimePickerBuilder(MedicineReceiptUploadActivity.this, (date, v) -> {
            long selectTime = date.getTime();
            long now = (new Date()).getTime();
            if (selectTime > now) {
                ToastUtils.showShort("不能选择未来时间");
            } else {
                timeEdit.setText(TimeUtils.date2String(date));
            }
        }).setType(new boolean[]{true, true, true, true, true, true}).setLabel("年", "月", "日", "时", "分", "秒").build();

        View pickTimeBtn = findViewById(R.id.pickTimeBtn);
        pickTimeBtn.setOnClickListener(v -> {
            KeyboardUtils.hideSoftInput(this);
            timePickerView.show();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only a successful result for TAKE_PICK_IMAGE. The first path in selectItems
        // becomes localImagePath and is previewed in the same ImageView that opens the picker.
        if (resultCode == RESULT_OK) {
            if (requestCode == TAKE_PICK_IMAGE) {
                List<String> pathList = data.getStringArrayListExtra("selectItems");
                if (pathList.size() > 0) {
                    ImageView imageView = findViewById(R.id.getImageBtn);
                    localImagePath = pathList.get(0);
                    Glide.with(MedicineReceiptUploadActivity.this).load(localImagePath).into(imageView);
                }
            }
        }
    }
}
