/*
 * Records one request for a route plus an optional street number. A record is either read back
 * from a cursor row or created now with id -1 and the current time.
 */
package it.selbera.chiamataxiclient;

import android.database.Cursor;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class History implements Serializable {
	
	private static final long serialVersionUID = -5656942387441097473L;
	
	public final long id;
	public final Date requestdatetime;
	public final Route route;
	public final String streetnumber;
	
	/**
	 * Without a street number the address is the route text alone; route "VIA ROMA" with number
	 * "12" gives "VIA ROMA 12".
	 */
	public String getAddress() { return (streetnumber == null) ? route.getRoute() : route.getRoute().concat(" ").concat(streetnumber); }
	
	public History(Cursor cursor) {
		int index = cursor.getColumnIndex("_id");
		id = cursor.isNull(index) ? -1 : cursor.getLong(index);
		
		index = cursor.getColumnIndex("requestdatetime");
		requestdatetime = DatabaseRoutes.parseDateTime(cursor.getString(index));
		
		// The route's id comes from the idroute column, because _id holds this record's own id.
		route = new Route(cursor, "idroute");
		
		index = cursor.getColumnIndex("streetnumber");
		streetnumber = cursor.isNull(index) ? null : cursor.getString(index);
	}
	
	public History(Route route, String streetnumber) {
		id =  -1;
		requestdatetime = Calendar.getInstance().getTime();
		this.route = route;
		this.streetnumber = streetnumber;
	}
		
}
