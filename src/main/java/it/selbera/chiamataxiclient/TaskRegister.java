package it.selbera.chiamataxiclient;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.chiamataxiclient.controlcenter.ControlCenterTypeGetLastVersionResponse;
import it.selbera.chiamataxiclient.controlcenter.ControlCenterTypeRegisterResponse;
import it.selbera.chiamataxiclient.controlcenter.ControlCenterWebService;
import it.selbera.chiamataxiclient.soap.SOAPFaultException;
import it.selbera.chiamataxiclient.soap.SOAPIOException;
import it.selbera.chiamataxiclient.soap.SOAPParseException;
import it.selbera.chiamataxiclient.soap.SOAPUnexpectedException;
import it.selbera.chiamataxiplay.R;

/**
 * Sends the registration request to the control center through SOAP on a background thread. If the
 * reply has a result code of zero or more, it also asks for the latest version. The register
 * reply, any SOAP exception it raised and the version result are packed into one
 * ControlCenterRegisterResponse. A progress dialog brackets the work.
 */
public class TaskRegister extends AsyncTask<ControlCenterRegisterRequest, Void, ControlCenterRegisterResponse>
{
	private final DialogTask mProgressDialog;
	private final OnTaskRegisterDoneListener mDoneListener;

	public TaskRegister(Context context, OnTaskRegisterDoneListener doneListener)
	{
		this.mProgressDialog = new DialogTask(context, context.getString(R.string.task_register_title), context.getString(R.string.task_register_description));
		this.mDoneListener = doneListener;
	}

	@Override
	protected ControlCenterRegisterResponse doInBackground(ControlCenterRegisterRequest... informazioni)
	{
		ControlCenterRegisterRequest dati = informazioni[0];

		ControlCenterTypeRegisterResponse response = null;
		Exception exception = null;
		ControlCenterGetLastVersionResponse lastversion = null;

		try
		{
			// If this throws, response stays null and the version request is never sent.
			response = ControlCenterWebService.Register(dati.getRequest());
			
			// A null reply or a negative result code skips the version check, so lastversion stays
			// null.
			if (response != null && response.ResultInfo.ResultCode.value.intValue() >= 0)
			{
				lastversion = getLastVersion(dati.GetLastVersionRequest);
			}
		}
		catch (SOAPUnexpectedException ex)
		{
			exception = ex;
		}
		catch (SOAPParseException ex)
		{
			exception = ex;
		}
		catch (SOAPFaultException ex)
		{
			exception = ex;
		}
		catch (SOAPIOException ex)
		{
			exception = ex;
		}
		// Only the four SOAP exceptions are captured; anything else propagates. If Register
		// throws, response is null and exception is set.
		return new ControlCenterRegisterResponse(response, exception, lastversion);
	}

	@Override
	protected void onPostExecute(ControlCenterRegisterResponse risultato)
	{
		mProgressDialog.dismiss();
		mDoneListener.onTaskRegisterDone(risultato);
	}

	@Override
	protected void onPreExecute()
	{
		mProgressDialog.show();
	}
	
	/**
	 * Catches its own SOAP exceptions into its own response object, so a failed version check does
	 * not replace the registration result or its exception. response is null whenever exception is
	 * set.
	 */
	private ControlCenterGetLastVersionResponse getLastVersion(ControlCenterGetLastVersionRequest dati)
	{
		ControlCenterTypeGetLastVersionResponse response = null;
		Exception exception = null;

		try
		{
			response = ControlCenterWebService.GetLastVersion(dati.getRequest());
		}
		catch (SOAPUnexpectedException ex)
		{
			exception = ex;
		}
		catch (SOAPParseException ex)
		{
			exception = ex;
		}
		catch (SOAPFaultException ex)
		{
			exception = ex;
		}
		catch (SOAPIOException ex)
		{
			exception = ex;
		}
		return new ControlCenterGetLastVersionResponse(response, exception);
	}

	public interface OnTaskRegisterDoneListener
	{
		void onTaskRegisterDone(ControlCenterRegisterResponse risultato);
	}
}
