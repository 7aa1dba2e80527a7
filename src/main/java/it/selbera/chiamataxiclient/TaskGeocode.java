/*
 * Turns a Location into a street address on a background thread. It builds a reverse-geocoding XML
 * request from the coordinates, downloads it with the app's timeout, and walks the DOM in a fixed
 * order to read the street number, route and locality. The navigation helpers step over
 * non-element nodes, and the match helpers throw one of the four inner exceptions, each with a
 * localized message, when an element name or text differs from what is expected. doInBackground
 * turns any Exception into a GeocodeResponse that carries it. A progress dialog is shown before
 * the work starts and dismissed before the listener gets the result.
 */
package it.selbera.chiamataxiclient;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import it.selbera.chiamataxiplay.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class TaskGeocode extends AsyncTask<Location, Void, GeocodeResponse>
{
	/**
	 * Kept so the parse exceptions can load their localized message templates.
	 */
	private final Context mContext;
	private final OnTaskGeocodeDoneListener mDoneListener;
	private final DialogTask mProgressDialog;

	public TaskGeocode(Context context, OnTaskGeocodeDoneListener doneListener)
	{
		this.mContext = context;
		this.mProgressDialog = new DialogTask(context, context.getString(R.string.task_geocode_title), context.getString(R.string.task_geocode_description));
		this.mDoneListener = doneListener;
	}

	@Override
	protected GeocodeResponse doInBackground(Location... informazioni)
	{
		// Only the first Location is read, and it is read outside the try, so execute must be
		// given at least one.
		Location dati = informazioni[0];
		GeocodeResponse risultato;
		try
		{
			// The coordinates use String.valueOf(double): latitude 45.07 and longitude 7.68 give
			// "latlng=45.07,7.68". language=it asks for Italian place names.
			String url = "http://maps.googleapis.com/maps/api/geocode/xml?latlng="
					+ String.valueOf(dati.getLatitude()) + "," + String.valueOf(dati.getLongitude())
					+ "&sensor=false&language=it";
			Log.i("ChiamaTaxi.TaskGeocode.doInBackground", url);
			String xml = HttpClient.DownloadFile(url, null, ApplicationChiamaTaxi.GOOGLE_APIS_TIMEOUT);
			risultato = Parse(dati, xml);
		}
		catch (Exception ex)
		{
			// Download, XML, structure and value failures all end up here, so a result reaches
			// onPostExecute even when parsing fails.
			Log.i("ChiamaTaxi.TaskGeocode.doInBackground", "Exception", ex);
			risultato = new GeocodeResponse(dati, ex);
		}
		return risultato;
	}

	/**
	 * Returns the first element child of node, or null if it has none.
	 */
	private Node getFirstSignificantChild(Node node)
	{
		return getFirstSignificantSibling(node.getFirstChild());
	}

	private Node getNextSignificantSibling(Node node)
	{
		return getFirstSignificantSibling(node.getNextSibling());
	}

	/**
	 * Starts at node itself and moves right past text, comment and other non-element siblings,
	 * such as the whitespace between tags. It returns null when none is left, and also when node
	 * is null.
	 */
	private Node getFirstSignificantSibling(Node node)
	{
		while (node != null)
		{
			if (node.getNodeType() == Node.ELEMENT_NODE)
				return node;
			node = node.getNextSibling();
		}
		return node;
	}

	private boolean tryMatchName(Node node, String name)
	{
		// Returns false instead of throwing when node is null, so a missing element shows up as a
		// ParseNodeException in matchName.
		return node != null && node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName());
	}

	private void matchName(Node node, String name) throws ParseNodeException
	{
		if (!tryMatchName(node, name))
		{
			throw new ParseNodeException(mContext, name);
		}
	}

	private String tryGetValue(Node node)
	{
		// Only a text node that is the element's first child counts. An empty element, or one that
		// starts with another kind of node, gives null.
		Node child = node.getFirstChild();
		if (child != null && child.getNodeType() == Node.TEXT_NODE)
			return child.getNodeValue();
		return null;
	}

	/**
	 * name is used only in the exception message. The lookup always reads the text of node.
	 */
	private String getValue(Node node, String name) throws ParseNodeTypeException
	{
		String ret = tryGetValue(node);
		if (ret == null)
		{
			throw new ParseNodeTypeException(mContext, name);
		}
		return ret;
	}

	private void matchValue(Node node, String name, String value) throws ParseNodeValueException, ParseNodeTypeException
	{
		// The comparison is exact and case-sensitive, so " OK" or "ok" fails with
		// ParseNodeValueException.
		if (!value.equals(getValue(node, name)))
		{
			throw new ParseNodeValueException(mContext, name, value);
		}
	}

	private void matchNameValue(Node node, String name, String value) throws ParseNodeException, ParseNodeValueException, ParseNodeTypeException
	{
		matchName(node, name);
		matchValue(node, name, value);
	}

	/**
	 * Expects the root GeocodeResponse, then status with text OK as its first element, then
	 * result, whose first element is type. Only that first result is examined. Every later lookup
	 * assumes the element order shown in the inline comments.
	 */
	private GeocodeResponse Parse(Location dati, String xml) throws SAXException, IOException, ParserConfigurationException,
			ParseNodeException, ParseNodeValueException, ParseNodeTypeException, ParseNodeBadValueException
	{
		Log.i("ChiamaTaxi.TaskGeocode.Parse", xml);
		// The string is re-encoded to UTF-8 bytes so the DOM parser can read it as a stream.
		InputStream instream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			// When the parser supports this feature, any document with a DOCTYPE declaration is
			// rejected during parse. When it does not, the exception is swallowed and parsing goes
			// ahead without the setting.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (ParserConfigurationException ex)
		{
			// feature not supported by this parser
		}
		Document doc = factory.newDocumentBuilder().parse(instream);

		String type = null, route = null, streetnumber = null, locality = null;
		Node node = doc.getDocumentElement();

		// <GeocodeResponse>
		matchName(node, "GeocodeResponse");

		// <status>OK</status>
		node = getFirstSignificantChild(node);
		// A status other than OK, for example ZERO_RESULTS, stops parsing here with
		// ParseNodeValueException.
		matchNameValue(node, "status", "OK");

		// <result>
		node = getNextSignificantSibling(node);
		matchName(node, "result");

		// <type>street_address</type>
		// <type>route</type>
		node = getFirstSignificantChild(node);
		matchName(node, "type");
		// Only the first type element of the result decides which branch is taken below.
		type = getValue(node, "type");
		// node now points at the element that follows the first type. Both branches expect exactly
		// one more element between it and the first address_component.
		node = getNextSignificantSibling(node);

		// <address_component>
		if ("street_address".equals(type))
		{
			// For street_address, the first component must hold the street number.
			Node component = getNextSignificantSibling(node);
			matchName(component, "address_component");
			node = getFirstSignificantChild(component);
			// The component's first element is skipped, its second must be short_name, and the
			// element after that must be type with text street_number.
			node = getNextSignificantSibling(node);
			matchName(node, "short_name");
			streetnumber = getValue(node, "short_name");
			node = getNextSignificantSibling(node);
			matchNameValue(node, "type", "street_number");
			// node is reset to the component itself, so the next sibling lookup reaches the
			// following address_component and not something inside this one.
			node = component;
		}
		else if (!"route".equals(type))
		{
			// A first type that is neither street_address nor route, for example locality, aborts
			// with ParseNodeBadValueException.
			throw new ParseNodeBadValueException(mContext, "type");
		}

		// <address_component>
		Node component = getNextSignificantSibling(node);
		matchName(component, "address_component");
		node = getFirstSignificantChild(component);
		node = getNextSignificantSibling(node);
		matchName(node, "short_name");
		route = getValue(node, "short_name");
		node = getNextSignificantSibling(node);
		matchNameValue(node, "type", "route");
		// Reset for the same reason as in the street_address branch.
		node = component;

		// <address_component>
		component = getNextSignificantSibling(node);
		matchName(component, "address_component");
		node = getFirstSignificantChild(component);
		node = getNextSignificantSibling(node);
		matchName(node, "short_name");
		locality = getValue(node, "short_name");
		node = getNextSignificantSibling(node);
		// node is not reset here, so the lookup below stays inside the locality component and
		// expects a second type, political, right after type locality.
		matchNameValue(node, "type", "locality");

		// <type>political</type>
		node = getNextSignificantSibling(node);
		matchNameValue(node, "type", "political");

		// For a route result, streetnumber is still null.
		return new GeocodeResponse(dati, locality, route, streetnumber);
	}

	protected void onPostExecute(GeocodeResponse risultato)
	{
		// Runs on the UI thread. The dialog closes before the listener runs, so the listener can
		// open its own UI.
		mProgressDialog.dismiss();
		mDoneListener.onTaskGeocodeDone(risultato);
	}

	protected void onPreExecute()
	{
		mProgressDialog.show();
	}
	
	public interface OnTaskGeocodeDoneListener
	{
		void onTaskGeocodeDone(GeocodeResponse risultato);
	}

	public class ParseNodeException extends Exception
	{
		private static final long serialVersionUID = 5870090959591603846L;

		public ParseNodeException(Context context, String nome)
		{
			// The template is filled with the name of the expected element.
			super(String.format(context.getString(R.string.task_geocode_parsenode_exception), nome));
		}
	}
	
	public class ParseNodeValueException extends Exception
	{
		private static final long serialVersionUID = 7713819282004613301L;

		public ParseNodeValueException(Context context, String nome, String valore)
		{
			// The template gets the expected value first and the element name second.
			super(String.format(context.getString(R.string.task_geocode_parsenodevalue_exception), valore, nome));
		}
	}

	public class ParseNodeTypeException extends Exception
	{
		private static final long serialVersionUID = -4836939115017521110L;

		public ParseNodeTypeException(Context context, String nome)
		{
			super(String.format(context.getString(R.string.task_geocode_parsenodetype_exception), nome));
		}
	}

	public class ParseNodeBadValueException extends Exception
	{
		private static final long serialVersionUID = 1858873950622473197L;

		public ParseNodeBadValueException(Context context, String nome)
		{
			super(String.format(context.getString(R.string.task_geocode_parsenodebadvalue_exception), nome));
		}
	}
}
