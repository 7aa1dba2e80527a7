/*
 * Holds the result of turning a location into an address. On success it keeps the upper-cased
 * locality, route and street number; on failure it keeps an error message and sets every address
 * part to null.
 */
package it.selbera.chiamataxiclient;

import android.location.Location;

import java.io.Serializable;

public class GeocodeResponse implements Serializable {

	private static final long serialVersionUID = 320276943049990875L;
	
	// Location is Parcelable, not Serializable, so it is not written with the response.
	public final transient Location location;
	public final boolean success;
	public final String locality;
	public final String route;
	public final String streetnumber;
	public final String error;

	public GeocodeResponse(Location location, String locality, String route, String streetnumber) {
		this.location = location;
		success = true;
		
		// Each part is upper-cased with the default locale, and a null part stays null.
		this.locality = (locality == null) ? null : locality.toUpperCase();
		this.route = (route == null) ? null : route.toUpperCase();
		this.streetnumber = (streetnumber == null) ? null : streetnumber.toUpperCase();
		
		error = null;
		
	}

	public GeocodeResponse(Location location, Exception exception) {
		this.location = location;
		success = false;
		
		locality = null;
		route = null;
		streetnumber = null;
		// A null exception message becomes an empty string, so error is never null when success is
		// false.
		error = (exception.getMessage() == null) ? "" : exception.getMessage();
	}
	
}
