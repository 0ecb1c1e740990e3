/*
 * Centered popup for entering one product's name, pick number and count. Given a model, it fills
 * the fields from it; Save writes the input back into that same object and calls onEdit. Given
 * null, Save builds a new PrintProductModel and calls onSave. A subclass supplies both callbacks,
 * and the dialog closes only once the input passes its checks.
 */
package com.norravia.thd.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;

import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.R;
import com.norravia.thd.bean.PrintProductModel;
import com.lxj.xpopup.core.CenterPopupView;

public abstract class AddProductDialog extends CenterPopupView {
    /**
     * Null means add mode. A non-null model is changed in place, so the caller's own object
     * carries the new values.
     */
    private PrintProductModel model;

    public AddProductDialog(Context context, PrintProductModel model) {
        super(context);
        this.model = model;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_add_product;
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        EditText nameEdit = findViewById(R.id.nameEdit);
        EditText phEdit = findViewById(R.id.phEdit);
        EditText countEdit = findViewById(R.id.countEdit);

        if (model != null) {
            nameEdit.setText(model.name);
            phEdit.setText(model.pickNumber);
            // The count is shown as text, so a model with count 0 opens with "0" in the box.
            countEdit.setText(String.valueOf(model.count));
        }

        findViewById(R.id.saveBtn).setOnClickListener(v -> {
            String name = nameEdit.getText().toString().trim();
            // The pick number has no check and may be saved as an empty string.
            String ph = phEdit.getText().toString().trim();
            String count = countEdit.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                ToastUtils.showShort("产品名称不能为空");
                return;
            }
            if (TextUtils.isEmpty(count)) {
                ToastUtils.showShort("产品数量不能为空");
                return;
            }
            // Text that is not an int, e.g. "99999999999", counts as a wrong number like 0.
            int countNum;
            try {
                countNum = Integer.parseInt(count);
            } catch (NumberFormatException e) {
                countNum = 0;
            }
            // Rejects zero and negative values, e.g. "-3" parses to -3 and shows the error toast.
            if (countNum <= 0) {
                ToastUtils.showShort("产品数量错误！");
                return;
            }

            if (model != null) {
                model.count = countNum;
                model.name = name;
                model.pickNumber = ph;

                // onEdit receives the same instance that was passed to the constructor.
                onEdit(model);
            } else {
                // This local variable shadows the null field, so the field stays null and this
                // dialog stays in add mode.
                PrintProductModel model = new PrintProductModel();
                model.count = countNum;
                model.name = name;
                model.pickNumber = ph;
                onSave(model);
            }
            // Reached only after all checks pass; any failed check returns early and leaves the
            // dialog open.
            dismiss();
        });
    }

    public abstract void onSave(PrintProductModel model);

    public abstract void onEdit(PrintProductModel model);
}
