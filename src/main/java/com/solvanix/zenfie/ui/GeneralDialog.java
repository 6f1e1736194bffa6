/*
 * An untitled dialog showing a message and one button, using the texts passed in. Whether the user
 * presses the button or backs out, notifyListener makes the same single onGeneralDialogDismiss
 * call, so callers cannot tell the two apart.
 */
package com.solvanix.zenfie.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.listener.OnGeneralDialogListener;
import com.solvanix.zenfie.utils.AppUtils;

/**
 * A message with one button. The listener hears when the user closes the dialog, with the button
 * or with back.
 */
public class GeneralDialog extends Dialog {

    private OnGeneralDialogListener onGeneralDialogListener;

    public GeneralDialog(Context context, String message, String buttonTitle) {
        super(context);
        // requestWindowFeature must run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.general_dialog);

        ((TextView) findViewById(R.id.general_dialog_message)).setText(message);
        Button button = (Button) findViewById(R.id.general_dialog_button);
        button.setText(buttonTitle);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, so a listener that dismisses again or finishes the activity is
                // safe.
                dismiss();
                // dismiss never triggers the cancel listener, so the listener hears exactly once
                // per close.
                notifyListener();
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Reached on back, through cancel. cancel already dismisses the dialog, so no
                // dismiss call is needed here.
                notifyListener();
            }
        });
    }

    public void setOnGeneralDialogListener(OnGeneralDialogListener onGeneralDialogListener) {
        this.onGeneralDialogListener = onGeneralDialogListener;
    }

    /**
     * The listener is optional and may be set or replaced at any time before closing. An exception
     * it throws is logged and dropped.
     */
    private void notifyListener() {
        try {
            if (onGeneralDialogListener != null) {
                onGeneralDialogListener.onGeneralDialogDismiss();
            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }
}
