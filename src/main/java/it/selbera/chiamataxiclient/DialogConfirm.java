/*
 * Shows a dialog with a title, a message and two labeled buttons, and it cannot be cancelled. Each
 * button runs the listener the caller supplied for it and then closes the dialog.
 */
package it.selbera.chiamataxiclient;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import it.selbera.chiamataxiplay.R;

public class DialogConfirm extends Dialog {

    /**
     * Both listeners are called without a null check, so a caller must supply both.
     */
    public DialogConfirm(Context context, String title, String message, String confirm, final android.view.View.OnClickListener confirmListener, String cancel, final android.view.View.OnClickListener cancelListener) {
        super(context, R.style.ChiamaTaxiDialogTheme);

        setContentView(R.layout.dialog_confirm);

        ((TextView)findViewById(R.id.title)).setText(title);
        ((TextView)findViewById(R.id.confirm_message)).setText(message);
        ((Button)findViewById(R.id.confirm_confirm)).setText(confirm);
        ((Button)findViewById(R.id.confirm_confirm)).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                // The caller's listener runs before dismiss, so it sees the dialog still open and
                // receives the clicked button view.
                confirmListener.onClick(v);
                DialogConfirm.this.dismiss();
            }
        });

        ((Button)findViewById(R.id.confirm_cancel)).setText(cancel);
        ((Button)findViewById(R.id.confirm_cancel)).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {

                cancelListener.onClick(v);
                DialogConfirm.this.dismiss();
            }
        });

        // Back presses do not close the dialog, so the user leaves it through one of the two
        // buttons.
        setCancelable(false);
    }
}
