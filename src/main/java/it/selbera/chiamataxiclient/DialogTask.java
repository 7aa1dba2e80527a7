/*
 * Shows a themed dialog with a title and a description that back or an outside touch cannot close,
 * so the code that opened it must dismiss it.
 */
package it.selbera.chiamataxiclient;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import it.selbera.chiamataxiplay.R;

public class DialogTask extends Dialog {

	public DialogTask(Context context, String title, String description) {
		super(context, R.style.ChiamaTaxiDialogTheme);
		setContentView(R.layout.dialog_task);

		((TextView)findViewById(R.id.title)).setText(title);
		((TextView)findViewById(R.id.task_description)).setText(description);

		setCancelable(false);
	}
}
