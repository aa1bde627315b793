/*
 * Wraps a Dialog around the dialog_custom_alert layout: the constructor wires the button and
 * cancel handlers once, the setters fill the views and return this for chaining, and the stored
 * listener is read only when the user acts, so it may be set at any time before then.
 */
package com.elneto.caojil.citysafedefender.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elneto.caojil.citysafedefender.R;

/**
 * A dialog with a title, a message and one button. The button dismisses it and calls onConfirm;
 * back or a touch outside cancels it and calls onCancel.
 */
public class CustomAlertDialog extends Dialog {

    /**
     * Null until setOnConfirmListener; both handlers check it, so a dialog without a listener just
     * closes.
     */
    private OnConfirmListener confirmListener;

    public CustomAlertDialog(Context context) {
        super(context);
        // Must come before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom_alert);
        findViewById(R.id.dialog_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss does not fire the cancel listener, so a button tap reaches onConfirm
                // only.
                dismiss();
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (confirmListener != null) {
                    confirmListener.onCancel();
                }
            }
        });
    }

    public CustomAlertDialog setTitle(String title) {
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        return this;
    }

    public CustomAlertDialog setMessage(String message) {
        ((TextView) findViewById(R.id.dialog_message)).setText(message);
        return this;
    }

    /**
     * Resolves the string resource and reuses the text overload.
     */
    public CustomAlertDialog setMessage(int messageId) {
        return setMessage(getContext().getString(messageId));
    }

    public CustomAlertDialog setButton(int textId) {
        ((TextView) findViewById(R.id.dialog_button)).setText(textId);
        return this;
    }

    public CustomAlertDialog setOnConfirmListener(OnConfirmListener listener) {
        confirmListener = listener;
        return this;
    }

    public interface OnConfirmListener {
        void onConfirm();

        void onCancel();
    }
}
