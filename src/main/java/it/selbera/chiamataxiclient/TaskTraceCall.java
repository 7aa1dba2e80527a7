package it.selbera.chiamataxiclient;

import android.content.Context;
import android.os.AsyncTask;

import it.selbera.chiamataxiclient.controlcenter.ControlCenterWebService;
import it.selbera.chiamataxiclient.soap.SOAPFaultException;
import it.selbera.chiamataxiclient.soap.SOAPIOException;
import it.selbera.chiamataxiclient.soap.SOAPParseException;
import it.selbera.chiamataxiclient.soap.SOAPUnexpectedException;

/**
 * Sends a trace-call request to the control center through SOAP on a background thread. Any reply
 * content is dropped, and only whether one of the four SOAP exceptions happened reaches the
 * listener. Nothing is shown to the user.
 */
public class TaskTraceCall extends AsyncTask<ControlCenterTraceCallRequest, Void, ControlCenterTraceCallResponse>
{
	private final OnTaskTraceCallDoneListener mDoneListener;

	public TaskTraceCall(Context context, OnTaskTraceCallDoneListener onDoneTaskListener)
	{
		this.mDoneListener = onDoneTaskListener;
	}

	@Override
	protected ControlCenterTraceCallResponse doInBackground(ControlCenterTraceCallRequest... informazioni)
	{
		ControlCenterTraceCallRequest dati = informazioni[0];

		Exception exception = null;	

		try
		{
			// The return value, if any, is not kept, so success is simply that no exception was
			// thrown.
			ControlCenterWebService.TraceCall(dati.getRequest());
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
		// exception is null on success. Exceptions other than the four SOAP types are not caught
		// here.
		return new ControlCenterTraceCallResponse(exception);
	}

	@Override
	protected void onPreExecute()
	{
	}

	@Override
	protected void onPostExecute(ControlCenterTraceCallResponse risultato)
	{
		mDoneListener.onTaskTraceCallDone(risultato);
	}
	
	public interface OnTaskTraceCallDoneListener
	{
		void onTaskTraceCallDone(ControlCenterTraceCallResponse risultato);
	}
}
