package it.selbera.chiamataxiclient;

import android.content.Context;
import android.os.AsyncTask;

import com.welmelia.demo.DiscoveryInfo;
import com.welmelia.demo.DiscoveryParameters;

/**
 * Runs DiscoveryInfo.discovery on a background thread with the STUN server, STUN port and local
 * port taken from the first parameter object. It passes the result to the listener on the UI
 * thread, with no dialog.
 */
public class TaskStun extends AsyncTask<DiscoveryParameters, Void, DiscoveryInfo>
{
	private final OnTaskStunDoneListener mDoneListener;

	public TaskStun(Context context, OnTaskStunDoneListener doneListener)
	{
		this.mDoneListener = doneListener;
	}

	@Override
	protected DiscoveryInfo doInBackground(DiscoveryParameters... informazioni)
	{
		// Only informazioni[0] is used, and 3000 is passed as the last argument every time.
		return DiscoveryInfo.discovery(informazioni[0].stunserver, informazioni[0].stunport, informazioni[0].port, 3000);
	}

	@Override
	protected void onPreExecute()
	{
	}

	@Override
	protected void onPostExecute(DiscoveryInfo risultato)
	{
		mDoneListener.onTaskStunDone(risultato);
	}
	
	public interface OnTaskStunDoneListener
	{
		void onTaskStunDone(DiscoveryInfo risultato);
	}
}
