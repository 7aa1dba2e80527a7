/*
 * Holds a route and a street number in final fields; being Serializable, it can be stored as one
 * object.
 */
package it.selbera.chiamataxiclient;

import java.io.Serializable;

public class Address implements Serializable {
	private static final long serialVersionUID = 4383370943268928035L;

	public final String route;
	public final String streetnumber;

	public Address(String route, String streetnumber) {
		this.route = route;
		this.streetnumber = streetnumber;
	}
}
