/*
 * Edits the print settings and the list of products to print, then stores them through
 * PrintConfigUtil and PrintModelUtil. initView binds the widgets, restores the saved product rows,
 * then calls loadData, which reads the config into the fields and wires the option popups, and
 * getCompanyData, which fetches company-name suggestions asynchronously. Popup choices write
 * straight into the shared config object, and the save button adds the text fields and persists
 * it. The product list lives in modelList, is redrawn by refreshList after every change, and is
 * written back in onPause only when the activity is finishing.
 */
package com.norravia.thd.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.blankj.utilcode.util.KeyboardUtils;
import com.norravia.thd.R;
import com.norravia.thd.adapter.DevFilterAdapter;
import com.norravia.thd.bean.PrintConfigModel;
import com.norravia.thd.bean.PrintProductModel;
import com.norravia.thd.dialog.AddProductDialog;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.PrintBaseInfo;
import com.norravia.thd.util.PrintConfigUtil;
import com.norravia.thd.util.PrintModelUtil;
import com.lxj.xpopup.XPopup;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class PrintConfigActivity extends BaseActivity {

  /**
   * Loaded in loadData and then mutated in place by every popup and by the save handler. It is
   * null until loadData runs, so no handler that reads it can fire before initView finishes.
   */
  private PrintConfigModel config;

  private EditText printTitleEdit;
  private EditText carNumberEdit;
  private EditText postNumberEdit;
  private EditText remarkEdit;
  private EditText reportTitleEdit;
  private LinearLayout productList;

  /**
   * Backing data for the rows in productList. It is filled from PrintModelUtil at start-up and
   * persisted as a whole in onPause when the activity finishes.
   */
  private List<PrintProductModel> modelList = new ArrayList<>();

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_print_config);
    // initView must follow setContentView, because every findViewById in it and in loadData needs
    // the inflated layout.
    initView();
  }

  @Override protected void initView() {
    initTitleBar("打印设置");
    productList = findViewById(R.id.productList);
    printTitleEdit = findViewById(R.id.printTitleEdit);
    // These two autocomplete fields are declared further down as package-private fields but are
    // assigned here before any listener uses them.
    receiveCompanyEdit = findViewById(R.id.receiveCompanyEdit);
    postCompanyEdit = findViewById(R.id.postCompanyEdit);
    postNumberEdit = findViewById(R.id.postNumberEdit);
    carNumberEdit = findViewById(R.id.carNumberEdit);
    remarkEdit = findViewById(R.id.remarkEdit);
    reportTitleEdit = findViewById(R.id.reportTitleEdit);

    receiveCompanyEdit.setOnFocusChangeListener((v,hasFocus) -> {
      if(hasFocus){
        // After 300 ms, the suggestion list opens only if the soft keyboard is visible at that
        // moment.
        v.postDelayed(() -> {
          if(KeyboardUtils.isSoftInputVisible(this)){
            receiveCompanyEdit.showDropDown();
          }
        },300);
      }
    });

    postCompanyEdit.setOnFocusChangeListener((v,hasFocus) -> {
      if(hasFocus){
        v.postDelayed(() -> {
          if(KeyboardUtils.isSoftInputVisible(this)){
            postCompanyEdit.showDropDown();
          }
        },300);
      }
    });

    receiveCompanyEdit.setOnItemClickListener((adapterView, view, i, l) -> {
      // Picking a suggestion hides the keyboard, so the rest of the form is visible again.
      KeyboardUtils.hideSoftInput(this);
    });

    postCompanyEdit.setOnItemClickListener((adapterView, view, i, l) -> {
      KeyboardUtils.hideSoftInput(this);
    });

    findViewById(R.id.saveBtn).setOnClickListener(v -> {
      // Only the seven text fields are copied here, each trimmed. The popup options already sit in
      // config, so saveConfig persists both together. finish() then leads to onPause with
      // isFinishing() true, which also stores the product list.
      String title = printTitleEdit.getText().toString().trim();
      config.title = title;
      String receiveCompanyName = receiveCompanyEdit.getText().toString().trim();
      config.receiveDW = receiveCompanyName;
      String postCompanyName = postCompanyEdit.getText().toString().trim();
      config.postDW = postCompanyName;
      String postNumber = postNumberEdit.getText().toString().trim();
      config.postNumber = postNumber;
      String carNumber = carNumberEdit.getText().toString().trim();
      config.carNumber = carNumber;
      String remark = remarkEdit.getText().toString().trim();
      config.remark = remark;
      String groupTitle = reportTitleEdit.getText().toString().trim();
      config.groupTitle = groupTitle;
      PrintConfigUtil.saveConfig(config);
      finish();
    });
    findViewById(R.id.addBtn).setOnClickListener(v -> {
      // A null model opens the dialog for a new product. onSave appends the result, while onEdit
      // only redraws without changing modelList.
      AddProductDialog dialog = new AddProductDialog(this, null) {
        @Override public void onSave(PrintProductModel model) {
          modelList.add(model);
          refreshList();
        }
        @Override public void onEdit(PrintProductModel model) {
          refreshList();
        }
      };
      new XPopup.Builder(this).asCustom(dialog).show();
    });
    List<PrintProductModel> printProductModels = PrintModelUtil.get();
    // A null or empty stored list leaves modelList empty and skips the redraw.
    if (printProductModels != null && printProductModels.size() > 0) {
      modelList.addAll(printProductModels);
      refreshList();
    }
    // loadData runs before getCompanyData, so the company fields get their saved text before any
    // suggestion adapter is attached.
    loadData();
    getCompanyData();
  }

  AppCompatAutoCompleteTextView receiveCompanyEdit;
  AppCompatAutoCompleteTextView postCompanyEdit;
  List<String>receiveCompanyList = new ArrayList<>();
  List<String>postCompanyList = new ArrayList<>();

  private void getCompanyData() {
    // The request is bound to the activity lifecycle, runs on the io scheduler and delivers its
    // result on the main thread, so the adapters and listeners below touch the views on the UI
    // thread.
    HttpHelper.getApi().getAppPrintCommonInfo()
            .compose(bindToLifecycle())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new DefaultObserver<BaseInfo<PrintBaseInfo>>() {
              @Override
              public void onNext(BaseInfo<PrintBaseInfo> printBaseInfoBaseInfo) {
                // Both lists are cleared before the code is checked, so a response with any code
                // other than 200 leaves no suggestions.
                receiveCompanyList.clear();
                postCompanyList.clear();
                if (printBaseInfoBaseInfo.code == 200) {
                  PrintBaseInfo printBaseInfo = printBaseInfoBaseInfo.data;
                  // Each receive entry and each delivery entry contributes only its content
                  // string. The two lists back the receiving-company and sending-company adapters
                  // respectively.
                  for (PrintBaseInfo.ReceiveBean bean : printBaseInfo.receive) {
                    receiveCompanyList.add(bean.content);
                  }
                  for (PrintBaseInfo.DeliveryBean bean : printBaseInfo.delivery) {
                    postCompanyList.add(bean.content);
                  }
                  DevFilterAdapter<String> receiveCompanyAdapter = new DevFilterAdapter<>(PrintConfigActivity.this, R.layout.self_list_item_line, receiveCompanyList);
                  DevFilterAdapter<String> postCompanyAdapter = new DevFilterAdapter<>(PrintConfigActivity.this,R.layout.self_list_item_line,postCompanyList);
                  receiveCompanyEdit.setAdapter(receiveCompanyAdapter);
                  postCompanyEdit.setAdapter(postCompanyAdapter);

                  // The watchers are added only after a successful response. They are never
                  // removed, so every further successful call would add another pair.
                  receiveCompanyEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                      // When the field is cleared and no popup is open, the full suggestion list
                      // opens again after 300 ms, so the user can pick without typing.
                      if (s.length() == 0 && !receiveCompanyEdit.isPopupShowing()) {
                        receiveCompanyEdit.postDelayed(() -> receiveCompanyEdit.showDropDown(), 300);
                      }
                    }
                  });

                  postCompanyEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                      if (s.length() == 0 && !postCompanyEdit.isPopupShowing()) {
                        postCompanyEdit.postDelayed(() -> postCompanyEdit.showDropDown(), 300);
                      }
                    }
                  });
                } else {
                  // A non-200 code goes through the same onError path as a network failure, so
                  // both reach httpError.
                  onError(new ApiException("获取配送信息失败"));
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

  private void refreshList(){
    // Rows are not reused. Every call discards all child views and inflates one new row per model,
    // in list order.
    productList.removeAllViews();
    for (PrintProductModel model : modelList) {
      View itemView = getLayoutInflater().inflate(R.layout.item_add_product, productList, false);
      TextView name = itemView.findViewById(R.id.name);
      TextView countTv = itemView.findViewById(R.id.countTv);
      TextView phTv = itemView.findViewById(R.id.phTv);
      TextView deleteBtn = itemView.findViewById(R.id.deleteBtn);
      TextView editBtn = itemView.findViewById(R.id.editBtn);

      name.setText(model.name);
      // pickNumber fills phTv and count is converted to text for countTv. For example, a count of
      // 3 shows as "3".
      phTv.setText(model.pickNumber);
      countTv.setText(String.valueOf(model.count));

      deleteBtn.setOnClickListener(v -> {
        // remove(Object) drops the first element equal to this row's model, and the whole list is
        // then redrawn.
        modelList.remove(model);
        refreshList();
      });
      editBtn.setOnClickListener(v -> {
        // The dialog receives this row's model. onEdit only redraws the list, while onSave appends
        // the returned model as an extra row.
        AddProductDialog dialog = new AddProductDialog(this, model) {
          @Override public void onSave(PrintProductModel model) {
            modelList.add(model);
            refreshList();
          }
          @Override public void onEdit(PrintProductModel model) {
            refreshList();
          }
        };
        new XPopup.Builder(this).asCustom(dialog).show();
      });
      productList.addView(itemView);
    }
  }

  @Override protected void loadData() {
    // Every display below is derived from this freshly read config, which also becomes the object
    // the save button writes to.
    config = PrintConfigUtil.getConfig();
    TextView printRHTv = findViewById(R.id.printRHTv);
    TextView printTimeTv = findViewById(R.id.printTimeTv);
    TextView printGSTv = findViewById(R.id.printGSTv);
    TextView printJGTv = findViewById(R.id.printJGTv);
    TextView printLineDataTv = findViewById(R.id.printLineDataTv);
    TextView printNameTv = findViewById(R.id.printNameTv);
    TextView printShowAvgTv = findViewById(R.id.printShowAvgTv);
    TextView printQXTTv = findViewById(R.id.printQXTTv);
    TextView printDataSortTv = findViewById(R.id.printDataSortTv);
    TextView printWithGroupTitle = findViewById(R.id.printWithGroupNameTv);

    printRHTv.setText(config.printRH ? "是" : "否");
    printTimeTv.setText(config.printTime ? "是" : "否");
    printGSTv.setText(config.dateformat);
    // 0 is shown as 全部, and any other value as minutes. For example, printJG 10 shows as "10分钟".
    printJGTv.setText(config.printJG == 0 ? "全部" : config.printJG + "分钟");
    printLineDataTv.setText("自动");
    printNameTv.setText(config.printName ? "是" : "否");
    printShowAvgTv.setText(config.showAvg ? "是" : "否");
    printQXTTv.setText(config.printChart ? "是" : "否");
    // Only 0 shows 正序, and any other value shows 倒序.
    printDataSortTv.setText(config.dataSortAscending == 0 ? "正序" : "倒序");
    printWithGroupTitle.setText(config.withGroupTitle ? "是" : "否");

    // TextUtils.isEmpty treats null as empty, so a missing title shows as an empty field.
    if (TextUtils.isEmpty(config.title)) {
      printTitleEdit.setText("");
    } else {
      printTitleEdit.setText(config.title);
    }
    receiveCompanyEdit.setText(config.receiveDW);
    postCompanyEdit.setText(config.postDW);
    postNumberEdit.setText(config.postNumber);
    carNumberEdit.setText(config.carNumber);
    remarkEdit.setText(config.remark);
    reportTitleEdit.setText(config.groupTitle);

    // Position 0 is 是, so each yes/no popup below stores position == 0 as true. The clickable
    // target is the parent row of each value TextView, not the TextView itself.
    String[] shifouArray = new String[] { "是", "否" };

    ((View)(printRHTv.getParent())).setOnClickListener(v -> {
      new XPopup.Builder(this).atView(printRHTv).asAttachList(shifouArray, null,
          (position, text) -> {
            printRHTv.setText(text);
            config.printRH = position == 0;
          }).show();
    });
    ((View)(printTimeTv.getParent())).setOnClickListener(v -> {
      new XPopup.Builder(this).atView(printTimeTv).asAttachList(shifouArray, null,
          (position, text) -> {
            printTimeTv.setText(text);
            config.printTime = position == 0;
          }).show();
    });
    ((View)(printGSTv.getParent())).setOnClickListener(v -> {
      String[] array = new String[] { "HH:mm", "HH:mm:ss" };
      new XPopup.Builder(this).atView(printGSTv).asAttachList(array, null,
          (position, text) -> {
            printGSTv.setText(text);
            // The chosen pattern string is stored as it stands, so the config holds exactly
            // "HH:mm" or "HH:mm:ss".
            config.dateformat = text;
          }).show();
    });
    ((View)(printWithGroupTitle.getParent())).setOnClickListener(v -> {
      new XPopup.Builder(this).atView(printWithGroupTitle).asAttachList(shifouArray, null,
          (position, text) -> {
            printWithGroupTitle.setText(text);
            config.withGroupTitle = position == 0;
          }).show();
    });
    ((View)(printJGTv.getParent())).setOnClickListener(v -> {
      new XPopup.Builder(this).atView(printJGTv)
          .asAttachList(new String[] { "全部", "5分钟", "10分钟", "30分钟" }, null,
              (position, text) -> {
                printJGTv.setText(text);
                // List positions map to minutes in order. For example, position 2 ("10分钟") stores
                // 10, and 0 stores 0 for all points.
                switch (position) {
                  case 0:
                    config.printJG = 0;
                    break;
                  case 1:
                    config.printJG = 5;
                    break;
                  case 2:
                    config.printJG = 10;
                    break;
                  case 3:
                    config.printJG = 30;
                    break;
                }
              })
          .show();
    });
    // 打印姓名
    ((View)(printNameTv.getParent())).setOnClickListener(v -> {
      new XPopup.Builder(this).atView(printNameTv).asAttachList(shifouArray, null,
          (position, text) -> {
            printNameTv.setText(text);
            config.printName = position == 0;
          }).show();
    });
    // 显示平均值
    ((View)(printShowAvgTv.getParent())).setOnClickListener(v -> {
      new XPopup.Builder(this).atView(printShowAvgTv).asAttachList(shifouArray, null,
          (position, text) -> {
            printShowAvgTv.setText(text);
            config.showAvg = position == 0;
          }).show();
    });
    // 打印曲线图
    ((View)(printQXTTv.getParent())).setOnClickListener(v -> {
      new XPopup.Builder(this).atView(printQXTTv).asAttachList(shifouArray, null,
          (position, text) -> {
            printQXTTv.setText(text);
            config.printChart = position == 0;
          }).show();
    });
    // 数据排序
    ((View)(printDataSortTv.getParent())).setOnClickListener(v -> {
      new XPopup.Builder(this).atView(printDataSortTv)
          .asAttachList(new String[] { "正序", "倒序" }, null,
              (position, text) -> {
                printDataSortTv.setText(text);
                // Position 0 stores 0 (正序) and position 1 stores 1 (倒序), matching the display rule
                // used when the screen loads.
                switch (position) {
                  case 0:
                    config.dataSortAscending = 0;
                    break;
                  case 1:
                    config.dataSortAscending = 1;
                    break;
                }
              })
          .show();
    });
  }

  @Override protected void onPause() {
    // The product list is persisted only when the activity is finishing, whether through the save
    // button or another exit that finishes it. The config, by contrast, is saved only by the save
    // button.
    super.onPause();
    // 退出的时候保存关联信息
    if (isFinishing()) PrintModelUtil.put(modelList);
  }
}
