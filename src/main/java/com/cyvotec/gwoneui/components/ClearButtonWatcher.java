/*
 * A text watcher that keeps a CEditText's clear button in step with its content; only
 * onTextChanged acts.
 */
package com.cyvotec.gwoneui.components;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class ClearButtonWatcher implements TextWatcher {

    final CEditText owner;

    ClearButtonWatcher(CEditText def) {
        owner = def;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // 글자를 모두 삭제하면 clear버튼을 안 보이게 한다.
        int length = owner.editText.getText().toString().length();
        // The button becomes visible only when there is text and the field has focus. For example,
        // typing "a" in a focused field gives a sum of 2. With text but no focus, visibility is
        // left unchanged.
        if (s.length() + length > 0) {
            if (owner.editText.isFocused())
                owner.clearButton.setVisibility(View.VISIBLE);
        } else
            owner.clearButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

}
