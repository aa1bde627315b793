/*
 * Reuses the alert dialog's layout and turns on its text field, labels the button with the confirm
 * string, and adds chainable setters for hint, value and maximum length.
 */
package com.elneto.caojil.citysafedefender.widget;

import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import com.elneto.caojil.citysafedefender.R;

/**
 * The alert dialog with a text field; its button hands the text to OnTextInputListener.
 */
public class InputDialog extends CustomAlertDialog {

    private EditText input;

    public InputDialog(Context context) {
        super(context);
        input = (EditText) findViewById(R.id.dialog_input);
        input.setVisibility(View.VISIBLE);
        setButton(R.string.confirm);
    }

    /**
     * Overridden only to return InputDialog, so setHint and the like can follow in a chain.
     */
    @Override
    public InputDialog setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    public InputDialog setHint(String hint) {
        input.setHint(hint);
        return this;
    }

    public InputDialog setValue(String value) {
        input.setText(value);
        return this;
    }

    public InputDialog setMaxLength(int maxLength) {
        // Replaces any filters on the field with one length limit.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        return this;
    }

    public InputDialog setOnTextInputListener(final OnTextInputListener listener) {
        // Takes the dialog's only confirm listener slot, so a later setOnConfirmListener replaces
        // it; the text is read at tap time, and a cancel passes nothing on.
        setOnConfirmListener(new OnConfirmListener() {
            @Override
            public void onConfirm() {
                listener.onComplete(input.getText().toString());
            }

            @Override
            public void onCancel() {
            }
        });
        return this;
    }

    public interface OnTextInputListener {
        void onComplete(String text);
    }
}
