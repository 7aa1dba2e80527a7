package it.selbera.chiamataxiclient;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.chiamataxiclient.controlcenter.ControlCenterWebService;
import it.selbera.chiamataxiclient.soap.SOAPFaultException;
import it.selbera.chiamataxiclient.soap.SOAPIOException;
import it.selbera.chiamataxiclient.soap.SOAPParseException;
import it.selbera.chiamataxiclient.soap.SOAPUnexpectedException;

/**
 * Reports an unknown address to the control center through SOAP on a background thread. It keeps
 * only the SOAP exception, if one happened, and hands it to an optional listener on the UI thread.
 * No dialog is shown.
 */
public class TaskUnknownAddress extends AsyncTask<ControlCenterUnknownAddressRequest, Void, ControlCenterUnknownAddressResponse>
{
	private final OnTaskUnknownAddressDoneListener mDoneListener;
	
	public TaskUnknownAddress(Context context, OnTaskUnknownAddressDoneListener onDoneTaskListener)
	{
		this.mDoneListener = onDoneTaskListener;
	}

	@Override
	protected ControlCenterUnknownAddressResponse doInBackground(ControlCenterUnknownAddressRequest... informazioni)
	{
		ControlCenterUnknownAddressRequest dati = informazioni[0];

		Exception exception = null;	

		try
		{
			ControlCenterWebService.UnknownAddress(dati.getRequest());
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
		// A null exception in the response means the call completed without one of the four SOAP
		// errors.
		return new ControlCenterUnknownAddressResponse(exception);
	}

	@Override
	protected void onPreExecute()
	{
	}

	@Override
	protected void onPostExecute(ControlCenterUnknownAddressResponse risultato)
	{
		// The listener may be null, so the report can be sent without waiting for its outcome.
		if (mDoneListener != null)
		{
			mDoneListener.onTaskUnknownAddressDone(risultato);
		}
	}
	
	public interface OnTaskUnknownAddressDoneListener
	{
		void onTaskUnknownAddressDone(ControlCenterUnknownAddressResponse risultato);
	}
}
