/*
 * Lets the user look up an order, a device or an express order by a typed or scanned code, keeps a
 * saved list of codes as tappable tags, opens BleLockActivity, and checks for a newer app build on
 * start. The radio group sets the shared type field. That field decides which screen the search
 * button opens and which type a newly saved tag records. Tapping a tag re-selects its type, fills
 * the edit box and clicks search. Saved tags and the last type are kept in the SP_KEY preferences
 * store as a JSON array and an int. The update path runs from the server response to the storage
 * permission request, then the confirm dialog, the download with progress, and finally the
 * install.
 */
package com.norravia.thd.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norravia.thd.R;
import com.norravia.thd.dialog.LockCheckTelDialog;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.AppVersionInfo;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.util.LockSPUtil;
import com.norravia.thd.util.YzqPerMissionUtil;
import com.lxj.xpopup.XPopup;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class SJSearchActivity extends BaseActivity {

    /**
     * Request code for the QR scan screen; onActivityResult only accepts a scanned code when the
     * result carries this value.
     */
    private static final int REQ_CODE = 0x1111;

    /**
     * Name of the preferences store that holds "search-list" (the JSON tag array) and "check_type"
     * (the last radio choice).
     */
    private static final String SP_KEY = "SJ-KEY";

    /**
     * Saved tags in display order, with index 0 the newest. This matches the child order of
     * tagList and the order of the persisted JSON.
     */
    private List<SearchData> dataList;
    private EditText sjEdit;
    /**
     * Current search kind: 1 opens OrderDescActivity, 2 SJDevPrintSearchActivity and 3
     * MedicineExpressOrderActivity. It stays 1 until the radio group or a restored choice changes
     * it.
     */
    private int type = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sjsearch);
        initView();
        // The version check runs once per creation, after the views exist, because the update
        // dialogs use this activity as their context.
        getAppVersion();
    }

    @Override
    protected void initView() {
        initTitleBar("配送打印版查询");
        // The scanned code comes back through onActivityResult under REQ_CODE and lands in sjEdit.
        findViewById(R.id.sjSM).setOnClickListener(v -> {
            Intent intent = new Intent(SJSearchActivity.this, QrCodeScanActivity.class);
            startActivityForResult(intent, REQ_CODE);
        });

        View searchBtn = findViewById(R.id.searchBtn);
        searchBtn.setOnClickListener(v -> {
            // The lambda reads sjEdit at click time, so it works even though sjEdit is only
            // assigned further down in this method.
            String str = sjEdit.getText().toString().trim();
            if (TextUtils.isEmpty(str)) {
                ToastUtils.showShort("搜索内容不能为空！");
                return;
            }
            KeyboardUtils.hideSoftInput(SJSearchActivity.this);

            // A type outside 1..3 makes the click do nothing beyond hiding the keyboard.
            switch (type) {
                case 1:
                    Intent orderIntent = new Intent(this, OrderDescActivity.class);
                    orderIntent.putExtra("sj", true);
                    orderIntent.putExtra("no", str);
                    startActivity(orderIntent);
                    break;
                case 2:
                    Intent devPrintIntent = new Intent(this, SJDevPrintSearchActivity.class);
                    devPrintIntent.putExtra("dev", str);
                    startActivity(devPrintIntent);
                    break;
                case 3:
                    Intent expressIntent = new Intent(this, MedicineExpressOrderActivity.class);
                    expressIntent.putExtra("orderNum", str);
                    startActivity(expressIntent);
                    break;
            }
        });

        sjEdit = findViewById(R.id.sjEdit);
        RadioGroup radioGroup = findViewById(R.id.radioGroup);
        // Every change of choice clears the edit box and persists the new type. Restoring the
        // saved choice and tapping a tag both pass through here as well.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.ddRB:
                    type = 1;
                    break;
                case R.id.sbRB:
                    type = 2;
                    break;
                case R.id.ydRB:
                    type = 3;
                    break;
            }
            sjEdit.setText("");
            SPUtils.getInstance(SP_KEY).put("check_type", type);
        });

        LinearLayout tagList = findViewById(R.id.tagList);
        // A missing list falls back to "[]", so a first run yields an empty list and no tags.
        String json = SPUtils.getInstance(SP_KEY).getString("search-list", "[]");
        Gson gson = new Gson();
        dataList = gson.fromJson(json, new TypeToken<List<SearchData>>() {
        }.getType());
        for (SearchData data : dataList) {
            tagList.addView(getItemDataView(searchBtn, radioGroup, tagList, gson, data));
        }

        View saveBtn = findViewById(R.id.saveBtn);
        saveBtn.setOnClickListener(v -> {
            String content = sjEdit.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                ToastUtils.showShort("内容不能为空！");
                return;
            }

            // Duplicates are matched on code only, so the same code saved under a different type
            // is also rejected.
            for (SearchData data : dataList) {
                if (content.equals(data.code)) {
                    ToastUtils.showShort("设备或订单已存在！");
                    return;
                }
            }
            KeyboardUtils.hideSoftInput(SJSearchActivity.this);
            SearchData data = new SearchData();
            data.code = content;
            data.type = type;
            // Inserting at index 0 in both the list and the layout keeps them aligned. After each
            // change the whole list is rewritten to preferences.
            dataList.add(0, data);
            tagList.addView(getItemDataView(searchBtn, radioGroup, tagList, gson, data), 0);
            SPUtils.getInstance(SP_KEY).put("search-list", gson.toJson(dataList));
        });

        View bleLockBtn = findViewById(R.id.bleLockBtn);
        bleLockBtn.setOnClickListener(v -> {
            // Without a stored lock phone number the user must first verify it in the dialog. This
            // tap stops there, so the button has to be tapped again afterwards.
            if (TextUtils.isEmpty(LockSPUtil.getLockTel())) {
                ToastUtils.showShort("请验证手机号");
                new XPopup.Builder(SJSearchActivity.this)
                        .dismissOnTouchOutside(false)
                        .asCustom(new LockCheckTelDialog(SJSearchActivity.this))
                        .show();
                return;
            }
            ActivityUtils.startActivity(BleLockActivity.class);
        });
        bleLockBtn.setOnLongClickListener(v -> {
            // Returning false leaves the long press unconsumed.
            return false;
        });

        // Restore the last selected search type once the layout is ready
        bleLockBtn.postDelayed(() -> {
            // The default 0, or any value outside 1..3, leaves the group untouched and type stays
            // 1. A match calls check(), which fires the listener above and clears the edit box.
            int checkType = SPUtils.getInstance(SP_KEY).getInt("check_type", 0);
            switch (checkType) {
                case 1:
                    radioGroup.check(R.id.ddRB);
                    break;
                case 2:
                    radioGroup.check(R.id.sbRB);
                    break;
                case 3:
                    radioGroup.check(R.id.ydRB);
                    break;
            }
        }, 300);
    }

    /**
     * Builds one tag row for data. Its close and tap handlers capture data and view, so each acts
     * on that exact entry.
     */
    private View getItemDataView(View searchBtn, RadioGroup radioGroup, LinearLayout tagList, Gson gson, SearchData data) {
        View view = getLayoutInflater().inflate(R.layout.item_sj_save_number, tagList, false);
        TextView numberTv = view.findViewById(R.id.numberTv);
        view.findViewById(R.id.closeBtn).setOnClickListener(v -> {
            // SearchData does not override equals, so remove matches this instance by identity
            // rather than by code.
            dataList.remove(data);
            tagList.removeView(view);
            SPUtils.getInstance(SP_KEY).put("search-list", gson.toJson(dataList));
        });

        numberTv.setOnClickListener(v -> {
            // The radio is checked before the text is set because the checked-change listener
            // clears sjEdit. In the reverse order the code would be wiped before the search reads
            // it.
            switch (data.type) {
                case 1:
                    radioGroup.check(R.id.ddRB);
                    break;
                case 2:
                    radioGroup.check(R.id.sbRB);
                    break;
                case 3:
                    radioGroup.check(R.id.ydRB);
                    break;
            }
            sjEdit.setText(data.code);
            // performClick reuses the search button's empty check and routing with the type just
            // restored.
            searchBtn.performClick();
        });
        numberTv.setText(data.code);
        return view;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for REQ_CODE fills the box; a cancelled scan leaves the current
        // text as it is.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQ_CODE) {
                String code = data.getStringExtra("code");
                sjEdit.setText(code);
            }
        }
    }

    /**
     * Fetches the latest version from the server. Non-200 codes are routed into onError with the
     * server message, so httpError reports them as well.
     */
    private void getAppVersion() {
        HttpHelper.getApi().getAppUpdate()
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultObserver<BaseInfo<AppVersionInfo>>() {
                    @Override
                    public void onNext(BaseInfo<AppVersionInfo> appVersionInfoBaseInfo) {
                        if (appVersionInfoBaseInfo.code == 200) {
                            String versionName = AppUtils.getAppVersionName();
                            // A 200 response without data ends the check silently.
                            if (appVersionInfoBaseInfo.data == null) return;
                            String version = appVersionInfoBaseInfo.data.version;
                            String remarks = appVersionInfoBaseInfo.data.remarks;
                            boolean forceUpdate = appVersionInfoBaseInfo.data.isForce == 1;
                            String url = appVersionInfoBaseInfo.data.url;

                            // The user is prompted only when isNewer reports the server version as
                            // ahead of the installed versionName.
                            if (AppVersionObserver.isNewer(versionName, version)) {
                                YzqPerMissionUtil.reqPermission("应用需要开启下载权限下载更新",
                                        "请开启存储卡权限，否则无法进行更新!", new YzqPerMissionUtil.CallBack() {
                                            @Override
                                            public void onGranted(List<String> grantedList) {
                                                // The APK is saved in an "apk" folder under the
                                                // app-specific external files directory. The mkdirs
                                                // result is only logged.
                                                File apkFileDir = new File(SJSearchActivity.this.getExternalFilesDir(null), "apk");
                                                if (!apkFileDir.exists()) {
                                                    boolean mkdirs = apkFileDir.mkdirs();
                                                    LogUtils.e(mkdirs);
                                                }

                                                // The dialog cannot be dismissed by an outside touch
                                                // or the back key, so the user must either confirm
                                                // or cancel.
                                                new XPopup.Builder(SJSearchActivity.this).dismissOnTouchOutside(false)
                                                        .dismissOnBackPressed(false)
                                                        .asConfirm("版本更新提示", remarks, () -> {
                                                            // Deletes any earlier thd.apk before downloading to
                                                            // the same path.
                                                            File apkFile = new File(apkFileDir, "thd.apk");
                                                            if (apkFile.exists()) {
                                                                apkFile.delete();
                                                            }
                                                            ProgressDialog progressDialog = new ProgressDialog(SJSearchActivity.this);
                                                            progressDialog.setCancelable(false);
                                                            progressDialog.setIndeterminate(false);
                                                            progressDialog.setMax(100);
                                                            progressDialog.setTitle("APP更新");
                                                            progressDialog.setMessage("正在下载……");
                                                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                                            progressDialog.incrementProgressBy(0);
                                                            progressDialog.show();

                                                            // With auto rename off, the download is always saved
                                                            // as thd.apk in the folder created above.
                                                            RequestParams params = new RequestParams(url);
                                                            params.setSaveFilePath(new File(apkFileDir, "thd.apk").getAbsolutePath());
                                                            params.setCancelFast(true);
                                                            params.setAutoRename(false);
                                                            params.setAutoResume(true);
                                                            x.http().get(params, new Callback.ProgressCallback<File>() {
                                                                @Override
                                                                public void onWaiting() {

                                                                }

                                                                @Override
                                                                public void onStarted() {

                                                                }

                                                                @Override
                                                                public void onLoading(long total, long current, boolean isDownloading) {
                                                                    // Percent is current/total×100, truncated to an int;
                                                                    // for example, 3 MB of 8 MB gives 37.5, shown as 37.
                                                                    int progress = (int) ((double) current / (double) total * 100);
                                                                    LogUtils.e(progress);
                                                                    progressDialog.setProgress(progress);
                                                                }

                                                                @Override
                                                                public void onSuccess(File result) {
                                                                    // Hands the downloaded file to the system installer.
                                                                    AppUtils.installApp(result);
                                                                }

                                                                @Override
                                                                public void onError(Throwable ex, boolean isOnCallback) {
                                                                    httpError(ex);
                                                                    // When the update is forced, a failed download also
                                                                    // closes this screen.
                                                                    if (forceUpdate) {
                                                                        SJSearchActivity.this.finish();
                                                                    }
                                                                }

                                                                @Override
                                                                public void onCancelled(Callback.CancelledException cex) {
                                                                }

                                                                @Override
                                                                public void onFinished() {
                                                                    // onFinished runs after both success and error, so
                                                                    // the progress dialog is dismissed either way.
                                                                    progressDialog.dismiss();
                                                                }
                                                            });
                                                        }, () -> {
                                                            // Cancel path: a forced update shows a toast and
                                                            // closes the screen, while an optional update only
                                                            // dismisses the dialog.
                                                            if (forceUpdate) {
                                                                LogUtils.e("强制更新");
                                                                ToastUtils.showShort("该版本包含重要更新！请及时更新!");
                                                                SJSearchActivity.this.finish();
                                                            }
                                                        }, false).show();
                                            }

                                            @Override
                                            public void onDenied(List<String> deniedList, List<String> deniedForeverList) {
                                            }
                                        }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
                            }
                        } else {
                            onError(new ApiException(appVersionInfoBaseInfo.msg));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        httpError(e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * One saved tag as serialized by Gson: code is the searched text and type is the 1..3 kind
     * selected when it was saved.
     */
    private static class SearchData {
        public String code;
        public int type;
    }
}
