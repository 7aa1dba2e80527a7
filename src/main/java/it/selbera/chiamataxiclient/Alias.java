/*
 * Serializable alias name attached to a route id, built from plain values or from either of two
 * control center detail types. Null ids in those types become -1. dump writes the three fields
 * separated by pipes, with -1 and null shown as empty text.
 */
package it.selbera.chiamataxiclient;

import it.selbera.chiamataxiclient.controlcenter.ControlCenterTypeAddressAliasDetail;
import it.selbera.chiamataxiclient.controlcenter.ControlCenterTypeAddressUpdateDetail;

import java.io.Serializable;

public class Alias implements Serializable {
	private static final long serialVersionUID = -6170213465058232364L;

	public final long id;
	public final long idroute;
	public final String name;

	public Alias(long id, long idroute, String name) {
		this.id = id;
		this.idroute = idroute;
		this.name = name;
	}

	public Alias(ControlCenterTypeAddressAliasDetail address) {
		// Example: a null IDAlias and an IDAddress of 7 give id -1 and idroute 7.
		id = address.IDAlias.isNull() ? -1 : address.IDAlias.value;
		idroute = address.IDAddress.isNull() ? -1 : address.IDAddress.value;
		name = address.Name.value;
	}

	public Alias(ControlCenterTypeAddressUpdateDetail address) {
		id = address.AddressAliasID.isNull() ? -1 : address.AddressAliasID.value;
		idroute = address.AddressAliasAddressID.isNull() ? -1 : address.AddressAliasAddressID.value;
		name = address.AddressAliasName.value;
	}

	/**
	 * Example: id -1, idroute 12 and name "Centro" dump as "|12|Centro".
	 */
	public String dump() {
		return String.format("%s|%s|%s",
				id == -1 ? "" : String.valueOf(id),
				idroute == -1 ? "" : String.valueOf(idroute),
				name == null ? "" : name);
	}
}
