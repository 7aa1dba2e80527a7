package it.selbera.chiamataxiclient;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.chiamataxiclient.controlcenter.ControlCenterWebService;
import it.selbera.chiamataxiclient.soap.SOAPFaultException;
import it.selbera.chiamataxiclient.soap.SOAPIOException;
import it.selbera.chiamataxiclient.soap.SOAPParseException;
import it.selbera.chiamataxiclient.soap.SOAPUnexpectedException;

/**
 * Sends the unknown-address request. The only outcome reported is whether a SOAP exception
 * occurred.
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

		Exception eoperation = null;	

		try
		{
			// The service's return value is discarded. A null exception in the response means
			// success.
			ControlCenterWebService.UnknownAddress(dati.getRequest());
		}
		catch (SOAPUnexpectedException ex)
		{
			eoperation = ex;
		}
		catch (SOAPParseException ex)
		{
			eoperation = ex;
		}
		catch (SOAPFaultException ex)
		{
			eoperation = ex;
		}
		catch (SOAPIOException ex)
		{
			eoperation = ex;
		}
		return new ControlCenterUnknownAddressResponse(eoperation);
	}

	@Override
	protected void onPreExecute()
	{
	}

	@Override
	protected void onPostExecute(ControlCenterUnknownAddressResponse risultato)
	{
		// A null listener is allowed; the result is then dropped.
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
