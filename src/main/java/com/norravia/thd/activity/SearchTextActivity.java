/*
 * Offers a device-number search box with autocomplete suggestions fetched from the server, and
 * returns the final text to the caller. Suggestions load once on start with a fixed prefix. They
 * load again whenever the trimmed input reaches five characters, but isQuery blocks a new request
 * while one is outstanding. Each result becomes a "devNum/imei/devName" string in strList, which
 * backs the dropdown adapter; picking one puts only the part before the first slash in the box.
 * The search button finishes with RESULT_OK and the trimmed text under "text".
 */
package com.norravia.thd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.blankj.utilcode.util.KeyboardUtils;
import com.norravia.thd.App;
import com.norravia.thd.R;
import com.norravia.thd.adapter.DevFilterAdapter;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.DevListInfo;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class SearchTextActivity extends BaseActivity {

    AppCompatAutoCompleteTextView editText;
    /**
     * Suggestion strings backing the adapter. They are replaced as a whole, and only when a query
     * returns a non-empty list.
     */
    List<String> strList = new ArrayList<>();
    /**
     * True while a device list request is in flight. It is reset on a 200 response or on error.
     */
    boolean isQuery = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_text);

        initView();
    }

    @Override
    protected void initView() {
        findViewById(R.id.back).setOnClickListener(v -> finish());
        editText = findViewById(R.id.edit);

        findViewById(R.id.searchBtn).setOnClickListener(v -> {
            String content = editText.getText().toString().trim();
            KeyboardUtils.hideSoftInput(editText);

            Intent intent = new Intent();
            intent.putExtra("text", content);
            // The result is returned even when the text is blank, so the caller must handle an
            // empty string.
            setResult(RESULT_OK, intent);
            finish();
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String inputStr = s.toString().trim();
                // Input shorter than five characters never queries. Changes made while a query is
                // running are dropped, not queued.
                if (TextUtils.isEmpty(inputStr) || inputStr.length() < 5) return;
                if (isQuery) return;
                getQueryDevList(inputStr);
            }
        });

        editText.setOnItemClickListener((parent, view, position, id) -> {
            try {
                String str = strList.get(position);
                // For example, "A100/8612/Pump" sets "A100" and moves the cursor to its end. Any
                // exception is printed and otherwise ignored.
                String[] split = str.split("/");

                editText.setText(split[0]);
                editText.setSelection(split[0].length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // The initial load uses a fixed prefix so the dropdown has data before any typing.
        getQueryDevList("10110");
    }

    private void getQueryDevList(String devNo) {
        isQuery = true;
        HttpHelper.getApi().getDevList(App.getUserInfo().groupCode, devNo)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultObserver<BaseInfo<List<DevListInfo>>>() {
                    @Override
                    public void onNext(BaseInfo<List<DevListInfo>> listBaseInfo) {
                        if (listBaseInfo.code == 200) {
                            // An empty result keeps the previous suggestions and adapter.
                            if (listBaseInfo.data.size() > 0) {
                                strList.clear();
                                for (DevListInfo info : listBaseInfo.data) {
                                    String devNum = info.devNum;
                                    String imei = info.imei;
                                    String devName = info.devName;
                                    // An empty imei or name is left out along with its slash; for
                                    // example, devNum "A100" with name "Pump" gives "A100/Pump".
                                    StringBuilder devShow = new StringBuilder(64);
                                    devShow.append(devNum);
                                    if (!TextUtils.isEmpty(imei)) {
                                        devShow.append("/").append(imei);
                                    }
                                    if (!TextUtils.isEmpty(devName)) {
                                        devShow.append("/").append(devName);
                                    }
                                    strList.add(devShow.toString());
                                }
                                DevFilterAdapter<String> adapter = new DevFilterAdapter<>(SearchTextActivity.this, android.R.layout.simple_list_item_1, strList);
                                editText.setAdapter(adapter);
                                // The dropdown opens only when the box has text, so the startup
                                // load does not pop it open over an empty field.
                                if (!TextUtils.isEmpty(editText.getText().toString())) {
                                    editText.showDropDown();
                                }
                            }
                            isQuery = false;
                        } else {
                            // A non-200 code is reported through onError, which also clears
                            // isQuery.
                            onError(new ApiException("查询失败"));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        httpError(e);
                        isQuery = false;
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
