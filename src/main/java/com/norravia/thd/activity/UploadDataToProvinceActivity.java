/*
 * Collects a device's shipment details in a form and posts them as one JSON order to the server's
 * upload endpoint. On start, onCreate wires the views and their listeners in initView, then
 * loadData fetches the forwarding, delivery and receiving organizations, whose names feed three
 * autocomplete fields. Picking a forwarding or receiving organization fills its code and address
 * and calls getPersonList, which loads people for the person or consignee field. Each bean list is
 * kept in step with its name list, so a picked name's index finds its bean. The device number and
 * time range come from the launching Intent and cannot be edited.
 */
package com.norravia.thd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.App;
import com.norravia.thd.R;
import com.norravia.thd.adapter.DevFilterAdapter;
import com.norravia.thd.bean.AddOrderBean;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.Urls;
import com.norravia.thd.http.info.AppPrintCommonInfo;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.PrintCompanyInfo;
import com.lxj.xpopup.XPopup;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Relies on BaseActivity for the title bar, the progress dialog and httpError, which reports
 * failed requests to the user.
 */
public class UploadDataToProvinceActivity extends BaseActivity {
    /**
     * Request codes for startActivityForResult. onActivityResult tells results apart by these
     * values, so each one must stay distinct. REQ_CK and REQ_BWX are the two launched here, and
     * both open QrCodeScanActivity.
     */
    private static final int REQ_ORDER = 0x1111;
    private static final int REQ_CK = 0x2222;
    private static final int REQ_BWX = 0x3333;
    private static final int REQ_SB = 0x4444;

    /**
     * Form fields. The AutoCompleteTextView ones are filled from server lists. The code and
     * address fields are filled by selections but are not disabled here, so the user can still
     * change them.
     */
    private EditText orderNoEdit;
    private EditText deliveryOrderNoEdit;
    private EditText incubatorNoEdit;
    private EditText devNumEdit;
    AppCompatAutoCompleteTextView forwardingUnitEdit;
    AppCompatAutoCompleteTextView receiveCompanyEdit;
    private EditText beginTimeEdit;
    private EditText shipmentTempEdit;
    AppCompatAutoCompleteTextView personEdit;
    EditText personMobileEdit;
    private EditText endTimeEdit;
    private EditText remarkEdit;
    private EditText forwardingUnitCodeEdit;
    private EditText forwardingAddressEdit;
    private EditText receiveUnitCodeEdit;
    private EditText receiveAddressEdit;
    private EditText deliveryCompanyCodeEdit;
    private EditText plateNumberEdit;
    AppCompatAutoCompleteTextView deliveryCompanyEdit;
    AppCompatAutoCompleteTextView consigneeEdit;

    /**
     * Order type sent in the upload, set by the radio group to 0, 1 or 2. As an int field it
     * starts at 0 and stays 0 until the user changes the selection; reset does not change it.
     */
    private int orderType;

    /**
     * Organization beans from getBaseData, kept in the same order as the name lists below.
     * forwardingList[i] matches forwardingCompanyList[i], and likewise for delivery and receive.
     */
    List<AppPrintCommonInfo.ForwardingBean> forwardingList = new ArrayList<>();
    List<AppPrintCommonInfo.DeliveryBean> deliveryList = new ArrayList<>();
    List<AppPrintCommonInfo.ReceiveBean> receiveList = new ArrayList<>();

    /**
     * People loaded by getPersonList for the forwarding side (personList) and the receiving side
     * (consigneeList). personList is kept in the same order as personNameList, which the person
     * click handler relies on to find a telephone.
     */
    List<PrintCompanyInfo> personList = new ArrayList<>();
    List<PrintCompanyInfo> consigneeList = new ArrayList<>();

    List<String> personNameList = new ArrayList<>();
    List<String> consigneeNameList = new ArrayList<>();

    /**
     * Display names behind the three organization adapters. The adapters are built over these same
     * list objects.
     */
    List<String> receiveCompanyList = new ArrayList<>();
    List<String> forwardingCompanyList = new ArrayList<>();
    List<String> deliveryCompanyList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run after setContentView because it looks up views by id. loadData then
        // starts the network fetch that fills the dropdowns, so the listeners are already in place
        // when the data arrives.
        setContentView(R.layout.activity_upload_data_to_province);

        initView();

        loadData();
    }

    @Override
    protected void initView() {
        // The right title-bar action asks for confirmation and calls reset only if the user
        // confirms.
        initTitleBarWithRight("上传省平台", "重置", v -> {
            new XPopup.Builder(UploadDataToProvinceActivity.this)
                    .asConfirm("是否清空已填写数据？", null, this::reset).show();
        });
        orderNoEdit = findViewById(R.id.orderNoEdit);
        deliveryOrderNoEdit = findViewById(R.id.deliveryOrderNoEdit);
        incubatorNoEdit = findViewById(R.id.incubatorNoEdit);
        devNumEdit = findViewById(R.id.devNumEdit);
        forwardingUnitEdit = findViewById(R.id.forwardingUnitEdit);
        deliveryCompanyEdit = findViewById(R.id.deliveryCompanyEdit);
        receiveCompanyEdit = findViewById(R.id.receiveCompanyEdit);
        beginTimeEdit = findViewById(R.id.beginTimeEdit);
        shipmentTempEdit = findViewById(R.id.shipmentTempEdit);
        personEdit = findViewById(R.id.personEdit);
        personMobileEdit = findViewById(R.id.personMobileEdit);
        endTimeEdit = findViewById(R.id.endTimeEdit);
        remarkEdit = findViewById(R.id.remarkEdit);
        consigneeEdit = findViewById(R.id.consigneeEdit);
        forwardingUnitCodeEdit = findViewById(R.id.forwardingUnitCodeEdit);
        forwardingAddressEdit = findViewById(R.id.forwardingAddressEdit);
        receiveUnitCodeEdit = findViewById(R.id.receiveUnitCodeEdit);
        receiveAddressEdit = findViewById(R.id.receiveAddressEdit);
        deliveryCompanyCodeEdit = findViewById(R.id.deliveryCompanyCodeEdit);
        plateNumberEdit = findViewById(R.id.plateNumberEdit);

        // On focus, waits 300 ms so the soft keyboard has time to appear, then opens the dropdown
        // only if the keyboard is visible. The delivery, receiving and person fields use the same
        // pattern.
        forwardingUnitEdit.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                view.postDelayed(() -> {
                    if (KeyboardUtils.isSoftInputVisible(UploadDataToProvinceActivity.this)) {
                        forwardingUnitEdit.showDropDown();
                    }
                }, 300);
            }
        });
        // getItemAtPosition returns the string that was shown, which may come from a filtered
        // subset, so the name is searched in forwardingCompanyList instead of using the position.
        // With duplicate names indexOf finds the first one: names [A, B, A] map a click on the
        // second A to bean 0. Type 1 tells getPersonList to fill the person fields.
        forwardingUnitEdit.setOnItemClickListener((parent, view, position, id) -> {
            Object company = parent.getItemAtPosition(position);
            int index = forwardingCompanyList.indexOf(company);
            if (index != -1) {
                AppPrintCommonInfo.ForwardingBean bean = forwardingList.get(index);
                forwardingUnitCodeEdit.setText(bean.orgCode);
                forwardingAddressEdit.setText(bean.address);
                getPersonList(bean.id, 1);
                KeyboardUtils.hideSoftInput(UploadDataToProvinceActivity.this);
            }
        });

        deliveryCompanyEdit.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                view.postDelayed(() -> {
                    if (KeyboardUtils.isSoftInputVisible(UploadDataToProvinceActivity.this)) {
                        deliveryCompanyEdit.showDropDown();
                    }
                }, 300);
            }
        });
        // A delivery choice only fills the organization code; no person list is loaded for it.
        deliveryCompanyEdit.setOnItemClickListener((parent, view, position, id) -> {
            Object company = parent.getItemAtPosition(position);
            int index = deliveryCompanyList.indexOf(company);
            if (index != -1) {
                AppPrintCommonInfo.DeliveryBean bean = deliveryList.get(index);
                deliveryCompanyCodeEdit.setText(bean.orgCode);
                KeyboardUtils.hideSoftInput(UploadDataToProvinceActivity.this);
            }
        });
        receiveCompanyEdit.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                view.postDelayed(() -> {
                    if (KeyboardUtils.isSoftInputVisible(UploadDataToProvinceActivity.this)) {
                        receiveCompanyEdit.showDropDown();
                    }
                }, 300);
            }
        });
        // Same lookup as the forwarding field, but it fills the receiving code and address and
        // passes type 2 so that the consignee field is filled.
        receiveCompanyEdit.setOnItemClickListener((parent, view, position, id) -> {
            Object company = parent.getItemAtPosition(position);
            int index = receiveCompanyList.indexOf(company);

            if (index != -1) {
                AppPrintCommonInfo.ReceiveBean bean = receiveList.get(index);
                receiveUnitCodeEdit.setText(bean.orgCode);
                receiveAddressEdit.setText(bean.address);
                getPersonList(bean.id, 2);
                KeyboardUtils.hideSoftInput(UploadDataToProvinceActivity.this);
            }
        });
        personEdit.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                view.postDelayed(() -> {
                    if (KeyboardUtils.isSoftInputVisible(UploadDataToProvinceActivity.this)) {
                        personEdit.showDropDown();
                    }
                }, 300);
            }
        });
        // Choosing a person copies that person's telephone into the mobile field. Typing a name by
        // hand leaves the mobile field as it was.
        personEdit.setOnItemClickListener((parent, view, position, id) -> {
            Object company = parent.getItemAtPosition(position);
            int index = personNameList.indexOf(company);

            if (index != -1) {
                PrintCompanyInfo bean = personList.get(index);
                personMobileEdit.setText(bean.telephone);
                KeyboardUtils.hideSoftInput(UploadDataToProvinceActivity.this);
            }
        });

        // The launcher supplies the device number and the time range under these keys. The fields
        // are disabled so the user cannot change them before upload, and reset leaves them as they
        // are.
        Intent intent = getIntent();
        String devNum = intent.getStringExtra("devNum");
        String startTime = intent.getStringExtra("timeStart");
        String endTime = intent.getStringExtra("timeEnd");

        devNumEdit.setText(devNum);
        devNumEdit.setEnabled(false);
        beginTimeEdit.setText(startTime);
        endTimeEdit.setText(endTime);
        beginTimeEdit.setEnabled(false);
        endTimeEdit.setEnabled(false);

        RadioGroup group = findViewById(R.id.radioGroup);
        // Maps the three radio buttons to order types 0, 1 and 2. Any other id leaves orderType
        // unchanged.
        group.setOnCheckedChangeListener((group1, checkedId) -> {
            switch (checkedId) {
                case R.id.psRB:
                    orderType = 0;
                    break;
                case R.id.clRB:
                    orderType = 1;
                    break;
                case R.id.gxRB:
                    orderType = 2;
                    break;
            }
        });

        // Both scan buttons open the QR scanner. The request code decides in onActivityResult
        // which field gets the scanned text.
        findViewById(R.id.deliveryOrderNoSM).setOnClickListener(v -> startActivityForResult(new Intent(UploadDataToProvinceActivity.this, QrCodeScanActivity.class),
                REQ_CK));
        findViewById(R.id.incubatorNoSM).setOnClickListener(v -> startActivityForResult(new Intent(UploadDataToProvinceActivity.this, QrCodeScanActivity.class),
                REQ_BWX));

        // The upload runs only after the confirmation dialog. Every field is read and trimmed at
        // that moment with no check for blank values, so empty fields are sent as empty strings.
        findViewById(R.id.saveBtn).setOnClickListener(v -> {
            new XPopup.Builder(UploadDataToProvinceActivity.this).asConfirm("提示", "是否上传？", () -> {
                String deliveryOrderNo = deliveryOrderNoEdit.getText().toString().trim();
                String incubatorNo = incubatorNoEdit.getText().toString().trim();
                String devNo = devNumEdit.getText().toString().trim();
                String forwardingUnit = forwardingUnitEdit.getText().toString().trim();
                String receiveCompany = receiveCompanyEdit.getText().toString().trim();
                String deliveryCompany = deliveryCompanyEdit.getText().toString().trim();
                String beginTime = beginTimeEdit.getText().toString().trim();
                String shipmentTemp = shipmentTempEdit.getText().toString().trim();
                String person = personEdit.getText().toString().trim();
                String mobile = personMobileEdit.getText().toString().trim();
                String arrivalTime = endTimeEdit.getText().toString().trim();
                String remark = remarkEdit.getText().toString().trim();
                String plateNumber = plateNumberEdit.getText().toString().trim();
                String recipient = consigneeEdit.getText().toString().trim();
                String forwardingUnitCode = forwardingUnitCodeEdit.getText().toString().trim();
                String forwardingUnitAddress = forwardingAddressEdit.getText().toString().trim();
                String receiveUnitCode = receiveUnitCodeEdit.getText().toString().trim();
                String receiveUnitAddress = receiveAddressEdit.getText().toString().trim();
                String deliveryCompanyCode = deliveryCompanyCodeEdit.getText().toString().trim();

                // groupCode comes from the logged-in user held by App and orderType from the radio
                // group. Every other value is copied from the form.
                AddOrderBean bean = new AddOrderBean();
                bean.incubatorNo = incubatorNo;
                bean.deliveryOrderNo = deliveryOrderNo;
                bean.devNum = devNo;
                bean.forwardingUnit = forwardingUnit;
                bean.receiveCompany = receiveCompany;
                bean.deliveryCompany = deliveryCompany;
                bean.beginTime = beginTime;
                bean.shipmentTemp = shipmentTemp;
                bean.person = person;
                bean.consignee = recipient;
                bean.personMobile = mobile;
                bean.endTime = arrivalTime;
                bean.remark = remark;
                bean.orderType = orderType;
                bean.groupCode = App.getUserInfo().groupCode;
                bean.plateNumber = plateNumber;
                bean.forwardingAddress = forwardingUnitAddress;
                bean.receiveAddress = receiveUnitAddress;
                bean.forwardingOrgCode = forwardingUnitCode;
                bean.receiveOrgCode = receiveUnitCode;
                bean.deliveryOrgCode = deliveryCompanyCode;
                // The progress dialog is hidden again in both onSuccess and onError.
                showProgressDialog();

                // Posts the bean as a JSON body with the session token in a header. It uses the
                // xUtils HTTP client rather than the HttpHelper API used for the lookups.
                RequestParams params = new RequestParams(Urls.BASE_URL + "app/addDevOrderAndUploadHnypzs");
                params.setAsJsonContent(true);
                params.addHeader("ventour-token", App.token);
                params.setBodyContent(GsonUtils.toJson(bean));

                x.http().post(params, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        // The raw response text is logged and shown in a dialog without being
                        // parsed. Any reply the server returns is displayed in the same way.
                        hideProgressDialog();
                        LogUtils.e("upload res=", result);
                        new XPopup.Builder(UploadDataToProvinceActivity.this)
                                .asConfirm("上传结果", result, null, null, true)
                                .show();
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // Transport or HTTP failures are passed to httpError after the dialog is
                        // hidden.
                        hideProgressDialog();
                        httpError(ex);
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {

                    }
                });
            }).show();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are handled, so a cancelled scan leaves the fields untouched. The
        // scanner returns its text under the extra key code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_CK: {
                    String code = data.getStringExtra("code");
                    deliveryOrderNoEdit.setText(code);
                }
                break;
                case REQ_BWX: {
                    String code = data.getStringExtra("code");
                    incubatorNoEdit.setText(code);
                }
                break;
                case REQ_SB: {
                    data.getStringExtra("code");
                }
                break;
            }
        }
    }

    @Override
    protected void loadData() {
        getBaseData();
    }

    /**
     * Loads the people of one organization by its id. Type 1 fills the person and mobile fields
     * for the forwarding side, and type 2 fills the consignee field for the receiving side. The
     * request is bound to the activity lifecycle, runs on an io thread and delivers its result on
     * the main thread.
     */
    private void getPersonList(int id, int type) {
        HttpHelper.getApi().getAppPrintCompanyInfo(id)
                .compose(this.bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultObserver<BaseInfo<List<PrintCompanyInfo>>>() {
                    @Override
                    public void onNext(BaseInfo<List<PrintCompanyInfo>> listBaseInfo) {
                        // Only code 200 counts as success; any other code is reported through
                        // onError. An empty list returns early, so the earlier person list and
                        // field text stay as they were.
                        if (listBaseInfo.code == 200) {
                            if (listBaseInfo.data.size() == 0) {
                                return;
                            }

                            try {
                                List<PrintCompanyInfo> data = listBaseInfo.data;

                                switch (type) {
                                    case 1:
                                        // The first person is filled in as a default, then the
                                        // lists are replaced. The name list is rebuilt in the same
                                        // order as personList so that the click handler's indexOf
                                        // lookup lands on the right bean.
                                        PrintCompanyInfo bean = listBaseInfo.data.get(0);
                                        personEdit.setText(bean.name);
                                        personMobileEdit.setText(bean.telephone);

                                        personList.clear();
                                        personList.addAll(data);

                                        personNameList.clear();

                                        for (PrintCompanyInfo personBean : data) {
                                            personNameList.add(personBean.name);
                                        }

                                        // A new adapter is built on every load and replaces the
                                        // old one.
                                        DevFilterAdapter<String> personAdapter = new DevFilterAdapter<>(
                                                UploadDataToProvinceActivity.this, R.layout.self_list_item_line, personNameList);
                                        // The watcher is added with the first list only (no
                                        // adapter yet), so later loads do not stack it.
                                        if (personEdit.getAdapter() == null) personEdit.addTextChangedListener(new TextWatcher() {
                                            @Override
                                            public void beforeTextChanged(CharSequence s, int start,
                                                                          int count, int after) {
                                            }

                                            @Override
                                            public void onTextChanged(CharSequence s, int start,
                                                                      int before, int count) {

                                            }

                                            @Override
                                            public void afterTextChanged(Editable s) {
                                                // When the text is cleared and no popup is open, the
                                                // dropdown reopens after 300 ms so the choices come
                                                // back into view.
                                                if (s.length() == 0
                                                        && !personEdit.isPopupShowing()) {
                                                    personEdit.postDelayed(
                                                            () -> personEdit.showDropDown(), 300);
                                                }
                                            }
                                        });
                                        personEdit.setAdapter(personAdapter);
                                        break;
                                    case 2:
                                        // Same as case 1 but for the consignee. No phone field is
                                        // filled, and consigneeList is only stored.
                                        PrintCompanyInfo bean2 = listBaseInfo.data.get(0);
                                        consigneeEdit.setText(bean2.name);

                                        consigneeList.clear();
                                        consigneeList.addAll(data);

                                        consigneeNameList.clear();

                                        for (PrintCompanyInfo personBean : data) {
                                            consigneeNameList.add(personBean.name);
                                        }

                                        DevFilterAdapter<String> consigneeAdapter = new DevFilterAdapter<>(
                                                UploadDataToProvinceActivity.this, R.layout.self_list_item_line, consigneeNameList);
                                        if (consigneeEdit.getAdapter() == null) consigneeEdit
                                                .addTextChangedListener(new TextWatcher() {
                                                    @Override
                                                    public void beforeTextChanged(
                                                            CharSequence s, int start, int count,
                                                            int after) {

                                                    }

                                                    @Override
                                                    public void onTextChanged(CharSequence s,
                                                                              int start, int before,
                                                                              int count) {

                                                    }

                                                    @Override
                                                    public void afterTextChanged(Editable s) {
                                                        if (s.length() == 0
                                                                && !consigneeEdit
                                                                .isPopupShowing()) {
                                                            consigneeEdit.postDelayed(
                                                                    () -> consigneeEdit
                                                                            .showDropDown(),
                                                                    300);
                                                        }
                                                    }
                                                });
                                        consigneeEdit.setAdapter(consigneeAdapter);
                                        break;
                                }
                            } catch (Exception e) {
                                // Errors while filling the views are only printed, and the form
                                // keeps whatever was already set.
                                e.printStackTrace();
                            }
                        } else {
                            onError(new ApiException("获取人员信息失败"));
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
     * Fetches the forwarding, delivery and receiving organizations in one request and builds the
     * three dropdowns from them. loadData calls it. The progress dialog shown here is hidden in
     * onNext or onError.
     */
    private void getBaseData() {
        showProgressDialog();
        HttpHelper.getApi().getAppPrintCommonInfoWithOrgCodes()
                .compose(this.bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultObserver<BaseInfo<AppPrintCommonInfo>>() {

                    @Override
                    public void onNext(BaseInfo<AppPrintCommonInfo> appPrintCommonInfoBaseInfo) {
                        hideProgressDialog();
                        try {
                            // These locals shadow the fields, so the fields are reached through
                            // UploadDataToProvinceActivity.this below. The fields are cleared and
                            // refilled in place. A null list in the response makes addAll throw,
                            // and the catch passes that to onError.
                            List<AppPrintCommonInfo.ForwardingBean> forwardingList = appPrintCommonInfoBaseInfo.data.forwarding;
                            List<AppPrintCommonInfo.DeliveryBean> deliveryList = appPrintCommonInfoBaseInfo.data.delivery;
                            List<AppPrintCommonInfo.ReceiveBean> receiveList = appPrintCommonInfoBaseInfo.data.receive;


                            UploadDataToProvinceActivity.this.forwardingList.clear();
                            UploadDataToProvinceActivity.this.forwardingList.addAll(forwardingList);

                            UploadDataToProvinceActivity.this.receiveList.clear();
                            UploadDataToProvinceActivity.this.receiveList.addAll(receiveList);

                            UploadDataToProvinceActivity.this.deliveryList.clear();
                            UploadDataToProvinceActivity.this.deliveryList.addAll(deliveryList);


                            // Each name list is cleared and filled in the same order as its bean
                            // list above. The item click handlers depend on this, because they turn
                            // a name's index into a bean index.
                            forwardingCompanyList.clear();
                            deliveryCompanyList.clear();
                            receiveCompanyList.clear();
                            for (AppPrintCommonInfo.ForwardingBean forwardingBean : forwardingList) {
                                forwardingCompanyList.add(forwardingBean.content);
                            }
                            for (AppPrintCommonInfo.DeliveryBean deliveryBean : deliveryList) {
                                deliveryCompanyList.add(deliveryBean.content);
                            }
                            for (AppPrintCommonInfo.ReceiveBean receiveBean : receiveList) {
                                receiveCompanyList.add(receiveBean.content);
                            }

                            // Each adapter wraps its name list object directly, which is the same
                            // list the click handlers search.
                            DevFilterAdapter<String> forwardingAdapter = new DevFilterAdapter<>(
                                    UploadDataToProvinceActivity.this, R.layout.self_list_item_line, forwardingCompanyList);
                            DevFilterAdapter<String> deliveryAdapter = new DevFilterAdapter<>(
                                    UploadDataToProvinceActivity.this, R.layout.self_list_item_line, deliveryCompanyList);
                            DevFilterAdapter<String> receiveAdapter = new DevFilterAdapter<>(
                                    UploadDataToProvinceActivity.this, R.layout.self_list_item_line, receiveCompanyList);

                            forwardingUnitEdit.setAdapter(forwardingAdapter);
                            deliveryCompanyEdit.setAdapter(deliveryAdapter);
                            receiveCompanyEdit.setAdapter(receiveAdapter);

                            // Clearing a field, by hand or through reset, reopens its dropdown
                            // after 300 ms if no popup is showing. The three watchers repeat this
                            // for each organization field.
                            forwardingUnitEdit.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    if (s.length() == 0 && !forwardingUnitEdit.isPopupShowing()) {
                                        forwardingUnitEdit.postDelayed(() -> forwardingUnitEdit.showDropDown(), 300);
                                    }
                                }
                            });
                            deliveryCompanyEdit.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    if (s.length() == 0 && !deliveryCompanyEdit.isPopupShowing()) {
                                        deliveryCompanyEdit.postDelayed(() -> deliveryCompanyEdit.showDropDown(), 300);
                                    }
                                }
                            });
                            receiveCompanyEdit.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    if (s.length() == 0 && !receiveCompanyEdit.isPopupShowing()) {
                                        receiveCompanyEdit.postDelayed(() -> receiveCompanyEdit.showDropDown(), 300);
                                    }
                                }
                            });

                        } catch (Exception e) {
                            // A failure while building the dropdowns goes to onError, which hides
                            // the dialog and reports it in the same way as a failed request.
                            onError(e);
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
                });
    }

    /**
     * Clears every field the user fills, including the codes and addresses set by selections. The
     * device number and time fields, orderType and the loaded lists are kept. Emptying the
     * autocomplete fields fires their watchers, so a dropdown may open 300 ms later.
     */
    private void reset() {
        deliveryOrderNoEdit.setText("");
        incubatorNoEdit.setText("");
        forwardingUnitEdit.setText("");
        receiveCompanyEdit.setText("");
        shipmentTempEdit.setText("");
        personEdit.setText("");
        personMobileEdit.setText("");
        remarkEdit.setText("");
        consigneeEdit.setText("");
        forwardingAddressEdit.setText("");
        forwardingUnitCodeEdit.setText("");

        receiveAddressEdit.setText("");
        receiveUnitCodeEdit.setText("");

        deliveryCompanyCodeEdit.setText("");
        deliveryCompanyEdit.setText("");

        plateNumberEdit.setText("");
    }
}
