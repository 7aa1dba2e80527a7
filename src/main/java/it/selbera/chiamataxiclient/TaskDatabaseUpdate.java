/*
 * Brings the local address database up to the version reported in the control-centre registration
 * response, as an AsyncTask with a progress dialog. onPreExecute shows the dialog, and
 * doInBackground loops until the stored version reaches the expected one. That loop downloads the
 * full database when no version is stored and fetches the updates since the stored version when it
 * is behind. Any exception ends the loop and becomes a failed TaskDatabaseUpdateResponse.
 * onPostExecute dismisses the dialog and hands the result to the listener.
 */
package it.selbera.chiamataxiclient;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.selbera.chiamataxiclient.controlcenter.ControlCenterTypeAddressDatabaseUpdatesResponse;
import it.selbera.chiamataxiclient.controlcenter.ControlCenterTypeFullAddressDatabaseResponse;
import it.selbera.chiamataxiclient.controlcenter.ControlCenterWebService;
import it.selbera.chiamataxiclient.soap.SOAPFaultException;
import it.selbera.chiamataxiclient.soap.SOAPIOException;
import it.selbera.chiamataxiclient.soap.SOAPParseException;
import it.selbera.chiamataxiclient.soap.SOAPUnexpectedException;
import it.selbera.chiamataxiplay.R;

public class TaskDatabaseUpdate extends AsyncTask<ControlCenterRegisterResponse, Void, TaskDatabaseUpdateResponse> {

	private final OnTaskDatabaseUpdateDoneListener mDoneListener;
	private final DialogTask mProgressDialog;
	private final Context mContext;

	public TaskDatabaseUpdate(Context context, OnTaskDatabaseUpdateDoneListener donelistener) { 
		mContext = context;
		mProgressDialog = new DialogTask(context, context.getString(R.string.task_databaseupdate_title), context.getString(R.string.task_databaseupdate_description));
		mDoneListener = donelistener; 
	}
	
	private void onUpdateDatabase(ControlCenterRegisterResponse response, DatabaseRoutes databaseroutes)
		throws
			SOAPUnexpectedException,
			SOAPParseException,
			SOAPFaultException,
			SOAPIOException
	{
		// Example: stored 40 and expected 45 fetch the updates since 40, apply them and read the
		// version again, and a reading of 45 ends the loop. The loop ends only when populating or
		// updating raises the stored version to at least the expected value.
		Long expectedVersion = response.response.CurrentMaxAddressUpdateRowVersion.value;
		boolean finished = false;
		while (!finished) {
			Long currentVersion = databaseroutes.getUpdateVersion();
			if (currentVersion == null) {
				ControlCenterTypeFullAddressDatabaseResponse fullResponse = ControlCenterWebService.FullAddressDatabase(new ControlCenterFullAddressDatabaseRequest().getRequest());
				PopulateDatabaseRequest populateRequest = new PopulateDatabaseRequest(fullResponse, expectedVersion);
				databaseroutes.populateDatabase(populateRequest);
			} else if (currentVersion < expectedVersion) {
				ControlCenterAddressDatabaseUpdatesRequest updatesRequest = new ControlCenterAddressDatabaseUpdatesRequest(currentVersion);
				ControlCenterTypeAddressDatabaseUpdatesResponse updatesResponse = ControlCenterWebService.AddressDatabaseUpdates(updatesRequest.getRequest());
				UpdateDatabaseRequest updateRequest = new UpdateDatabaseRequest(updatesResponse);
				databaseroutes.updateDatabase(updateRequest);
			} else
				finished = true;
		}
	}
	
	/**
	 * Only the first argument is used, so at least one is required. Every exception, SOAP or
	 * runtime, is caught and turned into a failed response.
	 */
	protected TaskDatabaseUpdateResponse doInBackground(ControlCenterRegisterResponse... response) {
		ControlCenterRegisterResponse registerResponse = response[0]; 
		TaskDatabaseUpdateResponse result;
		try {
			DatabaseRoutes databaseRoutes = new DatabaseRoutes(mContext);
			onUpdateDatabase(registerResponse, databaseRoutes);
			result = new TaskDatabaseUpdateResponse();
		} catch (Exception e) {
			Log.i("ChiamaTaxi.TaskDatabaseUpdate.doInBackground", "Exception", e);
			result = new TaskDatabaseUpdateResponse(e); 
		}
		return result;
	}
	
	/**
	 * Runs on the UI thread and dismisses the dialog before the listener sees the result.
	 */
	protected void onPostExecute(TaskDatabaseUpdateResponse risultato) {
		mProgressDialog.dismiss();
	    mDoneListener.onTaskDatabaseUpdateDone(risultato);
	}
	
	protected void onPreExecute() {
		mProgressDialog.show();
	}	
	
	public interface OnTaskDatabaseUpdateDoneListener { void onTaskDatabaseUpdateDone(TaskDatabaseUpdateResponse databaseupdateresponse); }
	
}
