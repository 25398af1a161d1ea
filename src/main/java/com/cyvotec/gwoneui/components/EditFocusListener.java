/*
 * Shows a CEditText's clear button while the field has focus and hides it otherwise. On a focus
 * gain, it also routes the event to one of two LoginFragment handlers chosen by the attached
 * listener's index.
 */
package com.cyvotec.gwoneui.components;

import android.view.View;

import app.login.LoginFragment;
import app.login.TextChangeListener;

class EditFocusListener
implements View.OnFocusChangeListener {

    final CEditText owner;

    EditFocusListener(CEditText def) {
        owner = def;
    }

    @Override
    public void onFocusChange(View v, final boolean hasFocus) {
        // Depends only on focus, not on text, so a focused empty field still shows the button
        // until the watcher next runs.
        if (!hasFocus)
            owner.clearButton.setVisibility(View.INVISIBLE);
        else
            owner.clearButton.setVisibility(View.VISIBLE);
        // Runs only when focus is gained, so both handlers always receive hasFocus as true.
        if (hasFocus && owner.clearListener != null) {
            // the listener's kind selects which handler receives the focus change
            TextChangeListener listener = (TextChangeListener) owner.clearListener;
            // Index 0 goes to the first-field handler, and any other value, such as 1, goes to the
            // second.
            switch (listener.index) {
                case 0:
                    LoginFragment.onFirstFieldFocusChanged(listener.owner, owner, hasFocus);
                    break;
                default:
                    LoginFragment.onSecondFieldFocusChanged(listener.owner, owner, hasFocus);
                    break;
            }
        }
    }
}
