/*
 * A compound text field, inflated from a layout, that pairs an EditText with a clear button. The
 * constructor wires three helpers that share this view's package-private fields:
 * ActionClickListener empties the text on a button click, ClearButtonWatcher shows or hides the
 * button as text changes, and EditFocusListener toggles it on focus and forwards focus gains to
 * clearListener. The remaining methods delegate to the inner EditText or to the input method
 * service.
 */
package com.cyvotec.gwoneui.components;

import android.content.Context;
import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.honorscredit.groupware.R;

public class CEditText extends RelativeLayout {
    /**
     * Package-private so the helper listeners can read and change it directly.
     */
    EditText editText;

    Button clearButton;

    public interface ClearListener {
    }

    /**
     * May be null. When it is set, EditFocusListener casts it to TextChangeListener, so any other
     * ClearListener implementation throws on focus gain.
     */
    ClearListener clearListener;

    public CEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true adds the inflated views under this layout, so the findViewById calls
        // below search the inflated children.
        inflater.inflate(R.layout.org_customedit, this, true);

        RelativeLayout clearableEditLayout = (RelativeLayout) findViewById(R.id.clearable_edit_root);
        editText = (EditText) findViewById(R.id.clearable_edit);
        clearButton = (Button) findViewById(R.id.clearable_button_clear);
        clearButton.setBackgroundResource(R.drawable.edittext_del);
        // Starts hidden; the watcher and the focus listener reveal it.
        clearButton.setVisibility(View.INVISIBLE);

        // Turns off saved-state handling for the inner field, so its text is not restored along
        // with the view state.
        editText.setSaveEnabled(false);

        // Each helper receives this view and reaches editText and clearButton through it.
        clearButton.setOnClickListener(new ActionClickListener(this));

        editText.addTextChangedListener(new ClearButtonWatcher(this));

        editText.setOnFocusChangeListener(new EditFocusListener(this));
    }

    public void hideKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 requests no special hide behaviour, and the token ties the request to the window
        // that contains editText.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public EditText getEditText() {
        return editText;
    }

    public Editable getText() {
        return editText.getText();
    }

    public void setClearListener(ClearListener listener) {
        clearListener = listener;
    }

    public void setEditTextPadding(int left, int top, int right, int bottom) {
        editText.setPadding(left, top, right, bottom);
    }

    public void setHint(String hint_text) {
        editText.setHint(hint_text);
    }

    public void setPasswordMode() {
        editText.setTransformationMethod(new PasswordTransformationMethod());
    }

    public void setSingleLine(boolean b) {
        editText.setSingleLine(b);
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void showKeyboard(Context context) {
        // Focus is requested first so the input method has a focused target. This also fires
        // EditFocusListener, which shows the clear button.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only this method checks the service for null; hideKeyboard calls it without a check.
        if(imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            imm.showSoftInputFromInputMethod(editText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED);
        }
    }
}
