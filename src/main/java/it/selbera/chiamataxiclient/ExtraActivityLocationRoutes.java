/*
 * Wraps a list of routes in one Serializable object; the list is held by reference.
 */
package it.selbera.chiamataxiclient;

import java.io.Serializable;
import java.util.ArrayList;

public class ExtraActivityLocationRoutes implements Serializable {

	private static final long serialVersionUID = 4390133517166579201L;
	
	public final ArrayList<Route> Routes;
	
	public ExtraActivityLocationRoutes(ArrayList<Route> routes) {
		Routes = routes;
	}

}
