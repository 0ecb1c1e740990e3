/*
 * When consigneeEdit is emptied, reopens its suggestion dropdown after 300 ms so the user can pick
 * another consignee.
 */
package com.norravia.thd.activity;

import android.text.Editable;
import android.text.TextWatcher;

class ConsigneeTextWatcher implements TextWatcher {
    final PersonListObserver observer;

    ConsigneeTextWatcher(PersonListObserver observer) {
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
            if (!observer.activity.consigneeEdit.isPopupShowing()) {
                observer.activity.consigneeEdit.postDelayed(() -> observer.activity.consigneeEdit.showDropDown(), 300);
            }
        }
    }
}
