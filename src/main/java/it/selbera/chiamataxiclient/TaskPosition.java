/*
 * Waits for one GPS fix with a time limit. The constructor asks for GPS updates at once, with no
 * minimum time or distance, and the task itself is the listener. doInBackground only sleeps for
 * GPS_LOCATION_TIMEOUT and returns null. The first event ends the wait. A location update reports
 * (location, false). Cancelling the dialog reports (null, false). A sleep that runs out reports
 * (null, true) through onPostExecute. onDone removes the updates, dismisses the dialog and calls
 * the listener.
 */
package it.selbera.chiamataxiclient;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import it.selbera.chiamataxiplay.R;

public class TaskPosition extends AsyncTask<Void, Void, Location> implements LocationListener
{
	private final LocationManager mLocationManager;
	private final PositionDialogTask mProgressDialog;
	private final OnTaskPositionDoneListener mDoneListener;
	private DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener()
	{
		public void onCancel(DialogInterface dialog)
		{
			// cancel(true) interrupts the sleeping thread, and AsyncTask then skips onPostExecute,
			// so no timeout report follows.
			cancel(true);
			onDone(null, false);
		}
	};
	
	public TaskPosition(Context context, OnTaskPositionDoneListener onDoneTaskListener)
	{
		this.mProgressDialog = new PositionDialogTask(context, 
				context.getString(R.string.task_position_title), 
				context.getString(R.string.task_position_description),
				this.mCancelListener);
		this.mDoneListener = onDoneTaskListener;
		this.mProgressDialog.setCancelable(true);
        this.mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// This form of requestLocationUpdates delivers callbacks on the calling thread's Looper,
		// so the task must be built on a thread that has one. Updates begin at construction,
		// before execute.
		this.mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, this);
	}

	@Override
	protected Location doInBackground(Void... params)
	{
		try
		{
			// An interrupt from cancel(true) ends the sleep early, and the empty catch ignores it.
			Thread.sleep(ApplicationChiamaTaxi.GPS_LOCATION_TIMEOUT);
		}
		catch (InterruptedException ex)
		{
		}
		return null;
	}
	
	@Override
	protected void onPreExecute()
	{
		mProgressDialog.show();
	}
	
	@Override
	protected void onPostExecute(Location posizione)
	{
		onDone(posizione, true);
	}

	private void onDone(Location posizione, boolean timeout)
	{
		// Updates are removed first so that no more location callbacks arrive after the result has
		// been reported.
		this.mLocationManager.removeUpdates(this);		
		this.mProgressDialog.dismiss();		
		this.mDoneListener.onTaskPositionDone(posizione, timeout);
	}
	
	public interface OnTaskPositionDoneListener
	{
		/**
		 * timeout is true only when the full wait ran out without a fix. A null position with a
		 * false flag means the user cancelled.
		 */
		void onTaskPositionDone(Location posizione, boolean timeout);
	}
	
	private class PositionDialogTask extends Dialog
	{
		private View.OnClickListener mCancelOnClickListener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onCancel();
			}
		};

		public PositionDialogTask(Context context, String titolo, String testo, DialogInterface.OnCancelListener cancelListener)
		{
			super(context, R.style.ChiamaTaxiDialogTheme);
			setContentView(R.layout.dialog_task_position);
			((TextView) findViewById(R.id.title)).setText(titolo);
			((TextView) findViewById(R.id.task_description)).setText(testo);
			((Button) findViewById(R.id.task_position_cancel)).setOnClickListener(mCancelOnClickListener);
			setCancelable(true);
			setOnCancelListener(cancelListener);
		}

		private void onCancel() {
			// Dialog.cancel fires the OnCancelListener set in the constructor, so the Cancel
			// button and the back key take the same path.
			cancel();
		}
	}

	public void onLocationChanged(Location posizione)
	{
		// Stops the sleeping background thread so the timeout path never runs for this task.
		cancel(true);
		onDone(posizione, false);
	}

	public void onProviderDisabled(String provider) {}

	public void onProviderEnabled(String provider) {}

	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
