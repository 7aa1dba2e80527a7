package it.selbera.chiamataxiclient;

import it.selbera.chiamataxiclient.controlcenter.ControlCenterTypeAddressDatabaseUpdatesResponse;

import java.io.Serializable;

/**
 * Wraps an address-database update reply so it can be passed as a Serializable. Serialization
 * succeeds only if the wrapped object is itself serializable or null.
 */
public class UpdateDatabaseRequest implements Serializable {

	private static final long serialVersionUID = 1692145598696345907L;

	public final ControlCenterTypeAddressDatabaseUpdatesResponse data;
	
	public UpdateDatabaseRequest(ControlCenterTypeAddressDatabaseUpdatesResponse data)
	{
		this.data = data;
	}

}
