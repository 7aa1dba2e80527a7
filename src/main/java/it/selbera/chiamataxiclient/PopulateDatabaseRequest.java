/*
 * Pairs a control center full-address database response with an update version number in one
 * Serializable object; both are fixed at construction.
 */
package it.selbera.chiamataxiclient;

import it.selbera.chiamataxiclient.controlcenter.ControlCenterTypeFullAddressDatabaseResponse;

import java.io.Serializable;

public class PopulateDatabaseRequest implements Serializable {

	private static final long serialVersionUID = -3433177326293997783L;
	
	public final ControlCenterTypeFullAddressDatabaseResponse data;
	public final long updateversion;
	
	public PopulateDatabaseRequest(ControlCenterTypeFullAddressDatabaseResponse data, long updateversion) {
		this.data = data;
		this.updateversion = updateversion;
	}

}
