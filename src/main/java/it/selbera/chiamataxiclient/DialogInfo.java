/*
 * Shows a themed, cancelable dialog with a title, a message and one button that closes it. The
 * caller may relabel the button and may pass a listener that runs however the dialog goes away.
 */
package it.selbera.chiamataxiclient;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import it.selbera.chiamataxiplay.R;

public class DialogInfo extends Dialog {

	public DialogInfo(Context context, String title, String info, String dismiss, DialogInterface.OnDismissListener listener) {
		super(context, R.style.ChiamaTaxiDialogTheme);
		setContentView(R.layout.dialog_info);
		
		((TextView)findViewById(R.id.title)).setText(title);
		((TextView)findViewById(R.id.info_message)).setText(info);
		
		((Button)findViewById(R.id.info_dismiss)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// A null label keeps the button text set in the layout.
		if (dismiss != null)
			((Button)findViewById(R.id.info_dismiss)).setText(dismiss);

		setCancelable(true);
		
		// Because the listener is set as a dismiss listener, it also runs after a back press or
		// outside touch, not only after the button.
		if (listener != null)
			setOnDismissListener(listener);
	}

}
