/*
 * Identifies one street by id, zip code, type and name. It can be built from a cursor row, from a
 * pipe-separated dump string, or from either of two control center address records. An id of -1
 * means none, and a missing text field is null. dump() and the String constructor mirror each
 * other, so a Route can be stored as one line and rebuilt.
 */
package it.selbera.chiamataxiclient;

import android.database.Cursor;
import android.text.TextUtils;

import it.selbera.chiamataxiclient.controlcenter.ControlCenterTypeAddressDetail;
import it.selbera.chiamataxiclient.controlcenter.ControlCenterTypeAddressUpdateDetail;

import java.io.Serializable;

public class Route implements Serializable {
	
	private static final long serialVersionUID = 8363202989088430990L;
	
	public final long id;
	public final String zipcode;
	public final String type;
	public final String name;
	
	/**
	 * With a name and a type the two are joined by a space, so "VIA" and "ROMA" give "VIA ROMA".
	 * Without a type the result is the name alone; without a name it is null even when a type
	 * exists.
	 */
	public String getRoute() { return (name == null) ? null : (type == null) ? name : type.concat(" ").concat(name); }
	
	public Route(long id, String zipcode, String type, String name) {
		this.id = id;
		this.zipcode = zipcode;
		this.type = type;
		this.name = name;
	}
	
	public Route(Cursor cursor) {
		this(cursor, "_id");
	}
	
	/**
	 * The id column is a parameter so rows such as History's, where the id sits in idroute, can be
	 * read; zipcode, type and name always use fixed column names.
	 */
	public Route(Cursor cursor, String idcolumn) {
		int index = cursor.getColumnIndex(idcolumn);
		id = cursor.isNull(index) ? -1 : cursor.getLong(index);
		
		index = cursor.getColumnIndex("zipcode");
		zipcode = cursor.isNull(index) ? null : cursor.getString(index);
		
		index = cursor.getColumnIndex("type");
		type = cursor.isNull(index) ? null : cursor.getString(index);
		
		index = cursor.getColumnIndex("name");
		name = cursor.isNull(index) ? null : cursor.getString(index);
	}
		
	public Route(String dump) {
		// The separator is a regular expression, so the pipe is escaped. "12||VIA|ROMA" gives id
		// 12, zipcode null, type "VIA" and name "ROMA".
		String[] columns = TextUtils.split(dump, "\\|");
		id = (columns[0].length() == 0) ? -1 : Long.parseLong(columns[0], 10);
		zipcode = columns[1].length() == 0 ? null : columns[1];
		type = columns[2].length() == 0 ? null : columns[2];
		name = columns[3].length() == 0 ? null : columns[3];
	}
	
	public Route(ControlCenterTypeAddressDetail details) {
		id = details.ID.isNull() ? -1 : details.ID.value;
		zipcode = details.ZipCode.value;
		type = details.Type.value;
		name = details.Name.value;
	}

	public Route(ControlCenterTypeAddressUpdateDetail details) {
		id = details.AddressID.isNull() ? -1 : details.AddressID.value;
		zipcode = details.AddressZipCode.value;
		type = details.AddressType.value;
		name = details.AddressName.value;
	}
	
	public String dump() {
		// An id of -1 and null strings become empty fields, so id -1, zip "00100", type null and
		// name "ROMA" give "|00100||ROMA".
		return String.format("%s|%s|%s|%s", id == -1 ? "" : String.valueOf(id), zipcode == null ? "" : zipcode, type == null ? "" : type, name == null ? "" : name);
	}
	
	public static String getType(Cursor cursor) {
		int index = cursor.getColumnIndex("type");
		return cursor.isNull(index) ? null : cursor.getString(index);
	}

}
