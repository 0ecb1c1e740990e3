/*
 * Lets the user fill in and submit one device order. onCreate calls initView to find the views and
 * attach listeners, then loadData to fetch the shipper, receiver and delivery company lists.
 * Picking a shipper or receiver fills its code and address and then requests that company's
 * contacts. Scanned codes come back through onActivityResult, and typing at least 5 characters
 * into devNumEdit starts a server search. submitOrder checks the required fields and posts an
 * AddOrderBean. Each reply is handled on the main thread by its own observer class, which writes
 * into this activity's package-visible fields and lists.
 */
package com.norravia.thd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.App;
import com.norravia.thd.R;
import com.norravia.thd.bean.AddOrderBean;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.AppPrintCommonInfo;
import com.norravia.thd.http.info.PrintCompanyInfo;
import com.lxj.xpopup.XPopup;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 新增订单
 */
public class AddOrderActivity extends BaseActivity {

    /**
     * These are the request codes passed to QrCodeScanActivity. onActivityResult uses them to send
     * the scanned text to the order number, the delivery order number, the incubator number or the
     * device lookup.
     */
    private static final int REQ_ORDER = 0x1111;
    private static final int REQ_CK = 0x2222;
    private static final int REQ_BWX = 0x3333;
    private static final int REQ_SB = 0x4444;
    EditText orderNoEdit;
    EditText deliveryOrderNoEdit;
    EditText incubatorNoEdit;
    private View saveBtn;

    /**
     * Holds 0, 1 or 2, set by the radio group. It stays 0 until a button is checked and is sent as
     * param.orderType.
     */
    private int orderType;

    AppCompatAutoCompleteTextView devNumEdit;
    AppCompatAutoCompleteTextView forwardingUnitEdit;
    AppCompatAutoCompleteTextView receiveCompanyEdit;
    AppCompatAutoCompleteTextView deliveryCompanyEdit;
    private EditText beginTimeEdit;
    private EditText shipmentTempEdit;
    AppCompatAutoCompleteTextView personEdit;
    EditText personMobileEdit;
    private EditText endTimeEdit;
    private EditText remarkEdit;
    AppCompatAutoCompleteTextView consigneeEdit;
    private EditText forwardingUnitCodeEdit;
    private EditText forwardingAddressEdit;
    private EditText receiveUnitCodeEdit;
    private EditText receiveAddressEdit;
    private EditText deliveryCompanyCodeEdit;
    private EditText plateNumberEdit;

    private TimePickerView pickerStart;
    private TimePickerView pickerEnd;

    /**
     * Holds the dropdown rows for devNumEdit, each built as devNum with optional "/imei" and
     * "/devName" parts. DevListObserver rebuilds it.
     */
    List<String> strList = new ArrayList<>();
    /**
     * These bean lists and their name lists must line up by index. The name at index i comes from
     * bean i, and the item-click handlers use indexOf on the name list to pick the bean.
     */
    List<AppPrintCommonInfo.ForwardingBean> forwardingList = new ArrayList<>();
    List<AppPrintCommonInfo.ReceiveBean> receiveList = new ArrayList<>();
    List<AppPrintCommonInfo.DeliveryBean> deliveryList = new ArrayList<>();
    List<PrintCompanyInfo> personList = new ArrayList<>();
    List<PrintCompanyInfo> consigneeList = new ArrayList<>();
    /**
     * Set while a device search is running, so afterTextChanged starts no new search.
     * DevListObserver clears it in onNext and in onError.
     */
    boolean isQuery = false;

    List<String> personNameList = new ArrayList<>();
    List<String> consigneeNameList = new ArrayList<>();

    List<String> receiveCompanyList = new ArrayList<>();
    List<String> forwardingCompanyList = new ArrayList<>();
    List<String> deliveryCompanyList = new ArrayList<>();
    /**
     * Holds the date picked in the start picker. The end picker rejects any date that is not later
     * than it, and while it is null the end button opens the start picker instead.
     */
    private Date tempDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_order);
        initView();
        loadData();
    }

    @Override
    protected void initView() {
        // The title's right-hand action asks for confirmation and then calls reset.
        initTitleBarWithRight("新增订单", "重置", v -> {
            new XPopup.Builder(AddOrderActivity.this)
                    .asConfirm("是否清空已填写数据？", null, this::reset)
                    .show();
        });

        orderNoEdit = findViewById(R.id.orderNoEdit);
        deliveryOrderNoEdit = findViewById(R.id.deliveryOrderNoEdit);
        incubatorNoEdit = findViewById(R.id.incubatorNoEdit);
        devNumEdit = findViewById(R.id.devNumEdit);
        forwardingUnitEdit = findViewById(R.id.forwardingUnitEdit);
        receiveCompanyEdit = findViewById(R.id.receiveCompanyEdit);
        deliveryCompanyEdit = findViewById(R.id.deliveryCompanyEdit);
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
        saveBtn = findViewById(R.id.saveBtn);

        // On focus, the dropdown opens after 300 ms, and only if the soft keyboard is showing by
        // then.
        forwardingUnitEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                v.postDelayed(() -> {
                    if (KeyboardUtils.isSoftInputVisible(AddOrderActivity.this)) {
                        forwardingUnitEdit.showDropDown();
                    }
                }, 300);
            }
        });
        // Looks up the clicked text in forwardingCompanyList, and that index selects the bean in
        // forwardingList. The bean's org code and address fill the linked fields, and
        // getPersonList(id, 1) loads the shipper contacts. indexOf returns the first match, so
        // with duplicate names the first bean wins. Text that matches no entry changes nothing.
        forwardingUnitEdit.setOnItemClickListener((parent, view, position, id) -> {
            Object itemAtPosition = parent.getItemAtPosition(position);
            int index = forwardingCompanyList.indexOf(itemAtPosition);
            if (index != -1) {
                AppPrintCommonInfo.ForwardingBean forwardingBean = forwardingList.get(index);
                forwardingUnitCodeEdit.setText(forwardingBean.orgCode);
                forwardingAddressEdit.setText(forwardingBean.address);
                getPersonList(forwardingBean.id, 1);
                KeyboardUtils.hideSoftInput(AddOrderActivity.this);
            }
        });

        deliveryCompanyEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                v.postDelayed(() -> {
                    if (KeyboardUtils.isSoftInputVisible(AddOrderActivity.this)) {
                        deliveryCompanyEdit.showDropDown();
                    }
                }, 300);
            }
        });
        // A delivery company only fills its org code; no contact list is requested.
        deliveryCompanyEdit.setOnItemClickListener((parent, view, position, id) -> {
            Object itemAtPosition = parent.getItemAtPosition(position);
            int index = deliveryCompanyList.indexOf(itemAtPosition);
            if (index != -1) {
                AppPrintCommonInfo.DeliveryBean deliveryBean = deliveryList.get(index);
                deliveryCompanyCodeEdit.setText(deliveryBean.orgCode);
                KeyboardUtils.hideSoftInput(AddOrderActivity.this);
            }
        });

        receiveCompanyEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                v.postDelayed(() -> {
                    if (KeyboardUtils.isSoftInputVisible(AddOrderActivity.this)) {
                        receiveCompanyEdit.showDropDown();
                    }
                }, 300);
            }
        });
        // Works like the shipper handler, but type 2 sends the contacts to the consignee field.
        receiveCompanyEdit.setOnItemClickListener((parent, view, position, id) -> {
            Object itemAtPosition = parent.getItemAtPosition(position);
            int index = receiveCompanyList.indexOf(itemAtPosition);
            if (index != -1) {
                AppPrintCommonInfo.ReceiveBean receiveBean = receiveList.get(index);
                receiveUnitCodeEdit.setText(receiveBean.orgCode);
                receiveAddressEdit.setText(receiveBean.address);
                getPersonList(receiveBean.id, 2);
                KeyboardUtils.hideSoftInput(AddOrderActivity.this);
            }
        });

        personEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                v.postDelayed(() -> {
                    if (KeyboardUtils.isSoftInputVisible(AddOrderActivity.this)) {
                        personEdit.showDropDown();
                    }
                }, 300);
            }
        });
        // The index in personNameList selects the PrintCompanyInfo whose telephone fills
        // personMobileEdit.
        personEdit.setOnItemClickListener((parent, view, position, id) -> {
            Object itemAtPosition = parent.getItemAtPosition(position);
            int index = personNameList.indexOf(itemAtPosition);
            if (index != -1) {
                PrintCompanyInfo companyInfo = personList.get(index);
                personMobileEdit.setText(companyInfo.telephone);
                KeyboardUtils.hideSoftInput(AddOrderActivity.this);
            }
        });

        RadioGroup radioGroup = findViewById(R.id.radioGroup);
        // Any other checked id leaves orderType unchanged.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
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
                default:
                    break;
            }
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
                // A search starts only when the trimmed text has at least 5 characters: "AB12"
                // does nothing, while "AB123" queries unless a search is already running.
                String devName = s.toString().trim();
                if (TextUtils.isEmpty(devName) || devName.length() < 5) {
                    return;
                }
                if (isQuery) {
                    return;
                }
                getQueryDevList(devName);
            }
        });
        // Keeps only the part of the clicked row before the first "/". For example
        // "D001/86123/Probe" becomes "D001", and the cursor moves to its end.
        devNumEdit.setOnItemClickListener((parent, view, position, id) -> {
            try {
                String string = strList.get(position);
                String[] split = string.split("/");
                devNumEdit.setText(split[0]);
                devNumEdit.setSelection(split[0].length());
            } catch (Exception e) {
                e.printStackTrace();
            }

        });

        // The save button passes true, so the screen closes after a successful submit. The button
        // below passes false, so the screen stays open for the next order.
        saveBtn.setOnClickListener(v -> new XPopup.Builder(AddOrderActivity.this)
                .asConfirm("是否立即提交订单？", null, () -> submitOrder(true))
                .show());

        findViewById(R.id.btnSaveAndNext).setOnClickListener(v -> new XPopup.Builder(AddOrderActivity.this)
                .asConfirm("是否立即提交订单？", null, () -> submitOrder(false))
                .show());

        // Both pickers hide seconds (the sixth flag is false). The formatted text then has its
        // last two characters, the seconds, replaced with "00": seconds "27" become "00".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        pickerStart = new TimePickerBuilder(AddOrderActivity.this, (date, v) -> {
            String beginTime = dateFormat.format(date);
            beginTime = beginTime.substring(0, beginTime.length() - 2) + "00";
            beginTimeEdit.setText(beginTime);
            // tempDate keeps the picker's Date with its seconds, while the field shows them as 00.
            tempDate = date;
        })
                .setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒")
                .build();
        pickerEnd = new TimePickerBuilder(AddOrderActivity.this, (date, v) -> {
            // A time equal to the start time is rejected too. The end field then keeps its
            // previous text.
            if (date.getTime() <= tempDate.getTime()) {
                ToastUtils.showShort("结束时间不能小于开始时间");
                return;
            }
            String endTime = dateFormat.format(date);
            endTime = endTime.substring(0, endTime.length() - 2) + "00";
            endTimeEdit.setText(endTime);
        })
                .setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒")
                .build();
        pickerStart.setTitleText("选择开始时间");
        pickerEnd.setTitleText("选择结束时间");
        findViewById(R.id.beginTimeSM).setOnClickListener(v -> pickerStart.show());
        findViewById(R.id.endTimeSM).setOnClickListener(v -> {
            if (tempDate == null) {
                ToastUtils.showShort("请先选择开始时间");
                pickerStart.show();
                return;
            }
            pickerEnd.show();
        });

        // Each scan button opens QrCodeScanActivity with its own request code.
        findViewById(R.id.orderNoSM).setOnClickListener(v -> startActivityForResult(new Intent(this, QrCodeScanActivity.class), REQ_ORDER));
        findViewById(R.id.deliveryOrderNoSM).setOnClickListener(v -> startActivityForResult(new Intent(this, QrCodeScanActivity.class), REQ_CK));
        findViewById(R.id.incubatorNoSM).setOnClickListener(v -> startActivityForResult(new Intent(this, QrCodeScanActivity.class), REQ_BWX));
        findViewById(R.id.devNumSM).setOnClickListener(v -> startActivityForResult(new Intent(this, QrCodeScanActivity.class), REQ_SB));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored. The scanner returns its text in the "code"
        // extra. A device scan does not fill devNumEdit directly; it goes through scanDeviceData.
        if (resultCode == RESULT_OK) {
            String code;
            switch (requestCode) {
                case REQ_ORDER:
                    code = data.getStringExtra("code");
                    orderNoEdit.setText(code);
                    break;
                case REQ_CK:
                    code = data.getStringExtra("code");
                    deliveryOrderNoEdit.setText(code);
                    break;
                case REQ_BWX:
                    code = data.getStringExtra("code");
                    incubatorNoEdit.setText(code);
                    break;
                case REQ_SB:
                    code = data.getStringExtra("code");
                    scanDeviceData(code);
                    break;
            }

        }
    }

    /**
     * Sends the scanned serial to the server. DeviceScanObserver hides the dialog and writes the
     * returned devNum into devNumEdit.
     */
    private void scanDeviceData(String sn) {
        showProgressDialog();
        HttpHelper.getApi()
                .getDeviceByScan(sn)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DeviceScanObserver(this));
    }

    /**
     * onlyOne true finishes the screen after a successful submit. false stays open and clears the
     * per-order fields.
     */
    private void submitOrder(boolean onlyOne) {
        String orderNo = orderNoEdit.getText().toString().trim();
        String deliveryOrderNo = deliveryOrderNoEdit.getText().toString().trim();
        String incubatorNo = incubatorNoEdit.getText().toString().trim();
        String devNum = devNumEdit.getText().toString().trim();
        String forwardingUnit = forwardingUnitEdit.getText().toString().trim();
        String receiveCompany = receiveCompanyEdit.getText().toString().trim();
        String deliveryCompany = deliveryCompanyEdit.getText().toString().trim();
        String beginTime = beginTimeEdit.getText().toString().trim();
        String shipmentTemp = shipmentTempEdit.getText().toString().trim();
        String person = personEdit.getText().toString().trim();
        String personMobile = personMobileEdit.getText().toString().trim();
        String endTime = endTimeEdit.getText().toString().trim();
        String remark = remarkEdit.getText().toString().trim();
        String plateNumber = plateNumberEdit.getText().toString().trim();

        String consignee = consigneeEdit.getText().toString().trim();
        String forwardingUnitCode = forwardingUnitCodeEdit.getText().toString().trim();
        String forwardingAddress = forwardingAddressEdit.getText().toString().trim();
        String receiveUnitCode = receiveUnitCodeEdit.getText().toString().trim();
        String receiveAddress = receiveAddressEdit.getText().toString().trim();
        String deliveryCompanyCode = deliveryCompanyCodeEdit.getText().toString().trim();

        // Only the order number, device number, start time and end time are required. The first
        // empty one shows a toast and stops the submit.
        if (TextUtils.isEmpty(orderNo)) {
            ToastUtils.showShort("订单号不能为空！");
            return;
        }
        if (TextUtils.isEmpty(devNum)) {
            ToastUtils.showShort("设备编号不能为空！");
            return;
        }
        if (TextUtils.isEmpty(beginTime)) {
            ToastUtils.showShort("起运时间不能为空！");
            return;
        }

        if (TextUtils.isEmpty(endTime)) {
            ToastUtils.showShort("到达时间不能为空！");
            return;
        }

        // The three org codes come from fields that dropdown selection fills but the user can
        // still edit. groupCode comes from the logged-in user.
        AddOrderBean param = new AddOrderBean();
        param.orderNo = orderNo;
        param.deliveryOrderNo = deliveryOrderNo;
        param.incubatorNo = incubatorNo;
        param.devNum = devNum;
        param.forwardingUnit = forwardingUnit;
        param.receiveCompany = receiveCompany;
        param.deliveryCompany = deliveryCompany;
        param.beginTime = beginTime;
        param.shipmentTemp = shipmentTemp;
        param.person = person;
        param.consignee = consignee;
        param.personMobile = personMobile;
        param.endTime = endTime;
        param.remark = remark;
        param.orderType = orderType;
        param.groupCode = App.getUserInfo().groupCode;
        param.plateNumber = plateNumber;
        param.forwardingAddress = forwardingAddress;
        param.receiveAddress = receiveAddress;
        param.forwardingOrgCode = forwardingUnitCode;
        param.receiveOrgCode = receiveUnitCode;
        param.deliveryOrgCode = deliveryCompanyCode;
        // SubmitOrderObserver hides this dialog and then either finishes the screen or clears the
        // per-order fields.
        this.showProgressDialog();
        HttpHelper.getApi()
                .addDevOrderInfo(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubmitOrderObserver(this, onlyOne));
    }

    /**
     * Clears every text field. orderType, tempDate and the loaded dropdown lists are left as they
     * are.
     */
    private void reset() {
        orderNoEdit.setText("");
        deliveryOrderNoEdit.setText("");
        incubatorNoEdit.setText("");
        devNumEdit.setText("");
        forwardingUnitEdit.setText("");
        receiveCompanyEdit.setText("");
        beginTimeEdit.setText("");
        shipmentTempEdit.setText("");
        personEdit.setText("");
        personMobileEdit.setText("");
        endTimeEdit.setText("");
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

    private void getQueryDevList(String devName) {
        // Set before the request goes out, so that typing during the search starts no overlapping
        // query.
        isQuery = true;
        // The search is limited to the user's groupCode and tied to the screen lifecycle through
        // bindToLifecycle.
        HttpHelper.getApi().getDevList(App.getUserInfo().groupCode, devName)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DevListObserver(this));
    }

    @Override
    protected void loadData() {
        getBaseData();
    }

    /**
     * id is the selected company's id. Type 1 fills the shipper contact (personEdit) and type 2
     * fills the consignee.
     */
    private void getPersonList(int id, int type) {
        HttpHelper.getApi().getAppPrintCompanyInfo(id)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new PersonListObserver(this, type));
    }

    private void getBaseData() {
        // BaseDataObserver hides this dialog when the reply or an error arrives.
        showProgressDialog();
        HttpHelper.getApi().getAppPrintCommonInfoWithOrgCodes()
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseDataObserver(this));
    }

}
