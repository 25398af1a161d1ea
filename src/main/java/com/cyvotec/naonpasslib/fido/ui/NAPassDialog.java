/*
 * Builds a small alert dialog from a Builder. The Builder collects the title, message, cancelable
 * flag, button direction and up to three button labels. build passes the Builder to the private
 * constructor, which inflates the layout and applies those values once. The buttons are kept by
 * index, so callers can attach click listeners to them afterwards.
 */
package com.cyvotec.naonpasslib.fido.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvotec.naonpasslib.R;

/**
 * NAPassDialog
 * - 제목, 메시지와 버튼 3개(0, 1, 2)까지의 알림 창. 라벨이 없는 버튼은 보이지 않는다.
 * - Screen.HORIZONTAL 이면 버튼을 가로로, VERTICAL(기본)이면 세로로 놓는다.
 * - 버튼 동작은 show() 뒤에 setButtonListener(index, listener)로 붙인다.
 */
public class NAPassDialog extends Dialog {

    public enum Screen { VERTICAL, HORIZONTAL }

    /**
     * Indexes 0, 1 and 2 match napass_dialog_button0 to button2 and the Builder's labels; the
     * constructor fills the array.
     */
    private final Button[] buttons = new Button[3];

    private NAPassDialog(Builder builder) {
        super(builder.context);
        // The no-title feature has to be requested before setContentView, or the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_napass);
        setCancelable(builder.cancelable);

        TextView title = findViewById(R.id.napass_dialog_title);
        title.setText(builder.title);
        // A null title hides its view; the message view's visibility is left as the layout sets
        // it.
        title.setVisibility(builder.title == null ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.napass_dialog_message)).setText(builder.message);
        ((LinearLayout) findViewById(R.id.napass_dialog_buttons)).setOrientation(
                builder.screen == Screen.HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        int[] ids = {R.id.napass_dialog_button0, R.id.napass_dialog_button1, R.id.napass_dialog_button2};
        // A button with a null label is gone, so a listener set on it never fires.
        for (int i = 0; i < ids.length; i++) {
            buttons[i] = findViewById(ids[i]);
            buttons[i].setText(builder.labels[i]);
            buttons[i].setVisibility(builder.labels[i] == null ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * index must be 0 to 2, otherwise the array access throws.
     */
    public void setButtonListener(int index, View.OnClickListener listener) {
        buttons[index].setOnClickListener(listener);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private boolean cancelable = true;
        private Screen screen = Screen.VERTICAL;
        /**
         * Labels 0 and 1 come from string resources and label 2 from a plain string; labels left
         * unset stay null and hide their button.
         */
        private final CharSequence[] labels = new CharSequence[3];

        public Builder(Context context) {
            this.context = context;
        }

        public String getTitle() {
            return title;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * The resource is resolved at once with the Builder's context.
         */
        public Builder setTitle(int titleId) {
            return setTitle(context.getString(titleId));
        }

        public String getMessage() {
            return message;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(context.getString(messageId));
        }

        public boolean getCancelable() {
            return cancelable;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Screen getScreen() {
            return screen;
        }

        /**
         * Any value but HORIZONTAL, null included, gives a vertical button row.
         */
        public Builder setScreen(Screen screen) {
            this.screen = screen;
            return this;
        }

        public Builder setlabel0(int labelId) {
            labels[0] = context.getString(labelId);
            return this;
        }

        public Builder setlabel1(int labelId) {
            labels[1] = context.getString(labelId);
            return this;
        }

        public Builder setlabel2(String label) {
            labels[2] = label;
            return this;
        }

        /**
         * The dialog reads the Builder's values only while it is being constructed, so later
         * Builder calls do not change it.
         */
        public NAPassDialog build() {
            return new NAPassDialog(this);
        }
    }
}
