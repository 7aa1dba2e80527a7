/*
 * Sends one SOAP request per invoke call over HTTP POST and returns the object parsed from the
 * response body. The request envelope is built once in the constructor and serialized again on
 * each call by getRequest. call then opens the response, reads it all as UTF-8 text, parses it
 * into a fresh envelope and disconnects. A fault in the parsed body is thrown as
 * SOAPFaultException, and other failures reach the caller as one of the SOAP exception types.
 */
package it.selbera.chiamataxiclient.soap;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/* SOAP Service */
public class SOAPService<TResponse, TRequest> {

	private final String action;
	private final SOAPEnvelope requestenvelope;
	private final String responseobjectname;
	private final Class<?> responseobjecttype;
	
	/* Constructor */
	public SOAPService(String action,String requestobjectname,Class<?> requestobjecttype,SOAPObject requestobject,
			String responseobjectname,Class<?> responseobjecttype) throws SOAPUnexpectedException {
		super();
		
		this.action = action;
		
		// Any construction failure is wrapped so callers handle a single checked type.
		try {
			this.requestenvelope = new SOAPEnvelope(requestobjectname,requestobjecttype,requestobject);
		}
		catch(Exception ex) {
			throw new SOAPUnexpectedException(ex);
		}
		this.responseobjectname = responseobjectname;
		this.responseobjecttype = responseobjecttype;
	}

	/* Invoke without credentials */
	public SOAPObject invoke(String url,int timeout,boolean logenabled) 
			throws SOAPUnexpectedException,SOAPParseException,SOAPFaultException,SOAPIOException {
		return this.invoke(url,null,null,timeout,logenabled);
	}
	
	/* Invoke with credentials */
	public SOAPObject invoke(String url,String username,String password,int timeout,boolean logenabled) 
			throws SOAPUnexpectedException,SOAPParseException,SOAPFaultException,SOAPIOException {
		SOAPEnvelope responseenvelope = null;
		try {
			String requeststr = getRequest();
			if(logenabled)
				Log.i("ChiamaTaxi.SOAP.Invoke",requeststr);
			byte[] data = requeststr.getBytes();
			
			URL serviceurl = new URL(url);
			
			// This sets a process-wide system property, so keep-alive is turned off for
			// connections made afterwards, not only this one.
			System.setProperty("http.keepAlive","false");

			HttpURLConnection connection = (HttpURLConnection)serviceurl.openConnection();
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			// The same timeout, in milliseconds, bounds both connecting and each read.
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setAllowUserInteraction(false);
			// Fixed-length mode sends the body unbuffered and requires exactly data.length bytes
			// to be written below.
			connection.setFixedLengthStreamingMode(data.length);
			connection.setRequestProperty("Content-Type","text/xml; charset=utf-8");
			connection.setRequestProperty("Content-Length",String.valueOf(data.length));
			connection.setRequestProperty("SOAPAction",this.action);
			// NO_WRAP keeps the Base64 text on one line, since a header value cannot hold a line
			// break.
			if(username != null)
				connection.setRequestProperty("Authorization","Basic " + Base64.encodeToString((username + ":" + password).getBytes(),Base64.NO_WRAP));
			connection.setRequestMethod("POST");
			OutputStream o = connection.getOutputStream();
			try {
				o.write(data);
				o.close();
			} catch(IOException ex) {
				// On a failed write the connection is released before the exception reaches the
				// IOException handler below.
				connection.disconnect();
				throw ex;
			}
		
			/* Run request call */
			responseenvelope = call(connection,logenabled);		
		
			/* Check SOAP fault */
			SOAPFault f = responseenvelope.body.fault;
			// A parsed fault turns a completed HTTP exchange into a SOAPFaultException.
			if(!f.isNull())
				throw new SOAPFaultException(f);
			
		}
		catch(IOException ex) {
			throw new SOAPIOException(ex);
		}
		catch(SOAPParseException ex) {
			throw ex;
		}
		catch(SOAPFaultException ex) {
			throw ex;
		}
		catch(SOAPUnexpectedException ex) {
			throw ex;
		}
		catch(Exception ex) {
			throw new SOAPUnexpectedException(ex);
		}
		
		/* Return SOAP Object */
		return responseenvelope.body.object;
		
	}

	/* Get Request */
	private String getRequest() throws SOAPUnexpectedException {
		StringWriter out = new StringWriter();
		
		try {
			this.requestenvelope.write(out);
		}
		catch(Exception ex) {
			throw new SOAPUnexpectedException(ex);
		}
		
		return out.toString();
	}
	
	private static InputStream getInputStream(HttpURLConnection connection) throws IOException {
		InputStream input;
		
		/* Try normal request */
		try {
			// getInputStream throws for an HTTP error status. The error stream still gives the
			// body, so a fault returned with such a status can be parsed.
			input = connection.getInputStream();
		}
		catch(IOException ex) {
			
			/* Try to get error stream */
			input = connection.getErrorStream();
			if(input == null)
				throw ex;

		}
		
		return input;
	}

	/* Get Response */
	private static String getResponse(InputStream input) throws IOException {
		// The body is always decoded as UTF-8, and closing the reader also closes the stream.
		BufferedReader r = new BufferedReader(new InputStreamReader(input,"UTF-8"));
		StringBuilder total = new StringBuilder();
		int charRead;
		char[] buffer = new char[1024];
		while((charRead = r.read(buffer,0,1024)) != -1)
			total.append(buffer,0,charRead);
		r.close();
		return total.toString();
	}
	
	/* Parse */
	private static void parse(SOAPEnvelope responseenvelope,String responsebody) throws SOAPParseException {
		try {
			
			/* Parse XML */
			responseenvelope.parse(new StringReader(responsebody));
			
		}
		catch(Exception ex) {
			// Every parse failure, including number and date conversion errors from the field
			// types, is reported as SOAPParseException.
			throw new SOAPParseException(ex);
		}
	}
	
	/* Call */
	private SOAPEnvelope call(HttpURLConnection connection,boolean logenabled) throws IOException,SOAPParseException,SOAPUnexpectedException {
		// getOutputStream in invoke has already opened the connection, in which case connect has
		// no effect.
		connection.connect();
		SOAPEnvelope responseenvelope = null;
		try {
			
			/* Get input stream */
			InputStream inpstream = getInputStream(connection);
			
			/* Get response body */
			String responsebody = getResponse(inpstream);
			
			if(logenabled)
				Log.i("ChiamaTaxi.SOAP.Call",responsebody);
			
			/* Allocate response envelope */
			if(this.responseobjectname == null)
				responseenvelope = new SOAPEnvelope();
			else
				responseenvelope = new SOAPEnvelope(this.responseobjectname,this.responseobjecttype,null);
			
			/* Parse response envelope */
			parse(responseenvelope,responsebody);
			
		}
		catch(IOException ex) {
			throw ex;
		}
		catch(SOAPParseException ex) {
			throw ex;
		}
		catch(Exception ex) {
			throw new SOAPUnexpectedException(ex);
		}
		finally {
			// This runs on success and on every failure, so the connection is always released.
			connection.disconnect();
		}
		
		return responseenvelope;
	}

}
