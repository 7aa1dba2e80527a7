/*
 * Formats and parses dates as text for the SOAP layer, picking a SimpleDateFormat pattern by a
 * numeric format code. Both directions go through getFormat, so formatting and parsing always
 * share one pattern.
 */
package it.selbera.chiamataxiclient.soap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * ISO 8601 text for the XSD date types: format 1 is xsd:date (yyyy-MM-dd), format 3 is xsd:dateTime
 * with milliseconds and zone offset.
 */
public class ISODate {

	/**
	 * Builds a new formatter on every call, so no SimpleDateFormat instance is shared between
	 * threads. Any code other than 1 or 3 throws IllegalArgumentException before anything is
	 * formatted or parsed.
	 */
	private static SimpleDateFormat getFormat(int format) {
		switch(format) {
			case 1: return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			case 3: return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
			default: throw new IllegalArgumentException("format " + format);
		}
	}

	public static String dateToString(Date date, int format) {
		return getFormat(format).format(date);
	}

	public static Date stringToDate(String text, int format) throws ParseException {
		return getFormat(format).parse(text);
	}
}
