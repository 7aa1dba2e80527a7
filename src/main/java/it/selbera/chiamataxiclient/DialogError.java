/*
 * Shows an error dialog with a title, a message and one button that closes it. The dialog can be
 * cancelled, and the caller may supply a dismiss listener.
 */
package it.selbera.chiamataxiclient;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import it.selbera.chiamataxiplay.R;

public class DialogError extends Dialog {

    public DialogError(Context context, String title, String error, String dismiss, OnDismissListener onDismissListener) {
        super(context, R.style.ChiamaTaxiDialogTheme);

        setContentView(R.layout.dialog_error);

        ((TextView)findViewById(R.id.title)).setText(title);
        ((TextView)findViewById(R.id.error_message)).setText(error);
        ((Button)findViewById(R.id.error_dismiss)).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                DialogError.this.dismiss();
            }
        });

        // A null label keeps the button text defined in the layout.
        if(dismiss != null)
            ((Button)findViewById(R.id.error_dismiss)).setText(dismiss);

        setCancelable(true);

        // The listener runs on every dismissal, whether it comes from the button or from a back
        // press.
        if(onDismissListener != null)
            this.setOnDismissListener(onDismissListener);
    }
}
