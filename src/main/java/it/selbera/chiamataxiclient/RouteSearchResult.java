/*
 * Returns a list of routes together with a flag for an unknown address; both fields stay writable.
 */
package it.selbera.chiamataxiclient;

import java.util.ArrayList;

public class RouteSearchResult {

	public boolean UnknownAddress;
	public ArrayList<Route> Routes;

	public RouteSearchResult(ArrayList<Route> routes, boolean unknownaddress) {
		Routes = routes;
		UnknownAddress = unknownaddress;
	}

}
