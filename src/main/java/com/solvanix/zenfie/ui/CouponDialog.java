/*
 * A small untitled dialog that collects a coupon code. The validate button closes the dialog and
 * passes the typed text to the listener. The cancel button and back both go through cancel, whose
 * listener reports a dismissal. Every listener call is wrapped so that an exception is logged
 * instead of escaping the click.
 */
package com.solvanix.zenfie.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.listener.OnCouponDialogListener;
import com.solvanix.zenfie.utils.AppUtils;

/**
 * Asks for a coupon code. Validate hands the typed code to the listener and closes the dialog;
 * cancel or back closes it and tells the listener so.
 */
public class CouponDialog extends Dialog {

    private OnCouponDialogListener onCouponDialogListener;

    public CouponDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.coupon_dialog);

        // Final so the click listener can read the field when validate is pressed, which gives the
        // text typed at that moment.
        final EditText couponEditText = (EditText) findViewById(R.id.coupon_edit_text);
        ((Button) findViewById(R.id.coupon_validate_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss does not run the cancel listener, so validating never also reports
                // onCouponDialogDismiss.
                dismiss();
                try {
                    if (onCouponDialogListener != null) {
                        // An empty field still reaches the listener as an empty string; no check
                        // is made here.
                        onCouponDialogListener.onCouponDialogValidate(couponEditText.getText().toString());
                    }
                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }
        });
        ((Button) findViewById(R.id.coupon_cancel_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel, unlike dismiss, runs the cancel listener set below, so this button
                // reports the same way as back.
                cancel();
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    if (onCouponDialogListener != null) {
                        onCouponDialogListener.onCouponDialogDismiss();
                    }
                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }
        });
    }

    /**
     * May be set after construction. With no listener, both buttons only close the dialog.
     */
    public void setOnCouponDialogListener(OnCouponDialogListener onCouponDialogListener) {
        this.onCouponDialogListener = onCouponDialogListener;
    }
}
