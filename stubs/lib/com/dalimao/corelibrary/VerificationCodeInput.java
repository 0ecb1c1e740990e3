// Stand-in for VerificationCodeInput: a row of six one-digit boxes; once all are filled the
// listener gets the code.
package com.dalimao.corelibrary;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

public class VerificationCodeInput extends LinearLayout {
    /**
     * There are always six boxes and the attrs only reach LinearLayout, while the library takes
     * the box count from its box attribute.
     */
    private final EditText[] boxes = new EditText[6];
    private Listener listener;

    public interface Listener {
        void onComplete(String content);
    }

    public VerificationCodeInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        for (int i = 0; i < boxes.length; i++) {
            int index = i;
            EditText box = new EditText(context);
            box.setEms(1);
            box.setGravity(Gravity.CENTER);
            box.setInputType(InputType.TYPE_CLASS_NUMBER);
            box.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            box.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() > 0 && index + 1 < boxes.length) {
                        boxes[index + 1].requestFocus();
                    }
                    complete();
                }
            });
            // Delete in an empty box goes back to the box before it.
            box.setOnKeyListener((v, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                        && box.length() == 0 && index > 0) {
                    boxes[index - 1].setText("");
                    boxes[index - 1].requestFocus();
                    return true;
                }
                return false;
            });
            boxes[i] = box;
            addView(box);
        }
    }

    private void complete() {
        StringBuilder content = new StringBuilder();
        for (EditText box : boxes) {
            if (box.length() == 0) {
                return;
            }
            content.append(box.getText());
        }
        if (listener != null) {
            listener.onComplete(content.toString());
        }
    }

    public void setOnCompleteListener(Listener listener) {
        this.listener = listener;
    }
}
