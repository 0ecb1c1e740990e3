/*
 * When personEdit is emptied, reopens the shipper contact dropdown after 300 ms so another contact
 * can be chosen.
 */
package com.norravia.thd.activity;

import android.text.Editable;
import android.text.TextWatcher;

class PersonTextWatcher implements TextWatcher {
    final PersonListObserver observer;

    PersonTextWatcher(PersonListObserver observer) {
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
            if (!observer.activity.personEdit.isPopupShowing()) {
                observer.activity.personEdit.postDelayed(() -> observer.activity.personEdit.showDropDown(), 300);
            }
        }
    }
}
