/*
 * When receiveCompanyEdit is emptied, reopens its suggestion dropdown after 300 ms so another
 * receiver can be chosen.
 */
package com.norravia.thd.activity;

import android.text.Editable;
import android.text.TextWatcher;

class ReceiveTextWatcher implements TextWatcher {
    final BaseDataObserver observer;

    ReceiveTextWatcher(BaseDataObserver observer) {
        this.observer = observer;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Acts only when the text becomes empty and the popup is not already showing.
        if (s.length() == 0) {
            if (!observer.activity.receiveCompanyEdit.isPopupShowing()) {
                observer.activity.receiveCompanyEdit.postDelayed(() -> observer.activity.receiveCompanyEdit.showDropDown(), 300);
            }
        }
    }
}
